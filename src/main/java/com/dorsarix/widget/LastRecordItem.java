/*
 * Footer row showing a user's type icon and, for types 1 and 2, the baby name and birthday. It
 * inflates item_footer_last_item, and initView() hides all three views and then shows those the
 * user's data fills. The current-user callbacks rerun it when they report a user with the same id.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;

import java.text.SimpleDateFormat;

public class LastRecordItem extends LinearLayout implements WuliApplication.CurrentUserListener {

	private User mUser;

	private ImageView mType;
	private TextView mBabyName;
	private TextView mBirthday;
	private View mSplitView;

	public LastRecordItem(Context context, User parent) {
		super(context);

		mUser = parent;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.item_footer_last_item, this);
		mType = (ImageView) findViewById(R.id.type);
		mBabyName = (TextView) findViewById(R.id.name);
		mBirthday = (TextView) findViewById(R.id.birthday);
		mSplitView = (View) findViewById(R.id.split);
		initView();
	}

	public void setSplitVisibility(int visibility) {
		mSplitView.setVisibility(visibility);
	}

	private void initView() {
		User user = mUser;
		mType.setVisibility(View.GONE);
		mBabyName.setVisibility(View.GONE);
		mBirthday.setVisibility(View.GONE);

		if (user != null) {
			// Types 1 and 2 use user_type1_selector; every other type keeps weibbdt.
			int resid = R.drawable.weibbdt;

			switch (user.getType()) {
			case 1:
			case 2:
				resid = R.drawable.user_type1_selector;
				break;
			default:
				break;
			}

			mType.setVisibility(View.VISIBLE);
			mType.setBackgroundResource(resid);

			if (user.getType() == 1
					|| user.getType() == 2) {
				String babyname = user.getBabyName();

				if (!TextUtils.isEmpty(babyname)) {
					mBabyName.setVisibility(View.VISIBLE);
					mBabyName.setText(babyname);
				}

				if (user.getBirthday() != null) {
					mBirthday.setVisibility(View.VISIBLE);
					// Pattern yyyy-M-d prints month and day without leading zeros.
					mBirthday.setText("Born "
							+ new SimpleDateFormat("yyyy-M-d").format(Long.valueOf(user
									.getBirthday().getDate())));
				}
			}
		}
	}

	@Override
	public void onLogin(User currentUser) {
		// Assumes mUser is non-null; the id match keeps other users' updates from changing this
		// row.
		if (mUser.getId() == currentUser.getId()) {
			mUser = currentUser;
			initView();
		}
	}

	@Override
	public void onLogout() {
	}

	@Override
	public void onCurrentUserChanged(User user) {
		if (mUser.getId() == user.getId()) {
			mUser = user;
			initView();
		}
	}

}
