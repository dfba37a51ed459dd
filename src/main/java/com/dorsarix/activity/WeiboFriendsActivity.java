/*
 * Lists the current user's Sina Weibo friends in three groups from getsinafriend: existing
 * friends, Weibo users on the app who can get a friend request, and others who can be invited.
 * RefreshTask turns the parsed groups into UserItems in that order, each with its type. The
 * adapter calls setRequest when a row's action is tapped. An empty result, from having no friends
 * or from a failed request, adds a footer saying there are no Weibo friends.
 */
package com.dorsarix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.WeiboFriendsAdapter;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.task.FriendRequestTask;
import com.dorsarix.task.InviteFriendTask;
import com.dorsarix.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * 新浪微博好友页面：已是好友的、已在唔哩可加为好友的、还没用唔哩可邀请的微博好友。
 */
public class WeiboFriendsActivity extends WuliActivity implements View.OnClickListener,
		WeiboFriendsAdapter.SendRequestListener {
	private ListView mListView;
	private WeiboFriendsAdapter mAdapter;

	/**
	 * 与通讯录好友的列表项相同
	 */
	public static class UserItem extends ContactFriendsActivity.UserItem {
		/**
		 * Reuses the contact item and its type constants, so the adapter can treat both lists
		 * alike.
		 */
		public UserItem(User user) {
			super(user);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_friends_layout);

		findViewById(R.id.back).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new WeiboFriendsAdapter(this, this);
		mListView.setAdapter(mAdapter);

		new RefreshTask().execute();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	/**
	 * 已在唔哩的发好友请求，其他的发微博邀请
	 */
	@Override
	public void setRequest(UserItem item) {
		User user = item.getUser();
		// TYPE_WULI_USER sends a friend request by user id. Any other type sends a "weibo" invite
		// with the openid and nickname.
		if (item.getType() == UserItem.TYPE_WULI_USER) {
			new FriendRequestTask(user.getId()).execute();
		} else {
			long myid = WuliApplication.getInstance().getCurrentUser().getId();
			new InviteFriendTask(myid, "weibo", String.valueOf(user.getOpenid()), user.getNickname(), null).execute();
		}
	}

	@SuppressWarnings("unchecked")
	private void addItems(List<UserItem> items, Hashtable<String, Object> hash, String key, int type) {
		// A missing key adds nothing, so an absent group is simply skipped.
		if (hash.containsKey(key)) {
			for (User user : (Vector<User>) hash.get(key)) {
				UserItem item = new UserItem(user);
				item.setType(type);
				items.add(item);
			}
		}
	}

	private class RefreshTask extends AsyncTask<Void, Void, NetworkResult> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(WeiboFriendsActivity.this);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().getsinafriend(userid, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			// Built fresh; the order of the three addItems calls is the display order.
			List<UserItem> items = new ArrayList<UserItem>();
			if ("0".equals(result.getCode())) {
				Hashtable<String, Object> hash = DataParser.parserSinaFriends((JSONObject) result.getData());
				addItems(items, hash, "sinaFriendUsers", UserItem.TYPE_MY_FRIEND);
				addItems(items, hash, "sinaUsers", UserItem.TYPE_WULI_USER);
				addItems(items, hash, "inviteSinaUsers", UserItem.TYPE_CONTACT_USER);
			} else {
				alertError(result);
			}

			// An empty list, whether no friends came back or the request failed, gets the footer.
			if (items.size() == 0) {
				View footer = LayoutInflater.from(WeiboFriendsActivity.this).inflate(R.layout.recmd_user_footer, null);
				((TextView) footer.findViewById(R.id.result)).setText("你暂时没有微博好友");
				mListView.addFooterView(footer);
			}
			// Items are set even when empty, so the adapter always reflects this response.
			mAdapter.setItems(items);
			mAdapter.notifyDataSetChanged();
		}
	}
}
