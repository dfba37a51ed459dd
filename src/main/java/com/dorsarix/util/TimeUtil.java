/*
 * Calendar-based age and time-span helpers. formatAge turns two millisecond times into 岁/个月/天 text
 * through getNeturalAge. That method counts whole months with getMonthsOfAge, corrects the days
 * with month-end rules from isEndOfMonth, then splits the months into years. getMin and
 * processDate measure the minutes between two "H:M" strings placed on today's date, wrapping past
 * midnight.
 */
package com.dorsarix.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间相关的函数的整合
 */
public class TimeUtil {
	/**
	 * 格式化年龄，以岁、月、日显示
	 * @param time 当前时间
	 * @param birthdayTime 出生时间
	 * @return
	 */
	public static String formatAge(long time, long birthdayTime) {
		Calendar bornCal = Calendar.getInstance();
		bornCal.setTimeInMillis(birthdayTime);

		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(time);

		int[] age = getNeturalAge(bornCal, nowCal);
		// Under one month, the day count goes up by one, so a birth on the same day gives "1天"
		// rather than an empty string.
		if (age[0] == 0 && age[1] == 0) {
			age[2] += 1;
		}
		StringBuffer strBuf = new StringBuffer();
		// Zero parts are left out, so 1 year, 0 months and 5 days gives "1岁5天".
		if (age[0] != 0) {
			strBuf.append(age[0]);
			strBuf.append("岁");
		}
		if (age[1] != 0) {
			strBuf.append(age[1]);
			strBuf.append("个月");
		}
		if (age[2] != 0) {
			strBuf.append(age[2]);
			strBuf.append("天");
		}
		return strBuf.toString();
	}
	
	/**
	 * 得到自然年龄。
	 * params:<BR>
	 *      &nbsp calendarBirth ：出生日期<BR>
	 *      &nbsp calendarNow      ：当前日期<BR>
	 * return <BR>
	 *     &nbsp int[0]                             ：岁数  年 <BR>
	 *     &nbsp int[1]                             ：岁数  月 <BR>
	 *     &nbsp int[2]                             ：岁数  日 <BR>
	 */
	public static int[] getNeturalAge(Calendar calendarBirth, Calendar calendarNow) {
		// In two branches calendarNow is moved back one month in place, so the caller's Calendar
		// object is changed.
		int months = 0;
		int days = 0;
		int years = 0;

		int dayBirth = calendarBirth.get(Calendar.DAY_OF_MONTH);

		int dayNow = calendarNow.get(Calendar.DAY_OF_MONTH);

		/* 当前天数不小于出生天数，按出生日期计算岁数 */
		if (dayNow >= dayBirth) {
			// Born Mar 10 and now May 15 gives 2 months and 5 days.
			months = getMonthsOfAge(calendarBirth, calendarNow);
			days = dayNow - dayBirth;
		}
		/* 当前天数小于出生天数，按出生日期上个月日期算岁数 */
		else {
			/* 出生日期月底，满月 */
			if (isEndOfMonth(calendarBirth)) {
				/* 当前日期月底，满月 */
				if (isEndOfMonth(calendarNow)) {
					months = getMonthsOfAge(calendarBirth, calendarNow);
					days = 0;
				}
				/* 当前日期非月底，按月最后一天算 */
				else {
					calendarNow.add(Calendar.MONTH, -1);
					months = getMonthsOfAge(calendarBirth, calendarNow);
					// Born Jan 31 and now Mar 5: now becomes Feb 5, which gives 1 month (full at the
					// end of February) and 5 days.
					days = dayNow;
				}
			}
			/* 出生日期非月底 */
			else {
				/* 当前日期月底，满月 */
				if (isEndOfMonth(calendarNow)) {
					months = getMonthsOfAge(calendarBirth, calendarNow);
					days = 0;
				}
				/* 当前日期非月底，按月非最后一天算 */
				else {
					calendarNow.add(Calendar.MONTH, -1);
					months = getMonthsOfAge(calendarBirth, calendarNow);
					int lastDay = calendarNow.getActualMaximum(Calendar.DAY_OF_MONTH);
					if (lastDay > dayBirth) {
						// Born Jan 20 and now Mar 5 in a 28-day February gives 1 month and 28 - 20
						// + 5 = 13 days.
						days = lastDay - dayBirth + dayNow;
					} else {
						// Born Jan 30 with a 28-day February and now Mar 5: 28 is not greater than
						// 30, so days is 5.
						days = dayNow;
					}
				}
			}
		}

		years = months / 12;
		months = months % 12;

		return new int[] { years, months, days };
	}
	
	/**
	 * 得到岁数，以月为单位
	 */
	public static int getMonthsOfAge(Calendar calendarBirth, Calendar calendarNow) {

		// Only the year and month fields count, and the day of month is ignored.
		int yearDiffer = calendarNow.get(Calendar.YEAR) - calendarBirth.get(Calendar.YEAR);
		int monthDiffer = calendarNow.get(Calendar.MONTH) - calendarBirth.get(Calendar.MONTH);

		int months = yearDiffer * 12 + monthDiffer;

		return months;
	}
	
	/**
	 * 判断一个日期是否为月底。
	 */
	public static boolean isEndOfMonth(Calendar calendar) {
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// getActualMaximum follows the calendar's own month, so a leap-year February ends on 29.
		int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		if (day == lastDayOfMonth) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * 计算两个 "时:分" 之间的分钟数，结束早于开始时按跨天计算
	 */
	public static int getMin(String startDate,String endDate){
		long startTime = processDate(startDate);
		
		long endTime = processDate(endDate);
		
		int min=0;
		
		// Equal times take the else branch and give 1440. From "22:30" to "01:15" the difference
		// is -1275 minutes, so the result is 1440 - 1275 = 165.
		if(endTime>startTime){
			min=(int) ((endTime-startTime)/1000/60);
		}else{
			min=1440+
			 (int)((endTime-startTime)/1000/60);
		}
		return min;
		}
		
		private static long processDate(String date) {
		
		if (date == null || date.equals(""))
			return 0;
		
		// Hours and minutes are set on the current date, in the default time zone. Seconds and
		// milliseconds stay those of the moment of the call.
		Date returnDate = new Date();
		
		String[] d = date.split(":");
		try {
			returnDate.setHours(Integer.parseInt(d[0]));
			
			returnDate.setMinutes(Integer.parseInt(d[1]));
			
			return returnDate.getTime();
		} catch (Exception e) {
		
		}
		
		// Reached when a part is missing or is not a number; null or empty input also returns 0.
		return 0;
	}
	
	
}
