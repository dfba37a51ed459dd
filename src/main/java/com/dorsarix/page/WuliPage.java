/*
 * Base class for pages hosted in a WuliPageGroup. onCreate stores the activity, bundle and
 * listeners and marks the page as activity-paused. onStart, onResume and onPause toggle showing,
 * which subclasses check before alerting. Destroying the page, or the host activity pausing,
 * clears four ImageCache instances named from PAGE_NAME 500 ms later, unless activityOnResume
 * comes first after a pause.
 */
package com.dorsarix.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorsarix.activity.WuliActivity;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.image.ImageCache;

public class WuliPage  implements RefreshMessage.UpdateListener{
	/**
	 * Set to the simple class name in onCreate; subclasses may overwrite it after super.onCreate,
	 * and the delayed cache clearing reads it only when it runs.
	 */
	protected String PAGE_NAME ;
	
	/**
	 * Slot constants used by WuliPageGroup, which places slots 1, 2 and 3 at view indices 0, 1 and
	 * 2.
	 */
	public static final int POSITION_LEFT = 1;
	public static final int POSITION_CENTER = 2;
	public static final int POSITION_RIGHT = 3;
	
	protected ViewGroup mDecorView;
	protected boolean showing;
	protected WuliActivity mActivity;
	protected Bundle mBundle;
	
	public static final String  RESOURCE_KEY 	= "resid";
	public static final String  FROM_PAGE 	= "from";
	protected String mFromPage;
	
	protected PageRefreshListener mRefreshListener;
	protected WuliPageGroup.PageGroupListener mListener;
	
	public ViewGroup getDecorView() {
		return mDecorView;
	}
	public Context getContxt() {
		return mActivity;
	}
	public Activity getActivity(){
		return mActivity;
	}
	
	public WuliPageGroup.PageGroupListener getPageGroupListener() {
		return mListener;
	}
	
	public void onCreate(WuliActivity activity,Bundle bundle,WuliPageGroup.PageGroupListener listener,PageRefreshListener refreshListener){
		PAGE_NAME = getClass().getSimpleName();
		mActivity = activity;
		mBundle = bundle;
		mListener = listener;
		if (bundle != null){
			if (bundle.containsKey(FROM_PAGE)){
				// FROM_PAGE is read only when present, so otherwise mFromPage stays null.
				mFromPage = bundle.getString(FROM_PAGE);
			}
		}
		// A new page starts flagged as paused, so the first WuliPageGroup.pageChanged that shows
		// it calls activityOnResume rather than onResume.
		activityPaused = true;
		
		mRefreshListener = refreshListener;
	}
	
	public void setContentView(int layout){
		// Must run, or mDecorView be set some other way, before findViewById; the layout is
		// inflated with no parent.
		mDecorView = (ViewGroup) ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
	}
	
	public View findViewById(int id){
		return mDecorView.findViewById(id);
	}
	
	public void setPhoto(Bitmap bitmap){
		
	}
	
	public void onDestory(){
		// After this, findViewById throws NullPointerException.
		mDecorView = null;
		showing = false;
		if (!TextUtils.isEmpty(PAGE_NAME)){
			// new Handler() binds to the calling thread's Looper; 500 ms later it clears, for
			// PAGE_NAME "Foo", the caches "Foo", "Foobig_picture", "Foomedium_picture" and
			// "Foosmall_picture".
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ImageCache.getInstance(PAGE_NAME).clearAll();
					ImageCache.getInstance(PAGE_NAME + "big_picture").clearAll();
					ImageCache.getInstance(PAGE_NAME + "medium_picture").clearAll();
					ImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
				}
			}, 500);
		}
	}
	
	public void onStart(){
		showing = true;
	}
	public void onPause() {
		showing = false;
		
	}
	public void onResume() {
		showing = true;
	}
	
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * The default reports the result as not handled.
	 */
	public boolean setForResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	private final Handler mClearHandler = new Handler();

	public void activityOnPause(){
		if (!TextUtils.isEmpty(PAGE_NAME)){
			mClearHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					ImageCache.getInstance(PAGE_NAME).clearAll();
					ImageCache.getInstance(PAGE_NAME + "big_picture").clearAll();
					ImageCache.getInstance(PAGE_NAME + "medium_picture").clearAll();
					ImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
				}
			}, 500);
		}
		// Set after scheduling the clear, so activityIsPaused reports true until activityOnResume.
		activityPaused = true;
	}
	public void activityOnResume(){
		mClearHandler.removeCallbacksAndMessages(null);
		activityPaused = false;
	}
	
	protected boolean activityPaused;
	
	public boolean activityIsPaused(){
		return activityPaused;
	}
	
	@Override
	public void updateMessage() {
	}
	
	public interface PageRefreshListener{
		public void refreshPage();
		public void refreshComplete();
	}
}
