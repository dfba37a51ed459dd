/*
 * Supplies the Sina Weibo specifics to OAuthActivity. createPlatform builds the Weibo client from
 * the fixed key, secret and redirect address and keeps it in mWeibo.
 */
package com.dorsarix.activity;

import com.dorsarix.bean.User;
import com.im20.open.OpenPlatform;
import com.im20.open.Weibo;

/**
 * 新浪微博授权页面
 */
public class WeiboOAuthActivity extends OAuthActivity {
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String APP_SECRET = "YOUR_WEIBO_APP_SECRET";
	private static final String REDIRECT_URL = "weiboconnect://oauth";

	private Weibo mWeibo;

	@Override
	protected OpenPlatform createPlatform() {
		mWeibo = new Weibo(APP_KEY, APP_SECRET, REDIRECT_URL);
		return mWeibo;
	}

	@Override
	protected int getLoginType() {
		return User.LOGINTYPE_SINAWEIBO;
	}

	@Override
	protected int getOpType() {
		return User.OP_SINA;
	}

	/**
	 * mWeibo is assigned only in createPlatform, so this works only after the platform has been
	 * created.
	 */
	@Override
	protected boolean isCancel(String error) {
		return mWeibo.isCancel(error);
	}
}
