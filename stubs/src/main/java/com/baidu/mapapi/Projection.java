/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot be had here: only the members the
 * app calls. It maps simply: the map centre sits in the middle of the view, and
 * one degree spans 256 * 2^zoom / 360 pixels both ways (north up).
 */
package com.baidu.mapapi;

import android.graphics.Point;

/**
 * 经纬度到地图视图像素的换算
 */
public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		MapController controller = mMapView.getController();
		double pixelsPerE6 = 256.0 * (1 << controller.mZoom) / 360 / 1E6;
		out.x = mMapView.getWidth() / 2
				+ (int) Math.round((in.getLongitudeE6() - controller.mCenter.getLongitudeE6()) * pixelsPerE6);
		out.y = mMapView.getHeight() / 2
				- (int) Math.round((in.getLatitudeE6() - controller.mCenter.getLatitudeE6()) * pixelsPerE6);
		return out;
	}
}
