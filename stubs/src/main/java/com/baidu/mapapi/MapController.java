/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot be had here: only the members the
 * app calls. The controller keeps the centre and zoom level the projection maps with.
 */
package com.baidu.mapapi;

/**
 * 地图控制：中心点与缩放级别
 */
public class MapController {
	private final MapView mMapView;
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 12;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mCenter = point;
		mMapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mZoom = zoomLevel;
		mMapView.invalidate();
		return mZoom;
	}
}
