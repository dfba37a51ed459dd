/*
 * Base page offering three picture flows, chosen through mStatus: a plain picture, a cover and a
 * portrait. getPicture records the status and shows a camera/gallery chooser, and the host must
 * route activity results into setForResult. For a cover or portrait, setForResult sends the image
 * through the crop activity; for a plain picture it resolves a file path directly. Each flow ends
 * in onGetPicture, onGetCover or onGetPortrait. updateCover and updatePortrait upload a file on a
 * background task and report through the success and failure hooks. mStatus and mTempPictureUri
 * are single slots, so only one flow can be pending at a time.
 */
package com.dorsarix.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.FileUtil;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ProgressDialog;

public class GetPicturePage2 extends WuliPage {

    private static final int STATUS_GET_COVER = 1;
    private static final int STATUS_GET_PORTRAIT = 2;
    private static final int STATUS_GET_PICTURE = 3;
    private int mStatus;

    /**
     * Request codes 3001 to 3003 lie outside the range used by GetPicturePage.
     */
    private static final int REQUEST_CAMERA = 3001;
    private static final int REQUEST_GALLERY = 3002;
    private static final int REQUEST_CROP = 3003;
    private Uri mTempPictureUri;

    /**
     * 获取图片
     */
    public void startGetPicture() {
        getPicture(STATUS_GET_PICTURE);
    }

    /**
     * 获取背景图
     */
    public void startGetCover() {
        getPicture(STATUS_GET_COVER);
    }

    /**
     * 获取头像图
     */
    public void startGetPortrait() {
        getPicture(STATUS_GET_PORTRAIT);
    }

