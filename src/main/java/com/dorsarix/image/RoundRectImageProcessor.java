/*
 * Renders a bitmap as a rounded rectangle of a fixed size, center-cropped to fill and optionally
 * framed in white; getShape encodes every drawing parameter so a processed result can be cached
 * and found again under that string.
 */
package com.dorsarix.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 圆角矩形处理：居中裁切铺满 width×height，圆角半径 radius，外圈留 border 宽的白边
 */
public class RoundRectImageProcessor implements ImageProcessor {
	protected int mRadius;
	protected int mBorder;
	protected int mWidth;
	protected int mHeight;

	public RoundRectImageProcessor(int radius, int border, int width, int height) {
		mRadius = radius;
		mBorder = border;
		mWidth = width;
		mHeight = height;
	}

	public void setRadius(int radius) {
		mRadius = radius;
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	@Override
	public Bitmap process(Bitmap paramBitmap) {
		return draw(paramBitmap, mWidth, mHeight);
	}

	/**
	 * 在 width×height 的画布上画出白边和裁切后的圆角图片
	 */
	protected Bitmap draw(Bitmap source, int width, int height) {
		Bitmap output = ImageFactory.createBitmap(width, height, Bitmap.Config.ARGB_8888, "RoundRectImageProcessor");
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF outer = new RectF(0, 0, width, height);
		if (mBorder > 0) {
			paint.setColor(0xffffffff);
			// The white rounded rect is the frame; the image is then drawn over it, inset by
			// border on every side.
			canvas.drawRoundRect(outer, mRadius, mRadius, paint);
		}
		RectF inner = new RectF(mBorder, mBorder, width - mBorder, height - mBorder);
		// Inner corners shrink by the border width so the frame keeps an even thickness, e.g.
		// radius 10 and border 3 give 7, never below 0.
		float radius = Math.max(0, mRadius - mBorder);
		paint.setShader(ImageUtil.createCropShader(source, inner));
		canvas.drawRoundRect(inner, radius, radius, paint);
		return output;
	}

	@Override
	public String getShape() {
		// The setters change this string, so after setRadius or setSize results are cached under a
		// different name.
		return ImageProcessor.TYPE_SHAPE_ROUND_RECT + "_" + mRadius + "_" + mBorder + "_" + mWidth + "x" + mHeight;
	}

}
