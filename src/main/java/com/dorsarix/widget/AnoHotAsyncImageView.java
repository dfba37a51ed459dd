/*
 * Image view that can clip its content to a rounded rectangle and stores loaded bitmaps in a
 * labelled image cache. A loaded image is either handed to a background processing task or shown
 * and cached at once. hide cancels the pending load, restores the default drawable and clears the
 * corner radii.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;

public class AnoHotAsyncImageView extends AsyncImageView {

	public static final String TAG = "AnoHotAsyncImageView";
	
	public AnoHotAsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	static {
		// Records the id of the thread that loads this class, normally the main thread.
		mMainThreadId = Thread.currentThread().getId();
	}
	
	protected PaintFlagsDrawFilter mSetfil = new PaintFlagsDrawFilter(
			0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	protected float[] mRadii;
	
	/**
	 * Clears the loading flag first; when processing is needed, display and caching are left to
	 * the asynchronous task.
	 */
	protected void loadImageCompleted(Bitmap image, boolean needtoprocess) {
		mLoading = false;

		if (needtoprocess) {
			new AsynProcessImageTask(null, mUrl, image).execute();
		} else {
			setImage(image);
			mImage = image;
			
			ImageCache.getInstance(mImageCacheLabel).addImage(mUrl, mImage);
		}
	}
	
	public Bitmap getImage() {
		return mImage;
	}
	
	public void hide() {
		if (mShowing) {
			ImageLoader.getInstance().cancel(mActivity, mUrl, mImageLoaderListener);

			mShowing = false;
			setDefaultDrawable();

			mRadii = null;
			if (needToBecached()) {
				mImage = null;
				mLoaded = false;
			} else {
				recycle();
			}
		}
	}
	
	public void draw(Canvas canvas) {
		try {
			// Radii follow Path.addRoundRect: eight values, an x and a y radius for each corner;
			// null means no clipping.
			if (mRadii != null) {
			    Path path = new Path();
			    path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
			            mRadii, Path.Direction.CCW);
			    canvas.clipPath(path);
			    
			    Paint mPaint = new Paint();
			    mPaint.setAntiAlias(true);
			    mPaint.setFilterBitmap(true);
			    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			    
			    canvas.setDrawFilter(mSetfil);
			}
			
			super.draw(canvas);
		} catch (Throwable t) {
			System.out.println("draw:" + t.toString());
			System.out.println("draw:" + mUrl);
			t.printStackTrace();
		}
	}

	public void setRadii(float[] radii) {
		mRadii = radii;
	}
}
