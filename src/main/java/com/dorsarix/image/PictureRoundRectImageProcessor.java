/*
 * Fits a photo inside width×height without cropping: process sizes the output canvas to the
 * photo's aspect ratio, then reuses the parent's round-rect drawing.
 */
package com.dorsarix.image;

import android.graphics.Bitmap;

/**
 * 照片的圆角矩形处理：保持原图比例缩放到 width×height 之内再加圆角和白边，不裁切
 */
public class PictureRoundRectImageProcessor extends RoundRectImageProcessor {

	public PictureRoundRectImageProcessor(int radius, int border, int width, int height) {
		super(radius, border, width, height);
	}

	@Override
	public Bitmap process(Bitmap paramBitmap) {
		// The smaller scale makes both sides fit, e.g. 400×200 in 100×100 gives 0.25 and a 100×50
		// canvas.
		float scale = Math.min((float) mWidth / paramBitmap.getWidth(), (float) mHeight / paramBitmap.getHeight());
		int width = Math.round(paramBitmap.getWidth() * scale);
		int height = Math.round(paramBitmap.getHeight() * scale);
		return draw(paramBitmap, width, height);
	}

	@Override
	public String getShape() {
		// The prefix keeps these cached files apart from plain round-rect results with the same
		// numbers.
		return "picture_" + super.getShape();
	}

}
