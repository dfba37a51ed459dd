/*
 * Shows an image under a matrix scale type so callers can scale and pan it themselves. It reports
 * the finished bitmap to at most one listener.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * 全屏看图用的图片控件：图片由调用者用矩阵缩放平移，显示后通知监听器
 */
public class WuliImageView extends AsyncImageView {

	/**
	 * 图片显示完成的监听器
	 */
	public static interface LoadedListener {
		void completed(Bitmap bitmap);
	}

	private LoadedListener mListener;

	public WuliImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setListener(LoadedListener listener) {
		mListener = listener;
	}

	/**
	 * 需要处理的图片会在处理完后再次回到这里，那时才通知
	 */
	@Override
	protected void loadImageCompleted(Bitmap image, boolean needtoprocess) {
		super.loadImageCompleted(image, needtoprocess);
		// The listener gets mImage, read after super.loadImageCompleted has run, not the image
		// argument. Nothing is reported while needtoprocess is true.
		if (!needtoprocess && mListener != null) {
			mListener.completed(mImage);
		}
	}
}
