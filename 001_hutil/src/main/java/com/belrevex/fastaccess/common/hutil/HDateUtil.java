/*
 * Formats dates with a pattern and reads the current time through HTimeUtil, so a replaced time
 * source also changes these results.
 */
package com.belrevex.fastaccess.common.hutil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HDateUtil {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 当前时间，基于HTimeUtil，所以HTimeUtilManager修改的时间也生效
	 */
	public static Date newDate() {
		return new Date(HTimeUtil.currentTimeMillis());
	}

	public static String formatCurrentDate(String pattern) {
		return format(newDate(), pattern);
	}
}
