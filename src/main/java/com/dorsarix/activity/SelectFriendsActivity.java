/*
 * Shows the current user's friends so several can be picked, then returns their ids to the caller.
 * onCreate wires an empty list to the adapter. onResume starts FriendsTask when a refresh is due.
 * The task's result goes through the updateList handler, which replaces the list, toggles the
 * empty-state view and sorts by nickname with a Chinese collator. The next button joins the
 * selected ids into a comma-separated result, back cancels, and both finish the activity.
 */
package com.dorsarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.SelectFriendsAdapter;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class SelectFriendsActivity extends WuliActivity implements
		android.view.View.OnClickListener {
	private ListView mListView;
	View noRecmdUserView;
	private List<User> mUserList;
	private SelectFriendsAdapter mAdapter;
	/**
	 * Starts true so the first onResume fetches; only a successful response sets it false, so a
	 * failed fetch is retried on the next resume.
	 */
	private boolean needToRefresh = true;
	private User mUser;
	private LinearLayout mLoading;
	private final Handler mHideHandler = new Handler();
	public static final String KEY_SELECTED_FRIENDS = "selected_friends";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_friends_layout);

		noRecmdUserView = findViewById(R.id.no_recmd_user);
		((TextView) noRecmdUserView.findViewById(R.id.result))
				.setText("没有好友，赶快添加好友吧！");
		mListView = (ListView) findViewById(R.id.friends);
		mListView.setDivider(this.getResources().getDrawable(R.drawable.xian_nr));
		mListView.setDividerHeight(2);

		mUserList = new ArrayList<User>();
		mLoading = (LinearLayout) findViewById(R.id.loading);
		mUser = WuliApplication.getInstance().getCurrentUser();

		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		loadFriendList();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHideHandler.removeCallbacksAndMessages(null);

		// Same id but an unequal object means the current user's data has been replaced, so the
		// list is fetched again for the new object.
		if (mUser.getId() == WuliApplication.getInstance().getCurrentUser()
				.getId() && !mUser.equals(WuliApplication.getInstance().getCurrentUser())) {
			needToRefresh = true;
			mUser = WuliApplication.getInstance().getCurrentUser();
		}

		if (needToRefresh) {
			refreshFriends();
		}
		// Safe to call here because onCreate always creates the adapter before the first onResume.
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// 暂停加载图片
		ImageLoader.getInstance().pause(ACTIVITY_TAG);

		// Hides adapter images 350 ms after pausing rather than at once; onResume cancels it.
		mHideHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 回收item中设置的图片，防止内存泄露
				mAdapter.hide();
			}
		}, 350);
		super.onPause();
	}

	private void loadFriendList() {
		mAdapter = new SelectFriendsAdapter(this, mUserList, ACTIVITY_TAG);
		mListView.setAdapter(mAdapter);
	}

	private void refreshFriends() {
		FriendsTask task = new FriendsTask();
		task.execute();
	}

	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		new android.os.Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 回收item中设置的图片，防止内存泄露
				if (mAdapter != null) {
					mAdapter.clear();
				}
			}
		}, 350);
		super.onDestroy();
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
			// A code of "0" is success; any other code shows the empty-state view and the server's
			// message, and the list keeps whatever it held before.
			if ("0".equals(result.getCode())) {
				User[] users = DataParser.parserUsers((JSONObject) result
						.getData());
				needToRefresh = false;
				// A null parse result leaves needToRefresh false and the current list unchanged.
				if (users != null) {
					Message msg = new Message();
					msg.obj = users;
					updateList.sendMessage(msg);
				}
			} else {
				noRecmdUserView.setVisibility(View.VISIBLE);
				SysUtil.alert(SelectFriendsActivity.this, result.getMessage());
			}

		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().getFriends(mUser.getId(),
					null);
		}
	}

	private Handler updateList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			User[] result = (User[]) msg.obj;
			mUserList.clear(); // 必须清除，否则会出现重复数据
			for (int i = 0; i < result.length; i++) {
				mUserList.add((User) result[i]);
			}

			if (mUserList.size() == 0) {
				noRecmdUserView.setVisibility(View.VISIBLE);
			} else {
				noRecmdUserView.setVisibility(View.GONE);
			}
			
			// Sorting runs after each refill, so the adapter always sees nicknames in Chinese
			// collation order.
			AlphabetComparator cfc = new AlphabetComparator();
			Collections.sort(mUserList, cfc);
			mAdapter.notifyDataSetChanged();

		}
	};

	public class AlphabetComparator implements Comparator<User> {
		/**
		 * The collator is created per comparator, so each refill builds one for its sort.
		 */
		private RuleBasedCollator collator = (RuleBasedCollator) Collator
				.getInstance(java.util.Locale.CHINA);

		@Override
		public int compare(User p1, User p2) {
			java.text.CollationKey c1 = collator.getCollationKey(p1
					.getNickname() == null ? "" : p1.getNickname());
			java.text.CollationKey c2 = collator.getCollationKey(p2
					.getNickname() == null ? "" : p2.getNickname());
			// The collation keys are only used to recover the original nicknames, so the result is
			// a plain collator comparison of the two names.
			return collator.compare(c1.getSourceString(), c2.getSourceString());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			setResult(RESULT_CANCELED);
			break;
		case R.id.next:
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Ids are joined in the adapter's selection order, e.g. selected ids 5, 12 and 7 give
			// "5,12,7"; with nothing selected the result is an empty string.
			String id = "";
			Vector<User> friends = mAdapter.getSelectedFriends();
			for (int i = 0; i < friends.size(); i++) {
				User user = friends.elementAt(i);
				id += user.getId();
				if (i < friends.size() - 1) {
					id += ",";
				}
			}
			bundle.putString(KEY_SELECTED_FRIENDS, id);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			break;

		default:
			break;
		}

		// Every click, including an unknown id, finishes the activity with a slide-out animation.
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
