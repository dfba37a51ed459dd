/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot be had here: only the members the
 * app calls.
 */
package com.baidu.mapapi;

/**
 * 覆盖层里的一项：位置、标题、说明
 */
public class OverlayItem {
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
