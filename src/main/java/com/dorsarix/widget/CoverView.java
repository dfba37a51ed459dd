/*
 * Cover image whose placeholder depends on whether a URL is set and whose height can be capped.
 * Attributes 0 and 1 give the minimum and maximum height in pixels, defaulting to 0 and 480, and
 * reset() returns to the minimum.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dorsarix.R;

public class CoverView extends AsyncImageView {

	private int mMinHeight;

	private int mMaxHeight;

	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CoverView);

		mMinHeight = (int) a.getDimension(0,
				0f);
		mMaxHeight = (int) a.getDimension(1,
				480f);
		a.recycle();
	}

	@Override
	public void setUrl(String url) {
		// An empty URL shows fm_bg; otherwise a solid dark grey fills the view while the image
		// loads.
		if (TextUtils.isEmpty(url)) {
			setDefaultDrawable(getResources().getDrawable(R.drawable.fm_bg));
		} else {
			setDefaultDrawable(new ColorDrawable(0xFF464646));
		}

		super.setUrl(url);
	}

	/**
	 * Clamps only from above, so with max 480, setHeight(600) sets 480 and values below the
	 * minimum are kept; layout params must already exist. Always returns true.
	 */
	public boolean setHeight(int height) {
		if (height > mMaxHeight) {
			height = mMaxHeight;
		}

		ViewGroup.LayoutParams params = getLayoutParams();

		params.height = height;

		setLayoutParams(params);

		return true;
	}

	public void reset() {
		setHeight(mMinHeight);
	}

	public void setHeightRange(int maxHeight, int minHeight) {
		mMaxHeight = maxHeight;
		mMinHeight = minHeight;
	}

	@Override
	protected void recycle() {
		super.recycle();
	}
}
