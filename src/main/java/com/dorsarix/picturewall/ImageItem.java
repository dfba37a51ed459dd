/*
 * Describes one cell of the picture wall: its bounds in wall coordinates, the padding inset and
 * the bitmap currently loaded for it. The constructor derives width and height from the bounds and
 * sizes the image-loading options to the padded cell. The inner task fetches the bitmap from
 * ImagePool off the main thread, stores it and asks the owning wall to redraw.
 */
package com.dorsarix.picturewall;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.dorsarix.WuliApplication;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.util.ImagePool;

public class ImageItem implements ImageLoader.ImageLoaderListener
{
	public String mUrl;
	private int mUrlType;
	public Bitmap mBitmap;
	public int mLeft, mTop, mRight, mBottom;
	public int mWidth, mHeight;
	public int mPadding;
	public Rect mRect, mDrawRect;
	
	ImageOptions mOptions;

	private String mActivityTag;
	
	PictureWall mPicturewall;
	
	/**
	 * WuliApplication.mActivateActivity must be set here, because its class name becomes the load
	 * tag. Example: left 0, top 0, right 200, bottom 150 and padding 10 give a 200 by 150 cell and
	 * load options of 190 by 140.
	 */
	public ImageItem(PictureWall picturewall,String url, int left, int top, int right, int bottom, int padding)
	{
		mUrl = url;
		
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		mWidth = mRight - mLeft;
		mHeight = mBottom - mTop;
		mRect = new Rect(left, top, right, bottom);
		mPadding = padding;
		mDrawRect = null;
		
		mActivityTag = WuliApplication.mActivateActivity.getClass().getSimpleName();	
		
		mOptions = new ImageOptions();
		mOptions.setWidth(mWidth - padding);
		mOptions.setHeight(mHeight - padding);
		
		mPicturewall=picturewall;
	}
	
	private void asyncLoadImage()
	{
		recycle();
		
		if(!mUrl.equals(""))
		{
			if(mUrlType == PictureWall.URLTYPE_NETWORK)
			{
				ImageLoader.getInstance().asyncLoadImage(mActivityTag, mUrl, this, mOptions);
			}
			else
			{
				ImagePool.instance.getBitmap(this);
			}
		}
	}// no use
	
	public void hide()
	{
		recycle();
	}
	
	/**
	 * Releases the bitmap through ImageFactory and clears the field, so getBitmap returns null
	 * until a new load stores one; a second call does nothing.
	 */
	private void recycle()
	{
		if(mBitmap != null)
		{
			ImageFactory.recycle(mBitmap);
			mBitmap = null;
		}
	}
	
	@Override
	public void onSuccess(String activity, String url, Bitmap bmp,Object tag, boolean fromCache) {}

	@Override
	public void onError(String activity, String url, Object tag) {}

	@Override
	public void onCancel(String activity, String url, Object tag) {}

	@Override
	public void onSuccess(String activity, String url, String filename,Object tag) {}
	
	public Bitmap getBitmap() { return mBitmap; }
	
	private class AsynLoadImageTask extends AsyncTask<Void, Void, Bitmap>
	{
		public AsynLoadImageTask() {}

		@Override
		protected Bitmap doInBackground(Void... params) 
		{
			Bitmap aBitmap = null;		
			
			aBitmap = ImagePool.instance.getBitmap(ImageItem.this);
			
			return aBitmap;
		}
		
		/**
		 * Runs on the main thread, so the bitmap is stored there and the wall is then invalidated
		 * to redraw.
		 */
		@Override
		protected void onPostExecute(Bitmap aResultBitmap)
		{
			mBitmap = aResultBitmap;
			mPicturewall.invalidate();
		}
	}
}
