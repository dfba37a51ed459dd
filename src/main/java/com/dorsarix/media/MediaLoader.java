/*
 * Downloads media files by URL on one background thread and caches them on external storage under
 * names hashed from the URL. Callers queue requests per activity name through asyncLoadMedia. A
 * cached file is reported at once; otherwise the request joins that activity's list, and one
 * request per URL collects every listener and tag. The worker serves the global list first, then
 * the list of the activity set by setCurrentActivity, and waits on mLock when both are empty until
 * start wakes it. The loader's monitor guards the queues, and the MediaCache monitor guards file
 * lookups.
 */
package com.dorsarix.media;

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

public class MediaLoader {

	/**
	 * 媒体监听器
	 * 
	 */
	public static interface MediaLoaderListener {
		
		/**
		 * 正在下载、请注意，在该方法中尽量避免执行耗时操作。
		 * 
		 * @param activityName	活动名称
		 * @param url			媒体地址
		 * @param tag			Tag
		 */
		void onDownloading(String activityName, String url, Object tag);

		/**
		 * 下载成功
		 * 
		 * @param activityName	活动名称
		 * @param file			媒体文件
		 * @param tag			Tag
		 */
		void onSuccess(String activityName, String file, Object tag);

		/**
		 * 发生错误
		 * 
		 * @param activityName	活动名称
		 * @param url			媒体地址
		 * @param tag			Tag
		 */
		void onError(String activityName, String url, Object tag);
		
		/**
		 * 任务被取消
		 * @param activityName	活动名称
		 * @param url			媒体地址
		 * @param tag			Tag
		 */
		void onCancel(String activityName, String url, Object tag);
	}

	/**
	 * Key passed to SynchHttpProxy.getInstance to pick the proxy instance the worker downloads
	 * through.
	 */
	public static final String ASYNCLOADERPRIVATE = "ASYNCLOADERPRIVATE";

	public static final String TAG = "MediaLoader";
	/**
	 * Activity name used by the overloads without an activity; its list is always served before
	 * the current activity's list, and it can start the worker even when no activity is current.
	 */
	public static final String GLOBAL_ACTIVITY = "global";

	/**
	 * Keeps files in a mediaCache folder under external storage, named after the application
	 * label. Each URL maps to the MD5 of the URL string, so the same URL always resolves to the
	 * same file; when external storage is unavailable, path stays null and lookups return null.
	 */
	public static class MediaCache {

		private FileCache fileCache;
		private File cacheFile;

		public String path;

		private MediaCache() {
			String originalPath = SysUtil.getExternalStoragePath();
			if (originalPath != null) {
				path = originalPath + "/"
						+ WuliApplication.getInstance().getResources().getString(WuliApplication.getInstance().getApplicationInfo().labelRes) + "/mediaCache/";
				LogUtil.d("FILE", path);
				cacheFile = new File(path);
				if (!cacheFile.exists()) {
					cacheFile.mkdirs();
				}
			}
			// FileCache is built even when path is null.
			fileCache = new FileCache(this.path);
		}

