/*
 * Groups small system helpers: short toasts, choosing the app's storage directory, creating temp
 * files under it, and mapping image URIs to and from the media store. getAppStoragePath builds on
 * getExternalStoragePath, and createTempFile builds on getAppStoragePath, so temp files follow the
 * same external-or-internal choice.
 */
package com.dorsarix.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dorsarix.WuliApplication;

import java.io.File;
import java.io.IOException;

/**
 * 系统工具：提示、存储目录、临时文件和图片地址
 */
public class SysUtil {

	public static void alert(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void alert(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 外部存储（SD 卡）的根目录；未挂载时为 null
	 */
	public static String getExternalStoragePath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}

	/**
	 * 应用的存储目录：外部存储上以应用名命名的目录（媒体缓存也在其中）；外部存储未挂载时为应用的内部目录
	 */
	public static String getAppStoragePath() {
		Context context = WuliApplication.getInstance();
		String external = getExternalStoragePath();
		if (external != null) {
			// The directory name is the application's label string, so changing the label moves
			// the storage directory.
			return external + "/"
					+ context.getResources().getString(context.getApplicationInfo().labelRes);
		}
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * 在应用存储目录的 temp 下建一个新的临时文件
	 * 
	 * @return 文件路径
	 */
	public static String createTempFile(String prefix) throws IOException {
		File dir = new File(getAppStoragePath(), "temp");
		// The result of mkdirs is ignored; if the directory cannot be made, File.createTempFile
		// throws the IOException.
		dir.mkdirs();
		// A null suffix makes createTempFile use ".tmp", and its generated middle part keeps names
		// unique within the directory.
		return File.createTempFile(prefix, null, dir).getAbsolutePath();
	}

	/**
	 * 在媒体库中新建一条图片，作为相机拍照的输出地址
	 */
	public static Uri createCameraOutputUri(String name) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Returns the URI of the new, still empty media entry; the camera app writes the picture
		// into it.
		return WuliApplication.getInstance().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * 图片地址对应的文件路径：file 地址直接取路径，媒体库地址查其文件路径；查不到时为 null
	 */
	public static String getRealPathFromURI(ContentResolver resolver, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Content URIs are queried for the DATA column, which holds the file path of a media store
		// row.
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
				null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			return null;
		} finally {
			// The finally block closes the cursor on both the found and not-found returns.
			cursor.close();
		}
	}
}
