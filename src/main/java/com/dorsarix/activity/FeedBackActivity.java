/*
 * Screen where the current user types a suggestion and sends it to the server. The edit field
 * takes focus, and the keyboard opens 500 ms after the window gains focus; finish hides the
 * keyboard first. The send button or the Enter key calls feedback(), which rejects empty text with
 * an alert and otherwise runs FeedBackTask. FeedBackTask posts the text with the user id in the
 * background and shows thanks or an error alert.
 */
package com.dorsarix.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TextUtils;
import com.dorsarix.widget.ProgressDialog;

public class FeedBackActivity extends WuliActivity implements View.OnClickListener {
	private EditText mEditView;
	
    private InputMethodManager inputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		mEditView = (EditText)findViewById(R.id.edit);
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	protected void onResume() {
		mEditView.requestFocus();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			mEditView.requestFocus();
			// The keyboard is requested 500 ms after focus returns, once the edit view holds focus
			// in a focused window.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showKeyboard();
				}
			}, 500);
		}
	}
	
	@Override
	public void finish() {
		// Hidden before super.finish while the edit view's window token is still available.
		hideKeyboard();
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	private void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(mEditView.getWindowToken(), 0);
	}
	
	private void showKeyboard() {
		inputMethodManager.showSoftInput(mEditView, 0);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		
		switch (keyCode) {
		// Enter on key-up sends the feedback and is consumed, so it is not passed to super.
		case KeyEvent.KEYCODE_ENTER:
			feedback();
			result = true;
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.next:
			feedback();
			break;
		}
	}
	
	private void feedback() {
		hideKeyboard();
		// The keyboard is hidden before checking, whatever the outcome; whitespace handling
		// depends on com.dorsarix.util.TextUtils.
		if (!TextUtils.isEmpty(mEditView.getText().toString())) {
			new FeedBackTask().execute();
		} else {
			SysUtil.alert(this, "没有建议");
		}
	}
	
	public class FeedBackTask extends AsyncTask<Void, Void, NetworkResult> {
		ProgressDialog progress;

		@Override
		protected NetworkResult doInBackground(Void... params) {
			// Requires a logged-in user, since getCurrentUser() is dereferenced directly; the text
			// is read on the background thread.
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			String feedback = mEditView.getText().toString();
			NetworkResult r = WuliNetwork.getInstance().feedback(userid, feedback, null);
			return r;
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			// Two checks: the transport code must be "0", then the parsed result code must be 0
			// before thanks is shown. Other parsed codes show nothing.
			if ("0".equals(result.getCode())) {
				JSONObject jsonObj = (JSONObject)result.getData();
				int code = DataParser.parserResultCode(jsonObj);
				if (code == 0) {
					SysUtil.alert(FeedBackActivity.this, "感谢您对唔哩提出的宝贵建议。");
				}
			} else {
				//显示错误
				if (!isPaused()) {
					// Alerts appear only while not paused; code "1" gets the fixed connection
					// message, others the server's message.
					if ("1".equals(result.getCode())) {
						SysUtil.alert(FeedBackActivity.this, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(FeedBackActivity.this, result.getMessage());
					}
				}
			}
		}
		
	}
}
