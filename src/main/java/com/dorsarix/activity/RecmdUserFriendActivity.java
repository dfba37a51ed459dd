/*
 * Shown to a new user after registration. RecmdTask fetches recommended and system users into the
 * adapter, and the adapter reports its selection count through update. Clicking finish splits the
 * selected friends by status into two comma-separated id lists and sends them with AddTask. An
 * empty selection, or a back press, goes straight home. After a successful add the screen also
 * goes home, finishing itself.
 */
package com.dorsarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.RecmdFriendsAatper;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.widget.ProgressDialog;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 新用户的推荐好友页面：列出服务器推荐的人（默认全选），把选中的加为好友后进入首页。
 */
public class RecmdUserFriendActivity extends WuliActivity implements View.OnClickListener,
		RecmdFriendsAatper.FriendAddedListener {
	private RecmdFriendsAatper mAdapter;
	private Button mBtnFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recmd_friend_layout);

		mBtnFinish = (Button) findViewById(R.id.finish);
		mBtnFinish.setOnClickListener(this);

		// The activity is passed as FriendAddedListener, so the adapter calls update when the
		// selection changes.
		mAdapter = new RecmdFriendsAatper(this, ACTIVITY_TAG, this);
		((ListView) findViewById(R.id.list)).setAdapter(mAdapter);

		new RecmdTask().execute();
	}

	/**
	 * 返回键等于跳过
	 */
	@Override
	public void onBackPressed() {
		goHome();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.finish) {
			addFriends();
		}
	}

	@Override
	public void update(int num) {
		// For example, 3 selected shows "添加(3)"; 0 shows "跳过".
		mBtnFinish.setText(num > 0 ? "添加(" + num + ")" : "跳过");
	}

	private void goHome() {
		// A null intent skips the start, but this screen still finishes.
		Intent intent = WuliApplication.getInstance().switchActivity(WuliApplication.HOME_ACTIVITY);
		if (intent != null) {
			startActivity(intent);
		}
		finish();
	}

	private void addFriends() {
		StringBuilder recmd = new StringBuilder();
		StringBuilder sys = new StringBuilder();
		for (RecmdFriendsAatper.Friend friend : mAdapter.getAddedFriends()) {
			// Status TYPE_RECMD_FRIEND goes to the recmd list, and any other status goes to sys.
			// For example, recommended ids 12 and 34 and a system id 56 give recmd "12,34" and sys
			// "56".
			StringBuilder ids = friend.getStatus() == RecmdFriendsAatper.TYPE_RECMD_FRIEND ? recmd : sys;
			// A comma is written only before the second and later ids, so there is no leading
			// comma.
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(friend.getUser().getId());
		}
		// Nothing selected means no request is sent.
		if (recmd.length() == 0 && sys.length() == 0) {
			goHome();
		} else {
			new AddTask(recmd.toString(), sys.toString()).execute();
		}
	}

	private class RecmdTask extends AsyncTask<Void, Void, NetworkResult> {
		private Dialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(RecmdUserFriendActivity.this);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().recmduserfriend(userid, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			// On failure the adapter keeps its lists, but it is still refreshed and the button is
			// updated below.
			if ("0".equals(result.getCode())) {
				Hashtable<String, Object> hash = DataParser.parserRecmdFriends((JSONObject) result.getData());
				mAdapter.setRecmdUsers((Vector<User>) hash.get("recmd"));
				mAdapter.setSysUsers((Vector<User>) hash.get("sys"));
			} else {
				alertError(result);
			}
			mAdapter.notifyDataSetChanged();
			// Syncs the button with the default selection the adapter makes after loading.
			update(mAdapter.getAddedFriends().size());
		}
	}

	private class AddTask extends AsyncTask<Void, Void, NetworkResult> {
		private String recmd, sys;
		private Dialog progress;

		public AddTask(String recmd, String sys) {
			this.recmd = recmd;
			this.sys = sys;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(RecmdUserFriendActivity.this);
			// Not cancelable while friends are being added.
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			User user = WuliApplication.getInstance().getCurrentUser();
			// channel：注册来源，即用户的登录类型
			return WuliNetwork.getInstance().addrecmdfriend(user.getId(), user.getLoginType(), recmd, sys, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			if ("0".equals(result.getCode())) {
				goHome();
			} else {
				// On failure the screen stays, so the user can retry or skip.
				alertError(result);
			}
		}
	}
}
