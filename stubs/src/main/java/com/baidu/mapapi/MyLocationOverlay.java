/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot be had here: only the members the
 * app calls. The location comes from the system property wuli.location, "lat,lng" in degrees,
 * read when enableMyLocation is called; without it there is no fix. A runnable given to
 * runOnFirstFix runs once on the main thread as soon as there is a fix.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的位置覆盖层
 */
public class MyLocationOverlay extends Overlay {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private GeoPoint mLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * 开始定位：读系统属性 wuli.location 得到位置，有位置就执行等着的 runOnFirstFix
	 */
	public synchronized boolean enableMyLocation() {
		String location = System.getProperty("wuli.location");
		if (location == null) {
			return false;
		}
		String[] latLng = location.split(",");
		mLocation = new GeoPoint((int) Math.round(Double.parseDouble(latLng[0].trim()) * 1E6),
				(int) Math.round(Double.parseDouble(latLng[1].trim()) * 1E6));
		for (Runnable runnable : mFirstFixRunnables) {
			mHandler.post(runnable);
		}
		mFirstFixRunnables.clear();
		return true;
	}

	public synchronized GeoPoint getMyLocation() {
		return mLocation;
	}

	/**
	 * 有位置时立刻（在主线程）执行，否则等到第一次定位；立刻执行时返回 true
	 */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (mLocation != null) {
			mHandler.post(runnable);
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint location = getMyLocation();
		if (location != null) {
			Point point = mapView.getProjection().toPixels(location, null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLUE);
			canvas.drawCircle(point.x, point.y, 8, paint);
		}
	}
}
