/*
 * Hosts the app's bottom tab bar and swaps one of four child pages (home, group, message,
 * personal) into mTabContainer, sliding a cursor under the chosen tab before the swap. Every
 * lifecycle and activity callback is passed on to the page in mCurPage, so mCurPage must be set in
 * onStart before any of them runs. The page also owns the publish dialog, which starts picture or
 * text flows, and a bouncing publish hint. It also owns a baby-info form overlay that saves
 * through UpdateTask. While that overlay is showing, tab and publish clicks are ignored and back
 * closes it.
 */
package com.dorsarix.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.User;
import com.dorsarix.cache.Config;
import com.dorsarix.image.ImageCache;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.MD5;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.DatePicker;
import com.dorsarix.widget.DatePickerDialog;
import com.dorsarix.widget.DateView;
import com.dorsarix.widget.ProgressDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the PageRefreshListener of its children, so their refresh start and finish spin the ring
 * behind the publish button; as TabListener it clears badges and shows the baby-info form on their
 * request.
 */
public class TabPage extends GetPicturePage implements View.OnClickListener,WuliPage.PageRefreshListener, TabListener {
	private final String TAG = "TabPage";
	private LinearLayout mTabContainer;
	/**
	 * The page whose decor view sits at index 0 of mTabContainer; replace() swaps it, and every
	 * forwarded lifecycle call goes to it.
	 */
	private WuliPage mCurPage;
	/**
	 * Kept across tab switches only while ImageCache.mCanCacheBigPicture is true; otherwise
	 * replace() builds a fresh home page on each return to the home tab.
	 */
	private WuliPage mHomePage;
	private WuliPage mGroupPage;
	private WuliPage mMessagePage;
	private WuliPage mPersonalPage;
	/**
	 * Selected tab pane; starts as home_pane, places the cursor, and lets a second click on the
	 * same pane be ignored.
	 */
	private View mCurTab;
	/**
	 * One tenth of the screen width, e.g. a 1080 px wide screen gives a 108 px cursor.
	 */
	private int mCursorWidth;
	private ImageView mCursor;
	private ImageView mRefreshImage;
	private Dialog mPubDialog;
	/**
	 * Set true in onCreate and only ever cleared by clearPubNotice, after which showPubNotice does
	 * nothing for the rest of this page's life.
	 */
	private boolean mShowPubNoticeView;

	/**
	 * Branch selectors for replace(); clearMessage uses the same 0 to 3 order for its tab index.
	 */
	private final int PAGE_TYPE_MAIN = 0;
	private final int PAGE_TYPE_GROUP = 1;
	private final int PAGE_TYPE_MESSAGE = 2;
	private final int PAGE_TYPE_PERSONAL_HOME = 3;

	/**
	 * Baby-info form overlay; non-null from showBabyInfoSettingDialog until its slide-out
	 * animation ends in closeBabyInfoSetting.
	 */
	private ViewGroup mSettingBabyInfoView;
	private EditText mBabyName;
	private DateView mBirthday;
	private ImageView mBabySexual_male;
	private ImageView mBabySexual_female;
	private ImageView mBabySexual_unknown;
	/**
	 * Cache of the last value computed by getSexual: 1, 2 or 3.
	 */
	private int mBabySexual;
	/**
	 * Cache of the last value computed by getUserType: 1 or 2.
	 */
	private int mUserType;

	private ImageView mCurSexualView;
	private Animation mPubNoticeAnim;
	private View mPubNoticeView;
	private ImageView mPubButton;
	private RotateAnimation animation;

	@Override
	public void onCreate(WuliActivity activity, Bundle data,WuliPageGroup.PageGroupListener listener,WuliPage.PageRefreshListener refreshListener) {
		super.onCreate(activity, data, listener, refreshListener);
		mShowPubNoticeView = true;
		PAGE_NAME = "TabPage";

		mDecorView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.tab_page, null);
		mTabContainer = (LinearLayout) findViewById(R.id.tabcontainer);
		mRefreshImage = (ImageView) findViewById(R.id.pub_btn_bg);
		mCurTab = findViewById(R.id.home_pane);
		mCursor = (ImageView) findViewById(R.id.tab_cursor);
		mPubButton = (ImageView) findViewById(R.id.pub_btn);

