/*
 * Checks the sign-up form, registers in the background and logs the new user in. The status
 * selector calls statusChanged, which runs showBabyInfo to show or hide the baby fields and reset
 * the birthday when the status really changes. setBirthday bounds the picker by the same status.
 * register validates the fields in screen order and stops at the first problem with an alert. It
 * then works out the account kind and sigid and hands everything to RegisterTask. On success the
 * user goes to the recommended-friends screen; on failure the form stays for another try.
 */
package com.dorsarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.MD5;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.DatePicker;
import com.dorsarix.widget.DatePickerDialog;
import com.dorsarix.widget.DateView;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget.SexualSelectorView;
import com.dorsarix.widget.UserStatusSelectorView;

import java.util.Calendar;
import java.util.Date;

/**
 * 注册页面：邮箱或手机号、密码、昵称和用户状态，有宝宝或怀孕时还有宝宝小名、生日（预产期）和性别。
 * 注册成功后登录，进入推荐好友页面。
 */
public class RegisterActivity extends WuliActivity implements View.OnClickListener,
		UserStatusSelectorView.StatusChangedListener {
	private EditText mAccountView;
	private EditText mPasswordView;
	private EditText mNickNameView;
	private UserStatusSelectorView mStatusView;
	private View mBabyInfoView;
	private EditText mBabyNameView;
	private DateView mBirthdayView;
	private SexualSelectorView mSexualView;
	/**
	 * Mirrors the selector's status. Read by showBabyInfo, setBirthday and register.
	 */
	private int mUserType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_activity_layout);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);

		mAccountView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		mNickNameView = (EditText) findViewById(R.id.nickname);
		mStatusView = (UserStatusSelectorView) findViewById(R.id.status);
		mStatusView.setChangedListener(this);
		mBabyInfoView = findViewById(R.id.setting_baby_info);
		mBabyNameView = (EditText) findViewById(R.id.babyname);
		mBirthdayView = (DateView) findViewById(R.id.birthday);
		mBirthdayView.setOnClickListener(this);
		mSexualView = (SexualSelectorView) findViewById(R.id.sexual);

		// Read before showBabyInfo, so the first layout matches the selector's default.
		mUserType = mStatusView.getStatus();
		showBabyInfo();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.register:
			register();
			break;
		case R.id.birthday:
			setBirthday();
			break;
		}
	}

	@Override
	public void statusChanged(int status) {
		// Picking the same status again is ignored, so a chosen date is kept.
		if (mUserType != status) {
			mUserType = status;
			showBabyInfo();
		}
	}

	/**
	 * 有宝宝或怀孕时显示宝宝信息；有宝宝时性别必选，生日换成预产期时清空已选日期
	 */
	private void showBabyInfo() {
		boolean baby = mUserType == User.TYPE_HASBABY || mUserType == User.TYPE_PREGNANT;
		mBabyInfoView.setVisibility(baby ? View.VISIBLE : View.GONE);
		mSexualView.setRequired(mUserType == User.TYPE_HASBABY);
		// A date of 0 means none. register rejects values of 0 or less, so after a status change
		// the date must be picked again.
		mBirthdayView.setDate(0);
		mBirthdayView.setDefaultText(getString(mUserType == User.TYPE_HASBABY ? R.string.userinfo_baby_birthday_hint
				: R.string.userinfo_baby_expected_birthday_hint));
	}

	/**
	 * 宝宝生日只能选过去的日期，预产期只能选以后的日期
	 */
	private void setBirthday() {
		// With no date chosen yet, the picker opens at today.
		Date date = mBirthdayView.getDate() > 0 ? new Date(mBirthdayView.getDate()) : new Date();
		DatePickerDialog dialog = new DatePickerDialog(this, null, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The deprecated Date constructor takes years since 1900 and builds local
				// midnight. For example, year 2020 becomes 120.
				mBirthdayView.setDate(new Date(year - 1900, monthOfYear, dayOfMonth).getTime());
			}
		}, date.getYear() + 1900, date.getMonth(), date.getDate());

		Calendar c = Calendar.getInstance();
		if (mUserType == User.TYPE_HASBABY) {
			// With a baby the range is from 100 years ago up to now; otherwise it is from now to
			// 100 years ahead.
			dialog.setMaxDate(c.getTimeInMillis());
			c.add(Calendar.YEAR, -100);
			dialog.setMinDate(c.getTimeInMillis());
		} else {
			dialog.setMinDate(c.getTimeInMillis());
			c.add(Calendar.YEAR, 100);
			dialog.setMaxDate(c.getTimeInMillis());
		}
		dialog.show();
	}

	private void register() {
		// The account is trimmed, but the password below is not, so spaces in it count.
		String account = mAccountView.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			SysUtil.alert(this, R.string.userinfo_error_email_and_mobile);
			mAccountView.requestFocus();
			return;
		}
		String email = null, mobile = null;
		// Email is checked first, so a string that passes both checks is treated as an email.
		if (com.dorsarix.util.TextUtils.isEmail(account)) {
			email = account;
		} else if (com.dorsarix.util.TextUtils.isMobile(account)) {
			mobile = account;
		} else {
			SysUtil.alert(this, R.string.share_error_email_and_mobile);
			mAccountView.requestFocus();
			return;
		}

		String password = mPasswordView.getText().toString();
		if (TextUtils.isEmpty(password)) {
			SysUtil.alert(this, R.string.userinfo_error_passeord);
			mPasswordView.requestFocus();
			return;
		}

		String nickName = mNickNameView.getText().toString().trim();
		if (TextUtils.isEmpty(nickName)) {
			SysUtil.alert(this, "还没填写你的昵称呢");
			mNickNameView.requestFocus();
			return;
		}

		String babyName = "";
		// These -1 values and the empty name are sent when the status has no baby fields.
		long birthday = -1;
		int sexual = -1;
		if (mUserType == User.TYPE_HASBABY || mUserType == User.TYPE_PREGNANT) {
			babyName = mBabyNameView.getText().toString().trim();
			// A baby name is required only with a baby; a pregnant user may leave it blank.
			if (mUserType == User.TYPE_HASBABY && TextUtils.isEmpty(babyName)) {
				SysUtil.alert(this, R.string.userinfo_error_babyName);
				mBabyNameView.requestFocus();
				return;
			}
			birthday = mBirthdayView.getDate();
			// Both statuses need a date; the message differs between birthday and due date.
			if (birthday <= 0) {
				SysUtil.alert(this, mUserType == User.TYPE_HASBABY ? R.string.userinfo_error_birthday
						: R.string.userinfo_error_expected_birthday);
				return;
			}
			// Read here without a check; showBabyInfo marks the selector required only when there
			// is a baby.
			sexual = mSexualView.getSexual();
		}

		// 与修改资料一样，sigid 为 "E"/"P" 加小写邮箱或手机号的MD5
		String sigid = (email != null ? "E" : "P") + MD5.Md5(account.toLowerCase());
		new RegisterTask(email, mobile, sigid, password, nickName, mUserType, birthday, babyName, sexual).execute();
	}

	private class RegisterTask extends AsyncTask<Void, Void, NetworkResult> {
		/**
		 * Values are copied here so the background thread never reads views.
		 */
		private String email, mobile, sigid, password, nickName, babyName;
		private int userType, sexual;
		private long birthday;
		private Dialog progress;

		public RegisterTask(String email, String mobile, String sigid, String password, String nickName,
				int userType, long birthday, String babyName, int sexual) {
			this.email = email;
			this.mobile = mobile;
			this.sigid = sigid;
			this.password = password;
			this.nickName = nickName;
			this.userType = userType;
			this.birthday = birthday;
			this.babyName = babyName;
			this.sexual = sexual;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(RegisterActivity.this);
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().register(email, mobile, sigid, password, nickName, userType, birthday,
					babyName, sexual, null, null, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			if ("0".equals(result.getCode())) {
				WuliApplication.getInstance().login((User) result.getData());
				// A null intent skips the start, but the screen still finishes.
				Intent intent = WuliApplication.getInstance().switchActivity(WuliApplication.RECMD_FRIENDS_ACTIVITY);
				if (intent != null) {
					startActivity(intent);
				}
				finish();
			} else {
				// On failure the screen does not finish, so the entered form is kept.
				alertError(result);
			}
		}
	}
}
