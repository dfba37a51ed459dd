/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which cannot be had here: only the members
 * the app calls.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * 微信接口
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	void unregisterApp();

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
