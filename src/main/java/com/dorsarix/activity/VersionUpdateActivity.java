/*
 * Reads state, url, version and message from the launching intent and shows them. The cancel
 * button depends on state. For an optional update it records the version as ignored, with the
 * current time, in the "version" preferences and then closes. For a forced update it kills the
 * process, and back does the same. Confirm opens the download URL through ACTION_VIEW and closes
 * the screen.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.service.versionupdate.VersionUpdateService;

/**
 * 版本更新提示页面（由VersionUpdateService启动）：显示新版本说明；现在升级则下载安装包，
 * 可选更新可以"下次再说"（7天内不再提示该版本），强制更新只能退出。
 */
public class VersionUpdateActivity extends WuliActivity implements View.OnClickListener {
	private int mState;
	private String mUrl;
	private String mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_layout);

		Bundle bundle = getIntent().getExtras();
		// The extras bundle must be present; all four values come from it.
		mState = bundle.getInt("state");
		mUrl = bundle.getString("url");
		mVersion = bundle.getString("version");

		((TextView) findViewById(R.id.title)).setText("发现新版本 " + mVersion);
		((TextView) findViewById(R.id.updateMessage)).setText(bundle.getString("message"));
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		Button cancel = (Button) findViewById(R.id.btn_cancel);
		// Any state other than UNFORCED_UPDATE shows "退出".
		cancel.setText(mState == VersionUpdateService.UNFORCED_UPDATE ? "下次再说" : "退出");
		cancel.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		if (mState == VersionUpdateService.FORCED_UPDATE) {
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			// For an optional update, back closes without recording an ignore, so the prompt can
			// appear again.
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// ACTION_VIEW hands the URL to whichever app handles it, such as a browser.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
			finish();
			break;
		case R.id.btn_cancel:
			if (mState == VersionUpdateService.FORCED_UPDATE) {
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				// VersionUpdateService.needToUpdate 读取这几个值
				SharedPreferences.Editor editor = getSharedPreferences("version", MODE_PRIVATE).edit();
				editor.putString("version", mVersion);
				editor.putBoolean("ignored", true);
				editor.putLong("time", System.currentTimeMillis());
				// commit writes synchronously, so the values are stored before the screen closes.
				editor.commit();
				finish();
			}
			break;
		}
	}
}
