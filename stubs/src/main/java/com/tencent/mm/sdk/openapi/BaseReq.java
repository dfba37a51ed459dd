/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), which cannot be had here: only the members
 * the app calls.
 */
package com.tencent.mm.sdk.openapi;

/**
 * 发给微信的请求
 */
public abstract class BaseReq {
	public String transaction;
}
