/*
 * Service that, when started, waits three seconds on the main thread and then runs an
 * UpdateManager check with fixed initial values, which a successful server response replaces. It
 * also holds a synchronous server check, a plain prompt builder and a launcher for
 * VersionUpdateActivity, together with its own preference rule for whether a version should be
 * offered.
 */
package com.dorsarix.service.versionupdate;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.Toast;

import com.dorsarix.WuliApplication;
import com.dorsarix.activity.VersionUpdateActivity;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

import java.util.Hashtable;

/**
 * 版本更新service
 *
 */

public class VersionUpdateService extends Service {
    /**
     * Default for the saved version when the preferences hold none; needToUpdate compares new
     * versions against it.
     */
    public static final String CUR_VERSION = "1.0.0.0";

    ///Unforced update, returned by server as state 1
    public static final int UNFORCED_UPDATE = 1;

    ///Forced update, returned by server as state 2
    public static final int FORCED_UPDATE = 2;

    ///If current version is up-to-date, then this service should stop
    public static final int DO_NOT_UPDATE = 0;


    private int mSize;

    private String mUpdateUrl;

    private String mMessage;

    private int mState;

    private String mVersion;

    private UpdateManager mUpdateManager;

    private SharedPreferences preferences;

    public VersionUpdateService() {

    }


    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences are opened here, so needToUpdate returns false for any call made before
        // onCreate.
        preferences = getSharedPreferences("version", MODE_PRIVATE);
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Toast.makeText(this, "开启版本更新service", Toast.LENGTH_LONG).show();
        // onStart runs on the main thread, so this Handler and the posted UpdateManager, with its
        // own handlers, belong to the UI thread; the check begins after 3000 ms.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // State 1 makes the prompt unforced; this constructor reads no preferences, so
                // UpdateManager's needToUpdate passes any version.
                mUpdateManager = new UpdateManager("http://softfile.3g.qq.com:8080/msoft/179/24659/43549/qq_hd_mini_1.4.apk",
                        "message1\nmessage2\nmessage3", 1, "1.0.0.1");
                mUpdateManager.checkUpdateInfo();
            }
        }, 3000);
    }

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 网络检测是否需要更新
     */
    private void versionCheck() {
        // Blocking network call on the calling thread; the response data must be a Hashtable with
        // Integer state and size entries.
        NetworkResult result = WuliNetwork.getInstance().update(null);
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> hash = (Hashtable<String, Object>) result.getData();
        mState = ((Integer) hash.get("state")).intValue();
        mVersion = hash.get("version").toString();
        mSize = ((Integer) hash.get("size")).intValue();
        mUpdateUrl = hash.get("url").toString();
        mMessage = hash.get("message").toString();

        // stopSelf only requests the stop; the method continues to the version check below.
        if (mState == DO_NOT_UPDATE) {
            //not need to update
            stopSelf();
        }
        if (needToUpdate(mVersion)) {
            mUpdateManager = new UpdateManager(mUpdateUrl, mMessage, mState, mVersion);
            mUpdateManager.checkUpdateInfo();
        }
    }


    /**
     * 显示更新对话框
     */
    private void showUpdateDialog(int state, String message, String url, String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WuliApplication.mActivateActivity);
        builder.setTitle("自动更新");
        builder.setMessage(message);
        builder.setPositiveButton("现在升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(state == UNFORCED_UPDATE ? "下次再说" : "退出", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context
     * rather than an activity. The four values travel under the keys state, message, url and
     * version.
     */
    private void startUpdateActivity(int state, String message, String url, String version) {
        //using SharePerfences to check
        needToUpdate(version);
        Intent intent = new Intent();
        intent.setClass(this, VersionUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle mBundle = new Bundle();
        mBundle.putInt("state", state);
        mBundle.putString("message", message);
        mBundle.putString("url", url);
        mBundle.putString("version", version);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    private boolean needToUpdate(String newVersion) {
        boolean needUpdate = false;
        if (preferences != null) {
            String savedVersion = preferences.getString("version", CUR_VERSION);
            boolean ignored = preferences.getBoolean("ignored", false);
            long ignoredTime = preferences.getLong("time", 10000);
            if (savedVersion.equals(newVersion)) {
                if (ignored && ((System.currentTimeMillis() - ignoredTime) <= (7 * 24 * 3600 * 1000))) {
                    needUpdate = false;
                } else {
                    needUpdate = true;
                }
            } else {
                needUpdate = true;
            }
        }
        return needUpdate;
    }
}
