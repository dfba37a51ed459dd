/*
 * Shows a user's home page: a header with cover image, portrait and credit, a pull-to-refresh list
 * of that user's records fetched page by page, and sharing of a record to open platforms. onStart
 * builds the header and list and shows the locally cached first page. It then calls morePage(0,
 * null), which runs RefreshTask. When the answer arrives, that task replaces the list if the
 * cursor is 0 and appends to it otherwise. It keeps the last record id in mCursor and the returned
 * session in mSession so that onRefresh can continue from there. Record events and current-user
 * changes come in through listeners registered in onStart and removed in onDestory; a user change
 * only sets a flag that onResume acts on.
 */
package com.dorsarix.page;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.im20.open.Weixin;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.QZoneOAuthActivity;
import com.dorsarix.activity.WeiboOAuthActivity;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.NewListAdatper;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.Config;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.CoverView;
import com.dorsarix.widget.HomePullToRefreshListView;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget.MoreItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class PersonalHomePage extends GetPicturePage2 implements View.OnClickListener, AdapterView.OnItemClickListener,
		RecordEventDispatch.RecordListener, WuliApplication.CurrentUserListener,
		HomePullToRefreshListView.OnRefreshListener, NewListAdatper.ShareRecordListener {
	/**
	 * Request code for the open-platform authorization activities; setForResult starts a pending
	 * share only when this code comes back with resultCode -1 (Activity.RESULT_OK).
	 */
	private static final int OPENPLATFORM_SYNC = 300001;
	private static final String TAG = "personal_page";
	private HomePullToRefreshListView mRecordlist;
	/**
	 * Id of the last record received, sent as the cursor by onRefresh so the next request
	 * continues after it; 0 means the first page, which makes RefreshTask clear the list before
	 * adding.
	 */
	private long mCursor = 0;
	private int mLastRecordCount;
	private int mRequestSize;
	private long mLastRecordId;
	/**
	 * Session string from the last successful answer, passed back with the next page request; null
	 * for a first-page request.
	 */
	private String mSession;
	private User mUser;
	private boolean mIsFirst;

	/**
	 * Page-side copy of the records in the adapter, kept in the same order; its size decides
	 * whether footers and the adapter still have to be attached.
	 */
	private List<_Record> mRecords;
	private LastRecordItem mLastRecordItem;
	private AsyncImageView mPortrait;
	private CoverView mConver;
	private MoreItem mMoreItem;
	private View mHeaderItem;
	private View mListFooter;
	private boolean mChanged = false;
	/**
	 * Set by onCurrentUserChanged; onResume reloads the user, the header and the first page while
	 * it is true, then clears it.
	 */
	private boolean mUserInfoChanged = false;
	private NewListAdatper mNewListAdapter;
	/**
	 * True while a RefreshTask is running; morePage drops calls while it is set, and onPostExecute
	 * clears it first thing.
	 */
	private boolean mLoading = false;
	private static final int PAGE_SIZE = 20;
	private View mBabyInfo;
	private TextView mUserCreditView;
	/**
	 * True when the page shows the signed-in user; only then is a first page written to the local
	 * record cache.
	 */
	private boolean mIsSelf = false;
	private TabListener mTabListener;

	@Override
	public void onCreate(WuliActivity activity, Bundle bundle, WuliPageGroup.PageGroupListener listener,
			WuliPage.PageRefreshListener refresh) {
		super.onCreate(activity, bundle, listener, refresh);
		PAGE_NAME = "personal_page";
		mDecorView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.personal_page, null);
		findViewById(R.id.friend).setOnClickListener(this);
	}

	/**
	 * Any message, whatever its what, hides the cover, portrait and list images. activityOnPause
	 * posts it 500 ms late and activityOnResume removes it, so a quick pause and resume keeps the
	 * images.
	 */
	private Handler imageHideHander = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			mConver.hide();
			mPortrait.hide();
			mNewListAdapter.hide();
		}
	};

	@Override
	public void onStart() {
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		MediaLoader.getInstance().setCurrentActivity(PAGE_NAME);
		// Paging state is reset so every start begins at the first page with no session.
		mRequestSize = PAGE_SIZE;
		mCursor = 0;
		mSession = null;
		mIsFirst = true;

		// Defaults to the own page. A bundled "user" whose id differs from the current user's, or
		// a missing current user, makes it someone else's page.
		mIsSelf = true;
		if (mBundle != null && mBundle.containsKey("user")) {
			mUser = (User) mBundle.getSerializable("user");
			User current = WuliApplication.getInstance().getCurrentUser();
			if (current == null || current.getId() != mUser.getId()) {
				mIsSelf = false;
			}
		} else {
			mUser = WuliApplication.getInstance().getCurrentUser();
		}

		findViewById(R.id.btn_menu).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(mUser.getNickname());

		mLastRecordItem = new LastRecordItem(getContxt(), mUser);
		mLastRecordItem.setSplitVisibility(View.INVISIBLE);

		mRecordlist = (HomePullToRefreshListView) findViewById(R.id.records);

		LayoutInflater inflater = (LayoutInflater) getContxt().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHeaderItem = inflater.inflate(R.layout.item_header_personal, null);
		mHeaderItem.setPadding(0, 0, 0, 15);

		// the cover spans the screen width at half its height
		Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mConver = (CoverView) mHeaderItem.findViewById(R.id.conver);
		ViewGroup.LayoutParams params = mConver.getLayoutParams();
		params.width = display.getWidth();
		params.height = display.getWidth() / 2;
		mConver.setLayoutParams(params);
		mConver.setHeightRange(display.getWidth(), display.getWidth() / 2);
		mConver.setOnClickListener(this);
		mConver.setActivity(PAGE_NAME);
		ImageOptions options = new ImageOptions();
		options.setWidth(params.width);
		options.setHeight(params.height);
		options.setShape("rect");
		mConver.setImageOptions(options);
		mConver.setUrl(mUser == null ? PAGE_NAME : mUser.getCoverImageUrl());
		mConver.show();

		mPortrait = (AsyncImageView) mHeaderItem.findViewById(R.id.portrait);
		mPortrait.setActivity(PAGE_NAME);
		mPortrait.setOnClickListener(this);
		mPortrait.setUrl(mUser == null ? null : mUser.getProfileImageUrl());
		// The portrait's image options use the same width and height as the cover.
		ImageOptions options1 = new ImageOptions();
		options1.setWidth(params.width);
		options1.setHeight(params.height);
		options1.setShape("rect");
		mPortrait.setImageOptions(options1);
		mPortrait.show();

		ImageView zoomout_icon = (ImageView) mHeaderItem.findViewById(R.id.zoomout_icon);
		zoomout_icon.setImageResource(R.drawable.takephoto_icon);

		mUserCreditView = (TextView) mHeaderItem.findViewById(R.id.usercredit);
		mUserCreditView.setOnClickListener(this);
		String credit = String.valueOf(mUser.getCredit());
		mUserCreditView.setText(credit);

		mRecordlist.setCoverHeader(mHeaderItem, mConver);
		mMoreItem = new MoreItem(mActivity, R.layout.item_more);

		mBabyInfo = LayoutInflater.from(mActivity).inflate(R.layout.bb_info, null);

		mMoreItem.findViewById(R.id.value).setOnClickListener(this);

		mRecordlist.setOnItemClickListener(this);
		mRecordlist.setOnRefreshListener(this);

		mListFooter = LayoutInflater.from(mActivity).inflate(R.layout.record_list_footer, null);

		mNewListAdapter = new NewListAdatper(mActivity, mRecordlist, PAGE_NAME, this);

		// Only setIsUp has an effect: the scroll direction goes to the four image caches keyed by
		// this page name and its big, medium and small picture suffixes.
		mRecordlist.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {

			@Override
			public void showImages() {
			}

			@Override
			public void hideImages() {
			}

			@Override
			public void setIsUp(boolean isUp) {
				ImageCache.getInstance(PAGE_NAME).setUp(isUp);
				ImageCache.getInstance(PAGE_NAME + "big_picture").setUp(isUp);
				ImageCache.getInstance(PAGE_NAME + "medium_picture").setUp(isUp);
				ImageCache.getInstance(PAGE_NAME + "small_picture").setUp(isUp);
			}

		});

		mChanged = false;

		// Both registrations are undone in onDestory.
		RecordEventDispatch.getInstance().addRecordListener(this);
		WuliApplication.getInstance().addCurrentUserListener(this);

		mRecords = new ArrayList<_Record>();
		// The cached first page is shown at once, before the network answer. Records go into both
		// the adapter and mRecords so the two stay in step.
		_Record[] localPersonal = RecordDatabase.getPersonalHomeRecordDatabase().getRecords();
		if (mIsSelf && localPersonal != null && localPersonal.length > 0) {
			mNewListAdapter.addRecords(localPersonal);
			for (int j = 0; j < localPersonal.length; j++) {
				mRecords.add(localPersonal[j]);
			}
		}

		// Types 1 and 2 both show the baby name and a yyyy-MM-dd birthday; any other type hides
		// those views and shows the generic icon.
		boolean hasbaby = mUser.getType() == 1 ? true : false;
		boolean haspregnant = mUser.getType() == 2 ? true : false;

		TextView bbname = (TextView) mBabyInfo.findViewById(R.id.bbname);
		TextView time = (TextView) mBabyInfo.findViewById(R.id.time);
		TextView time_label = (TextView) mBabyInfo.findViewById(R.id.time_label);
		Calendar calendar = Calendar.getInstance();
		ImageView bb_icon = (ImageView) mBabyInfo.findViewById(R.id.bb_icon);
		if (!hasbaby && !haspregnant) {
			bbname.setVisibility(View.GONE);
			time_label.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
			bb_icon.setImageResource(R.drawable.weibbdt);
		} else {
			bbname.setVisibility(View.VISIBLE);
			time_label.setVisibility(View.VISIBLE);
			time.setVisibility(View.VISIBLE);

			bbname.setText(mUser.getBabyName());
			time_label.setText("Born");
			calendar.setTimeInMillis(mUser.getBirthday().getDate());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			time.setText(format.format(calendar.getTime()));
			bb_icon.setImageResource(R.drawable.icon_type1);
		}
		// The adapter and end footer are attached only when cached records exist; otherwise
		// RefreshTask or onPublish attaches the adapter later.
		if (mRecords.size() > 0) {
			mRecordlist.addFooterView(mLastRecordItem);
			mRecordlist.setAdapter(mNewListAdapter);
		}
		// Always asks for the first page, so the cached records are replaced when the answer
		// arrives.
		morePage(0, null);
		super.onStart();
	}

	@Override
	public void onResume() {
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		// Repeats onStart's baby-info setup with the fresh current user, here falling back to a
		// default name when none is set, and reloads both header images.
		if (mUserInfoChanged) {
			mUser = WuliApplication.getInstance().getCurrentUser();

			boolean hasbaby = mUser.getType() == 1 ? true : false;
			boolean haspregnant = mUser.getType() == 2 ? true : false;
			TextView bbname = (TextView) mBabyInfo.findViewById(R.id.bbname);
			TextView time = (TextView) mBabyInfo.findViewById(R.id.time);
			TextView time_label = (TextView) mBabyInfo.findViewById(R.id.time_label);
			Calendar calendar = Calendar.getInstance();
			ImageView bb_icon = (ImageView) mBabyInfo.findViewById(R.id.bb_icon);
			if (!hasbaby && !haspregnant) {
				bbname.setVisibility(View.GONE);
				time_label.setVisibility(View.GONE);
				time.setVisibility(View.GONE);
				bb_icon.setImageResource(R.drawable.weibbdt);
			} else {
				bbname.setVisibility(View.VISIBLE);
				time_label.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);
				bbname.setText(mUser.getBabyName() == null ? "宝宝" : mUser.getBabyName());
				time_label.setText("Born");
				calendar.setTimeInMillis(mUser.getBirthday().getDate());
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				time.setText(format.format(calendar.getTime()));
				bb_icon.setImageResource(R.drawable.icon_type1);
			}
			String url = mUser.getCoverImageUrl();
			mConver.setUrl(url);
			mPortrait.setUrl(mUser.getProfileImageUrl());

			mPortrait.show();
			mConver.show();
			if (mNewListAdapter != null) {
				mNewListAdapter.notifyDataSetChanged();
			}
		} else {
			mConver.show();
			mPortrait.show();
			if (mNewListAdapter != null) {
				mNewListAdapter.notifyDataSetChanged();
			}
		}

		// After a user change the first page is fetched again; mUserInfoChanged is cleared
		// afterwards whatever the fetch does.
		if (mLastRecordCount > 0 || mUserInfoChanged) {
			morePage(0, null);
		}
		mUserInfoChanged = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause(PAGE_NAME);
		MediaLoader.getInstance().pause(PAGE_NAME);
		super.onPause();
	}

	@Override
	public void activityOnPause() {
		onPause();
		// The delayed hide must be posted after onPause so that it runs only if the activity stays
		// paused.
		imageHideHander.sendEmptyMessageDelayed(0, 500);
		super.activityOnPause();
	}

	@Override
	public void activityOnResume() {
		// Removing the pending hide first keeps images visible when the activity returns within
		// 500 ms.
		imageHideHander.removeMessages(0);
		onResume();
		super.activityOnResume();
	}

	@Override
	public void onDestory() {
		mConver.hide();
		mPortrait.hide();
		mNewListAdapter.clear();
		MediaLoader.getInstance().cancel(PAGE_NAME);
		RecordEventDispatch.getInstance().removeRecordListener(this);
		WuliApplication.getInstance().removeCurrentUserListener(this);
		super.onDestory();
	}

	/**
	 * Receives the picture path: the view is hidden, its URL cleared and switched to url type 2
	 * before the path is set and shown again, then updatePortrait gets the same path.
	 */
	protected void onGetPortrait(String path) {
		mPortrait.hide();
		mPortrait.setUrl("");
		mPortrait.setUrlType(2);
		mPortrait.setUrl(path);
		mPortrait.show();
		updatePortrait(path);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.portrait:
				startGetPortrait();
				break;
			case R.id.btn_menu:
				mListener.changePage(2, 1);
				break;
			case R.id.friend:
				ImageFactory.log();
				Intent friendspage = WuliApplication.getInstance().switchActivity(16);
				Bundle bundle = new Bundle();
				bundle.putSerializable("user", mUser);
				friendspage.putExtras(bundle);
				mActivity.startActivity(friendspage);
				mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case R.id.value:
				mRecordlist.onRefresh();
				break;
			case R.id.usercredit:
				Intent openCredit = WuliApplication.getInstance().switchActivity(38);
				mActivity.startActivity(openCredit);
				mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
		}
	}

	/**
	 * Pull-to-refresh continues from mCursor and mSession, loading the page after the last record
	 * shown rather than reloading the first.
	 */
	@Override
	public void onRefresh() {
		morePage(mCursor, mSession);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * A new record is put at the top of both lists. If the list was empty, mBabyInfo becomes a
	 * footer and the adapter is attached if missing. The top PAGE_SIZE records are then written
	 * back to the cache: with 20 shown, publishing gives 21, and the cache keeps the new one plus
	 * the next 19.
	 */
	public void onPublish(_Record record) {
		if (mNewListAdapter != null) {
			if (mRecords.size() == 0) {
				mRecordlist.addFooterView(mBabyInfo);
			}
			if (mRecordlist.getAdapter() == null) {
				mRecordlist.setAdapter(mNewListAdapter);
			}
			record.setNeedToRefresh(true);
			mRecords.add(0, record);
			mNewListAdapter.addRecord(record, 0);
			mNewListAdapter.notifyDataSetChanged();
			mRecordlist.setSelection(0);
			_Record[] records = mNewListAdapter.getTopRecords(PAGE_SIZE);
			RecordDatabase.getPersonalHomeRecordDatabase().setRecords(records);
		}
		// mTabListener must have been set through setTabListener before a publish arrives while
		// the page is showing.
		if (showing) {
			mTabListener.clearPubNotice();
		}
	}

	/**
	 * Cache is rewritten only when the adapter actually held and removed the record.
	 */
	public void onRemove(_Record record) {
		if (mNewListAdapter.removeRecord(record)) {
			for (int i = 0; i < mRecords.size(); i++) {
				if (mRecords.get(i).getRecordID() == record.getRecordID()) {
					mRecords.remove(i);
					break;
				}
			}
			mNewListAdapter.notifyDataSetChanged();
			_Record[] records = mNewListAdapter.getTopRecords(PAGE_SIZE);
			RecordDatabase.getPersonalHomeRecordDatabase().setRecords(records);
		}
	}

	/**
	 * Only a flag; the reload is deferred to onResume.
	 */
	public void onCurrentUserChanged(User user) {
		mUserInfoChanged = true;
	}

	public void onLogin(User user) {
		onCurrentUserChanged(user);
		mLastRecordItem.onLogin(user);
	}

	public void onLogout() {
		mPortrait.setUrl(null);
		mConver.setUrl(null);
		mLastRecordItem.onLogout();
	}

	/**
	 * A call made while a load runs is dropped, not queued, so a pull-to-refresh during loading
	 * gets no request of its own.
	 */
	private void morePage(long cursor, String session) {
		if (!mLoading) {
			mLoading = true;
			mMoreItem.start();
			new RefreshTask(mUser.getId(), cursor, session).execute();
		}
	}

	/**
	 * Fetches one page of the viewed user's records for the signed-in user and merges it into the
	 * list on the UI thread.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, NetworkResult> {
		private long userId = -1;
		private long cursor = 0;
		private String session;
		private int pageSize;
		private long myId;

		public RefreshTask(long userId, long cursor, String session) {
			this.cursor = cursor;
			this.userId = userId;
			this.session = session;
			this.pageSize = PAGE_SIZE;
			User user = WuliApplication.getInstance().getCurrentUser();
			// With no one signed in the request is made with myId 0.
			myId = user != null ? user.getId() : 0;
		}

		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().userrecords(myId, userId, cursor, pageSize, session, null, null);
		}

		@Override
		protected void onPreExecute() {
			// Pairs with refreshComplete in onPostExecute's finally block.
			mRefreshListener.refreshPage();
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			// Any exception while applying the answer is printed and swallowed; finally still
			// reports completion.
			try {
				// mLoading is cleared before any branch so the morePage call for code 060301 below
				// is not dropped.
				mLoading = false;
				mChanged = false;
				mMoreItem.stop();
				if ("0".equals(result.getCode())) {
					JSONObject obj = (JSONObject) result.getData();
					Hashtable<String, Object> hash = DataParser.parserRecords((JSONObject) result.getData());
					// isFinal 1 means no more pages: hasMore turns off and LastRecordItem replaces
					// MoreItem as footer.
					boolean isFinal = (Integer) hash.get("isFinal") == 1 ? true : false;
					String s = null;
					if (obj.containsKey("session")) {
						s = obj.getString("session");
					}
					// mSession is overwritten even with null when the answer has no session.
					mSession = s;
					mIsFirst = false;
					mRecordlist.setHasMore(isFinal ? false : true);
					mRecordlist.onRefreshComplete();
					// Without a records entry the method returns here, leaving footers and list
					// content unchanged.
					if (!hash.containsKey("records")) {
						return;
					}
					_Record[] records = (_Record[]) hash.get("records");
					// Both footers are removed before one is added back, so at most one of them is
					// ever attached.
					mRecordlist.removeFooterView(mLastRecordItem);
					mRecordlist.removeFooterView(mMoreItem);
					Config.getInstance().setRecordChanged(false);
					// A cursor of 0 is a fresh first page: both lists are cleared before the new
					// records go in.
					if (cursor == 0) {
						mRecords.clear();
						mNewListAdapter.clear();
						// only the own first page is cached locally
						if (mIsSelf) {
							JSONArray recordsArray = obj.getJSONArray("records");
							// At most PAGE_SIZE raw JSON records are cached: 25 returned stores
							// the first 20, 8 returned stores all 8.
							int size = recordsArray.size() > PAGE_SIZE ? PAGE_SIZE : recordsArray.size();
							JSONObject[] recordsResult = new JSONObject[size];
							for (int i = 0; i < size; i++) {
								recordsResult[i] = recordsArray.getJSONObject(i);
							}
							RecordDatabase.getPersonalHomeRecordDatabase().setRecords(recordsResult);
						}
					}
					// The last record's id becomes the cursor; a page ending at id 1234 makes the
					// next onRefresh send cursor 1234.
					if (records.length > 0) {
						mCursor = records[records.length - 1].getRecordID();
					}
					if (isFinal) {
						mRecordlist.addFooterView(mLastRecordItem);
					} else {
						mRecordlist.addFooterView(mMoreItem);
					}
					if (mRecordlist.getAdapter() == null) {
						mRecordlist.setAdapter(mNewListAdapter);
					}
					for (int i = 0; i < records.length; i++) {
						mRecords.add(records[i]);
					}
					mNewListAdapter.addRecords(records);
					mNewListAdapter.hideUseless();
					mNewListAdapter.notifyDataSetChanged();
				} else if ("060301".equals(result.getCode())) {
					// Code 060301 restarts from the first page with no session.
					morePage(0, null);
				} else if ("060302".equals(result.getCode())) {
					// the viewed user is no longer reachable: drop the friendship and leave the page
					User user = WuliApplication.getInstance().getCurrentUser();
					if (user != null) {
						if (user.removeFriend(mUser.getId())) {
							Config.getInstance().setCurrentUser(user);
							FriendDatabase.getFriendRecordDatabase().deleteFriends(mUser.getId());
							WuliApplication.getInstance().removeFriend(mUser);
						}
					}
					// The activity is finished even without a signed-in user; the alert shows the
					// server message or a fixed fallback text.
					mActivity.finish();
					mActivity.overridePendingTransition(R.anim.left_in, R.anim.no_anim_back);
					SysUtil
							.alert(getContxt(), result.getMessage() != null ? result.getMessage() : "服务器错误");
				} else {
					mRecordlist.onRefreshComplete();
					SysUtil
							.alert(getContxt(), result.getMessage() != null ? result.getMessage() : "服务器错误");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				mRefreshListener.refreshComplete();
			}
		}
	}

	/**
	 * Shows the menu badge when there is an app message of kind 1 or an important message, and
	 * shows the friend-request count. With no requests the count is hidden and tab message 3 is
	 * cleared, which needs mTabListener set.
	 */
	public void updateMessage() {

		RefreshMessage refreshMessage = RefreshMessage.getInstance();
		if (refreshMessage.hasAppMessage(1)
				|| refreshMessage.hasImportantMessages()) {
			ImageView messageview = (ImageView) findViewById(R.id.menu_msg_icon);
			messageview.setVisibility(View.VISIBLE);
		} else {
			ImageView messageview = (ImageView) findViewById(R.id.menu_msg_icon);
			messageview.setVisibility(View.INVISIBLE);
		}
		if (refreshMessage.hasFriendRequest()) {
			int count = refreshMessage.getFriendsRequest().size();
			TextView view = (TextView) findViewById(R.id.count);
			view.setVisibility(View.VISIBLE);
			view.setText(String.valueOf(count));
		} else {
			TextView view = (TextView) findViewById(R.id.count);
			view.setVisibility(View.GONE);
			mTabListener.clearMessage(3);
		}
	}

	/**
	 * Must be called before onPublish while showing or before updateMessage; both use the listener
	 * without a null check.
	 */
	public void setTabListener(TabListener listener) {
		this.mTabListener = listener;
	}

	private _Record sharedRecord;
	private int shareType;

	@Override
	public boolean setForResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OPENPLATFORM_SYNC && resultCode == -1) {
			if (shareType == 2) {
				new ShareRecordTask("2").execute();
			} else if (shareType == 1) {
				new ShareRecordTask("1").execute();
			}
		}
		return super.setForResult(requestCode, resultCode, data);
	}

	@Override
	public void shareRecord(_Record record, int shareType) {
		sharedRecord = record;
		this.shareType = shareType;
		if (shareType == 2) {
			if (!WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(2)) {
				Intent syncqzone = new Intent(mActivity, QZoneOAuthActivity.class);
				mActivity.startActivityForResult(syncqzone, OPENPLATFORM_SYNC);
				mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				new ShareRecordTask("2").execute();
			}
		} else if (shareType == 1) {
			if (!WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(1)) {
				Intent syncweibo = new Intent(mActivity, WeiboOAuthActivity.class);
				mActivity.startActivityForResult(syncweibo, OPENPLATFORM_SYNC);
				mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				new ShareRecordTask("1").execute();
			}
		} else if (shareType == 3) {
			if (record.isAudioRecord()) {
				Weixin.getInstance(mActivity).sendImageWithAudio(record.getRecordContent(),
						record.getRecordImageUrl(), record.getAudioUrl());
			} else if (record.getRecordImageUrl() != null) {
				Weixin.getInstance(mActivity).setImage(record.getRecordContent(), record.getRecordImageUrl());
			} else {
				Weixin.getInstance(mActivity).sendText(record.getRecordContent());
			}
			mActivity.setShareToWeixin(true);
		} else if (shareType == 4) {
			if (Weixin.getInstance(mActivity).isSupportTimeline()) {
				if (record.isAudioRecord()) {
					Weixin.getInstance(mActivity).sendImageWithAudio(record.getRecordContent(),
							record.getRecordImageUrl(), record.getAudioUrl(), true);
				} else if (record.getRecordImageUrl() != null) {
					Weixin.getInstance(mActivity).setImage(record.getRecordContent(), record.getRecordImageUrl(),
							true);
				} else {
					Weixin.getInstance(mActivity).sendText(record.getRecordContent(), true);
				}
				mActivity.setShareToWeixin(true);
			}
		}
	}

	/**
	 * Reads sharedRecord when it runs, not when it is created, so a later shareRecord call made
	 * before it runs changes which record is sent.
	 */
	public class ShareRecordTask extends AsyncTask<Void, Void, NetworkResult> {
		private String shareType;

		public ShareRecordTask(String shareType) {
			this.shareType = shareType;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long user_id = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().sharerecord(user_id, sharedRecord.getRecordID(), shareType, 0,
					null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			// Code 0 counts as success only when the share result parses to non-null. Code 1 shows
			// the network-down text; any other code shows the server message, or an empty one.
			if ("0".equals(result.getCode())) {
				JSONObject jsonObj = (JSONObject) result.getData();
				Object[][] objs = DataParser.parserOpsShareResult(jsonObj);
				if (objs != null) {
					SysUtil.alert(mActivity, "分享成功");
				} else {
					SysUtil.alert(mActivity, "分享失败");
				}
			} else if ("1".equals(result.getCode())) {
				SysUtil.alert(mActivity, "网断了，和宝贝玩一会儿再来");
			} else {
				SysUtil.alert(mActivity, result.getMessage() == null ? "" : result.getMessage());
			}
		}
	}

	@Override
	public void onChanged(_Record record) {
		if (mNewListAdapter != null) {
			mNewListAdapter.onChanged(record);
		}
	}
}
