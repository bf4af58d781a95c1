/*
 * Shifts the clock seen through HTimeUtil by installing a TimeSource that adds a fixed offset to
 * the system time. The same offset is recorded in a static field that getOffset returns. The
 * setCurrentTime overloads turn a target time into an offset measured against the moment of the
 * call, while setOffset takes the offset directly.
 */
package com.belrevex.fastaccess.common.hutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HTimeUtilManager {
	/**
	 * Zero until a setter runs; each setter replaces both this value and the installed source.
	 */
	private static long offset = 0;
	/**
	 * 基于TimeSource，全局修饰当前时间
	 * 
	 * @param pattern 日期格式
	 * @param dateStr 字符串格式的日期
	 */
	public static void setCurrentTime(String pattern, String dateStr) {
		// A parse failure of dateStr against pattern is rethrown as a RuntimeException.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			Date date = sdf.parse(dateStr);
			setCurrentTime(date);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static long getOffset(){
		return offset;
	}
	
	/**
	 * 基于TimeSource，全局修饰当前时间
	 * 
	 */
	public static void setCurrentTime(long mills) {
		long currentRealTime = System.currentTimeMillis();
		// For example, a target 10000 ms ahead of now gives offset 10000, and the shifted clock
		// keeps advancing from that point.
		final long _offset = mills - currentRealTime;
		offset = _offset;
		HTimeUtil.TimeSource source = new HTimeUtil.TimeSource(){
			@Override
			public long currentTimeMillis() {
				return System.currentTimeMillis() + _offset;
			} 
		};
		HTimeUtil.setSource(source);
	}
	
	/**
	 * 基于TimeSource，全局修饰当前时间
	 * 
	 */
	public static void setOffset(long _offset) {
		offset = _offset;
		HTimeUtil.TimeSource source = new HTimeUtil.TimeSource(){
			@Override
			public long currentTimeMillis() {
				return System.currentTimeMillis() + _offset;
			} 
		};
		HTimeUtil.setSource(source);
	}

	/**
	 * 基于TimeSource，全局修饰当前时间
	 * 
	 * @param date 指定的当前时间
	 */
	public static void setCurrentTime(Date date) {
		setCurrentTime(date.getTime());
	}

}
