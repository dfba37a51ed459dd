/*
 * Thin wrappers over android.util.Log that print debug and error messages only when
 * BuildConfig.DEBUG is true.
 */
package com.dorsarix.util;

import android.util.Log;

import com.dorsarix.BuildConfig;

/**
 * 日志工具：调试版才输出
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
