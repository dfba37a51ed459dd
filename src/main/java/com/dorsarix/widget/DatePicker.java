/*
 * Compound view of three stepper columns (year, month, day) that edit one Calendar kept between a
 * minimum and a maximum date. A click in a Column wraps the value within that column's range and
 * calls onColumnChanged, which rebuilds the date through setDate. setDate clamps the date, and
 * updateColumns then recomputes each column's range from the bounds and the current year and month
 * and redraws the texts. Only column clicks notify the listener; init, setMinDate and setMaxDate
 * change the date silently. Months are 0-based in the API and Calendar but shown and stepped
 * 1-based.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorsarix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择：年、月、日三列，每列上下按钮加减（到头后回绕），日期限制在最早和最晚日期之间
 */
public class DatePicker extends FrameLayout {

	/**
	 * 日期变化的监听器
	 */
	public static interface OnDateChangedListener {
		void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private static final int DEFAULT_START_YEAR = 1900;
	private static final int DEFAULT_END_YEAR = 2100;

	/**
	 * minDate、maxDate 属性的格式
	 */
	private static final String DATE_FORMAT = "MM/dd/yyyy";

	private Column mYear;
	private Column mMonth;
	private Column mDay;

	/**
	 * The current, minimum and maximum dates; the constructor sets the bounds before its first
	 * setDate, which clamps against them.
	 */
	private Calendar mCurrentDate = Calendar.getInstance();
	private Calendar mMinDate = Calendar.getInstance();
	private Calendar mMaxDate = Calendar.getInstance();

