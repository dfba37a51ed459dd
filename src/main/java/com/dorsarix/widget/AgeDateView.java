/*
 * Shows a date either as an age measured from a stored birthday, optionally prefixed by a name, or
 * as a plain formatted date. Changing the name or the birthday rebuilds the text through getText
 * and pushes it to superSetText.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dorsarix.R;
import com.dorsarix.util.TimeUtil;

import java.text.SimpleDateFormat;

public class AgeDateView extends DateView {
	
	/**
	 * Shared by all instances and built once, from the date_format string of the first context
	 * that constructs one.
	 */
	private static SimpleDateFormat mDateFormat;
	
	private long mBirthday;
	private String mBabyName;

	public AgeDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(mDateFormat == null){
			mDateFormat = new SimpleDateFormat(context.getString(R.string.date_format));
		}
		
		// -1 means no birthday, so the plain date format is used until one is set.
		mBirthday = -1;
	}

	public String getBabyName() {
		return mBabyName;
	}

	public void setBabyName(String babyName) {
		if(!TextUtils.equals(mBabyName, babyName)){
			mBabyName = babyName;
			
			apply();
		}
	}

	public long getBirthday() {
		return mBirthday;
	}

	public void setBirthday(long birthday) {
		if(mBirthday != birthday){
			mBirthday = birthday;
			
			apply();
		}
	}
	
	@Override
	public CharSequence getText() {
		String dateformat = formatDate(getDate());
		
		return (TextUtils.isEmpty(dateformat))?super.getText():dateformat;
	}

	private void apply(){
		superSetText(getText());
	}
	
	private String formatDate(long date){
		String format;
		
		if(date <= 0) {
			format = "";
		} else if(mBirthday > 0 && mBirthday <= date) {
			format = TimeUtil.formatAge(date, mBirthday);
			
			if(!TextUtils.isEmpty(mBabyName)){
				format = new StringBuilder(mBabyName).append(" ").append(format).toString();
			}
		} else {
			format = mDateFormat.format(date);
		}
		
		return format;
	}
}
