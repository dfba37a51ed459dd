/*
 * Shows one activity's detail screen: a pull-to-refresh list of its records, share buttons in the
 * list header, and the publish choices offered by the adapter. onCreate reads either a serialized
 * Activity or only its id from the intent extras, then starts GetActivityRecordsTask. The records
 * response can carry active_info, which creates the adapter lazily when only the id was given.
 * last_record_id is the paging cursor that all the tasks share: the first load and the refresh
 * button request cursor 0, while pull-to-refresh continues from last_record_id. Records published
 * elsewhere arrive through RecordEventDispatch until onDestroy unregisters this listener.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.im20.open.Weixin;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.ActivityDetailAdapter;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget.ListHeaderView;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class ActivityDetailActivity extends GetPictureActivity implements _AnoHotPullToRefreshListView.OnRefreshListener,
		View.OnClickListener, ActivityDetailAdapter.PubActivityListener, RecordEventDispatch.RecordListener {

	/**
	 * Intent extra keys; CUR_ACTIVITY is checked first, so when both are present the full object
	 * wins over the bare id.
	 */
	public static final String CUR_ACTIVITY = "cur_activity";
	public static final String CUR_ACTIVITYID = "cur_activity_id";
	private _AnoHotPullToRefreshListView mListView;
	private ActivityDetailAdapter mAdapter;
	private TextView mTitleView;
	private LastRecordItem mLastRecordItem;
	private Weixin mWeixin;
	private RotateAnimation animation;
	private ImageView mRefreshIcon;
	private Activity mCurActivity;
	private int mPubType;
	/**
	 * Paging cursor taken from the server's last_record_id; it stays 0 until the first paging
	 * response and is updated only by requests made with isGetNewRecord false.
	 */
	private long last_record_id;
	private ListHeaderView mHeaderView;
	/**
	 * Request codes for the OAuth screens; onActivityResult uses them to retry the matching share
	 * after a RESULT_OK return.
	 */
	private static final int REQUEST_SINA = 10001;
	private static final int REQUEST_QZONE = 10002;
	/**
	 * Set by onPublish and cleared again there when the screen is visible; onResume only resets
	 * it, because it refreshes the adapter anyway.
	 */
	private boolean mChanged;
	private final Handler mHideHandler = new Handler();

	// 发布活动的类型区分
	private final int TYPE_PUB_ACTIVITY_WITH_AUDIO = 1;
	/**
	 * These values equal the adapter's which index plus one (see pubActivity), and the two picture
	 * types are also used as request codes in onGetPicture.
	 */
	private final int TYPE_PUB_ACTIVITY = 2;
	private final int TYPE_PUB_TEXT_ACTIVITY = 3;
	private final int TYPE_PUB_HISTORY_RECORD_ACTIVITY = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_layout);

		// Image loading and caches are keyed by ACTIVITY_TAG, so onPause and finish can pause or
		// cancel only this screen's loads.
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		AnohotImageCache.getInstance(ACTIVITY_TAG).setSize(20);
		AnohotImageCache.getInstance(ACTIVITY_TAG + "small_picture").setSize(40);
		// Registration must be matched by removeRecordListener in onDestroy, or the dispatcher
		// keeps calling a dead screen.
		RecordEventDispatch.getInstance().addRecordListener(this);
		mLastRecordItem = new LastRecordItem(this, new User());
		mWeixin = Weixin.getInstance(this);

		Bundle bundle = getIntent().getExtras();
		boolean needtorefrsh = false;
		// With only an id, mCurActivity is a shell that holds just the id, and the adapter waits
		// until the server returns active_info.
		if (bundle.containsKey(CUR_ACTIVITY)) {
			mCurActivity = (Activity) bundle.getSerializable(CUR_ACTIVITY);
		} else if (bundle.containsKey(CUR_ACTIVITYID)) {
			mCurActivity = new Activity();
			mCurActivity.setAactivityId(bundle.getLong(CUR_ACTIVITYID));
			needtorefrsh = true;
		}
		mTitleView = (TextView) findViewById(R.id.title);
		findViewById(R.id.back).setOnClickListener(this);
		mTitleView.setText(mCurActivity.getTitle());
		mRefreshIcon = (ImageView) findViewById(R.id.refresh_btn);
		mRefreshIcon.setOnClickListener(this);
		// Spins the refresh icon about its centre, one turn per 1000 ms, repeating until a task's
		// finally block clears it.
		animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.list);
		mHeaderView = (ListHeaderView) LayoutInflater.from(this).inflate(R.layout.anohot_list_header, null);
		mListView.setHeader(mHeaderView);
		mHeaderView.findViewById(R.id.weibo).setOnClickListener(this);
		mHeaderView.findViewById(R.id.qzone).setOnClickListener(this);
		mHeaderView.findViewById(R.id.weixin).setOnClickListener(this);
		mHeaderView.findViewById(R.id.pengyouquan).setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		// Passes the list's scroll direction to the three picture caches of this screen;
		// showImages and hideImages do nothing.
		mListView.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {

			@Override
			public void setIsUp(boolean isUp) {
				ImageCache.getInstance(ACTIVITY_TAG + "big_picture").setUp(isUp);
				ImageCache.getInstance(ACTIVITY_TAG + "medium_picture").setUp(isUp);
				ImageCache.getInstance(ACTIVITY_TAG + "small_picture").setUp(isUp);
			}

			@Override
			public void showImages() {
			}

			@Override
			public void hideImages() {
			}
		});
		// An adapter is built here only when a full Activity arrived, because it needs the
		// activity's content.
		if (!needtorefrsh) {
			mAdapter = new ActivityDetailAdapter(this, mCurActivity, this, ACTIVITY_TAG);
			mListView.setAdapter(mAdapter);
		}
		// last_record_id is still 0 at this point, so isGetNewRecord is false and this first load
		// also sets hasMore, the footer and the cursor.
		new GetActivityRecordsTask(0, last_record_id != 0).execute();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHideHandler.removeCallbacksAndMessages(null);
		isShareToWeixin = false;
		if (mChanged) {
			mChanged = false;
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops this screen's image loads while it is hidden.
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		// Leaving for a Weixin share skips hiding the adapter's content; onResume resets the flag.
		// Otherwise hide() runs 500 ms after the pause, unless onResume comes first.
		if (!isShareToWeixin && mAdapter != null)
			mHideHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mAdapter.hide();
				}
			}, 500);
	}

	@Override
	public void finish() {
		// Pending loads are cancelled at once, but the adapter is cleared only 500 ms later, after
		// super.finish() has already returned.
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		if (mAdapter != null)
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mAdapter.clear();
				}
			}, 500);
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		RecordEventDispatch.getInstance().removeRecordListener(this);
		super.onDestroy();
	}

	@Override
	public void onRefresh(boolean next) {
		// Pull-to-refresh always continues from the stored cursor; the next argument is ignored.
		new GetActivityRecordsTask(last_record_id, false).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh_btn:
			// Reloads the newest records from cursor 0. Once a page cursor exists (for example
			// last_record_id 42), isGetNewRecord is true, so the hasMore flag, the footer and the
			// cursor are left untouched.
			new GetActivityRecordsTask(0, last_record_id != 0).execute();
			break;
		case R.id.weibo:
			shareToSina();
			break;
		case R.id.qzone:
			shareToQZone();
			break;
		case R.id.weixin:
			// Sends the activity's image with the text when it has an image URL, and plain text
			// otherwise.
			if (mCurActivity != null) {
				String content = "分享一个唔哩宝宝空间活动给大家，活动主题为："
						+ mCurActivity.getTitle() + "，赶快上传照片一起参加吧";
				isShareToWeixin = true;
				if (mCurActivity.getImageUrl() != null) {
					mWeixin.setImage(content, mCurActivity.getImageUrl());
				} else {
					mWeixin.sendText(content);
				}
			}

			break;
		case R.id.pengyouquan:
			// The timeline share goes ahead only when Weixin reports timeline support; otherwise
			// the click does nothing and the flag stays false.
			if (mWeixin.isSupportTimeline() && mCurActivity != null) {
				String content = "分享一个唔哩宝宝空间活动给大家，活动主题为："
						+ mCurActivity.getTitle() + "，赶快上传照片一起参加吧";
				if (mCurActivity.getImageUrl() != null) {
					mWeixin.setImage(content, mCurActivity.getImageUrl(), true);
				} else {
					mWeixin.sendText(content, true);
				}
				isShareToWeixin = true;
			}

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The inner resultCode checks repeat the outer one. After OAuth succeeds, the share method
		// runs again and checks the sync state once more.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_SINA) {
				if (resultCode == RESULT_OK) {
					shareToSina();
				}
			} else if (requestCode == REQUEST_QZONE) {
				if (resultCode == RESULT_OK) {
					shareToQZone();
				}
			}
		}
	}

	/**
	 * Sina sync is platform 1 for the user check, but the share task receives type 3. Without
	 * sync, the OAuth screen opens and onActivityResult retries the share.
	 */
	private void shareToSina() {
		// 1: 新浪微博
		if (!WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(1)) {
			startActivityForResult(new Intent(this, WeiboOAuthActivity.class), REQUEST_SINA);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} else {
			new ShareActivityTask(3).execute();
		}
	}

	/**
	 * QZone is platform 2 for the sync check and share type 4 for ShareActivityTask.
	 */
	private void shareToQZone() {
		// 2: QQ空间
		if (!WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(2)) {
			startActivityForResult(new Intent(this, QZoneOAuthActivity.class), REQUEST_QZONE);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} else {
			new ShareActivityTask(4).execute();
		}
	}

	/**
	 * 活动详情
	 */
	private class GetActivityInfoTask extends AsyncTask<Void, Void, NetworkResult> {

		long activityid;

		public GetActivityInfoTask(long activityid) {
			this.activityid = activityid;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {

			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			long actived = activityid;

			NetworkResult result = WuliNetwork.getInstance().activeinfo(userid, actived, null);
			return result;
		}

		@Override
		protected void onPreExecute() {

			mRefreshIcon.startAnimation(animation);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				// Code "0" means success and "1" a network failure; any other code shows the
				// server message, or an empty string when there is none. Alerts are suppressed
				// while the screen is paused.
				if ("0".equals(result.getCode())) {
					mCurActivity = (Activity) result.getData();
					if (mAdapter == null) {
						mAdapter = new ActivityDetailAdapter(ActivityDetailActivity.this, mCurActivity,
								ActivityDetailActivity.this, ACTIVITY_TAG);
						mListView.setAdapter(mAdapter);
					}
					mTitleView.setText(mCurActivity.getTitle());
					mAdapter.setActivity(mCurActivity);
					mAdapter.notifyDataSetChanged();
					new GetActivityRecordsTask(0, last_record_id != 0).execute();

				} else if (!isPaused()) {
					if ("1".equals(result.getCode())) {
						SysUtil.alert(ActivityDetailActivity.this, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(ActivityDetailActivity.this, result.getMessage() != null ? result.getMessage()
								: "");
					}
				}

			} catch (Throwable e) {

				e.printStackTrace();
			} finally {
				// Runs on every path, including after a caught exception, so the icon never keeps
				// spinning.
				mRefreshIcon.clearAnimation();
			}
		}
	}

	/**
	 * 获得活动记录
	 */
	private class GetActivityRecordsTask extends AsyncTask<Void, Void, NetworkResult> {

		/**
		 * cursor 0 asks for the newest records; any other value continues after that record id.
		 */
		long cursor;
		boolean isGetNewRecord;

		public GetActivityRecordsTask(long cursor, boolean isGetNewRecord) {
			this.cursor = cursor;
			this.isGetNewRecord = isGetNewRecord;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {

			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			long activityid = mCurActivity.getAactivityId();
			NetworkResult result = WuliNetwork.getInstance().activeRecords(userid, activityid, cursor, null);
			return result;
		}

		@Override
		protected void onPreExecute() {

			mRefreshIcon.startAnimation(animation);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				if ("0".equals(result.getCode())) {
					// The parsed table may hold isFinal, active_info, records and last_record_id,
					// and each key is checked before it is used.
					Hashtable<String, Object> hash = DataParser.parserActivityRecords((JSONObject) result.getData());
					boolean isFinal = false;
					if (hash.containsKey("isFinal")) {
						isFinal = ((Integer) hash.get("isFinal")) == 1;
					}
					// Only paging requests update hasMore; a refresh of new records leaves the
					// paging state alone.
					if (!isGetNewRecord) {
						mListView.setHasMore(!isFinal);
					}
					if (hash.containsKey("active_info")) {
						mCurActivity = (Activity) hash.get("active_info");
						if (mAdapter == null) {
							mAdapter = new ActivityDetailAdapter(ActivityDetailActivity.this, mCurActivity,
									ActivityDetailActivity.this, ACTIVITY_TAG);
							mListView.setAdapter(mAdapter);
						}
						mTitleView.setText(mCurActivity.getTitle());
						mAdapter.setActivity(mCurActivity);
					}
					if (hash.containsKey("records")) {
						Vector<_Record> records = (Vector<_Record>) hash.get("records");
						if (records != null && records.size() > 0) {
							// A cursor-0 response is first sorted by ascending record time and
							// passed to insertRecords; later pages go to addRecords. Record times
							// 9, 5 and 7 are passed as 5, 7, 9.
							if (cursor == 0) {
								Collections.sort(records, new RecordCompare());
								mAdapter.insertRecords(records);
							} else {
								mAdapter.addRecords(records);
							}
						}
					}
					// When the server marks the last page, the last-record item becomes the
					// footer, with its split line hidden.
					if (!isGetNewRecord && isFinal) {
						mListView.setFooter(mLastRecordItem);
						mLastRecordItem.setSplitVisibility(View.GONE);
					}
					// The next pull-to-refresh resumes from here; unboxing assumes that the key is
					// present whenever a paging request succeeds.
					if (!isGetNewRecord)
						last_record_id = (Long) hash.get("last_record_id");
					mAdapter.notifyDataSetChanged();
				} else if (!isPaused()) {
					if ("1".equals(result.getCode())) {
						SysUtil.alert(ActivityDetailActivity.this, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(ActivityDetailActivity.this, result.getMessage() != null ? result.getMessage()
								: "");
					}
				}

			} catch (Throwable e) {

				e.printStackTrace();
			} finally {
				// Only paging requests stop the pull-to-refresh indicator, on failure as well.
				if (!isGetNewRecord) {
					mListView.onRefreshComplete();
				}
				mRefreshIcon.clearAnimation();
			}
		}
	}

	private class RecordCompare implements Comparator<_Record> {

		@Override
		public int compare(_Record object1, _Record object2) {
			// Orders records by ascending recordTime: times 5 and 9 give -1, so the record with
			// time 5 comes first.
			return object1.getRecordTime() > object2.getRecordTime() ? 1 : object1.getRecordTime() == object2
					.getRecordTime() ? 0 : -1;
		}

	}

	/**
	 * 发布活动
	 */
	@Override
	public void pubActivity(Activity activity, int which) {
		// For example, which 2 becomes type 3 and opens the text publisher; which 0 and 1 both go
		// through getPicture and then onGetPicture.
		mPubType = which + 1;
		switch (mPubType) {
		case TYPE_PUB_ACTIVITY_WITH_AUDIO:
		case TYPE_PUB_ACTIVITY:
			getPicture();
			break;
		case TYPE_PUB_TEXT_ACTIVITY: {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("activityid", mCurActivity.getAactivityId());
			intent.setClass(this, WordPublishActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
			break;
		case TYPE_PUB_HISTORY_RECORD_ACTIVITY: {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The key is spelled "activityd" and must match what HistoryRecordActivity reads.
			bundle.putSerializable("activityd", mCurActivity);
			intent.setClass(this, HistoryRecordActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
			break;
		}
	}

	@Override
	protected void onGetPicture(Uri uri) {
		// Turns the content URI into a file path, keeps it in mPictureUri and hands it to the
		// publish screen as "pictureUri".
		mPictureUri = SysUtil.getRealPathFromURI(getContentResolver(), uri);
		setPicture(mPictureUri);
		Intent intent;
		Bundle bundle = new Bundle();
		bundle.putString("pictureUri", mPictureUri);
		if (mPubType == TYPE_PUB_ACTIVITY_WITH_AUDIO) {
			// The audio publish screen comes from switchActivity(14) and the plain one from
			// switchActivity(13); mPubType doubles as the request code.
			intent = WuliApplication.getInstance().switchActivity(14);
			bundle.putLong("activityid", mCurActivity.getAactivityId());
			bundle.putBoolean("from_camera", isfromCamera);
			intent.putExtras(bundle);
			startActivityForResult(intent, mPubType);
			overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
		} else if (mPubType == TYPE_PUB_ACTIVITY) {
			intent = WuliApplication.getInstance().switchActivity(13);
			bundle.putBoolean("from_camera", isfromCamera);
			bundle.putLong("activityid", mCurActivity.getAactivityId());
			intent.putExtras(bundle);
			startActivityForResult(intent, mPubType);
			overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
		}
	}

	public class ShareActivityTask extends AsyncTask<Void, Void, NetworkResult> {

		private int shareType;

		ProgressDialog progress;

		public ShareActivityTask(int shareType) {

			this.shareType = shareType;
		}

		@Override
		protected void onPreExecute() {

			// A dialog that cannot be cancelled blocks the screen until onPostExecute dismisses
			// it.
			progress = new ProgressDialog(ActivityDetailActivity.this);
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			NetworkResult result = null;
			long user_id = WuliApplication.getInstance().getCurrentUser().getId();

			result = WuliNetwork.getInstance().activeshare(user_id, mCurActivity.getAactivityId(), shareType, null);

			return result;
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			progress = null;
			// The success alert appears only when the data holds result equal to "success"; any
			// other successful reply shows nothing.
			if ("0".equals(result.getCode())) {
				JSONObject jsonObj = (JSONObject) result.getData();
				if (jsonObj.containsKey("result") && jsonObj.getString("result").equals("success")) {
					SysUtil.alert(ActivityDetailActivity.this, "共享成功");
				}
			} else if (!isPaused()) {
				if ("1".equals(result.getCode())) {
					SysUtil.alert(ActivityDetailActivity.this, "网断了，和宝贝玩一会儿再来");
				} else {
					SysUtil.alert(ActivityDetailActivity.this, result.getMessage() != null ? result.getMessage()
							: "");
				}
			}
		}

	}

	@Override
	public void onPublish(_Record record) {
		// Adds the record at once, but refreshes the list only while visible; when paused, the
		// flag stays set and onResume's notifyDataSetChanged shows the record.
		mChanged = true;
		if (mAdapter != null) {
			mAdapter.addRecord(record);
		}
		if (!isPaused() && mAdapter != null) {
			mChanged = false;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removal and change events are received but ignored on this screen.
	 */
	@Override
	public void onRemove(_Record _record) {

	}

	@Override
	public void onChanged(_Record _record) {

	}
}
