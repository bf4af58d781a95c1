/*
 * Joins map entries into key=value pairs separated by &, in the map's iteration order and without
 * URL encoding; a null map yields an empty string.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QUtil {

	public static String toQueryString(Map<String, String> params) {
		List<String> sList = new ArrayList<String>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sList.add(entry.getKey() + "=" + entry.getValue() );
			}
			return Joiner.on("&").join(sList);
		}
		return "";
	}
}
