/*
 * An AsyncImageView with its top corners rounded whose height can be set between a minimum and a
 * maximum read from CoverView attributes. setHeight caps the height at the maximum, and reset goes
 * back to the minimum. setUrl chooses a placeholder before loading: a background drawable when
 * there is no URL, a solid grey otherwise.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dorsarix.R;

public class RoundCoverView extends AsyncImageView { 
	private int mMinHeight;
	
	private int mMaxHeight;

	public RoundCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 is the minimum height and defaults to 0. Index 1 is the maximum and defaults to
		// 480.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
		mMinHeight = (int) a.getDimension(0, 0);
		mMaxHeight = (int)a.getDimension(1, 480);
		a.recycle();
	}

	@Override
	public void setUrl(String url) {
		if(TextUtils.isEmpty(url)) {
			Drawable gb = getResources().getDrawable(R.drawable.fm_bg);
			setDefaultDrawable(gb);
		} else {
			setDefaultDrawable(new ColorDrawable(0xff464646));
		}
		super.setUrl(url);
	}

	/**
	 * Only the upper bound is applied, and heights below mMinHeight pass through. The view must
	 * already have layout params.
	 */
	public boolean setHeight(int height) {
		if (height > mMaxHeight) {
			height = mMaxHeight;
		}

		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		setLayoutParams(lp);
		return true;
	}

	public void reset() {
		setHeight(mMinHeight);
	}

	/**
	 * The maximum comes first in the argument order, unlike the field order.
	 */
	public void setHeightRange(int maxHeight, int minHeight) {
		mMaxHeight = maxHeight;
		mMinHeight = minHeight;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			Path path = new Path();
			RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
			// Path.addRoundRect takes x and y radii for top-left, top-right, bottom-right and
			// bottom-left in that order, so only the top corners are rounded by 8 pixels.
			float[] rids = new float[] { 8.0f, 8.0f, 8.0f, 8.0f, 0.0f, 0.0f, 0.0f, 0.0f }; 
			path.addRoundRect(rect, rids, Path.Direction.CW);
			canvas.clipPath(path);
		} catch (Throwable e) {
			// If clipping fails, draw without rounded corners
		}
		super.onDraw(canvas);
	}
}
