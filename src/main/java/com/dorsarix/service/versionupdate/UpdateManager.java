/*
 * Checks a server for a newer app version, asks the user whether to upgrade, downloads the package
 * on a background thread and hands it to the system installer once its signatures match the
 * installed app. checkUpdateInfo starts an AsyncTask whose result fills the shared fields and may
 * open the prompt. The upgrade button starts mdownApkRunnable, which reports progress and
 * completion through mHandler and failures through downloadError. interceptFlag is shared between
 * the UI thread and the download thread: clearing it lets the read loop continue, and setting it
 * ends the loop. A declined unforced prompt records the offered version so needToUpdate can hold
 * it back for seven days.
 */
package com.dorsarix.service.versionupdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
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

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

public class UpdateManager {

    //Unforced update, returned by server as state 1
    public static final int UNFORCED_UPDATE = 1;

    //Forced update, returned by server as state 2
    public static final int FORCED_UPDATE = 2;

    //Current version is up-to-date
    public static final int DO_NOT_UPDATE = 0;

    // 下载中
    private static final int DOWN_UPDATE = 1;
    // 下载完毕
    private static final int DOWN_OVER = 2;
    // 显示对话框
    private static final int SHOW_UPDATE_DIALOG = 0;
    // 下载保存路径：应用自己的目录，别的应用换不了下载的包
    private final String savePath = WuliApplication.getInstance().getExternalFilesDir(null) + "/updatedemo/";
    // 下载到本地后执行安装
    private final String saveFileName = savePath + "UpdateDemoRelease.apk";
    // 进度条
    private ProgressBar mProgress;
    // 通知
    private Notification mNotification;
    // 显示下载数值
    private int progress;
    // 通知管理器
    private NotificationManager nm;
    // 是否取消下载
    public volatile boolean interceptFlag = false;
    // 更新提示对话框
    private Dialog noticeDialog;
    // 下载对话框
    private Dialog downloadDialog;
    // 下载线程
    private Thread downLoadThread;

    /**
     * Download address; set by the four-argument constructor and replaced by the server's url when
     * a check succeeds.
     */
    private String apkUrl;
    private String updateMsg;
    /**
     * Update mode from the server: UNFORCED_UPDATE shows progress in a notification, and other
     * values use the progress dialog. Declining exits the process only for FORCED_UPDATE.
     */
    private int mState;

    //file for version saving
    public static final String FILENAME = "version";

    //key of ignoredVersion saving in sharePreferences
    public static final String IGNOREDVERSION = "ignoredVersion";

    public static final String VERSION = "version";

    /**
     * Preference key for the moment the user last postponed an update, in milliseconds since the
     * epoch.
     */
    public static final String CHECK_TIME = "time";

    //id for version update notification
    public static final int VERSION_UPDATE_NOTIFICATION_ID = 1001;

    //ignored version code
    private String ignoredVersion;

    //last check update time
    private long lastUpdateTime;


    private int mSize;

    /**
     * Version string from the latest server response; saved as the ignored version when the user
     * postpones.
     */
    private String mNewVersion;

    /**
     * Stores the given address, message and mode without reading preferences, so ignoredVersion
     * stays null and needToUpdate returns true for any version. A successful check in
     * checkUpdateInfo overwrites these values.
     */
    public UpdateManager(String url, String message, int state, String version) {
        this.apkUrl = url;
        this.updateMsg = message;
        this.mState = state;
    }

    /**
     * Loads the postponed version and its time from the "version" preferences; when no time was
     * saved the current time is used. interceptFlag starts true so isDownloading reports false
     * until a download begins.
     */
    public UpdateManager() {
        interceptFlag = true;
        SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        ignoredVersion = sps.getString(IGNOREDVERSION, null);
        lastUpdateTime = sps.getLong(CHECK_TIME, System.currentTimeMillis());
    }

