/*
 * Acts as the process-wide singleton that holds the signed-in user, the area data and the current
 * foreground activity, and passes app-wide events to registered listeners. onCreate records the
 * instance, wires up networking and image processing, and reloads the user and areas from Config.
 * login, logout and setCurrentUser all go through one private method. That method either wipes the
 * cached records and fires onLogin or onLogout, or only fires onCurrentUserChanged, and in both
 * cases writes the user back to Config. switchActivity and showLollipop both act through
 * mActivateActivity, so it must hold a live activity before either is called. updateFriends
 * rebuilds the user's friend id list from FriendDatabase and republishes the user through the same
 * path.
 */
package com.dorsarix;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.dorsarix.activity.ActiveActivity;
import com.dorsarix.activity.ActivityAwardActivity;
import com.dorsarix.activity.ActivityDetailActivity;
import com.dorsarix.activity.AddFriendActivity;
import com.dorsarix.activity.AnohotRecordActivity;
import com.dorsarix.activity.CommonFriendsActivity;
import com.dorsarix.activity.ContactFriendsActivity;
import com.dorsarix.activity.FeedBackActivity;
import com.dorsarix.activity.FriendRequestActivity;
import com.dorsarix.activity.FriendRequestListActivity;
import com.dorsarix.activity.FriendsActivity;
import com.dorsarix.activity.FriendsActivity2;
import com.dorsarix.activity.GetRecomFriendsActivity;
import com.dorsarix.activity.GroupDetailActivity;
import com.dorsarix.activity.GroupUsersActivity;
import com.dorsarix.activity.HistoryRecordActivity;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.ImageActivity;
import com.dorsarix.activity.KnowledgeDetailActivity;
import com.dorsarix.activity.LoginTypeActivity;
import com.dorsarix.activity.NewGroupActivity;
import com.dorsarix.activity.NewTopicActivity;
import com.dorsarix.activity.PersonalHomeActivity;
import com.dorsarix.activity.PicturePublishActivity;
import com.dorsarix.activity.QZoneOAuthActivity;
import com.dorsarix.activity.RecmdUserFriendActivity;
import com.dorsarix.activity.RecordDetailActivity;
import com.dorsarix.activity.RegisterActivity;
import com.dorsarix.activity.ScreenOnOffReceiver;
import com.dorsarix.activity.SelectFriendsActivity;
import com.dorsarix.activity.SelectProvinceActivity;
import com.dorsarix.activity.SendMessageActivity;
import com.dorsarix.activity.TopicDetailActivity;
import com.dorsarix.activity.UserCreditActivity;
import com.dorsarix.activity.UserTopicsActivity;
import com.dorsarix.activity.WeiboFriendsActivity;
import com.dorsarix.activity.WeiboOAuthActivity;
import com.dorsarix.activity.WordPublishActivity;
import com.dorsarix.activity.WuliAccountLoginActivity;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.bean.Areas;
import com.dorsarix.bean.User;
import com.dorsarix.cache.Config;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.http.SynchHttpProxy;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.milestone.MilestoneManager;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.service.versionupdate.UpdateManager;
import com.dorsarix.util.Device;

import java.util.ArrayList;
import java.util.List;

public class WuliApplication extends Application {
	/**
	 * Type codes accepted by switchActivity. A new code also needs a matching case there; codes
	 * without one, such as SPLASH_ACTIVITY and FILTER_PICTUER_ACTIVITY, get back an Intent with no
	 * target class.
	 */
	public final static int SPLASH_ACTIVITY = 0;
	public final static int ANOHOT_ACTIVITY = 1;
	public final static int REGISTER_ACTIVITY = 2;
	public final static int PERSONAL_HOME_ACTIVITY = 3;
	public final static int FRIEND_REQUEST_ACTIVITY = 4;
	public final static int HOME_ACTIVITY = 5;
	public final static int WULI_ACCOUNT_LOGIN_ACTIVITY = 6;
	public final static int SWITCH_LOGIN_TYPE = 7;
	public final static int QQOAUTH_ACTIVITY = 8;
	public final static int SINAOAUTH_ACTIVITY = 9;
	public final static int RECORD_DETAIL_ACTIVITY = 10;
	public final static int ACTIVITY_DETAIL_ACTIVITY = 11;
	public final static int RECMD_FRIENDS_ACTIVITY = 12;

