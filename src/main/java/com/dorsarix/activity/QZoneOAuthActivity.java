/*
 * Supplies the QQ Zone platform object, redirect URL and type codes to OAuthActivity. It keeps the
 * default isCancel, so every error redirect shows the alert.
 */
package com.dorsarix.activity;

import com.dorsarix.bean.User;
import com.im20.open.OpenPlatform;
import com.im20.open.QZone;

/**
 * QQ空间授权页面
 */
public class QZoneOAuthActivity extends OAuthActivity {
	private static final String APP_ID = "YOUR_QZONE_APP_ID";
	private static final String REDIRECT_URL = "tencentauth://auth.qq.com";

	@Override
	protected OpenPlatform createPlatform() {
		return new QZone(APP_ID, REDIRECT_URL);
	}

	@Override
	protected int getLoginType() {
		return User.LOGINTYPE_OZONE;
	}

	@Override
	protected int getOpType() {
		return User.OP_QZone;
	}
}
