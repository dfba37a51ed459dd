/*
 * Lets the user pick a photo from the camera or the gallery, then downscales it, rotates it
 * upright from its Exif orientation and saves a copy as a temp file for the next screen.
 * getPicture starts a camera or gallery request. setForResult routes each result by request code
 * to the onGetPicture hooks, which do nothing unless overridden. After a crop result it also runs
 * setPicture and opens a filter screen. mTempPictureUri, isfromCamrea and mCurRequestCode carry
 * state between a request and its result.
 */
package com.dorsarix.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dorsarix.WuliApplication;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageUtil;
import com.dorsarix.util.SysUtil;

import java.io.IOException;

public class GetPicturePage3 extends WuliPage {

    /**
     * Request codes let setForResult tell the results apart. The two filter codes are never sent
     * here directly; they are used through mCurRequestCode.
     */
    protected static final int REQUEST_CAMERA = 2000;
    protected static final int REQUEST_GALLERY = 2001;
    protected static final int REQUEST_CROP = 2002;
    protected static final int REQUEST_FILTER_FOR_WORD_RECORD = 2003;
    protected static final int REQUEST_FILTER_FOR_PICTURE_RECORD = 2004;
    
    /**
     * Holds the camera output URI or the gallery's chosen URI from the start of a request until
     * its result is handled.
     */
    protected Uri mTempPictureUri;
    private final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Despite the name, this is a file path after setPicture. It stays the original path when
     * processing fails.
     */
    protected String mPictureUri;

    /**
     * Chooses which filter screen the crop result opens, and is also the request code that screen
     * replies with. It should hold one of the two filter codes.
     */
    protected int mCurRequestCode;

    private int mPictureOrientation = 0;
    protected boolean isfromCamrea;

    /**
     * Item 0 launches the camera and item 1 the gallery. Each path sets isfromCamrea before
     * starting its activity.
     */
    public void getPicture() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("请选择照片");

