/*
 * Wraps Android bitmap creation, decoding and recycling in static calls that each take a tag. When
 * TEST is true, every created bitmap is logged and recorded with its tag in imagePool under lock.
 * recycle then removes the matching record by identity, and log dumps what remains, which shows
 * bitmaps that were made but never recycled. When TEST is false, the methods only delegate to
 * Bitmap and BitmapFactory, and imagePool stays empty.
 */
package com.dorsarix.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.dorsarix.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public class ImageFactory {

	public static final String TAG = "ImageFactory";
	/**
	 * Fixed at false here, so every tracking branch is skipped unless this value changes.
	 */
	private static boolean TEST = false;
	
	/**
	 * Each entry is a two-element array of {tag, bitmap}, read and written only under lock.
	 */
	public static Vector<Object[]> imagePool = new Vector<Object[]>();
	/**
	 * Guards imagePool and keeps each log line together with its pool change.
	 */
	private static Object lock = new Object();

	
	
	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter,String tag) {
		Bitmap b = Bitmap.createBitmap(source, x, y, width, height, m, filter);
		if(TEST){
			synchronized (lock) {
				imagePool.add(new Object[]{tag,b});
				LogUtil.e(TAG, "createBitmap tag["+tag+"] width["+b.getWidth()+"] height["+b.getHeight()+"]  hashcode["+b.hashCode()+"]");
			}
		}
		return b;
	}

	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter,String tag) {
		Bitmap b = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
		if(TEST){
			synchronized (lock) {
				imagePool.add(new Object[]{tag,b});
				LogUtil.e(TAG, "createScaledBitmap tag["+tag+"] width["+b.getWidth()+"] height["+b.getHeight()+"]  hashcode["+b.hashCode()+"]");
			}
		}
		return b;
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config,String tag) {
		Bitmap b = Bitmap.createBitmap(width, height, config);
		if(TEST){
			synchronized (lock) {
				imagePool.add(new Object[]{tag,b});
				LogUtil.e(TAG, "createBitmapconfig tag["+tag+"] width["+b.getWidth()+"] height["+b.getHeight()+"]  hashcode["+b.hashCode()+"]");
			}
		}
		return b;
	}

	/**
	 * Decodes the slice of the array given by offset and length through a stream.
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length,String tag) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
		Bitmap b = BitmapFactory.decodeStream(bais); 
		if(TEST){
			synchronized (lock) {
				imagePool.add(new Object[]{tag,b});
				LogUtil.e(TAG, "decodeByteArray tag["+tag+"] width["+b.getWidth()+"] height["+b.getHeight()+"]  hashcode["+b.hashCode()+"]");
			}
		}
		return b;
	}

	public static Bitmap decodeStream(InputStream is,String tag) {
		// BitmapFactory yields null when the stream cannot be decoded, and that null is returned
		// to the caller.
		Bitmap b = BitmapFactory.decodeStream(is);
		if(TEST){
			synchronized (lock) {
				imagePool.add(new Object[]{tag,b});
				LogUtil.e(TAG, "decodeStream tag["+tag+"] width["+b.getWidth()+"] height["+b.getHeight()+"]  hashcode["+b.hashCode()+"]");
			}
		}
		return b;
	}
	
	public static Bitmap decodeFile(String pathName,String tag){
		// Null options request a default decode.
		return decodeFile(pathName,null,tag);
	}

	public static Bitmap decodeFile(String pathName,BitmapFactory.Options opts,String tag) {
		Bitmap b = BitmapFactory.decodeFile(pathName,opts);
		if(TEST){
			synchronized (lock) {
				imagePool.add(new Object[]{tag,b});
				LogUtil.e(TAG, "decodeStream tag["+tag+"] width["+b.getWidth()+"] height["+b.getHeight()+"]  hashcode["+b.hashCode()+"]");
			}
		}
		return b;
	}
	
	/**
	 * Drops the bitmap's tracking record if there is one; a bitmap not created through this class
	 * is logged as untracked but is still recycled.
	 */
	public static void recycle(Bitmap bitmap) {
		if(TEST){
			synchronized (lock) {
				int index = contains(bitmap);
				if(index == -1){
					LogUtil.e(TAG, "recycle didnot contains bitmap  width["+bitmap.getWidth()+"] height["+bitmap.getHeight()+"]  hashcode["+bitmap.hashCode()+"]");
				}else{
					Object[] data = imagePool.remove(index);
					LogUtil.e(TAG, "recycle  bitmap tag["+data[0]+"] width["+bitmap.getWidth()+"] height["+bitmap.getHeight()+"]  hashcode["+bitmap.hashCode()+"]");
				}
			}
		}
		// Recycling happens whatever TEST is, so the bitmap must not be drawn afterwards.
		bitmap.recycle();
	}

	/**
	 * Linear search by reference, not equals, returning the pool index or -1; its callers hold
	 * lock.
	 */
	private static int contains(Bitmap bitmap) {
		for (int i = 0; i < imagePool.size(); i++) {
			if (imagePool.get(i)[1] == bitmap){
				return i;
			}
		}
		return -1;
	}
	
	public static void log() {
		if(TEST){
			synchronized (lock) {
				LogUtil.e(TAG, "<<<<<<<<<<<<=============");
				for (int i = 0; i < imagePool.size(); i++) {
					Object[] data = imagePool.get(i);
					try {
						// Failures are caught per entry so one bad entry does not stop the rest of
						// the dump.
						LogUtil.e(TAG, "tag["+data[0]+"] width["+((Bitmap)data[1]).getWidth()+"] height["+((Bitmap)data[1]).getHeight()+"]  hashcode["+((Bitmap)data[1]).hashCode()+"]");
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				LogUtil.e(TAG, "============>>>>>>>>>>>>");
			}
		}
	}
	
}
