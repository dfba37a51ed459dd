/*
 * Shows a pull-to-refresh list of records fetched page by page from the anohot endpoint, paging on
 * last_record_id. All views are built and the first fetch is started in onCreate, and the adapter
 * is created only when the first non-empty batch arrives. The page's image caches are sized to 30
 * at creation and cleared on pause and, after a 500 ms delay, on destroy. A successful load
 * removes app message 1, which ActivityPage.updateMessage reads for its menu badge.
 */
package com.dorsarix.page;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.dorsarix.adapter.AnoHotAdapter;
import com.dorsarix.asynctask.RefreshMessage;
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

public class AnohotPage extends WuliPage implements View.OnClickListener, _AnoHotPullToRefreshListView.OnRefreshListener {
	
	private static final String TAG = "anohot_page";
	
	private _AnoHotPullToRefreshListView mListView; 
    private AnoHotAdapter mAdapter; 
    /**
     * Paging cursor that starts at 0, is replaced by each response's last_record_id and is reset
     * to 0 by the refresh button.
     */
    private long last_record_id;
    private ImageView mRefreshIcon;
    
    private RotateAnimation animation;

    private LastRecordItem mLastRecordItem;
    
  
	@Override
	public void onCreate(WuliActivity activity_, Bundle bundle_, WuliPageGroup.PageGroupListener listener_,
			WuliPage.PageRefreshListener refreshListener) {
		super.onCreate(activity_, bundle_, listener_, refreshListener);
		PAGE_NAME = "anohot_page";
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		mDecorView = (ViewGroup)LayoutInflater.from(activity_).inflate(R.layout.anohot_page, null);
	    
	    findViewById(R.id.btn_menu).setOnClickListener(this);
	     
	    mLastRecordItem = new LastRecordItem(mActivity, new User());
	     
	    mRefreshIcon = (ImageView)findViewById(R.id.refresh_btn);
	    mRefreshIcon.setOnClickListener(this);
	     
	    animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		
		mListView = (_AnoHotPullToRefreshListView)findViewById(R.id.anohot_list);
		mListView.setOnRefreshListener(this);
		// showImages redraws the list when scrolling settles; setIsUp passes the scroll direction
		// to the round_rect and circle caches.
		mListView.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {
			
			@Override
			public void showImages() {
				if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void hideImages() {
				
			}

			@Override
			public void setIsUp(boolean isUp) {
				ImageCache.getInstance(PAGE_NAME + "round_rect").setUp(isUp);
				ImageCache.getInstance(PAGE_NAME + "circle").setUp(isUp);
			}
		});
		
		// The cache is emptied before its size is set to 30; the small_picture cache is also sized
		// to 30.
		AnohotImageCache.getInstance(PAGE_NAME).clearAll();
		AnohotImageCache.getInstance(PAGE_NAME).setSize(30);
		AnohotImageCache.getInstance(PAGE_NAME + "small_picture").setSize(30);
		// First fetch, made with last_record_id still at its default of 0.
		new GetAnoHotRecordsTask(last_record_id).execute();
		
	}

	@Override
	public boolean onBackPressed() {
		// Back always switches the group to page (2, 1), as the menu button does, and returns true
		// so the press counts as handled.
		mListener.changePage(2, 1);
		return true;
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
	}
	
	@Override
	public void onResume() {
		if(mAdapter != null){
			mAdapter.show();
		}
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if(mAdapter != null){
			mAdapter.hide();
			// Caches are cleared only once an adapter exists, that is, after some records have
			// arrived.
			AnohotImageCache.getInstance(PAGE_NAME).clearAll();
			AnohotImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
			ImageCache.getInstance(PAGE_NAME).clearAll();
			ImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
		}
		ImageLoader.getInstance().pause(PAGE_NAME);
		super.onPause();
	}
	
