/*
 * Shows the list of activities as a pull-to-refresh list and lets the user publish a record into
 * one of them. A RefreshTask fetches pages from the server, either from the first page or from the
 * saved cursor. On success it fills the adapter and updates the paging state in mCursor and
 * mPreCursor. pubActivity records the chosen activity and publish type in mCurActivity and
 * mPubType. The picture callback and onPublish later read that shared state, so pubActivity or
 * setActivity must run before they do.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.ActivityListAdapter;
import com.dorsarix.bean.Activities;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.page.TabListener;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.Hashtable;

public class ActiveActivity extends GetPictureActivity implements View.OnClickListener,
		_AnoHotPullToRefreshListView.OnRefreshListener, ActivityListAdapter.PubActivityListener,
		RecordEventDispatch.RecordListener {
	protected static final int REQUEST_FILTER_FOR_WORD_RECORD = 20006;
	protected static final int REQUEST_FILTER_FOR_PICTURE_RECORD = 20007;
	private _AnoHotPullToRefreshListView mListView;
	private ActivityListAdapter mAdapter;
	private ImageView mRefreshIcon;
	private RotateAnimation animation;
	public static int REQUEST_PUB_ACTIVITY = 20001;
	/**
	 * The four publish types are consecutive, so pubActivity can build them as
	 * TYPE_PUB_ACTIVITY_WITH_AUDIO plus the adapter's type offset from 0 to 3.
	 */
	private final int TYPE_PUB_ACTIVITY_WITH_AUDIO = 20002;
	private final int TYPE_PUB_ACTIVITY = 20003;
	private final int TYPE_PUB_TEXT_ACTIVITY = 20004;
	private final int TYPE_PUB_HISTORY_RECORD_ACTIVITY = 20005;
	
	private LastRecordItem mLastRecordItem;
	private Activity mCurActivity;
	private int mPubType;
	private boolean mChanged;
	private TabListener mTabListener;
	/**
	 * Cursor for the next page: the last_active_id of the newest page load, and 0 until a page has
	 * loaded. mPreCursor keeps the value it replaced.
	 */
	private long mCursor;
	private long mPreCursor;
	private final Handler mHideHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout);
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		RecordEventDispatch.getInstance().addRecordListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		mLastRecordItem = new LastRecordItem(this, new User());
		mRefreshIcon = (ImageView) findViewById(R.id.refresh_btn);
		mRefreshIcon.setOnClickListener(this);
		// Pivot type 1 with 0.5 on both axes spins the refresh icon about its own centre. The
		// animation runs until RefreshTask clears it.
		animation = new RotateAnimation(0.0f, 360, 1, 0.5f, 1, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.activity_list);
		mListView.setOnRefreshListener(this);
		mListView
				.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {

					@Override
					public void showImages() {

					}

					@Override
					public void hideImages() {

					}

					@Override
					public void setIsUp(boolean isUp) {
						// Sends the scroll direction to the main cache and to the three
						// picture-size caches that share ACTIVITY_TAG as their key prefix.
						ImageCache.getInstance(ACTIVITY_TAG).setUp(isUp);
						ImageCache.getInstance(ACTIVITY_TAG+"big_picture").setUp(isUp);
						ImageCache.getInstance(ACTIVITY_TAG + "medium_picture" )
								.setUp(isUp);
						ImageCache.getInstance(ACTIVITY_TAG + "small_picture")
								.setUp(isUp);
					}
				});

		// The adapter is built here but attached to the list only after the first successful load
		// in onPostExecute.
		mAdapter = new ActivityListAdapter(this, this, ACTIVITY_TAG);
		// Cursor 0 with isGetNewRecord false is the initial load, which also sets the banner list.
		RefreshTask mTask = new RefreshTask(0, false);
		mTask.execute();
	}

	@Override
	protected void onGetPicture(Uri uri) {
		mPictureUri = SysUtil.getRealPathFromURI(getContentResolver(), uri);
		// Runs after a picture is chosen. It uses mCurActivity and mPubType, which pubActivity set
		// before it called getPicture.
		setPicture(mPictureUri);
		Intent intent = null;
		Bundle bundle = new Bundle();
		bundle.putString("pictureUri", mPictureUri);
		bundle.putLong("activityid", mCurActivity.getAactivityId());
		bundle.putBoolean("from_camera", isfromCamera);
		if (mPubType == TYPE_PUB_ACTIVITY_WITH_AUDIO) {
			intent = WuliApplication.getInstance().switchActivity(14);
		} else if (mPubType == TYPE_PUB_ACTIVITY) {
			intent = WuliApplication.getInstance().switchActivity(13);
		}
		if (intent != null) {
			intent.putExtras(bundle);
			// mPubType doubles as the request code, which is why onActivityResult filters 20002
			// and 20003.
			startActivityForResult(intent, mPubType);
			overridePendingTransition(R.anim.bottom_in,
					R.anim.no_anim);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of the publish screens started here with these codes go nowhere. Every other
		// request code, including the picture request, goes to the superclass.
		if (requestCode != TYPE_PUB_ACTIVITY_WITH_AUDIO && requestCode != TYPE_PUB_ACTIVITY && requestCode != REQUEST_FILTER_FOR_WORD_RECORD) {
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHideHandler.removeCallbacksAndMessages(null);
		mChanged = false;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged(true);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		if (mAdapter != null) {
			// Hides the adapter 500 ms later rather than at once, unless onResume comes first.
			mHideHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.hide();
				}
			}, 500);
		}
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		// Unregisters so onPublish no longer touches this screen after it is destroyed.
		RecordEventDispatch.getInstance().removeRecordListener(this);
		if (mAdapter != null) {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.clear();
				}
			}, 500);
		}
		super.onDestroy();
	}

	@Override
	public void onRemove(_Record r) {
		
	}

	@Override
	public void onPublish(_Record r) {
		// Records of type 1 leave the activity unchanged.
		if (r.getRecordType() == 1 || mCurActivity == null) {
			return;
		}
		mChanged = true;
		String[] r_array = mCurActivity.getRecordUrlArray();
		String[] new_array;
		if (r_array != null) {
			// Prepends the new image URL so it shows first. For example, two existing URLs give a
			// new array of three with the new URL at index 0.
			new_array = new String[r_array.length + 1];
			new_array[0] = r.getRecordImageUrl();
			System.arraycopy(r_array, 0, new_array, 1, r_array.length);
		} else {
			new_array = new String[1];
			new_array[0] = r.getRecordImageUrl();
		}
		mCurActivity.setRecordUrlArray(new_array);
		mCurActivity.setNeedToRefresh(true);
		mCurActivity.setCount(mCurActivity.getCount() + 1);
		mChanged = false;
		// The adapter is refreshed only when this screen started the publish. Resetting mPubType
		// to 0 keeps later publish events from refreshing it again.
		if (mPubType == TYPE_PUB_ACTIVITY_WITH_AUDIO || mPubType == TYPE_PUB_ACTIVITY || mPubType == TYPE_PUB_HISTORY_RECORD_ACTIVITY) {
			mPubType = 0;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onChanged(_Record r) {
		
	}

	@Override
	public void pubActivity(Activity activity, int type) {
		mCurActivity = activity;
		// A type of 0 or 1 opens the picture picker, with or without audio, 2 opens the text
		// publish screen and 3 opens the history record screen. Other values do nothing.
		mPubType = TYPE_PUB_ACTIVITY_WITH_AUDIO + type;
		switch (mPubType) {
		case TYPE_PUB_ACTIVITY_WITH_AUDIO:
		case TYPE_PUB_ACTIVITY:
			getPicture();
			break;
		case TYPE_PUB_TEXT_ACTIVITY:
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("activityid", mCurActivity.getAactivityId());
			intent.setClass(ActiveActivity.this, WordPublishActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
			break;
		case TYPE_PUB_HISTORY_RECORD_ACTIVITY:
			Intent intent1 = new Intent();
			Bundle bundle1 = new Bundle();
			// The key is spelled activityd, and the receiving screen must use this same spelling.
			bundle1.putSerializable("activityd", mCurActivity);
			intent1.setClass(ActiveActivity.this, HistoryRecordActivity.class);
			intent1.putExtras(bundle1);
			startActivity(intent1);
			overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
			break;
		default:
			
			break;
		}
		
	}

	@Override
	public void setActivity(Activity activity) {
		mCurActivity = activity;
	}

	/**
	 * cursor 0 reloads from the first page, and any other value loads the page after it.
	 * isGetNewRecord true marks a reload from the refresh button while pages are already shown,
	 * which leaves the paging state alone.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, NetworkResult> {
		private long cursor = 0;
		private boolean isGetNewRecord = false;
		public RefreshTask(long c, boolean bool) {
			cursor = c;
			isGetNewRecord = bool;
		}
		@Override
		protected void onPreExecute() {
			mRefreshIcon.startAnimation(animation);
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser()
					.getId();
			// The network call runs on the background thread and uses the current user's id.
			return WuliNetwork.getInstance().activities(userid, cursor, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				mChanged = false;
				if ("0".equals(result.getCode())) {
					JSONObject root = (JSONObject) result.getData();
					Hashtable<String, Object> table = DataParser
							.parserActivities(root);
					boolean isFinal = false;
					// isFinal is true only when the parsed value is 1, and it stays false when the
					// key is absent.
					if (table.containsKey("isFinal")) {  // 到底了 （没有新的推荐）
						int f = (Integer) table.get("isFinal");
						if (f == 1) {
							isFinal = true;
						} else {
							isFinal = false;
						}
					}
					Activities activities = (Activities) table
							.get("activities");
					// Banners are set only on the initial load. The refresh-button reload and
					// later pages keep the existing ones.
					if (!isGetNewRecord && cursor == 0) {
						mAdapter.setBannerList(activities.getBannerList());
					}
					mAdapter.addActivity(activities.getActivityList());
					// Only page loads update has-more, add the footer at the end and advance the
					// cursor.
					if (!isGetNewRecord) {
						mListView.setHasMore(!isFinal);
					}
					if (mListView.getAdapter() == null) {
						mListView.setAdapter(mAdapter);
					}
					if (!isGetNewRecord && isFinal) {
						mListView.setFooter(mLastRecordItem);
						mLastRecordItem.setSplitVisibility(View.GONE);
					}
					if (!isGetNewRecord && table.containsKey("last_active_id")) {
						mPreCursor = mCursor;
						mCursor = (Long) table.get("last_active_id");
					}
					mAdapter.notifyDataSetChanged(false);
					if (cursor == 0) {
						mListView.setSelection(0);
					}
					mTabListener
							.clearMessage(1);
				} else { // 出错了，提示加载失败
					// No alert while paused. Code 1 shows the fixed network message, and other
					// codes show the server message, or an empty string if it is null.
					if (!isPaused()) {
						if ("1".equals(result.getCode())) {
							SysUtil.alert(ActiveActivity.this, "网断了，和宝贝玩一会儿再来");
						} else {
							SysUtil.alert(ActiveActivity.this,
									result.getMessage() != null ? result.getMessage() : "");
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}finally {
				// Runs on success, on error and when an exception is caught, so the spinner always
				// stops, and a page load always ends the pull-to-refresh state.
				if (!isGetNewRecord) {
					mListView.onRefreshComplete(); // 刷新完成
				}
				mRefreshIcon.clearAnimation();
			}

		}

	}

	@Override
	public void onRefresh(boolean isUp) {
		// Pull-to-refresh loads the page after mCursor and ignores isUp.
		RefreshTask mTask = new RefreshTask(mCursor, false);
		mTask.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh_btn:
			boolean isGetNewRecord ;
			// Before any page has loaded, mCursor is 0 and the button acts as the initial load.
			// After that it reloads from the top without changing the paging state.
			if (mCursor == 0) {
				isGetNewRecord = false;
			} else {
				isGetNewRecord = true;
			}
			RefreshTask mTask = new RefreshTask(0, isGetNewRecord);
			mTask.execute();
			break;
		default:
			break;
		}
	}
}
