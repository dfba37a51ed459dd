/*
 * Image view that draws only its own optional icon and label, centred horizontally, without
 * calling the ImageView drawing. The label comes from attribute 4 and the icon from attribute 3 of
 * ListHeader, and hide() drops both so nothing more is drawn.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorsarix.R;

public class ListHeaderItem extends ImageView {

	private String mLabel;
	private Bitmap mBitmap;
	private Paint mPaint;

	public ListHeaderItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ListHeader);
		mLabel = a.getString(4);

		mPaint = new Paint();
		mPaint.setColor(0xff8c7c73);
		mPaint.setTextSize(getResources().getDimension(
				R.dimen.FontSize_Content));
		mPaint.setTextAlign(Paint.Align.CENTER);
		
		Drawable draw = a.getDrawable(3);
		if (draw != null) {
			// The drawable attribute must be a BitmapDrawable, or the cast throws.
			mBitmap = ((BitmapDrawable) draw).getBitmap();
		}
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int txth = getPaddingTop();
		int w = getWidth();
		int h = getHeight();

		if (mBitmap != null) {
			// The icon top sits at height minus top padding: with h 100 and padding 40 it is at
			// 60, and with a 20-pixel icon and text size 14 the label baseline is 94.
			txth = h - txth;
			canvas.drawBitmap(mBitmap, (w - mBitmap.getWidth()) / 2, txth,
					mPaint);

			if (mLabel != null) {
				txth += mBitmap.getHeight()
						+ mPaint.getTextSize();
				canvas.drawText(mLabel, w / 2, txth, mPaint);
			}
		} else if (mLabel != null) {
			txth = h - txth;
			canvas.drawText(mLabel, w / 2, txth, mPaint);
		}
	}

	/**
	 * Requires layout params to be present; always returns true.
	 */
	public boolean setHeight(int h) {
		ViewGroup.LayoutParams lp = getLayoutParams();

		lp.height = h;

		setLayoutParams(lp);

		return true;
	}

	public void hide() {
		recycle();
	}

	private void recycle() {
		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
			}

			mBitmap = null;
		}

		mLabel = null;
	}
}
