/*
 * Holds a mutable start and end Date and renders each one through HDateUtil.format, either as a
 * date-only string or as a date-time string.
 */
package com.belrevex.fastaccess.common.hutil;

import java.util.Date;

public class DateRange {
	private Date start;

	private Date end;

	/**
	 * Stores the dates as given, with no check that start precedes end.
	 */
	public DateRange(Date startDate, Date endDate) {
		this.start = startDate;
		this.end = endDate;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getStartDate() {
		return HDateUtil.format(start, "yyyy-MM-dd");
	}

	public String getStartDateTime() {
		return HDateUtil.format(start, "yyyy-MM-dd HH:mm:ss");
	}

	public String getEndDate() {
		return HDateUtil.format(end, "yyyy-MM-dd");
	}

	public String getEndDateTime() {
		return HDateUtil.format(end, "yyyy-MM-dd HH:mm:ss");
	}

}
