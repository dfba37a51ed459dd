/*
 * Shows one group's topics in a pull-to-refresh list and keeps the title, create-topic button and
 * access note in step with the group. onCreate reads the Group from the CUR_GROUP extra, registers
 * for topic and group events and starts RefreshTopicTask with a null cursor. Each task fetches a
 * page, updates the mLastTopicId cursor and either replaces or appends topics in
 * GroupDetailAdapter. Topic and group events change the adapter or mGroup in place. Listeners are
 * added in onCreate and removed in finish and onDestroy, so those must stay paired.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.GroupDetailAdapter;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.GroupEventDispatch;
import com.dorsarix.event.TopicEventDispatch;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.Hashtable;
import java.util.List;

public class GroupDetailActivity extends WuliActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		_AnoHotPullToRefreshListView.OnRefreshListener, TopicEventDispatch.TopicListener,
		GroupEventDispatch.GroupListener {
	public static final String CUR_GROUP = "cur_group";
	private _AnoHotPullToRefreshListView mListView;
	private GroupDetailAdapter mAdapter;
	private TextView mTitleView;


	private String mLastTopicId;

	private Group mGroup;
	private LastRecordItem mLastRecordItem;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_detail_layout);

		TopicEventDispatch.getInstance().addTopicListener(this);
		GroupEventDispatch.getInstance().addGroupListener(this);
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);

		mLastRecordItem = new LastRecordItem(this, new User());

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mGroup = (Group) bundle.getSerializable(CUR_GROUP);
			// Status 1 shows the create-topic button; further down the same status hides the
			// access note, while a non-public group shows it.
			if(mGroup.getStatus()==1) this.findViewById(R.id.create_topic).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.create_topic).setOnClickListener(this);


		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.list);
		mListView.setDragDownToRefresh(true);
		mListView.setOnRefreshListener(this);
		// Only the scroll direction is used: it is forwarded to the four image caches keyed by
		// ACTIVITY_TAG and its size suffixes.
		mListView.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {

			@Override
			public void showImages() {
			}

			@Override
			public void hideImages() {
			}

			@Override
			public void setIsUp(boolean isUp) {
				ImageCache.getInstance(ACTIVITY_TAG).setUp(isUp);
				ImageCache.getInstance(ACTIVITY_TAG + "big_picture").setUp(isUp);
				ImageCache.getInstance(ACTIVITY_TAG + "medium_picture").setUp(isUp);
				ImageCache.getInstance(ACTIVITY_TAG + "small_picture").setUp(isUp);
			}
		});

		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText(mGroup.getGroupName());
		mAdapter = new GroupDetailAdapter(this, ACTIVITY_TAG);
		mAdapter.setGroup(mGroup);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		if(mGroup.getStatus()==1){
			findViewById(R.id.authority_descn).setVisibility(View.GONE);
		}else if(!mGroup.isPublic()) {
			findViewById(R.id.authority_descn).setVisibility(View.VISIBLE);
		}

		// mLastTopicId is still null here, so the first request asks for the first page.
		new RefreshTopicTask(mLastTopicId).execute();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		super.onPause();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		TopicEventDispatch.getInstance().removeTopicListener(this);
		GroupEventDispatch.getInstance().removeGroupListener(this);
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Cancels image loads and removes both listeners before finishing, so this activity stops
		// receiving topic and group events.
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);

		TopicEventDispatch.getInstance().removeTopicListener(this);
		GroupEventDispatch.getInstance().removeGroupListener(this);

		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.create_topic:
			Intent intent = WuliApplication.getInstance().switchActivity(33);
			Bundle bundle = new Bundle();
			bundle.putSerializable("group", mGroup);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 never opens anything; other positions go to the adapter as they are and the
		// topic is passed under the "topic" extra.
		if (position > 0) {
			// 调到帖子详情页面
			final Topic topic = (Topic) mAdapter.getItem(position);

			Intent intent = WuliApplication.getInstance().switchActivity(36);
			Bundle bundle = new Bundle();
			bundle.putSerializable("topic", topic);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	@Override
	public void onRefresh(boolean isUp) {
		// A pull down (isUp false) drops the cursor so the first page is fetched again and
		// replaces the list; a pull up keeps it and appends the next page.
		if (!isUp) {
			mLastTopicId = null;
		}

		new RefreshTopicTask(mLastTopicId).execute();
	}

	private class RefreshTopicTask extends AsyncTask<Void, Void, NetworkResult> {
		private String cursor;

		public RefreshTopicTask(String cursor) {
			this.cursor = cursor;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			// The cursor is the last topic id from the previous page, or null for the first page.
			NetworkResult result = WuliNetwork.getInstance().topics(userid, mGroup.getGroupId(), cursor, null);
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(NetworkResult result) {
			// Any exception while applying the result is printed and swallowed, and the remaining
			// steps are skipped.
			try {
				mListView.hideHeader();
				mListView.onRefreshComplete();
				if ("0".equals(result.getCode())) {
					Hashtable<String, Object> hash = DataParser.parserTopics((JSONObject) result.getData());
					// isFinal is true only when the parser supplies 1; a missing key means more
					// pages may follow.
					boolean isFinal = false;
					if (hash.containsKey("isFinal")) {
						if ((Integer) (hash.get("isFinal")) == 1) {
							isFinal = true;
						} else {
							isFinal = false;
						}
					}
					// The cursor is updated here for the next pull up; if the key is absent the
					// old cursor stays.
					if (hash.containsKey("last_topic_id")) {
						mLastTopicId = hash.get("last_topic_id").toString();
					}
					mListView.setHasMore(!isFinal);
					// On the last page the footer shows mLastRecordItem with its split line
					// hidden.
					if (isFinal) {
						mListView.setFooter(mLastRecordItem);
						mLastRecordItem.setSplitVisibility(View.GONE);
					}

					// Fresh group data replaces mGroup and reruns the same status and visibility
					// rules as onChanged(Group).
					if (hash.containsKey("group_info")) {
						mGroup = (Group) hash.get("group_info");
						 mTitleView.setText(mGroup.getGroupName());
						if(mGroup.getStatus()==1){
							findViewById(R.id.create_topic).setVisibility(View.VISIBLE);
							findViewById(R.id.authority_descn).setVisibility(View.GONE);
						}else {
							findViewById(R.id.create_topic).setVisibility(View.INVISIBLE);
							if(!mGroup.isPublic()) {
								findViewById(R.id.authority_descn).setVisibility(View.VISIBLE);
							}
						}

						mAdapter.setGroup(mGroup);
					}

					if (hash.containsKey("topic_list")) {
						List<Topic> topics = (List<Topic>) hash.get("topic_list");
						// An empty cursor means a first-page load, so old topics are cleared
						// before adding; otherwise the page is appended.
						if (TextUtils.isEmpty(cursor)) {
							mAdapter.clear();
						}
						mAdapter.addTopics(topics);
					}
					if (mListView.getAdapter() == null) {
						mListView.setAdapter(mAdapter);
					}


					mAdapter.notifyDataSetChanged();

				} else {
					// Errors alert only while visible; code "1" falls back to a network message
					// when the server gives none, other codes to empty text.
					if (!isPaused()) {
						if ("1".equals(result.getCode())) {
							SysUtil.alert(GroupDetailActivity.this, (result.getMessage() == null) ? "网断了，和宝贝玩一会儿再来" : result.getMessage());
						} else {
							SysUtil.alert(GroupDetailActivity.this, (result.getMessage() == null) ? "" : result.getMessage());
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRemove(Topic topic) {
		// Topic events always update the adapter but redraw only when not paused; onResume redraws
		// anyway.
		mAdapter.removeTopic(topic);
		if (!isPaused()) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPublish(Topic topic) {
		// A new topic goes to the top and the list scrolls there.
		mAdapter.addTopic(topic, 0);
		if (!isPaused()) {
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(0);
		}
	}

	@Override
	public void onChanged(Topic topic) {
		mAdapter.changeTopic(topic);
		if (!isPaused()) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRemove(Group group) {
	}

	@Override
	public void onPublish(Group group) {
	}

	@Override
	public void onChanged(Group group) {
		mGroup = group;
		mTitleView.setText(mGroup.getGroupName());
		// A group with status other than 1 hides create-topic; if it is not public the access note
		// is shown, if public the note is left as it was.
		if(mGroup.getStatus()==1){
			findViewById(R.id.create_topic).setVisibility(View.VISIBLE);
			findViewById(R.id.authority_descn).setVisibility(View.GONE);
		}else {
			findViewById(R.id.create_topic).setVisibility(View.INVISIBLE);
			if(!mGroup.isPublic()) {
				findViewById(R.id.authority_descn).setVisibility(View.VISIBLE);
			}
		}
		mAdapter.setGroup(mGroup);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void joinGroup(int action) {
		// Action 1 shows create-topic for public groups or types 1 and 2 and hides it otherwise;
		// action 2 hides it; other values change nothing.
		if(action==1){
			if(mGroup.isPublic() || mGroup.getGroupType()==2 || mGroup.getGroupType()==1){
				findViewById(R.id.create_topic).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.create_topic).setVisibility(View.GONE);
			}
		}else if(action==2){
			findViewById(R.id.create_topic).setVisibility(View.GONE);
		}
	}
	@Override
	public void addFriend(Group group) {
		// Counts change on mGroup, not on the passed group: an accepted request lowers applyCount
		// by one and raises userCount by one, so 3 and 20 become 2 and 21.
		mGroup.setApplyCount(mGroup.getApplyCount()- 1);
		mGroup.setUserCount(mGroup.getUserCount() + 1);
		mAdapter.setGroup(mGroup);
		if (!isPaused()) {
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void delFriend(Group group) {
		// Removing a member lowers userCount by one.
		mGroup.setUserCount(mGroup.getUserCount() - 1);
		mAdapter.setGroup(mGroup);
		if (!isPaused()) {
			mAdapter.notifyDataSetChanged();
		}

	}
	
	@Override
	public void rejectRequest(Group group) {
		// A rejected request lowers only applyCount.
		mGroup.setApplyCount(mGroup.getApplyCount()- 1);
		mAdapter.setGroup(mGroup);
		if (!isPaused()) {
			mAdapter.notifyDataSetChanged();
		}

	}
}
