/*
 * Lists the users from the local friend database whom the user passed under KEY_USER also counts
 * as friends, with a count above the list. The filtering runs in AsyncLoadPageTask off the main
 * thread and builds a result wrapped as a NetworkResult; onPostExecute then creates a new adapter
 * and shows the count. Tapping a row opens another screen with that friend as the KEY_USER extra.
 * Image loading is paused and its cache cleared on pause, and the adapter is cleared after finish.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.CommonFriendsAdapter;
import com.dorsarix.bean.User;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CommonFriendsActivity extends WuliActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	public static final String KEY_USER = "user";
	public static final String KEY_FRIEND = "friend";
	public static final String KEY_FRIEND_COUNT = "friendcount";
	
	private CommonFriendsAdapter mAdapter;
	private _AnoHotPullToRefreshListView mListView;
	
	private User mUser;
	@SuppressWarnings("unused")
	private List<User> mUserList;
	private LinearLayout mLoading;
	private TextView mFriendCount;
	private boolean showCommonFriend;
	private boolean needToRefresh = true;
	private final Handler mHideHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_friends_layout);

		findViewById(R.id.back).setOnClickListener(this);
		mListView = (_AnoHotPullToRefreshListView)findViewById(R.id.friends);
		mFriendCount = (TextView) findViewById(R.id.friendscount);
		mListView.setDivider(getResources().getDrawable(R.drawable.xian_nr));
		mListView.setDividerHeight(2);
		
		// Precondition: callers must put a User under KEY_USER; getExtras() is dereferenced
		// without a null check.
		mUser = (User) getIntent().getExtras().get(KEY_USER);
		
		mListView.setOnItemClickListener(this);
		
		new AsyncLoadPageTask().execute();
	}
	
	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHideHandler.removeCallbacksAndMessages(null);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		// Hiding the adapter and clearing the "small_picture" cache waits 350 ms on a main-thread
		// Handler, unless onResume comes first, while the loader is paused at once.
		mHideHandler.postDelayed(new Runnable(){  
	        public void run() {
	        	if (mAdapter != null) {
	        		mAdapter.hide();
	        		ImageCache.getInstance(ACTIVITY_TAG+"small_picture").clearAll();
	        	}
	        }
	    }, 350);
		super.onPause();
	}
	
	@Override
	public void finish() {
		// Pauses loading and schedules the adapter clear before super.finish; the slide transition
		// must follow finish to apply to this exit.
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		new Handler().postDelayed(new Runnable(){  
	        public void run() {
	        	if (mAdapter != null) {
	        		mAdapter.clear();
	        	}
	        }
	    }, 350);
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The intent comes from switchActivity with selector 3, and the tapped adapter item is
		// passed as its KEY_USER extra.
		Intent intent = WuliApplication.getInstance().switchActivity(3);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable(KEY_USER, (User) mAdapter.getItem(position));
		intent.putExtras(mBundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	private class AsyncLoadPageTask extends AsyncTask<Void, Void, NetworkResult> {

		/**
		 * Reads only the local database, with no network call. The result is always built with
		 * code "0", so onPostExecute takes the success branch.
		 */
		protected NetworkResult doInBackground(Void... v) {
		    List<User> users = FriendDatabase.getFriendRecordDatabase().getFriends();
		    int num = 0;
		    List<User> users_ = new ArrayList<User>();
		    // A null friend list ends the loop at once and yields an empty result.
		    for (int i=0; users!=null&&i<users.size(); i++) {
		        if(mUser.isFriend(users.get(i).getId())) {
		            num ++;
		            users_.add(users.get(i));
		        }
		    }
		    NetworkResult result = new NetworkResult("0", "", users_);
			return result;
		}
		
		protected void onPostExecute(NetworkResult result) {
			try {
				if ("0".equals(result.getCode())) {
					
					List<User> users = (List<User>)result.getData();
					TextView count = (TextView) findViewById(R.id.friendscount);
					// For example, 3 matching friends show "3个共同好友". A new adapter replaces any
					// earlier one on each load.
					count.setText(users.size() + "个共同好友");
					mAdapter = new CommonFriendsAdapter(CommonFriendsActivity.this, users);
					mListView.setAdapter(mAdapter);
					
					mAdapter.notifyDataSetChanged();
				}else {
					if (!isPaused()) {
						if ("1".equals(result.getCode())) {
							SysUtil.alert(CommonFriendsActivity.this, "网断了，和宝贝玩一会儿再来");
						} else {
							SysUtil.alert(CommonFriendsActivity.this, result.getMessage() != null ? result.getMessage() : "");
						}
					}
				}
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
