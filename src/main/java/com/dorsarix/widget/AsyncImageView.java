/*
 * Shows a bitmap fetched from a URL or a local path, with a default drawable in place until it
 * arrives, either as the image source or as the background. show() first tries the labelled
 * ImageCache, then asyncLoadImage() starts a network load through the ImageLoader singleton or an
 * AsyncTask that decodes a local file. Results come back through mImageLoaderListener and are
 * moved onto the UI thread with mHandler. They are recycled instead of shown unless the view is
 * still showing the same activity key and URL. Bitmaps may pass through AsynProcessImageTask,
 * which thumbnails, processes and saves them before loadImageCompleted() displays and caches them,
 * while hide() cancels the request and recycles the held bitmap unless it is cached.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorsarix.R;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessor;
import com.dorsarix.image.ImageUtil;
import com.dorsarix.util.LogUtil;
import com.dorsarix.util.Util;

public class AsyncImageView extends ImageView {

	public static final String TAG = "AsyncImageView";

	public static final int DST_SRC = 1;

	public static final int DST_BACKGROUND = 2;

	public static final int URLTYPE_NETWORK = 1;

	public static final int URLTYPE_LOCAL = 2;

	/**
	 * Compared with the current thread id in the listener callbacks to decide whether a result can
	 * be handled at once or must be posted through mHandler.
	 */
	protected static long mMainThreadId = -1;

	// The class is expected to be loaded on the UI thread
	static {
		mMainThreadId = Thread.currentThread().getId();
	}

	protected Drawable mDefaultDrawable;

	protected Bitmap mImage;

	protected boolean mShowing = false;

	/**
	 * Key passed to ImageLoader along with the URL; a success callback is accepted only when its
	 * activity argument equals this value.
	 */
	protected String mActivity = "global";

	protected String mUrl;

	protected boolean mLoaded = false;

	/**
	 * True while a load is in flight; draw() checks it so a missing bitmap does not post a reload
	 * on every frame.
	 */
	protected boolean mLoading = false;

	protected ImageProcessor mImageProcessor;

	protected int mDst;

	/**
	 * When non-empty, names the ImageCache instance that show() reads from and
	 * loadImageCompleted() writes to; null or empty disables caching.
	 */
	protected String mImageCacheLabel;

	protected int mUrlType;

	protected ImageOptions mImageOptions;

	/**
	 * Created in the constructor, so it posts to the thread that built the view.
	 */
	protected Handler mHandler;

	protected ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {

		@Override
		public void onCancel(String activity, String url, Object tag) {
		}

		@Override
		public void onError(String activity, String url, Object tag) {
		}

		@Override
		public void onSuccess(final String activity, final String url,
				final Bitmap image, final Object tag, final boolean processed) {
			// A result on the main thread is handled directly; any other thread posts it so view
			// methods run on the UI thread.
			if (Thread.currentThread().getId() == mMainThreadId) {
				_onSuccess(activity, url, image, tag, processed);
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						_onSuccess(activity, url, image, tag, processed);
					}
				});
			}
		}

		@Override
		public void onSuccess(final String activity, final String url,
				final String filename, Object tag) {
			if (Thread.currentThread().getId() == mMainThreadId) {
				// The loader delivered a file instead of a bitmap, so it is thumbnailed and
				// processed in a background task, which is started from the UI thread.
				new AsynProcessImageTask(filename, url, null).execute();
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						new AsynProcessImageTask(filename, url, null).execute();
					}
				});
			}
		}

	};

	public AsyncImageView(Context context) {
		super(context);
		mDst = DST_SRC;
		mUrlType = URLTYPE_NETWORK;

		mHandler = new Handler();
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Index 0 is the default drawable, 1 the destination (default DST_SRC), 2 the URL type
		// (default URLTYPE_NETWORK); mDst is read before setDefaultDrawable so the default goes to
		// the right target.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AsyncImageView);
		Drawable defaultDrawable = a.getDrawable(0);
		mDst = a.getInt(1, DST_SRC);
		setDefaultDrawable(defaultDrawable);
		mUrlType = a.getInt(2, URLTYPE_NETWORK);
		a.recycle();

		mHandler = new Handler();
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void setUrlType(int type) {
		// Setting the same value does nothing; a new value drops the current bitmap and, if
		// showing, reloads the same URL.
		if (mUrlType != type) {
			mUrlType = type;
			recycle();
			if (mShowing) {
				asyncLoadImage();
			}
		}
	}

	public void setDst(int dst) {
		if (mDst != dst) {
			mDst = dst;
			recycle();
			if (mShowing) {
				asyncLoadImage();
			}
		}
	}

	public ImageProcessor getImageProcessor() {
		return mImageProcessor;
	}

	public void setImageProcessor(ImageProcessor processor) {
		mImageProcessor = processor;
	}

	public ImageOptions getImageOptions() {
		return mImageOptions;
	}

	public void setImageOptions(ImageOptions options) {
		mImageOptions = options;
	}

	/**
	 * If the processor returns a different bitmap the input is recycled, so callers must not touch
	 * the bitmap they passed in; any throwable leaves the input returned unchanged.
	 */
	protected Bitmap processImage(Bitmap image) {
		if (mImageProcessor != null) {
			try {
				Bitmap processed = mImageProcessor.process(image);

				if (processed != image) {
					ImageFactory.recycle(image);
				}

				image = processed;
			} catch (Throwable e) {
			}
		}
		return image;
	}

	/**
	 * With needtoprocess the bitmap goes to AsynProcessImageTask, which calls back here with
	 * false; otherwise it is shown, stored in mImage and, if a cache label is set, cached under
	 * the current URL.
	 */
	protected void loadImageCompleted(Bitmap image, boolean needtoprocess) {
		mLoading = false;
		if (needtoprocess) {
			new AsynProcessImageTask(null, mUrl, image).execute();
		} else {
			setImage(image);
			mImage = image;
			if (!TextUtils.isEmpty(mImageCacheLabel)) {
				ImageCache cache = ImageCache.getInstance(mImageCacheLabel);

				cache.addImage(mUrl, mImage);
			}
		}
	}

	protected void _onSuccess(String activity, String url, Bitmap image,
			Object tag, boolean needtoprocess) {
		// A result is stale if the view was hidden or the activity key or URL changed since the
		// request; it is recycled because nothing else is left to use it.
		if (mShowing && mActivity.equals(activity) && url.equals(mUrl)) {
			LogUtil.d(TAG, "end get image:" + url);
			loadImageCompleted(image, needtoprocess);
		} else {
			ImageFactory.recycle(image);
		}
	}

	public Bitmap getImage() {
		return mImage;
	}

	/**
	 * A cache hit is shown even when already showing; a load starts only on the change to showing
	 * and only if no bitmap is held.
	 */
	public synchronized void show() {
		if (!TextUtils.isEmpty(mImageCacheLabel)) {
			Bitmap cache = null;

			if (!TextUtils.isEmpty(mUrl)) {
				cache = ImageCache.getInstance(mImageCacheLabel)
						.getImage(mUrl);
			}

			if (cache != null) {
				setImage(cache);
				mImage = cache;
			}
		}

		if (!mShowing) {
			mShowing = true;

			if (mImage == null) {
				asyncLoadImage();
			}
		}
	}

	/**
	 * The URL is kept, so a later show() loads it again.
	 */
	public synchronized void hide() {
		if (mShowing) {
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
	}

	/**
	 * Unlike hide(), drops the bitmap reference without recycling it and clears the URL.
	 */
	public void hideNoRecycle() {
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
	 * For mDst values other than the two constants only the flags change.
	 */
	protected void setImage(Bitmap image) {
		mLoaded = true;
		mLoading = false;
		if (mDst == DST_SRC) {
			super.setImageBitmap(image);
		} else if (mDst == DST_BACKGROUND) {
			super.setBackgroundDrawable(new BitmapDrawable(image));
		}
	}

	protected void setDefaultDrawable() {
		if (mDst == DST_SRC) {
			super.setImageDrawable(mDefaultDrawable);
		} else if (mDst == DST_BACKGROUND) {
			super.setBackgroundDrawable(mDefaultDrawable);
		}
	}

	protected void asyncLoadImage() {
		// A null URL or activity stops here; an empty URL still recycles and shows the default
		// drawable, but starts no load.
		if (mActivity == null || mUrl == null) {
			mLoading = false;
			return;
		}

		recycle();
		setDefaultDrawable();

		if (!mUrl.equals("")) {
			System.currentTimeMillis();
			mLoading = true;
			LogUtil.d(TAG, "start get image:" + mUrl);

			if (mUrlType == URLTYPE_NETWORK) {
				ImageLoader.getInstance().asyncLoadImage(mActivity, mUrl,
						mImageLoaderListener, mImageOptions);
			} else {
				new AsynLoadLocalImageTask().execute();
			}
		}
	}

	public void setActivity(String activity) {
		// The pending request under the old key is cancelled, but no new load is started here.
		if (activity != null && !activity.equals(mActivity)) {
			if (mActivity != null && mShowing) {
				ImageLoader.getInstance().cancel(mActivity, mUrl,
						mImageLoaderListener);
			}

			mActivity = activity;
		}
	}

	public void setImageCacheLabel(String label) {
		mImageCacheLabel = label;
	}

	public String getActivity() {
		return mActivity;
	}

	public void setUrl(String url) {
		// Null is stored as an empty string, which asyncLoadImage() treats as nothing to load;
		// setting the URL alone never starts a load.
		if (url == null) {
			url = "";
		}

		if (!url.equals(mUrl)) {
			mUrl = url;
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public int getUrlType() {
		return mUrlType;
	}

	public Drawable getDefaultBitmapDrawable() {
		return mDefaultDrawable;
	}

	public void setDefaultDrawable(Drawable defaultDrawable) {
		if (mDefaultDrawable != defaultDrawable) {
			mDefaultDrawable = defaultDrawable;

			// The new default is applied at once only if it would not cover a loaded image.
			if (!mShowing || mImage == null) {
				setDefaultDrawable();
			}
		}
	}

	protected void recycle() {
		// Acts only when a bitmap is held, so the flags are left alone when mImage is null.
		if (mImage != null) {
			ImageFactory.recycle(mImage);
			mImage = null;
			mLoaded = false;
			mLoading = false;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			// A set URL with a missing or recycled bitmap and no load running marks the view as
			// not showing and posts show(), which then starts a fresh load; mLoading stops later
			// frames from posting again.
			if (!TextUtils.isEmpty(mUrl) && !mLoading
					&& (mImage == null || mImage.isRecycled())) {
				mLoading = true;
				mShowing = false;
				mImage = null;
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						show();
					}
				});
			}
			super.draw(canvas);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public boolean needToBecached() {
		// True exactly when a cache label is set.
		return !TextUtils.isEmpty(mImageCacheLabel);
	}

	private class AsynLoadLocalImageTask extends
			AsyncTask<Void, Void, Bitmap> {

		public AsynLoadLocalImageTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Reads mUrl as a file path at run time, so a URL changed in the meantime is the one
			// decoded.
			Bitmap image = ImageUtil.decodeFile(mUrl, mImageOptions,
					"AsyncImageView:" + mUrl);
			return image;
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			if (image != null) {
				// The decoded bitmap is routed through processing; a null result is ignored.
				loadImageCompleted(image, true);
			}
		}

	}

	/**
	 * Takes either a file name or an already decoded bitmap, and turns it into the processed
	 * bitmap to show.
	 */
	protected class AsynProcessImageTask extends
			AsyncTask<Void, Void, Bitmap> {

		String filename;

		String url;

		Bitmap image;

		public AsynProcessImageTask(String filename, String url, Bitmap image) {
			super();
			this.filename = filename;
			this.url = url;
			this.image = image;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Without options there is no target size, so the bitmap is returned as is, which is
			// null for file input.
			if (mImageOptions == null) {
				return image;
			}

			Bitmap thumb = null;
			if (image != null) {
				thumb = image;
			} else {
				// File input is decoded as a thumbnail at the width and height from the options.
				thumb = Util.extractThumbNail(this.filename,
						mImageOptions.getWidth(), mImageOptions.getHeight(),
						true);
			}

			if (thumb != null) {
				thumb = processImage(thumb);
				// The processed bitmap is handed to ImageLoader under the task's URL and the shape
				// from the options.
				ImageLoader.getInstance().saveProcessedImage(url, thumb,
						AsyncImageView.this.mImageOptions.getShape(), null);
			}

			return thumb;
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			if (image != null) {
				// If the view was hidden or its URL changed while the task ran, the result is
				// recycled instead of shown.
				if (!mShowing || !TextUtils.equals(url, mUrl)) {
					ImageFactory.recycle(image);
				} else {
					loadImageCompleted(image, false);
				}
			}
		}

	}

}
