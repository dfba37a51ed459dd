/*
 * Hands each intent it receives, at creation or when relaunched, to the Weixin singleton's
 * handleIntent, then finishes at once.
 */
package com.dorsarix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.im20.open.Weixin;

/**
 * 接收微信返回的结果，交给Weixin处理后关闭
 */
public class WXEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Weixin.getInstance(this).handleIntent(getIntent());
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent just handled.
		setIntent(intent);
		Weixin.getInstance(this).handleIntent(intent);
		finish();
	}
}
