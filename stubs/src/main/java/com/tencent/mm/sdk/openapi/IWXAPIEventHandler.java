/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which cannot be had here: only the members
 * the app calls.
 */
package com.tencent.mm.sdk.openapi;

/**
 * 微信请求与响应的回调
 */
public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
