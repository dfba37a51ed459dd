/*
 * Shows the current user's own records in a pull-to-refresh list and lets the user pick one to
 * join the Activity passed in the intent. The list pages through the server with a cursor and a
 * session. onCreate sets up the list and starts the first RefreshTask with cursor 0 and a null
 * session. Every later pull starts a new task with the last record ID and the session kept in
 * fields, and onPostExecute updates both fields from each reply. The medium-picture cache for this
 * screen is told the scroll direction and is cleared shortly after the screen pauses.
 */
package com.dorsarix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.HistoryAdapter;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.task.JoinActiveTask;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class HistoryRecordActivity extends WuliActivity implements View.OnClickListener,_AnoHotPullToRefreshListView.OnRefreshListener {
	/**
	 * Number of records asked for in each request.
	 */
	private static final int PAGE_SIZE = 21;
	/**
	 * Intent extra key under which the caller puts a serializable Activity; the key string is used
	 * exactly as written.
	 */
	public final static String ACTIVITY = "activityd";
	private _AnoHotPullToRefreshListView mRecordlist;
	private HistoryAdapter mAdapter;
	private List<_Record> mRecords;
	/**
	 * Cursor for the next page, holding the record ID of the last row received; 0 asks for the
	 * first page, and a first page makes onPostExecute clear the list.
	 */
	private long mLast_record_id;
	/**
	 * Session from the last reply, sent back with the next request; it becomes null when a reply
	 * has none.
	 */
	private String mSession;
	private LastRecordItem mLastRecordItem;
	private Activity mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_record_layout);
		mRecordlist = (_AnoHotPullToRefreshListView) findViewById(R.id.list);
		mRecordlist.setOnRefreshListener(this);
		mRecordlist.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {
			
			@Override
			public void showImages() {
			}
			
			@Override
			public void hideImages() {
				
			}
			
			@Override
			public void setIsUp(boolean isup) {
				// The list reports the scroll direction to this screen's medium-picture cache.
				ImageCache.getInstance(ACTIVITY_TAG + "medium_picture").setUp(isup);
			}
		});
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.pub).setOnClickListener(this);
		mLastRecordItem = new LastRecordItem(this, new User());
		mRecords = new ArrayList<_Record>();
		mAdapter = new HistoryAdapter(this,ACTIVITY_TAG);
		mSession = null;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mActivity = (Activity) bundle.getSerializable(ACTIVITY);
		}
		// mLast_record_id is still 0 here, so this loads the first page.
		new RefreshTask(mLast_record_id,mSession).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		// The cache is emptied 500 ms after the pause, once the loader for this tag has been
		// paused.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ImageCache.getInstance(ACTIVITY_TAG + "medium_picture").clearAll();
			}
		}, 500);
		
	}
	
	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition( R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.pub:
			// A join task runs only when a record is selected, and the screen closes either way.
			if(mAdapter != null && mAdapter.getSelectedRecord() != null){
				new JoinActiveTask(mActivity, mAdapter.getSelectedRecord()).execute();
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRefresh(boolean ishead) {
		// ishead is not read, so a pull from either end asks for the page after mLast_record_id
		// with the stored session.
		new RefreshTask(mLast_record_id,mSession).execute();
	}
	
	private class RefreshTask extends AsyncTask<Void, Void, NetworkResult>{
		/**
		 * The cursor is copied when the task is created, so a later change to mLast_record_id does
		 * not affect a request already queued.
		 */
		private long cursor = 0;
		private String session;
		public RefreshTask(long cursor,String session) {
			this.cursor = cursor;
			this.session = session;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected NetworkResult doInBackground(Void... params) {
			User user = WuliApplication.getInstance().getCurrentUser();
			// Runs off the UI thread and passes the current user's ID in both of the first two
			// arguments, along with the copied cursor, PAGE_SIZE and session.
			return WuliNetwork.getInstance().userrecords(user.getId(),user.getId(),cursor,PAGE_SIZE,session,"pic",null);
		}
		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				// Code "0" means success. When the screen is not paused, code "1" shows a network
				// alert and any other code shows the server message, or an empty string if there
				// is none.
				if("0".equals(result.getCode())){
					JSONObject jsonObject = (JSONObject) result.getData();
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> hashtable = DataParser.parserRecords((JSONObject) result.getData());
					// An isFinal of 1 means this is the last page, so the list stops offering
					// more.
					boolean isFinal = (Integer) hashtable.get("isFinal") == 1;
					String session = null;
					if(jsonObject.containsKey("session")){
						session = jsonObject.getString("session");
					}
					mSession = session;
					mRecordlist.setHasMore(!isFinal);
					mRecordlist.onRefreshComplete();
					if(hashtable.containsKey("records")){
						_Record[] records = (_Record[]) hashtable.get("records");
						// A cursor of 0 means a fresh first page, so the new records replace the
						// old ones instead of being appended.
						if(cursor == 0){
							mRecords.clear();
							mAdapter.clear();
						}
						if(records.length>0){
							// The last record's ID becomes the next cursor, so a page ending at ID
							// 840 makes the next request start from 840; an empty page leaves the
							// cursor as it was.
							mLast_record_id = records[records.length - 1].getRecordID();
						}
						if(isFinal){
							mRecordlist.setFooter(mLastRecordItem);
							mLastRecordItem.setSplitVisibility(View.GONE);
						}
						// A footer is added before setAdapter so that ListView wraps the adapter
						// and can take footers later; the temporary footer is then removed.
						if(mRecordlist.getAdapter()==null){
							mRecordlist.addFooterView(mLastRecordItem);
							mRecordlist.setAdapter(mAdapter);
							mRecordlist.removeFooterView(mLastRecordItem);
						}
						
						// mRecords mirrors the rows handed to the adapter.
						for (int i = 0; i < records.length; i++) {
							mRecords.add(records[i]);
						}
						mAdapter.addRecords(records);
						mAdapter.notifyDataSetChanged();
					}
				}else{
					mRecordlist.onRefreshComplete();
				}
				if(!"0".equals(result.getCode()) && !isPaused()){
					if ("1".equals(result.getCode())) {
						SysUtil.alert(HistoryRecordActivity.this,"网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(HistoryRecordActivity.this,(result.getMessage() != null) ? result.getMessage() : "");
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
