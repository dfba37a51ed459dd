/*
 * Holds a birthday or due date as epoch milliseconds. Its parts are read through a Calendar in the
 * default time zone, with the year counted from 1900 and the month from 0.
 */
package com.dorsarix.bean;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 生日（或预产期）：毫秒时间；年、月、日的取法同 java.util.Date（年自 1900 起，月自 0 起），
 * 以便与 Date 的各项相减算年龄
 */
public class Birthday implements Serializable {

	private static final long serialVersionUID = 2451907434427063164L;

	private long date;

	public Birthday(long date) {
		this.date = date;
	}

	public long getDate() {
		return date;
	}

	public int getYear() {
		// For example, a date in 2015 gives 115.
		return getCalendar().get(Calendar.YEAR) - 1900;
	}

	public int getMonth() {
		return getCalendar().get(Calendar.MONTH);
	}

	public int getDay() {
		return getCalendar().get(Calendar.DAY_OF_MONTH);
	}

	private Calendar getCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		return cal;
	}
}
