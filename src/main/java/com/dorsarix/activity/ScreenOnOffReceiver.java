/*
 * Registered by WuliApplication for the life of the process. Screen on (re)starts
 * CheckNewInfoService, so its first check comes 60 s later and then every 5 minutes; screen off
 * stops the service, whose onDestroy cancels the timer, so nothing polls while the screen is dark.
 */
package com.dorsarix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 屏幕开关广播
 *
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			CheckNewInfoService.startCheckService(context);
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			context.stopService(new Intent(context, CheckNewInfoService.class));
		}
	}
}
