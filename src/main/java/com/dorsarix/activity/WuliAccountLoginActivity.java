/*
 * Login screen for an email or mobile account plus a password. login checks the input with
 * getAccount and a non-empty password, chooses the login type, then runs LoginTask. LoginTask
 * shows a modal progress dialog, calls WuliNetwork off the main thread and, on code "0", gives the
 * returned User to WuliApplication, opens the home screen and closes. The forgot-password button
 * reuses getAccount and sends the account through ForgetPasswordTask. Other codes go to the
 * inherited alertError.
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
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ProgressDialog;

/**
 * 唔哩账号登录页面：邮箱或手机号加密码登录，成功后进入首页；忘记密码时按填写的邮箱或手机号找回。
 */
public class WuliAccountLoginActivity extends WuliActivity implements View.OnClickListener {
	private EditText mAccountView;
	private EditText mPasswordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.getpassword).setOnClickListener(this);
		mAccountView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
	}

	@Override
	public void finish() {
		super.finish();
		// The slide-out animation runs after every close, whether from the back button or a
		// successful login.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.login:
			login();
			break;
		case R.id.getpassword:
			// When getAccount returns null it has already alerted and focused the field, so
			// nothing is sent.
			String account = getAccount();
			if (account != null) {
				new ForgetPasswordTask(account).execute();
			}
			break;
		}
	}

	/**
	 * 填写的邮箱或手机号；没填或格式不对时提示并返回null
	 */
	private String getAccount() {
		String account = mAccountView.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			SysUtil.alert(this, R.string.userinfo_error_email_and_mobile);
		} else if (!com.dorsarix.util.TextUtils.isEmail(account) && !com.dorsarix.util.TextUtils.isMobile(account)) {
			SysUtil.alert(this, R.string.share_error_email_and_mobile);
		} else {
			return account;
		}
		// Only the two error branches reach this point, and focus goes back to the account field
		// for correction.
		mAccountView.requestFocus();
		return null;
	}

	private void login() {
		String account = getAccount();
		if (account == null) {
			return;
		}
		String password = mPasswordView.getText().toString();
		if (TextUtils.isEmpty(password)) {
			SysUtil.alert(this, R.string.userinfo_error_passeord);
			mPasswordView.requestFocus();
			return;
		}
		// An account that passes isEmail logs in as email. Any other account that got past
		// getAccount passed isMobile, so it logs in as a phone.
		int loginType = com.dorsarix.util.TextUtils.isEmail(account) ? User.LOGINTYPE_EMAIL : User.LOGINTYPE_PHONE;
		new LoginTask(loginType, account, password).execute();
	}

	private class LoginTask extends AsyncTask<Void, Void, NetworkResult> {
		private int loginType;
		private String account, password;
		private Dialog progress;

		public LoginTask(int loginType, String account, String password) {
			this.loginType = loginType;
			this.account = account;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(WuliAccountLoginActivity.this);
			// The dialog cannot be cancelled, so the user waits for the request; onPostExecute
			// dismisses it whatever the result.
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().login(loginType, account, password, null, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			// "0" means success, and the result data is then cast to the logged-in User.
			if ("0".equals(result.getCode())) {
				WuliApplication.getInstance().login((User) result.getData());
				// switchActivity can return null, and then the screen only finishes.
				Intent intent = WuliApplication.getInstance().switchActivity(WuliApplication.HOME_ACTIVITY);
				if (intent != null) {
					startActivity(intent);
				}
				finish();
			} else {
				alertError(result);
			}
		}
	}

	private class ForgetPasswordTask extends AsyncTask<Void, Void, NetworkResult> {
		private String account;

		public ForgetPasswordTask(String account) {
			this.account = account;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().forgetpwd(account, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			if ("0".equals(result.getCode())) {
				SysUtil.alert(WuliAccountLoginActivity.this, "找回密码的信息已发送，请查收");
			} else {
				alertError(result);
			}
		}
	}
}
