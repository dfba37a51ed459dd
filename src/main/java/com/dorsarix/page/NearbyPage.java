/*
 * Shows a pull-to-refresh list of users near the current user. A location callback turns integer
 * coordinates into degrees and posts them to a handler, which starts a background request. The
 * reply is parsed into users and handed to the adapter, while a spinning refresh icon marks the
 * request in flight. The adapter is attached to the list half a second after creation. Pause and
 * destroy stop image loading for this page and clear its small-picture cache.
 */
package com.dorsarix.page;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.NearbyAdapter;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.Hashtable;
import java.util.Vector;

public class NearbyPage extends WuliPage implements View.OnClickListener,GetMyLoction{
	private static final String TAG = "nearby_page";
	private _AnoHotPullToRefreshListView mListView;
	private NearbyAdapter mAdapter;
	private LastRecordItem mLastRecordItem;
	private ImageView mRefreshIcon;
	
	
	@Override
	public void onCreate(WuliActivity activity,Bundle bundle,WuliPageGroup.PageGroupListener listener,PageRefreshListener refreshListener) {
		super.onCreate(activity,bundle, listener,refreshListener);
		// Replaces the simple class name set by super.onCreate, so the image loader and cache keys
		// below use "nearby_page", e.g. the cache "nearby_pagesmall_picture".
		PAGE_NAME = TAG;
		// Inflated directly rather than through setContentView; it must be set before any
		// findViewById call, since that reads mDecorView.
		mDecorView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.nearby_page, null);
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.list);
		findViewById(R.id.btn_menu).setOnClickListener(this);
		
		mAdapter = new NearbyAdapter(mActivity,PAGE_NAME);
		mAdapter.setListener(this);
		
		mRefreshIcon = (ImageView)findViewById(R.id.refresh_btn);
		mRefreshIcon.setOnClickListener(this);
		// Pivoting at half the width and height spins the icon about its own centre, one turn per
		// second, until onPostExecute clears it.
		animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000); 
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());  
		
		// Footer added to the list once a user list arrives; it is built from an empty User.
		mLastRecordItem = new LastRecordItem(mActivity,new User());
		
		// Delivers what=0 to loadMapHandler after 500 ms; onPause removes this message, so a page
		// paused before then gets it sent again from onResume.
		loadMapHandler.sendEmptyMessageDelayed(0, 500);
		
		AnohotImageCache.getInstance(PAGE_NAME + "small_picture").setSize(20);
	}
	
	private boolean mLoadMapPending;
	
	private Handler loadMapHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Attaching the adapter here, not in onCreate, delays the first list binding by the
			// 500 ms above.
			mListView.setAdapter(mAdapter);
			enableMyLocation();
		}
	};
	
	@Override
	public void onResume() {
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		if (mLoadMapPending){
			mLoadMapPending = false;
			loadMapHandler.sendEmptyMessageDelayed(0, 500);
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Drops the delayed adapter attach if it has not fired yet; onResume sends it again.
		mLoadMapPending = mLoadMapPending || loadMapHandler.hasMessages(0);
		loadMapHandler.removeMessages(0);
		ImageLoader.getInstance().pause(PAGE_NAME);
		AnohotImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
		super.onPause();
	}
	
	@Override
	public boolean onBackPressed() {
		mListener.changePage(WuliPageGroup.PAGE_TYPE_FRIEND, WuliPage.POSITION_LEFT);
		return true;
	}

	@Override
	public void onDestory() {
		ImageLoader.getInstance().cancel(PAGE_NAME);
		AnohotImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
		disableMyLocation();
		if (mAdapter != null){
			mAdapter.clear();
		}
		// Runs last because the superclass nulls mDecorView and schedules clearing of this page's
		// ImageCache entries.
		super.onDestory();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.refresh_btn:
			// The flag is cleared before location is requested again; the adapter is also marked
			// for refresh and redrawn.
			hasGetLocation = false;
			enableMyLocation();
			if (mAdapter != null){
				mAdapter.setNeedToRefresh(true);
				mAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.btn_menu:
			mListener.changePage(WuliPageGroup.PAGE_TYPE_FRIEND, WuliPage.POSITION_LEFT);
			break;
		}
	}
	
	private boolean enableMyLocation() {
		if(!hasGetLocation){
			return true;
		}else{
			return true;
		}
	}
	private void disableMyLocation() {
		hasGetLocation = true;
	}
	
	private boolean hasGetLocation;
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Expects the Hashtable built in ReceiveLoction; unboxing a missing "lat" or "lng"
			// value throws.
			Hashtable<String, Double> hash = (Hashtable<String, Double>) msg.obj;
			new GetNearbyUserTask(hash.get("lat"), hash.get("lng")).execute();
		}
	};

	@Override
	public void ReceiveLoction(int latitude, int longitude) {
		// Coordinates arrive as millionths of a degree, e.g. 39900000 / 1E6 = 39.9.
		Double geoLat = latitude / 1E6;
		Double geoLng = longitude / 1E6;
		// 发消息更新UI
		Message msg = new Message();
		Hashtable<String, Double> hash = new Hashtable<String, Double>();
		hash.put("lat", geoLat);
		hash.put("lng", geoLng);
		msg.obj = hash;
		if (handler != null){
			// Passing the values through handler moves the task start onto the thread that created
			// this page.
			handler.sendMessage(msg);
		}
	}
	
	private RotateAnimation animation;
	private class GetNearbyUserTask extends AsyncTask<Void, Void, NetworkResult> {
		private double mLatitude;
		private double mLongitude;
		private Dialog progress;

		public GetNearbyUserTask(double latitude, double longitude) {
			mLatitude = latitude;
			mLongitude = longitude;
		}

		@Override
		protected void onPreExecute() {
			// The spin starts before the request; onPostExecute clears it before anything else.
			mRefreshIcon.startAnimation(animation);
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			// Runs off the UI thread; the last argument to usernearby is null.
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().usernearby(userid,mLatitude, mLongitude, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			try{
				// Cleared before anything that can throw, so a null result, which fails at getCode
				// and is caught below, still stops the spinner.
				mRefreshIcon.clearAnimation();
				
				// Code "0" is success; a reply without a "user_list" key leaves the list as it
				// was.
				if ("0".equals(result.getCode())) {
					Hashtable<String, Object> hash = DataParser.parserNearbyUsers((JSONObject) result.getData());
					
					if (hash.containsKey("user_list")){
						Vector<User> users = (Vector<User>) hash.get("user_list");
						// All nearby users come in one reply, so paging is turned off and the
						// last-record footer is shown with its split line hidden.
						mListView.setHasMore(false);
						mListView.setFooter(mLastRecordItem);
						mLastRecordItem.setSplitVisibility(View.GONE);
						
						mAdapter.setUsers(users);
						mAdapter.notifyDataSetChanged();
					}
					
				} else {
					// Errors are shown only while the page is showing; code "1" gets a fixed
					// message, any other code gets the server message, or an empty alert when that
					// is null.
					if (showing){
						if ("1".equals(result.getCode())){
							SysUtil.alert(mActivity, "网断了，和宝贝玩一会儿再来");
						}else{
							SysUtil.alert(mActivity, result.getMessage() != null ?result.getMessage() : "");
						}
					}
				}
			}catch(Throwable e){
				// Any failure, including a null result or a failed cast, is only logged.
				e.printStackTrace();
			}
		}
	}

}
