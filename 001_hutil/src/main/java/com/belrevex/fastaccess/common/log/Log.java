/*
 * Static logging helpers over java.util.logging; all but one method write to the shared hutil
 * logger.
 */
package com.belrevex.fastaccess.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志门面，基于java.util.logging；name指定logger名称，否则用默认logger
 */
public class Log {
	private static final Logger DEFAULT = Logger.getLogger("hutil");

	public static void info(String msg) {
		DEFAULT.info(msg);
	}

	public static void info(String msg, String name) {
		// Looks up the named logger on each call; java.util.logging returns the same logger for
		// the same name.
		Logger.getLogger(name).info(msg);
	}

	public static void warn(String msg, Throwable e) {
		DEFAULT.log(Level.WARNING, msg, e);
	}

	public static void error(String msg) {
		DEFAULT.severe(msg);
	}

	public static void error(String msg, Throwable e) {
		DEFAULT.log(Level.SEVERE, msg, e);
	}
}