	@Override
	public void onDestory() {
		if(mAdapter != null){
			// The adapter and caches are cleared 500 ms later, after teardown has gone on.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
	                mAdapter.clear();
	                AnohotImageCache.getInstance(PAGE_NAME).clearAll();
	                AnohotImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
	                ImageCache.getInstance(PAGE_NAME).clearAll();
	                ImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
				}
			}, 500);
		}
		ImageLoader.getInstance().cancel(PAGE_NAME);
		super.onDestory();
	}
	
	@Override
	public boolean activityIsPaused() {
		// Runs this page's pause work before returning the parent's answer.
		onPause();
		return super.activityIsPaused();
	}
	
	@Override
	public void activityOnResume() {
		onResume();
		super.activityOnResume();
	}

	@Override
	public void onRefresh(boolean is) {
		new GetAnoHotRecordsTask(last_record_id).execute();
	}
	
	private class GetAnoHotRecordsTask extends AsyncTask<Void, Void, NetworkResult> { 
		private long cursor = 0;
		public GetAnoHotRecordsTask(long cursor) {
			super();
			this.cursor = cursor;
		}
		
		@Override
		protected NetworkResult doInBackground(Void... arg0) {
			// -1 stands for no logged-in user, so the fetch still runs when getCurrentUser()
			// returns null.
			long userid = -1;
			if(WuliApplication.getInstance().getCurrentUser() != null){
				userid = WuliApplication.getInstance().getCurrentUser().getId();
				
			}
			return WuliNetwork.getInstance().anohotRecords(userid, cursor, null);
		}
		
		@Override
		protected void onPreExecute() {
			mRefreshIcon.startAnimation(animation);
		}
		
		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				if("0".equals(result.getCode())){
					Hashtable<String, Object> hash = DataParser.parserAnoHotRecords((JSONObject)result.getData());
					// The cursor moves on before the has-more and footer handling.
					if(hash.containsKey("last_record_id")){
						last_record_id = (Long)hash.get("last_record_id");
					}
					boolean isFinal = false;
					if(hash.containsKey("isFinal")){
						isFinal = ((Integer)hash.get("isFinal") == 1) ? true : false;
					}
					// hasMore is turned off only when isFinal was parsed as the Integer 1.
					mListView.setHasMore(isFinal == true ? false : true);
					mListView.onRefreshComplete();
					if(hash.containsKey("records")){
						if(cursor == 0 && mAdapter != null){
							mAdapter.clear();
						}
						Vector<_Record>  records = (Vector<_Record>)hash.get("records");
						if(records != null && records.size() >0){
							// The adapter is created and attached on the first non-empty batch;
							// empty batches add nothing, and later batches are appended.
							if(mAdapter == null){
								mAdapter = new AnoHotAdapter(mActivity, PAGE_NAME);
								mListView.setAdapter(mAdapter);
							}
							mAdapter.addRecords(records);
						}
					}
					
					if(isFinal){
						mListView.setFooter(mLastRecordItem);
						mLastRecordItem.setSplitVisibility(View.GONE);
					}
					
					if(mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}
					// Removing app message 1 lets ActivityPage hide its badge when no important
					// messages remain.
					RefreshMessage.getInstance().removeAppMessage(1);
				}else{
					mListView.onRefreshComplete();
					if(showing){
					// Failures raise an alert only while showing: code "1" gets a fixed
					// disconnection message, other codes the server message or an empty string.
					if("1".equals(result.getCode())){
						SysUtil.alert(mActivity, "网断了，和宝贝玩一会儿再来");
					}else{
						SysUtil.alert(mActivity, result.getMessage() != null ? result.getMessage() : "");
					}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}finally{
				mRefreshIcon.clearAnimation();
				
			}
		}
	 }

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// A tap reloads only when animation.hasEnded() reports true. It resets the cursor to 0,
		// and the fetched records replace those already shown.
		case  R.id.refresh_btn : if(animation.hasEnded()){
										last_record_id = 0;
										new GetAnoHotRecordsTask(last_record_id).execute();
								  }
						         break;
		case  R.id.btn_menu :  mListener.changePage(2, 1);
			     break;
		}
		
	}
	

}
