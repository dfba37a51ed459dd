/*
 * Reads identity values from the telephony service and system settings, treating a refused
 * permission the same as a missing value.
 */
package com.dorsarix.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorsarix.WuliApplication;
import com.dorsarix.network.WuliNetwork;

/**
 * 设备信息：设备号、SIM 卡号、本机号码、平台和机型，供请求头和激活统计使用
 */
public class Device {

	private static String sIMEI;

	/**
	 * 设备号：IMEI；系统不给（无权限或新系统）时用 ANDROID_ID，都没有时为空串
	 */
	public static synchronized String getIMEI() {
		// Cached after the first lookup, including the empty-string fallback, so a permission
		// granted later does not change the value.
		if (sIMEI == null) {
			String imei = null;
			try {
				imei = getTelephonyManager().getDeviceId();
			} catch (SecurityException e) {
			}
			if (TextUtils.isEmpty(imei)) {
				imei = Settings.Secure.getString(WuliApplication.getInstance().getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			sIMEI = imei == null ? "" : imei;
		}
		return sIMEI;
	}

	/**
	 * SIM 卡的 IMSI；取不到时为 null
	 */
	public static String getIMSI() {
		try {
			return getTelephonyManager().getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * 本机号码；取不到时为空串
	 */
	public static String getLid() {
		String lid = null;
		try {
			lid = getTelephonyManager().getLine1Number();
		} catch (SecurityException e) {
		}
		// A null from the telephony service becomes an empty string so callers can use the result
		// directly.
		return lid == null ? "" : lid;
	}

	public static String getPlatform() {
		return WuliNetwork.PLATFORM;
	}

	/**
	 * 机型
	 */
	public static String getAgent() {
		return Build.MODEL;
	}

	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) WuliApplication.getInstance().getSystemService(
				Context.TELEPHONY_SERVICE);
	}
}
