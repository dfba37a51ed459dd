/*
 * Defines the contract each third-party login provider implements: build the authorization URL,
 * report its redirect address, parse the callback URL and resolve an openid.
 */
package com.im20.open;

/**
 * 第三方平台统一提供的几种访问接口
 *
 */
public interface OpenPlatform {
	/**
	 * Log tag that implementing classes inherit and use in their log calls.
	 */
	public static final String TAG = "OpenPlatform";
	
	/**
	 * 获取授权URL
	 * @return
	 */
	public String getAuthorizeUrl();
	
	/**
	 * 获取跳转的地址
	 * @return
	 */
	public String getRedirectUrl();
	
	/**
	 * 解析授权信息，这部分平台之间差别比较大
	 * @param url
	 * @return
	 */
	public AuthorizeInfo parseAuthorizeInfo(String url);
	
	/**
	 * 获取openid
	 * @param token
	 * @return
	 */
	public String getOpenid(String token);
}
