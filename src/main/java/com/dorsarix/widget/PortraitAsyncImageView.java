/*
 * Shows a remote image in a box sized from a width and height given through setSize, keeping their
 * aspect ratio and limits on tall shapes. onMeasure works out the view size, writes the content
 * area into the ImageOptions that later loads read, and builds a matrix that centres and scales
 * the current bitmap. When a load finishes, loadImageCompleted either processes the bitmap and
 * stores the processed copy through ImageLoader, or shows it as is and adds it to a labelled
 * ImageCache. hide and hideNoRecycle stop a pending load for mUrl and put the default drawable
 * back.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;

public class PortraitAsyncImageView extends AsyncImageView {


	public static final String TAG = "PortraitAsyncImageView";
	
	public PortraitAsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Synchronized with hide and hideNoRecycle so a load that finishes during a hide cannot swap
	 * the image halfway. On the processed path the old image is recycled before the new one is
	 * set, and the raw bitmap is freed only when processImage returned a different object, since
	 * freeing a returned bitmap would destroy the image on screen.
	 */
	@Override
	protected synchronized void loadImageCompleted(Bitmap image,
			boolean needtoprocess) {
		mLoading = false;
		if (needtoprocess) {
			Bitmap temp = processImage(image);
			recycle();
			setImage(temp);
			mImage = temp;
			if (temp != image) {
				ImageFactory.recycle(image);
			}
			ImageLoader.getInstance().saveProcessedImage(mUrl, mImage,
					mImageOptions.getShape(), null);
		} else {
			setImage(image);
			mImage = image;
			// With no cache label the unprocessed bitmap is shown but kept in no cache.
			if(!TextUtils.isEmpty(mImageCacheLabel)){
				ImageCache.getInstance(mImageCacheLabel).addImage(mUrl, mImage);
			}
		}
	}
	

	/**
	 * Does nothing unless the view is showing, and drops the bitmap and URL references without
	 * recycling them, so a bitmap that is also held elsewhere stays usable.
	 */
	@Override
	public synchronized void hideNoRecycle() {
		if (mShowing) {
			ImageLoader.getInstance().cancel(mActivity, mUrl,
					mImageLoaderListener);
			mShowing = false;
			mLoading = false;
			mImage = null;
			mUrl = null;
			setDefaultDrawable();
		}
	}

	/**
	 * Unlike hideNoRecycle this runs whether or not the view is showing, and it frees the current
	 * image through recycle unless the shared cache still holds it.
	 */
	@Override
	public synchronized void hide() {
		ImageLoader.getInstance().cancel(mActivity, mUrl,
				mImageLoaderListener);
		mShowing = false;
		mLoading = false;
		setDefaultDrawable();
		if (needToBecached()) {
			mImage = null;
			mLoaded = false;
		} else {
			recycle();
		}
	}
	
	int mWidth = 0;
	int mHeight = 0;
	
	float mProportion = 0f;
	
	/**
	 * A new size asks for a new layout; the view invalidates even when the size is unchanged.
	 * mProportion is the width to height ratio, never below PROPORTION: 100 by 200 gives 0.5,
	 * raised to 1.
	 */
	public void setSize(int width,int height)
	{
		if(this.mWidth != width || this.mHeight != height) {
			this.mWidth = width;
			this.mHeight = height;
			if(this.mWidth != 0 && this.mHeight!=0){
				this.mProportion = (float)this.mWidth/this.mHeight;
				if(this.mProportion < PROPORTION){
					this.mProportion = PROPORTION;
				}
			} else {
				this.mProportion = 0f;
			}
			requestLayout();
		}
		invalidate();
	}
	private static final float PROPORTION = (float)1/1;
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w;
        int h;
        // When no size has been set, w and h are 0 and both resize flags stay false, so the
        // fixed-size branch below measures from padding and the suggested minimum size.
        final boolean bound = mWidth>0 && mHeight>0;
        float desiredAspect = 0.0f;
        boolean resizeWidth = false;
        boolean resizeHeight = false;
        if (bound) {
        	w = mWidth;
        	h = mHeight;
        	if (w <= 0) w = 1;
            if (h <= 0) h = 1;

            // We are allowed to change the view's width
            resizeWidth = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY;

            // We are allowed to change the view's height
            resizeHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
            desiredAspect = (float)w / (float)h;
        } else {
        	w = h = 0;
        }
        
        final int pleft = getPaddingLeft();
        final int pright = getPaddingRight();
        final int ptop = getPaddingTop();
        final int pbottom = getPaddingBottom();
        
        int widthSize;
        int heightSize;

        // Example with no padding, mWidth 100 and mHeight 200, width AT_MOST 400, height
        // UNSPECIFIED: widthSize 100, heightSize 200, and the actual aspect of 0.5 matches the
        // desired one.
        if (resizeWidth || resizeHeight) {
            /* If we get here, it means we want to resize to match the
                requested aspect ratio, and we have the freedom to change at
                least one dimension. */

            // Get the max possible width given our constraints
            widthSize = resolveAdjustedSize(w + pleft + pright, Integer.MAX_VALUE, widthMeasureSpec);

            // Get the max possible height given our constraints
            heightSize = resolveAdjustedSize(h + ptop + pbottom, Integer.MAX_VALUE, heightMeasureSpec);

            if (desiredAspect != 0.0f) {
                // See what our actual aspect ratio is
                float actualAspect = (float)(widthSize - pleft - pright) / (heightSize - ptop - pbottom);
                int oldWidth = widthSize;

                if (Math.abs(actualAspect - desiredAspect) > 0.0000001) {
                    boolean done = false;

                    // Try adjusting width to be proportional to height
                    if (resizeWidth) {
                        int newWidth = (int)(desiredAspect * (heightSize - ptop - pbottom)) + pleft + pright;
                        if (newWidth <= widthSize) {
                            widthSize = newWidth;
                            done = true;
                        }
                    }

                    // Try adjusting height to be proportional to width
                    if (!done && resizeHeight) {
                        int newHeight = (int)((widthSize - pleft - pright) / desiredAspect) + ptop + pbottom;
                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                }
                
                // A result taller than wide is squared off from the width reached before the
                // aspect step. In the example 100/200 is below 1, so heightSize becomes 100 and
                // widthSize 100 times 0.5, which is 50.
                if(heightSize>0){
                	float currAspect = (float)oldWidth/heightSize;
                	if(currAspect<PROPORTION){
                		heightSize = (int)(oldWidth/PROPORTION);
                		widthSize = (int)((heightSize - ptop - pbottom) * desiredAspect);
                	}
                }
            }
        } else {
            /* If we get here, the size cannot be adjusted, so we can just
                size ourselves normally. */

            w += pleft + pright;
            h += ptop + pbottom;

            w = Math.max(w, getSuggestedMinimumWidth());
            h = Math.max(h, getSuggestedMinimumHeight());

            widthSize = resolveSize(w, widthMeasureSpec);
            heightSize = resolveSize(h, heightMeasureSpec);
        }
        
        // Height is capped at 1.5 times the width. In the example 100/50 is 2, so heightSize drops
        // to 75 and the view measures 50 by 75.
        float proportion = (float)heightSize/widthSize;
        
        if(proportion > 1.5f){
        	heightSize = (int)(widthSize * 1.5f);
        }
        
        setMeasuredDimension(widthSize, heightSize); 
        
		// Without options a new set is created with ratio 0.5. Its width and height are the
		// content area without padding, so later loads are sized to what the view can show.
		ImageOptions option = getImageOptions();
		if (null == option) {
			option = new ImageOptions();
			setImageOptions(option);
			option.setRatio(0.5f);
		}

		option.setWidth(widthSize - pleft - pright);
		option.setHeight(heightSize - ptop - pbottom);

		Bitmap image = getImage();
		
		
		if (null != image) {
			int bitmapWidth = image.getWidth();
			int bitmapHeight = image.getHeight();
			
			int measuredWidth = getMeasuredWidth();
			int measuredHeight = getMeasuredHeight();
			
			// The translate centres the bitmap, then the scale is applied around the view centre
			// so it stays centred. Example: a 300 by 300 view, a 150 by 100 bitmap and mWidth 300
			// give a scale of 300/150 = 2. With mWidth of 150 or less the scale is 1, or below 1
			// when the view is narrower than the bitmap.
			Matrix matrix = new Matrix();
			float dx = (float)(measuredWidth-bitmapWidth)/2;
			float dy = (float)(measuredHeight-bitmapHeight)/2;
			matrix.setTranslate(dx, dy);
			// Scale up to the view width only when the requested width exceeds the bitmap, never beyond the view
			float targetWidth = (float)((mWidth>bitmapWidth)?measuredWidth:bitmapWidth);
			if (measuredWidth < bitmapWidth) {
				targetWidth = measuredWidth;
			}
			float baseScale = targetWidth/bitmapWidth;
			
			matrix.postScale(baseScale, baseScale, (float)measuredWidth/2,
					(float)measuredHeight/2);
			setImageMatrix(matrix);

		} else {
			setImageMatrix(null);
		}
		Log.d(TAG, "width:"+widthSize+",height:"+heightSize);
	}
	
	/**
	 * Same rule as resolveSize, but with an upper bound of its own. onMeasure passes
	 * Integer.MAX_VALUE for it, so only the measure spec limits the result.
	 */
	private int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
        int result = desiredSize;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize =	MeasureSpec.getSize(measureSpec);
        switch (specMode) {
        case MeasureSpec.UNSPECIFIED:
            /* Parent says we can be as big as we want. Just don't be larger
                than max size imposed on ourselves.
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
}
