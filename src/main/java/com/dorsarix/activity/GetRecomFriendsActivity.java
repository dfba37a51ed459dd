/*
 * Lets the user pick people to recommend, either to a friend passed in under "friend" or to a
 * group passed in under KEY_RECOM_GROUP, and sends that choice to the server. onCreate reads the
 * extras, fills the empty-state text and binds SelectFriendsAdapter to the shared mUserList.
 * onResume starts FriendsTask, which fetches candidate users, sorts them into mUserList and
 * signals updateList to redraw. Tapping next joins the selected users' ids and hands them to
 * RecomFriendsTask, which closes the screen on success. The isRecomGroup flag, set once in
 * onCreate, chooses every network call and message.
 */
package com.dorsarix.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.SelectFriendsAdapter;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * 功能：智能提示好友信息
 * 
 */
public class GetRecomFriendsActivity extends WuliActivity implements View.OnClickListener{

	/**
	 * 为你推荐用户的key
	 */
	public final static String KEY_RECOM_FRIENDS = "recom_friend";
	/**
	 * Extra key whose presence switches the screen into group mode; its value must be a
	 * serializable Group.
	 */
	public final static String KEY_RECOM_GROUP = "recom_group";

	
	/**
	 * Empty-state templates: the %s gets the friend's nickname or the group name, and the font tag
	 * greys it once passed through Html.fromHtml.
	 */
	private final String TEXT_FORMAT_RECOM_FRIEND = "您所有的好友都已经是<font color='#999999'>%s</font>的好友了！";
	private final String TEXT_FORMAT_RRCOM_GROUP = "您所有的好友都已加入<font color='#999999'>%s</font>！";
	private ListView mListView;
	private View noRecmdUserView;
	private SelectFriendsAdapter mAdapter;

