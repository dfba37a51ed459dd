/*
 * Contract for bitmap transforms: process returns the transformed bitmap, and getShape returns a
 * shape string that identifies the transform.
 */
package com.dorsarix.image;

import android.graphics.Bitmap;

public abstract interface ImageProcessor{
	public static final String TYPE_SHAPE_RECT = "rect";
	public static final String TYPE_SHAPE_ROUND_RECT = "round_rect";
	public static final String TYPE_SHAPE_CYCLE = "circle";
	
	public abstract Bitmap process(Bitmap paramBitmap);
	
	public abstract String getShape();
}
