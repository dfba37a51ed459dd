/*
 * Pages through the current user's topics with a cursor. mLastTopicId starts null, and
 * UserTopicsTask sends it to usertopics and stores the returned last_topic_id. Each pull-up
 * therefore fetches the page after the last one shown and appends it to the adapter. total_count
 * sets the header text, and isFinal ends paging by turning off "has more" and adding the
 * last-record footer. Tapping a Topic row opens topic detail with that topic as the "topic" extra.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.UserTopicAdapter;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.Hashtable;
import java.util.List;

/**
 * 我的话题页面：分页列出当前用户的话题，上拉加载更多，点击进入话题详情。
 */
public class UserTopicsActivity extends WuliActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, _AnoHotPullToRefreshListView.OnRefreshListener {
	private _AnoHotPullToRefreshListView mListView;
	private UserTopicAdapter mAdapter;
	private TextView mCountView;
	private LastRecordItem mLastRecordItem;
	/**
	 * Null for the first page. A response without last_topic_id keeps the previous cursor.
	 */
	private String mLastTopicId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_topics_layout);

		findViewById(R.id.back).setOnClickListener(this);
		mCountView = (TextView) findViewById(R.id.topic_count);
		// Built once with an empty User, and attached as the footer only after the final page.
		mLastRecordItem = new LastRecordItem(this, new User());

		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.list);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		mAdapter = new UserTopicAdapter(this, ACTIVITY_TAG);
		mListView.setAdapter(mAdapter);

		new UserTopicsTask().execute();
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Only Topic items open detail; anything else the list returns at that position is
		// ignored.
		if (item instanceof Topic) {
			Intent intent = WuliApplication.getInstance().switchActivity(WuliApplication.TOPIC_DETAIL_ACTIVITY);
			Bundle bundle = new Bundle();
			bundle.putSerializable("topic", (Topic) item);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	/**
	 * 只有上拉：接着上一页取下一页
	 */
	@Override
	public void onRefresh(boolean isUp) {
		// isUp is ignored; every refresh loads the next page after mLastTopicId.
		new UserTopicsTask().execute();
	}

	private class UserTopicsTask extends AsyncTask<Void, Void, NetworkResult> {
		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().usertopics(userid, mLastTopicId, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(NetworkResult result) {
			// Ends the refresh indicator before checking the result, so it also stops on error.
			mListView.onRefreshComplete();
			if ("0".equals(result.getCode())) {
				Hashtable<String, Object> hash = DataParser.parserUserTopics((JSONObject) result.getData());
				// isFinal is true only when the key is present and equals 1. A missing key means
				// more pages are assumed.
				boolean isFinal = hash.containsKey("isFinal") && (Integer) hash.get("isFinal") == 1;
				if (hash.containsKey("last_topic_id")) {
					mLastTopicId = hash.get("last_topic_id").toString();
				}
				if (hash.containsKey("total_count")) {
					int count = (Integer) hash.get("total_count");
					mAdapter.setTotalCount(count);
					mCountView.setText("话题总数：" + count + "个");
				}
				if (hash.containsKey("topic_list")) {
					// Topics are appended, never replaced, so earlier pages stay in the list.
					mAdapter.addTopics((List<Topic>) hash.get("topic_list"));
				}
				mListView.setHasMore(!isFinal);
				if (isFinal) {
					mListView.setFooter(mLastRecordItem);
					mLastRecordItem.setSplitVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				alertError(result);
			}
		}
	}
}
