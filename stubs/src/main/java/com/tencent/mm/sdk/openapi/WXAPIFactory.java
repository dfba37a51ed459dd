/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which cannot be had here. The api it makes
 * reports WeChat as installed with a support level that allows the timeline, keeps every request
 * sent in SENT_REQS (where a test can read it) instead of handing it to WeChat, and hands a
 * response carried in an intent (int extra EXTRA_ERR_CODE, the SDK's own key) to the handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 微信接口工厂
 */
public class WXAPIFactory {
	/** 响应的错误码在 intent 里的键 */
	public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	/** 支持朋友圈的微信版本 */
	public static final int SUPPORT_API = 0x21020001;
	/** 已发出的请求，先发的在前 */
	public static final List<BaseReq> SENT_REQS = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi();
	}

	private static class WXApi implements IWXAPI {
		// 没有微信可登记，登记与注销都只是接受
		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public void unregisterApp() {
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public int getWXAppSupportAPI() {
			return SUPPORT_API;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			synchronized (SENT_REQS) {
				SENT_REQS.add(req);
			}
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			handler.onResp(resp);
			return true;
		}
	}
}
