/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which cannot be had here: only the members
 * the app calls.
 */
package com.tencent.mm.sdk.openapi;

/**
 * 音乐消息内容
 */
public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;
}
