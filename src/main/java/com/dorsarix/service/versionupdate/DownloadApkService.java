/*
 * Checks a server for a newer app version when started, asks the user whether to upgrade,
 * downloads the package on a worker thread and launches the system installer. onStart loads the
 * ignored version and last check time from preferences and runs UpdateTask, whose result decides
 * through needToUpdate whether showNoticeDialog appears. Accepting shows progress either in a
 * notification for unforced updates or in a blocking dialog for forced ones, then starts
 * mdownApkRunnable, which reports through mHandler or, on failure, through downloadError. The
 * static interceptFlag is shared by all of them: false while a download should go on, true to stop
 * the loop or when idle.
 */
package com.dorsarix.service.versionupdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.DownloadActivity;
import com.dorsarix.activity.SplashActivity;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

public class DownloadApkService extends Service {
	public static final String FILENAME = "version";
	public static final String IGNOREDVERSION = "ignoredVersion";
	public static final String CHECK_TIME = "time";
	public static final String VERSION = "version";

	//版本更新提示弹出框
	private Dialog noticeDialog;
	private Dialog downloadDialog;

	//下载的PB
	private ProgressBar mProgress;

	/**
	 * Computed once when the class loads, so WuliApplication must already have an instance by
	 * then.
	 */
	private static final String savePath = WuliApplication.getInstance().getExternalFilesDir(null) + "/updatedemo/";

	private static final String saveFileName = savePath + "UpdateDemoRelease.apk";

	/**
	 * Codes the download thread posts to mHandler.
	 */
	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;

	private static final int SHOW_UPDATE_DIALOG = 0;

	/**
	 * Values of mState as sent by the server: 0 shows no prompt, 1 lets the user postpone, 2 exits
	 * the app if the user declines.
	 */
	public static final int DO_NOT_UPDATE = 0;
	public static final int UNFORCED_UPDATE = 1;
	public static final int FORCED_UPDATE = 2;

	//更新的状态(强制更新和非强制更新)
	private int mState;
	//最新版本号	
	private String mNewVersion;
	private int mSize;
	private String apkUrl;
	
	private String updateMsg;
	
	/**
	 * Last whole percentage, 0 to 100, computed by the download thread and read by mHandler when
	 * it updates the progress bar.
	 */
	private int progress;

	private Thread downLoadThread;
	//是否取消更新
	private static volatile boolean interceptFlag = false;
	
	//记录版本更新的相关信息
	private String ignoredVersion;
	/**
	 * Time of the last "not now" choice; onStart uses the current time when nothing is stored.
	 */
	private long lastUpdateTime;

	private NotificationManager nm;
	private Notification mNotification;
	
	public static final int VERSION_UPDATE_NOTIFICATION_ID = 1001;

