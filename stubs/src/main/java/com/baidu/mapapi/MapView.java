/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot be had here: only the members the
 * app calls. A plain view that keeps its overlays and draws them in order; it loads
 * no map tiles.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图视图
 */
public class MapView extends View {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	public MapView(Context context) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	// 替身既没有缩放按钮，也不做双击缩放，两个开关都只是接受
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setDoubleClickZooming(boolean on) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