		/**
		 * Replaces any existing file for the URL with the given bytes; IO errors are only printed,
		 * so callers learn the outcome by checking whether the file exists afterwards.
		 */
		public synchronized void set(String url, byte[] data) {
			if (path != null && cacheFile != null) {
				String fileName = processMediaUrl(url);
				File f = new File(path + fileName);
				try {
					f.delete();
					f.createNewFile();
					FileOutputStream fos = new FileOutputStream(f);
					try {
						fos.write(data);
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void saveCache(){
			fileCache.save();
		}

		/**
		 * Returns the path the URL maps to whether or not the file exists; ext plays no part in
		 * the name.
		 */
		public String getMediaPath(String url, String ext) {
			String result = null;
			if (path != null && cacheFile != null) {
				String fileName = processMediaUrl(url);
				result = path + fileName;
			}
			return result;
		}

		/**
		 * Returns a File for the hashed name without checking existence; null only when the cache
		 * directory is unavailable.
		 */
		public File getMediaSource(String url) {
			File source = null;
			if (path != null && cacheFile != null) {
				String fileName = processMediaUrl(url);
				source = new File(path + fileName);
			}
			return source;
		}

		/**
		 * 处理Url
		 */
		private String processMediaUrl(String url) {
			String fileName = url;
			return MD5.Md5(fileName);
		}

		public void delete(String url) {
			if (path != null) {
				String fileName = processMediaUrl(url);
				File f = new File(path + fileName);
				if (f.exists()) {
					f.delete();
				}
			}
		}

		/**
		 * Deletes every file directly inside the cache directory.
		 */
		public void clear() {
			if (cacheFile != null) {
				File[] files = cacheFile.listFiles();
				for (File f : files) {
					f.delete();
				}
			}
		}

	}

	private static final MediaLoader mInstance = new MediaLoader();

	/**
	 * Pending requests keyed by activity name; each list holds at most one request per URL because
	 * asyncLoadMedia reuses a matching entry.
	 */
	private Map<String, List<MediaRequest>> mRequests = new HashMap<String, List<MediaRequest>>();
	/**
	 * True while the worker is draining queues; the worker clears it just before waiting, and
	 * start and asyncLoadMedia read it to decide whether a wake-up is needed.
	 */
	private boolean mRunning = false;
	private Object mLock = new Object();

	private String mCurrentActivity;
	private MediaRequest mCurrentRequest;

	private Thread mThread;
	private MediaCache mMediaCache;

	private MediaLoader() {
		mMediaCache = new MediaCache();
	}

	public static MediaLoader getInstance() {
		return mInstance;
	}

	public MediaCache getImageCache() {
		return mMediaCache;
	}
	
	public String getCurrentActivity(){
		return mCurrentActivity;
	}

	/**
	 * 设置当前活动
	 * 
	 * @param activityName
	 *            活动标识符
	 */
	public synchronized void setCurrentActivity(String activityName) {
		if (activityName != null) {
			mCurrentActivity = activityName;
			// Starting here lets requests already queued for this activity run as soon as it
			// becomes current.
			start();
		}
	}

	/**
	 * Creates the worker thread on first use; afterwards it marks the worker running and notifies
	 * it, only while mRunning is false, under the same mLock the worker waits on.
	 */
	private void start() {
		synchronized (mLock) {
			if (!mRunning) {
				if (mThread == null) {
					mRunning = true;
					mThread = new Thread(mWork);
					mThread.start();
				} else {
					mRunning = true;
					try {
						mLock.notify();
					} catch (Exception e) {

					}
				}
			}
		}
	}

	public synchronized void pause(String activityName) {
		// Clears the current activity only when the names match, so a pause from an older activity
		// leaves a newer one current; the paused activity's queued requests stay but are not
		// served until it is current again.
		if (mCurrentActivity != null && mCurrentActivity.equals(activityName)) {
			mCurrentActivity = null;
		}
	}

	public synchronized void cancel(String url, MediaLoaderListener listener) {
		cancel(GLOBAL_ACTIVITY, url, listener);
	}

	/**
	 * 取消(先从当前任务找，找不到再从队列中找)
	 * @param activityName
	 * @param url
	 * @param listener
	 */
	public synchronized void cancel(String activityName, String url, MediaLoaderListener listener) {
		if (activityName == null || url == null || listener == null) {
			return;
		}
		MediaRequest tempR = null;
		boolean temp = false;
		List<MediaRequest> requests = null;
		// A URL being downloaded for the current activity targets that request; otherwise the
		// first match in the activity's queue is used.
		if (activityName.equals(mCurrentActivity) && mCurrentRequest != null && url.equals(mCurrentRequest.url)) {
			tempR = mCurrentRequest;
		} else {

			requests = mRequests.get(activityName);
			if (requests == null) {
				return;
			}
			for (MediaRequest r : requests) {
				if (r.url.equals(url)) {
					tempR = r;
					break;
				}
			}
		}
		if (tempR != null) {
			TagObject[] objs = tempR.objs;
			if (objs != null) {
				// Only the first entry with this listener is notified and dropped, so a listener
				// added twice keeps its other entry.
				for (TagObject obj : objs) {
					if (obj.listener == listener) {
						temp = true;
						try {
							obj.listener.onCancel(activityName, tempR.url, obj.tag);
						} catch (Exception e) {
						}
						break;
					}
				}
			}
		}
		if (temp) {// 正式删除
			// A request whose only listener is cancelled leaves its queue, and the activity's list
			// is dropped once empty; with several listeners only this one is unlinked and the
			// download still runs for the rest.
			if (tempR.objs.length == 1) {
				if (requests != null) {
					requests.remove(tempR);
					if (requests.size() == 0) {
						mRequests.remove(activityName);
					}
				}

			} else {
				tempR.removeListener(listener);
			}
		}
	}

	/**
	 * Notifies every listener of every queued request for the activity, then empties the list
	 * while keeping the map entry.
	 */
	public synchronized void cancel(String activityName) {
		List<MediaRequest> requests = mRequests.get(activityName);
		if (requests != null) {
			for (MediaRequest r : requests) {
				TagObject[] objs = r.objs;
				if (objs != null) {
					for (TagObject obj : objs) {
						try {
							obj.listener.onCancel(activityName, r.url, obj.tag);
						} catch (Exception e) {
						}
					}
				}
			}
			requests.clear();
		}
	}

	public synchronized void asyncLoadMedia(String url, MediaLoaderListener listener, Object tag) {
		asyncLoadMedia(GLOBAL_ACTIVITY, url, listener, tag);
	}

	/**
	 * 加载媒体
	 * 
	 * @param activityName
	 *            活动名称
	 * @param listener
	 *            媒体监听器
	 */
	public synchronized void asyncLoadMedia(String activityName, String url, MediaLoaderListener listener, Object tag) {
		if (url == null || activityName == null || listener == null) {
			throw new RuntimeException();
		}
		File media = null;
		synchronized (mMediaCache) {
			media = mMediaCache.getMediaSource(url);
		}

		// A cache hit is reported synchronously on the caller's thread and nothing is queued.
		if (media != null && media.exists()) {
			listener.onSuccess(activityName, media.getAbsolutePath(), tag);
		} else {
			List<MediaRequest> requests = mRequests.get(activityName);
			if (requests == null) {
				requests = new ArrayList<MediaRequest>();
				mRequests.put(activityName, requests);
			}
			MediaRequest request = null;
			if (mCurrentRequest != null && mCurrentRequest.activity.equals(mCurrentActivity) && url.equals(mCurrentRequest.url)) {
				request = mCurrentRequest;
			} else {
				for (MediaRequest r : requests) {
					if (url.equals(r.url)) {
						request = r;
						break;
					}
				}
			}
			// Two calls for the same URL and activity share one MediaRequest, so one download
			// answers both listeners, each with its own tag.
			if (request == null) {
				request = new MediaRequest();
				request.url = url;
				requests.add(request);
			}
			request.addListener(listener, tag);
			// The worker is woken only if idle and something will be served: the caller's activity
			// is current, or the global list is non-empty; other activities wait for
			// setCurrentActivity.
			if (!mRunning) {
				boolean start = activityName.equals(mCurrentActivity);
				if (!start) {
					List<MediaRequest> rs = mRequests.get(GLOBAL_ACTIVITY);
					if (rs != null && rs.size() > 0) {
						start = true;
					}
				}
				if (start) {
					start();
				}
			}
		}
	}
	
	private Runnable mWork = new Runnable() {

		@Override
		public void run() {
			while (true) {
				MediaRequest request = null;
				String activityName = null;
				boolean stop = false;
				synchronized (MediaLoader.this) {
					activityName = GLOBAL_ACTIVITY;
					// Searches the global list, then the current activity's list; an empty current
					// list is removed from the map. If nothing is found, mRunning is cleared
					// before the lock is released, so a later start sends a notify. Example:
					// global empty, current "A" holding two requests takes A's first and leaves
					// the second for the next pass.
					while (true) {
						List<MediaRequest> requests = mRequests.get(activityName);
						if (requests != null && requests.size() > 0) {
							request = requests.get(0);
							requests.remove(0);
							break;
						} else {
							if (GLOBAL_ACTIVITY.equals(activityName)) {
								activityName = mCurrentActivity;
							} else {
								if (requests != null) {
									mRequests.remove(activityName);
								}
								stop = true;
							}
							if (activityName == null) {
								stop = true;
							}
							if (stop) {
								mRunning = false;
								break;
							}
						}
					}
				}

				if (stop) {
					synchronized (mLock) {
						try {
							if (!mRunning) {
								mLock.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// After waking, the search restarts from the global list.
						mRunning = true;
						continue;
					}
				}

				File media = null;

				try {
					synchronized (mMediaCache) {
						media = mMediaCache.getMediaSource(request.url);
					}
				} catch (Exception e) {
				}

				// The download runs inside the loader's monitor, so asyncLoadMedia, cancel and
				// pause on other threads block until it ends.
				synchronized (MediaLoader.this) {
					TagObject[] objs = request.objs;

					if (media == null || !media.exists()) {
						HttpMsg imageMsg = new HttpMsg(request.url);
						HttpMsg ret = null;
						try {
							for (TagObject obj : objs) {
								obj.listener.onDownloading(activityName, request.url, obj.tag);
							}
							ret = SynchHttpProxy.getInstance(ASYNCLOADERPRIVATE).sendMsg(imageMsg);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Only a non-null body is written; the cache file's existence then decides
						// between onError and onSuccess for each listener.
						if (ret != null && ret.getData() != null) {
							synchronized (mMediaCache) {
								mMediaCache.set(request.url, ret.getData());
								media = mMediaCache.getMediaSource(request.url);
							}
						}
					}

					if (objs != null) {
						for (TagObject obj : objs) {
							if (media == null || !media.exists()) {
								try {
									obj.listener.onError(activityName, request.url, obj.tag);
								} catch (Exception e) {
								}
							} else {
								try {
									obj.listener.onSuccess(activityName, media.getAbsolutePath(), obj.tag);
								} catch (Exception e) {
									// A listener throwing in onSuccess deletes the cached file, so
									// the next load downloads it again.
									media.delete();
								}
							}
						}
					}
				}
				request.objs = null;
				mCurrentRequest = null;
			}
		}
	};

	/**
	 * One pending download: a URL plus listener/tag pairs, kept in an array replaced by copying on
	 * every add or remove.
	 */
	private class MediaRequest {
		private String activity;
		private String url;
		private TagObject[] objs;

		public void addListener(MediaLoaderListener listener, Object tag) {
			TagObject obj = new TagObject();
			obj.listener = listener;
			obj.tag = tag;
			if (objs == null) {
				objs = new TagObject[] { obj };
			} else {
				int count = objs.length;
				TagObject[] temp = new TagObject[count + 1];
				System.arraycopy(objs, 0, temp, 0, count);
				temp[count] = obj;
				objs = temp;
			}
		}

		/**
		 * Removes the first pair with this listener by identity. For example, with three pairs and
		 * a match at index 1, temp receives objs[0] and then objs[2]; removing the last pair
		 * leaves objs null.
		 */
		public void removeListener(MediaLoaderListener listener) {
			if (listener == null) {
				return;
			}
			int index = -1;
			int count = objs.length;
			for (int i = 0; i < count; i++) {
				if (objs[i].listener == listener) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				if (count == 1) {
					objs = null;
				} else {
					TagObject[] temp = new TagObject[count - 1];
					System.arraycopy(objs, 0, temp, 0, index);
					System.arraycopy(objs, index + 1, temp, index, (count - index - 1));
					objs = temp;
				}
			}
		}
	}

	/**
	 * Pairs a listener with the caller's tag, passed back unchanged in each callback.
	 */
	private class TagObject {
		private MediaLoaderListener listener;
		private Object tag;
	}

	public synchronized void saveCache() {
		mMediaCache.saveCache();
	}

}
