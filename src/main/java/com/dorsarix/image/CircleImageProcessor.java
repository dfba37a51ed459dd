/*
 * Crops bitmaps to circles by passing the current radius and border to
 * ImageUtil.processCircleBitmap. getShape yields a key such as "circle_41.0", which changes with
 * the radius but not with the border.
 */
package com.dorsarix.image;

import android.graphics.Bitmap;

public class CircleImageProcessor implements ImageProcessor {
	private float mRadius;
	private float mBorder;

	public CircleImageProcessor(float radius, float border) {
		mRadius = radius;
		setBorder(border);
	}
	
	public float getRadius() {
		return mRadius;
	}
	
	public void setRadius(float radius) {
		this.mRadius = radius;
	}

	public void setBorder(float border) {
		this.mBorder = border;
	}

	public float getBorder() {
		return this.mBorder;
	}

	@Override
	public Bitmap process(Bitmap paramBitmap) {
		return ImageUtil.processCircleBitmap(paramBitmap, mRadius, mBorder);
	}

	@Override
	public String getShape() {
		return ImageProcessor.TYPE_SHAPE_CYCLE+"_"+mRadius;
	}

}
