/*
 * Image view that measures itself to keep the width/height ratio given by setSize while respecting
 * the parent's measure specs. The ratio is floored at 1 (never taller than wide in the adjusting
 * path), and the final height is capped at 1.5 times the width. After measuring, it writes the
 * resulting content size into the ImageOptions used by the async loader. It then centres and
 * scales any current bitmap through an image matrix. A new size from setSize asks for a new
 * layout, so the new ratio takes effect on the next measure pass.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import com.dorsarix.image.ImageOptions;

public class Picture extends AsyncImageView {
	/**
	 * Lower bound on width/height used both when storing a ratio in setSize and when shrinking a
	 * too-tall result in onMeasure.
	 */
	private static final float PROPORTION = 1f;
	private String classname;

	public Picture(Context context) {
		super(context);
	}

	public Picture(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	int mWidth = 0;
	int mHeight = 0;
	float mProportion = 0;

	/**
	 * The stored ratio is clamped to at least PROPORTION, so 300x600 gives 0.5, which becomes 1. A
	 * zero width or height resets the ratio to 0.
	 */
	public void setSize(int w, int h) {
		boolean widthChange = (w != mWidth);
		boolean heightChange = (h != mHeight);
		if (widthChange || heightChange) {
			mWidth = w;
			mHeight = h;
			if (mWidth != 0 && mHeight != 0) {
				mProportion = (float) mWidth / (float) mHeight;
				if (mProportion < PROPORTION){
					mProportion = PROPORTION;
				}
			} else {
				mProportion = 0;
			}
			requestLayout();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = 0;
		int h = 0;
		boolean resizeWidth = false;
		boolean resizeHeight = false;

		// Desired aspect ratio of the view's contents (not including padding)
		float desiredAspect = 0.0f;

		// A desired aspect exists only when both declared sizes are positive. Otherwise both
		// resize flags stay false and the fixed-size branch below is taken with just padding.
		if (mWidth > 0 && mHeight > 0) {
			w = mWidth;
			h = mHeight;

			if (w <= 0)
				w = 1;
			if (h <= 0)
				h = 1;

			// We are allowed to change the view's width
			resizeWidth = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY;

			// We are allowed to change the view's height
			resizeHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;

			desiredAspect = (float) w / (float) h;
		}

		int pleft = getPaddingLeft();
		int pright = getPaddingRight();
		int ptop = getPaddingTop();
		int pbottom = getPaddingBottom();

		int widthSize;
		int heightSize;

		// Reached when there is no declared size or when both specs are EXACTLY, so there is no
		// dimension free to adjust.
		if (!resizeWidth && !resizeHeight) {
			// If we get here, it means we want to have a fixed size view, so
			// we just need to set w and h.

			w += pleft + pright;
			h += ptop + pbottom;

			// Reconcile our calculated size with the minimums set by the view
			w = Math.max(w, getSuggestedMinimumWidth());
			h = Math.max(h, getSuggestedMinimumHeight());

			widthSize = resolveSize(w, widthMeasureSpec);
			heightSize = resolveSize(h, heightMeasureSpec);

		} else {
			/*
			 * Just because they gave us a specific size doesn't mean that we'll
			 * get that size. (for example, if the width is FILL_PARENT, then
			 * just because we're told our width is 300px, doesn't mean we'll
			 * get that size. We might have mirrored our parent, for instance,
			 * and their width might actually be 320px). As a result, we recheck
			 * the actual size we'll be given.
			 */

			widthSize = resolveAdjustedSize(w + pleft + pright,
					Integer.MAX_VALUE, widthMeasureSpec);
			heightSize = resolveAdjustedSize(h + ptop + pbottom,
					Integer.MAX_VALUE, heightMeasureSpec);

			// Example with no padding: declared 400x200 (aspect 2), width AT_MOST 300 and height
			// AT_MOST 1000 resolve to 300x200. The new width of 400 exceeds 300, so the height is
			// adjusted instead to 300/2 = 150.
			if (desiredAspect != 0.0f) {
				// See what our actual aspect ratio is
				float actualAspect = (float) (widthSize - pleft - pright)
						/ (heightSize - ptop - pbottom);

				int oldWidth = widthSize;
				
				if (Math.abs(actualAspect - desiredAspect) > 0.0000001) {

					boolean done = false;

					// Try adjusting width to be proportional to height
					if (resizeWidth) {
						int newWidth = (int) (desiredAspect
								* (heightSize - ptop - pbottom))
								+ pleft + pright;
						if (newWidth <= widthSize) {
							widthSize = newWidth;
							done = true;
						}
					}

					// Try adjusting height to be proportional to width
					if (!done && resizeHeight) {
						int newHeight = (int) ((widthSize - pleft - pright) / desiredAspect)
								+ ptop + pbottom;
						if (newHeight <= heightSize) {
							heightSize = newHeight;
						}
					}
				}
				
				// Uses the width before adjustment. If that width divided by the height is under
				// 1, the height becomes that width, and the width is recomputed from the aspect.
				// For example, 300x400 becomes a height of 300 with a width of 300 times the
				// aspect.
				if (heightSize > 0 && (float) oldWidth / (float) heightSize < PROPORTION) {
					heightSize = (int) ((float) oldWidth / PROPORTION);
					widthSize = (int) ((float) (heightSize - ptop - pbottom) * desiredAspect);
				}
			}
		}
		
		// Caps tall results, so 200x400 becomes 200x300.
		if(1.5 < (float)heightSize / (float)widthSize){
			heightSize = (int)((float)widthSize * 1.5f);
		}
		setMeasuredDimension(widthSize, heightSize);
		
		// ImageOptions is created lazily with ratio 0.5 on the first measure. Every measure then
		// updates its width and height to the content area, which excludes padding.
		ImageOptions op = getImageOptions();
		if (op == null) {
			op = new ImageOptions();
			setImageOptions(op);
			op.setRatio(0.5f);
		}
		op.setWidth(widthSize - pleft - pright);
		op.setHeight(heightSize - ptop - pbottom);
		

		// The bitmap is translated so its centre meets the view centre, then scaled about that
		// centre. The scale is the view width over the bitmap width when the view is narrower than
		// the bitmap or mWidth exceeds it; otherwise it is 1. For example, a 300 px view with a
		// 600 px bitmap gives 0.5.
		Bitmap bitmap = getImage();
		if (bitmap != null) {
			int msrcWidth = bitmap.getWidth();
			int mdrawableHeight = bitmap.getHeight();
			widthSize = getMeasuredWidth();
			heightSize = getMeasuredHeight();
			// Transform the image
			// Try to center the bitmap
			Matrix matrix = new Matrix();
			float dx = (widthSize - msrcWidth) / 2.0f;
			float dy = (heightSize - mdrawableHeight) / 2.0f;

			// Create a matrix suitable to transform the bitmap to the
			// destination rect
			matrix.setTranslate(dx, dy);
			float fx = ((mWidth > msrcWidth) ? (float) widthSize : (float) msrcWidth);
			fx = ((widthSize < msrcWidth) ? widthSize : fx);
			float scale = fx / (float) msrcWidth;
			float cx = widthSize / 2f;
			float cy = heightSize / 2f;
			matrix.postScale(scale, scale, cx, cy);
			setImageMatrix(matrix);
		} else {
			setImageMatrix(null);
		}
		Log.d("AsyncImageView","width:"+widthSize+",height:"+heightSize);
	}

	@Override
	protected void setImage(Bitmap image) {
		super.setImage(image);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * UNSPECIFIED takes the desired size up to maxSize, AT_MOST also caps at the spec size, and
	 * EXACTLY returns the spec size. Both callers pass Integer.MAX_VALUE, so maxSize never limits
	 * the result.
	 */
	private int resolveAdjustedSize(int desiredSize, int maxSize,
			int measureSpec) {
		int result = desiredSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			/*
			 * Parent says we can be as big as we want. Just don't be larger
			 * than max size imposed on ourselves.
			 */
			result = Math.min(desiredSize, maxSize);
			break;

		case MeasureSpec.AT_MOST:
			// Parent says we can be as big as we want, up to specSize.
			// Don't be larger than specSize, and don't be larger than
			// the max size imposed on ourselves.
			result = Math.min(Math.min(desiredSize, specSize), maxSize);
			break;

		case MeasureSpec.EXACTLY:
			// No choice. Do what we are told.
			result = specSize;
			break;
		}
		return result;
	}
	
	public void setClassName(String className){
		classname = className;
	}
}
