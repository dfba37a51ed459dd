/*
 * Lets a subclass obtain a picture from the camera or the gallery and then normalise it.
 * getPicture launches one of the two sources, and onActivityResult hands the resulting Uri to the
 * overridable onGetPicture. setPicture takes a file path, downsamples the image to about 640×960
 * pixels and rotates it upright from its EXIF orientation. It then saves the result to a temp file
 * and stores the final path in mPictureUri.
 */
package com.dorsarix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageUtil;
import com.dorsarix.util.SysUtil;

import java.io.IOException;

public class GetPictureActivity extends WuliActivity {
	private final String IMAGE_UNSPECIFIED = "image/*";

	protected static final int REQUEST_CAMERA = 11;
	protected static final int REQUEST_GALLERY = 12;
	protected static final int REQUEST_CROP = 13;
	protected static final int REQUEST_FILTER = 14;

	protected Uri mTempPictureUri;
	protected String mPictureUri;
	/**
	 * Set at the end of setPicture from the EXIF data of the file that mPictureUri finally names.
	 */
	private int mPictureOrientation = 0;

	/**
	 * Set before each launch so that a subclass can tell in onGetPicture which source produced the
	 * Uri.
	 */
	protected boolean isfromCamera;

	public void getPicture() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择照片");
		// Dialog item 0 opens the camera and item 1 opens the gallery; no other index does
		// anything.
		builder.setItems(new String[] { "拍照", "选择照片" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0/* 拍照 */) {
					getPictureFromCamera();
				} else if (which == 1/* 相册 */) {
					getPictureFromGallery();
				}
			}
		});
		builder.create().show();
	}

	public void getPicture(boolean fromGallery) {
		if (fromGallery) {
			getPictureFromGallery();
		} else {
			getPictureFromCamera();
		}
	}

	private void getPictureFromGallery() {
		isfromCamera = false;
		Intent localIntent = new Intent("android.intent.action.GET_CONTENT").setType(IMAGE_UNSPECIFIED)
				.addCategory("android.intent.category.OPENABLE");
		startActivityForResult(localIntent, REQUEST_GALLERY);
	}

	private void getPictureFromCamera() {
		isfromCamera = true;
		Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		localIntent.putExtra("return-data", true);
		// The camera writes into this Uri, and onActivityResult reads it back because the result
		// intent is not used for camera captures.
		mTempPictureUri = SysUtil.createCameraOutputUri("temp.jpg");
		localIntent.putExtra("output", mTempPictureUri);
		startActivityForResult(localIntent, REQUEST_CAMERA);
	}
	
	protected void onGetPicture(Uri pictureUri) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mTempPictureUri", mTempPictureUri);
		outState.putBoolean("isfromCamera", isfromCamera);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mTempPictureUri = savedInstanceState.getParcelable("mTempPictureUri");
		isfromCamera = savedInstanceState.getBoolean("isfromCamera");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CAMERA) {
			if (resultCode == RESULT_OK) {
				// On success the Uri is handed on before the field is cleared, so onGetPicture
				// must take what it needs during the call.
				onGetPicture(mTempPictureUri);
			} else {
				if (mTempPictureUri != null) {
					// A cancelled or failed capture deletes the prepared output entry so that no
					// empty temp image is left behind.
					getContentResolver().delete(mTempPictureUri, null, null);
					mTempPictureUri = null;
				}
			}
			mTempPictureUri = null;
		} else if (requestCode == REQUEST_GALLERY) {
			if (resultCode == RESULT_OK) {
				onGetPicture(intent.getData());
			}
		} else if (requestCode == REQUEST_FILTER) {

		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@SuppressWarnings("unused")
	private void startPhotoZoom(Uri uri, Uri outputUri,int scalex,int scaley,int width,
			int height) {
		// Requests a crop whose aspect ratio and output size are both width×height, writes it to
		// outputUri and returns under REQUEST_CROP.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("noFaceDetection", true);

		intent.putExtra("scale", true);

		intent.putExtra("output", outputUri);
		startActivityForResult(intent, REQUEST_CROP);
	}
	
	protected void setPicture(String pictureUri){
		// The orientation is read from the source file before any re-encoding, since it drives the
		// rotation step below.
		int orientation = ImageUtil.getExifOrientation(pictureUri);
		int width = 0, height = 0;
		Bitmap bitmap = null;

		// clac sampleSize
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			opt.inSampleSize = 1;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are decoded.
			BitmapFactory.decodeFile(pictureUri, opt);
			width = opt.outWidth;
			height = opt.outHeight;

			int MAX_PIXELS = 640 * 960;

			// Worked example for 1280×1920: 2,457,600 pixels is over the 614,400 budget, so
			// scaleFactor = 1.5 and w = sqrt(614400 / 1.5) = 640, h = 960. Both sample ratios are
			// 2, so inSampleSize = 2 and the target size becomes 640×960, which keeps the aspect
			// ratio. Images within the budget keep their size and sample 1.
			if (width * height > MAX_PIXELS) {
				double scaleFactor = (double) height / width;
				double w = Math.sqrt(MAX_PIXELS / scaleFactor);
				double h = w * scaleFactor;

				int sampleX = Math.max((int) (width / w), 1);
				int sampleY = Math.max((int) (height / h), 1);

				opt.inSampleSize = Math.min(sampleX, sampleY);
				width = (int) (0.5 + w);
				height = (int) (0.5 + h);
			}
			opt.inJustDecodeBounds = false;

			bitmap = ImageFactory.decodeFile(pictureUri, opt, "Publish.getPicture");
		} catch (Throwable e) {
		}

		if (bitmap != null) {

			try {
				// inSampleSize only divides by whole numbers, so the decoded bitmap can still
				// differ from the computed target and is scaled to exactly width×height.
				if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
					Bitmap nb = Bitmap.createScaledBitmap(bitmap, width, height, true);
					if (bitmap != nb) {
						ImageFactory.recycle(bitmap);
					}
					bitmap = nb;
				}

				String filename = null;
				try {
					filename = SysUtil.createTempFile("publish_pic");
				} catch (IOException io) {
					io.printStackTrace();
				}
				// If no temp file could be created, nothing is saved and the original path is
				// kept.
				if (filename != null) {
					ImageUtil.saveImage(bitmap, filename);
					if (orientation == 90 || orientation == 180 || orientation == 270) {
						int nw = width, nh = height;
						// For 90 and 270 degrees the output canvas swaps its sides. For example,
						// 640×960 becomes 960×640.
						if (orientation == 90 || orientation == 270) {
							nw = height;
							nh = width;
						}
						float cx = nw / 2.0f, cy = nh / 2.0f;

						Matrix matrix = new Matrix();
						// The translation centres the source on the new canvas, here by (160,
						// −160), and the rotation then turns it about that centre, so the picture
						// fills the swapped canvas exactly.
						matrix.setTranslate((nw - width) / 2.0f, (nh - height) / 2.0f);
						matrix.postRotate(orientation, cx, cy);

						try {
							Bitmap temp = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(temp);
							canvas.drawBitmap(bitmap, matrix, null);
							bitmap.recycle();
							// The rotated copy overwrites the unrotated file saved just above, so
							// on success the file holds the upright image.
							ImageUtil.saveImage(temp, filename);
						} catch (Throwable t) {
						}
					}
					pictureUri = filename;
				}

				if (bitmap != null) {
					ImageFactory.recycle(bitmap);
				}
			} catch (Throwable t) {
			}
		}
		mPictureUri = pictureUri;
		mPictureOrientation = ImageUtil.getExifOrientation(mPictureUri);

	}
}