	/**
	 * Created on the service's main thread, so its messages run there and may touch dialogs, the
	 * progress bar and the notification. Both codes use the notification when mState is unforced
	 * and the dialog otherwise, matching what showNoticeDialog set up.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				if (mState == UNFORCED_UPDATE) {
					// 下载进度的提示
					mNotification.contentView.setProgressBar(R.id.pb, 100, progress, false);
					nm.notify(VERSION_UPDATE_NOTIFICATION_ID, mNotification);
				} else {
					mProgress.setProgress(progress);
				}
				break;
			case DOWN_OVER:
				if (mState == UNFORCED_UPDATE) {
					nm.cancel(VERSION_UPDATE_NOTIFICATION_ID);
				} else {
					downloadDialog.dismiss();
				}
				installApk();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Any message, whatever its code, shows a retry dialog on the current activity; retrying
	 * starts a new download thread from the beginning.
	 */
	private Handler downloadError = new Handler() {
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WuliApplication.mActivateActivity);
			builder.setTitle("版本更新失败");
			builder.setMessage("网络不给力，再试下呗");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							downloadApk();
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	};

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Marks no download as running before the check begins.
		interceptFlag = true;
		SharedPreferences sps = WuliApplication.getInstance()
				.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		ignoredVersion = sps.getString(IGNOREDVERSION, null);
		lastUpdateTime = sps.getLong(CHECK_TIME, System.currentTimeMillis());
		checkUpdateInfo();
	}

	/**
	 * 不再提醒此版本
	 */
	private void saveCheckPointer() {
		// Records the offered version as ignored together with the current time; needToUpdate then
		// hides the prompt for that version for seven days.
		SharedPreferences settings = WuliApplication.getInstance()
				.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(IGNOREDVERSION, mNewVersion);
		editor.putLong(CHECK_TIME, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * 检测软件更新
	 */
	public void checkUpdateInfo() {
		// A new task is built on each call, since an AsyncTask instance can run only once.
		UpdateTask updateTask = new UpdateTask();
		updateTask.execute();
	}

	/**
	 * Returned by onBind; bound clients call its getService to reach this running service.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class for clients to access.
	 */
	public class LocalBinder extends Binder {
		public DownloadApkService getService() {
			return DownloadApkService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private class UpdateTask extends AsyncTask<Void, Void, NetworkResult> {
		public UpdateTask() {
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().update(null);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(NetworkResult result) {
			// Only a result code of "0" is acted on; the data is a Hashtable whose state and size
			// are Integers and whose version, url and message are read as strings. Any other code
			// ends the check with no prompt.
			if ("0".equals(result.getCode())) {
				Hashtable<String, Object> hash = (Hashtable<String, Object>) result.getData();

				mState = (Integer) hash.get("state"); 
				mNewVersion = hash.get("version").toString();
				mSize = (Integer) hash.get("size");
				apkUrl = hash.get("url").toString();
				updateMsg = hash.get("message").toString();
				
				if (mState != DO_NOT_UPDATE && needToUpdate(mNewVersion)) {
					showNoticeDialog();
				}
			}
		}
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		// Locks on the current activity object while building the dialog; anything thrown while
		// building or showing it is printed and dropped.
		synchronized (WuliApplication.mActivateActivity) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(WuliApplication.mActivateActivity);
				builder.setTitle("自动更新");
				TextView tv = new TextView(WuliApplication.mActivateActivity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = 10;
				params.bottomMargin = 10;
				tv.setLayoutParams(params);
				tv.setAutoLinkMask(Linkify.WEB_URLS);
				tv.setText(updateMsg);
				tv.setTextColor(0xFFEEEEEE);
				builder.setView(tv);
				builder.setPositiveButton("现在升级", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The progress display is set up before the flag is cleared and the thread
						// started, so the first DOWN_UPDATE message finds its notification or
						// dialog ready.
						if (mState == UNFORCED_UPDATE) {
							showDownloadNotification();
						} else {
							showDownloadDialog();
						}
						interceptFlag = false;
						downloadApk();
						dialog.dismiss();
					}
				});
				// The negative button reads "next time" for unforced updates and "exit" otherwise;
				// a forced update then kills the process, and any other records the version as
				// skipped through saveCheckPointer.
				builder.setNegativeButton(mState == UNFORCED_UPDATE ? "下次再说" : "退出", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mState == FORCED_UPDATE) {
							android.os.Process.killProcess(android.os.Process.myPid());
						} else {
							saveCheckPointer();
						}
					}
				});
				// Not cancelable, so back presses and outside taps do not dismiss it and the user
				// must choose a button.
				builder.setCancelable(false);

				noticeDialog = builder.create();
				noticeDialog.show();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示下载通知
	 */
	private void showDownloadNotification() {
		try {
			nm = (NotificationManager) WuliApplication.mActivateActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			//在Notification中添加ProgressBar
			try {
				// Clears any earlier notification with the same id before a fresh one, with
				// progress 0 of 100, is posted.
				nm.cancel(VERSION_UPDATE_NOTIFICATION_ID);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			mNotification = new Notification(R.drawable.icon, "唔哩", System.currentTimeMillis());
			//通知栏显示所用到的布局文件
			mNotification.contentView = new RemoteViews(WuliApplication.mActivateActivity.getPackageName(),R.layout.notification_progressbar);
			mNotification.contentView.setProgressBar(R.id.pb, 100, 0, false);
			Intent intent;
			// Tapping the notification opens DownloadActivity when a user is signed in and
			// SplashActivity otherwise.
			if (WuliApplication.getInstance().getCurrentUser() != null) {
				intent = new Intent(WuliApplication.getInstance(), DownloadActivity.class);
			} else {
				intent = new Intent(WuliApplication.getInstance(), SplashActivity.class);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(WuliApplication.getInstance(), 0, intent, 0);
			mNotification.contentIntent = contentIntent;
			nm.notify(VERSION_UPDATE_NOTIFICATION_ID, mNotification);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示下载对话框（强制升级）
	 */
	private void showDownloadDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(WuliApplication.mActivateActivity);
			builder.setTitle("软件更新");

			final LayoutInflater inflater = LayoutInflater.from(WuliApplication.mActivateActivity);
			View v = inflater.inflate(R.layout.download_progress, null);
			mProgress = (ProgressBar) v.findViewById(R.id.progress);

			builder.setView(v);
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The flag is set right away, before any confirmation, so the download loop
					// stops after its current chunk; for a forced update a second dialog then
					// offers only OK, which kills the process.
					if (mState == FORCED_UPDATE) {
						AlertDialog.Builder builder = new AlertDialog.Builder(WuliApplication.mActivateActivity);
						builder.setTitle("软件更新");
						builder.setMessage("取消下载后将退出应用程序");
						builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								interceptFlag = true;
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
						builder.setCancelable(false);
						builder.create().show();
					}
					interceptFlag = true;
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			downloadDialog = builder.create();
			downloadDialog.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void downloadApk() {
		// Each call starts a fresh thread that reads apkUrl and writes the progress field of this
		// instance.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 下载apk的runnable
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(apkUrl);

				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// HttpURLConnection gives -1 here when the server sends no length.
				int length = conn.getContentLength();
				is = conn.getInputStream();

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				//保存获得的Apk
				File apkFile = new File(saveFileName);
				// An earlier file is deleted so each download starts from an empty file.
				if (apkFile.exists()) {
					apkFile.delete();
				}
				apkFile.createNewFile();
				fos = new FileOutputStream(apkFile);
				int count = 0;

				byte buf[] = new byte[1024];
				int preProgress = progress;
				// The flag is checked after each chunk is written, so a cancel from another thread
				// takes effect within one 1 KB read.
				do {
					int numread = is.read(buf);
					// End of stream counts as success only when the length was unknown; with a
					// known length it means fewer bytes arrived than announced, so the retry
					// dialog is shown. A content length of zero also ends here as an error.
					if (numread < 0) {
						if (length < 0) {
							mHandler.sendEmptyMessage(DOWN_OVER);
						} else {
							downloadError.sendEmptyMessage(0);
						}
						break;
					}
					count += numread;
					//这个count应该是读取了文件总大小后除以从服务器获取的文件大小，得到百分之几
					progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
					System.out.println(progress);
					// A message is posted only when the whole percentage changes, so the number of
					// updates follows percent steps rather than chunks.
					if (preProgress != progress) {
						//更新进度
						mHandler.sendEmptyMessage(DOWN_UPDATE);
						preProgress = progress;
					}
					fos.write(buf, 0, numread);
					//下载完毕
					if (count == length) {
						//通知安装apk,不需要传输数据
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
				} while (!interceptFlag);//取消下载就跳出这个循环啦  
				System.out.println("取消");
				fos.close();
				is.close();
			} catch (Throwable e) {
				// Any exception, such as a malformed URL, a network drop or a write failure, shows
				// the retry dialog.
				System.out.println("failed to download:" + e.getMessage());
				//下载失败
				downloadError.sendEmptyMessage(0);
			} finally {
				// Runs on every exit path; a second close after a normal finish is ignored because
				// every exception is caught.
				try {
					if (fos != null) fos.close();
				} catch (Throwable e) {
				}
				try {
					if (is != null) is.close();
				} catch (Throwable e) {
				}
				if (conn != null) conn.disconnect();
			}
		}
	};

	/**
	 * 安装apk
	 */
	private void installApk() {
		// Marks the download as over, so isDownloading reports false.
		interceptFlag = true;
		File apkfile = new File(saveFileName);
		// The installer is launched only when the file exists and UpdateManager.hasSameSigner
		// accepts it; otherwise nothing happens.
		if (apkfile.exists() && UpdateManager.hasSameSigner(apkfile)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Opens the package through a file URI with the Android package MIME type, so the
			// system installer handles it.
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			WuliApplication.mActivateActivity.startActivity(i);
		}
	}

	/**
	 * 根据版本号和更新时间是否需要添加提醒
	 * @param newVersion 最新版本
	 */
	private boolean needToUpdate(String newVersion) {
		// Prompts when nothing was ignored or a different version is offered; for the ignored
		// version it prompts again only after more than 7 * 24 * 3600 * 1000 = 604,800,000 ms, or
		// seven days, which fits in an int.
		if (ignoredVersion == null || !ignoredVersion.equals(newVersion)) {
			return true;
		} else if (System.currentTimeMillis() - lastUpdateTime > 7 * 24 * 3600 * 1000) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True from the moment the user accepts the update until the flag is set again by a cancel, by
	 * installApk or by the next onStart.
	 */
	public static boolean isDownloading() {
		return !interceptFlag;
	}
}
