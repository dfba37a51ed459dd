/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot be had here: only the members the
 * app calls. populate() takes the items from createItem; draw puts the marker at each item's
 * point (the focused one on top), and a tap inside an item's marker goes to onTap(index).
 */
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组带标记的覆盖项
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private Item mFocus;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * 让标记以底边中点对准位置
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * 由 createItem 取出全部覆盖项
	 */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	public void setFocus(Item item) {
		mFocus = item;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point point = new Point();
		Rect bounds = mDefaultMarker.getBounds();
		for (int i = 0; i < mItems.size(); i++) {
			projection.toPixels(mItems.get(i).getPoint(), point);
			if (bounds.contains(tap.x - point.x, tap.y - point.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : mItems) {
			if (item != mFocus) {
				drawMarker(canvas, mapView, item);
			}
		}
		// 焦点项画在最上面
		if (mFocus != null && mItems.contains(mFocus)) {
			drawMarker(canvas, mapView, mFocus);
		}
	}

	private void drawMarker(Canvas canvas, MapView mapView, Item item) {
		Point point = mapView.getProjection().toPixels(item.getPoint(), null);
		canvas.save();
		canvas.translate(point.x, point.y);
		mDefaultMarker.draw(canvas);
		canvas.restore();
	}
}
