/*
 * Prints timestamped log lines to standard output as time, comma, message; the two-argument form
 * then prints the throwable's stack trace.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud;

import com.belrevex.fastaccess.common.hutil.HDateUtil;

public class QLog {

	public static void info(String s) {
		System.out.println(HDateUtil.format(HDateUtil.newDate(), "yyyy-MM-dd HH:mm:ss") + "," + s);
	}

	public static void info(String s, Throwable e) {
		System.out.println(HDateUtil.format(HDateUtil.newDate(), "yyyy-MM-dd HH:mm:ss") + "," + s);
		e.printStackTrace();
	}

}
