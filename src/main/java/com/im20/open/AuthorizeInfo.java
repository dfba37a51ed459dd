/*
 * The result of an OAuth callback as QZone and Weibo parse it: access token, its lifetime in
 * seconds, the user's openid (the uid on Weibo), the app secret (Weibo only), and the error code
 * and message when the user or the platform refused.
 */
package com.im20.open;

/**
 * 授权信息
 *
 */
public class AuthorizeInfo {
	private String accessToken;
	private String expiresIn;
	private String openid;
	private String secret;
	private String error;
	private String errorMessage;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
