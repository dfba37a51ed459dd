/*
 * Draws a RelativeLayout's children, then any left or right shade bitmap just outside its own
 * bounds, so the shade sits beside the page and moves with it. Each setter redraws only when the
 * bitmap reference changes.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.RelativeLayout;

/**
 * WuliSlideViewGroup 可滑动的前层：承载中间页面，滑开时在页面左侧或右侧边缘画出投影
 */
public class WuliSlideImageView extends RelativeLayout {

	private Bitmap mLeftShade;
	private Bitmap mRightShade;

	private Rect mShadeRect = new Rect();

	public WuliSlideImageView(Context context) {
		super(context);
	}

	/**
	 * 页面左边缘外的投影，null 为不画
	 */
	public void setLeftShade(Bitmap shade) {
		if (mLeftShade != shade) {
			mLeftShade = shade;
			invalidate();
		}
	}

	/**
	 * 页面右边缘外的投影，null 为不画
	 */
	public void setRightShade(Bitmap shade) {
		if (mRightShade != shade) {
			mRightShade = shade;
			invalidate();
		}
	}

	/**
	 * 画布已按滚动位置平移，页面占 [0, 宽]，投影画在它的外侧，随页面一起移动
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int height = getHeight();
		if (mLeftShade != null) {
			// The shade is stretched to the view's height but keeps its own width: a 20-px bitmap
			// fills x from -20 to 0.
			mShadeRect.set(-mLeftShade.getWidth(), 0, 0, height);
			canvas.drawBitmap(mLeftShade, null, mShadeRect, null);
		}
		if (mRightShade != null) {
			int width = getWidth();
			mShadeRect.set(width, 0, width + mRightShade.getWidth(), height);
			canvas.drawBitmap(mRightShade, null, mShadeRect, null);
		}
	}
}