        String[] items = {
                "拍照", "选择照片"
        };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    getPictureFromCamera();
                } else if (which == 1) {
                    getPictureFromGallery();
                }
            }
        });
        builder.create().show();
    }

    private void getPictureFromGallery() {
        isfromCamrea = false;
        // The result comes back to setForResult under REQUEST_GALLERY, with the chosen image in
        // data.getData().
        Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT).setType(IMAGE_UNSPECIFIED)
                .addCategory(Intent.CATEGORY_OPENABLE);
        mActivity.startActivityForResult(openAlbumIntent, REQUEST_GALLERY);
    }

    private void getPictureFromCamera() {
        isfromCamrea = true;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", true);
        // The camera writes the full image to this URI. It is kept in the field so it can be
        // passed on if the shot succeeds or deleted if it is cancelled.
        mTempPictureUri = SysUtil.createCameraOutputUri("temp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPictureUri);
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Hook with an empty default body, called only after the filter screen returns RESULT_OK.
     */
    protected void onGetPicture() {
    }

    /**
     * Hook with an empty default body, called with the camera or gallery URI on RESULT_OK.
     */
    protected void onGetPicture(Uri uri) {
    }

    @Override
    public boolean setForResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                onGetPicture(mTempPictureUri);
            } else {
                // A cancelled shot still left an entry at mTempPictureUri, so it is removed here.
                if (mTempPictureUri != null) {
                    // 删除这次没用到的Uri
                    mActivity.getContentResolver().delete(mTempPictureUri, null, null);
                    mTempPictureUri = null;
                }
            }
        } else if (requestCode == REQUEST_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                mTempPictureUri = data.getData();
                onGetPicture(mTempPictureUri);
            }
        } else if (requestCode == REQUEST_CROP) {
             if (resultCode == Activity.RESULT_OK) {
                // Converts the URI to a file path, processes the image, deletes the temp URI and
                // forwards the new path with the source flag. Using mCurRequestCode as the request
                // code makes the filter screen's reply land in the last branch.
                mPictureUri = SysUtil.getRealPathFromURI(mActivity.getContentResolver(), mTempPictureUri);
            	setPicture(mPictureUri);
                // 删除临时Uri
                mActivity.getContentResolver().delete(mTempPictureUri, null, null);
                Intent intent;
                if(mCurRequestCode == REQUEST_FILTER_FOR_PICTURE_RECORD){
                    intent = WuliApplication.getInstance().switchActivity(14);
                }else{
                    intent = WuliApplication.getInstance().switchActivity(13);
                }
                Bundle bundle = new Bundle();
            	bundle.putString("pictureUri", mPictureUri);
            	bundle.putBoolean("from_camera", isfromCamrea);
            	intent.putExtras(bundle);
            	mActivity.startActivityForResult(intent, mCurRequestCode);
            }
        }else if (requestCode == mCurRequestCode){
            if (resultCode == Activity.RESULT_OK){
                onGetPicture();
            }
        }
        return false;
    }

    /**
     * Crop output is written to outUri, and the result arrives as REQUEST_CROP.
     */
    private void startPhotoZoom(Uri uri, Uri outUri, int aspectX, int aspectY, int outputX, int outputY) {  
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
    	intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("noFaceDetection", true);
    	intent.putExtra("scale", true);
        intent.putExtra("output", outUri);
        mActivity.startActivityForResult(intent, REQUEST_CROP);
    } 
      
    /**
     * First reads only the bounds, then decodes with a sample size, rescales to an exact target,
     * saves, and redraws rotated when Exif says 90, 180 or 270.
     */
    protected void setPicture(String pictureUri) {
        // 获取Exif中的旋转数据。
        int orientation = ImageUtil.getExifOrientation(pictureUri);
        Bitmap bitmap = null;
        int outputX = 0, outputY = 0;
        try {
            // 通过文件获取图片的原始宽高
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFile(pictureUri, options);
            outputX = options.outWidth;
            outputY = options.outHeight;
            // Example: a 2000x1500 image exceeds the limit and has ratio 0.75. That gives
            // scaledWidth = sqrt(819200) ≈ 905.1 and scaledHeight ≈ 678.8. Both sample sizes come
            // out as 2, so the image decodes near 1000x750 and the target becomes 905x679.
            final int sizeLimit = 614400;
            // 根据图片大小调整显示比例
            if (outputX * outputY > sizeLimit) {
                double ratio = (double) outputY / (double) outputX;
                double scaledWidth = Math.sqrt(sizeLimit / ratio);
                double scaledHeight = scaledWidth * ratio;

                int widthSampleSize = Math
                        .max(((int) ((double) options.outWidth / scaledWidth)), 1);
                int heightSampleSize = Math
                        .max(((int) ((double) options.outHeight / scaledHeight)), 1);
                // Each sample size is floor(original / target), so the smaller one keeps the
                // decoded bitmap at least as big as the target in both dimensions.
                // createScaledBitmap then only ever shrinks it.
                options.inSampleSize = Math.min(widthSampleSize, heightSampleSize);
                outputX = (int) (0.5 + scaledWidth);
                outputY = (int) (0.5 + scaledHeight);

            }
            options.inJustDecodeBounds = false;
            // 根据新的缩放规则，真正开始读取图片。
            bitmap = ImageFactory.decodeFile(pictureUri, options, "Publish.getPicture");
        } catch (Throwable e) {
        }
        // 再次修正图片的大小。
        if (bitmap != null) {
            try {
                Bitmap newBitmap = bitmap;
                if (newBitmap.getWidth() != outputX || newBitmap.getHeight() != outputY) {
                    // 根据大小参数，真正生成一张新的图片。
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, outputX, outputY, true);
                    if (bitmap != newBitmap) {
                        ImageFactory.recycle(bitmap);
                    }
                    bitmap = newBitmap;
                }
                String path = null;
                try {
                	// If the temp file cannot be created, nothing is saved and pictureUri keeps
                	// the source path.
                	path = SysUtil.createTempFile("publish_pic");
				} catch (IOException e) {
					e.printStackTrace();
				}
                if (path != null) {
                    ImageUtil.saveImage(newBitmap, path);
                    pictureUri = path;
                    // 根据Exif规则，调整图片的旋转角度
                    if (orientation == 90 || orientation == 180 || orientation == 270) {
                        int newBitmapW, newBitmapH;
                        if (orientation == 90 || orientation == 270) {
                            newBitmapW = outputY;
                            newBitmapH = outputX;
                        } else {
                            newBitmapW = outputX;
                            newBitmapH = outputY;
                        }
                        float px = ((float) newBitmapW) / 2;
                        float py = ((float) newBitmapH) / 2;
                        Matrix matrix = new Matrix();
                        matrix.setTranslate((newBitmapW - outputX) / 2f, (newBitmapH - outputY) / 2f);
                        matrix.postRotate(orientation, px, py);
                        try {
                            newBitmap = Bitmap.createBitmap(newBitmapW, newBitmapH,
                                    Bitmap.Config.ARGB_8888);
                            final Canvas canvas = new Canvas(newBitmap);
                            canvas.drawBitmap(bitmap, matrix, null);
                            bitmap.recycle();
                            // 如果图片旋转了的话，只需要重新保存就好了
                            ImageUtil.saveImage(newBitmap, path);
                        } catch (Throwable t) {
                        }
                    }
                }
                if (bitmap != null) {
                    ImageFactory.recycle(bitmap);
                }
            } catch (Throwable e) {
            }
        }
        // The orientation is read again from whichever path was finally kept.
        mPictureUri = pictureUri;
        mPictureOrientation = ImageUtil.getExifOrientation(mPictureUri);
    }
}
