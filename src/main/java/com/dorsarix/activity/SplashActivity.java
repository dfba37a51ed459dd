/*
 * Shows the splash screen, saves the screen size into WuliApplication's static fields, and reports
 * first activation from a background thread. After three seconds it decides where to go. A first
 * launch goes to HelpActivity; later launches use switchActivity(5) when a user is logged in and
 * switchActivity(1) otherwise. The splash then finishes.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.cache.Config;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.Device;

/**
 * 启动画面
 */
public class SplashActivity extends WuliActivity {

	private final Handler mHandler = new Handler();
	private Runnable mLaunchRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		initScreenSize();

		// 向服务器统计下载数
		new Thread() {
			public void run() {
				try {
					// Activation is reported on every launch until the server answers "0", and any
					// failure is only printed, so startup never waits on it.
					if (!Config.getInstance().isActivited()) {
						NetworkResult nr = WuliNetwork.getInstance().active(
								Device.getIMEI(), null);
						if ("0".equals(nr.getCode())) {
							// 第一次运行，向服务器统计
							Config.getInstance().setActivited(true);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		}.start();
		
		
		mLaunchRunnable = new Runnable() {
			@Override
			public void run() {
				
				Intent intent = null;
				// The used flag is set before routing, so the help screen appears only on the very
				// first launch.
				if(!Config.getInstance().isUsed()){
					Config.getInstance().setUsed();
					intent = new Intent(SplashActivity.this,HelpActivity.class);
				}else{
					if (WuliApplication.getInstance().getCurrentUser() != null) {
						intent = WuliApplication.getInstance().switchActivity(5);
					} else {
						intent = WuliApplication.getInstance().switchActivity(1);
					}
				}
				
				if(intent != null){
					startActivity(intent);
				}
				finish();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHandler.postDelayed(mLaunchRunnable, 3000);
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacks(mLaunchRunnable);
		super.onPause();
	}

	/**
	 * 初始化屏幕宽高
	 */
	private void initScreenSize() {
		// The screen is measured only while either stored dimension is still zero, so later
		// launches of this screen keep the existing values.
		if (WuliApplication.screenHeight == 0
				|| WuliApplication.screenWidth == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// 宽高
			WuliApplication.screenHeight = dm.heightPixels;
			WuliApplication.screenWidth = dm.widthPixels;
		}
	}

}
