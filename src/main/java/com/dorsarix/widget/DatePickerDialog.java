/*
 * Alert dialog that hosts a DatePicker. It listens to the picker's changes to rewrite the title,
 * and on the positive button reports the picker's current date to the OnDateSetListener.
 * setMinDate and setMaxDate forward to the picker and refresh the title, because clamping may move
 * the date.
 */
package com.dorsarix.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.dorsarix.R;
import com.dorsarix.bean.User;
import com.dorsarix.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 选择日期的对话框：标题显示所选日期，给了用户且有宝宝生日时再显示宝宝在那天的年龄；按“确定”时通知监听器
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

	/**
	 * 选定日期的监听器
	 */
	public static interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private DatePicker mDatePicker;
	private OnDateSetListener mCallBack;
	private User mUser;

	private SimpleDateFormat mTitleFormat = new SimpleDateFormat("yyyy年M月d日");

	public DatePickerDialog(Context context, User user, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context);
		mUser = user;
		mCallBack = callBack;

		// Only the positive button routes to onClick, so it fires on confirm alone; the negative
		// button has no listener and just closes the dialog.
		setButton(BUTTON_POSITIVE, context.getText(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);

		View view = LayoutInflater.from(context).inflate(R.layout.date_picker_dialog, null);
		setView(view);
		mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
		// init does not notify, so the first title comes from the explicit updateTitle call.
		mDatePicker.init(year, monthOfYear, dayOfMonth, this);
		updateTitle();
	}

	public void setMinDate(long minDate) {
		mDatePicker.setMinDate(minDate);
		updateTitle();
	}

	public void setMaxDate(long maxDate) {
		mDatePicker.setMaxDate(maxDate);
		updateTitle();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallBack != null) {
			mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		updateTitle();
	}

	private void updateTitle() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear then set gives midnight of the chosen day, which is the value compared with the
		// birthday.
		c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		long date = c.getTimeInMillis();
		String title = mTitleFormat.format(c.getTime());
		if (mUser != null && mUser.getBirthday() != null) {
			long birthday = mUser.getBirthday().getDate();
			// The age suffix is added only for a positive birthday that is not after the chosen
			// date.
			if (birthday > 0 && birthday <= date) {
				title = title + " " + TimeUtil.formatAge(date, birthday);
			}
		}
		setTitle(title);
	}
}
