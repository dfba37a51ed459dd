/*
 * Decodes an image file at reduced size, with a bounds-only pass followed by a sampled decode.
 */
package com.dorsarix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片解码工具
 */
public class BitmapUtils {

	/**
	 * 按采样解码图片文件：在宽高都不小于 width×height 的前提下尽量缩小
	 * 
	 * @return 图片；文件不是图片时为 null
	 */
	public static Bitmap decodeBitmap(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// A missing or non-image file leaves the bounds at zero or below, so null is returned
		// before the second decode.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (opts.outWidth / (sampleSize * 2) >= width
				&& opts.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, opts);
	}
}
