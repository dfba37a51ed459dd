/*
 * Caches decoded bitmaps by URL, with a queue that records access order so the oldest entry is
 * recycled once the pool grows past its capacity. getInstance lazily builds one shared pool with
 * capacity 50. getBitmap returns a live cached bitmap and moves its key to the back of the queue.
 * Otherwise it decodes the file through BitmapUtils, scales it to 180 pixels wide and stores it
 * with addBitmap. The inner task does the same scaling for an asset file off the main thread and
 * stores the result when it finishes.
 */
package com.dorsarix.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorsarix.picturewall.ImageItem;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ImagePool {

	private static Map<String, ImagePool> sPools = new HashMap<String, ImagePool>();

	/**
	 * Maps each URL to its cached bitmap; entries leave only through eviction in addBitmap.
	 */
	private Map<String, Bitmap> mUrlBitmap;
	/**
	 * Access order of URLs: the head is the least recently used and is evicted first.
	 */
	private Queue<String> mQueue;
	private Map<String, Integer> mUrlStatu;
	private Context mCtx;
	/**
	 * Eviction runs only when the queue already holds more than mCount keys, so with 50 the first
	 * eviction happens when a 52nd distinct URL arrives.
	 */
	private int mCount;

	private AssetManager mAssetManager;

	public static ImagePool instance;
	boolean mIsRecycle = false;

	private ImagePool(Context ctx, int count) {
		// Keeping the application context stops this long-lived pool from holding a reference to a
		// short-lived context.
		mCtx = ctx.getApplicationContext();
		mUrlBitmap = new HashMap<String, Bitmap>();
		mQueue = new LinkedList<String>();
		mUrlStatu = new HashMap<String, Integer>();
		mCount = count;
		mAssetManager = ctx.getAssets();
	}

	/**
	 * The context is used only on the first call; later calls return the same pool whatever
	 * context they pass.
	 */
	public static ImagePool getInstance(Context ctx) {
		if (instance == null) {
			instance = new ImagePool(ctx, 50);
		}
		return instance;
	}

	private void init() {
		mIsRecycle = false;
	}

	public synchronized void addBitmap(String url, Bitmap bitmap) {
		// Evict the least recently used entry once the pool is over capacity
		if (mQueue.size() > mCount) {
			String poll = mQueue.poll();
			Bitmap evicted = mUrlBitmap.get(poll);
			if (evicted != null) {
				// A caller still holding this bitmap will see isRecycled() return true, which
				// getBitmap checks before reusing a cached entry.
				evicted.recycle();
			}
			mUrlBitmap.remove(poll);
		}
		mUrlBitmap.put(url, bitmap);
		// Removing before appending keeps each URL in the queue once, at the tail.
		mQueue.remove(url);
		mQueue.add(url);
	}

	public Bitmap getBitmap(ImageItem imageItem) {

		Bitmap localBitmap = mUrlBitmap.get(imageItem.mUrl);
		if (localBitmap == null || localBitmap.isRecycled() == true) {

			try {
				Bitmap bitmap = BitmapUtils.decodeBitmap(imageItem.mUrl, 100, 100);
				if (bitmap != null) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int w = 180;
					// Height keeps the aspect ratio with integer division, e.g. a 400x300 decode
					// gives 180 * 300 / 400 = 135.
					int h = (w * height) / width;

					Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
					// Only the scaled copy is kept, and the full-size decode is freed right away.
					bitmap.recycle();
					localBitmap = createScaledBitmap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			addBitmap(imageItem.mUrl, localBitmap);
		} else {
			// A cache hit moves the URL to the tail, so it is evicted last.
			mQueue.remove(imageItem.mUrl);
			mQueue.add(imageItem.mUrl);
		}

		return localBitmap;
	}

	/**
	 * Checks only the key, so a URL stored with a null bitmap still counts as present.
	 */
	public boolean containKey(String url) {
		return mUrlBitmap.containsKey(url);
	}

	private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

		String fileName;

		public LoadImageTask(String url) {
			fileName = url;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				// The file name given to the constructor is used, and the execute parameters are
				// ignored.
				InputStream inputStream = mAssetManager.open(fileName);
				BufferedInputStream buf = new BufferedInputStream(inputStream);
				Bitmap map = BitmapFactory.decodeStream(buf);

				if (map != null) {
					int width = map.getWidth();
					int height = map.getHeight();
					int w = 180;
					int h = (w * height) / width;
					Bitmap createScaledBitmap = Bitmap.createScaledBitmap(map, w, h, false);
					map.recycle();
					// Holds the background thread for one second after scaling and before the
					// result is handed back.
					Thread.sleep(1000);
					return createScaledBitmap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread and stores the result even when decoding returned null.
			addBitmap(fileName, result);
		}
	}
}
