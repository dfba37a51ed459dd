/*
 * Implements QQ login with a token-returning OAuth request. getAuthorizeUrl builds the page URL a
 * login view opens, encoding client id, scope and redirect address through Utility. When the
 * redirect arrives, parseAuthorizeInfo pulls token, expiry, openid and error fields out of both
 * the query string and the fragment. getOpenid then calls the me endpoint with that token and
 * unwraps the JSON from the wrapper around it. address is a standalone helper that reports the
 * first non-loopback host address.
 */
package com.im20.open;

import android.util.Log;

import com.dorsarix.WuliApplication;
import com.dorsarix.util.LogUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import org.json.JSONObject;

/**
 * QQ腾讯空间
 *
 */
public class QZone implements OpenPlatform {
	//授权URL，用于发起认证
	public static final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://graph.qq.com/oauth2.0/authorize";
	
	//权限
	private String[] mScopes = {
			"get_user_info",
			"get_simple_userinfo",
			"get_user_profile",
			"add_share",
			"add_topic",
			"add_weibo",
			"list_album",
			"add_album",
			"upload_pic",
			"add_one_blog",
			"check_page_fans"
	};

	//appkey
	private String mClientID;
	
	//跳转地址
	private String mRedirectUrl;

	
	/**
	 * 腾讯空间构造函数
	 * @param clientID：QQ APPID
	 * @param redirectUrl：回调地址
	 */
	public QZone(String clientID, String redirectUrl) {
		this.mClientID = clientID;
		this.mRedirectUrl = redirectUrl;
	}
	
	/**
	 * Returns the fixed comma-separated scope list sent in the authorize request, or an empty
	 * string only when mScopes is null.
	 */
	public String getScopes() {
		//一次申请所有需要的权限
		return mScopes == null ? "" : "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo,check_page_fans";
	}
	
	/**
	 * 获取跳转地址
	 */
	public String getRedirectUrl() {
		return mRedirectUrl;
	}

	/**
	 * 获取授权地址
	 */
	public String getAuthorizeUrl() {
		Parameters params = new Parameters();
		params.addParameter("response_type", "token");
		params.addParameter("display", "mobile");
		params.addParameter("client_id", mClientID);
		params.addParameter("scope", getScopes());
		params.addParameter("redirect_uri", mRedirectUrl);
		// The fragment is the current time in milliseconds, so each call returns a different URL
		// string.
		String url = Utility.platformUrl(URL_OAUTH2_ACCESS_AUTHORIZE) + "?" + Utility.encodeUrl(params) + "#" + System.currentTimeMillis();
		LogUtil.d(TAG, "AuthorizeUrl:" + url);
		return url;
	}
	
	/**
	 * 解析回调数据
	 */
	public AuthorizeInfo parseAuthorizeInfo(String url) {
		Log.d(TAG, "parse authorize info");
		
		// Rewrites the custom scheme to http because java.net.URL throws MalformedURLException for
		// protocols it does not know; replace changes every occurrence of the word, not just the
		// scheme.
		url = url.replace("tencentauth", "http");
		AuthorizeInfo ret = null;
		try{
			URL u = new URL(url);
			// Query parameters are read first and fragment parameters are merged over them, so a
			// key present in both takes the fragment's value.
			Map<String, String> q = Utility.decodeUrl(u.getQuery());
			q.putAll(Utility.decodeUrl(u.getRef()));
			ret = new AuthorizeInfo();
			ret.setOpenid(q.get("openid"));
			ret.setAccessToken(q.get("access_token"));
			ret.setExpiresIn(q.get("expires_in"));
			ret.setError(q.get("error"));
			ret.setErrorMessage(q.get("error_description"));
		}catch(MalformedURLException e){
		}
		// Null only when the URL cannot be parsed; otherwise an AuthorizeInfo whose fields are
		// null for every key the callback lacked.
		return ret;
	}
	
	/**
	 * 通过access_token向服务器获取用户openid
	 */
	public String getOpenid(String token) {
		String openid = null;
		Parameters params = new Parameters();
		params.addParameter("access_token", token);
		try {
			String text = Utility.openUrl(WuliApplication.getInstance(), Utility.platformUrl("https://graph.qq.com/oauth2.0/me"), "GET", params, null);
			if(text != null) {
				//返回内容包在括号中，取出其中的JSON
				int start = text.indexOf('(');
				// The body is sliced from after the first opening bracket to before the last
				// closing one, leaving only the JSON object; if either bracket is missing, the
				// whole text is parsed as it is.
				int end = text.lastIndexOf(')');
				if(start != -1 && end != -1) {
					text = text.substring(start + 1, end);
				}
				// getString throws when openid is absent, and the catch turns that into a null
				// return.
				openid = new JSONObject(text).getString("openid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return openid;
	}
	
	/**
	 * Walks every interface in the order the platform enumerates them and returns the first
	 * non-loopback address found, or an empty string if there is none or enumeration fails.
	 */
	public String address(){
		try{
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
				NetworkInterface ni = en.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements();){
					InetAddress ia = enumIpAddr.nextElement();
					if(!ia.isLoopbackAddress()){
						return ia.getHostAddress().toString();
					}
				}
			}
		}catch(SocketException ex){
		}

		return "";
	}
}
