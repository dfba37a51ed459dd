/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot be had here: only the members the
 * app calls.
 */
package com.baidu.mapapi;

import android.app.Activity;

/**
 * 显示地图的界面
 */
public class MapActivity extends Activity {

	/**
	 * 把地图引擎交给界面；替身里没有引擎要跟界面的生命周期走
	 */
	public boolean initMapActivity(BMapManager manager) {
		return true;
	}
}
