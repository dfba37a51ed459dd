/*
 * Implements Weibo login through the same contract as QZone. getAuthorizeUrl builds a
 * token-returning authorize URL; parseAuthorizeInfo maps the callback's query and fragment into
 * AuthorizeInfo using this platform's key names and attaches the app secret; getOpenid fetches the
 * user's uid with the token. isCancel classifies the error code stored by parseAuthorizeInfo.
 */
package com.im20.open;

import android.text.TextUtils;
import android.util.Log;

import com.dorsarix.WuliApplication;
import com.dorsarix.util.LogUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新浪微博接口
 *
 */
public class Weibo implements OpenPlatform {
	//授权URL，用于发起认证
	public static final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";

	//appkey
	private String mAppKey;
	//跳转地址
	private String mRedirectUrl;
	//secret
	private String mAppSecret;
	
	
	/**
	 * 新浪构造函数
	 * @param appKey：appKey
	 * @param secret：secret
	 * @param redirectUrl：回调地址
	 */
	public Weibo(String appKey, String secret, String redirectUrl) {
		mAppKey = appKey;
		mAppSecret = secret;
		mRedirectUrl = redirectUrl;
	}
	
	/**
	 * 获取跳转地址
	 */
	public final String getRedirectUrl() {
		return mRedirectUrl;
	}
	
	/**
	 * 获取授权地址
	 */
	public final String getAuthorizeUrl() {
		Parameters params = new Parameters();
		// The local scope array is empty, so no scope parameter is sent; only client_id,
		// response_type, redirect_uri and display go into the URL.
		String[] mScopes = {};
		if (mScopes.length > 0) {
			params.addParameter("scope", TextUtils.join(",", mScopes));
		}
		params.addParameter("client_id", mAppKey);
		params.addParameter("response_type", "token");
		params.addParameter("redirect_uri", mRedirectUrl);
		params.addParameter("display", "mobile");
		String url = Utility.platformUrl(URL_OAUTH2_ACCESS_AUTHORIZE) + "?" + Utility.encodeUrl(params);
		LogUtil.d(TAG, "AuthorizeUrl:" + url);
		return url;
	}
	
	/**
	 * 解析回调数据
	 */
	public AuthorizeInfo parseAuthorizeInfo(String url) {
		Log.d(TAG, "parse authorize info");
		
		// Same scheme rewrite as in QZone, so java.net.URL accepts the callback.
		url = url.replace("weiboconnect", "http");
		AuthorizeInfo ret = null;
		try{
			URL u = new URL(url);
			Map<String, String> q = Utility.decodeUrl(u.getQuery());
			q.putAll(Utility.decodeUrl(u.getRef()));
			ret = new AuthorizeInfo();
			// Here error_code fills the error field and error fills the message, the reverse of
			// QZone's key names; uid becomes the openid.
			ret.setError(q.get("error_code"));
			ret.setErrorMessage(q.get("error"));
			ret.setAccessToken(q.get("access_token"));
			ret.setExpiresIn(q.get("expires_in"));
			ret.setOpenid(q.get("uid"));
			// The secret comes from the constructor argument, not from the callback.
			ret.setSecret(mAppSecret);
		}catch(MalformedURLException e){
		}
		return ret;
	}
	
	/**
	 * 判断是否是取消授权
	 *
	 * @param errorCode
	 * @return
	 */
	public boolean isCancel(String errorCode) {
		// Calls equals on the literal, so a null code gives false instead of throwing.
		return "21330".equals(errorCode);
	}
	
	/**
	 * 获取用户uid作为openid
	 */
	public String getOpenid(String token) {
		String openid = null;
		Parameters params = new Parameters();
		params.addParameter("access_token", token);
		try {
			String text = Utility.openUrl(WuliApplication.getInstance(), Utility.platformUrl("https://api.weibo.com/2/account/get_uid.json"), "GET", params, null);
			// A null response makes the JSONObject constructor throw, so any failure, including a
			// missing uid, ends in a null return.
			openid = new JSONObject(text).getString("uid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return openid;
	}
}