	public final static int WORD_PUBLISH_ACTIVITY = 13;
	public final static int PICTURE_PUBLISH_ACTIVITY = 14;
	public final static int FILTER_PICTUER_ACTIVITY = 15;
	public final static int FRIENDS_ACTIVITY = 16;
	public final static int KNOWLEDGE_DETAIL_ACTIVITY = 17;
	public final static int SELECT_FRIENDS_ACTIVITY = 18;
	public final static int CONTACT_FRIENDS_ACTIVITY = 19;
	public final static int WEIBO_FRIENDS_ACTIVITY = 20;
	public final static int SEND_MESSAGE_ACTIVITY = 21;
	public final static int FRIEND_REQUESTS_ACTIVITY = 22;
	public final static int COMMOM_FRIENDS_ACTIVITY = 23;
	public final static int FRIENDS_ACTIVITY2 = 24;
	public final static int GETRECOMMONDFRIEND_ACTIVITY = 25;
	public final static int ADDFRIEND_ACTIVITY = 26;
	public final static int IMAGE_ACTIVITY = 27;
	public final static int FEEDBACK_ACTIVITY = 28;
	public final static int ACTIVITY_AWARD_ACTIVITY = 29;
	public final static int HISTORY_RECORD_ACTIVITY = 30;
	public final static int GROUP_DETAIL_ACTIVITY = 31;
	public final static int NEW_GROUP_ACTIVITY = 32;
	public final static int NEW_TOPIC_ACTIVITY = 33;
	public final static int USER_TOPICS_ACTIVITY = 34;
	public final static int GROUP_USERS_ACTIVITY = 35;
	public final static int TOPIC_DETAIL_ACTIVITY = 36;
	public final static int SELECT_PROVINCE_ACTIVITY = 37;
	public final static int USER_CREDIT_ACTIVITY = 38;
	public final static int ACTIVE_ACTIVITY = 39;
	

	public static final int DURATION_SHORT = 2500;

	public static boolean mLogged = true;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	
	/**
	 * Listeners are notified in registration order. A listener added twice receives each event
	 * twice, and remove drops only its first occurrence.
	 */
	private List<CurrentUserListener> mCurrentUserListeners = new ArrayList<WuliApplication.CurrentUserListener>(
			10);
	private List<FriendsChangedListener> mFriendsChangedListeners = new ArrayList<WuliApplication.FriendsChangedListener>(
			1);
	private User mCurrentUser;
	/**
	 * Set at the start of onCreate; getInstance returns null before that.
	 */
	private static WuliApplication mInstance;
	private UpdateManager mUpdateManager;
	/**
	 * Assigned outside this class. switchActivity locks on it and reads isPaused, and showLollipop
	 * uses it as the dialog context, so both need it to be non-null.
	 */
	public static WuliActivity mActivateActivity;
	private Animation mAnimLollipopin;
	private Animation mAnimLollipopOut;
	/**
	 * Built lazily by showLollipop and reset to null after each auto-dismiss, so the next popup is
	 * rebuilt against whatever activity is active at that time.
	 */
	private Dialog mCreditChangeDialog;
	private Areas mAreas;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any other setup so that getInstance, and static helpers such as
		// hasCamera, are valid for the rest of the process.
		mInstance = this;
		Device.getIMEI();

		ImageProcessorFactory.init(this);
		// Hands the communicator owned by WuliNetwork to SynchHttpProxy, so synchronous requests
		// share the same HTTP communicator.
		SynchHttpProxy.setHttpCommunicator(WuliNetwork.getInstance()
				.getHttpCommunicator());

