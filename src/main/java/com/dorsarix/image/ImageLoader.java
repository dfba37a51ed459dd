/*
 * Loads images for screens on three background daemon threads that the first request starts.
 * asyncLoadImage queues one request per activity, URL and shape, merging later callers into it;
 * next hands workers requests from the global queue first and then from the current activity, and
 * waits when both are empty. load looks for a processed copy, then the original file, and
 * downloads through the IMAGELOADERPRIVATE proxy only when neither exists, then calls every
 * listener outside the lock. The queues, mWorking and mCurrentActivity are guarded by the loader's
 * monitor, and setCurrentActivity, pause and the cancel methods steer which queue is served.
 */
package com.dorsarix.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorsarix.WuliApplication;
import com.dorsarix.cache.FileCache;
import com.dorsarix.http.HttpMsg;
import com.dorsarix.http.SynchHttpProxy;
import com.dorsarix.util.LogUtil;
import com.dorsarix.util.MD5;
import com.dorsarix.util.SysUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片异步加载器：按活动排队下载图片，原图与处理后的图片都缓存在存储卡上
 */
public class ImageLoader {

	/**
	 * 图片监听器
	 */
	public static interface ImageLoaderListener {

		/**
		 * 得到图片
		 * 
		 * @param activity		活动名称
		 * @param url			图片地址
		 * @param bmp			图片，归监听器所有
		 * @param tag			Tag
		 * @param needToProcess	图片尚未经过处理
		 */
		void onSuccess(String activity, String url, Bitmap bmp, Object tag, boolean needToProcess);

		/**
		 * 原图已下载到缓存文件
		 * 
		 * @param activity	活动名称
		 * @param url		图片地址
		 * @param filename	缓存文件
		 * @param tag		Tag
		 */
		void onSuccess(String activity, String url, String filename, Object tag);

		void onError(String activity, String url, Object tag);

		void onCancel(String activity, String url, Object tag);
	}

	public static final String TAG = "ImageLoader";

	/**
	 * 下载所用 SynchHttpProxy 实例的键
	 */
	public static final String IMAGELOADERPRIVATE = "IMAGELOADERPRIVATE";

	/**
	 * 不带活动的请求所属的活动，总是先于当前活动的请求被处理
	 */
	public static final String GLOBAL_ACTIVITY = "global";

	private static final int THREAD_COUNT = 3;

	/**
	 * 图片文件缓存：存储卡不可用时 path 为 null，一切读写都落空
	 */
	public static class ImageFileCache {

		private FileCache fileCache;

		public String path;

		private ImageFileCache() {
			// When external storage is unavailable, path stays null and fileCache is never
			// created, which is why every reading or writing method checks path first.
			String originalPath = SysUtil.getExternalStoragePath();
			if (originalPath != null) {
				path = originalPath + "/"
						+ WuliApplication.getInstance().getResources().getString(WuliApplication.getInstance().getApplicationInfo().labelRes) + "/imageCache/";
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				fileCache = new FileCache(path);
			}
		}

		/**
		 * 保存原图数据
		 */
		public synchronized void set(String url, byte[] data) {
			write(fileName(url, null), data);
		}

		/**
		 * 从缓存文件解码原图，没有缓存时返回 null
		 */
		public Bitmap getImage(String url, String tag) {
			File f = getImageFile(url, null);
			if (f == null) {
				return null;
			}
			return ImageFactory.decodeFile(f.getAbsolutePath(), tag);
		}

		/**
		 * 缓存中的文件，不存在时返回 null
		 * 
		 * @param shape	处理后图片的形状，原图为 null
		 */
		public synchronized File getImageFile(String url, String shape) {
			if (path == null) {
				return null;
			}
			String name = fileName(url, shape);
			File f = new File(path + name);
			if (!f.exists()) {
				return null;
			}
			fileCache.putFile(name);
			return f;
		}

