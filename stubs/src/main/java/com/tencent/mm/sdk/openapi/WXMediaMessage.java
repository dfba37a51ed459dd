/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which cannot be had here: only the members
 * the app calls.
 */
package com.tencent.mm.sdk.openapi;

/**
 * 微信消息体：标题、描述、缩略图与内容对象
 */
public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/**
	 * 消息内容（文字、网页、音乐）
	 */
	public interface IMediaObject {
	}
}
