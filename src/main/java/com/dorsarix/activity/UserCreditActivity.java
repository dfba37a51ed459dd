/*
 * Shows the current user's cached credit at once, then UserCreditTask asks the server for fresh
 * data. A "credit" key replaces the number, and a "url" key is loaded in the WebView. Either key
 * may be missing, and that part is then left as is. An error only raises the alert, so the cached
 * credit stays on screen.
 */
package com.dorsarix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

/**
 * 我的积分页面：显示当前用户的积分，以及服务器给出的积分页面（usercredit 的 url）。
 */
public class UserCreditActivity extends WuliActivity implements View.OnClickListener {
	private TextView mCreditView;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_credit_layout);

		findViewById(R.id.back).setOnClickListener(this);
		mCreditView = (TextView) findViewById(R.id.usercredit);
		mWebView = (WebView) findViewById(R.id.webview);
		// Setting a WebViewClient keeps links that the page opens inside this WebView instead of
		// handing them to a browser.
		mWebView.setWebViewClient(new WebViewClient());

		User user = WuliApplication.getInstance().getCurrentUser();
		// The cached value is shown before the request returns.
		mCreditView.setText(String.valueOf(user.getCredit()));
		new UserCreditTask(user.getId()).execute();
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

	private class UserCreditTask extends AsyncTask<Void, Void, NetworkResult> {
		private long userid;

		public UserCreditTask(long userid) {
			// The user id is taken on the UI thread in onCreate and used in the background.
			this.userid = userid;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().usercredit(userid, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			if ("0".equals(result.getCode())) {
				JSONObject obj = (JSONObject) result.getData();
				if (obj.containsKey("credit")) {
					mCreditView.setText(String.valueOf(obj.getIntValue("credit")));
				}
				if (obj.containsKey("url")) {
					mWebView.loadUrl(obj.getString("url"));
				}
			} else {
				alertError(result);
			}
		}
	}
}
