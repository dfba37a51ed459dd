/*
 * A started service that, while another app is in the foreground, polls the server on a timer and
 * posts one status-bar notification summarising new items. onStart (re)creates a Timer whose
 * CheckTask first runs after 60 s and then every 5 minutes; onDestroy cancels it. Each run checks
 * the package of the top running task and asks the server for background messages, using the
 * current user id or, without a user, the device IMEI. It then counts milestones, messages and a
 * general message and picks one text to show. All posts share one notification id, so each
 * replaces the last.
 */
package com.dorsarix.activity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.Record;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.Device;

import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CheckNewInfoService extends Service {
	public static String TAG = "CheckNewInfoService";
	
	public static final int NOTIFICATIONS_ID_NORMALINFO = 1000;

	/**
	 * 60 * 1000 = 60000 ms before the first check.
	 */
	private static final long TASK_WHEN = 60*1000L;
	/**
	 * 5 * 60 * 1000 = 300000 ms between checks.
	 */
	private static final long TASK_PEROID = 5*60*1000;
	
	public static String checkData;
	
	private Timer timer;
	private NotificationManager mNM;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Cancelling any earlier timer keeps repeated startService calls from stacking timers;
		// each start also restarts the 60 s delay.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new CheckTask(), TASK_WHEN, TASK_PEROID);
	}
	
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	private class CheckTask extends TimerTask
	{
		@Override
		public void run() {
			// Defaults to background: a null or empty task list counts as background, and only a
			// top task in package "com.dorsarix" marks the app as foreground.
			boolean isAppBackground = true;
			
			ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(2);
			if (taskList!= null && !taskList.isEmpty()) {
				ActivityManager.RunningTaskInfo rti = taskList.get(0);
				String tmp = rti.topActivity.getPackageName();
				if (tmp!=null && tmp.equals("com.dorsarix")) {
					isAppBackground = false;
				}
			}
			
			if (isAppBackground) {
				// -1 means no current user; the IMEI is looked up and sent only in that case.
				long userId = -1;
				String imei = null;
				
				User user = WuliApplication.getInstance().getCurrentUser();
				if (user != null) {
					userId = user.getId();
				}
				if (userId == -1) {
					imei = Device.getIMEI();
				}
				
				NetworkResult nr = WuliNetwork.getInstance().background(userId, imei, null);
				// Results with any code other than "0" are skipped without notifying.
				if ("0".equals(nr.getCode())) {
					Hashtable<String, Object[]> bgmsg = DataParser.parserBackgroundMessage((JSONObject)nr.getData());
					
					Object[] mss = bgmsg.get("mss");
					Object[] messages = bgmsg.get("messages");
					Object[] gen = bgmsg.get("genmessage");
					
					String data = "";
					
					// Each array adds its length, and a present general message adds exactly one.
					// For example, 2 milestones, 3 messages and a general message give 6.
					int count = 0;
					if (mss != null && mss.length>0) {
						Milestone ms = (Milestone) mss[0];
						data = ms.getTitle();
						count+=mss.length;
					}
					
					// Text choice: a milestone title first, replaced by the first message's
					// content when that milestone's time is earlier. For example, milestone time
					// 100 and record time 200 pick the record. The message content is also used if
					// no text was set yet.
					if (messages != null && messages .length>0) {
						Record record = (Record) messages[0];
						if (mss != null && mss.length>0) {
							Milestone ms = (Milestone) mss[0];
							if (ms.getTime() < record.getTime()) {
								data = record.getRecordContent();
							}
						}
						
						if ("".equals(data)) {
							data = record.getRecordContent();
						}
						count+=messages.length;
					}
					
					if (gen != null) {
						count++;
						// The general message's first element is used only while no text has been
						// chosen; the null check covers a null milestone title.
						if (data!=null && data.equals("")) {
							data = gen[0].toString();
						}
					}
					
					// Nothing is posted when all three sources are empty.
					if (count>0) {
						showNotification(R.drawable.icon,count,data);
					}
				}
			}
		}
	}

	/**
	 * Posts an auto-cancelling notification whose ticker is the chosen text and whose tap opens
	 * SplashActivity with CLEAR_TOP. A count above 1 uses the layout with the total-count line;
	 * otherwise a title-only layout is used.
	 */
	private void showNotification(int resId, int count, String data) {
		CharSequence time = data;
		
        Notification notification = new Notification(resId, time, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and flags 0 give the same PendingIntent on every post.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        notification.contentIntent = contentIntent;
        
        if (count > 1) {
        	RemoteViews lauout = new RemoteViews(getPackageName(), R.layout.wuli_notification);
        	lauout.setImageViewResource(R.id.iconImage, R.drawable.icon);
        	lauout.setTextViewText(R.id.contentStr, "共" + count + "条新通知");
        	lauout.setTextViewText(R.id.titleText, data);
        	notification.contentView = lauout;
        }else {
        	RemoteViews lauout = new RemoteViews(getPackageName(), R.layout.wuli_notification_1);
        	lauout.setImageViewResource(R.id.iconImage, R.drawable.icon);
        	lauout.setTextViewText(R.id.titleText, data);
        	notification.contentView = lauout;
        }
        
        // Reusing NOTIFICATIONS_ID_NORMALINFO replaces any earlier notification rather than adding
        // another.
        mNM.notify(NOTIFICATIONS_ID_NORMALINFO, notification);
	}
	
	/**
	 * Any exception from startService is swallowed.
	 */
	public static void startCheckService(Context context) {
		try {
			Intent intent = new Intent(context, CheckNewInfoService.class);
			context.startService(intent);
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * Only cancels the shared notification id; the service and its timer are left running.
	 */
	public static void stopCheckService(Context context) {
		try {
			NotificationManager mNM = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
			mNM.cancel(NOTIFICATIONS_ID_NORMALINFO);
		}catch (Exception e) {
			
		}
	}
}