		// Restores the user and area data persisted in Config, so a restarted process keeps the
		// last stored user without a new login.
		mCurrentUser = Config.getInstance().getCurrentUser();
		mAreas = Config.getInstance().getAreas();
		IntentFilter mScreenOnReceiverIntentFilter = new IntentFilter(
				Intent.ACTION_SCREEN_OFF);
		mScreenOnReceiverIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		ScreenOnOffReceiver mScreenOnOffReceiver = new ScreenOnOffReceiver();
		// Registered on the application, so the receiver gets screen on and off broadcasts for the
		// life of the process rather than for one activity.
		registerReceiver(mScreenOnOffReceiver, mScreenOnReceiverIntentFilter);
		// memory monitor thread; created but never started
		new Thread() {
			@Override
			public void run() {
				while (true) {
					long mem = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					long max = Runtime.getRuntime().maxMemory();
					long total = Runtime.getRuntime().totalMemory();

					System.out.println("mem:" + mem / (long) 1024 + "K   free:"
							+ free / (long) 1024 + "K    max:" + max / (long) 1024
							+ "K    total:" + total / (long) 1024 + "K");
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	public static WuliApplication getInstance() {
		return mInstance;
	}

	public void addCurrentUserListener(CurrentUserListener listener) {
		mCurrentUserListeners.add(listener);
	}

	public void removeCurrentUserListener(CurrentUserListener listener) {
		mCurrentUserListeners.remove(listener);
	}

	public void addFriendsChangedListener(FriendsChangedListener listener) {
		mFriendsChangedListeners.add(listener);
	}

	public void removeFriendsChangedListener(FriendsChangedListener listener) {
		mFriendsChangedListeners.remove(listener);
	}

	public User getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * logout and login take the full-reset path, which clears caches and fires onLogout or
	 * onLogin. The public one-argument setCurrentUser takes the light path, which only fires
	 * onCurrentUserChanged.
	 */
	public void logout() {
		setCurrentUser(null, true);
	}

	public void login(User user) {
		setCurrentUser(user, true);
	}

	public void setCurrentUser(User user) {
		setCurrentUser(user, false);
	}

	/**
	 * With login true, the home and personal-home records, milestones, friend records and Config
	 * are cleared before listeners run, so listeners reload from empty stores. A null user then
	 * selects onLogout, and any other user selects onLogin. With login false nothing is cleared.
	 * mCurrentUser is assigned first, so getCurrentUser already returns the new user inside a
	 * callback.
	 */
	private void setCurrentUser(User user, boolean login) {
		mCurrentUser = user;
		if (login) {
			RecordDatabase.getHomeRecordDatabase().clear();
			RecordDatabase.getPersonalHomeRecordDatabase().clear();
			MilestoneManager.getInstance().clear();
			FriendDatabase.getFriendRecordDatabase().clear();
			Config.getInstance().clear();
			if (user == null) {
				for (CurrentUserListener listener : mCurrentUserListeners) {
					listener.onLogout();
				}
			} else {
				for (CurrentUserListener listener : mCurrentUserListeners) {
					listener.onLogin(user);
				}
			}
		} else {
			for (CurrentUserListener listener : mCurrentUserListeners) {
				listener.onCurrentUserChanged(user);
			}
		}
		
		// Runs after the clears above, so the stored user is the last write to Config on both
		// paths; after a logout this stores null.
		Config.getInstance().setCurrentUser(mCurrentUser);
	}

	public interface CurrentUserListener {
		void onCurrentUserChanged(User user);

		void onLogin(User user);

		void onLogout();
	}

	public interface FriendsChangedListener {
		void onRemovedFriend(User removedUser);
	}

	/**
	 * Goes through getInstance, so it needs onCreate to have run.
	 */
	public static boolean hasCamera() {
		PackageManager pm = getInstance().getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Each call replaces the previous UpdateManager before checking for an update.
	 */
	public void startVersionUpdate() {
		mUpdateManager = new UpdateManager();
		mUpdateManager.checkUpdateInfo();
	}

	/**
	 * Requires startVersionUpdate to have run at least once, because mUpdateManager starts as
	 * null.
	 */
	public boolean isDownloading() {
		return mUpdateManager.isDownloading();
	}

	/**
	 * Builds, but does not start, an explicit Intent from the active activity to the class for
	 * activity_type. It returns null while that activity is paused, so callers can skip
	 * navigation. For example, switchActivity(HOME_ACTIVITY) returns an Intent targeting
	 * HomeActivity, and the caller still has to call startActivity on it.
	 */
	public Intent switchActivity(int activity_type) {
		// Locks on the activity object itself, so concurrent calls for the same active activity
		// see a consistent paused check.
		synchronized (mActivateActivity) {
			if (mActivateActivity.isPaused()) {
				return null;
			}
			Intent intent = new Intent();
			switch (activity_type) {
			case ANOHOT_ACTIVITY:
				intent.setClass(mActivateActivity, AnohotRecordActivity.class);
				break;
			case HOME_ACTIVITY:
				intent.setClass(mActivateActivity, HomeActivity.class);
				break;
			case PERSONAL_HOME_ACTIVITY:
				intent.setClass(mActivateActivity, PersonalHomeActivity.class);
				break;
			case REGISTER_ACTIVITY:
				intent.setClass(mActivateActivity, RegisterActivity.class);
				break;
			case FRIEND_REQUEST_ACTIVITY:
				intent.setClass(mActivateActivity, FriendRequestActivity.class);
				break;
			case WULI_ACCOUNT_LOGIN_ACTIVITY:
				intent.setClass(mActivateActivity,
						WuliAccountLoginActivity.class);
				break;
			case SWITCH_LOGIN_TYPE:
				intent.setClass(mActivateActivity, LoginTypeActivity.class);
				break;
			case QQOAUTH_ACTIVITY:
				intent.setClass(mActivateActivity, QZoneOAuthActivity.class);
				break;
			case SINAOAUTH_ACTIVITY:
				intent.setClass(mActivateActivity, WeiboOAuthActivity.class);
				break;
			case RECORD_DETAIL_ACTIVITY:
				intent.setClass(mActivateActivity, RecordDetailActivity.class);
				break;
			case ACTIVITY_DETAIL_ACTIVITY:
				intent.setClass(mActivateActivity, ActivityDetailActivity.class);
				break;
			case RECMD_FRIENDS_ACTIVITY:
				intent.setClass(mActivateActivity,
						RecmdUserFriendActivity.class);
				break;
			case WORD_PUBLISH_ACTIVITY:
				intent.setClass(mActivateActivity, WordPublishActivity.class);
				break;
			case PICTURE_PUBLISH_ACTIVITY:
				intent.setClass(mActivateActivity, PicturePublishActivity.class);
				break;
			case FRIENDS_ACTIVITY:
				intent.setClass(mActivateActivity, FriendsActivity.class);
				break;
			case KNOWLEDGE_DETAIL_ACTIVITY:
				intent.setClass(mActivateActivity,
						KnowledgeDetailActivity.class);
				break;
			case SELECT_FRIENDS_ACTIVITY:
				intent.setClass(mActivateActivity, SelectFriendsActivity.class);
				break;
			case CONTACT_FRIENDS_ACTIVITY:
				intent.setClass(mActivateActivity, ContactFriendsActivity.class);
				break;
			case WEIBO_FRIENDS_ACTIVITY:
				intent.setClass(mActivateActivity, WeiboFriendsActivity.class);
				break;
			case SEND_MESSAGE_ACTIVITY:
				intent.setClass(mActivateActivity, SendMessageActivity.class);
				break;
			case FRIEND_REQUESTS_ACTIVITY:
				intent.setClass(mActivateActivity,
						FriendRequestListActivity.class);
				break;
			case COMMOM_FRIENDS_ACTIVITY:
				intent.setClass(mActivateActivity, CommonFriendsActivity.class);
				break;
			case FRIENDS_ACTIVITY2:
				intent.setClass(mActivateActivity, FriendsActivity2.class);
				break;
			case GETRECOMMONDFRIEND_ACTIVITY:
				intent.setClass(mActivateActivity,
						GetRecomFriendsActivity.class);
				break;
			case ADDFRIEND_ACTIVITY:
				intent.setClass(mActivateActivity, AddFriendActivity.class);
				break;
			case IMAGE_ACTIVITY:
				intent.setClass(mActivateActivity, ImageActivity.class);
				break;
			case FEEDBACK_ACTIVITY:
				intent.setClass(mActivateActivity, FeedBackActivity.class);
				break;
			case ACTIVITY_AWARD_ACTIVITY:
				intent.setClass(mActivateActivity, ActivityAwardActivity.class);
				break;
			case HISTORY_RECORD_ACTIVITY:
				intent.setClass(mActivateActivity, HistoryRecordActivity.class);
				break;
			case GROUP_DETAIL_ACTIVITY:
				intent.setClass(mActivateActivity, GroupDetailActivity.class);
				break;
			case NEW_GROUP_ACTIVITY:
				intent.setClass(mActivateActivity, NewGroupActivity.class);
				break;
			case NEW_TOPIC_ACTIVITY:
				intent.setClass(mActivateActivity, NewTopicActivity.class);
				break;
			case USER_TOPICS_ACTIVITY:
				intent.setClass(mActivateActivity, UserTopicsActivity.class);
				break;
			case GROUP_USERS_ACTIVITY:
				intent.setClass(mActivateActivity, GroupUsersActivity.class);
				break;
			case TOPIC_DETAIL_ACTIVITY:
				intent.setClass(mActivateActivity, TopicDetailActivity.class);
				break;
			case SELECT_PROVINCE_ACTIVITY:
				intent.setClass(mActivateActivity, SelectProvinceActivity.class);
				break;
			case USER_CREDIT_ACTIVITY:
				intent.setClass(mActivateActivity, UserCreditActivity.class);
				break;
			case ACTIVE_ACTIVITY:
				intent.setClass(mActivateActivity, ActiveActivity.class);
				break;
			}
			return intent;
		}
	}

	/**
	 * Changes no stored data; it only tells each FriendsChangedListener which friend was removed.
	 */
	public void removeFriend(User friend) {
		for (FriendsChangedListener listener : mFriendsChangedListeners) {
			listener.onRemovedFriend(friend);
		}
	}

	public void updateFriends() {
		List<User> friends = FriendDatabase
				.getFriendRecordDatabase().getFriends();
		// Copies ids in list order; for example, friends with ids 12 and 40 give {12, 40}. A null
		// list returns early and leaves the user untouched. An empty list gives an empty array and
		// still republishes the user.
		long[] friendis = friends != null ? new long[friends.size()] : null;
		if (friends != null) {
			for (int i = 0; i < friends.size(); i++) {
				User user = friends.get(i);
				friendis[i] = user.getId();
			}
		} else {
			return;
		}
		User currentUser = mCurrentUser;
		if (currentUser != null) {
			currentUser.setFriends(friendis);
			// Uses the non-login path, so listeners get onCurrentUserChanged, no caches are
			// cleared, and Config then stores the updated friend ids.
			setCurrentUser(currentUser);
		}
	}

	/**
	 * Shows a short popup with the credit change and hides it after 1500 ms. A zero change or a
	 * paused activity shows nothing. Any Throwable is caught and printed, so failures never reach
	 * the caller, including a null mActivateActivity. The synchronized modifier stops two callers
	 * from building the dialog at once.
	 */
	public synchronized void showLollipop(int credit_add) {
		try {
			if (credit_add == 0 || mActivateActivity.isPaused()) {
				return;
			}

			if (mCreditChangeDialog == null) {
				mCreditChangeDialog = new Dialog(mActivateActivity,
						R.style.dialog);
				View view = LayoutInflater.from(mActivateActivity).inflate(
						R.layout.lollipop_layout, null);
				mCreditChangeDialog.setContentView(view);
				Window window = mCreditChangeDialog.getWindow();

				//设置弹出后背景
				WindowManager.LayoutParams wlp = window.getAttributes();
				wlp.alpha = 1.0f;
				wlp.dimAmount = 0f; // 去背景遮盖
				
				// Combined with a dim amount of zero, this flag leaves the window behind the
				// dialog fully visible.
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setWindowAnimations(R.style.dialogLollipop);

				mCreditChangeDialog.setCanceledOnTouchOutside(false);
			}

			// A call made while the popup is still visible is dropped rather than queued, and the
			// number on screen is not updated.
			if (mCreditChangeDialog.isShowing()) {
				return;
			}

			TextView tv_change_score = (TextView) mCreditChangeDialog
					.findViewById(R.id.credit_change);
			try {
				tv_change_score.getPaint().setFakeBoldText(true);
			} catch (Throwable e) {
				// bold text is optional; ignore failures
			}

			// Negative values already carry their sign from String.valueOf, so only positive
			// values get a prefix: 5 shows "+5" and -3 shows "-3".
			if (credit_add > 0) {
				tv_change_score.setText("+" + credit_add);
			} else
				tv_change_score.setText(String.valueOf(credit_add));

			mCreditChangeDialog.show();

			// new Handler() binds to the calling thread's Looper, so this method must run on a
			// thread that has one, normally the main thread.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						mCreditChangeDialog.dismiss();
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						// The field is cleared in finally even if dismiss fails, which forces the
						// next call to build a fresh dialog for the current activity.
						mCreditChangeDialog = null;
					}
				}
			}, 1500);
		} catch (Throwable e2) {
			e2.printStackTrace();
		}

	}

	public Areas getAreas() {
		return mAreas;
	}

	/**
	 * Replaces only the in-memory areas; nothing here writes them back to Config.
	 */
	public void setAreas(Areas mAreas) {
		this.mAreas = mAreas;
	}

}