    /**
     * Records the offered version as ignored together with the current time; commit writes
     * synchronously on the calling thread, here the thread handling the dialog click.
     */
    private void saveCheckPointer() {
        SharedPreferences settings = WuliApplication.getInstance().getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(IGNOREDVERSION, mNewVersion);
        editor.putLong(CHECK_TIME, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returns at once; the network call runs on a background thread and any prompt appears later
     * from onPostExecute.
     */
    public void checkUpdateInfo() {
        new UpdateTask().execute();
    }

    private class UpdateTask extends AsyncTask<Void, Void, NetworkResult> {

        @Override
        protected NetworkResult doInBackground(Void... arg0) {
            // update(null) is the blocking server request, kept off the UI thread by running here.
            NetworkResult result = WuliNetwork.getInstance().update(null);
            return result;
        }

        /**
         * Runs on the UI thread. Only result code "0" is processed; the data is a Hashtable whose
         * state and size entries are Integers and whose version, url and message are converted
         * with toString. The prompt opens only when state is non-zero and needToUpdate allows the
         * version, e.g. state 1 with version "2.0" postponed three days ago stays silent.
         */
        protected void onPostExecute(NetworkResult result) {
            if ("0".equals(result.getCode())) {
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> hash = (Hashtable<String, Object>) result.getData();
                mState = ((Integer) hash.get("state")).intValue();
                mNewVersion = hash.get("version").toString();
                mSize = ((Integer) hash.get("size")).intValue();
                apkUrl = hash.get("url").toString();
                updateMsg = hash.get("message").toString();
                if ((mState != DO_NOT_UPDATE) && needToUpdate(mNewVersion)) {
                    showNoticeDialog();
                }
            }
        }
    }

    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog() {
        // Locks on the current activity object while building the dialog on it; any failure while
        // building or showing is caught and logged, and then no prompt appears.
        synchronized (WuliApplication.mActivateActivity) {
            try {
                // 构造对话框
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
                // 更新
                builder.setPositiveButton("现在升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                // 稍后更新
                builder.setNegativeButton(mState == UNFORCED_UPDATE ? "下次再说" : "退出", new DialogInterface.OnClickListener() {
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
                // Not cancelable, so the back key cannot dismiss the prompt without a choice.
                builder.setCancelable(false);
                noticeDialog = builder.create();
                noticeDialog.show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the progress notification used for unforced updates, first removing any earlier one
     * with the same id. Tapping it opens DownloadActivity when a user is logged in and
     * SplashActivity otherwise, clearing activities above the target.
     */
    private void showDownloadNotification() {
        try {
            nm = (NotificationManager) WuliApplication.mActivateActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                nm.cancel(VERSION_UPDATE_NOTIFICATION_ID);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mNotification = new Notification(R.drawable.icon, "唔哩", System.currentTimeMillis());
            mNotification.contentView = new RemoteViews(WuliApplication.mActivateActivity.getPackageName(), R.layout.notification_progressbar);
            // Maximum of 100 matches the percentage computed by the download loop.
            mNotification.contentView.setProgressBar(R.id.pb, 100, 0, false);
            Intent intent;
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
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        // Builds the non-cancelable progress dialog used for every mode except UNFORCED_UPDATE;
        // mProgress is kept so mHandler can update it.
        try {
            // 构造软件下载对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(WuliApplication.mActivateActivity);
            builder.setTitle("软件更新");
            // 给下载对话框增加进度条
            final LayoutInflater inflater = LayoutInflater.from(WuliApplication.mActivateActivity);
            View v = inflater.inflate(R.layout.download_progress, null);
            mProgress = (ProgressBar) v.findViewById(R.id.progress);
            builder.setView(v);
            // 取消更新
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel stops the download in every mode; for a forced update a second,
                    // non-cancelable dialog also appears whose confirm button kills the process.
                    if (mState == FORCED_UPDATE) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WuliApplication.mActivateActivity);
                        builder.setTitle("软件更新");
                        builder.setMessage("取消下载后将退出应用程序");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                interceptFlag = true;
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                    // 设置取消状态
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

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructed this UpdateManager, and messages from the download thread touch views on
     * that thread. DOWN_UPDATE reads the shared progress field when handled, not when sent.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    if (mState == UNFORCED_UPDATE) {
                        mNotification.contentView.setProgressBar(R.id.pb, 100, progress, false);
                        nm.notify(VERSION_UPDATE_NOTIFICATION_ID, mNotification);
                    } else {
                        mProgress.setProgress(progress);
                    }
                    break;
                // Completion removes the progress surface for the current mode and then starts
                // installation.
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
        }
    };

    // 下载错误提示框，将会在downloadError中被执行
    private Handler downloadError = new Handler() {
        // Shown after any exception in the download thread. Retry clears interceptFlag and starts
        // a new thread that deletes and re-downloads the file from the beginning; cancel leaves
        // the flag set so isDownloading stays false.
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WuliApplication.mActivateActivity);
            builder.setTitle("版本更新失败");
            builder.setMessage("网络不给力，再试下呗");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    interceptFlag = false;
                    downloadApk();
                }
            });
            builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        };
    };

    /**
     * Runs on downLoadThread, streaming the response into saveFileName in reads of up to 1024
     * bytes and turning the running byte count into a percentage of the Content-Length.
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
                // getContentLength returns -1 when the server sends no length; completion is then
                // recognised only at end of stream.
                int length = conn.getContentLength();
                is = conn.getInputStream();
                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File apkFile = new File(saveFileName);
                // Any earlier file, complete or partial, is removed so the download starts from an
                // empty file.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                apkFile.createNewFile();
                fos = new FileOutputStream(apkFile);
                int count = 0;
                byte buf[] = new byte[1024];
                //这里是关键，通过对比上一次的进度和这次的进度
                int preProgress = progress;
                do {
                    int numread = is.read(buf);
                    // End of stream counts as success only when the length is unknown; with a
                    // known length it means fewer bytes arrived than announced, and the
                    // EOFException leads to the error dialog.
                    if (numread < 0) {
                        if (length < 0) {
                            mHandler.sendEmptyMessage(DOWN_OVER);
                            break;
                        }
                        throw new EOFException();
                    }
                    count += numread;
                    // Example: with length 10240 and full 1024-byte reads, progress goes 10, 20,
                    // ... 100 and each change posts DOWN_UPDATE; shorter reads only shift where
                    // the steps fall.
                    progress = (int) (((float) count / length) * 100);
                    // 下载进度
                    if (preProgress != progress) {
                        mHandler.sendEmptyMessage(DOWN_UPDATE);
                        preProgress = progress;
                    }
                    fos.write(buf, 0, numread);
                    // Stopping when count equals length finishes without waiting for another read
                    // once the announced size has arrived.
                    if (count == length) {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                } while (!interceptFlag);// 点击取消停止下载
                System.out.println("取消");
                fos.close();
                is.close();
            } catch (Throwable e) {
                // Marks the download as stopped before reporting, so isDownloading is false while
                // the error dialog is up.
                interceptFlag = true;
                System.out.println("failed to download:" + e.getMessage());
                downloadError.sendEmptyMessage(0);
            } finally {
                // Also closes the streams and the connection when an exception skipped the closes
                // above.
                closeQuietly(fos);
                closeQuietly(is);
                if (conn != null) {
                    conn.disconnect();
                }
            }

        }
    };

    /**
     * Closes a possibly null stream, logging an IOException instead of throwing it.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载apk
     */
    private void downloadApk() {
        // Each call starts a new thread running the same runnable; all such threads share progress
        // and interceptFlag.
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * 安装apk
     */
    private void installApk() {
        // Setting the flag makes isDownloading report false once the download has finished.
        interceptFlag = true;
        File apkfile = new File(saveFileName);
        if (apkfile.exists() && hasSameSigner(apkfile)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            WuliApplication.mActivateActivity.startActivity(i);
        }
    }

    /**
     * True only when the archive has this app's package name and its set of signing certificates
     * equals the installed app's set; comparing HashSets ignores order. Missing archive info,
     * missing signatures or any exception gives false.
     */
    static boolean hasSameSigner(File apkFile) {
        try {
            Context context = WuliApplication.getInstance();
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Allows the prompt for any version other than the postponed one, and for the postponed one
     * only after more than seven days (604800000 ms, which fits in an int) since lastUpdateTime.
     * Example: "2.0" postponed two days ago gives false for "2.0" and true for "2.1".
     */
    private boolean needToUpdate(String newVersion) {
        if (ignoredVersion == null || !ignoredVersion.equals(newVersion)) {
            return true;
        } else if (System.currentTimeMillis() - lastUpdateTime > 7 * 24 * 3600 * 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inverse of interceptFlag, which is cleared when a download or retry starts and set on
     * completion, failure or cancel.
     */
    public boolean isDownloading() {
        return !interceptFlag;
    }
}
