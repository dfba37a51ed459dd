/*
 * Shows the footprint page: a pull-to-refresh list of milestone blocks under a cover image header,
 * plus a bottom panel for entering the baby's name, birthday and sex. onCreate builds the views
 * and registers with WuliApplication and MilestoneManager. If the current user's type is 1 or 2,
 * it loads blocks through AsynLoadTask; otherwise it slides in the baby-info panel, whose save
 * button sends an UpdateTask. MilestoneManager refresh callbacks drive the spinning refresh icon
 * and the progress dialog. The activity and page lifecycle hooks pause, hide and clear images, and
 * onDestory unregisters every listener added in onCreate.
 */
package com.dorsarix.page;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.list.FootprintListAdapter;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.MilestoneBlock;
import com.dorsarix.bean.User;
import com.dorsarix.cache.Config;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.milestone.MilestoneManager;
import com.dorsarix.milestone.RefreshListener;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.MD5;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.CoverView;
import com.dorsarix.widget.DatePicker;
import com.dorsarix.widget.DatePickerDialog;
import com.dorsarix.widget.DateView;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget.MoreItem;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget.PullToRefreshListView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FootprintPage extends GetPicturePage implements AdapterView.OnItemClickListener, View.OnClickListener, WuliApplication.CurrentUserListener, RefreshListener, View.OnTouchListener {
	/**
	 * Request code checked in setForResult; a RESULT_OK with this code only redraws the list
	 * instead of going to the parent handler.
	 */
	static final int REQUEST_CODE_PUBLISH = 1101;
	/** 正在为它发布记录的里程碑 */
	private Milestone mPublishMilestone;
	private static final String TAG = "Footprint";
	private PullToRefreshListView mListView;
	private FootprintListAdapter mAdapter;
	private CoverView mConver;
	private View mHeaderItem;
	private ImageView mRefreshIcon;
	/**
	 * One full turn per second around the icon's centre, repeated until onStopRefresh clears it.
	 */
	private RotateAnimation animation;

	private Handler mHandler = new Handler();
	private MoreItem mMoreItem;
	private LastRecordItem mLastRecordItem;

	private Milestone mLastMilestone;
	/**
	 * Set by user-change callbacks and consumed in onResume, so the cover is reloaded once per
	 * change, the next time the page resumes.
	 */
	private boolean mUserInfoChanged = false;

	private View mSettingBabyInfoView;
	private EditText mBabyName;
	private DateView mBirthday;
	private ImageView mBabySexual_male, mBabySexual_female, mBabySexual_unknown;
	private RelativeLayout mContentView;
	private ImageView mCurSexualView;

	private int mBabySexual;
	private Dialog progress;
	private int mUserType;

	/**
	 * dispatchMessage is overridden, so every message hides the list and cover images whatever its
	 * what value; activityOnPause sends one after 350 ms and activityOnResume removes it.
	 */
	private Handler imageHideHander = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			mAdapter.hide();
			mConver.hide();
		}
	};

	@Override
	public void onCreate(WuliActivity activity, Bundle savedInstanceState,
			WuliPageGroup.PageGroupListener listener, WuliPage.PageRefreshListener refreshListener) {
		// The parent must run first because setContentView and findViewById below rely on the page
		// it sets up.
		super.onCreate(activity, savedInstanceState, listener, refreshListener);
		setContentView(R.layout.milepost);
		PAGE_NAME = TAG;
		mContentView = (RelativeLayout) findViewById(R.id.content_pane);
		findViewById(R.id.btn_menu).setOnClickListener(this);
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		mRefreshIcon = (ImageView) findViewById(R.id.refresh_btn);
		mRefreshIcon.setOnClickListener(this);

		animation = new RotateAnimation(0, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(RotateAnimation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());

		mListView = (PullToRefreshListView) findViewById(R.id.list);
		mListView.setDividerHeight(0);

		// The footer is added before setAdapter and removed right after it, so the list starts
		// with footer support but no visible "more" row.
		mMoreItem = new MoreItem(getContxt(), R.layout.item_more);
		mListView.addFooterView(mMoreItem);

		mLastRecordItem = new LastRecordItem(getContxt(), WuliApplication.getInstance().getCurrentUser());

		LayoutInflater factory = (LayoutInflater) getContxt().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mHeaderItem = factory.inflate(R.layout.item_header_footprint, null);
		((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mConver = (CoverView) mHeaderItem.findViewById(R.id.conver);
		mConver.setOnClickListener(this);
		mConver.setActivity(PAGE_NAME);
		User user = WuliApplication.getInstance().getCurrentUser();
		mConver.setUrl(user == null ? null : user.getCoverImageUrl());
		mConver.show();

		// The list gets both the inflated header and the cover inside it, so it can manage the
		// cover header as a pair.
		mListView.setCoverHeader(mHeaderItem, mConver);

		WuliApplication.getInstance().addCurrentUserListener(this);
		mAdapter = createAdapter();
		// The adapter is registered as a milestone listener; onDestory removes this same instance.
		MilestoneManager.getInstance().addMilestoneListener(mAdapter);
		mListView.setAdapter(mAdapter);
		
		mListView.removeFooterView(mMoreItem);
		mListView.setOnItemClickListener(this);
		MilestoneManager.getInstance().addRefreshListener(this);

		progress = new ProgressDialog(mActivity);

		// Types 1 and 2 are the values getUserType produces once birthday data exists, so any
		// other type means the baby info was never saved.
		if (user == null) {
			// no current user: nothing to load or fill in yet
		} else if (user.getType() == 1 || user.getType() == 2) {
			new AsynLoadTask().execute();
		} else {
			// baby info not filled in yet: slide in the setting panel
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mSettingBabyInfoView = LayoutInflater.from(mActivity)
							.inflate(R.layout.baby_info_setting, null);
					mSettingBabyInfoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					mBabyName = (EditText) mSettingBabyInfoView.findViewById(R.id.babyname);
					mBirthday = (DateView) mSettingBabyInfoView.findViewById(R.id.birthday);
					mBabySexual_male = (ImageView) mSettingBabyInfoView.findViewById(R.id.sexual_male);
					mBabySexual_female = (ImageView) mSettingBabyInfoView.findViewById(R.id.sexual_female);
					mBabySexual_unknown = (ImageView) mSettingBabyInfoView.findViewById(R.id.sexual_unknown);
					mBirthday.setOnClickListener(FootprintPage.this);
					mBabySexual_male.setOnClickListener(FootprintPage.this);
					mBabySexual_female.setOnClickListener(FootprintPage.this);
					mBabySexual_unknown.setOnClickListener(FootprintPage.this);
					mSettingBabyInfoView.findViewById(R.id.btn_close).setOnClickListener(
							FootprintPage.this);
					mSettingBabyInfoView.findViewById(R.id.save_btn).setOnClickListener(
							FootprintPage.this);
					((TextView) mSettingBabyInfoView.findViewById(R.id.setting_babyinfo))
							.setText("完善资料能看到适龄的育儿知识");
					// Male is preselected, so getSexual returns 1 unless the user picks another
					// option.
					mCurSexualView = mBabySexual_male;
					mCurSexualView.setSelected(true);
					Animation animation = AnimationUtils.loadAnimation(mActivity,R.anim.bottom_in);
					animation.setDuration(500);
					mContentView.addView(mSettingBabyInfoView);
					mSettingBabyInfoView.startAnimation(animation);
				}
			}, 300);
		}
	}

	/**
	 * Reads blocks off the UI thread, then redraws on it and starts a forced milestone update; the
	 * returned list is not used, as loadBlock is expected to fill the adapter itself.
	 */
	public class AsynLoadTask extends AsyncTask<Void, Void, List<MilestoneBlock>> {
		@Override
		protected List<MilestoneBlock> doInBackground(Void... params) {
			return mAdapter.loadBlock();
		}

		@Override
		protected void onPostExecute(List<MilestoneBlock> result) {
			mAdapter.notifyDataSetChanged();
			MilestoneManager.getInstance().asyncUpdate(true);
		}
	}

	/**
	 * Sends the baby's name, birthday, sex and the derived user type to the server, and installs
	 * the returned user on success.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, NetworkResult> {
		private String babyName;
		private long birthday;
		private int userType;
		private int babySexual;
		private Dialog progress;
		private long userId;

		public UpdateTask(int userType, String babyName, long birthday, int babySexual, Dialog progress) {
			this.babyName = babyName;
			this.birthday = birthday;
			this.userType = userType;
			this.babySexual = babySexual;

			this.progress = progress;
			User user = WuliApplication.getInstance().getCurrentUser();
			// The user id is captured when the task is built; a missing user gives 0.
			userId = user == null ? 0L : user.getId();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			User user = WuliApplication.getInstance().getCurrentUser();

			// Email and mobile are read from whoever is current when the task runs, not when it
			// was built.
			String email = user.getEmail();
			String mobile = user.getMobile();

			// Each contact is sent with a key: "E" or "P" plus the MD5 of the lowercased value, or
			// an empty string when that contact is empty.
			return WuliNetwork.getInstance().updateUser(
					userId,
					email,
					!TextUtils.isEmpty(email) ? "E" + MD5.Md5(email.toLowerCase()) : "",
					mobile,
					!TextUtils.isEmpty(mobile) ? "P" + MD5.Md5(mobile.toLowerCase()) : "",
					user.getNickname(),
					userType,
					birthday,
					babyName,
					babySexual,
					null,
					null,
					null,
					null,
					WuliApplication.getInstance().getCurrentUser().getCityId(),
					null);

		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			// The code "0" means success; any other code shows the server's message and leaves the
			// panel open.
			if ("0".equals(result.getCode())) {
				User user = (User) result.getData();
				// Marking milestones as changed before swapping the user makes later milestone
				// loads see the new baby data.
				Config.getInstance().setMilestoneChanged();
				WuliApplication.getInstance().setCurrentUser(user);

				SysUtil.alert(getContxt(), "宝宝资料修改成功");
				closeBabyInfoSetting();
				
				MilestoneManager.getInstance().asyncUpdate(true);
				
				closeBabyInfoSetting();
			} else {
				SysUtil.alert(getContxt(), result.getMessage());
			}
		}
	}

	/**
	 * Can be called while the dialog is already up; the isShowing check avoids a second show.
	 */
	@Override
	public void onStartRefresh() {
		mRefreshIcon.startAnimation(animation);
		if (!progress.isShowing()) {
			progress.show();
		}
	}

	@Override
	public void onStopRefresh() {
		// Posted through mHandler so the icon and dialog are touched on the thread whose looper
		// owns that handler, even if the refresh ends on another thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mRefreshIcon.clearAnimation();
				progress.dismiss();
			}
		});
	}

	@Override
	public void onCurrentUserChanged(User user) {
		mUserInfoChanged = true;
	}

	@Override
	public void onLogin(User user) {
		onCurrentUserChanged(user);
	}

	/**
	 * Only the cover is cleared here; the list keeps its data.
	 */
	@Override
	public void onLogout() {
		mConver.setUrl(null);
	}

	@Override
	protected void onGetPicture(Uri uri) {
		mPictureUri = SysUtil.getRealPathFromURI(mActivity.getContentResolver(), uri);
		setPicture(mPictureUri);
		publish(mPictureUri);
	}

	/**
	 * 为 mPublishMilestone 发布记录，pictureUri 为 null 时只有文字
	 */
	private void publish(String pictureUri) {
		Intent intent = WuliApplication.getInstance().switchActivity(13);
		Bundle bundle = new Bundle();
		bundle.putSerializable("footprintid", mPublishMilestone);
		bundle.putString("pictureUri", pictureUri);
		bundle.putBoolean("from_camera", isfromCamrea);
		intent.putExtras(bundle);
		mActivity.startActivityForResult(intent, REQUEST_CODE_PUBLISH);
		mActivity.overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
	}

	private FootprintListAdapter createAdapter() {
		return new FootprintListAdapter(getContxt(), mListView, PAGE_NAME) {
			@Override
			public void onPublishClick(final Milestone milestone, int publishType) {
				mPublishMilestone = milestone;
				// 1 为文字，2 为照片：先取照片，取到后同样打开发布界面
				if (publishType == 2) {
					getPicture();
				} else {
					publish(null);
				}
			}

			@Override
			protected void onStatusChanged(int oldStatus, int newStatus) {
				// Status 0 stops the "more" footer's animation and status 2 starts it; other
				// statuses leave it as it is.
				if (newStatus == 0) {
					mMoreItem.stop();
				} else if (newStatus == 2) {
					mMoreItem.start();
				}
			}

			@Override
			protected void onPortraitClick(User user) {

			}

			@Override
			protected void onPictureClick(String url) {

			}

			@Override
			protected void onKnownledgetClick(String url) {

			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();

				// When no refresh is running and the adapter is empty, it is asked whether loading
				// has finished.
				if (!MilestoneManager.getInstance().isRefreshing() && mAdapter.getCount() <= 0) {
					mAdapter.isFinished();
				}

				// Removing and re-adding keeps exactly one copy of the last-record footer, and
				// keeps it after any other footers; it is hidden while the list is empty.
				mListView.removeFooterView(mLastRecordItem);
				mListView.addFooterView(mLastRecordItem);
				mLastRecordItem.setVisibility(getCount() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onUpdateMilestone(Milestone milestone) {
				MilestoneManager.getInstance().asyncUpdate(true);
				
				// The toast appears only while the page is showing, but the milestone update runs
				// either way.
				if (showing) {
					Toast.makeText(getContxt(), "发布成功", Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sexual_unknown:// 宝宝未出生
			setSexual(mBabySexual_unknown);
			break;
		case R.id.back:
			getPageGroupListener().changePage(2, 1);
			break;
		case R.id.refresh_btn:
			User user = WuliApplication.getInstance().getCurrentUser();

			// A refresh with a saved baby profile forces a milestone update; otherwise it reopens
			// the info panel.
			if (user.getType() == 1 || user.getType() == 2) {
				MilestoneManager.getInstance().asyncUpdate(true);
			} else {
				// The panel exists only if onCreate took the setting path, and isShown is false
				// once closeBabyInfoSetting has removed it, so it is never added twice.
				if(mSettingBabyInfoView != null && !mSettingBabyInfoView.isShown()) {
					mBabySexual_unknown.setVisibility(View.VISIBLE);
					// The birthday is reset to 0, so save rejects the form until a date is picked
					// again, and the "unborn" option is shown again.
					mBirthday.setDate(0);
					
					Animation animation = AnimationUtils.loadAnimation(mActivity,R.anim.bottom_in);
					animation.setDuration(500);
					mContentView.addView(mSettingBabyInfoView);
					mSettingBabyInfoView.startAnimation(animation);
				}
			}
			
			break;
		case R.id.btn_menu:
			mListener.changePage(2, 1);
			break;
		case R.id.btn_close:
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("下次可以到设置里补充宝宝的资料！");
			// Cancelling the dialog (back key or a touch outside) closes the panel just as the OK
			// button does.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					closeBabyInfoSetting();
				}
			});
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					closeBabyInfoSetting();
				}
			});
			Dialog mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
			break;
		case R.id.birthday:
			setBirthday();
			break;
		case R.id.sexual_male:
			setSexual(mBabySexual_male);
			break;
		case R.id.sexual_female:
			setSexual(mBabySexual_female);
			break;
		case R.id.save_btn:
			save();
			break;
		}
	}
	
	/**
	 * The view is removed only when the slide-out animation ends, so the animation stays visible;
	 * mBabyName must already exist for hideKeyboard.
	 */
	private void closeBabyInfoSetting() {
		hideKeyboard();
		Animation animation = AnimationUtils.loadAnimation(mActivity,R.anim.bottom_out);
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
				mContentView.removeView(mSettingBabyInfoView);
			}
		});
		mSettingBabyInfoView.startAnimation(animation);
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)
				mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the name field's window token, which belongs to the panel's window.
		imm.hideSoftInputFromWindow(mBabyName.getWindowToken(), 0);
	}

	private void cancelUpdateCover() {
		User user = WuliApplication.getInstance().getCurrentUser();
		String url = user == null ? null : user.getCoverImageUrl();

		// The URL is cleared before the type is set and the stored cover URL is applied again.
		mConver.setUrl(null);
		mConver.setUrlType(1);
		mConver.setUrl(url);
	}

	@Override
	public boolean setForResult(int requestCode, int resultCode, Intent data) {
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		// A cancelled result is ignored completely. Every path returns false.
		if (resultCode != Activity.RESULT_CANCELED) {
			if (requestCode == REQUEST_CODE_PUBLISH && resultCode == Activity.RESULT_OK) {
				mAdapter.notifyDataSetChanged();
			} else {
				super.setForResult(requestCode, resultCode, data);
			}
		}
		return false;
	}


	@Override
	public boolean onBackPressed() {
		// Back never leaves this page directly; it always asks the page group to switch to page 2
		// with argument 1, as the menu button does.
		mListener.changePage(2, 1);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		// The flag is cleared before reloading, so a change reported during reload is not lost.
		if (mUserInfoChanged) {
			mUserInfoChanged = false;
			User user = WuliApplication.getInstance().getCurrentUser();
			mConver.setUrlType(1);
			mConver.setUrl(user.getCoverImageUrl());
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	@Override
	public void activityOnPause() {
		onPause();
		// Hiding images is delayed 350 ms, so a resume within that window cancels it and the
		// images never flicker.
		imageHideHander.sendEmptyMessageDelayed(0, 350);
		super.activityOnPause();
	}

	@Override
	public void activityOnResume() {
		onResume();
		// The pending hide is cancelled before the images are shown, or a late message could hide
		// them again.
		imageHideHander.removeMessages(0);
		mConver.show();
		if (mAdapter != null) {
			mAdapter.show();
		}
		super.activityOnResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause(PAGE_NAME);
		// The small-picture cache is keyed by this page's name and is emptied on every pause and
		// again on destroy.
		ImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
		super.onPause();
	}

	@Override
	public void onDestory() {
		super.onDestory();
		// Unregisters from the same three sources registered in onCreate, so none keeps calling
		// back into a destroyed page.
		MilestoneManager.getInstance().removeMilestoneListener(mAdapter);
		MilestoneManager.getInstance().removeRefreshListener(this);
		WuliApplication.getInstance().removeCurrentUserListener(this);

		mConver.hide();
		if (mAdapter != null) {
			mAdapter.clear();
		}

		ImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
		ImageLoader.getInstance().cancel(PAGE_NAME);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the "more" footer loads further blocks; other rows do nothing here.
		if (view == mMoreItem) {
			mAdapter.moreBlock();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	private void setBirthday() {
		long birth = mBirthday.getDate();

		int year, month, day;

		// A date of 0 or less means none chosen yet, so the picker starts at today. The Date
		// getters give the year minus 1900 and a 0-based month: a 2020 birthday gives 120, and the
		// picker receives 120 + 1900 = 2020.
		if (birth > 0) {
			Date bday = new Date(birth);
			year = bday.getYear();
			month = bday.getMonth();
			day = bday.getDate();
		} else {
			Date now = new Date();
			year = now.getYear();
			month = now.getMonth();
			day = now.getDate();
		}

		DatePickerDialog picker = new DatePickerDialog(getContxt(), null, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker's full year is turned back into Date's offset form, for example 2021
				// becomes 121, and stored as epoch milliseconds.
				mBirthday.setDate(new Date(year - 1900, monthOfYear, dayOfMonth).getTime());
				//根据新的birthday判断性别是否要隐藏
				if (mBirthday.getDate() < System.currentTimeMillis()) {// 出生 
					mBabySexual_unknown.setVisibility(View.GONE);
					if (getSexual() == 3) {
						// 出生后，重新选择的时候，取消未说明
						setSexual(mBabySexual_male);
					}
				} else {// 未出生
					mBabySexual_unknown.setVisibility(View.VISIBLE);
				}
				
			}
		}, year + 1900, month, day);
		Calendar calendar = Calendar.getInstance();
		// The latest selectable date is 100 years from now; no earliest date is set here.
		calendar.add(Calendar.YEAR, 100);
		picker.setMaxDate(calendar.getTimeInMillis());
		picker.show();
	}

	private void setSexual(ImageView view) {
		// Picking the current option again does nothing, and exactly one option stays selected.
		if (view != mCurSexualView) {
			if (mCurSexualView != null) {
				mCurSexualView.setSelected(false);
			}
			mCurSexualView = view;
			mCurSexualView.setSelected(true);
		}
	}

	private int getSexual() {
		// Maps the selected view to 1 for male, 2 for female and 3 for anything else, caching the
		// result in mBabySexual.
		if (mBabySexual_male == mCurSexualView) {
			mBabySexual = 1;
		} else if (mBabySexual_female == mCurSexualView) {
			mBabySexual = 2;
		} else {
			mBabySexual = 3;
		}
		return mBabySexual;
	}

	private int getUserType() {
		// A birthday strictly in the future gives type 2 (unborn). Today or earlier gives type 1.
		if (mBirthday.getDate() > System.currentTimeMillis()) {// 未出生
			mUserType = 2;
		} else {
			mUserType = 1;
		}
		return mUserType;
	}

	private void save() {
		// The name is trimmed, so an all-space name counts as empty and focus returns to the
		// field.
		String name = mBabyName.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			SysUtil.alert(getContxt(), "还没填写宝宝的名称呢");
			mBabyName.requestFocus();
			return;
		}
		long birth = mBirthday.getDate();

		// A birthday of 0 means no date was picked; this check runs after the name check, so only
		// one alert shows at a time.
		if (birth <= 0) {
			SysUtil.alert(getContxt(), R.string.userinfo_error_birthday);
			return;
		}

		int sexual = getSexual();
		int userType = getUserType();
		// Sex and type are derived at save time from the current panel state, so they reflect the
		// last date and option chosen.
		new UpdateTask(userType, name, birth, sexual, progress).execute();
	}
}