    /**
     * 选择模式
     */
    private void getPicture(int status) {
        mStatus = status;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContxt());
        String f;
        // The status sets the dialog title and the name passed to createCameraOutputUri. It is
        // copied into the final file so the anonymous listener can use it.
        if (mStatus == STATUS_GET_COVER) {
            builder.setTitle("你想如何设置你的封面？");
            f = "cover";
        } else if (mStatus == STATUS_GET_PORTRAIT) {
            builder.setTitle("你想如何设置你的头像？");
            f = "portrait";
        } else {
            builder.setTitle("获取照片");
            f = "picture";
        }
        String[] strings = new String[]{"拍照", "选择照片"};
        final String file = f;
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (0 == which) {
                    startCameraForPhotoResult(file);
                } else {
                    startGallery();
                }
            }
        });
        builder.create().show();
    }

    /**
     * 启动图库
     */
    private void startGallery() {
        Intent localIntent = new Intent("android.intent.action.GET_CONTENT").setType("image/*").addCategory("android.intent.category.OPENABLE");
        getActivity().startActivityForResult(localIntent, REQUEST_GALLERY);
    }

    private void startCameraForPhotoResult(String f) {
        mTempPictureUri = SysUtil.createCameraOutputUri(f);
        // "output" is the key MediaStore.EXTRA_OUTPUT stands for, so the camera writes to
        // mTempPictureUri, and the result is read from that field.
        Intent localIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("output", mTempPictureUri);
        getActivity().startActivityForResult(localIntent, REQUEST_CAMERA);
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
        getActivity().startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Hooks for subclasses, each receiving a resolved file path; the defaults do nothing.
     */
    protected void onGetPicture(String imagePath) {
    }

    protected void onGetCover(String imagePath) {
    }

    protected void onGetPortrait(String imagePath) {
    }

    /**
     * Drops the reference only; the content behind the Uri is not removed here.
     */
    private void deleteTempUri() {
        if (mTempPictureUri != null) {
            mTempPictureUri = null;
        }
    }

    @Override
    public boolean setForResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                if (mTempPictureUri != null) {
                    String temp = mTempPictureUri.toString();
                    Log.d("ADA", temp);
                    // Cover and portrait captures go to crop. mTempPictureUri is switched to the
                    // new crop output so the crop result reads from it, and the capture Uri
                    // survives only in temp2. A cover is cropped to 640x730, a portrait to
                    // 100x100.
                    if (mStatus == STATUS_GET_COVER) {
                        Uri temp2 = mTempPictureUri;
                        mTempPictureUri = SysUtil.createCameraOutputUri("cover2");
                        startPhotoZoom(temp2, mTempPictureUri, 1, 1, 640, 730);
                    } else if (mStatus == STATUS_GET_PORTRAIT) {
                        Uri temp2 = mTempPictureUri;
                        mTempPictureUri = SysUtil.createCameraOutputUri("portrait2");
                        startPhotoZoom(temp2, mTempPictureUri, 1, 1, 100, 100);
                    } else {
                        // A plain picture needs no crop: the capture Uri is resolved to a path and
                        // passed straight to onGetPicture.
                        String imagePath = SysUtil.getRealPathFromURI(getContxt().getContentResolver(), mTempPictureUri);
                        deleteTempUri();
                        onGetPicture(imagePath);
                    }
                }
            } else {
                deleteTempUri();
            }
        } else if (requestCode == REQUEST_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                // Same dispatch as the camera branch, except the crop outputs are named "cover"
                // and "portrait". A plain picture is resolved from the gallery Uri and leaves
                // mTempPictureUri untouched.
                Uri temp2 = data.getData();
                String temp = temp2.toString();
                Log.d("ADA", temp);
                if (mStatus == STATUS_GET_COVER) {
                    mTempPictureUri = SysUtil.createCameraOutputUri("cover");
                    startPhotoZoom(temp2, mTempPictureUri, 1, 1, 640, 730);
                } else if (mStatus == STATUS_GET_PORTRAIT) {
                    mTempPictureUri = SysUtil.createCameraOutputUri("portrait");
                    startPhotoZoom(temp2, mTempPictureUri, 1, 1, 100, 100);
                } else {
                    String imagePath = SysUtil.getRealPathFromURI(getContxt().getContentResolver(), temp2);
                    onGetPicture(imagePath);
                }
            }
        } else if (requestCode == REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the cover and portrait branches start a crop, so a plain-picture status
                // never reaches a hook here.
                if (mTempPictureUri != null) {
                    String temp = mTempPictureUri.toString();
                    Log.d("ADA", temp);
                    String imagePath = SysUtil.getRealPathFromURI(getContxt().getContentResolver(), mTempPictureUri);
                    deleteTempUri();
                    if (mStatus == STATUS_GET_COVER) {
                        onGetCover(imagePath);
                    } else if (mStatus == STATUS_GET_PORTRAIT) {
                        onGetPortrait(imagePath);
                    }
                }
            } else {
                deleteTempUri();
            }
        }
        // Returns false for every request code.
        return false;
    }

    /**
     * 更新背景图
     */
    public void updateCover(String imagePath) {
        // what 0 selects the cover upload and what 1 the portrait upload, both in the task and in
        // its callbacks.
        new UpdateImageTask(0, imagePath).execute();
    }

    /**
     * 更新头像图
     */
    public void updatePortrait(String imagePath) {
        new UpdateImageTask(1, imagePath).execute();
    }

    /**
     * 更新背景图成功后回调
     */
    protected void onUpdateCoverSuccess() {
    }

    protected void onUpdatePortraitSuccess() {
    }

    /**
     * 更新失败后回调
     */
    protected void onUpdateCoverFaile(String message) {
    }

    protected void onUpdatePortraitFaile(String message) {
    }

    /**
     * Uploads one image file for the current user and reports through the cover or portrait hooks,
     * selected by what. The user id is captured when the task is built, and is 0 when no user is
     * signed in.
     */
    private class UpdateImageTask extends AsyncTask<Void, Void, NetworkResult> {
        private Dialog progress;
        private long userId;
        private String imagePath;
        private int what;

        UpdateImageTask(int what, String imagePath) {
            this.what = what;
            this.imagePath = imagePath;
            User user = WuliApplication.getInstance().getCurrentUser();
            this.userId = user == null ? 0 : user.getId();
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it
            // after the upload.
            if (progress == null) {
                progress = new ProgressDialog(getContxt());
                progress.setCancelable(false);
            }
            progress.show();
        }

        @Override
        protected NetworkResult doInBackground(Void... params) {
            // Reads the whole file into memory on the background thread before calling the network
            // layer.
            byte[] imageData = FileUtil.readBufferFromFile(imagePath);
            NetworkResult result;
            if (what == 0) {
                result = WuliNetwork.getInstance().updateCoverImage(userId, imageData, null);

            } else {
                result = WuliNetwork.getInstance().updateProfileImage(userId, imageData, null);
            }
            return result;
        }

        @Override
        protected void onPostExecute(NetworkResult result) {
            // On code "0" the result data is taken as the updated User and replaces the
            // application's current user before the success hook runs. Any other code passes the
            // server message to the failure hook. The dialog is dismissed on both paths, after the
            // hook.
            if ("0".equals(result.getCode())) {
                User user = (User) result.getData();
                WuliApplication.getInstance().setCurrentUser(user);
                if (what == 0) {
                    onUpdateCoverSuccess();
                } else {
                    onUpdatePortraitSuccess();
                }
            } else {
                if (what == 0) {
                    onUpdateCoverFaile(result.getMessage());
                } else if (what == 1) {
                    onUpdatePortraitFaile(result.getMessage());
                }
            }
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
        }
    }
}
