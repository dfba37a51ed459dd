/*
 * Shows another user's profile (cover, portrait, credit and nickname) from a User passed in the
 * launching Intent, lists the friends that user shares with the locally stored friend records, and
 * sends that user a friend request. onCreate wires the views, then either fetches the user's
 * friend ids with FriendsTask, which chains into AsyncLoadPageTask, or runs AsyncLoadPageTask
 * directly when the ids are already known. AsyncLoadPageTask filters the local friend database
 * into mUserList on a background thread and fills the picture wall on the UI thread. Tapping the
 * portrait grows a floating copy to three times its size and shows a full-screen overlay, and
 * tapping the overlay shrinks it back. Image loading is grouped under ACTIVITY_TAG and paused,
 * re-registered and cancelled along with the lifecycle.
 */
package com.dorsarix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.CoverView;
import com.dorsarix.widget.PortraitAsyncImageView;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget._PictureWall;

import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends WuliActivity implements View.OnClickListener {
	/**
	 * Intent extra key; the caller must put a serializable User here, because onCreate reads the
	 * extras without a null check.
	 */
	public static final String KEY_USER = "friend";
	private CoverView mConver;
	private AsyncImageView mPortrait;
	private View mPortraitParent;
	private AsyncImageView mFlyPortrait;
	private RelativeLayout mFlyPortraitParent;
	private View mFlyView;
	private User mUser;
	private _PictureWall mPictureWall;
	private TextView mFriendCountView;
	/**
	 * Common friends: appended on the background thread by AsyncLoadPageTask, then read in its
	 * onPostExecute.
	 */
	private List<User> mUserList;
	private final Handler mPauseHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.request_friend_layout);
		findViewById(R.id.back).setOnClickListener(this);
		// Caps the image cache for this tag at 30 and marks this activity as the loader's current
		// one, so the later pause and cancel calls target these requests.
		AnohotImageCache.getInstance(ACTIVITY_TAG).setSize(30);
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mUser = (User) getIntent().getExtras().getSerializable(KEY_USER);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		mConver = (CoverView) findViewById(R.id.conver);
		// The cover takes the full display width and half of it as height, e.g. a 1080-pixel-wide
		// display gives 1080x540; setHeightRange receives the same two numbers.
		ViewGroup.LayoutParams params = mConver.getLayoutParams();
		params.width = display.getWidth();
		params.height = display.getWidth() / 2;
		mConver.setLayoutParams(params);
		mConver.setHeightRange(display.getWidth(), display.getWidth() / 2);
		mConver.setActivity(ACTIVITY_TAG);
		ImageOptions options = new ImageOptions();
		options.setWidth(params.width);
		options.setHeight(params.height);
		options.setShape("rect");
		mConver.setImageOptions(options);
		mConver.setUrl((mUser == null) ? null : mUser.getCoverImageUrl());
		mPortrait = (AsyncImageView) findViewById(R.id.portrait);
		mPortrait.setActivity(ACTIVITY_TAG);
		mPortrait
				.setUrl((mUser == null) ? null : mUser.getProfileImageUrl());
		// The portrait and its flying copy reuse the cover's rectangle size, not a
		// portrait-specific size.
		ImageOptions options1 = new ImageOptions();
		options1.setWidth(params.width);
		options1.setHeight(params.height);
		options1.setShape("rect");
		mPortrait.setImageOptions(options1);
		mPortraitParent = findViewById(R.id.portrait_parent);
		mFlyPortrait = (AsyncImageView) findViewById(R.id.fly_portrait);
		mFlyPortrait.setActivity(ACTIVITY_TAG);
		mFlyPortrait
				.setUrl((mUser == null) ? null : mUser.getProfileImageUrl());
		ImageOptions options2 = new ImageOptions();
		options2.setWidth(params.width);
		options2.setHeight(params.height);
		options2.setShape("rect");
		mFlyPortrait.setImageOptions(options2);
		mFlyPortraitParent = (RelativeLayout) findViewById(R.id.fly_portrait_parent);
		// Full-screen overlay shown while the portrait is enlarged; clicking it starts the shrink
		// animation.
		mFlyView = findViewById(R.id.fly_portrait_screen);
		mFlyView.setOnClickListener(this);
		mPortrait.setOnClickListener(this);
		TextView creditView = (TextView) findViewById(R.id.usercredit);
		creditView.setText(String.valueOf(mUser.getCredit()));
		findViewById(R.id.friend).setOnClickListener(this);
		findViewById(R.id.btnAdd).setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.description);
		// TEXT_FORMAT puts the nickname inside a grey font tag, and Html.fromHtml turns that tag
		// into a colour span.
		String txtstr = String.format(TEXT_FORMAT, android.text.TextUtils.htmlEncode(mUser.getNickname()));
		Spanned spt = Html.fromHtml(txtstr);
		textView.setText(spt);
		TextView textView1 = (TextView) findViewById(R.id.title);
		textView1.setText(mUser.getNickname());
		mPictureWall = (_PictureWall) findViewById(R.id.picturewall);
		mFriendCountView = (TextView) findViewById(R.id.friendcount);
		// Created before either task starts, since AsyncLoadPageTask appends to it.
		mUserList = new ArrayList<User>();
		// Null friends means the ids are not known yet; FriendsTask fetches them and starts
		// AsyncLoadPageTask itself, and only when parsing succeeds.
		if (mUser.getFriends() == null) {
			new FriendsTask().execute();
		}else{
			new AsyncLoadPageTask().execute();
		}
	}
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		// The views are hidden 500 ms later on the main thread, after the loader has already been
		// paused.
		mPauseHandler.postDelayed(
				new Runnable() {
					public void run() {
						mConver.hide();
						mPortrait.hide();
						mPictureWall.hide();
						if(mFlyPortrait!=null){
							mFlyPortrait.hide();
						}
					}
				}, 500);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Makes this tag the loader's current activity again before the images are shown.
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mPauseHandler.removeCallbacksAndMessages(null);
		mConver.show();
		mPortrait.show();
		mPictureWall.show();
		if(mFlyPortrait!=null){
			mFlyPortrait.show();
		}
		super.onResume();
	}
	@Override
	public void finish() {
		super.finish();
		// Exit slides use the opposite direction from the right_in/left_out pair used when opening
		// the friend list.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		new Handler().postDelayed(
				new Runnable() {
					public void run() {
						mConver.hide();
						mPortrait.hide();
						if(mFlyPortrait!=null){
							mFlyPortrait.hide();
						}
					}
				}, 500);
		super.onDestroy();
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
		case R.id.friend:
			// Opens the activity returned by switchActivity(23) and passes the shown user under
			// the "user" key.
			Intent intent = WuliApplication.getInstance().switchActivity(23);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", mUser);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.fly_portrait_screen:
			// Drops the fill-after enlarged state before the reverse animation starts from the
			// same coordinates.
			mFlyPortraitParent.clearAnimation();
			zoomInPortrait();
			break;
		case R.id.btnAdd:
			// Sends a request from the current user to the shown user's id.
			new FriendRequestTask(mUser.getId()).execute();
			break;
		default:
			break;
		}
	}
	/**
	 * 还原头像
	 */
	private void zoomInPortrait() {
		// Plays zoomOutPortrait's animation in reverse: the translate start and end values are
		// swapped, and the scale runs from 3 back to 1 about the view's centre.
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;// 获取状态栏高度
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int[] src_location = new int[2];
		int[] des_location = new int[2];
		mPortraitParent.getLocationOnScreen(src_location);
		// Target point for the enlarged portrait, e.g. a 1080x1920 display and a 120x120 parent
		// give x = 540 - 180 = 360 and y = 960 - 120 = 840.
		des_location[0] = display.getWidth() / 2 - mPortraitParent.getWidth()
				* 3 / 2;
		des_location[1] = display.getHeight() / 2 - mPortraitParent.getHeight();
		Animation trans_anim = new TranslateAnimation(des_location[0]
				- src_location[0], src_location[0], des_location[1]
				- src_location[1], src_location[1] - statusBarHeight);
		Animation scale_anim = new ScaleAnimation((float) 3, 1, (float) 3, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// A shared interpolator; the set's 300 ms duration applies to both children, and fillAfter
		// keeps the final transform on screen.
		AnimationSet anim_set = new AnimationSet(true);
		anim_set.setDuration(300);
		anim_set.setFillAfter(true);
		anim_set.addAnimation(trans_anim);
		anim_set.addAnimation(scale_anim);
		anim_set.setAnimationListener(zoomInListener);
		mFlyPortraitParent.startAnimation(anim_set);
	}
	/**
	 * 放大头像
	 */
	private void zoomOutPortrait() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;// 获取状态栏高度
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int[] src_location = new int[2];
		int[] des_location = new int[2];
		// The frame top is the status bar height, which is subtracted from the y start because
		// screen coordinates include the bar.
		mPortraitParent.getLocationOnScreen(src_location);
		des_location[0] = display.getWidth() / 2 - mPortraitParent.getWidth()
				* 3 / 2;
		des_location[1] = display.getHeight() / 2 - mPortraitParent.getHeight();
		Animation trans_anim = new TranslateAnimation(src_location[0],
				des_location[0] - src_location[0], src_location[1]
						- statusBarHeight, des_location[1] - src_location[1]);
		Animation scale_anim = new ScaleAnimation(1, (float) 3, 1, (float) 3,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AnimationSet anim_set = new AnimationSet(true);
		anim_set.setDuration(300);
		anim_set.setFillAfter(true);
		anim_set.addAnimation(trans_anim);
		anim_set.addAnimation(scale_anim);
		anim_set.setAnimationListener(zoomOutListener);
		mFlyPortraitParent.startAnimation(anim_set);
		// With the overlay visible, the next tap reaches fly_portrait_screen and triggers
		// zoomInPortrait.
		mFlyView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 获取好友
	 */
	private class FriendsTask extends AsyncTask<Void, Void, NetworkResult> {
		private Dialog progress;
		public FriendsTask() {
		}
		@Override
		protected void onPreExecute() {
			// The dialog is created in onPreExecute on the UI thread and dismissed in
			// onPostExecute before the result is checked.
			progress = new ProgressDialog(AddFriendActivity.this);
			progress.show();
		}
		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			// Code "0" is success: the parsed users are reduced to an id array on mUser, which the
			// isFriend checks in AsyncLoadPageTask rely on. A null parse result shows nothing and
			// loads no list.
			if ("0".equals(result.getCode())) {
				User[] users = DataParser.parserUsers((JSONObject) result.getData());
				if (users != null) {
					long [] friends = new long[users.length];
					for (int i = 0; i < users.length; i++) {
						User user = users[i];
						friends[i] = user.getId();
					}
					mUser.setFriends(friends);
					new AsyncLoadPageTask().execute();
				}
			}else{
				SysUtil.alert(AddFriendActivity.this, result.getMessage());
			}
		}
		@Override
		protected NetworkResult doInBackground(Void... params) {
			// Fetches the shown user's friends, passing null as the second argument.
			return WuliNetwork.getInstance().getFriends(mUser.getId(), null);
		}
	}

	private class AsyncLoadPageTask extends
			AsyncTask<Void, Void, NetworkResult> {
		@Override
		protected NetworkResult doInBackground(Void... params) {
			/**
			 * 获取好友列表
			 */
			List<User> users = FriendDatabase.getFriendRecordDatabase().getFriends();
     		for(int i = 0; users!= null && i<users.size(); i++){
				if(mUser.isFriend(users.get(i).getId())){
					mUserList.add(users.get(i));
				}
			}
			return new NetworkResult("0","",null);
		}
		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				if ("0".equals(result.getCode())) {
					// Each common friend gets an inflated small portrait item with circular
					// options of Portrait_Size_Small and its own cache label, added to the wall in
					// list order.
					mFriendCountView.setText("你们共有" + mUserList.size() + "个共同好友");
					for (int i = 0; i < mUserList.size(); i++) {
						User user = mUserList.get(i);
						View view = LayoutInflater.from(
								AddFriendActivity.this).inflate(
								R.layout.small_portrait_item, null);
						PortraitAsyncImageView userphoto = (PortraitAsyncImageView) view
								.findViewById(R.id.userphoto);
						userphoto.setUrl(user.getProfileImageUrl());
						userphoto.setActivity(ACTIVITY_TAG);
						userphoto.setImageCacheLabel(ACTIVITY_TAG
								+ "small_picture");
						userphoto.setImageProcessor(ImageProcessorFactory
								.getSmallPortraitProcessor());
						int small_portrait = (int) (getResources()
								.getDimension(R.dimen.Portrait_Size_Small));
						ImageOptions options = new ImageOptions();
						options.setWidth(small_portrait);
						options.setHeight(small_portrait);
						options.setShape("circle");
						userphoto.setImageOptions(options);
						mPictureWall.addView(view);
					}
				}else{
					// Errors are shown only while the activity is not paused; code "1" gets a
					// fixed network message and other codes get the server message, or an empty
					// string.
					if (!isPaused()) {
						if ("1".equals(result.getCode())) {
							SysUtil.alert(AddFriendActivity.this, "网断了，和宝贝玩一会儿再来");
						} else {
							SysUtil.alert(AddFriendActivity.this, result.getMessage()!= null?result.getMessage():"");
						}
					}
				}
			} catch (Throwable e) {
				// Any failure while building the wall is printed and swallowed, so the wall may be
				// left partly filled.
				e.printStackTrace();
			}
		}
	}
	
	private class FriendRequestTask extends AsyncTask<Void, Void, NetworkResult>{
		private Dialog progress;
		long mFriendid;
		public FriendRequestTask(long friendid){
			mFriendid = friendid;
		}
		@Override
		protected void onPreExecute() {
			// Non-cancelable, so the dialog stays up until the request returns.
			if (progress == null) {
				progress =new ProgressDialog(AddFriendActivity.this);
				progress.setCancelable(false);
			}
			progress.show();
		}
		@Override
		protected NetworkResult doInBackground(Void... params) {
			// Needs a logged-in current user on the application object.
			long myid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().addFriend(
					myid, mFriendid, null);
		}
		@Override
		protected void onPostExecute(NetworkResult result) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			if ("0".equals(result.getCode())) {
				SysUtil.alert(AddFriendActivity.this, "好友请求发送成功");
				// finish() already sets the left_in/right_out transition; this later call replaces
				// it with no_anim_back as the exit animation.
				finish();
				overridePendingTransition(R.anim.left_in,
						R.anim.no_anim_back);
			} else {
				if (!isPaused()) {
					if ("1".equals(result.getCode())) {
						SysUtil.alert(AddFriendActivity.this, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(AddFriendActivity.this, result.getMessage()!= null?result.getMessage():"");
					}
				}
			}
		}
	}
	
	/**
	 * Hides the original portrait as soon as the enlarge animation starts, so only the flying copy
	 * is seen.
	 */
	private Animation.AnimationListener zoomOutListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			mPortraitParent.setVisibility(View.INVISIBLE);// 隐藏原头像
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};
	/**
	 * When the shrink animation ends, the original portrait reappears and the overlay is removed,
	 * so taps reach the page again.
	 */
	private Animation.AnimationListener zoomInListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			mPortraitParent.setVisibility(View.VISIBLE);// 显示头像
			mFlyView.setVisibility(View.GONE);// 隐藏浮层
		}
	};
	/**
	 * Holds one %s for the nickname; it is an instance field initialised at construction, so it is
	 * ready before onCreate uses it.
	 */
	private final String TEXT_FORMAT = "添加  <font color='#999999'>%s</font> 为好友,分享你和宝宝的快乐人生";
}
