/*
 * Builds and runs the profile settings screen. onCreate sizes the cover and portrait to the
 * display width and fills every field and switch from the current user held by WuliApplication.
 * Edits stay local until save() checks them and hands them to UpdateTask, which sends the text
 * fields along with any portrait or cover file picked since. Each flip of the four notification
 * switches sends the combined code list through ChangeNotifyTask. The Weibo and QZone switches
 * open an OAuth activity to turn on and run UnSyncTask to turn off. Activity results come back
 * through setForResult, and every successful network call replaces the application's current user
 * with the one the server returns.
 */
package com.dorsarix.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.QZoneOAuthActivity;
import com.dorsarix.activity.WeiboOAuthActivity;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.bean.Areas;
import com.dorsarix.bean.Birthday;
import com.dorsarix.bean.User;
import com.dorsarix.bean.area.City;
import com.dorsarix.bean.area.Province;
import com.dorsarix.cache.Config;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.AlertUtils;
import com.dorsarix.util.FileUtil;
import com.dorsarix.util.MD5;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.DatePicker;
import com.dorsarix.widget.DatePickerDialog;
import com.dorsarix.widget.DateView;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget.RoundCoverView;
import com.dorsarix.widget.SexualSelectorView;
import com.dorsarix.widget.Switcher;
import com.dorsarix.widget.UserStatusSelectorView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 设置页面
 */