		// One full turn about its own centre every 300 ms; repeat count -1 loops it until
		// stopRefreshAnimation, and the linear interpolator keeps the speed constant.
		animation = new RotateAnimation(0.0F, 360.0F, RotateAnimation.RELATIVE_TO_SELF,0.5F,RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(300);
		animation.setRepeatCount(-1);
		animation.setInterpolator(new LinearInterpolator());

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mCursorWidth = dm.widthPixels / 10;

		ViewGroup.LayoutParams cursor_Params =  mCursor.getLayoutParams();
	    cursor_Params.width = mCursorWidth;//设置当前控件布局的宽度  
	    mCursor.setLayoutParams(cursor_Params);

		mPubButton.setOnClickListener(this);

		findViewById(R.id.home_pane).setOnClickListener(tabOnClickListener);
		findViewById(R.id.group_pane).setOnClickListener(tabOnClickListener);
		findViewById(R.id.message_pane).setOnClickListener(tabOnClickListener);
		findViewById(R.id.personal_pane).setOnClickListener(tabOnClickListener);

		// Starts the hint bounce at once unless a record has already been published.
		showPubNotice();
	}


	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		// Back is consumed only while the form overlay is visible; otherwise the caller handles
		// it.
		if(mSettingBabyInfoView != null && mSettingBabyInfoView.isShown()){
			closeBabyInfoSetting();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onStart() {
		// The home page is created here rather than in onCreate, so mCurPage becomes non-null
		// before super.onStart and before any forwarded callback.
		PageIntent intent = new PageIntent(2, HomePage.class,null);
		mHomePage = mListener.createPage(intent, this);
		((HomePage)mHomePage).setTabListener(this);
		mTabContainer.addView(mHomePage.getDecorView(), 0);
		mCurPage = mHomePage;
		super.onStart();
	}

	@Override
	public void onResume() {
		// A publish dialog still open when the page resumes, e.g. after returning from a screen
		// launched from it, is dismissed here.
		if(mPubDialog != null && mPubDialog.isShowing()){
			mPubDialog.dismiss();
		}
		// Child first, then this page; onPause, onDestory and the activity callbacks below keep
		// the same order.
		mCurPage.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		mCurPage.onPause();
		super.onPause();
	}

	@Override
	public void onDestory() {
		mCurPage.onDestory();
		super.onDestory();
	}

	@Override
	public void activityOnPause() {
		mCurPage.activityOnPause();
		super.activityOnPause();
	}

	@Override
	public boolean activityIsPaused() {
		// The child's answer is discarded; only this page's own paused state is returned.
		mCurPage.activityIsPaused();
		return super.activityIsPaused();
	}

	@Override
	public void activityOnResume() {
		mCurPage.activityOnResume();
		super.activityOnResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		//init start position
		int[] location = new int[2];
		// Cursor margin = tab's screen x + half the spare width, e.g. tab at x 270 with width 270
		// and a 108 px cursor gives 270 + 81 = 351. Widths are only real once the tabs are laid
		// out, so this runs on focus change rather than in onCreate.
		mCurTab.getLocationOnScreen(location);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCursor.getLayoutParams();
	    params.leftMargin = location[0] + (mCurTab.getWidth() - mCursorWidth)/2;
	    mCursor.setLayoutParams(params);
	}

	private View.OnClickListener tabOnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Ignored while the form overlay is up, and for a click on the tab already selected.
			if(mSettingBabyInfoView != null && mSettingBabyInfoView.isShown()){
				return;
			}
			if(mCurTab == v) {
				return;
			}
			mCurTab = v;
			final ImageView tab_home = (ImageView) findViewById(R.id.btn_home);
			final ImageView tab_act = (ImageView) findViewById(R.id.btn_group);
			final ImageView tab_msg = (ImageView) findViewById(R.id.btn_message);
			final ImageView tab_per = (ImageView) findViewById(R.id.btn_personal);
			// All four icons are reset to their unselected drawables; the chosen one is restored
			// in onAnimationEnd.
			tab_home.setImageResource(R.drawable.tab_icon_home_);
			tab_act.setImageResource(R.drawable.tab_icon_activity_);
			tab_msg.setImageResource(R.drawable.tab_icon_message_);
			tab_per.setImageResource(R.drawable.tab_icon_personal_);

			int[] location =new int[2];
			mCurTab.getLocationOnScreen(location);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCursor.getLayoutParams();
			// The new margin is applied at once, and the translate runs from (old − new) to 0, so
			// the cursor appears to slide from its old place. E.g. old 351, new 621 starts the
			// view at −270.
			int startx = params.leftMargin;
		    params.leftMargin = location[0] + (mCurTab.getWidth() - mCursorWidth)/2;
		    mCursor.setLayoutParams(params);
		    TranslateAnimation animation = new TranslateAnimation(startx - params.leftMargin,0, 0, 0);
		    animation.setDuration(300);
		    animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
				// The page swap waits until the 300 ms slide has finished.
				public void onAnimationEnd(final Animation animation) {
					switch (v.getId()) {
					case R.id.home_pane:
						tab_home.setImageResource(R.drawable.tab_icon_home);
						PageIntent center = new PageIntent(2, HomePage.class,null);
						replace(PAGE_TYPE_MAIN, center);
						break;
					case R.id.group_pane:
						tab_act.setImageResource(R.drawable.tab_icon_activity);
						center = new PageIntent(2, GroupPage.class,null);
						replace(PAGE_TYPE_GROUP,center);
						break;
					case R.id.message_pane:
						tab_msg.setImageResource(R.drawable.tab_icon_message);
						center = new PageIntent(2, MessagePage.class,null);
						replace(PAGE_TYPE_MESSAGE,center);
						break;
					case R.id.personal_pane:
						tab_per.setImageResource(R.drawable.tab_icon_personal);
						center = new PageIntent(2, PersonalHomePage.class, null);
						replace(PAGE_TYPE_PERSONAL_HOME, center);
						break;
					}
				}
			});
			mCursor.startAnimation(animation);
		}
	};

	/**
	 * Uses mBabyName's window token, so it is only valid after showBabyInfoSettingDialog has built
	 * the form.
	 */
	private void hideKeyboard(){
		final InputMethodManager inputMethodManager =
		(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(mBabyName.getWindowToken(), 0);
	}

	/**
	 * Handles the publish button and the three dialog entries. The form overlay also uses this
	 * listener; its clicks hit the early return, so taps on the overlay never reach the tabs
	 * below.
	 */
	public void onClick(View v){
		if(mSettingBabyInfoView != null && mSettingBabyInfoView.isShown()){
			return;
		}
		switch (v.getId()) {
		case R.id.pub_picture:
			// mCurRequestCode tells onGetPicture which screen to open next (15 opens
			// switchActivity(14), anything else switchActivity(13)), and it is the request code
			// passed on.
			mCurRequestCode = 14;
			getPicture();
			// The dialog is closed 500 ms later through hidePubDialogHandle rather than at once.
			hidePubDialogHandle.sendEmptyMessageDelayed(0, 500);
			break;
		case R.id.pub_picturewithaudio:
			mCurRequestCode = 15;
			getPicture();
			hidePubDialogHandle.sendEmptyMessageDelayed(0, 500);
			break;
		case R.id.pub_text:
			Intent intent = WuliApplication.getInstance().switchActivity(13);
			mActivity.startActivity(intent);
			mActivity.overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
			hidePubDialogHandle.sendEmptyMessageDelayed(0, 500);
			break;
		case R.id.pub_btn:
			// The pressed image is set only when a new dialog was actually shown; the dialog's
			// dismiss listener puts back the default image.
			if(showPubRecordDialog()){
				mPubButton.setImageResource(R.drawable.cd_selected);
			}
			break;
		}
	}
	/**
	 * Created on the thread that builds the page, so the delayed dismiss runs on that thread's
	 * looper.
	 */
	private Handler hidePubDialogHandle = new Handler(){
		public void handleMessage(Message msg) {
			mPubDialog.dismiss();;
		}
	};

	/**
	 * Builds or reuses the target page, takes the old page out of the container, then either
	 * pauses it (a cached home page) or destroys it, and finally adds the new page at index 0.
	 */
	public void replace(int pagetype,PageIntent intent){
		WuliPage page = null;
		switch (pagetype) {
		case PAGE_TYPE_MAIN:
			// With big-picture caching on, the existing home instance is reused; group, message
			// and personal pages are always rebuilt.
			if(!ImageCache.mCanCacheBigPicture){
				mHomePage = mListener.createPage(intent, this);
			}
			page = mHomePage;
			((HomePage)page).setTabListener(this);
			break;
		case PAGE_TYPE_GROUP:
			mGroupPage = mListener.createPage(intent, this);
			page = mGroupPage;
			((GroupPage)page).setTabListener(this);
			break;
		case PAGE_TYPE_MESSAGE:
			mMessagePage = mListener.createPage(intent, this);
			page = mMessagePage;
			((MessagePage)page).setTabListener(this);
			break;
		case PAGE_TYPE_PERSONAL_HOME:
			mPersonalPage = mListener.createPage(intent, this);
			page = mPersonalPage;
			((PersonalHomePage)page).setTabListener(this);
			break;
		}

		// The old view comes out before its fate is decided, so both the paused and the destroyed
		// case leave the container empty for the new page.
		mTabContainer.removeView(mCurPage.getDecorView());
		// A reused home page was only paused earlier, so it is resumed and the publish hint comes
		// back.
		if(ImageCache.mCanCacheBigPicture && page.equals(mHomePage)){
			page.activityOnResume();
			showPubNotice();
		}
		// A cached home page is paused and kept, with the hint hidden; any other outgoing page,
		// including the home page when caching is off, is destroyed.
		if(ImageCache.mCanCacheBigPicture && mCurPage.equals(mHomePage)){
			mCurPage.activityOnPause();
			hidePubNotice();
		}else{
			mCurPage.onDestory();
		}
		mCurPage = page;
		mTabContainer.addView(mCurPage.getDecorView(), 0);
	}

	/**
	 * Called by a child page when it starts loading; refreshComplete stops the spin.
	 */
	public void refreshPage() {
		startRefreshAnimation();
	}

	public void refreshComplete() {
		stopRefreshAnimation();
	}

	private void startRefreshAnimation() {
		mRefreshImage.startAnimation(animation);
	}

	private void stopRefreshAnimation() {
		// Clearing and detaching both let the shared RotateAnimation start cleanly on the next
		// refresh.
		mRefreshImage.clearAnimation();
        mRefreshImage.setAnimation(null);
	}

	/**
	 * Builds a new dialog whenever none is showing and returns true only in that case, so a second
	 * tap while it is open does nothing.
	 */
	private synchronized boolean showPubRecordDialog() {
		boolean isshowed = false;
		if(mPubDialog == null || !mPubDialog.isShowing()){
			mPubDialog = new Dialog(mActivity,R.style.dialog);
			View content = LayoutInflater.from(mActivity).inflate(R.layout.pub_layout, null);
			Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			View v = content.findViewById(R.id.pub_text);
			v.setOnClickListener(this);
			v = content.findViewById(R.id.pub_picturewithaudio);
			v.setOnClickListener(this);
			v = content.findViewById(R.id.pub_picture);
			v.setOnClickListener(this);

			mPubDialog.setContentView(content);
			mPubDialog.setOnDismissListener(new Dialog.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					mPubButton.setImageResource(R.drawable.cd_default);
				}
			});

			Window window = mPubDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.alpha = 0.97f;
			lp.dimAmount = 0.7f;
			// Full display width and two thirds of its height; y = height − display height, e.g. a
			// 1920 px display gives height 1280 and y −640.
			lp.width = display.getWidth();
			lp.height = display.getHeight() * 2 / 3;
			lp.x=0;
			lp.y=lp.height-display.getHeight();
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setWindowAnimations(R.style.dialogWindowAnim);
			mPubDialog.setCanceledOnTouchOutside(true);

			mPubDialog.show();
			isshowed = true;
		}
		return isshowed;
	}

	@Override
	protected void onGetPicture(Uri uri) {
		// The content Uri is turned into a file path, which is passed on with the camera flag.
		// mCurRequestCode is reused as the request code, so the result comes back tagged with the
		// same value.
		mPictureUri = SysUtil.getRealPathFromURI(mActivity.getContentResolver(), uri);
		setPicture(mPictureUri);
		Intent intent;
		if(mCurRequestCode == 15){
			intent = WuliApplication.getInstance().switchActivity(14);
		}else{
			intent = WuliApplication.getInstance().switchActivity(13);
		}
		Bundle bundle = new Bundle();
		bundle.putString("pictureUri", mPictureUri);
		bundle.putBoolean("from_camera", isfromCamrea);
		intent.putExtras(bundle);
		mActivity.startActivityForResult(intent, mCurRequestCode);
		mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * The current child gets the result first; this page's own handling runs only if the child did
	 * not take it.
	 */
	public boolean setForResult(int requestCode, int resultCode, Intent data) {
		boolean handled = mCurPage.setForResult(requestCode, resultCode, data);
		if(!handled){
			return super.setForResult(requestCode, resultCode, data);
		}
		return true;
	}

	public void updateMessage() {
		// Sets each tab's badge from RefreshMessage. psersonal_msg_icon is set twice, and the
		// later check on 1004 decides its final visibility.
		RefreshMessage rm = RefreshMessage.getInstance();
		if(rm.hasFriendRequest()){
			((ImageView)findViewById(R.id.psersonal_msg_icon)).setVisibility(View.VISIBLE);
		}else{
			((ImageView)findViewById(R.id.psersonal_msg_icon)).setVisibility(View.INVISIBLE);
		}

		if(rm.hasAppMessage(1003)){
			((ImageView)findViewById(R.id.message_msg_icon)).setVisibility(View.VISIBLE);
		}else{
			((ImageView)findViewById(R.id.message_msg_icon)).setVisibility(View.INVISIBLE);
		}
		if(rm.hasAppMessage(1001)){
			((ImageView)findViewById(R.id.home_msg_icon)).setVisibility(View.VISIBLE);
		}else{
			((ImageView)findViewById(R.id.home_msg_icon)).setVisibility(View.INVISIBLE);
		}
		if(rm.hasAppMessage(1002)){
			((ImageView)findViewById(R.id.group_msg_icon)).setVisibility(View.VISIBLE);
		}else{
			((ImageView)findViewById(R.id.group_msg_icon)).setVisibility(View.INVISIBLE);
		}
		if(rm.hasAppMessage(1004)){
			((ImageView)findViewById(R.id.psersonal_msg_icon)).setVisibility(View.VISIBLE);
		}else{
			((ImageView)findViewById(R.id.psersonal_msg_icon)).setVisibility(View.INVISIBLE);
		}
		// After the badges are updated, the current child refreshes its own message display.
		mCurPage.updateMessage();
	}

	@Override
	public void clearMessage(int tabIndex) {
		switch(tabIndex){
		case 0:
			RefreshMessage.getInstance().removeAppMessage(1001);
			((ImageView)findViewById(R.id.home_msg_icon)).setVisibility(View.INVISIBLE);
			break;
		case 1:
			RefreshMessage.getInstance().removeAppMessage(1002);
			((ImageView)findViewById(R.id.group_msg_icon)).setVisibility(View.INVISIBLE);
			break;
		case 2:
			RefreshMessage.getInstance().removeAppMessage(1003);
			((ImageView)findViewById(R.id.message_msg_icon)).setVisibility(View.INVISIBLE);
			break;
		case 3:
			RefreshMessage.getInstance().removeAppMessage(1004);
			((ImageView)findViewById(R.id.psersonal_msg_icon)).setVisibility(View.INVISIBLE);
			break;
		}
	}

	private View.OnClickListener babyInfoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.birthday:
				setBirthday();
				break;
			case R.id.sexual_male:
				setSexual(mBabySexual_male);
				break;
			case R.id.sexual_female:
				setSexual(mBabySexual_female);
				break;
			case R.id.sexual_unknown:
				setSexual(mBabySexual_unknown);
				break;
			// Closing asks for confirmation; both the button and cancelling the alert close the
			// overlay.
			case R.id.btn_close:
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("下次可以到设置里补充宝宝的资料！");
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						closeBabyInfoSetting();
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						closeBabyInfoSetting();
					}});
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				return;
			case R.id.save_btn:
				save();
				break;
			}
		}
	};
	/**
	 * Preloads the picker with the stored birthday, or today if none is stored (value 0 or less).
	 * Date.getYear counts from 1900, so 1900 is added before opening the picker and subtracted
	 * again in onDateSet.
	 */
	private void setBirthday(){
		long b_time = mBirthday.getDate();
		int year,month,day;
		if(b_time > 0){
			Date d = new Date(b_time);
			year = d.getYear();
			month = d.getMonth();
			day = d.getDate();
		}else{
			Date d = new Date();
			year = d.getYear();
			month = d.getMonth();
			day = d.getDate();
		}
		DatePickerDialog dialog = new DatePickerDialog(getContxt(), null,new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
				mBirthday.setDate(new Date(year - 1900,monthOfYear ,dayOfMonth).getTime());
				// A past birthday hides the "unknown" choice and moves a selection of 3 to male; a
				// future birthday shows the unknown choice again.
				if(mBirthday.getDate() < System.currentTimeMillis()){
					mBabySexual_unknown.setVisibility(View.GONE);
					if(getSexual() == 3){
						setSexual(mBabySexual_male);
					}
				}else{
					mBabySexual_unknown.setVisibility(View.VISIBLE);
				}
			}

		}, year + 1900, month, day);
		Calendar c = Calendar.getInstance();
		// The picker accepts dates up to 100 years after now.
		c.add(Calendar.YEAR, 100);
		dialog.setMaxDate(c.getTimeInMillis());
		dialog.show();
	}

	/**
	 * Keeps exactly one sex view selected; choosing the current one again changes nothing.
	 */
	private void setSexual(ImageView sexualView){
		if(sexualView != mCurSexualView){
			if(mCurSexualView != null){
				mCurSexualView.setSelected(false);
			}
			mCurSexualView = sexualView;
			mCurSexualView.setSelected(true);
		}
	}

	/**
	 * Male gives 1, female 2, and any other selection, including unknown, gives 3.
	 */
	private int getSexual(){
		if(mBabySexual_male == mCurSexualView){
			mBabySexual = 1;
		}else if(mBabySexual_female == mCurSexualView){
			mBabySexual = 2;
		}else{
			mBabySexual = 3;
		}
		return mBabySexual;
	}

	/**
	 * Birthday after now gives 2, otherwise 1; the same comparison as in onDateSet.
	 */
	private int getUserType(){
		if(mBirthday.getDate() > System.currentTimeMillis()){
			mUserType = 2;
		}else{
			mUserType = 1;
		}
		return mUserType;
	}

	/**
	 * Marks baby info as set in Config so clearPubNotice will not open the form again. The overlay
	 * is detached and nulled only when the 500 ms slide ends, so until then isShown stays true and
	 * clicks stay blocked.
	 */
	private void closeBabyInfoSetting(){
		hideKeyboard();
		Config.getInstance().setSettingBabyInfo();
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_out);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mDecorView.removeView(mSettingBabyInfoView);
				mSettingBabyInfoView = null;
			}
		});
		mSettingBabyInfoView.startAnimation(animation);
	}
	/**
	 * The name must be non-blank after trimming and the birthday greater than 0. The progress
	 * dialog cannot be cancelled and is dismissed only in UpdateTask.onPostExecute.
	 */
	private void save(){
		String babyName = mBabyName.getText().toString().trim();
		if(TextUtils.isEmpty(babyName)){
			SysUtil.alert(getContxt(), "还没填写宝宝的名称呢");
			mBabyName.requestFocus();
			return;
		}
		long birthday = mBirthday.getDate();
		if(birthday <= 0){
			SysUtil.alert(getContxt(), R.string.userinfo_error_birthday);
			return;
		}
		int sexual = getSexual();
		int userType = getUserType();
		ProgressDialog progress = new ProgressDialog(getContxt());
		progress.setCancelable(false);
		progress.show();
		new UpdateTask(userType,babyName, birthday,sexual, WuliApplication.getInstance().getCurrentUser().getCityId(),progress).execute();
	}

	/**
	 * Wraps the inflated form in a full-size LinearLayout whose top padding equals
	 * title_bar_height, so the form content begins below a strip of that height.
	 */
	private void showBabyInfoSettingDialog(){
		mSettingBabyInfoView = new LinearLayout(getContxt());
		ViewGroup.LayoutParams parent_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int tabbar_height = (int)getContxt().getResources().getDimension(R.dimen.title_bar_height);
		((LinearLayout)mSettingBabyInfoView).setLayoutParams(parent_params);
		((LinearLayout)mSettingBabyInfoView).setPadding(0, tabbar_height, 0, 0);
		ViewGroup content = (ViewGroup)LayoutInflater.from(mActivity).inflate(R.layout.baby_info_setting, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		content.setLayoutParams(params);
		mSettingBabyInfoView.addView(content);
		mBabyName = (EditText)mSettingBabyInfoView.findViewById(R.id.babyname);
		mBirthday = (DateView)mSettingBabyInfoView.findViewById(R.id.birthday);
		mBabySexual_male = (ImageView)mSettingBabyInfoView.findViewById(R.id.sexual_male);
		mBabySexual_female = (ImageView)mSettingBabyInfoView.findViewById(R.id.sexual_female);
		mBabySexual_unknown = (ImageView)mSettingBabyInfoView.findViewById(R.id.sexual_unknown);

		mBirthday.setOnClickListener(babyInfoClickListener);
		mBabySexual_male.setOnClickListener(babyInfoClickListener);
		mBabySexual_female.setOnClickListener(babyInfoClickListener);
		mBabySexual_unknown.setOnClickListener(babyInfoClickListener);
		mSettingBabyInfoView.findViewById(R.id.btn_close).setOnClickListener(babyInfoClickListener);
		mSettingBabyInfoView.findViewById(R.id.save_btn).setOnClickListener(babyInfoClickListener);

		// Gives the overlay background a click handler so taps on it are consumed.
		mSettingBabyInfoView.setOnClickListener(this);

		// Male is preselected, matching getSexual's default of 1 for an untouched form.
		mCurSexualView = mBabySexual_male;
		mCurSexualView.setSelected(true);
		TextView tips = (TextView)mSettingBabyInfoView.findViewById(R.id.setting_babyinfo);
		tips.setText("完善信息能在记录里显示宝宝名字和年龄信息");

		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_in);
		animation.setDuration(500);
		// Added as the last child so it draws above the tabs and pages.
		mDecorView.addView(mSettingBabyInfoView,mDecorView.getChildCount());
		mSettingBabyInfoView.startAnimation(animation);
	}
	/**
	 * Hides the hint and turns it off for good. The first time a record has been published and
	 * baby info is not yet set, it marks the info as set and opens the form, unless the user type
	 * is 1 or 2 or the form is already showing.
	 */
	public synchronized void clearPubNotice(){
		if(mPubNoticeView != null && mPubNoticeView.isShown()){
			mPubNoticeView.clearAnimation();
			mPubNoticeView.setVisibility(View.GONE);
		}
		mShowPubNoticeView = false;
		if(Config.getInstance().isPubRecord() && !Config.getInstance().isSettingBabyInfo()){
			Config.getInstance().setSettingBabyInfo();
			User user = WuliApplication.getInstance().getCurrentUser();
			if(user.getType() != 1 && user.getType() != 2 && !(mSettingBabyInfoView != null && mSettingBabyInfoView.isShown())){
				showBabyInfoSettingDialog();
			}
		}
	}

	/**
	 * Opens the form only when no overlay exists, so repeated requests do not stack overlays.
	 */
	@Override
	public void showSettingBabyInfoView() {
		if(mSettingBabyInfoView == null){
			showBabyInfoSettingDialog();
		}
	}

	/**
	 * Posts the form values. The user id is read when the task is created (0 if there is no
	 * current user); the other user fields are read again in the background.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, NetworkResult>{
		private long userId;
		private String babyName;
		private long birthday;
		private int areaid;
		private int userType;
		private int babySexual;
		private Dialog progress;
		public UpdateTask(int userType,String babyName,long birthday,int babySexual,int areaid,Dialog progress){
			this.babyName = babyName;
			this.birthday = birthday;
			this.userType = userType;
			this.babySexual = babySexual;
			this.progress = progress;
			this.areaid = areaid;
			User user = WuliApplication.getInstance().getCurrentUser();
			userId = user == null?0:user.getId();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			// The email and mobile are lower-cased, hashed with MD5 and prefixed with "E" and "P"
			// respectively; an empty field stays "".
			User user = WuliApplication.getInstance().getCurrentUser();
			String email = user.getEmail();
			String mobile = user.getMobile();
			String md5_email="";
			if(!TextUtils.isEmpty(email)){
				md5_email = "E" + MD5.Md5(email.toLowerCase());
			}

			String md5_mobile="";
			if(!TextUtils.isEmpty(mobile)){
				md5_mobile = "P" + MD5.Md5(mobile.toLowerCase());
			}

			return WuliNetwork.getInstance().updateUser(userId, email,md5_email,mobile,md5_mobile,user.getNickname(), userType,birthday,babyName,babySexual,null, null,null,null,areaid,null);
		}
		@Override
		protected void onPostExecute(NetworkResult result) {
			// The progress dialog is dismissed before the result is checked, so it closes on both
			// success and failure.
			progress.dismiss();
			// On code "0" the returned user replaces the current one and the overlay closes. The
			// group page, if showing, is refreshed, and a positive createChange is shown once and
			// then reset to 0. On any other code the overlay stays open with the server's message.
			if("0".equals(result.getCode())){
				User user = (User)result.getData();
				Config.getInstance().setMilestoneChanged();
				WuliApplication.getInstance().setCurrentUser(user);
				SysUtil.alert(getContxt(), "宝宝资料修改成功");
				closeBabyInfoSetting();
				if(mCurPage instanceof GroupPage){
					((GroupPage)mCurPage).onRefresh(false,true);
				}
				if(user.getCreateChange() > 0){
					WuliApplication.getInstance().showLollipop(user.getCreateChange());
					user.setCreateChange(0);
				}
			}else{
				SysUtil.alert(getContxt(), result.getMessage());
			}
		}
	}

	@Override
	public void hidePubNotice() {
		if(mPubNoticeView != null && mPubNoticeView.isShown()){
			mPubNoticeView.clearAnimation();
			mPubNoticeView.setVisibility(View.GONE);
		}
	}
	@Override
	public void showPubNotice() {
		// Skipped once clearPubNotice has run or once Config records a published item. Each call
		// starts a fresh 150 ms, 30 px upward bounce that reverses and repeats without end.
		if(!mShowPubNoticeView || Config.getInstance().isPubRecord()){
			return;
		}
		mPubNoticeView = findViewById(R.id.pub_notice);
		mPubNoticeView.setVisibility(View.VISIBLE);
		mPubNoticeAnim = new TranslateAnimation(0, 0, 0, -30);
		mPubNoticeAnim.setDuration(150);
		mPubNoticeAnim.setRepeatCount(TranslateAnimation.INFINITE);
		mPubNoticeAnim.setRepeatMode(TranslateAnimation.REVERSE);
		mPubNoticeView.startAnimation(mPubNoticeAnim);
	}
}