	private List<User> mUserList;
	/**
	 * Starts true so the first onResume always loads; FriendsTask clears it after any successful
	 * response, so returning to the screen does not reload.
	 */
	private boolean needToRefresh = true;
	private User mUser;
	private Group mGroup;
	private boolean isRecomGroup;
	private LinearLayout mLoading;
	private final Handler mHideHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_friends_layout);
		findViewById(R.id.back).setOnClickListener(this);
		noRecmdUserView = findViewById(R.id.no_recmd_user);
		mListView = (ListView)findViewById(R.id.friends);
		mListView.setDivider(this.getResources().getDrawable(R.drawable.xian_nr));
		mListView.setDividerHeight(2);
		mUserList = new ArrayList<User>();
		mLoading = (LinearLayout)findViewById(R.id.loading);
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			if(bundle.containsKey("friend")){
				mUser = (User) bundle.get("friend");
			}
			if(bundle.containsKey(KEY_RECOM_GROUP)){
				mGroup = (Group)bundle.getSerializable(KEY_RECOM_GROUP);
				isRecomGroup = true;
			}
		}
		TextView result = (TextView)noRecmdUserView.findViewById(R.id.result);
		String txtstr;
		if(isRecomGroup){
			txtstr = String.format(TEXT_FORMAT_RRCOM_GROUP, mGroup.getGroupName());
		}else{
			txtstr = String.format(TEXT_FORMAT_RECOM_FRIEND, android.text.TextUtils.htmlEncode(mUser.getNickname()));
		}
		Spanned spt = Html.fromHtml(txtstr);
		result.setText(spt);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		loadFriendList();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHideHandler.removeCallbacksAndMessages(null);
		// When recommending to a friend whose id is the signed-in user's but whose object differs,
		// the stored copy is replaced by the current user and a reload is forced.
		if (!isRecomGroup && mUser.getId() == WuliApplication.getInstance().getCurrentUser().getId()
				&& !mUser.equals(WuliApplication.getInstance().getCurrentUser())) {
			needToRefresh = true;
			mUser = WuliApplication.getInstance().getCurrentUser();
		}
		if (needToRefresh) {
			refreshFriends();
		}
		// mAdapter already exists here because onCreate built it through loadFriendList.
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		// The adapter is hidden 350 ms after the pause, on the main thread, rather than at once,
		// unless onResume comes first.
		mHideHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mAdapter.hide();
			}
		}, 350);
		super.onPause();
	}

	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	private void loadFriendList() {
		mAdapter = new SelectFriendsAdapter(this, mUserList, ACTIVITY_TAG);
		mListView.setAdapter(mAdapter);
	}

	private void refreshFriends() {
		FriendsTask task = new FriendsTask();
		task.execute();
	}


	private class FriendsTask extends AsyncTask<Void, Void, NetworkResult> {

		private Dialog progress;

		@Override
		protected void onPreExecute() {
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			mLoading.setVisibility(View.GONE);
			// Only code "0" counts as success; needToRefresh is cleared even when the parser
			// returns null, in which case the list is left untouched.
			if ("0".equals(result.getCode())) {
				final User[] users = DataParser.parserUsers((JSONObject) result.getData());
				needToRefresh = false;
				if (users != null) {
					mUserList.clear();
					for (int i = 0; i < users.length; i++) {
						mUserList.add(users[i]);
					}
					// Sorts by nickname with the Chinese collator before the handler redraws, so
					// the adapter sees the list already in order.
					AlphabetComparator cfc = new AlphabetComparator();
					Collections.sort(mUserList, cfc);
					Message msg = new Message();
					msg.obj = users;
					updateList.sendMessage(msg);
				}
			} else {
				// Any other code shows the empty-state view and the server's message.
				noRecmdUserView.setVisibility(View.VISIBLE);
				SysUtil.alert(GetRecomFriendsActivity.this, result.getMessage());
			}
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long myid = WuliApplication.getInstance().getCurrentUser().getId();
			// Group mode asks for users to recommend into mGroup, otherwise for users to recommend
			// to mUser, both on behalf of the signed-in user.
			NetworkResult result = isRecomGroup?
					WuliNetwork.getInstance().grouprecmdusers(myid, mGroup.getGroupId(), null):
					WuliNetwork.getInstance().getrecommendfriend(myid, mUser.getId(), null);
			return result;
		}

	}

	/**
	 * 用户列表排序
	 */
	public class AlphabetComparator implements Comparator<User> {

		@SuppressWarnings("unchecked")
		private RuleBasedCollator collator = (RuleBasedCollator) Collator//这个是关键
				.getInstance(Locale.CHINA);

		/**
		 * The keys' source strings are the nicknames themselves, a missing one as empty, so the
		 * result is the Locale.CHINA collator's ordering of the two; negative puts user1 first.
		 */
		public int compare(User user1, User user2) {
			// 参数值user1的CollationKey对象
			CollationKey c1 = collator.getCollationKey(user1.getNickname() == null ? "" : user1.getNickname());
			// 参数值user2的CollationKey对象
			CollationKey c2 = collator.getCollationKey(user2.getNickname() == null ? "" : user2.getNickname());
			// 实际排序方法
			return this.collator.compare(c1.getSourceString(), c2.getSourceString());
		}

	}

	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		// Clears the adapter 350 ms after destruction, skipped if it was never created.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mAdapter!=null){
					mAdapter.clear();
				}
			}
		}, 350);
		super.onDestroy();
	}


	/**
	 * 异步线程更新等等UI
	 */
	Handler updateList = new Handler() {
		public void handleMessage(Message msg) {
			// Reads mUserList, not msg.obj, so it shows whatever FriendsTask stored; an empty list
			// brings up the empty-state view.
			if(mUserList.size()==0){
				noRecmdUserView.setVisibility(View.VISIBLE);
			}else{
				noRecmdUserView.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
		};
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.next:
			Vector<User> friends = mAdapter.getSelectedFriends();
			// Joins the selected ids with commas: ids 5, 9 and 12 give "5,9,12"; no selection
			// gives an empty string, which is still sent.
			String str = "";
			for (int i = 0; i < friends.size(); i++){
				User user = friends.elementAt(i);
				str += user.getId();
				if(i < friends.size() - 1){
					str += ",";
				}
			}
			RecomFriendsTask task = new RecomFriendsTask(str);
			task.execute();
			break;

		}
	}

	private class RecomFriendsTask extends AsyncTask<Void, Void, NetworkResult> {

		private Dialog progress;
		String friends;

		public RecomFriendsTask(String friends){
			this.friends = friends;
		}

		@Override
		protected void onPreExecute() {
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			mLoading.setVisibility(View.GONE);
			// On success shows a confirmation worded for group or friend mode and closes the
			// screen; otherwise shows the server's message and stays.
			if ("0".equals(result.getCode())) {

				SysUtil.alert(GetRecomFriendsActivity.this, isRecomGroup?"推荐圈子成功":"推荐好友成功！");
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);

			} else {
				SysUtil.alert(GetRecomFriendsActivity.this, result.getMessage());
			}
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long myid = WuliApplication.getInstance().getCurrentUser().getId();
			// Sends the joined id string to the group or friend recommend call, matching the mode
			// used to load the list.
			NetworkResult result = isRecomGroup?
					WuliNetwork.getInstance().grouprecmd(myid, mGroup.getGroupId(), friends, null):
					WuliNetwork.getInstance().recommendfriend(myid, mUser.getId(), friends, null);
			return result;
		}

	}

}