	private OnDateChangedListener mListener;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.date_picker, this, true);
		mYear = new Column(findViewById(R.id.year), "%d年");
		mMonth = new Column(findViewById(R.id.month), "%d月");
		mDay = new Column(findViewById(R.id.day), "%d日");

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DatePicker);
		int startYear = a.getInt(R.styleable.DatePicker_startYear, DEFAULT_START_YEAR);
		int endYear = a.getInt(R.styleable.DatePicker_endYear, DEFAULT_END_YEAR);
		String minDate = a.getString(R.styleable.DatePicker_minDate);
		String maxDate = a.getString(R.styleable.DatePicker_maxDate);
		a.recycle();

		// clear zeroes the time fields, so bounds from attributes sit at midnight; a minDate
		// attribute replaces the startYear default, and an unparsable one leaves the default in
		// place.
		mMinDate.clear();
		mMinDate.set(startYear, Calendar.JANUARY, 1);
		parseDate(minDate, mMinDate);
		mMaxDate.clear();
		mMaxDate.set(endYear, Calendar.DECEMBER, 31);
		parseDate(maxDate, mMaxDate);

		// Starts at today, which setDate clamps into the bounds.
		mCurrentDate.setTimeInMillis(System.currentTimeMillis());
		setDate(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DAY_OF_MONTH));
	}

	private void parseDate(String date, Calendar out) {
		// Empty or absent strings keep the default date, and parse errors are only logged.
		if (!TextUtils.isEmpty(date)) {
			try {
				out.setTime(new SimpleDateFormat(DATE_FORMAT).parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置日期和监听器（不通知）
	 */
	public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener listener) {
		// The listener is stored after setDate, and setDate never notifies anyway, so no callback
		// fires here.
		setDate(year, monthOfYear, dayOfMonth);
		mListener = listener;
	}

	public int getYear() {
		return mCurrentDate.get(Calendar.YEAR);
	}

	public int getMonth() {
		return mCurrentDate.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return mCurrentDate.get(Calendar.DAY_OF_MONTH);
	}

	public void setMinDate(long minDate) {
		mMinDate.setTimeInMillis(minDate);
		// Re-applies the current date so it is clamped to the new bound and the column ranges
		// follow.
		setDate(getYear(), getMonth(), getDayOfMonth());
	}

	public void setMaxDate(long maxDate) {
		mMaxDate.setTimeInMillis(maxDate);
		setDate(getYear(), getMonth(), getDayOfMonth());
	}

	/**
	 * 设置日期，日超出当月天数时取月末，整个日期限制在最早、最晚日期之间，再更新三列的范围和显示
	 */
	private void setDate(int year, int monthOfYear, int dayOfMonth) {
		mCurrentDate.clear();
		// Day 1 is set first so an overlong day cannot roll into the next month: Jan 31 stepped to
		// February gives Feb 1, then min(31, 28) = 28 in a non-leap year.
		mCurrentDate.set(year, monthOfYear, 1);
		mCurrentDate.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, mCurrentDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
		// An out-of-range date snaps to the bound itself, including any time of day carried by a
		// bound given in milliseconds.
		if (mCurrentDate.before(mMinDate)) {
			mCurrentDate.setTimeInMillis(mMinDate.getTimeInMillis());
		} else if (mCurrentDate.after(mMaxDate)) {
			mCurrentDate.setTimeInMillis(mMaxDate.getTimeInMillis());
		}
		updateColumns();
	}

	private void updateColumns() {
		int year = getYear();
		int month = getMonth();
		mYear.setRange(mMinDate.get(Calendar.YEAR), mMaxDate.get(Calendar.YEAR));
		// Months are limited only in the boundary years: with a minimum of 2010-03-15 and current
		// year 2010, months run from 3 to 12.
		mMonth.setRange(year == mMinDate.get(Calendar.YEAR) ? mMinDate.get(Calendar.MONTH) + 1 : 1,
				year == mMaxDate.get(Calendar.YEAR) ? mMaxDate.get(Calendar.MONTH) + 1 : 12);
		boolean minMonth = year == mMinDate.get(Calendar.YEAR) && month == mMinDate.get(Calendar.MONTH);
		boolean maxMonth = year == mMaxDate.get(Calendar.YEAR) && month == mMaxDate.get(Calendar.MONTH);
		// Days are limited only in the boundary month and otherwise run from 1 to the month's
		// length; for the example minimum in March 2010 the range is 15 to 31.
		mDay.setRange(minMonth ? mMinDate.get(Calendar.DAY_OF_MONTH) : 1,
				maxMonth ? mMaxDate.get(Calendar.DAY_OF_MONTH) : mCurrentDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		mYear.setValue(year);
		mMonth.setValue(month + 1);
		mDay.setValue(getDayOfMonth());
	}

	private void notifyDateChanged() {
		if (mListener != null) {
			mListener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
		}
	}

	/**
	 * 某一列改了值
	 */
	private void onColumnChanged(Column column, int value) {
		int year = getYear();
		int month = getMonth();
		int day = getDayOfMonth();
		// Only the clicked field changes, and the others keep their current values before setDate
		// clamps the result.
		if (column == mYear) {
			year = value;
		} else if (column == mMonth) {
			// The column shows 1-based months, while Calendar uses 0-based months.
			month = value - 1;
		} else {
			day = value;
		}
		setDate(year, month, day);
		notifyDateChanged();
	}

	/**
	 * 一列数字：加、减按钮和显示的值
	 */
	private class Column implements View.OnClickListener {
		private View mIncrement;
		private View mDecrement;
		private TextView mText;
		private String mFormat;
		/**
		 * The bounds for wrapping in onClick; setRange leaves mValue alone, and updateColumns sets
		 * it right after.
		 */
		private int mMin;
		private int mMax;
		private int mValue;

		Column(View parent, String format) {
			mFormat = format;
			mIncrement = parent.findViewById(R.id.increment);
			mDecrement = parent.findViewById(R.id.decrement);
			mText = (TextView) parent.findViewById(R.id.timepicker_input);
			mIncrement.setOnClickListener(this);
			mDecrement.setOnClickListener(this);
		}

		void setRange(int min, int max) {
			mMin = min;
			mMax = max;
		}

		void setValue(int value) {
			mValue = value;
			mText.setText(String.format(mFormat, value));
		}

		@Override
		public void onClick(View v) {
			// Stepping past either end wraps: + on 31 with range 1 to 31 gives 1, and − on 1 gives
			// 31. onColumnChanged then rebuilds and clamps the date, which may change the value
			// again.
			int value = v == mIncrement ? mValue + 1 : mValue - 1;
			if (value > mMax) {
				value = mMin;
			} else if (value < mMin) {
				value = mMax;
			}
			onColumnChanged(this, value);
		}
	}
}
