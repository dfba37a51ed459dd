/*
 * Makes thumbnails from image files. It reads only the image bounds first, works out one scale
 * factor, and decodes near that size through BitmapUtils. It then rescales to the exact scaled
 * size and, for crop, cuts the center to the requested box.
 */
package com.dorsarix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 缩略图工具
 */
public class Util {

	/**
	 * 从图片文件取缩略图
	 * 
	 * @param crop	true 时缩放到盖满 width×height 后居中裁成 width×height；false 时等比缩放到放得进 width×height
	 * @return 缩略图；文件不是图片时为 null
	 */
	public static Bitmap extractThumbNail(String path, int width, int height, boolean crop) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode reads the size without allocating pixels; outWidth stays
		// non-positive when the file is not a decodable image.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		double scaleX = (double) width / opts.outWidth;
		double scaleY = (double) height / opts.outHeight;
		// Example: a 1000×500 image into 200×200 gives scaleX 0.2 and scaleY 0.4; crop takes 0.4,
		// giving 400×200, and without crop 0.2 gives 200×100.
		double scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
		int scaledWidth = Math.max(1, (int) Math.round(opts.outWidth * scale));
		int scaledHeight = Math.max(1, (int) Math.round(opts.outHeight * scale));

		Bitmap bitmap = BitmapUtils.decodeBitmap(path, scaledWidth, scaledHeight);
		if (bitmap == null) {
			return null;
		}
		// The decoder may hand back a different size, so the bitmap is rescaled exactly; the old
		// one is recycled only when a new bitmap was made.
		if (bitmap.getWidth() != scaledWidth || bitmap.getHeight() != scaledHeight) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		if (crop && (scaledWidth > width || scaledHeight > height)) {
			// The crop is centered: for the 400×200 example the x offset is (400 - 200) / 2 = 100,
			// giving 200×200.
			Bitmap cropped = Bitmap.createBitmap(bitmap, Math.max(0, (scaledWidth - width) / 2),
					Math.max(0, (scaledHeight - height) / 2), Math.min(width, scaledWidth),
					Math.min(height, scaledHeight));
			if (cropped != bitmap) {
				bitmap.recycle();
			}
			bitmap = cropped;
		}
		return bitmap;
	}
}
