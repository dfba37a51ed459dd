/*
 * Shows the pending friend requests held by the RefreshMessage singleton and lets the user accept
 * or reject each one, either inline through the adapter's SendListener callbacks or by opening a
 * detail screen and waiting for its result. Both paths record the chosen row in mFriendIndex. The
 * background task or onActivityResult later removes that same row from mUserList and refreshes the
 * adapter. When a request is accepted, the user returned by the server replaces the current user
 * and the friend is stored in FriendDatabase before the request is dropped from RefreshMessage.
 */
package com.dorsarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.FriendsRequestAdapter;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.User;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class FriendRequestListActivity extends WuliActivity implements
		AdapterView.OnItemClickListener, FriendsRequestAdapter.SendListener {

	/**
	 * Request code for the detail screen, checked again in onActivityResult so that only that
	 * screen's result removes a row.
	 */
	public static final int HANDLE_REQUEST = 10001;

	private ListView mFriendsList;
	/**
	 * The adapter is built on this same list, so removing an entry here and then calling
	 * notifyDataSetChanged keeps the rows on screen in step.
	 */
	private List<User> mUserList;
	private FriendsRequestAdapter mAdapter;
	
	private User mUser;
	
	/**
	 * Row index shared by onItemClick, agree, reject and both result handlers; whichever call set
	 * it last decides which row gets removed.
	 */
	private int mFriendIndex;
	
	private boolean resultOk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_request_list_layout);
		
		mFriendsList = (ListView)findViewById(R.id.requests);
		mFriendsList.setOnItemClickListener(this);
		
		mUserList = new ArrayList<User>();
		
		RefreshMessage message = RefreshMessage.getInstance();
		Vector<Hashtable<String, Object>> requests = message.getFriendsRequest();
		// With no pending requests the null check leaves the list empty; each entry is a map whose
		// "user" key holds the requesting User.
		for(int i = 0; requests!=null && i < requests.size(); i++){
			User user = (User) requests.elementAt(i).get("user");
			mUserList.add(user);
		}

		mAdapter = new FriendsRequestAdapter(this, mUserList, this);
		mFriendsList.setAdapter(mAdapter);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		if (mAdapter != null)
			mAdapter.show();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mAdapter != null)
			mAdapter.hide();
		super.onPause();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Set after super.finish so the closing animation also applies when the back button calls
		// finish.
		overridePendingTransition(R.anim.left_in, R.anim.no_anim_back);
	}
	

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mFriendIndex = position;
		Intent intent = WuliApplication.getInstance().switchActivity(4);

		Bundle bundle = new Bundle();
		// The tapped User goes to the started screen under the "friend" key; that screen's result
		// code decides whether the row is dropped.
		bundle.putSerializable("friend", mUserList.get(position));
		intent.putExtras(bundle);
		startActivityForResult(intent, HANDLE_REQUEST);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	
	
	public void agree(int position) {
		// the task's result is applied to the entry at mFriendIndex
		mFriendIndex = position;
		User user = mUserList.get(position);
		new FriendRequestTask(user.getId(), FriendRequestTask.ACCEPT_FRIEND_REQUEST).execute();
	}
	
	public void reject(int position) {
		mFriendIndex = position;
		User user = mUserList.get(position);
		new FriendRequestTask(user.getId(), FriendRequestTask.REJECT_FRIEND_REQUEST).execute();
	}
	

	/**
	 * Sends the accept or reject call off the UI thread; the non-cancelable progress dialog keeps
	 * the user from tapping other rows until the call returns.
	 */
	private class FriendRequestTask extends AsyncTask<Void, Void, NetworkResult> {
		public static final int ACCEPT_FRIEND_REQUEST = 1;
		public static final int REJECT_FRIEND_REQUEST = 2;

		private Dialog progress;
		
		long mFriendid;
		int mType;
		
		public FriendRequestTask(long friendid, int type) {
			mFriendid = friendid;
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			if (progress == null) {
				progress = new ProgressDialog(FriendRequestListActivity.this);
				progress.setCancelable(false);
			}
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			NetworkResult result = null;
			
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			// ACCEPT sends true and REJECT sends false to friendRequest; any other type leaves the
			// result null.
			switch (mType) {
			case ACCEPT_FRIEND_REQUEST:
				{
					result = WuliNetwork.getInstance().friendRequest(userid, mFriendid, true, null);
				}
				break;
			case REJECT_FRIEND_REQUEST:
				{
					result = WuliNetwork.getInstance().friendRequest(userid, mFriendid, false, null);
				}
				break;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(NetworkResult result) {
			
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			
			// Code "0" means success: only an accept also stores the friend and, when the server
			// returns a user, replaces the current user; a reject just removes the request and its
			// row.
			if ("0".equals(result.getCode())) {
				
				User user = (User) result.getData();
				User friend = (User)mUserList.get(mFriendIndex);
				
				switch (mType) {
				case ACCEPT_FRIEND_REQUEST:
				{
					if (user != null) {
						WuliApplication.getInstance().setCurrentUser(user);
					}
					FriendDatabase.getFriendRecordDatabase().putFriend(friend);
				}
				break;
				}
				
				RefreshMessage.getInstance().removeFriendRequest(friend.getId());
				mUserList.remove(mFriendIndex);
				mAdapter.notifyDataSetChanged();
				
			} else if (!FriendRequestListActivity.this.isPaused()) {
				if ("1".equals(result.getCode())) {
					SysUtil.alert(FriendRequestListActivity.this, "网断了，和宝贝玩一会儿再来");
				} else {
					SysUtil.alert(FriendRequestListActivity.this, result.getMessage()!=null?result.getMessage():"");
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK, so a successful return from the detail screen removes the row
		// recorded by onItemClick.
		if(resultCode == -1 && requestCode == HANDLE_REQUEST){
			mUserList.remove(mFriendIndex);
			mAdapter.notifyDataSetChanged();
		}		
	}

}
