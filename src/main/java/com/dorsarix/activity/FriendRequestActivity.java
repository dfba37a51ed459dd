/*
 * Shows an incoming friend request from another user and lets the viewer accept or reject it.
 * onCreate fills the header, portrait, credit and baby line from the User passed in the intent,
 * then starts AsyncLoadPageTask. That task reads the phone's contacts and the local friend table
 * off the main thread, and its result labels the contact name and builds the mutual-friend picture
 * wall. The accept and reject buttons each run a FriendRequestTask, which calls the server and
 * then finishes with RESULT_OK. Tapping the small portrait flies an enlarged copy toward
 * mid-screen, and tapping the overlay flies it back.
 */
package com.dorsarix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.User;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TextUtils;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.CoverView;
import com.dorsarix.widget.PortraitAsyncImageView;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget._PictureWall;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FriendRequestActivity extends WuliActivity implements
		OnClickListener {
	/**
	 * Extras key under which the caller must put the serialized User; onCreate reads it with no
	 * fallback.
	 */
	public static final String KEY_FRIEND_REQUEST = "friend";
	private CoverView mConver;
	private _PictureWall mPictureWall;
	private final Handler mHandler = new Handler();
	private TextView mFriendCountView;
	private AsyncImageView mPortrait;
	private AsyncImageView mFlyPortrait;
	private View mPortraitParent;
	private View mFlyView;
	private RelativeLayout mFlyPortraitParent;
	private User mUser;
	/**
	 * Mutual friends, filled by AsyncLoadPageTask.doInBackground and read by its onPostExecute to
	 * set the count and the picture wall.
	 */
	private List<User> mUserList;

	/**
	 * HTML template passed to Html.fromHtml; the %s nickname is drawn in grey (#999999).
	 */
	private final String TEXT_FORMAT = "添加  <font color='#999999'>%s</font> 为好友,分享你和宝宝的快乐人生";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.friend_request_layout);
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);

		// getExtras() is dereferenced directly, so the intent must carry extras; later lines also
		// call mUser methods unguarded.
		mUser = (User) getIntent().getExtras().getSerializable(KEY_FRIEND_REQUEST);

		// 获取屏幕大小
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// 返回
		findViewById(R.id.back).setOnClickListener(this);

		// 用户背景
		mConver = (CoverView) findViewById(R.id.conver);
		// The cover is made as wide as the screen and half as tall, e.g. a 1080 px wide display
		// gives a 1080×540 cover.
		ViewGroup.LayoutParams params = mConver.getLayoutParams();
		params.width = display.getWidth();
		params.height = display.getWidth() / 2;
		mConver.setLayoutParams(params);
		mConver.setHeightRange(display.getWidth(), display.getWidth() / 2);
		mConver.setActivity(ACTIVITY_TAG);
		mConver.setUrl(mUser == null ? null : mUser.getCoverImageUrl());

		// Image size matches the cover's layout size so loaded bitmaps fit the 2:1 box.
		ImageOptions options = new ImageOptions();
		options.setWidth(params.width);
		options.setHeight(params.height);
		options.setShape("rect");
		mConver.setImageOptions(options);

		// 小图像
		mPortrait = (AsyncImageView) findViewById(R.id.portrait);
		mPortrait.setActivity(ACTIVITY_TAG);
		mPortrait.setUrl(mUser == null ? null : mUser.getProfileImageUrl());
		mPortraitParent = findViewById(R.id.portrait_parent);

		mFlyPortrait = (AsyncImageView) findViewById(R.id.fly_portrait);
		mFlyPortrait.setActivity(ACTIVITY_TAG);
		mFlyPortrait.setOnClickListener(this);
		mFlyPortrait
				.setUrl(mUser == null ? null : mUser.getProfileImageUrl());
		mFlyPortraitParent = (RelativeLayout) findViewById(R.id.fly_portrait_parent);

		mFlyView = (View) findViewById(R.id.fly_portrait_screen);
		mFlyView.setOnClickListener(this);

		// 监听事件
		mPortrait.setOnClickListener(this);

		// Both portrait views reuse the cover's width and height with a rect shape, so each gets
		// its own fresh ImageOptions object.
		options = new ImageOptions();
		options.setWidth(params.width);
		options.setHeight(params.height);
		options.setShape("rect");
		mPortrait.setImageOptions(options);

		options = new ImageOptions();
		options.setWidth(params.width);
		options.setHeight(params.height);
		options.setShape("rect");
		mFlyPortrait.setImageOptions(options);

		final TextView credit = (TextView) findViewById(R.id.usercredit);
		credit.setText(String.valueOf(mUser
				.getCredit()));

		findViewById(R.id.friend).setOnClickListener(this);

		// 按钮
		findViewById(R.id.btn_agree).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		String txtstr = String.format(TEXT_FORMAT,
				android.text.TextUtils.htmlEncode(mUser.getNickname()));
		TextView descriptionView = (TextView) findViewById(R.id.description);
		Spanned spt = Html.fromHtml(txtstr);
		descriptionView.setText(spt);

		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(mUser.getNickname());

		TextView birthdayView = (TextView) findViewById(R.id.baby_name);
		String text = null;
		// Type 1 builds "baby name + sex + age", where sex 2 picks one label and any other value
		// the other. Age is measured from now to the birthday, or from now to now when no birthday
		// is set. Type 2 adds a fixed suffix to the baby name, and any other type shows a fixed
		// text.
		if (mUser.getType() == 1) {
			text = mUser.getBabyName()
					+ (mUser.getBabySexual() == 2 ? " 女宝 "
							: " 男宝 ")
					+ TimeUtil.formatAge(
							System.currentTimeMillis(),
							mUser.getBirthday() == null ? System
									.currentTimeMillis()
									: mUser.getBirthday().getDate());
		} else if (mUser.getType() == 2) {
			text = mUser.getBabyName() + " 未出生";
		} else {
			text = "无宝宝";
		}

		birthdayView.setText(text);

		mPictureWall = (_PictureWall) findViewById(R.id.picturewall);

		mFriendCountView = (TextView) findViewById(R.id.friendcount);

		// Must exist before the task runs, since doInBackground appends to it.
		mUserList = new ArrayList<User>();

		// Contacts and the friend table are read off the main thread; the UI that depends on them
		// is filled in onPostExecute.
		AsyncLoadPageTask asyncLoadPageTask = new AsyncLoadPageTask();
		asyncLoadPageTask.execute();
	}

	@Override
	protected void onPause() {
		// Pauses this activity's image loads by tag. Hiding the views is delayed 500 ms on a
		// main-thread Handler so the images stay visible while the transition plays.
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mConver.hide();
				mPortrait.hide();
				// onPause hides the picture wall; onResume shows it again.
				mPictureWall.hide();
				if(mFlyPortrait != null) {
					mFlyPortrait.hide();
				}
			}
		}, 500);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Re-registers this tag as the current activity for the loader before showing the images
		// again.
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHandler.removeCallbacksAndMessages(null);
		mConver.show();
		mPortrait.show();
		mPictureWall.show();
		if(mFlyPortrait != null) {
			mFlyPortrait.show();
		}
		super.onResume();
	}

	/**
	 * Every finish, including the back button and FriendRequestTask, applies the left_in/right_out
	 * transition after the activity is closed.
	 */
	public void finish() {
		super.finish();
		
		this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		// Cancels every image load queued under this activity's tag. The delayed hide runs 500 ms
		// later, after super.onDestroy.
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mConver.hide();
				mPortrait.hide();
				if(mFlyPortrait != null) {
					mFlyPortrait.hide();
				}
			}
		}, 500);
		super.onDestroy();
	}

	/**
	 * One contact entry; each row fills either phone or email and leaves the other null.
	 */
	private class Contact {
		String name;
		String phone;
		String email;

		public Contact(String name, String phone, String email) {
			this.name = name;
			this.phone = phone;
			this.email = email;
		}
	}

	/**
	 * Builds one list from two ContactsContract queries: every email row first, then every phone
	 * row. Each row's display name and value become a Contact, so a person with two numbers
	 * appears twice.
	 */
	private Vector<Contact> getContacts() {
		Vector<Contact> contacts = new Vector<Contact>();

		// Get e-mail contacts:
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA };
		Cursor emails = getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
				null, null, null);
		// Walks the cursor by absolute position; column indexes are looked up again on each row.
		for (int i = 0; i < emails.getCount(); i++) {
			emails.moveToPosition(i);
			int nameFieldColumnIndex = emails
					.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
			String name = emails.getString(nameFieldColumnIndex);
			int emailFieldColumnIndex = emails
					.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			String email = emails.getString(emailFieldColumnIndex);

			Contact contact = new Contact(name, null, email);
			// contains() relies on Object equality because Contact defines no equals.
			if (!contacts.contains(contact)) {
				contacts.add(contact);
			}
		}
		emails.close();

		// Get phone contacts:
		String[] projectionPhones = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		// Reuses the same variable for the phone cursor.
		emails = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projectionPhones, null, null, null);
		for (int i = 0; i < emails.getCount(); i++) {
			emails.moveToPosition(i);
			int nameFieldColumnIndex = emails
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			String name = emails.getString(nameFieldColumnIndex);
			int numberFieldColumnIndex = emails
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			String number = emails.getString(numberFieldColumnIndex);

			Contact contact = new Contact(name, number, null);
			if (!contacts.contains(contact)) {
				contacts.add(contact);
			}
		}

		emails.close();
		return contacts;
	}

	/**
	 * Loads the local data for the page and hands it to the UI in one result.
	 */
	private class AsyncLoadPageTask extends
			AsyncTask<Void, Void, NetworkResult> {

		@Override
		protected NetworkResult doInBackground(Void... arg0) {
			// The contacts query runs here because ContentResolver queries block.
			Vector<Contact> contacts = getContacts();

			/*
			 * 从本地数据库获取共同好友
			 */
			List<User> myfriends = FriendDatabase.getFriendRecordDatabase()
					.getFriends();
			// Keeps each local friend whose id the viewed user also counts as a friend; a null
			// table adds nothing.
			for (int i = 0; myfriends != null && i < myfriends.size(); i++) {
				if (mUser.isFriend(myfriends.get(i).getId())) {
					mUserList.add(myfriends.get(i));
				}
			}

			// Code "0" is always returned, with the contact Vector as the data that onPostExecute
			// casts back.
			return new NetworkResult("0", "",
					contacts);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			try {

				if ("0".equals(result.getCode())) {
					@SuppressWarnings("unchecked")
					Vector<Contact> contacts = (Vector<FriendRequestActivity.Contact>) result
							.getData();

					TextView weiboName = (TextView) findViewById(R.id.weibo_name);

					TextView contactName = (TextView) findViewById(R.id.contact_name);

					// Stops at the first contact whose phone equals the user's mobile or whose
					// email equals the user's email, and shows that contact's name. An empty
					// mobile or email is skipped so it can't match rows whose value is also empty.
					for (int i = 0; i < contacts.size(); i++) {
						Contact contact = contacts.elementAt(i);
						if (!TextUtils.isEmpty(mUser.getMobile())
								&& mUser.getMobile().equals(contact.phone)) {
							contactName.setText(contact.name);
							break;
						}
						if (!TextUtils.isEmpty(mUser.getEmail())
								&& mUser.getEmail().equals(contact.email)) {
							contactName.setText(contact.name);
							break;
						}
					}

					// The weibo name label is only set for login type 3; otherwise it keeps its
					// layout text.
					if (mUser.getLoginType() == 3) {
						weiboName.setText(mUser.getWeiboName());
					}

					mFriendCountView.setText("你们共有" + mUserList.size() + "个共同好友");

					// One small portrait item is inflated per mutual friend and added to the wall
					// in list order.
					for (int i = 0; i < mUserList.size(); i++) {
						User user = mUserList.get(i);
						View photoItemView = LayoutInflater.from(
								FriendRequestActivity.this).inflate(
								R.layout.small_portrait_item, null);
						PortraitAsyncImageView userphoto = (PortraitAsyncImageView) (photoItemView
								.findViewById(R.id.userphoto));
						userphoto.setUrl(user.getProfileImageUrl());
						userphoto.setActivity(ACTIVITY_TAG);
						// A separate cache label keeps these small circular images apart from this
						// activity's other cached images.
						userphoto.setImageCacheLabel(ACTIVITY_TAG
								+ "small_picture");
						userphoto
								.setImageProcessor(ImageProcessorFactory
										.getSmallPortraitProcessor());
						// The dimension resource is in pixels; the cast truncates it, e.g. 48.7
						// becomes 48.
						int size = (int) FriendRequestActivity.this
								.getResources().getDimension(
										R.dimen.Portrait_Size_Small);
						new ImageOptions();
						ImageOptions options = new ImageOptions();
						options.setWidth(size);
						options.setHeight(size);
						options.setShape("circle");
						userphoto.setImageOptions(options);
						mPictureWall.addView(photoItemView);
					}

				} else {
					if (!isPaused()) {
						if ("1".equals(result
								.getCode())) {
							SysUtil.alert(FriendRequestActivity.this,
									"网断了，和宝贝玩一会儿再来");

						} else {
							SysUtil.alert(
									FriendRequestActivity.this,
									result.getMessage() != null ? result
											.getMessage() : "");
						}
					}
				}
			} catch (Throwable th) {
				// Any failure while filling the views is only printed, leaving the page partly
				// filled.
				th.printStackTrace();
			}
		}
	}

	/**
	 * Sends the accept or reject decision for mFriendid and closes the screen on success.
	 */
	private class FriendRequestTask extends AsyncTask<Void, Void, NetworkResult> {

		long mFriendid;
		int mType;
		/**
		 * Values for mType chosen by onClick; any other value leaves the result null.
		 */
		public static final int ACCEPT_FRIEND_REQUEST = 1;
		public static final int REJECT_FRIEND_REQUEST = 2;
		private Dialog progress;

		public FriendRequestTask(long friendid, int type) {
			this.mFriendid = friendid;
			this.mType = type;
		}

		@Override
		protected void onPreExecute() {
			if (progress == null) {
				progress = new ProgressDialog(FriendRequestActivity.this);
				// Non-cancelable, so the user can't leave while the request is in flight.
				progress.setCancelable(false);
			}
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			NetworkResult result = null;
			// The current user's id is read on the worker thread and sent as the receiving side of
			// the request.
			long myid = WuliApplication.getInstance().getCurrentUser().getId();
			switch (mType) {
			case ACCEPT_FRIEND_REQUEST:
				result = WuliNetwork.getInstance().friendRequest(myid,
						mFriendid, true, null);
				break;
			case REJECT_FRIEND_REQUEST:
				result = WuliNetwork.getInstance().friendRequest(myid,
						mFriendid, false, null);
				break;
			}

			return result;
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			if (progress != null) {
				progress.dismiss();
				// Cleared so a later onPreExecute on the same object would create a new dialog.
				progress = null;
			}
			if ("0".equals(result.getCode())) {
				switch (mType) {
				case ACCEPT_FRIEND_REQUEST:
					// On accept, the server may return an updated User for the viewer; it replaces
					// the current user only when non-null.
					User me = (User) result.getData();
					if(me != null) {
						WuliApplication.getInstance().setCurrentUser(me);
					}
					// Stores the new friend locally so later mutual-friend lookups include them.
					FriendDatabase.getFriendRecordDatabase().putFriend(mUser);
					break;
				case REJECT_FRIEND_REQUEST:
					break;
				}

				// Both outcomes drop the pending request from RefreshMessage before returning
				// RESULT_OK to the caller.
				RefreshMessage.getInstance().removeFriendRequest(mUser.getId());

				setResult(Activity.RESULT_OK);
				FriendRequestActivity.this.finish();
				// Runs after finish(), which has already applied left_in/right_out, and requests a
				// different exit pair.
				FriendRequestActivity.this.overridePendingTransition(
						R.anim.left_in, R.anim.no_anim_back);
			} else {
				if (!isPaused()) {
					// Code "1" gets a fixed network message; other failure codes show the server
					// message, or empty text when it is null. No alert is shown while the activity
					// is paused.
					if ("1"
							.equals(result.getCode())) {
						SysUtil.alert(FriendRequestActivity.this,
								"网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(
								FriendRequestActivity.this,
								result.getMessage() != null ? result
										.getMessage() : "");
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.portrait:
			zoomOutPortrait();
			break;
		case R.id.friend: {
			// switchActivity is given the fixed number 23, and the returned intent carries the
			// viewed user under "user".
			Intent intent = WuliApplication.getInstance().switchActivity(
					23);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", mUser);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
			break;
		case R.id.btn_agree:
			new FriendRequestTask(mUser.getId(),
					FriendRequestTask.ACCEPT_FRIEND_REQUEST).execute();
			break;
		case R.id.btn_cancel:
			new FriendRequestTask(mUser.getId(),
					FriendRequestTask.REJECT_FRIEND_REQUEST).execute();
			break;
		case R.id.fly_portrait_screen:
			// Stops the fill-after zoom-out before the reverse animation starts from the same
			// view.
			mFlyPortraitParent.clearAnimation();
			zoomInPortrait();
			break;
		}
	}

	/**
	 * Hides the small portrait as soon as the enlarged copy starts moving, so only one is visible.
	 */
	private AnimationListener zoomOutListener = new AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			mPortraitParent.setVisibility(View.INVISIBLE);
		}

	};

	/**
	 * Restores the small portrait and removes the overlay only after the copy has shrunk back.
	 */
	private AnimationListener zoomInListener = new AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			mPortraitParent.setVisibility(View.VISIBLE);
			mFlyView.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	};

	/**
	 * Reverses zoomOutPortrait: same destination math, with the scale going from 3 to 1 over 300
	 * ms. frame.top stands in for the status bar height because the translation is computed from
	 * screen coordinates.
	 */
	private void zoomInPortrait() {
		final Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		final int statusBarHeight = frame.top;
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		int[] src_location = new int[2];
		int[] des_location = new int[2];
		mPortraitParent.getLocationOnScreen(src_location);
		// Target x is half the screen width minus 1.5 parent widths. For example, 1080 and 120
		// give 540 − 360 = 180. Target y is half the screen height minus one parent height, so
		// 1920 and 120 give 960 − 120 = 840.
		des_location[0] = display.getWidth() / 2
				- mPortraitParent.getWidth() * 3 / 2;
		des_location[1] = display.getHeight() / 2
				- mPortraitParent.getHeight() * 1;

		Animation trans_anim = new TranslateAnimation(des_location[0]
				- src_location[0], src_location[0], des_location[1] - src_location[1],
				src_location[1] - statusBarHeight);
		// Scaling about the view's own centre (0.5, 0.5) keeps it centred while it grows or
		// shrinks.
		Animation scale_anim = new ScaleAnimation(3, 1, 3, 1, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		AnimationSet anim_set = new AnimationSet(true);
		anim_set.setDuration(300);
		// Fill-after keeps the final transform, so the copy stays enlarged until onClick clears
		// it.
		anim_set.setFillAfter(true);
		anim_set.addAnimation(trans_anim);
		anim_set.addAnimation(scale_anim);
		anim_set.setAnimationListener(zoomInListener);
		mFlyPortraitParent.startAnimation(anim_set);
	}

	/**
	 * Enlarges the flying copy of the portrait 3x over 300 ms while moving it toward the point
	 * computed below. The listener hides the small portrait as the animation starts.
	 */
	private void zoomOutPortrait() {
		final Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		final int statusBarHeight = frame.top;
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		int[] src_location = new int[2];
		int[] des_location = new int[2];
		mPortraitParent.getLocationOnScreen(src_location);
		des_location[0] = display.getWidth() / 2
				- mPortraitParent.getWidth() * 3 / 2;
		des_location[1] = display.getHeight() / 2
				- mPortraitParent.getHeight() * 1;

		Animation trans_anim = new TranslateAnimation(src_location[0],
				des_location[0] - src_location[0], src_location[1]
						- statusBarHeight, des_location[1] - src_location[1]);
		Animation scale_anim = new ScaleAnimation(1, 3, 1, 3, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		AnimationSet anim_set = new AnimationSet(true);
		anim_set.setDuration(300);
		anim_set.setFillAfter(true);
		anim_set.addAnimation(trans_anim);
		anim_set.addAnimation(scale_anim);
		anim_set.setAnimationListener(zoomOutListener);
		mFlyPortraitParent.startAnimation(anim_set);
		// Shows the full-screen overlay, whose click starts zoomInPortrait.
		mFlyView.setVisibility(View.VISIBLE);
	}
}