		synchronized void setProcessedImage(String url, String shape, Bitmap image, Bitmap.CompressFormat format) {
			if (path == null) {
				return;
			}
			String name = fileName(url, shape);
			try {
				FileOutputStream fos = new FileOutputStream(path + name);
				image.compress(format, 100, fos);
				fos.close();
				fileCache.putFile(name);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void write(String name, byte[] data) {
			if (path == null) {
				return;
			}
			File f = new File(path + name);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				fos.write(data);
				fos.close();
				// Cleared after a successful close so the catch block only closes a stream whose
				// write or close failed, never one already closed.
				fos = null;
				fileCache.putFile(name);
			} catch (IOException e) {
				e.printStackTrace();
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ignored) {
					}
				}
				// Removes the partial file so a failed write never leaves a truncated image that
				// getImageFile would later report as cached.
				f.delete();
			}
		}

		private String fileName(String url, String shape) {
			// Originals hash the URL alone and processed copies hash URL + "#" + shape, so one URL
			// can have one original file plus one file per shape.
			return shape == null ? MD5.Md5(url) : MD5.Md5(url + "#" + shape);
		}
	}

	private static final ImageLoader mInstance = new ImageLoader();

	/**
	 * 各活动排队中的请求，同一地址同一形状只有一个请求
	 */
	private Map<String, List<ImageRequest>> mRequests = new HashMap<String, List<ImageRequest>>();

	/**
	 * 正在下载的请求
	 */
	private List<ImageRequest> mWorking = new ArrayList<ImageRequest>();

	/**
	 * Activity whose queue workers serve after the global one; pause sets it to null, and then
	 * only global requests are taken.
	 */
	private String mCurrentActivity;

	private ImageFileCache mImageCache;

	private boolean mStarted = false;

	private ImageLoader() {
		mImageCache = new ImageFileCache();
	}

	public static ImageLoader getInstance() {
		return mInstance;
	}

	public ImageFileCache getImageCache() {
		return mImageCache;
	}

	/**
	 * 设置当前活动，它排队的请求开始处理
	 */
	public synchronized void setCurrentActivity(String activity) {
		if (activity != null) {
			mCurrentActivity = activity;
			notifyAll();
		}
	}

	/**
	 * 暂停活动：它的请求留在队列里，直到它再次成为当前活动
	 */
	public synchronized void pause(String activity) {
		if (mCurrentActivity != null && mCurrentActivity.equals(activity)) {
			mCurrentActivity = null;
		}
	}

	/**
	 * 取消活动的全部请求
	 */
	public void cancel(String activity) {
		List<TagObject> canceled = new ArrayList<TagObject>();
		// Listeners are collected under the lock but told of the cancel only after it is released,
		// so onCancel callbacks run without the loader's monitor held.
		synchronized (this) {
			List<ImageRequest> requests = mRequests.remove(activity);
			if (requests != null) {
				for (ImageRequest r : requests) {
					canceled.addAll(r.objs);
				}
			}
			// Requests already downloading stay in mWorking and finish, but their listener list is
			// emptied so load finds no one left to notify.
			for (ImageRequest r : mWorking) {
				if (r.activity.equals(activity)) {
					canceled.addAll(r.objs);
					r.objs.clear();
				}
			}
		}
		for (TagObject obj : canceled) {
			obj.cancel();
		}
	}

	/**
	 * 取消一个监听器对某地址的请求
	 */
	public void cancel(String activity, String url, ImageLoaderListener listener) {
		if (activity == null || url == null || listener == null) {
			return;
		}
		TagObject canceled = null;
		synchronized (this) {
			List<ImageRequest> requests = mRequests.get(activity);
			// Searches downloading requests first, then this activity's queue; only the first
			// matching listener entry is removed, and a queued request left with no listeners is
			// dropped so no worker fetches it.
			List<ImageRequest> all = new ArrayList<ImageRequest>(mWorking);
			if (requests != null) {
				all.addAll(requests);
			}
			for (ImageRequest r : all) {
				if (r.activity.equals(activity) && r.url.equals(url)) {
					canceled = r.removeListener(listener);
					if (canceled != null) {
						if (r.objs.isEmpty() && requests != null) {
							requests.remove(r);
						}
						break;
					}
				}
			}
		}
		if (canceled != null) {
			canceled.cancel();
		}
	}

	public void asyncLoadImage(String url, ImageLoaderListener listener, ImageOptions options) {
		asyncLoadImage(GLOBAL_ACTIVITY, url, listener, options);
	}

	/**
	 * 加载图片：有处理后的缓存时直接给出图片，否则给出原图文件（没有文件缓存时给出原图）；options 同时作为 Tag 回传
	 */
	public synchronized void asyncLoadImage(String activity, String url, ImageLoaderListener listener, ImageOptions options) {
		if (url == null || activity == null || listener == null) {
			throw new RuntimeException();
		}
		String shape = options == null ? null : options.getShape();
		List<ImageRequest> requests = mRequests.get(activity);
		if (requests == null) {
			requests = new ArrayList<ImageRequest>();
			mRequests.put(activity, requests);
		}
		ImageRequest request = null;
		for (ImageRequest r : requests) {
			// Requests match only on the same URL and the same shape, with two null shapes
			// counting as equal, so one image asked for in different shapes becomes separate
			// requests.
			if (url.equals(r.url) && (shape == null ? r.shape == null : shape.equals(r.shape))) {
				request = r;
				break;
			}
		}
		if (request == null) {
			request = new ImageRequest(activity, url, options);
			requests.add(request);
		}
		TagObject obj = new TagObject();
		obj.request = request;
		obj.listener = listener;
		obj.tag = options;
		request.objs.add(obj);
		if (!mStarted) {
			mStarted = true;
			for (int i = 0; i < THREAD_COUNT; i++) {
				Thread thread = new Thread(mWork, TAG + i);
				thread.setDaemon(true);
				thread.start();
			}
		}
		notifyAll();
	}

	/**
	 * 保存处理后的图片，下次同一地址同一形状的请求直接使用
	 * 
	 * @param format	压缩格式，null 为 PNG（保留透明的圆角）
	 */
	public void saveProcessedImage(String url, Bitmap image, String shape, Bitmap.CompressFormat format) {
		if (url == null || image == null || image.isRecycled()) {
			return;
		}
		mImageCache.setProcessedImage(url, shape, image, format == null ? Bitmap.CompressFormat.PNG : format);
	}

	/**
	 * 取下一个请求：先全局活动，再当前活动；都没有就等待
	 */
	private synchronized ImageRequest next() throws InterruptedException {
		while (true) {
			// Global requests always come first, so a busy global queue keeps the current activity
			// waiting; within a queue requests are taken in the order they were added.
			ImageRequest r = take(GLOBAL_ACTIVITY);
			if (r == null && mCurrentActivity != null) {
				r = take(mCurrentActivity);
			}
			if (r != null) {
				mWorking.add(r);
				return r;
			}
			// Releases the monitor until asyncLoadImage or setCurrentActivity notifies; the loop
			// checks both queues again on every wake.
			wait();
		}
	}

	private ImageRequest take(String activity) {
		List<ImageRequest> requests = mRequests.get(activity);
		if (requests == null || requests.isEmpty()) {
			return null;
		}
		return requests.remove(0);
	}

	private Runnable mWork = new Runnable() {

		@Override
		public void run() {
			while (true) {
				ImageRequest request;
				try {
					request = next();
				} catch (InterruptedException e) {
					return;
				}
				load(request);
			}
		}
	};

	private void load(ImageRequest request) {
		File processed = null;
		File source = null;
		byte[] data = null;
		if (request.shape != null) {
			processed = mImageCache.getImageFile(request.url, request.shape);
		}
		if (processed == null) {
			source = mImageCache.getImageFile(request.url, null);
			if (source == null) {
				LogUtil.d(TAG, "download:" + request.url);
				try {
					// Blocks this worker until the download ends; an IOException is only logged
					// and leaves data null, which later turns into onError for every listener.
					HttpMsg ret = SynchHttpProxy.getInstance(IMAGELOADERPRIVATE).sendMsg(new HttpMsg(request.url));
					if (ret != null) {
						data = ret.getData();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (data != null) {
					mImageCache.set(request.url, data);
					// Reads the file back instead of using data directly; without storage this
					// gives null and the raw bytes are decoded in memory further down.
					source = mImageCache.getImageFile(request.url, null);
				}
			}
		}

		List<TagObject> objs;
		// Snapshots and clears the listener list under the lock; after this, cancel can no longer
		// reach these listeners, and the callbacks below run unlocked.
		synchronized (this) {
			mWorking.remove(request);
			objs = new ArrayList<TagObject>(request.objs);
			request.objs.clear();
		}

		String tag = TAG + ":" + request.url;
		for (TagObject obj : objs) {
			try {
				// A processed file yields a decoded bitmap with needToProcess false; an original
				// file with options yields only its path; otherwise the original is decoded from
				// file or raw data with needToProcess true. Any case that produces nothing,
				// including a processed file that fails to decode, falls through to onError.
				if (processed != null) {
					Bitmap b = ImageFactory.decodeFile(processed.getAbsolutePath(), tag);
					if (b != null) {
						obj.listener.onSuccess(request.activity, request.url, b, obj.tag, false);
						continue;
					}
				} else if (source != null && request.options != null) {
					obj.listener.onSuccess(request.activity, request.url, source.getAbsolutePath(), obj.tag);
					continue;
				} else {
					Bitmap b = null;
					if (source != null) {
						b = ImageFactory.decodeFile(source.getAbsolutePath(), tag);
					} else if (data != null) {
						b = decode(data, request.options, tag);
					}
					if (b != null) {
						obj.listener.onSuccess(request.activity, request.url, b, obj.tag, true);
						continue;
					}
				}
				obj.listener.onError(request.activity, request.url, obj.tag);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 没有文件缓存时直接解码下载的数据，按 options 的大小缩小采样
	 */
	private Bitmap decode(byte[] data, ImageOptions options, String tag) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Without a positive width and height the bytes are decoded at full size; otherwise a
		// bounds-only pass comes first, e.g. 1600×1200 data for a 400×300 target gives sample 4
		// and a 400×300 bitmap.
		if (options != null && options.getWidth() > 0 && options.getHeight() > 0) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			opts.inSampleSize = ImageUtil.computeSampleSize(opts.outWidth, opts.outHeight, options.getWidth(), options.getHeight());
			opts.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * 一个地址（及形状）的请求，可有多个监听器
	 */
	private static class ImageRequest {
		private String activity;
		private String url;
		private String shape;
		private ImageOptions options;
		private List<TagObject> objs = new ArrayList<TagObject>(2);

		ImageRequest(String activity, String url, ImageOptions options) {
			this.activity = activity;
			this.url = url;
			this.options = options;
			this.shape = options == null ? null : options.getShape();
		}

		/**
		 * Matches listeners by identity, not equals, and removes only the first entry for that
		 * listener.
		 */
		TagObject removeListener(ImageLoaderListener listener) {
			for (int i = 0; i < objs.size(); i++) {
				if (objs.get(i).listener == listener) {
					return objs.remove(i);
				}
			}
			return null;
		}
	}

	private static class TagObject {
		private ImageRequest request;
		private ImageLoaderListener listener;
		private Object tag;

		void cancel() {
			try {
				// Swallows anything onCancel throws so one failing listener does not stop the loop
				// that cancels the rest.
				listener.onCancel(request.activity, request.url, tag);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
