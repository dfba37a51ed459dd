/*
 * Runs an open-platform authorization inside a WebView and turns the redirect into a login, a
 * registration or an account binding. onCreate gets the platform from the subclass, loads its
 * authorize URL and watches each navigation. The first URL that starts with the platform's
 * redirect URL goes to onRedirect, which either closes the screen or starts OAuthTask. OAuthTask
 * resolves the openid, then calls opSync when a user is already signed in, or calls login followed
 * by _register when the server reports no such user. The screen finishes in every outcome.
 */
package com.dorsarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ProgressDialog;
import com.im20.open.AuthorizeInfo;
import com.im20.open.OpenPlatform;

/**
 * 开放平台授权页面（新浪微博、QQ空间共用）：在WebView中打开授权页，截获回调地址取得token和openid。
 * 未登录时用开放平台账号登录（服务器没有这个账号时先注册）；已登录时绑定该账号（opSync），
 * 并在结果的"openPlatform"中返回平台类型。
 */
public abstract class OAuthActivity extends WuliActivity implements View.OnClickListener {
	/**
	 * 返回结果中的平台类型：1 新浪微博，2 QQ空间
	 */
	public static final String OPEN_PLATFORM = "openPlatform";

	/**
	 * Set once in onCreate. Read by both WebViewClient callbacks on the UI thread and by OAuthTask
	 * on its background thread.
	 */
	private OpenPlatform mPlatform;
	/**
	 * The redirect can reach both onPageStarted and shouldOverrideUrlLoading; only the first one is
	 * handled.
	 */
	private boolean mHandled;

	/**
	 * Called once from onCreate before anything loads. The returned platform supplies the
	 * authorize URL, the redirect prefix, the redirect parser and the openid lookup.
	 */
	protected abstract OpenPlatform createPlatform();

	/**
	 * 登录类型：3 新浪微博，4 QQ空间
	 */
	protected abstract int getLoginType();

	/**
	 * 同步类型：1 新浪微博，2 QQ空间
	 */
	protected abstract int getOpType();

	/**
	 * Whether the redirect's error code means the user cancelled, which closes the screen without
	 * a message.
	 */
	protected boolean isCancel(String error) {
		// By default no error counts as a cancel, so every error redirect shows the alert.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth);
		findViewById(R.id.back).setOnClickListener(this);

		mPlatform = createPlatform();
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is a prefix match, so any query or fragment after the redirect URL still
				// matches. Returning true stops the WebView from trying to load the redirect URL
				// itself.
				if (url.startsWith(mPlatform.getRedirectUrl())) {
					onRedirect(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith(mPlatform.getRedirectUrl())) {
					// This stops loading a redirect that started without passing through
					// shouldOverrideUrlLoading. mHandled keeps a second callback from starting a
					// second task.
					view.stopLoading();
					onRedirect(url);
					return;
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.loadUrl(mPlatform.getAuthorizeUrl());
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	private void onRedirect(String url) {
		if (mHandled) {
			return;
		}
		mHandled = true;

		AuthorizeInfo info = mPlatform.parseAuthorizeInfo(url);
		// Any of three cases fails: no parsed info, a non-empty error, or an empty token. A
		// redirect that carries both an error and a token therefore still fails.
		if (info == null || !TextUtils.isEmpty(info.getError()) || TextUtils.isEmpty(info.getAccessToken())) {
			// Null info always alerts. Otherwise the alert is skipped only when the subclass
			// recognizes the error as a cancel.
			if (info == null || !isCancel(info.getError())) {
				SysUtil.alert(this, R.string.error_oauth);
			}
			// No result is set, so the caller sees the default RESULT_CANCELED.
			finish();
			return;
		}
		new OAuthTask(info).execute();
	}

	/**
	 * Logs in (or registers) with the open-platform account, or syncs it to the current user.
	 */
	private class OAuthTask extends AsyncTask<Void, Void, NetworkResult> {
		private AuthorizeInfo mInfo;
		private User mUser;
		private boolean mRegister;
		private Dialog mProgress;

		public OAuthTask(AuthorizeInfo info) {
			mInfo = info;
			// The current user is read when the task is built on the UI thread. It fixes the path:
			// bind when signed in, login or register when not.
			mUser = WuliApplication.getInstance().getCurrentUser();
		}

		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(OAuthActivity.this);
			// Not cancelable, so the user cannot leave while the request runs.
			mProgress.setCancelable(false);
			mProgress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			String token = mInfo.getAccessToken();
			String openid = mInfo.getOpenid();
			// When the redirect has no openid, it is fetched with the token through the platform.
			// That is a network call, so it happens here in the background.
			if (TextUtils.isEmpty(openid)) {
				openid = mPlatform.getOpenid(token);
			}
			if (TextUtils.isEmpty(openid)) {
				// Reported as a server error with the OAuth message, so onPostExecute shows it
				// through alertError.
				return new NetworkResult(NetworkResult.CODE_SERVERERROR, getString(R.string.error_oauth));
			}

			WuliNetwork network = WuliNetwork.getInstance();
			if (mUser != null) {
				return network.opSync(mUser.getId(), 0, getOpType(), openid, token, mInfo.getSecret(), null, null);
			}
			// 开放平台账号没有密码；服务器没有这个账号时用它注册
			NetworkResult result = network.login(getLoginType(), openid, "", token, null);
			// mRegister makes onPostExecute send a newly created account to recommended friends
			// instead of home.
			if (NetworkResult.CODE_NO_USER.equals(result.getCode())) {
				mRegister = true;
				result = network._register(getLoginType(), openid, "", null, openid, token, null, null);
			}
			return result;
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			mProgress.dismiss();
			if ("0".equals(result.getCode())) {
				User user = (User) result.getData();
				if (mUser != null) {
					// Binding returns the updated user, which replaces the current one. The result
					// extra carries the op type, for example 2 for QQ Zone.
					WuliApplication.getInstance().setCurrentUser(user);
					Intent data = new Intent();
					data.putExtra(OPEN_PLATFORM, getOpType());
					setResult(RESULT_OK, data);
				} else {
					WuliApplication.getInstance().login(user);
					Intent intent = WuliApplication.getInstance().switchActivity(
							mRegister ? WuliApplication.RECMD_FRIENDS_ACTIVITY : WuliApplication.HOME_ACTIVITY);
					if (intent != null) {
						startActivity(intent);
					}
				}
			} else {
				alertError(result);
			}
			// Runs after success and after the error alert alike.
			finish();
		}
	}
}
