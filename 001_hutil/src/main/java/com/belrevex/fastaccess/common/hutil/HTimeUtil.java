/*
 * Callers read the time here, so swapping the source with setSource shifts all readers of
 * currentTimeMillis at once.
 */
package com.belrevex.fastaccess.common.hutil;

/**
 * 当前时间，来自可替换的TimeSource；未设置时为系统时间（见HTimeUtilManager）
 */
public class HTimeUtil {

	public interface TimeSource {
		long currentTimeMillis();
	}

	/**
	 * Volatile, so a source set on one thread is seen by later reads on other threads.
	 */
	private static volatile TimeSource source = new TimeSource() {
		@Override
		public long currentTimeMillis() {
			return System.currentTimeMillis();
		}
	};

	public static void setSource(TimeSource timeSource) {
		source = timeSource;
	}

	public static long currentTimeMillis() {
		return source.currentTimeMillis();
	}
}
