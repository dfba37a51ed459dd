/*
 * Text view that shows a timestamp formatted with the pattern from R.string.date_format, or the
 * default text while the date is zero or negative.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dorsarix.R;

import java.text.SimpleDateFormat;

public class DateView extends FormatView {

	/**
	 * Static and built by the first instance, so later instances reuse that pattern whatever
	 * context they get.
	 */
	private static SimpleDateFormat mDateFormat;

	private long mDate = -1;

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (mDateFormat == null) {
			mDateFormat = new SimpleDateFormat(context.getString(R.string.date_format));
		}
	}

	public void setDate(long date) {
		// Only a changed value re-renders; setDate(-1) on a new view does nothing.
		if (mDate != date) {
			mDate = date;

			apply();
		}
	}

	public long getDate() {
		return mDate;
	}

	@Override
	public CharSequence getText() {
		return mDate <= 0 ? getDefaultText() : formatDate(mDate);
	}

	private void apply() {
		superSetText(getText());
	}

	private String formatDate(long time) {
		return time <= 0 ? "" : mDateFormat.format(Long.valueOf(time));
	}

}
