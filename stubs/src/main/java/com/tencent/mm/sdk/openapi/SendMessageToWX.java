/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which cannot be had here: only the members
 * the app calls. The scene codes have the SDK's values.
 */
package com.tencent.mm.sdk.openapi;

/**
 * 发消息到微信
 */
public class SendMessageToWX {

	/**
	 * 发消息请求：消息体与发到会话还是朋友圈
	 */
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
