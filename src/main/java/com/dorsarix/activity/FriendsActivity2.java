/*
 * Shows the friend list of the User passed in the launching intent, sorted by nickname. onResume
 * starts a FriendsTask while needToRefresh is set. The task fetches the friends of mUser in the
 * background, parses them on success and posts the array to the updateList handler. The handler
 * copies and sorts the users into mUserList, then loadFriendList builds a new adapter and the
 * item-click routing. onPause and finish first pause or cancel image loading for this screen, then
 * release adapter resources after a 350 ms delay.
 */
package com.dorsarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.FriendsAdapter2;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FriendsActivity2 extends WuliActivity implements View.OnClickListener {
	private FriendsAdapter2 mAdapter;
	private _AnoHotPullToRefreshListView mListView;
	private List<User> mUserList;
	private TextView mFriendCount;
	private LinearLayout mLoading;
	private User mUser;
	/**
	 * Cleared only when a fetch returns code "0"; after a failed fetch it stays true, so the next
	 * onResume fetches again.
	 */
	private boolean needToRefresh = true;
	private final Handler mHideHandler = new Handler();

	public final static String KEY_USER = "user";
	public final static String KEY_FRIEND = "friend";
	public final static String KEY_FRIEND_COUNT = "friendcount";

	public final static int HANDLE_REQUEST = 10001;
	public final static int REQUEST_FRIENDS = 10002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_layout2);
		findViewById(R.id.back).setOnClickListener(this);
		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.friends);
		mFriendCount = (TextView) findViewById(R.id.friendscount);
		mListView.setDivider(getResources().getDrawable(R.drawable.xian_nr));
		mListView.setDividerHeight(2);
		mUserList = new ArrayList<User>();
		mLoading = (LinearLayout) findViewById(R.id.loading);
		// Requires the intent extras to hold a User under KEY_USER; without them this line or the
		// nickname call below throws.
		mUser = (User) getIntent().getExtras().get(KEY_USER);
		// The list is still empty here, so the count reads zero until the first fetch completes.
		mFriendCount.setText(new StringBuilder(String.valueOf(mUserList.size())).append("个朋友").toString());
		needToRefresh = true;

		Button recmdView = (Button) findViewById(R.id.btn_recmd);
		recmdView.setOnClickListener(this);
		recmdView.setText("向"+mUser.getNickname()+"推荐好友");
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHideHandler.removeCallbacksAndMessages(null);
		if (needToRefresh) {
			refreshFriends();

		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		super.onPause();
		// Runs 350 ms after the pause, unless onResume comes first, and checks mAdapter, because
		// the adapter only exists once a fetch has succeeded.
		mHideHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mAdapter != null) {
					mAdapter.hide();
					ImageCache.getInstance(ACTIVITY_TAG + "small_picture").clearAll();
				}
			}
		}, 350);
	}

	/**
	 * Created as a field, so it is bound to the main thread's looper and handleMessage runs on the
	 * UI thread. It refills mUserList in place, sorts it by nickname and then rebuilds the
	 * adapter.
	 */
	private Handler updateList = new Handler() {
		public void handleMessage(Message msg) {
			User[] users = (User[]) msg.obj;
			mUserList.clear();
			for (int i = 0; i < users.length; ++i) {
				mUserList.add(users[i]);
			}
			AlphabetComparator cfc = new AlphabetComparator();
			Collections.sort(mUserList, cfc);
			loadFriendList();
		}
	};

	private void loadFriendList() {
		mFriendCount.setText(new StringBuilder(String.valueOf(mUserList.size())).append("个朋友").toString());
		// A fresh adapter over the same mUserList is created on every load and replaces the
		// previous one.
		mAdapter = new FriendsAdapter2(this, mUserList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The clicked position indexes mUserList directly, so rows and list entries must
				// stay in the same order.
				final User cUser = mUserList.get(position);
				User my = WuliApplication.getInstance().getCurrentUser();
				// If the clicked user is the current user or already one of their friends, screen
				// 3 opens with the user under KEY_USER; anyone else opens screen 26 under
				// KEY_FRIEND.
				if (my.getId() == cUser.getId() || WuliApplication.getInstance().getCurrentUser().isFriend(cUser.getId())) {
					Intent intent = WuliApplication.getInstance().switchActivity(3);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable(KEY_USER, cUser);
					intent.putExtras(mBundle);
					FriendsActivity2.this.startActivity(intent);
					FriendsActivity2.this.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
				} else {

					Intent intent = WuliApplication.getInstance().switchActivity(26);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable(KEY_FRIEND, cUser);
					intent.putExtras(mBundle);
					FriendsActivity2.this.startActivity(intent);
					FriendsActivity2.this.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
				}
			}

		});
	}

	private void refreshFriends() {
		FriendsTask task = new FriendsTask();
		task.execute();
	}

	private class FriendsTask extends AsyncTask<Void, Void, NetworkResult> {
		private Dialog progress;

		public FriendsTask() {
		}

		@Override
		protected void onPreExecute() {
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			mLoading.setVisibility(View.GONE);
			if ("0".equals(result.getCode())) {
				User[] users = DataParser.parserUsers((JSONObject) result.getData());
				// The flag is cleared even when parsing yields null, and in that case the list
				// stays as it was.
				needToRefresh = false;
				if (users != null) {
					Message msg = new Message();
					msg.obj = users;
					updateList.sendMessage(msg);
				}
			} else {
				SysUtil.alert(FriendsActivity2.this, result.getMessage());
			}

		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().getFriends(mUser.getId(), null);
		}
	}

	@Override
	public void finish() {
		// Image loads are cancelled before the exit transition, and the adapter is cleared 350 ms
		// later.
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mAdapter != null)
					mAdapter.clear();
			}
		}, 350);
		
	}

	/**
	 * Orders users by nickname using the Collator rules for Locale.CHINA, not raw char values. The
	 * instance is built once per sort in updateList.
	 */
	public class AlphabetComparator implements Comparator<User> {
		private RuleBasedCollator collator;

		public AlphabetComparator() {
			collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
		}

		public int compare(User user1, User user2) {
			CollationKey c1 = collator.getCollationKey(user1.getNickname() == null ? "" : user1.getNickname());
			CollationKey c2 = collator.getCollationKey(user2.getNickname() == null ? "" : user2.getNickname());
			// The comparison runs on the original nickname strings taken back from the keys, so
			// the result equals collator.compare on the two nicknames.
			return collator.compare(c1.getSourceString(), c2.getSourceString());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_recmd:
			Intent intent = WuliApplication.getInstance().switchActivity(25);
			Bundle bundle = new Bundle();
			
			// mUser goes to screen 25 under KEY_FRIEND, and that screen is started with
			// REQUEST_FRIENDS.
			bundle.putSerializable(KEY_FRIEND,mUser);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_FRIENDS);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		}

	}
}
