/*
 * Shows the server's group list in a pull-to-refresh list and sends each tap to a screen or dialog
 * chosen by the group's hit and type values. It also toggles a drop-down publish panel under the
 * title bar. RefreshTask fetches one page at a time. The shared cursor mLastGroupId decides
 * whether a page replaces the list (cursor 0) or is appended to it. Picking a city runs
 * UpdateTask, which saves the area to the user profile and then starts a flagged RefreshTask that
 * opens the matching group by itself. Group events from GroupEventDispatch reach the adapter
 * between registration in onCreate and removal in onDestory.
 */
package com.dorsarix.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.GroupListAdapter;
import com.dorsarix.bean.Areas;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.User;
import com.dorsarix.bean.area.City;
import com.dorsarix.bean.area.Province;
import com.dorsarix.cache.Config;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.GroupEventDispatch;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.MD5;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;

/**
 * Acts as its own click, item-click, pull-refresh and group-event listener, so every callback
 * below runs on this one page instance.
 */
public class GroupPage extends WuliPage implements View.OnClickListener,
        AdapterView.OnItemClickListener, _AnoHotPullToRefreshListView.OnRefreshListener,
        GroupEventDispatch.GroupListener {

	private _AnoHotPullToRefreshListView mListView;

	private View mBtnCreate;
	/**
	 * The arrow next to the title rotates to 180 degrees while the publish panel is open and back
	 * to 0 when it closes.
	 */
	private ImageView mArrowView;

	private LastRecordItem mLastRecordItem;

	/**
	 * Drop-down publish panel. Its visibility is both the toggle state for showPubView and the
	 * test in onBackPressed.
	 */
	private View mPubView;
	private Animation mRoateAnim;
	private Animation mAntiRoateAnim;

	/**
	 * Paging cursor passed to the server. 0 asks for the first page. It is overwritten from each
	 * response's last_group_id, so the next upward pull continues from there.
	 */
	private long mLastGroupId;
	/**
	 * 小组列表的适配器
	 */
	private GroupListAdapter mAdapter;

	/**
	 * Must be set through setTabListener before any RefreshTask completes, because onPostExecute
	 * and the type-1 branch of onItemClick call it without a null check.
	 */
	private TabListener mTabListener;

	private final String TEXT_FORMAT_SAME_AGE = "<font>目前还没有\t</font><font><b>%s</b>年\t宝宝同龄圈，你想当圈主吗？</font>";
	private final String TEXT_FORMAT_SAME_CITY = "<font>目前还没有\t</font><font><b>%s</b>\t同城圈，你想当圈主吗？</font>";

	/**
	 * Extra key under which the city picker returns a Serializable City, read in setForResult.
	 */
	public static final String SELECTED_CITY = "city";

	/**
	 * Request code for the city picker started from onItemClick; setForResult acts only on this
	 * code.
	 */
	private static final int REQUEST_CITY = 100003;
	private final int REQUEST_NEW_GROUP_SAME_AGE = 100001;
	private final int REQUEST_NEW_GROUP_SAME_CITY = 100002;

	/**
	 * Registers listeners, wires views, prepares the arrow animations and then starts the first
	 * load. The list stays empty until that load succeeds.
	 */
	@Override
	public void onCreate(WuliActivity activity, Bundle state,
			WuliPageGroup.PageGroupListener pageListener, PageRefreshListener mRefreshListener) {
		super.onCreate(activity, state, pageListener, mRefreshListener);

		// Tags image loading with PAGE_NAME; onPause pauses and onDestory cancels work under the
		// same key.
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		// Paired with removeGroupListener in onDestory; without the removal, events would keep
		// reaching a destroyed page.
		GroupEventDispatch.getInstance().addGroupListener(this);

		setContentView(R.layout.group_page);

		findViewById(R.id.btn_menu).setOnClickListener(this);

		mArrowView = (ImageView) findViewById(R.id.arrow);

		// Footer row, attached only once the server reports the final page.
		mLastRecordItem = new LastRecordItem(mActivity, new User());

		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.group_list);
		mListView.setDragDownToRefresh(true);
		mListView.setOnItemClickListener(this);

		// The adapter is not attached here; onPostExecute attaches it after the first successful
		// load.
		mAdapter = new GroupListAdapter(mActivity, PAGE_NAME);

		mBtnCreate = findViewById(R.id.btn_create);

		mPubView = findViewById(R.id.pub_group_parent);

		mBtnCreate.setOnClickListener(this);

		findViewById(R.id.create_group).setOnClickListener(this);
		findViewById(R.id.mytopics).setOnClickListener(this);

		mListView.setOnRefreshListener(this);
		// Passes the scroll direction to four ImageCache instances, keyed by PAGE_NAME alone and
		// by PAGE_NAME plus each picture-size suffix.
		mListView
				.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {

					@Override
					public void setIsUp(boolean isUp) {
						ImageCache.getInstance(PAGE_NAME).setUp(isUp);
						ImageCache.getInstance(PAGE_NAME + "big_picture")
								.setUp(isUp);
						ImageCache.getInstance(PAGE_NAME + "medium_picture")
								.setUp(isUp);
						ImageCache.getInstance(PAGE_NAME + "small_picture")
								.setUp(isUp);
					}

					@Override
					public void hideImages() {
					}

					@Override
					public void showImages() {
					}
				});

		// Rotates about the arrow's own centre (0.5 of its width and height). With fillAfter, the
		// arrow keeps its 180-degree pose after the 300 ms run instead of snapping back.
		mRoateAnim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRoateAnim.setDuration(300);
		mRoateAnim.setFillAfter(true);
		
		mAntiRoateAnim = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAntiRoateAnim.setFillAfter(true);
		mAntiRoateAnim.setDuration(300);

		// A new page has mLastGroupId 0, so this load counts as the first page and clears the
		// adapter before filling it.
		new RefreshTask(mLastGroupId, false, false).execute();
	}

	@Override
	public boolean setForResult(int requestCode, int resultCode, Intent data) {
		// Only a successful city-picker result is handled: the City's area id goes to UpdateTask.
		// Every result is still passed on to the superclass.
		if (requestCode == REQUEST_CITY && resultCode == Activity.RESULT_OK) {
			City city = (City) data.getExtras().getSerializable(SELECTED_CITY);
			new UpdateTask(city.getAreaId()).execute();
		}

		return super.setForResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed while the publish panel is visible, so it does not reach the
		// superclass.
		if (mPubView.isShown()) {
			onClick(mPubView);
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Re-tags image loading before super.onResume, since another page may have taken over the
		// loader while this one was paused.
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause(PAGE_NAME);
		super.onPause();
	}

	@Override
	public void activityOnPause() {
		super.activityOnPause();
	}

	@Override
	public void activityOnResume() {
		// Redraws rows when the activity returns, because group events received while hidden only
		// updated the adapter's data.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		super.activityOnResume();
	}

	@Override
	public void onDestory() {
		// Undoes onCreate's registrations: pending image loads are cancelled and the page stops
		// receiving group events.
		ImageLoader.getInstance().cancel(PAGE_NAME);
		GroupEventDispatch.getInstance().removeGroupListener(this);
		super.onDestory();
	}

	public void setTabListener(TabListener l) {
		mTabListener = l;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu:
			// create_group first toggles the panel (normally closing it, since its button sits
			// inside the panel) and then opens screen 32.
			mListener.changePage(2, 1);
			break;
		case R.id.create_group:
			showPubView();
			Intent createintent = WuliApplication.getInstance().switchActivity(32);
			mActivity.startActivity(createintent);
			mActivity.overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
			break;
		case R.id.mytopics:
			Intent myintent = WuliApplication.getInstance().switchActivity(34);
			mActivity.startActivity(myintent);
			mActivity.overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
			// falls through: the publish view is toggled as well
		case R.id.btn_create:
			showPubView();
			break;
		}
	}

	private void showPubPopWindow() {
		View content = LayoutInflater.from(mActivity).inflate(
				R.layout.group_create, null);
		PopupWindow popwin = new PopupWindow(content,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, false);
		popwin.setAnimationStyle(R.style.dialogWindowAnim);
		popwin.setFocusable(true);
		popwin.setOutsideTouchable(true);
		popwin.setTouchable(true);
		View anchor = findViewById(R.id.titlebar);
		popwin.showAsDropDown(anchor);
	}

	private void showPubView() {
		// Clears the arrow's held rotation so the next rotation starts from a known pose.
		mArrowView.clearAnimation();
		if (mPubView.isShown()) {
			Animation out = AnimationUtils.loadAnimation(mActivity,
					R.anim.top_out);
			out.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The view is set to GONE only after the slide-out ends; hiding it earlier
					// would make the animation invisible.
					mPubView.setVisibility(View.GONE);
				}
			});
			mPubView.startAnimation(out);
			mArrowView.startAnimation(mAntiRoateAnim);
		} else {
			// The view must be VISIBLE before the slide-in starts, or nothing would be drawn.
			mPubView.setVisibility(View.VISIBLE);
			Animation in = AnimationUtils
					.loadAnimation(mActivity, R.anim.top_in);
			mPubView.startAnimation(in);
			mArrowView.startAnimation(mRoateAnim);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Dispatch order: groupHit 1 offers to create the group; groupHit 2 asks for missing data
		// (type 1 baby info, type 2 city picker); type 0 opens screen 39; an audited group only
		// shows a notice; anything else opens the group on screen 31.
		if (mAdapter.getItem(arg2) != null) {
			final Group group = (Group) mAdapter.getItem(arg2);
			final User user = WuliApplication.getInstance().getCurrentUser();
			if (group.getGroupHit() == 1) {
				String msg = null;
				final Areas areas = WuliApplication.getInstance().getAreas();
				// Builds a City from the user's stored city to look up its province. p stays null
				// when area data has not loaded, and then the province part of the text is empty.
				City c = new City();
				c.setAreaId(user.getCityId());
				c.setAreaName(user.getCityName());
				final Province p = areas != null ? areas.getProvince(c) : null;

				// Type 2 names the province plus city, and type 1 names the baby's birth year. Any
				// other type leaves msg null, so the dialog has no message.
				if (group.getGroupType() == 2) {
					msg = "目前还没有\t" + (p != null ? p.getAreaName() : "")
							+ user.getCityName() + "\t同城圈，你想当圈主吗？";
				} else if (group.getGroupType() == 1) {
					msg = "目前还没有\t"
							+ new SimpleDateFormat("yyyy").format(user
									.getBirthday().getDate()) + "年\t宝宝同龄圈，你想当圈主吗？";
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				dialog.setMessage(msg);
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent createintent = WuliApplication
								.getInstance()
								.switchActivity(32);
						// Renames the tapped Group itself before sending it as the "group" extra.
						// For example, a 2015 birthday gives "2015年同龄圈", and province A with city
						// B gives "AB同城圈".
						if (group.getGroupType() == 1) {
							group.setGroupName(new SimpleDateFormat("yyyy")
									.format(user.getBirthday().getDate())
									+ "年同龄圈");
						} else {
							group.setGroupName((p != null ? p.getAreaName()
									: "")
									+ user.getCityName() + "同城圈");
						}

						Bundle bundle = new Bundle();
						bundle.putSerializable("group", group);
						createintent.putExtras(bundle);
						mActivity.startActivity(createintent);
						mActivity.overridePendingTransition(R.anim.right_in,
								R.anim.left_out);
					}
				});
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.create().show();
			} else if (group.getGroupHit() == 2) {
				if (group.getGroupType() == 1) {
					// For a groupHit 2 group of type 1, the baby info view is shown through
					// mTabListener.
					mTabListener.showSettingBabyInfoView();
				} else if (group.getGroupType() == 2) {
					Intent intent = WuliApplication.getInstance()
							.switchActivity(37);
					mActivity.startActivityForResult(intent, REQUEST_CITY);
					mActivity.overridePendingTransition(R.anim.right_in,
							R.anim.left_out);
				}
			} else if (group.getGroupType() == 0) {
				Intent boredIntent = WuliApplication.getInstance()
						.switchActivity(39);
				mActivity.startActivity(boredIntent);
				mActivity.overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			} else if (group.isAudit()){
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				dialog.setMessage("还未通过核准");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.create().show();
			} else {
				Intent intent = WuliApplication.getInstance().switchActivity(31);
				Bundle bundle = new Bundle();
				bundle.putSerializable("cur_group", group);
				intent.putExtras(bundle);

				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
		}
	}

	@Override
	public void onRefresh(boolean isUp) {
		this.onRefresh(isUp, false);
	}
	
	/**
	 * A drag down (isUp false) resets the cursor so the result replaces the list; a pull up reuses
	 * mLastGroupId and appends. isUpdate fills RefreshTask's baby flag, so true makes the load
	 * open the type-1 group afterwards.
	 */
	public void onRefresh(boolean isUp, boolean isUpdate) {
		if (!isUp) {
			mLastGroupId = 0L;
		}
		new RefreshTask(mLastGroupId, false, isUpdate).execute();
	}

	@Override
	public void onRemove(Group group) {

	}

	@Override
	public void onPublish(Group group) {

	}

	@Override
	public void onChanged(Group group) {
		// The adapter's data is always updated, but rows are redrawn only while the page is
		// showing; activityOnResume redraws them later otherwise.
		mAdapter.onChanged(group);
		if (showing) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void joinGroup(int action) {

	}

	@Override
	public void addFriend(Group group) {
		mAdapter.addFriend(group);
		if (showing) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void delFriend(Group group) {
		mAdapter.delFriend(group);
		if (showing) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void rejectRequest(Group group) {
		mAdapter.rejectRequest(group);
		if (showing) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads one page from cursor. The two flags, set only after a profile change, make the
	 * finished load open the group of the matching type.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, NetworkResult> {

		private long cursor = 0;

		boolean isUpdateAreaInfo;
		boolean isUpdateBabyInfo;

		public RefreshTask(long cursor, boolean update, boolean updateBaby) {
			this.cursor = cursor;
			this.isUpdateAreaInfo = update;
			this.isUpdateBabyInfo = updateBaby;
		}

		@Override
		protected void onPreExecute() {
			// Paired with refreshComplete in onPostExecute's finally block, so every refreshPage
			// gets a matching completion call.
			mRefreshListener.refreshPage();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			// Runs off the UI thread and reads the current user's id at that moment.
			long userid = WuliApplication.getInstance().getCurrentUser()
					.getId();

			NetworkResult result = WuliNetwork.getInstance().groups(userid,
					cursor, null);

			return result;
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				// Code "0" is success; other codes are reported only while the page is showing.
				if ("0".equals(result.getCode())) {
					Hashtable<String, Object> hash = DataParser
							.parserGroup((JSONObject) result.getData());

					boolean isFinal = false;
					if (hash.containsKey("isFinal")) {
						// isFinal 1 means no later pages, so setHasMore(false) stops further
						// upward loading.
						isFinal = ((Integer) hash.get("isFinal")).intValue() == 1 ? true
								: false;
					}

					// The cursor advances before the group_list check, so a response without a
					// list still moves paging forward.
					if (hash.containsKey("last_group_id")) {
						mLastGroupId = ((Long) hash.get("last_group_id"))
								.longValue();
					}

					mListView.setHasMore(!isFinal);

					if (!hash.containsKey("group_list")) {
						// Returning here skips the list update, but refreshComplete still runs in
						// finally.
						return;
					}

					List<Group> list = (List<Group>) hash.get("group_list");
					// Cursor 0 means a first-page load. Old rows are cleared and updateMessage
					// runs before the new rows are added.
					if (cursor == 0) {
						mAdapter.clear();
						updateMessage();
					}
					mAdapter.addGroups(list);

					// The adapter is attached on the first successful load only; later loads just
					// refresh it.
					if (mListView.getAdapter() == null) {
						mListView.setAdapter(mAdapter);
					}

					if (isFinal) {
						mListView.setFooter(mLastRecordItem);
						mLastRecordItem.setSplitVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
					if (cursor == 0) {
						mListView.hideHeader();
					}
					
					// Clears message slot 0 through mTabListener after every successful load.
					mTabListener.clearMessage(0);

					if (list != null && (isUpdateAreaInfo || isUpdateBabyInfo)) {
						Group group = null;
						// The area flag means a city group (type 2) and the baby flag an age group
						// (type 1). If both are set, the area flag wins.
						final int type = isUpdateAreaInfo ? 2 : 1;
						// Takes the first group whose type matches.
						for (int i = 0; i<list.size(); i++) {
							if (list.get(i).getGroupType() == type) {
								group = list.get(i);
								break;
							}
						}
						
						final Group _group = group;
						final User user = WuliApplication.getInstance().getCurrentUser();
						Areas areas = WuliApplication.getInstance().getAreas();
						City c = new City();
						c.setAreaId(user.getCityId());
						c.setAreaName(user.getCityName());
						final Province p = areas != null ? areas.getProvince(c) : null;
						// groupHit 1 gives the same creation dialog as onItemClick. Any other hit
						// opens the group on screen 31 directly, without onItemClick's groupHit 2
						// or audit checks.
						if (_group != null && _group.getGroupHit() == 1) {
							String msg = null;
							if (_group.getGroupType() == 2) {
								msg = "目前还没有\t" + (p != null ? p.getAreaName() : "")
										+ user.getCityName() + "\t同城圈，你想当圈主吗？";
							} else if (_group.getGroupType() == 1) {
								msg = "目前还没有\t"
										+ new SimpleDateFormat("yyyy").format(user
												.getBirthday().getDate()) + "年\t宝宝同龄圈，你想当圈主吗？";
							}
							AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
							dialog.setMessage(msg);
							dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent createintent = WuliApplication.getInstance().switchActivity(32);
									if (_group.getGroupType() == 1) {
										_group.setGroupName(new SimpleDateFormat("yyyy").format(user
												.getBirthday().getDate()) + "年同龄圈");
									} else {
										_group.setGroupName((p != null ? p.getAreaName() : "")
												+ user.getCityName() + "同城圈");
									}
									
									Bundle bundle = new Bundle();
									bundle.putSerializable("group", _group);
									createintent.putExtras(bundle);
									mActivity.startActivity(createintent);
									mActivity.overridePendingTransition(R.anim.right_in,
											R.anim.left_out);
								}
							});
							dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							dialog.create().show();
						} else if (_group != null) {
							Intent intent = WuliApplication.getInstance().switchActivity(31);
							Bundle bundle = new Bundle();
							bundle.putSerializable("cur_group", _group);
							intent.putExtras(bundle);

							mActivity.startActivity(intent);
							mActivity.overridePendingTransition(R.anim.right_in,
									R.anim.left_out);
						}
					}
				} else {
					if (showing) {
						if ("1".equals(result.getCode())) {
							// Code "1" gets a fixed connection message. Other codes show the
							// server's message, or an empty alert when it is null.
							SysUtil.alert(mActivity, "网断了，和宝贝玩一会儿再来");
						} else {
							SysUtil.alert(mActivity,
									result.getMessage() != null ? result
											.getMessage() : "");
						}
					}
				}
			} catch (Throwable e) {
				// Any failure while parsing or updating the UI is logged and swallowed, so the
				// page stays usable with its previous rows.
				e.printStackTrace();
			} finally {
				// Always runs, ending the refresh state started in onPreExecute.
				mListView.onRefreshComplete();
				mRefreshListener.refreshComplete();
			}
		}

	}

	/**
	 * Saves the chosen area id to the user's profile. On success it reloads the list from the
	 * first page with the area flag set.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, NetworkResult> {

		private int areaid;
		private ProgressDialog progress;
		private User mUser;

		public UpdateTask(int areaid) {
			this.areaid = areaid;
			// The user is captured on the UI thread when the task is built, so doInBackground
			// sends that snapshot.
			mUser = WuliApplication.getInstance().getCurrentUser();
		}

		@Override
		protected void onPreExecute() {
			// Shown for the whole request; onPostExecute dismisses it before anything else.
			progress = new ProgressDialog(mActivity);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().updateUser(mUser.getId(),
					mUser.getEmail(),
					!TextUtils.isEmpty(mUser.getEmail()) ? "E"
							+ MD5.Md5(mUser.getEmail().toLowerCase()) : "",
					mUser.getMobile(),
					!TextUtils.isEmpty(mUser.getMobile()) ? "P"
							+ MD5.Md5(mUser.getMobile().toLowerCase()) : "",
					mUser.getNickname(), mUser.getType(), mUser.getBirthday()
							.getDate(), mUser.getBabyName(),
					mUser.getBabySexual(), null, null, null, null, areaid,
					null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			// On success the returned user replaces the current one, the milestone flag is set,
			// and the cursor is reset so the refresh rebuilds the list from page one.
			if ("0".equals(result.getCode())) {
				User user = (User) result.getData();
				Config.getInstance().setMilestoneChanged();
				WuliApplication.getInstance().setCurrentUser(user);
				SysUtil.alert(getContxt(), "个人资料修改成功");
				mLastGroupId = 0L;
				new RefreshTask(mLastGroupId, true, false).execute();
				// A positive createChange is shown once and then zeroed on this user object.
				if (user.getCreateChange() > 0) {
					WuliApplication.getInstance().showLollipop(user.getCreateChange());
					user.setCreateChange(0);
				}
			} else {
				SysUtil.alert(getContxt(), result.getMessage());
			}
		}

	}

}