public class SettingPage extends GetPicturePage2 implements View.OnClickListener, Switcher.OnSwitchListener,
		UserStatusSelectorView.StatusChangedListener, SexualSelectorView.SexualChangedListener {
	/**
	 * Extra key under which the city picker returns a serializable City; setForResult reads it.
	 */
	public static final String SELECTED_CITY = "city";
	private final String TAG = "setting_page";
	/**
	 * 背景
	 */
	private RoundCoverView mCover;
	/**
	 * Local paths set by onGetCover and onGetPortrait. Both stay null until a picture is picked,
	 * and UpdateTask only reads and uploads a file whose path is set.
	 */
	private String mCoverFile;
	private String mPortraitFile;

	private Button mSettingCover;
	/**
	 * 用户头像
	 */
	private AsyncImageView mPortrait;

	/**
	 * 修改用户头像
	 */
	private Button mSettingPortrait;

	/**
	 * 用户昵称
	 */
	private EditText mNickName;

	/**
	 * 用户状态
	 */
	private UserStatusSelectorView mStatusView;
	/**
	 * 邮箱地址
	 */
	private EditText mEmailView;
	/**
	 * 手机号码
	 */
	private EditText mPhoneView;

	/**
	 * 宝宝信息控件
	 */
	private View mBabyInfoView;
	/**
	 * 宝宝昵称
	 */
	private EditText mBabyName;
	/**
	 * 宝宝性别
	 */
	private SexualSelectorView mSexualView;
	/**
	 * 宝宝出生日期
	 */
	private DateView mBirthday;
	/**
	 * 宝宝出生日期/预产期 标签
	 */
	private TextView mBirthdayLabel;
	/**
	 * 免打扰知识推荐开关
	 */
	private Switcher mSwitcher_knowledge;
	/**
	 * 免打扰回复评论开关
	 */
	private Switcher mSwitcher_reply;
	/**
	 * 免打扰推荐开关
	 */
	private Switcher mSwitcher_recmd;
	/**
	 * 免打扰打招呼开关
	 */
	private Switcher mSwitcher_sayhello;

	private Switcher mSwitcher_Weibo;
	private Switcher mSwitcher_QZone;

	/**
	 * 城市
	 */
	private TextView mCityView;
	/**
	 * 设置城市
	 */
	private View mBtnSettingCity;
	private TextView mBtnSettingCityLabel;

	/**
	 * mUser is read once in onCreate. mUserType starts from it but then follows the status
	 * selector through statusChanged, so save() sends the selected type, not the stored one.
	 */
	private User mUser;
	private int mUserType;

	/**
	 * Distinct request codes let setForResult tell a city-picker result from an OAuth result.
	 */
	private static final int REQUEST_CITY = 100002;
	private static final int REQUEST_CODE_OAUTH = 10000;

	/**
	 * Null until the city picker returns; while it is null, save() sends -1 as the area id.
	 */
	private City mCity; // 用户选择的城市

	/**
	 * 用户名不可修改的提示
	 */
	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Runs on any focus change, gaining or losing. After the alert the view is made
			// unfocusable so it cannot take focus again.
			SysUtil.alert(mActivity, "不可更改用户名");
			v.setFocusable(false);
		}
	};

	@Override
	public void onCreate(WuliActivity activity, Bundle savedInstanceState,
			WuliPageGroup.PageGroupListener pageGroupListener, WuliPage.PageRefreshListener pageRefreshListener) {
		super.onCreate(activity, savedInstanceState, pageGroupListener, pageRefreshListener);
		// PAGE_NAME is set before anything else uses it, because the image loader and the cache
		// labels below are keyed by this tag.
		PAGE_NAME = TAG;
		setContentView(R.layout.setting_page);

		findViewById(R.id.btn_menu).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.city_parent).setOnClickListener(this);

		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);

		// mUser.getType() is called directly, so onCreate expects a logged-in current user.
		mUser = WuliApplication.getInstance().getCurrentUser();
		mUserType = mUser.getType();
		// 计算宽度和高度
		Display d = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		mCover = (RoundCoverView) findViewById(R.id.cover);

		// The cover fills the display width and is half as tall; a 1080 px wide display gives
		// 1080×540. The same numbers feed setHeightRange and the ImageOptions, so the image is
		// decoded at the view's size.
		ViewGroup.LayoutParams params = mCover.getLayoutParams();
		params.width = d.getWidth();
		params.height = d.getWidth() / 2;
		mCover.setLayoutParams(params);

		mCover.setHeightRange(d.getWidth(), d.getWidth() / 2);

		mCover.setUrl(mUser == null ? null : mUser.getCoverImageUrl());
		mCover.setActivity(PAGE_NAME);
		mCover.setImageCacheLabel(PAGE_NAME + "big_picture");

		ImageOptions imageOptions = new ImageOptions();
		imageOptions.setWidth(params.width);
		imageOptions.setHeight(params.height);
		imageOptions.setShape("rect");
		mCover.setImageOptions(imageOptions);

		mPortrait = (AsyncImageView) findViewById(R.id.userphoto);

		params = mPortrait.getLayoutParams();
		// The portrait is a square one quarter of the display width; 1080 px gives 270×270.
		params.width = d.getWidth() / 4;
		params.height = params.width;
		mPortrait.setLayoutParams(params);

		mPortrait.setImageCacheLabel(PAGE_NAME + "medium_picture");
		ImageOptions pImageOptions = new ImageOptions();
		pImageOptions.setWidth(params.width);
		pImageOptions.setHeight(params.height);
		pImageOptions.setShape("rect");
		mPortrait.setImageOptions(pImageOptions);

		mPortrait.setUrl(mUser == null ? null : mUser.getProfileImageUrl());

		mSettingCover = (Button) findViewById(R.id.setting_usercover);
		mSettingPortrait = (Button) findViewById(R.id.setting_userphoto);
		mSettingCover.setOnClickListener(this);
		mSettingPortrait.setOnClickListener(this);

		mNickName = (EditText) findViewById(R.id.nickname);
		mStatusView = (UserStatusSelectorView) findViewById(R.id.status);
		mStatusView.setChangedListener(this);
		mEmailView = (EditText) findViewById(R.id.email);
		mPhoneView = (EditText) findViewById(R.id.phone);

		mBabyInfoView = findViewById(R.id.setting_baby_info);
		mBabyName = (EditText) findViewById(R.id.babyname);
		mSexualView = (SexualSelectorView) findViewById(R.id.sexual);
		mSexualView.setChangedListener(this);

		mBirthday = (DateView) findViewById(R.id.birthday);
		mBirthday.setOnClickListener(this);
		mBirthdayLabel = (TextView) findViewById(R.id.setting_baby_birthday_label);

		mSwitcher_knowledge = (Switcher) findViewById(R.id.switcher_knowledge);
		mSwitcher_reply = (Switcher) findViewById(R.id.switcher_reply);
		mSwitcher_recmd = (Switcher) findViewById(R.id.switcher_recmd);
		mSwitcher_sayhello = (Switcher) findViewById(R.id.switcher_sayhello);
		mSwitcher_Weibo = (Switcher) findViewById(R.id.switcher_weibo);
		mSwitcher_QZone = (Switcher) findViewById(R.id.switcher_qzone);

		mCityView = (TextView) findViewById(R.id.city);
		mBtnSettingCityLabel = (TextView) findViewById(R.id.setting_city_label);

		mBtnSettingCity = findViewById(R.id.btn_setting_city);

		mSwitcher_knowledge.setOnSwitchListener(this);
		mSwitcher_recmd.setOnSwitchListener(this);
		mSwitcher_sayhello.setOnSwitchListener(this);
		mSwitcher_reply.setOnSwitchListener(this);

		// Each switch shows the state of one code; onSwitchChanged later sends two codes for three
		// of these switches.
		mSwitcher_knowledge.setSwitch(mUser.hasNotify(1));
		mSwitcher_reply.setSwitch(mUser.hasNotify(4));
		mSwitcher_recmd.setSwitch(mUser.hasNotify(9));
		mSwitcher_sayhello.setSwitch(mUser.hasNotify(7));

		mNickName.setText(mUser.getNickname());
		// Email and phone are filled from the profile first, then the login name overwrites one of
		// them. Login type 1 writes it to email, type 2 writes it to phone, and type 0 picks the
		// field by whether the name parses as an email or a mobile number.
		if (!TextUtils.isEmpty(mUser.getEmail())) {
			mEmailView.setText(mUser.getEmail());
		}
		if (!TextUtils.isEmpty(mUser.getMobile())) {
			mPhoneView.setText(mUser.getMobile());
		}
		if (mUser.getLoginType() == 1) {
			mEmailView.setText(mUser.getLoginName());
		} else if (mUser.getLoginType() == 2) {
			mPhoneView.setText(mUser.getLoginName());
		} else if (mUser.getLoginType() == 0) {
			if (com.dorsarix.util.TextUtils.isEmail(mUser.getLoginName()))
				mEmailView.setText(mUser.getLoginName());
			else if (com.dorsarix.util.TextUtils.isMobile(mUser.getLoginName()))
				mPhoneView.setText(mUser.getLoginName());
		}

		// The baby section appears only for types 1 and 2. Only type 1 makes the sex required and
		// gets the birthday label; type 2 gets the due-date label.
		if (mUserType == 1 || mUserType == 2) {
			mBabyInfoView.setVisibility(View.VISIBLE);
			mBabyName.setText(mUser.getBabyName());
			if (mUser.getBirthday() != null)
				mBirthday.setDate(mUser.getBirthday().getDate());

			mSexualView.setRequired(mUserType == 1);
			mSexualView.setSexual(mUser.getBabySexual());

			mBirthdayLabel.setText(mUserType == 1 ? "宝宝生日：" : "预  产  期：");

		} else {
			mBabyInfoView.setVisibility(View.GONE);
		}

		// The switch state and the coloured or grey icon both come from isSyncedOpenPlatform, with
		// 1 for Weibo and 2 for QZone.
		mSwitcher_Weibo.setSwitch(mUser != null && mUser.isSyncedOpenPlatform(1));
		mSwitcher_QZone.setSwitch(mUser != null && mUser.isSyncedOpenPlatform(2));

		((ImageView) findViewById(R.id.weibo_icon))
				.setImageResource(mUser.isSyncedOpenPlatform(1) ? R.drawable.icon_weibo
						: R.drawable.icon_weibo_gray_gray);
		((ImageView) findViewById(R.id.qzone_icon))
				.setImageResource(mUser.isSyncedOpenPlatform(2) ? R.drawable.icon_qzone
						: R.drawable.icon_qzone_gray_gray);

		mSwitcher_Weibo.setOnSwitchListener(op_switcher_listener);
		mSwitcher_QZone.setOnSwitchListener(op_switcher_listener);

		// The province is looked up from the city id and put in front of the city name; city "B"
		// in province "A" shows as "AB", or just "B" if no province is found. The "set city" hint
		// is then hidden.
		if (!TextUtils.isEmpty(mUser.getCityName())) {
			Areas areas = WuliApplication.getInstance().getAreas();
			City city = new City();
			city.setAreaId(mUser.getCityId());
			city.setAreaName(mUser.getCityName());
			Province province = areas.getProvince(city);
			mCityView.setText((province != null ? province.getAreaName() : "") + mUser.getCityName());
			mBtnSettingCityLabel.setVisibility(View.GONE);
		}

		// Loading starts only after URLs, sizes and options are all set.
		mCover.show();
		mPortrait.show();
	}

	@Override
	protected void onGetPortrait(String fname) {
		// The view is cleared and switched to URL type 2 before the local path is set. The path is
		// kept for UpdateTask to read.
		mPortrait.setUrl("");
		mPortrait.setUrlType(2);
		mPortrait.setUrl(fname);

		mPortraitFile = fname;
	}

	@Override
	protected void onGetCover(String fname) {
		// Same sequence as onGetPortrait, for the cover view and mCoverFile.
		mCover.setUrl("");
		mCover.setUrlType(2);
		mCover.setUrl(fname);
		mCoverFile = fname;
	}

	/**
	 * 返回
	 */
	@Override
	public boolean onBackPressed() {
		// Back and the menu button both leave through changePage(2, 1). Returning true consumes
		// the back press.
		mListener.changePage(2, 1);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu:
			mListener.changePage(2, 1);
			break;

		case R.id.setting_usercover:
			startGetCover();
			break;

		case R.id.setting_userphoto:
			startGetPortrait();
			break;
		case R.id.save:
			save();
			break;
		case R.id.birthday:
			setBirthday();
			break;
		case R.id.feedback:
			// The feedback screen and the city picker both come from switchActivity codes. Only
			// the city picker is started for a result, with REQUEST_CITY, so its choice reaches
			// setForResult.
			Intent intent = WuliApplication.getInstance().switchActivity(28);
			mActivity.startActivity(intent);
			mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.logout:
			// OK logs out, starts the activity returned by switchActivity(1) and finishes the
			// current one. The cancel button is given no listener.
			AlertUtils.alert(getContxt(), "注销登录", "确定要注销此账号的登录吗？",
					new AlertUtils.AlertButton[] { new AlertUtils.AlertButton(R.string.ok,
							new AlertUtils.OnClickListener() {

						@Override
						public void onClick(AlertUtils.AlertButton button) {
							WuliApplication.getInstance().logout();
							Intent intent = WuliApplication.getInstance().switchActivity(1);
							getActivity().startActivity(intent);
							getActivity().finish();
							mActivity.overridePendingTransition(R.anim.left_in, R.anim.no_anim_back);
						}
					}), new AlertUtils.AlertButton(R.string.cancel, null) });
			break;
		case R.id.city_parent:
			intent = WuliApplication.getInstance().switchActivity(37);
			mActivity.startActivityForResult(intent, REQUEST_CITY);
			mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		default:
			break;
		}
	}

	/**
	 * 修改宝宝生日
	 */
	private void setBirthday() {
		// The picker opens on the stored birthday when it is positive, else on today. Date.getYear
		// counts years since 1900, so 1900 is added for the picker, and onDateSet subtracts it
		// again.
		Date date = null;
		int year, month, day;
		if (mBirthday.getDate() > 0) {
			date = new Date(mBirthday.getDate());
			year = date.getYear();
			month = date.getMonth();
			day = date.getDate();
		} else {
			date = new Date();
			year = date.getYear();
			month = date.getMonth();
			day = date.getDate();
		}

		DatePickerDialog dialog = new DatePickerDialog(getContxt(), null, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The chosen day is built as a local-time Date at midnight and stored in
				// milliseconds in mBirthday.
				Date d = new Date(year - 1900, monthOfYear, dayOfMonth);
				mBirthday.setDate(d.getTime());
			}
		}, year + 1900, month, day);
		// Type 1 may pick from 100 years ago up to now. Type 2 may pick from now up to 100 years
		// ahead. Any other type gets no limits.
		Calendar c = Calendar.getInstance();

		if (mUserType == 1) {
			dialog.setMaxDate(c.getTimeInMillis());
			c.add(Calendar.YEAR, -100);
			dialog.setMinDate(c.getTimeInMillis());
		} else if (mUserType == 2) {
			dialog.setMinDate(new Date().getTime());
			c.add(Calendar.YEAR, 100);
			dialog.setMaxDate(c.getTimeInMillis());
		}

		dialog.show();
	}

	@Override
	public boolean onSwitchChanged(Switcher source, boolean onOff) {
		/**
		 * 免打扰 没有微博|QQ 所以没有做微博|QQ的免打扰处理
		 */
		source.setSwitch(onOff);
		// The list holds the codes of every switch that is on, not just the one that changed,
		// because the new state of source is set first. Knowledge adds 1, say-hello adds 7 and 8,
		// recommend adds 9 and 2, and reply adds 3 and 4. With only reply on the list is {3, 4};
		// with all off it is empty.
		List<Integer> arr = new ArrayList<Integer>(4);
		if (mSwitcher_knowledge.isSwitch())
			arr.add(1);
		if (mSwitcher_sayhello.isSwitch()) {
			arr.add(7);
			arr.add(8);
		}
		if (mSwitcher_recmd.isSwitch()) {
			arr.add(9);
			arr.add(2);
		}
		if (mSwitcher_reply.isSwitch()) {
			arr.add(3);
			arr.add(4);
		}

		// Copied into an int[] because updateNotify takes an array.
		int[] notify = new int[arr.size()];
		for (int i = 0; i < arr.size(); i++)
			notify[i] = arr.get(i);

		// The switch already shows the new state; ChangeNotifyTask flips it back if the server
		// rejects the change.
		new ChangeNotifyTask(notify, source, onOff).execute();
		return true;
	}

	/**
	 * 切换开关的监听
	 */
	private Switcher.OnSwitchListener op_switcher_listener = new Switcher.OnSwitchListener() {

		@Override
		public boolean onSwitchChanged(final Switcher source, boolean onOff) {
			boolean result = false;
			// 1：微博，2：QQ空间
			final int opType = source == mSwitcher_Weibo ? 1 : 2;
			if (onOff) {
				// Turning on does not take effect here: the switch is forced back off and false is
				// returned. It becomes on only in setForResult, after the OAuth activity returns
				// RESULT_OK.
				source.setSwitch(false);

				// 跳转到授权页
				Intent it;
				if (opType == 1) {
					it = new Intent(getActivity(), WeiboOAuthActivity.class);
				} else {
					it = new Intent(getActivity(), QZoneOAuthActivity.class);
				}

				getActivity().startActivityForResult(it, REQUEST_CODE_OAUTH);
			} else {// 点了之后显示对话框

				// Turning off asks for confirmation first. OK runs UnSyncTask; the cancel button
				// or cancelling the dialog sets the switch back on. This branch returns true.
				String title = null, content = null;

				if (source == mSwitcher_QZone) {
					title = "取消分享到QQ空间";
					content = "确定不再分享到QQ空间了吗？";
				} else {
					title = "取消分享到新浪微博";
					content = "确定不再分享到新浪微博了吗？";
				}

				Dialog dialog = AlertUtils.alert(getContxt(), title, content, new AlertUtils.AlertButton[] {
						new AlertUtils.AlertButton(R.string.ok, new AlertUtils.OnClickListener() {

							@Override
							public void onClick(AlertUtils.AlertButton button) {
								// 执行取消
								new UnSyncTask(opType, source).execute();
							}
						}),

						new AlertUtils.AlertButton(R.string.cancel, new AlertUtils.OnClickListener() {

							@Override
							public void onClick(AlertUtils.AlertButton button) {
								// 改回去
								source.setSwitch(true);
							}
						}) });
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						source.setSwitch(true);
					}
				});

				result = true;
			}
			return result;
		}
	};

	/**
	 * 更改用户信息
	 */
	private void save() {
		// Checks run in order: nickname, then email or mobile present (login types 0, 1 and 2),
		// then email format, mobile format and the baby fields. The first failure alerts, focuses
		// its field where one is given, and returns without any network call.
		String nickName = mNickName.getText().toString();
		if (TextUtils.isEmpty(nickName)) {
			SysUtil.alert(getContxt(), "还没填写你的昵称呢");
			mNickName.requestFocus();
			return;
		}

		String email = mEmailView.getText().toString();
		String mobile = mPhoneView.getText().toString();
		if (mUser.getLoginType() == 0 || mUser.getLoginType() == 2 || mUser.getLoginType() == 1) {
			if (TextUtils.isEmpty(email) && TextUtils.isEmpty(mobile)) {
				SysUtil.alert(getContxt(), "还没填写邮箱/手机号呢");
				mEmailView.requestFocus();
				return;
			}
		}

		if (!TextUtils.isEmpty(email) && !com.dorsarix.util.TextUtils.isEmail(email)) {
			SysUtil.alert(getContxt(), "这个邮箱不对哦");
			mEmailView.requestFocus();
			return;
		}

		if (!TextUtils.isEmpty(mobile) && !com.dorsarix.util.TextUtils.isMobile(mobile)) {
			SysUtil.alert(getContxt(), "这个手机号不对哦");
			mPhoneView.requestFocus();
			return;
		}

		// These defaults (null name, -1 birthday, -1 sex) are sent for every type other than 1 and
		// 2.
		String bName = null;
		long pBirthday = -1;
		int sexual = -1;
		if (mUserType > 0) {
			if (mUserType <= 2) { // 宝宝或孕妈
				bName = mBabyName.getText().toString().trim();
				// The baby name is required only for type 1. A positive birthday is required for
				// both types, with a type-specific message.
				if (mUserType == 1 && TextUtils.isEmpty(bName)) {
					SysUtil.alert(getContxt(), R.string.userinfo_error_babyName);
					mBabyName.requestFocus();
					return;
				}

				pBirthday = mBirthday.getDate();
				if (pBirthday <= 0L) {
					SysUtil.alert(getContxt(),
							mUserType == 1 ? R.string.userinfo_error_birthday
									: R.string.userinfo_error_expected_birthday);
					return;
				}
				sexual = mSexualView.getSexual();
			}
		}

		// The dialog is shown here and handed to UpdateTask, which dismisses it in onPostExecute.
		Dialog progress = new ProgressDialog(getContxt());
		progress.show();
		new UpdateTask(nickName, email, mobile, mUserType, bName, pBirthday, sexual, mCity != null ? mCity.getAreaId()
				: -1, progress).execute();
	}

	@Override
	public boolean setForResult(int requestCode, int resultCode, Intent data) {
		// The openPlatform extra picks which switch to turn on and which icon to colour. Any value
		// other than 1 or 2 leaves both unchanged.
		if (requestCode == REQUEST_CODE_OAUTH && resultCode == Activity.RESULT_OK) {

			int opType = data.getIntExtra("openPlatform", -1);
			Switcher s = null;
			if (opType == 1) {
				s = mSwitcher_Weibo;
				((ImageView) findViewById(R.id.weibo_icon)).setImageResource(R.drawable.icon_weibo);
			} else if (opType == 2) {
				s = mSwitcher_QZone;
				((ImageView) findViewById(R.id.qzone_icon)).setImageResource(R.drawable.icon_qzone);
			}

			if (s != null)
				s.setSwitch(true);
		} else if (requestCode == REQUEST_CITY && resultCode == Activity.RESULT_OK) {
			// The chosen city is kept in mCity for the next save and shown with its province in
			// front, as in onCreate.
			mCity = (City) data.getExtras().getSerializable(SELECTED_CITY);

			Areas areas = WuliApplication.getInstance().getAreas();
			Province province = areas.getProvince(mCity);
			mCityView.setText((province != null ? province.getAreaName() : "") + mCity.getAreaName());
			mBtnSettingCityLabel.setVisibility(View.GONE);
		} else
			super.setForResult(requestCode, resultCode, data);
		return true;
	}

	@Override
	public void statusChanged(int status) {
		// Only a real change of type does anything. Types 3 and 4 hide the baby section and reset
		// the birthday to 0. Other types show it, restore the stored birthday if there is one, and
		// restore the stored sex or default to 1.
		if (mUserType != status) {
			mUserType = status;
			if (mUserType == 4 || mUserType == 3) {
				mBabyInfoView.setVisibility(View.GONE);
				mBirthday.setDate(0);
			} else {
				mBabyInfoView.setVisibility(View.VISIBLE);

				mSexualView.setRequired(mUserType == 1);

				Birthday b = mUser.getBirthday();
				if (b != null) {
					mBirthday.setDate(b.getDate());
				}

				if (mUser.getBabySexual() > 0)
					mSexualView.setSexual(mUser.getBabySexual());
				else
					mSexualView.setSexual(1);
			}

			// The label is updated even when the section is hidden.
			mBirthdayLabel.setText(mUserType == 1 ? "宝宝生日：" : "预  产  期：");
		}
	}

	/**
	 * The sex is read straight from mSexualView in save(), so nothing is done here.
	 */
	@Override
	public void sexualChanged(int sexual) {

	}

	/**
	 * Gets its values on the UI thread when it is built. The user id is 0 when there is no current
	 * user.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, NetworkResult> {
		private Dialog progress;
		private String nickName;
		private String email;
		private String mobile;
		private String babyName;
		private long birthday;
		private int userType;
		private int babySexual;
		private int areaid;
		private long userId;

		public UpdateTask(String nickName, String email, String mobile, int userType, String babyName, long birthday,
				int babySexual, int areaid, Dialog progress) {
			this.nickName = nickName;
			this.email = email;
			this.mobile = mobile;
			this.babyName = babyName;
			this.birthday = birthday;
			this.userType = userType;
			this.babySexual = babySexual;
			this.areaid = areaid;
			this.progress = progress;

			User user = WuliApplication.getInstance().getCurrentUser();
			this.userId = user == null ? 0 : user.getId();
		}

		@Override
		protected NetworkResult doInBackground(Void... voids) {
			// Files are read on the background thread. The portrait is read whenever its path is
			// non-null, the cover only when its path is non-empty.
			byte[] portrait = null, cover = null;
			if (mPortraitFile != null)
				portrait = FileUtil.readBufferFromFile(mPortraitFile);

			if (!TextUtils.isEmpty(mCoverFile))// 有选择了封面
				cover = FileUtil.readBufferFromFile(mCoverFile);

			// Email and mobile are each sent with a companion: "E" or "P" plus the MD5 of the
			// lowercased value, or "" when the field is empty.
			return WuliNetwork.getInstance().updateUser(userId, email,
					TextUtils.isEmpty(email) ? "" : "E" + MD5.Md5(email.toLowerCase()), mobile,
					TextUtils.isEmpty(mobile) ? "" : "P" + MD5.Md5(mobile.toLowerCase()), nickName, userType, birthday,
					babyName, babySexual, null, portrait, cover, null, areaid, null);

		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			// Code "0" means success. The returned User becomes the current user and Config is
			// marked changed; otherwise the server's message is shown.
			if ("0".equals(result.getCode())) {
				User user = (User) result.getData();
				Config.getInstance().setMilestoneChanged();
				WuliApplication.getInstance().setCurrentUser(user);
				SysUtil.alert(getContxt(), "个人资料修改成功");
			} else
				SysUtil.alert(getContxt(), result.getMessage());
		}

	}

	/**
	 * 打开关闭免打扰
	 */
	private class ChangeNotifyTask extends AsyncTask<Void, Void, NetworkResult> {
		/**
		 * The progress dialog is created in onPreExecute and cannot be cancelled. It is dismissed
		 * and cleared in onPostExecute.
		 */
		private Dialog progress;
		private int[] notify;
		private long userId;
		private Switcher switcher;
		private boolean on;

		public ChangeNotifyTask(int[] notify, Switcher switcher, boolean onOff) {
			this.notify = notify;
			User user = WuliApplication.getInstance().getCurrentUser();
			this.userId = user == null ? 0 : user.getId();
			this.switcher = switcher;
			this.on = onOff;
		}

		@Override
		protected void onPreExecute() {
			if (progress == null) {
				progress = new ProgressDialog(getContxt());
				progress.setCancelable(false);
			}
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().updateNotify(userId, notify, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}

			// On success the returned user replaces the current one. On failure the switcher is
			// set to the opposite of on, undoing the state set in onSwitchChanged.
			if ("0".equals(result.getCode())) {
				User user = (User) result.getData();
				WuliApplication.getInstance().setCurrentUser(user);
			} else {
				// 改回去
				switcher.setSwitch(on != true);
				SysUtil.alert(getContxt(), result.getMessage());
			}
		}

	}

	/**
	 * 取消第三方账号的同步设置
	 */
	private class UnSyncTask extends AsyncTask<Void, Void, NetworkResult> {
		/**
		 * Sends opSync with 1 and the platform type (1 Weibo, 2 QZone). Success greys that
		 * platform's icon and replaces the current user; failure sets the switch back on, matching
		 * the state before the confirmation.
		 */
		private Dialog progress;
		private int opType;
		private long userId;
		private Switcher switcher;

		public UnSyncTask(int opType, Switcher switcher) {
			this.opType = opType;
			User user = WuliApplication.getInstance().getCurrentUser();
			this.userId = user == null ? 0 : user.getId();
			this.switcher = switcher;
		}

		@Override
		protected void onPreExecute() {
			if (progress == null) {
				progress = new ProgressDialog(getContxt());
				progress.setCancelable(false);
			}
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().opSync(userId, 1, opType, null, null, null, null, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}

			if ("0".equals(result.getCode())) {
				User user = (User) result.getData();
				WuliApplication.getInstance().setCurrentUser(user);

				if (opType == 1) {
					((ImageView) findViewById(R.id.weibo_icon)).setImageResource(R.drawable.icon_weibo_gray_gray);
				} else if (opType == 2) {
					((ImageView) findViewById(R.id.qzone_icon)).setImageResource(R.drawable.icon_qzone_gray_gray);
				}
			} else {

				// 改回去
				switcher.setSwitch(true);
				SysUtil.alert(getContxt(), result.getMessage());
			}
		}

	}
}
