/*
 * Keeps named, process-wide bitmap caches, each capped at a fixed number of entries and evicting
 * the least recently used. getInstance hands out one shared cache per name. addImage appends keys
 * to the end of mKeys and getImage moves a hit to the end, so the front of mKeys is always the
 * next entry to evict. Evicted, stale and cleared bitmaps are recycled through
 * ImageFactory.recycle, so callers must stop drawing a bitmap once it leaves the cache.
 */
package com.dorsarix.image;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Vector;

public class AnohotImageCache {
	public static final String KEY_BIG_PICTURE = "big_picture";
	public static final String KEY_SMALL_PICTURE = "small_picture";
	public static final String KEY_MEDIUM_PICTURE = "medium_picture";
	private final static Hashtable<String, AnohotImageCache> hash = new Hashtable<String, AnohotImageCache>();
	/**
	 * Entry limit: eviction runs once mKeys.size() reaches it, so with the default 30, adding the
	 * 30th entry evicts one and leaves 29.
	 */
	int mSize = 30;
	Vector<String> mKeys = new Vector<String>();
	Hashtable<String, Bitmap> mValues = new Hashtable<String, Bitmap>();

	private AnohotImageCache() {

	}

	public static AnohotImageCache getInstance(String key) {
		AnohotImageCache bc;
		if (hash.containsKey(key))
			bc = hash.get(key);
		else {
			bc = new AnohotImageCache();
			hash.put(key, bc);
		}
		return bc;
	}

	public Bitmap getImage(String key) {
		Bitmap b = null;
		if (mValues.containsKey(key)) {
			b = mValues.get(key);
			// A bitmap recycled elsewhere is dropped from both collections and reported as a miss.
			if (b.isRecycled()) {
				mKeys.removeElement(key);
				mValues.remove(key);
				b = null;
			} else {
				// Moving the key to the end marks it most recently used.
				mKeys.removeElement(key);
				mKeys.addElement(key);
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
	}

	public void setSize(int size) {
		this.mSize = size;
	}

	public int getSize() {
		return this.mSize;
	}

	public void addImage(String key, Bitmap image) {
		Bitmap b = getImage(key);
		// A key already cached with a live bitmap keeps its old bitmap and the new image is not
		// stored; the lookup also refreshes the key's recency.
		if (b == null) {
			mKeys.addElement(key);
			mValues.put(key, image);
			if (mKeys.size() >= mSize) {
				key = mKeys.elementAt(0);
				if (mValues.containsKey(key)) {
					b = mValues.get(key);
					ImageFactory.recycle(b);
					mValues.remove(key);
				}
				mKeys.removeElementAt(0);
			}
		}
	}
};
