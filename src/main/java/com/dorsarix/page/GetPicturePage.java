/*
 * Base page that lets a subclass get a picture from the camera or the gallery, then downscale it,
 * rotate it upright and save it to a temp file. getPicture shows a two-item chooser, and each
 * choice starts an activity through mActivity with its own request code. The host activity must
 * pass results into setForResult, which hands the picture Uri to the onGetPicture hook. After a
 * crop result it normalises the image with setPicture and opens a filter screen picked by
 * mCurRequestCode, which the subclass sets beforehand. isfromCamrea and mTempPictureUri carry
 * state from each launch to its result.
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

public class GetPicturePage extends WuliPage {
    protected boolean isfromCamrea;
    protected static final int REQUEST_CAMERA = 11;
    /**
     * Codes are chained from 11: camera 11, gallery 12, crop 13, filter for word record 14, filter
     * for picture record 15. They must stay distinct from any other request code the host routes
     * here.
     */
    protected static final int REQUEST_GALLERY = REQUEST_CAMERA + 1;
    protected static final int REQUEST_CROP = REQUEST_GALLERY + 1;
    protected static final int REQUEST_FILTER_FOR_WORD_RECORD = REQUEST_CROP + 1;
    protected static final int REQUEST_FILTER_FOR_PICTURE_RECORD = REQUEST_FILTER_FOR_WORD_RECORD + 1;
    protected int mCurRequestCode;
    protected String mPictureUri;
    protected Uri mTempPictureUri;
    private final String IMAGE_UNSPECIFIED = "image/*";
    private int mPictureOrientation = 0;

    // 选择模式
    public void getPicture() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("请选择照片");
        String[] strings = new String[]{"拍照", "选择照片"};
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the item index: 0 opens the camera, 1 the gallery. Dismissing the
                // dialog starts neither.
                if (0 == which) {
                    getPictureFromCamera();
                } else if (1 == which) {
                    getPictureFromGallery();
                }
            }
        });
        builder.create().show();
    }

    // 从相册获取照片
    protected void getPictureFromGallery() {
        isfromCamrea = false;
        // GET_CONTENT with the OPENABLE category limits the picker to items that can be opened as
        // a stream.
        Intent localIntent = new Intent("android.intent.action.GET_CONTENT").setType(IMAGE_UNSPECIFIED).addCategory("android.intent.category.OPENABLE");
        mActivity.startActivityForResult(localIntent, REQUEST_GALLERY);
    }

    // 从相机获取照片
    protected void getPictureFromCamera() {
        isfromCamrea = true;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", true);
        // The camera writes the full image to this Uri, and the result is later read from the
        // field rather than from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPictureUri = SysUtil.createCameraOutputUri("temp.jpg"));
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Hook for subclasses; it receives the camera output Uri or the Uri returned by the gallery.
     * The default does nothing.
     */
    protected void onGetPicture(Uri uri) {
    }

    @Override
    public boolean setForResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA) {// 拍照回调
            if (resultCode == Activity.RESULT_OK) {
                onGetPicture(mTempPictureUri);
            } else if (mTempPictureUri != null) {
                // On a cancelled capture, the output entry created before launch is removed, and
                // the field is cleared so no later step uses it.
                mActivity.getContentResolver().delete(mTempPictureUri, null, null);
                mTempPictureUri = null;
            }
        } else if (requestCode == REQUEST_GALLERY) {// 相册回调
            if (resultCode == Activity.RESULT_OK) {
                // The gallery Uri is kept in mTempPictureUri so that a later crop result can
                // resolve it to a path and delete it.
                mTempPictureUri = data.getData();
                onGetPicture(mTempPictureUri);
            }
        } else if (requestCode == REQUEST_CROP) {// 裁切回调
            if (resultCode == Activity.RESULT_OK) {
                // Resolves the cropped Uri to a file path and normalises it with setPicture, which
                // replaces mPictureUri with the temp file path. It then deletes the Uri's entry.
                // The filter screen receives the final path and the camera flag, and its result
                // returns under mCurRequestCode. The picture-record code selects one screen; any
                // other value selects the other.
                mPictureUri = SysUtil.getRealPathFromURI(mActivity.getContentResolver(), mTempPictureUri);
                setPicture(mPictureUri);
                mActivity.getContentResolver().delete(mTempPictureUri, null, null);
                Intent intent;
                if (mCurRequestCode == REQUEST_FILTER_FOR_PICTURE_RECORD) {
                    intent = WuliApplication.getInstance().switchActivity(14);
                } else {
                    intent = WuliApplication.getInstance().switchActivity(13);
                }
                Bundle bundle = new Bundle();
                bundle.putString("pictureUri", mPictureUri);
                bundle.putBoolean("from_camera", isfromCamrea);
                intent.putExtras(bundle);
                mActivity.startActivityForResult(intent, mCurRequestCode);
            }
        } else if (requestCode == mCurRequestCode) {
        }
        // Returns true for every request code, including codes this page did not start.
        return true;
    }

    // 裁切相片
    private void startPhotoZoom(Uri uri, Uri output, int outputX, int outputY, int width, int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        mActivity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Decodes only the bounds first, samples the image down and scales it to an exact target,
     * saves it to a temp file, then rotates it by the EXIF orientation and saves it again. If
     * decoding fails or no temp file can be made, mPictureUri stays the original path.
     */
    protected void setPicture(String path) {
        // 获取照片方向
        String uri = path;

        int orientation = ImageUtil.getExifOrientation(uri);

        String tmpPath = null;
        Bitmap bitmap = null;
        int maxPixels = 640 * 960;
        int desWidth = 0;
        int desHeight = 0;
        try {
            // 取得图片宽度
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = 1;
            BitmapFactory.decodeFile(uri, opts);
            desWidth = opts.outWidth;
            desHeight = opts.outHeight;
            // The target keeps the aspect ratio with an area close to maxPixels. For 3000x4000:
            // rate 1.333, rateWidth sqrt(614400/1.333)=678.8, rateHeight 905.1, xRate and yRate
            // both floor(4.42)=4, so inSampleSize is 4 and the target is 679x905. Images within
            // maxPixels keep their own size, are decoded whole and are not scaled.
            if (desWidth * desHeight > maxPixels) {
                double rate = (double) desHeight / desWidth;
                double rateWidth = Math.sqrt(maxPixels / rate);
                double rateHeight = rateWidth * rate;
                int xRate = Math.max((int) ((double) desWidth / rateWidth), 1);
                int yRate = Math.max((int) ((double) desHeight / rateHeight), 1);
                opts.inSampleSize = Math.min(xRate, yRate);
                desWidth = (int) (0.5 + rateWidth); // 四舍五入
                desHeight = (int) (0.5 + rateHeight);
            }
            opts.inJustDecodeBounds = false;
            bitmap = ImageFactory.decodeFile(uri, opts, "Publish.getPicture");
        } catch (Throwable e) {
        }

        try {
            // The do/while(false) block lets a missing bitmap or temp file break straight to the
            // recycle step.
            do {
                if (bitmap == null) {
                    break;
                }

                if (bitmap.getWidth() != desWidth || bitmap.getHeight() != desHeight) {
                    // 缩放到目标尺寸
                    Bitmap desBitmap = Bitmap.createScaledBitmap(bitmap, desWidth, desHeight, true);
                    // createScaledBitmap can return the same instance when no scaling is needed,
                    // so the source is recycled only when a new bitmap was made.
                    if (bitmap != desBitmap) {
                        ImageFactory.recycle(bitmap);
                        bitmap = null;
                    }
                    bitmap = desBitmap;
                }

                try {
                    tmpPath = SysUtil.createTempFile("publish_pic");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (tmpPath == null) {
                    break;
                }

                // 存入临时文件
                ImageUtil.saveImage(bitmap, tmpPath);
                // 如果需要旋转照片，则旋转后再次保存
                if (orientation == 90 || orientation == 180 || orientation == 270) {
                    boolean swap = orientation == 90 || orientation == 270;
                    int canvasWidth = swap ? desHeight : desWidth;
                    int canvasHeight = swap ? desWidth : desHeight;
                    float rotatePivotX = canvasWidth / 2.0f;
                    float rotatePivotY = canvasHeight / 2.0f;
                    Matrix matrix = new Matrix();
                    matrix.setTranslate((canvasWidth - desWidth) / 2.0f, (canvasHeight - desHeight) / 2.0f);
                    matrix.postRotate(orientation, rotatePivotX, rotatePivotY);
                    try {
                        Bitmap canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(canvasBitmap);
                        canvas.drawBitmap(bitmap, matrix, null);
                        bitmap.recycle();
                        // Overwrites the first save at the same path. If the rotation throws, the
                        // file keeps the unrotated image.
                        ImageUtil.saveImage(canvasBitmap, tmpPath);
                    } catch (Throwable e) {
                    }
                }
                // uri moves to the temp file only after at least one save to it has been
                // attempted.
                uri = tmpPath;
            } while (false);

            if (bitmap != null) {
                ImageFactory.recycle(bitmap);
                bitmap = null;
            }
        } catch (Throwable e) {
        }
        mPictureUri = uri;
        // Records the EXIF orientation of whichever file mPictureUri finally names.
        mPictureOrientation = ImageUtil.getExifOrientation(mPictureUri);
    }
}
