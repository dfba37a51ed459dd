/*
 * Shows a paged list of records fetched from the network, with pull-to-refresh, a spinning refresh
 * icon, and a closing footer once the server marks the list final. Every fetch runs in
 * GetAnoHotRecordsTask, which requests the page at the shared last_record_id cursor. On success it
 * stores the next cursor, clears the adapter when the request started at cursor 0, and appends the
 * records. The adapter is only created on the first non-empty page, so the lifecycle callbacks
 * check it for null. Image caches and the ImageLoader are keyed by ACTIVITY_TAG and are shown,
 * paused or cleared as the activity resumes, pauses or is destroyed.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.AnoHotAdapter;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.Hashtable;
import java.util.Vector;

public class AnohotRecordActivity extends WuliActivity implements _AnoHotPullToRefreshListView.OnRefreshListener, View.OnClickListener {
    /**
     * Set in onCreate to the most recently created instance; onDestroy does not reset it.
     */
    public static AnohotRecordActivity instance = null;
    private _AnoHotPullToRefreshListView mListView;
    private AnoHotAdapter mAdapter;
    /**
     * Paging cursor for the next request. It starts at 0, which the task treats as the first page,
     * is replaced from each successful response, and is reset to 0 by the refresh button.
     */
    private long last_record_id;
	private LastRecordItem mLastRecordItem;
	private ImageView mRefreshIcon;
	private RotateAnimation animation;
	private final Handler mHideHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.anohot_activity_layout);
		
		// Two separate caches are sized here; the "small_picture" suffix makes a second cache
		// under its own key, and onPause clears both.
		AnohotImageCache.getInstance(ACTIVITY_TAG).setSize(30);
		AnohotImageCache.getInstance(ACTIVITY_TAG+"small_picture").setSize(20);
		
		// Footer row built once with an empty User; it is attached to the list only when a
		// response says the list is final.
		mLastRecordItem = new LastRecordItem(this, new User());

		this.mRefreshIcon = (ImageView) findViewById(R.id.refresh_btn);
		this.mRefreshIcon.setOnClickListener(this);
		// Rotates around the icon's own centre, one turn per 1000 ms, repeating forever at
		// constant speed. It runs from onPreExecute until the task's finally block clears it.
		animation = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f ,Animation.RELATIVE_TO_SELF,0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator( new LinearInterpolator() );
		
		mListView = (_AnoHotPullToRefreshListView)findViewById(R.id.anohot_list);
		mListView.setOnRefreshListener(this);
		// The list reports scroll-idle events here; setIsUp passes the scroll direction to the
		// separate "round_rect" ImageCache.
		mListView.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {
			public void showImages() {
				if (mAdapter != null) {
					mAdapter.show();
				}
			}
			public void hideImages() {
				if (mAdapter != null) {
					mAdapter.setIsShowImge(false);
				}
			}
			public void setIsUp(boolean isUp) {
				ImageCache.getInstance(ACTIVITY_TAG+"round_rect").setUp(isUp);
			}
		});
		
		findViewById(R.id.login_btn).setOnClickListener(this);
		
		// First request uses the field's default cursor of 0, so the response starts a fresh list.
		new GetAnoHotRecordsTask(last_record_id).execute();
	}
	
	@Override
	protected void onResume() {
		// Registers this activity as the ImageLoader's current tag before re-showing the adapter's
		// images, which onPause hides.
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHideHandler.removeCallbacksAndMessages(null);
	    if (mAdapter != null) {
	        mAdapter.show();
	    }
	    super.onResume();
	}
	
	@Override
	protected void onPause() {
	    if (mAdapter != null) {
	        // Hiding the adapter and clearing both caches is delayed 500 ms on a Handler bound to
	        // the calling (main) thread, while the loader is paused at once.
	        mHideHandler.postDelayed(new Runnable(){  
	            public void run() {
	            	mAdapter.hide();
	            	AnohotImageCache.getInstance(ACTIVITY_TAG).clearAll();
	            	AnohotImageCache.getInstance(ACTIVITY_TAG+"small_picture").clearAll();
	            }
	        }, 500);
	    }
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    if (mAdapter != null) {
	        new Handler().postDelayed(new Runnable(){  
	            public void run() {
	            	mAdapter.clear();
	            }
	        }, 500);
	    }
		// Cancels outstanding image loads for this tag; the adapter itself is cleared 500 ms later
		// by the posted Runnable.
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		super.onDestroy();
	}

	/**
	 * The next flag is not read. Each call continues from the stored cursor, so only a cursor of 0
	 * (initial load or refresh button) makes the response replace the list.
	 */
	public void onRefresh(boolean next) {
		new GetAnoHotRecordsTask(last_record_id).execute();
	}
	
	private class GetAnoHotRecordsTask extends AsyncTask<Void, Void, NetworkResult> {
		
		/**
		 * Captured at construction so onPostExecute can tell a first-page request, even though
		 * last_record_id is overwritten by then.
		 */
		private long cursor = 0;
		
		public GetAnoHotRecordsTask(long cursor) {
			this.cursor = cursor;
		}
		protected NetworkResult doInBackground(Void... v) {
			// Runs on the background thread; the arguments are passed through unchanged.
			return WuliNetwork.getInstance().anohotRecords(-1, cursor, null);
		}
		
		protected void onPreExecute() {
			mRefreshIcon.startAnimation(animation);
		}
		
		protected void onPostExecute(NetworkResult networkResult) {
			try {
				// Code "0" is success; "1" gets the fixed connection message below, and any other
				// code shows the server's message.
				if ("0".equals(networkResult.getCode())) {
					Hashtable<String, Object> hash = DataParser.parserAnoHotRecords((JSONObject)networkResult.getData());
					if (hash.containsKey("last_record_id")) {
						// The cursor is advanced before the records are added. For example, a
						// response with last_record_id 120 makes the next onRefresh request cursor
						// 120.
						last_record_id = ((Long)hash.get("last_record_id")).longValue();
					}
					
					boolean isFinal = false;
					if (hash.containsKey("isFinal")) {
						// Only the value 1 means final; any other value, or a missing key, leaves
						// hasMore true.
						isFinal = ((Integer)hash.get("isFinal")).intValue() == 1 ? true : false;
					}
					
					// A page requested at cursor 0 replaces the old rows instead of appending;
					// this must happen before addRecords.
					if (cursor == 0 && mAdapter != null) {
						mAdapter.clear();
					}
					
					// List state is reset before records are handled.
					mListView.setHasMore(isFinal == false);
					
					if (hash.containsKey("records")) {
						Vector<_Record> records = (Vector<_Record>)hash.get("records");
						if (records != null && records.size()>0) {
							// Lazy creation means an empty first page leaves mAdapter null.
							if (mAdapter == null) {
								mAdapter = new AnoHotAdapter(AnohotRecordActivity.this, ACTIVITY_TAG);
								mListView.setAdapter(mAdapter);
							}
							mAdapter.addRecords(records);					
						}
					}
					
					// The footer goes in only when the page is final; the split line inside it is
					// hidden.
					if (isFinal) {
						mListView.setFooter(mLastRecordItem);
						mLastRecordItem.setSplitVisibility(View.GONE);
					}

					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				} else {
					//显示错误
					if (!isPaused()) {
						// Alerts appear only while the activity is not paused; a null server
						// message becomes an empty string.
						if ("1".equals(networkResult.getCode())) {
							SysUtil.alert(AnohotRecordActivity.this, "网断了，和宝贝玩一会儿再来");
						} else {
							SysUtil.alert(AnohotRecordActivity.this, networkResult.getMessage() != null ? networkResult.getMessage() : "");
						}
					}
				}
			} catch ( Throwable e) {
				// Any exception from parsing or updating the list is printed and swallowed.
				e.printStackTrace();
			}finally {
				// Runs on success, error and exception alike, so the icon always stops spinning
				// and the list leaves its refreshing state once a response arrives.
				mListView.onRefreshComplete();
				mRefreshIcon.clearAnimation();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_btn:
			// A new fetch starts only when the animation reports it has ended. Resetting the
			// cursor to 0 makes the response clear and reload the list.
			if (animation.hasEnded()) {
				last_record_id = 0;
				new GetAnoHotRecordsTask(last_record_id).execute();
			}
			break;
		case R.id.login_btn: {
			// The intent comes from the application's switchActivity with selector 7 and opens
			// with a top-in transition.
			Intent intent = WuliApplication.getInstance().switchActivity(7);
			startActivity(intent);
			overridePendingTransition(R.anim.top_in, R.anim.no_anim); // 定义动画
		}
			break;
		}
		
	}

}
