/*
 * Keeps named bitmap caches bounded by an estimated byte total rather than an entry count. A
 * static initializer sets the budget once per process from the heap limit. addImage charges
 * width*height*4 bytes per bitmap and, when over budget, recycles one entry from the end opposite
 * to where new keys go, as chosen by isUp. getImage only drops recycled bitmaps and never reorders
 * keys, so eviction follows insertion order.
 */
package com.dorsarix.image;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Vector;

public class ImageCache {

	public static final String KEY_BIG_PICTURE = "big_picture";
	public static final String KEY_SMALL_PICTURE = "small_picture";
	public static final String KEY_MEDIUM_PICTURE = "medium_picture";
	private final static Hashtable<String, ImageCache> hash = new Hashtable<String, ImageCache>();

	public static boolean mCanCached = true;

	public static boolean mCanCacheBigPicture = true;

	/**
	 * Byte budget shared by all instances: 70 MB when the heap limit is above 100 MB, 10 MB above
	 * 40 MB, otherwise 0 with caching turned off.
	 */
	public static int mCacheMemSize;

	// 记录目前缓存使用的大小
	private int mCurCacheSize = 0;

	Vector<String> mKeys = new Vector<String>();
	Hashtable<String, Bitmap> mValues = new Hashtable<String, Bitmap>();

	/**
	 * When true, new keys go to the front and eviction takes the last key; when false, keys are
	 * appended and the first key is evicted.
	 */
	private boolean isUp;

	static {
		// Max heap in whole megabytes; for example, a 64 MB limit gives 64, which selects the 10
		// MB budget and stops big pictures from being cached.
		long memSize = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		if (memSize > 100) {
			mCacheMemSize = 70 * 1024 * 1024;
		} else if (memSize > 40) {
			mCacheMemSize = 10 * 1024 * 1024;
			mCanCacheBigPicture = false;
		} else {
			mCanCached = false;
			mCanCacheBigPicture = false;
			mCacheMemSize = 0;
		}
	}

	private ImageCache() {

	}

	public boolean isUp() {
		return isUp;
	}

	public void setUp(boolean isUp) {
		this.isUp = isUp;
	}

	public static ImageCache getInstance(String key) {
		ImageCache bc;
		if (hash.containsKey(key))
			bc = hash.get(key);
		else {
			bc = new ImageCache();
			hash.put(key, bc);
		}
		return bc;
	}

	public Bitmap getImage(String key) {
		Bitmap b = null;
		if (mValues.containsKey(key)) {
			b = mValues.get(key);
			if (b.isRecycled()) {
				mKeys.removeElement(key);
				mValues.remove(key);
				// Subtracts the same 4-bytes-per-pixel estimate that addImage charged.
				mCurCacheSize -= b.getWidth() * b.getHeight() * 4;
				b = null;
			}
		}
		return b;
	}

	public void clearAll() {
		while (mKeys.size() > 0) {
			try {
				Bitmap b = mValues.get(mKeys.elementAt(0));
				if (b != null)
					ImageFactory.recycle(b);
				mValues.remove(mKeys.elementAt(0));
				mKeys.removeElementAt(0);
			} catch (Throwable ex) {
			}
		}
		mCurCacheSize = 0;
	}

	public void addImage(String key, Bitmap image) {
		if (mCanCached) {
			Bitmap b = getImage(key);
			if (b == null) {
				if (isUp) {
					mKeys.insertElementAt(key, 0);
				} else {
					mKeys.addElement(key);
				}
				mValues.put(key, image);
				mCurCacheSize += image.getWidth() * image.getHeight() * 4;
				// Only one entry is evicted per add, so a large image can leave the total above
				// budget until later adds.
				if (mCurCacheSize > mCacheMemSize && mKeys.size() > 1) {
					int iDeleteIndex = isUp ? mKeys.size() - 1 : 0;
					if (iDeleteIndex != -1) {
						key = mKeys.elementAt(iDeleteIndex);
						if (mValues.containsKey(key)) {
							b = mValues.get(key);
							mCurCacheSize -= b.getWidth() * b.getHeight() * 4;
							ImageFactory.recycle(b);
							mValues.remove(key);
						}
						mKeys.removeElementAt(iDeleteIndex);
					}
				}
			}
		}
	}
};
