/*
 * Return codes for this utility module, all in group hutil. Their descriptions use #{...}
 * placeholders that name attributes supplied when an HException is built.
 */
package com.belrevex.fastaccess.common.hutil.returncode;

import com.belrevex.fastaccess.common.returnvalue.ReturnCode;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

public enum HUtilReturnCode implements ReturnCode {
	MAP_COUNTER_ONLY_ONCE_GET("MapCounter只能调用一次getCounter()"),
	// http请求失败
	HTTP_EXCEPTION("http请求失败,url:#{url},message:#{message}");

	private String group = "hutil";
	private String desc;

	private HUtilReturnCode(String desc) {
		this.desc = desc;
	}

	public String getGroup() {
		return group;
	}

	public String getCode() {
		// The enum's toString is not overridden, so the code is the constant name, for example
		// HTTP_EXCEPTION.
		return this.toString();
	}

	public String getDesc() {
		return desc;
	}

	public static boolean isHttpException(HException e) {
		return isHttpException(e.getCode());
	}

	public static boolean isHttpException(String code) {
		return HTTP_EXCEPTION.getCode().equals(code);
	}
}
