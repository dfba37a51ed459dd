/*
 * Shows the signed-in user's friends, first from the local friend database and then from the
 * server, whose results are also written back to that database. mUserList is the one list shared
 * by the load tasks, the update handler, the friends-changed listener and FriendsAdapter. Each
 * update changes it in place, sorts it by nickname under Chinese collation and then notifies the
 * adapter. The list view is pushed left by mLayoutMarginLeft pixels until the edit button slides
 * it back. Adapter callbacks lead to a confirmed delete task or a bottom-sheet greeting dialog,
 * and a banner above the list sums up pending friend requests.
 */
package com.dorsarix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.FriendsAdapter;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.User;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class FriendsActivity extends WuliActivity implements View.OnClickListener, FriendsAdapter.FriendStatusListener {

	/**
	 * Bundle key strings; the item-click and request-banner code put the literals "user" and
	 * "friend" directly rather than these constants.
	 */
	public static final String KEY_USER = "user";

	public static final String KEY_FRIEND = "friend";

	public static final String KEY_FRIEND_COUNT = "friendcount";

	/**
	 * Request code for the friend-request screens; onActivityResult rebuilds the banner only for
	 * this code with RESULT_OK.
	 */
	public static final int HANDLE_REQUEST = 10001;

	private _AnoHotPullToRefreshListView mListView;

	private User mUser;

	private boolean showCommonFriend;
	
	/**
	 * Set in onResume when the application's current user object differs from mUser; cleared by
	 * FriendsTask once the server returns code "0".
	 */
	private boolean needToRefresh = false;

	private List<User> mUserList;

	private TextView mFriendCount;

	private Dialog mSayhiDialog;

	private FriendsAdapter mAdapter;

	private WuliApplication.FriendsChangedListener mFriendsChangedListener;

	/**
	 * Pixels of the list kept off the left edge while not editing; onCreate widens the list by the
	 * same amount so its right edge still meets the screen edge.
	 */
	private int mLayoutMarginLeft;

	private final Handler mHideHandler = new Handler();

	private Handler updateList = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Expects msg.obj to be a User[] and replaces the whole list with it rather than
			// merging.
			User[] users = (User[])msg.obj;
	        mUserList.clear();
			for (int i = 0; i < users.length; i++) {
				mUserList.add(users[i]);
			}
			AlphabetComparator cfc = new AlphabetComparator();
			Collections.sort(mUserList, cfc);
			
			// The count label is only written when the shown user is the signed-in user, compared
			// by id.
			if (mUser != null && WuliApplication.getInstance().getCurrentUser() != null
					&& WuliApplication.getInstance().getCurrentUser().getId() == mUser.getId()) {
				mFriendCount.setText(mUserList.size()+"个朋友");
			}
			mAdapter.notifyDataSetChanged();
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friends_layout);

		// Empty-state view; FriendsTask shows it when the list ends up with no entries and hides
		// it otherwise.
		noRecmdUserView = findViewById(R.id.no_recmd_user);
		TextView result = (TextView) noRecmdUserView.findViewById(R.id.result);
		result.setText("没有好友，赶快添加好友吧！");
		findViewById(R.id.back).setOnClickListener(this);
		
		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.friends);
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Example: on a 480-pixel-wide display the list gets leftMargin -70 and width 550, so 70
		// pixels of each row start off screen.
		mLayoutMarginLeft = 70;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
		params.leftMargin = -mLayoutMarginLeft;
		params.width = display.getWidth() + mLayoutMarginLeft;
		mListView.setLayoutParams(params);

		mFriendCount = (TextView) findViewById(R.id.friendscount);

		findViewById(R.id.edit).setOnClickListener(this);
		findViewById(R.id.finish).setOnClickListener(this);
		mListView.setDivider(this.getResources().getDrawable(R.drawable.xian_nr));
		mListView.setDividerHeight(2);

		// The list must exist before the load task starts, because its background step fills it.
		mUserList = new ArrayList<User>();
		mUser = WuliApplication.getInstance().getCurrentUser();
		AsyncLoadPageTask degradeTask = new AsyncLoadPageTask();
		degradeTask.execute();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHideHandler.removeCallbacksAndMessages(null);
		// Same account by id but a different or changed User object means the friend data may be
		// stale, so the list is fetched again with its own progress dialog.
		if (mUser.getId() == WuliApplication.getInstance().getCurrentUser().getId()) {
			if (!mUser.equals(WuliApplication.getInstance().getCurrentUser())) {
				needToRefresh = true;
				mUser = WuliApplication.getInstance().getCurrentUser();
			}
		}
		if (needToRefresh) {
			refreshFriends(null);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// Rebuilt on every resume because the pending requests can change while another screen is
		// in front.
		showFriendsRequest();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		super.onPause();
		// 350 ms after pausing, the adapter is hidden and the small-portrait image cache used by
		// the banner photo is emptied, unless onResume comes first.
		mHideHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mAdapter != null) {
					mAdapter.hide();
					ImageCache.getInstance(ACTIVITY_TAG + "small_picture")
							.clearAll();
				}
			}
		}, 350);
	}

	/**
	 * Called once, after the local database load, to bind the adapter to the shared list; later
	 * updates only notify it.
	 */
	private void loadFriendList() {
		if (mUser != null && WuliApplication.getInstance().getCurrentUser() != null
				&& WuliApplication.getInstance().getCurrentUser().getId() == mUser.getId()) {
			mFriendCount.setText(mUserList.size()+"个朋友");
		}
		mAdapter = new FriendsAdapter(FriendsActivity.this, this, mUserList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is used directly as an index into mUserList.
				User cUser = mUserList.get(position);
				User my = WuliApplication.getInstance().getCurrentUser();
				// Another user opens screen 3 when already a friend and screen 4 otherwise;
				// tapping one's own entry always opens screen 3, each with the user under "user".
				if (my.getId() != cUser.getId()) {
					if (WuliApplication.getInstance().getCurrentUser().isFriend(cUser.getId())) {
						Intent intent = WuliApplication.getInstance().switchActivity(3);
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("user", cUser);
						intent.putExtras(mBundle);
						startActivity(intent);
						overridePendingTransition(R.anim.right_in, R.anim.no_anim);
					} else {
						Intent intent = WuliApplication.getInstance().switchActivity(4);
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("user", cUser);
						intent.putExtras(mBundle);
						startActivity(intent);
						overridePendingTransition(R.anim.right_in, R.anim.no_anim);
					}
				} else {
					Intent intent = WuliApplication.getInstance().switchActivity(3);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("user", cUser);
					intent.putExtras(mBundle);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.no_anim);
				}
			}

		});
	}

	/**
	 * With null, FriendsTask makes and shows its own progress dialog; passing one in lets a single
	 * dialog cover both the local and the server load.
	 */
	private void refreshFriends(Dialog progress) {
		FriendsTask task = new FriendsTask(progress);
		task.execute();
	}

	@Override
	protected void onDestroy() {
		WuliApplication.getInstance().removeFriendsChangedListener(mFriendsChangedListener);
		super.onDestroy();
	}

	@Override
	public void finish() {
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
		// 350 ms after finishing, the adapter is cleared.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mAdapter != null) {
					mAdapter.clear();
				}
			}
		}, 350);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.edit:
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
			params.leftMargin = 0;
			mListView.setLayoutParams(params);
			// Starting the animation at -mLayoutMarginLeft draws the list where it was before the
			// margin change, so it slides 70 pixels right over 300 ms instead of jumping.
			Animation animation = new TranslateAnimation(-mLayoutMarginLeft, 0, 0, 0);
			animation.setDuration(300);
			mListView.startAnimation(animation);
			findViewById(R.id.edit).setVisibility(View.GONE);
			findViewById(R.id.finish).setVisibility(View.VISIBLE);
			break;
		case R.id.finish:
			// Reverses edit mode: the margin goes back to negative and the list slides left from
			// +70 to its new position.
			params = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
			params.leftMargin = -mLayoutMarginLeft;
			mListView.setLayoutParams(params);
			animation = new TranslateAnimation(mLayoutMarginLeft, 0, 0, 0);
			animation.setDuration(300);
			mListView.startAnimation(animation);
			findViewById(R.id.edit).setVisibility(View.VISIBLE);
			findViewById(R.id.finish).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void deleteFriend(final User user) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("取消分享");
		builder.setMessage("确定取消与Ta分享唔哩？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				DeleteFriendTask deleteFriendTask = new DeleteFriendTask(user);
				deleteFriendTask.execute();
				// The row is removed at once, in parallel with the server request, and the count
				// label updated without waiting for the result.
				mUserList.remove(user);
				mAdapter.notifyDataSetChanged();
				mFriendCount.setText(mUserList.size()+"个朋友");
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only sets RESULT_CANCELED; the list is left unchanged.
				FriendsActivity.this.setResult(RESULT_CANCELED);
			}
		});
		builder.create().show();
	}

	@Override
	public void wakeUpFriend(User user) {
		showSayhiDialog(user);
	}

	/**
	 * Loads friends from the local database, keeping only ids that mUser reports as friends, and
	 * then hands over to FriendsTask for the server copy.
	 */
	private class AsyncLoadPageTask extends AsyncTask<Void, Void, NetworkResult> {

		private Dialog progress;

		protected void onPreExecute() {
			progress = new ProgressDialog(FriendsActivity.this);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			List<User> users = FriendDatabase.getFriendRecordDatabase().getFriends();
			for (int i = 0; i < users.size(); i++) {
				if(mUser.isFriend(users.get(i).getId())){
					mUserList.add(users.get(i));
				}
			}
			AlphabetComparator cfc = new AlphabetComparator();
			Collections.sort(mUserList, cfc);
			
			// Registered until onDestroy; removes the first entry whose id matches, then updates the
			// count and the adapter.
			WuliApplication.getInstance().addFriendsChangedListener(mFriendsChangedListener = new WuliApplication.FriendsChangedListener() {
				
				@Override
				public void onRemovedFriend(User user) {
					for(int i =0; i < mUserList.size(); i++){
						User cUser = mUserList.get(i);
						if(cUser.getId() == user.getId()){
							mUserList.remove(cUser);
							mFriendCount.setText(mUserList.size()+"个朋友");
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			});
			
			// This step always yields code "0", so onPostExecute always binds the list and starts
			// the server fetch.
			NetworkResult result = new NetworkResult("0", "", null);
			return result;
		}

		protected void onPostExecute(NetworkResult result) {
			try {
				if ("0".equals(result.getCode())) {
					loadFriendList();
					// Passes its still-visible progress dialog on, so FriendsTask dismisses it
					// when the server load ends.
					refreshFriends(progress);
				} else {
					if (isPaused())
						return;
					else if ("1".equals(result.getCode())) {
						SysUtil.alert(FriendsActivity.this, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(FriendsActivity.this, result.getMessage() != null ? result
								.getMessage() : "");
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches the friend list from the server, writes it to the local database and replaces
	 * mUserList with it, sorted.
	 */
	private class FriendsTask extends AsyncTask<Void, Void, Boolean> {

		private Dialog progress;

		boolean needToShowProgress;

		private List<User> sorted;

		public FriendsTask(Dialog progress) {
			this.progress = progress;
		}

		@Override
		protected void onPreExecute() {
			if (progress == null) {
				progress = new ProgressDialog(FriendsActivity.this);
				progress.show();
			}
		}

		/**
		 * The dialog is dismissed on both success and failure; the empty view is updated either
		 * way, so a failed fetch still reflects the list already held.
		 */
		protected void onPostExecute(Boolean result) {
			try {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
				if (result) {
					if (sorted != null) {
						mUserList.clear();
						mUserList.addAll(sorted);
					}
					mAdapter.notifyDataSetChanged();
					mFriendCount.setText(mUserList.size()+"个朋友");
				} else {
					SysUtil.alert(FriendsActivity.this, "网断了，和宝贝玩一会儿再来");
				}
				if (mUserList.size() == 0) {
					noRecmdUserView.setVisibility(View.VISIBLE);
				} else {
					noRecmdUserView.setVisibility(View.GONE);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			NetworkResult result = WuliNetwork.getInstance().getFriends(mUser.getId(), null);
			Boolean b;
			if ("0".equals(result.getCode())) {
				User[] users = DataParser.parserUsers((JSONObject) result.getData());
				// Cleared on any code "0" response, even when parsing gives no users.
				needToRefresh = false;
				// A null parse result leaves the list and database untouched, yet the task still
				// reports success.
				if (users != null) {
					for (int i = 0; i < users.length; i++) {
						// Each returned friend's stored record is deleted and then put back,
						// replacing it; records for ids not in the response are kept.
						FriendDatabase.getFriendRecordDatabase().deleteFriends(users[i].getId());
						FriendDatabase.getFriendRecordDatabase().putFriend(users[i]);
					}
					WuliApplication.getInstance().updateFriends();
					// Sorted here, put into the adapter's list only in onPostExecute.
					sorted = new ArrayList<User>();
					for (int i = 0; i < users.length; i++) {
						sorted.add(users[i]);
					}
					AlphabetComparator cfc = new AlphabetComparator();
					Collections.sort(sorted, cfc);
				}
				b = new Boolean(true);
			} else {
				b = new Boolean(false);
			}
			return b;
		}

	}

	/**
	 * Sends the delete request for one friend behind a progress dialog that cannot be cancelled.
	 */
	private class DeleteFriendTask extends AsyncTask<Void, Void, NetworkResult> {

		User friend;
				
		public DeleteFriendTask(User user){
			this.friend = user;
		}
		
		private Dialog progress;

		protected void onPreExecute() {
			if (progress == null) {
				progress = new ProgressDialog(FriendsActivity.this);
				progress.setCancelable(false);
			}
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().deleteFriend(WuliApplication.getInstance().getCurrentUser().getId(), friend.getId(),
					null);
		}

		protected void onPostExecute(NetworkResult result) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			// On success the response data is the updated current user, which replaces the
			// application's copy before the local record is removed and friends are reloaded.
			if ("0".equals(result.getCode())) {
				User user = (User) result.getData();
				WuliApplication.getInstance().setCurrentUser(user);
				FriendDatabase.getFriendRecordDatabase().deleteFriends(friend.getId());
				WuliApplication.getInstance().updateFriends();
			} else {
				// The removed row is put back first. While the activity is paused, no failure
				// message is shown; code "1" gets a fixed network message, other codes the
				// server's message or an empty string.
				mUserList.add(friend);
				Collections.sort(mUserList, new AlphabetComparator());
				mAdapter.notifyDataSetChanged();
				mFriendCount.setText(mUserList.size()+"个朋友");
				if (isPaused())
					return;
				else if ("1".equals(result.getCode())) {
					SysUtil.alert(FriendsActivity.this, "网断了，和宝贝玩一会儿再来");
				} else {
					SysUtil.alert(FriendsActivity.this, result.getMessage() != null ? result
							.getMessage() : "");
				}
			}
		}
	}

	/**
	 * Shows the request banner when RefreshMessage holds pending requests, each a Hashtable with
	 * the requester under "user", and hides it otherwise.
	 */
	private void showFriendsRequest() {
		RefreshMessage message = RefreshMessage.getInstance();
		if (message.hasFriendRequest()) {
			View friend_parent = findViewById(R.id.friendsrequest);
			friend_parent.setVisibility(View.VISIBLE);

			final Vector requests = message.getFriendsRequest();
			TextView username = (TextView) findViewById(R.id.username);
			String name = null;
			final User user = (User) ((Hashtable) requests.elementAt(0)).get("user");
			// Example: with three requests the label is the first requester's nickname followed by
			// the "and 2 others" suffix; with one it is just the nickname.
			if (requests.size() > 1) {
				name = user.getNickname() + "和其他" + (requests.size() - 1) + "人";
			} else if (requests.size() > 0) {
				name = user.getNickname();
			}
			username.setText(name);

			friend_parent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					// Several requests open screen 22; a single one opens screen 4 with the
					// requester under "friend". Both expect a result for HANDLE_REQUEST.
					if (requests.size() > 1) {
						intent = WuliApplication.getInstance().switchActivity(22);
					} else {
						intent = WuliApplication.getInstance().switchActivity(4);
						Bundle bundle = new Bundle();
						bundle.putSerializable("friend", user);
						intent.putExtras(bundle);
					}
					startActivityForResult(intent, HANDLE_REQUEST);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			});

			AsyncImageView userphoto = (AsyncImageView) findViewById(R.id.userphoto);
			userphoto.setUrl(user.getProfileImageUrl());
			userphoto.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
			userphoto.setActivity(ACTIVITY_TAG);
			// Cached under the same label that onPause clears, so the banner photo is fetched
			// again after each pause.
			userphoto.setImageCacheLabel(ACTIVITY_TAG + "small_picture");
			int small_portrait = (int) getResources().getDimension(R.dimen.Portrait_Size_Small);
			ImageOptions options = new ImageOptions();
			options.setWidth(small_portrait);
			options.setHeight(small_portrait);
			options.setShape("circle");
			userphoto.setImageOptions(options);
			userphoto.show();
		} else {
			findViewById(R.id.friendsrequest).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a fresh greeting dialog on each call and keeps it in mSayhiDialog so the shared
	 * listener can dismiss it.
	 */
	private void showSayhiDialog(User user) {
		mSayhiDialog = new Dialog(this, R.style.dialog);
		View content = LayoutInflater.from(this).inflate(R.layout.sayhi_layout, null);
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		TextView title = (TextView) content.findViewById(R.id.title);
		title.setText("和" + user.getNickname() + "打个招呼");
		TextView type1 = (TextView) content.findViewById(R.id.sayhi_type1);
		TextView type2 = (TextView) content.findViewById(R.id.sayhi_type2);
		TextView type3 = (TextView) content.findViewById(R.id.sayhi_type3);
		TextView type4 = (TextView) content.findViewById(R.id.sayhi_type4);
		Button cancel = (Button) content.findViewById(R.id.cancel);

		final long target = user.getId();

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any option other than cancel sends its own displayed text as the greeting;
				// sayhi_type3 is sent with type 8, every other option with 7. The dialog closes in
				// every case.
				if (v.getId() != R.id.cancel) {
					String hello = ((TextView) v).getText().toString();
					SayhiTask task = new SayhiTask(target, hello,
							v.getId() == R.id.sayhi_type3 ? 8 : 7);
					task.execute();
				}
				mSayhiDialog.dismiss();
			}
		};

		type1.setOnClickListener(listener);
		type2.setOnClickListener(listener);
		type3.setOnClickListener(listener);
		type4.setOnClickListener(listener);
		cancel.setOnClickListener(listener);

		// For users whose type is 1 or 2, three options are rewritten to name the user's baby.
		if (user.getType() == 1 || user.getType() == 2) {
			type2.setText("想念你和" + user.getBabyName());
			type3.setText("想听" + user.getBabyName() + "的声音");
			type4.setText("想看" + user.getBabyName() + "的照片");
		}
		mSayhiDialog.setContentView(content);

		Window window = mSayhiDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.97f;
		lp.dimAmount = 0.7f;
		lp.width = display.getWidth(); // 设置宽度
		lp.height = 300;
		lp.x = 0;
		// Pins the 300-pixel dialog to the bottom of the screen; on an 800-pixel-high display y
		// becomes 500.
		lp.y = display.getHeight() - lp.height;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setWindowAnimations(R.style.dialogSayhiAnim);

		mSayhiDialog.show();
	}

	View noRecmdUserView;

	/**
	 * Orders users by nickname using the Chinese-locale collator.
	 */
	public class AlphabetComparator implements Comparator<User> {
		private RuleBasedCollator collator;
		public AlphabetComparator() {
			
			 collator = (RuleBasedCollator) Collator
					.getInstance(Locale.CHINA); // 指定比较的区域
			
		}
		@Override
		public int compare(User p1, User p2) {
			try{
				CollationKey c1 = collator.getCollationKey(p1.getNickname() == null ? "" : p1.getNickname());
				CollationKey c2 = collator.getCollationKey(p2.getNickname() == null ? "" : p2.getNickname());
				// Comparing the keys' source strings gives the same order as comparing the two
				// nicknames with the collator directly.
				return collator.compare(c1.getSourceString(), c2.getSourceString());
			}catch (Throwable e) {
				// Any failure is printed and the pair is reported as p1 before p2.
				System.out.println("p1:"+p1.getNickname()+"  p2:"+p2.getNickname());
				return -1;
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case HANDLE_REQUEST:
				showFriendsRequest();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends one greeting of the given type from mUser to the target user id.
	 */
	public class SayhiTask extends AsyncTask<Void, Void, NetworkResult> {

		long target;

		String sendmsg;

		int type;

		public SayhiTask(long target, String msg, int type) {
			this.target = target;
			this.sendmsg = msg;
			this.type = type;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = mUser.getId();
			return WuliNetwork.getInstance().sayhitofriend(userid, target, sendmsg, type, null);
		}

		protected void onPostExecute(NetworkResult result) {
			// A success response can still carry an error_msg field, which is shown on the
			// application's mActivateActivity rather than necessarily this one.
			if ("0".equals(result.getCode())) {
				JSONObject jsonObj = (JSONObject) result.getData();
				if (jsonObj == null) {
					return;
				} else {
					if (jsonObj.containsKey("error_msg")) {
						SysUtil.alert(WuliApplication.mActivateActivity,
								jsonObj.getString("error_msg"));
					}
				}
			} else {
				// Failures are ignored while paused, code "1" is ignored always, and any other
				// code shows the server message.
				if (isPaused())
					return;
				else if ("1".equals(result.getCode())) {
					return;
				} else {
					SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
				}
			}
		}
	}
}
