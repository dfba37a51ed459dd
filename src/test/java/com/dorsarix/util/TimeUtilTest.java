/*
 * Checks TimeUtil's age and time arithmetic with fixed calendar days. getNeturalAge returns
 * {years, months, days}, formatAge turns millisecond times into text, and getMin gives the minutes
 * between two clock times.
 */
package com.dorsarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/**
 * 年龄与时间差的计算规则
 */
public class TimeUtilTest {

	/**
	 * clear() then noon fixes every field, so the result does not depend on when the test runs;
	 * the month is 1-based here and Calendar's is 0-based.
	 */
	private static Calendar day(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, 12, 0);
		return c;
	}

	@Test
	public void ageCountsMonthsThenDaysAndMonthEnds() {
		// From March 10 to May 15 is two whole months plus five days.
		assertArrayEquals(new int[] { 0, 2, 5 }, TimeUtil.getNeturalAge(day(2023, 3, 10), day(2023, 5, 15)));
		// 早于出生日的日子，借上个月的天数
		assertArrayEquals(new int[] { 0, 1, 13 }, TimeUtil.getNeturalAge(day(2023, 1, 20), day(2023, 3, 5)));
		// 月底出生：下个月的月底满月，之后的天数从那天算起，不比晚出生一天的多
		assertArrayEquals(new int[] { 0, 1, 5 }, TimeUtil.getNeturalAge(day(2023, 1, 31), day(2023, 3, 5)));
		assertArrayEquals(new int[] { 0, 1, 5 }, TimeUtil.getNeturalAge(day(2023, 1, 30), day(2023, 3, 5)));
		// 月底对月底是满月
		assertArrayEquals(new int[] { 0, 1, 0 }, TimeUtil.getNeturalAge(day(2024, 1, 31), day(2024, 2, 29)));
		// From April 1, 2022 to May 1, 2023 is one year, one month, zero days.
		assertArrayEquals(new int[] { 1, 1, 0 }, TimeUtil.getNeturalAge(day(2022, 4, 1), day(2023, 5, 1)));
	}

	@Test
	public void formatAgeLeavesOutZeroPartsAndCountsTheFirstDay() {
		// The same day gives one day, not zero.
		assertEquals("1天", TimeUtil.formatAge(day(2023, 5, 1).getTimeInMillis(), day(2023, 5, 1).getTimeInMillis()));
		assertEquals("1岁5天", TimeUtil.formatAge(day(2024, 5, 6).getTimeInMillis(), day(2023, 5, 1).getTimeInMillis()));
	}

	@Test
	public void minutesBetweenTimesWrapPastMidnight() {
		assertEquals(90, TimeUtil.getMin("8:00", "9:30"));
		// 两次取当前时间之间可能跨过一毫秒，跨天时结果可多出一分钟
		assertEquals(165, TimeUtil.getMin("22:30", "01:15"), 1);
	}
}
