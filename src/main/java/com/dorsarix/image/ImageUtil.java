/*
 * Static bitmap helpers: size-aware decoding built on a bounds-only first pass, EXIF rotation
 * lookup, JPEG saving and circular cropping. processCircleBitmap and the round-rect processors
 * share createCropShader, which scales a source to cover a target rectangle and centers it.
 */
package com.dorsarix.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：按尺寸解码、读取拍摄方向、保存、裁成圆形
 */
public final class ImageUtil {

	private ImageUtil() {
	}

	/**
	 * 解码图片文件；options 给出宽高时按它缩小采样，解码结果不小于该宽高
	 */
	public static Bitmap decodeFile(String path, ImageOptions options, String tag) {
		BitmapFactory.Options opts = null;
		// A sample size is computed only when both target sizes are positive; otherwise opts stays
		// null and the file is decoded unchanged.
		if (options != null && options.getWidth() > 0 && options.getHeight() > 0) {
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, options.getWidth(), options.getHeight());
			opts.inJustDecodeBounds = false;
		}
		return ImageFactory.decodeFile(path, opts, tag);
	}

	/**
	 * 最大的 2 的幂采样率，使采样后的宽高仍不小于目标宽高
	 */
	static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sample = 1;
		// Doubles only while the next halving still meets both targets, e.g. 1000×800 for 300×300:
		// 500×400 passes, 250×200 fails, so the result is 2; a target larger than the source
		// leaves 1.
		while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * 照片的拍摄方向（0、90、180、270 度），读不到时为 0
	 */
	public static int getExifOrientation(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			// Any other orientation value, including the mirrored ones, matches no case and gives
			// 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 以 JPEG 保存到文件，覆盖原有文件
	 */
	public static void saveImage(Bitmap bitmap, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 居中裁成直径 2*radius 的圆形，外圈留 border 宽的白边
	 */
	public static Bitmap processCircleBitmap(Bitmap source, float radius, float border) {
		int size = (int) (radius * 2);
		Bitmap output = ImageFactory.createBitmap(size, size, Bitmap.Config.ARGB_8888, "ImageUtil.processCircleBitmap");
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (border > 0) {
			paint.setColor(0xffffffff);
			canvas.drawCircle(radius, radius, radius, paint);
		}
		// The image is drawn inside a rectangle inset by border, so the white circle drawn first
		// shows only as a ring of that width.
		RectF inner = new RectF(border, border, size - border, size - border);
		paint.setShader(createCropShader(source, inner));
		canvas.drawOval(inner, paint);
		return output;
	}

	/**
	 * 把图片居中裁切铺满 dst 的着色器
	 */
	static BitmapShader createCropShader(Bitmap source, RectF dst) {
		// The larger scale makes the image cover dst fully, e.g. 200×100 into 50×50 scales by 0.5
		// to 100×50 and is moved 25 left to center it, cropping both sides.
		float scale = Math.max(dst.width() / source.getWidth(), dst.height() / source.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(dst.left + (dst.width() - source.getWidth() * scale) / 2,
				dst.top + (dst.height() - source.getHeight() * scale) / 2);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		return shader;
	}
}
