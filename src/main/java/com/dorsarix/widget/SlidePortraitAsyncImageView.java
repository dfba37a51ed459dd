/*
 * Subclass of PortraitAsyncImageView that plays a horizontal slide-in animation after the parent's
 * loadImageCompleted handling.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 图片加载完成时从左侧滑入的 PortraitAsyncImageView
 */
public class SlidePortraitAsyncImageView extends PortraitAsyncImageView {

	private static final int SLIDE_DURATION = 300;

	public SlidePortraitAsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected synchronized void loadImageCompleted(Bitmap image, boolean needtoprocess) {
		super.loadImageCompleted(image, needtoprocess);
		// Moves from -1 to 0 of its own width, so the view starts one width to the left and slides
		// into place over 300 ms on every completed load.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		slide.setDuration(SLIDE_DURATION);
		startAnimation(slide);
	}
}
