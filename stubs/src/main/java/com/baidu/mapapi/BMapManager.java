/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot be had here: only the members the
 * app calls. There is no map engine to run, so init, start and destroy only accept.
 */
package com.baidu.mapapi;

import android.content.Context;

/**
 * 地图引擎管理
 */
public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public void destroy() {
	}
}
