/*
 * Shows the awards for one activity, which the caller passes in the intent extras under
 * CUR_ACTIVITY. GetAwardTask fetches the awards once, when the screen is created. On success it
 * creates the adapter on first use and fills it. Tapping an award opens the record screen for that
 * award's record.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.ActivityAwardAdapter;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.ActivityAward;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

import java.util.Hashtable;
import java.util.Vector;

public class ActivityAwardActivity extends WuliActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ActivityAwardAdapter mAdapter;
	private ListView mListView;
	private Activity mCurActivity;
	public static final String CUR_ACTIVITY = "cur_activity";
	private ImageView mRefreshIcon;
	private RotateAnimation animation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_award_layout);
		findViewById(R.id.back).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		// Requires extras that hold a serialized Activity under CUR_ACTIVITY. GetAwardTask
		// dereferences it in the background.
		mCurActivity = (Activity) getIntent().getExtras().get(CUR_ACTIVITY);
		new GetAwardTask().execute();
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
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		super.onPause();
		// The adapter is cleared after super.onPause, on every pause.
		if (mAdapter != null) {
			mAdapter.clear();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows exist only once GetAwardTask has attached the adapter, so mAdapter is non-null
		// here.
		ActivityAward award = (ActivityAward) mAdapter.getItem(position);
		// Builds a _Record holding only the award's record id, user and exp count.
		// need_to_refresh_record is set true along with it.
		_Record record = new _Record();
		record.setmRecordID(award.getRecordID());
		record.setUser(award.getUser());
		record.setExpCount(award.getExpCount());
		// switchActivity(10) picks the record screen. Its intent must be non-null for putExtras.
		Intent intent = WuliApplication.getInstance().switchActivity(10);
		Bundle b = new Bundle();
		b.putSerializable("record", record);
		b.putSerializable("need_to_refresh_record", true);
		intent.putExtras(b);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);

	}

	public class GetAwardTask extends AsyncTask<Void, Void, NetworkResult> {
		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser()
					.getId();
			// Requests the awards for the current user and the activity from the intent.
			return WuliNetwork.getInstance().activereward(userid,
					mCurActivity.getAactivityId(), null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			if ("0".equals(result.getCode())) {
				JSONObject root = (JSONObject) result.getData();
				Hashtable<String, Object> table = DataParser
						.parserActivityAward(root);
				// When the response has no active_rewards, the list stays as it was.
				if (table.containsKey("active_rewards")) {
					Vector<ActivityAward> v = (Vector<ActivityAward>) table
							.get("active_rewards");
					// The adapter is created and attached only on the first successful response.
					// Later runs reuse it and replace its awards.
					if (mAdapter == null) {
						mAdapter = new ActivityAwardAdapter(
								ActivityAwardActivity.this, ACTIVITY_TAG);
						mListView.setAdapter(mAdapter);
					}
					mAdapter.setAwards(v);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// The alerts follow ActiveActivity's error handling, except that a null server
				// message is passed through unchanged.
				if (!isPaused()) {
					if ("1".equals(result.getCode())) {
						SysUtil.alert(ActivityAwardActivity.this, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(ActivityAwardActivity.this,
								result.getMessage());
					}
				}
			}
		}
	}

}
