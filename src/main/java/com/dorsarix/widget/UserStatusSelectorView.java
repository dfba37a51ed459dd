/*
 * Horizontal row of four equal-width buttons, one per user status, with one selected. The
 * constructor builds the buttons, takes texts and backgrounds from attributes and picks the
 * starting status. Clicks map button i to status i + 1 and go through setStatus, which moves the
 * selection and notifies the listener. mStatus can hold any int, and getStatusView decides which
 * button shows it.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;

/**
 * 用户状态选择：一排四个按钮，1 有宝宝、2 怀孕中、3 准备要、4 其他。开始时选中 status 属性的状态（没有该属性时取当前用户的状态）；
 * 必填模式下隐藏“其他”，第三个按钮换用右端背景
 */
public class UserStatusSelectorView extends LinearLayout {

	public interface StatusChangedListener {
		public void statusChanged(int status);
	}

	/**
	 * Holds the status as given, which can lie outside 1 to 4 when set through setStatus.
	 */
	private int mStatus = -1;

	private Button[] mButtons = new Button[4];

	private StatusChangedListener mListener;

	public UserStatusSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < mButtons.length; i++) {
			// Each button is inflated without attaching, then added with weight 1 and zero width,
			// so the visible buttons share the row equally.
			mButtons[i] = (Button) inflater.inflate(R.layout.status_button, this, false);
			mButtons[i].setOnClickListener(mOnClickListener);
			addView(mButtons[i], new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatusSelectorView);
		boolean hasStatus = a.hasValue(R.styleable.StatusSelectorView_status);
		// Defaults to 4 when the attribute is absent.
		int status = a.getInteger(R.styleable.StatusSelectorView_status, 4);
		boolean required = a.getBoolean(R.styleable.StatusSelectorView_status_required, false);
		mButtons[0].setText(a.getString(R.styleable.StatusSelectorView_hasbabyText));
		mButtons[1].setText(a.getString(R.styleable.StatusSelectorView_pregnantText));
		mButtons[2].setText(a.getString(R.styleable.StatusSelectorView_plannedText));
		mButtons[3].setText(a.getString(R.styleable.StatusSelectorView_otherText));
		mButtons[0].setBackgroundDrawable(a.getDrawable(R.styleable.StatusSelectorView_status_leftBackground));
		mButtons[1].setBackgroundDrawable(a.getDrawable(R.styleable.StatusSelectorView_status_centerBackground));
		// When required, the third button is the last visible one, so it takes the right-end
		// background.
		mButtons[2].setBackgroundDrawable(a.getDrawable(required ? R.styleable.StatusSelectorView_status_rightBackground
				: R.styleable.StatusSelectorView_status_centerBackground));
		mButtons[3].setBackgroundDrawable(a.getDrawable(R.styleable.StatusSelectorView_status_rightBackground));
		a.recycle();
		if (required) {
			// GONE takes the button out of layout, so the remaining three weights fill the row.
			mButtons[3].setVisibility(View.GONE);
		}

		// 布局没有给出 status 时，从当前用户的状态开始
		User user = hasStatus ? null : WuliApplication.getInstance().getCurrentUser();
		// Only a user type from 1 to 4 overrides the default; with no current user or another
		// type, the attribute or default value stays.
		if (user != null && user.getType() >= 1 && user.getType() <= 4) {
			status = user.getType();
		}
		mStatus = status;
		getStatusView(mStatus).setSelected(true);
	}

	public void setChangedListener(StatusChangedListener listener) {
		mListener = listener;
	}

	/**
	 * 1 到 3 以外的值都对应“其他”
	 */
	private View getStatusView(int status) {
		return status >= 1 && status <= 3 ? mButtons[status - 1] : mButtons[3];
	}

	/**
	 * 只有状态变化时才移动选中并通知监听器
	 */
	public void setStatus(int status) {
		if (mStatus != status) {
			// The old button is deselected first; 4 and other out-of-range values share the last
			// button, so switching between them reselects the same button and still notifies.
			getStatusView(mStatus).setSelected(false);
			mStatus = status;
			getStatusView(mStatus).setSelected(true);
			if (mListener != null) {
				mListener.statusChanged(status);
			}
		}
	}

	public int getStatus() {
		return mStatus;
	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < mButtons.length; i++) {
				if (v == mButtons[i]) {
					// Array position i stands for status i + 1.
					setStatus(i + 1);
					break;
				}
			}
		}
	};
}
