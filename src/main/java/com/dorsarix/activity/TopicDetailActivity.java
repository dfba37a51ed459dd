/*
 * Shows one group topic with its header, best reply and paged reply list, and lets the user reply
 * with text, a picture or a held-to-record audio clip. onCreate reads the topic from the intent
 * extras, wires the views and starts a RefreshTopicRepliesTask. When that task returns, it stores
 * the group, paging data and refreshed topic, and calls init() to build the header and adapter
 * before it fills the best reply and the list. Selecting replies in the adapter or on the best
 * reply pane goes through stateChanged and doReply, which keep mReplyToUsers and the reply-to bar
 * in step. Those selections then feed the user ids passed to TopicReplyTask. The delete,
 * best-reply and refresh tasks are inner AsyncTasks that update the same shared fields on the UI
 * thread and treat result code "0" as success and "1" as a network failure.
 */
package com.dorsarix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.TopicListAdapter;
import com.dorsarix.adapter.TopicListAdapter.DetailTopicReply;
import com.dorsarix.adapter.TopicListAdapter.StateChangedListener;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.TopicReply;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.TopicEventDispatch;
import com.dorsarix.event.TopicEventDispatch.TopicListener;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.image.ImageUtil;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.media.MediaUtil;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.task.FavoriteTopicTask;
import com.dorsarix.task.TopicCmplTask;
import com.dorsarix.task.TopicReplyTask;
import com.dorsarix.task.TopicReplyTask.ReplyListener;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AgeDateView;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget.Picture;
import com.dorsarix.widget.PlayerBtnView;
import com.dorsarix.widget.PortraitAsyncImageView;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget.SoundChangeView;
import com.dorsarix.widget._AnoHotPullToRefreshListView;
import com.dorsarix.widget._AnoHotPullToRefreshListView.OnRefreshListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class TopicDetailActivity extends GetPictureActivity implements OnClickListener, OnRefreshListener,
		OnTouchListener, StateChangedListener, ReplyListener, TopicListener {

	/**
	 * Extras keys: CUR_TOPIC carries a serialized Topic and IS_GROUP_MASTER a boolean. onCreate
	 * reads only these two, so CUR_TOPIC_ID is not read here.
	 */
	public static final String CUR_TOPIC = "topic";
	public static final String CUR_TOPIC_ID = "topic_id";
	public static final String IS_GROUP_MASTER = "is_master";

	/**
	 * HTML template for the reply-to bar: a grey label followed by the comma-joined nicknames in
	 * bold orange, filled by doReply and rendered with Html.fromHtml.
	 */
	private final String TEXT_FORMAT = "<font color='#999999'>回复给：</font><font color='#FF6c00'><b>%s</b></font>";
	/**
	 * HTML template for best-reply text, rendered as "nickname：content" with the content in grey
	 * bold; a null nickname is passed as "".
	 */
	private final String REPLY_TEXT_FORMAT = "<font color='#000000'>%s</font>：<font color='#999999'><b>%s</b></font>";

	/**
	 * Replaced by the server's topic_info copy after each refresh that carries it, so later code
	 * always reads the latest server state through this field.
	 */
	Topic mTopic;

	TopicListAdapter mAdapter;

	private Group mGroup;

	View mTopicInfoView;

	TextView mTopicInfoLabelView;

	AsyncImageView mPortrait;

	AsyncImageView mCover;

	AsyncImageView mPicture;

	/**
	 * Container inside the header view where initBestReplyView places the inflated best-reply row;
	 * it is emptied before each rebuild.
	 */
	private ViewGroup mBestReplyParent;
	/**
	 * Created in init() once the adapter exists. Its reply field is null when the topic has no
	 * best reply, and isBestReply and showSetBestBtn test for that.
	 */
	private TopicListAdapter.DetailTopicReply mBestReply;
	/**
	 * The reply that the long-lived reply menu dialog acts on; set in stateChanged before the
	 * dialog is shown, because the dialog's buttons call back into onClick without a reply
	 * argument.
	 */
	private TopicListAdapter.DetailTopicReply mCurDReply;

	/**
	 * Picture view of the current best reply, kept so it can be hidden before the pane is rebuilt
	 * or cleared.
	 */
	private AsyncImageView mBestPictureReply;

	_AnoHotPullToRefreshListView mListView;
	View mBtnAddPic;
	View mAddPicViewParent;
	Button mSendButton;

	private View mPubView;
	private View mBtnMenu;

	TextView mReplyToView;
	View mReplyToViewParent;
	/**
	 * One entry per distinct user being replied to, with a count of how many of that user's
	 * replies are selected. indexOf and contains match on user id rather than object identity, so
	 * a freshly built UserCount for the same user finds the existing entry.
	 */
	private Vector<UserCount> mReplyToUsers = new Vector<UserCount>() {
		// Returns the index of the first entry whose user id equals the argument's, or -1 for null
		// or for anything that is not a UserCount.
		public int indexOf(Object object) {

			if (object == null) {
				return -1;
			}
			if (object instanceof UserCount) {
				for (int i = 0; i < this.size(); i++) {
					User user = get(i).user;
					if (user.getId() == ((UserCount) object).user.getId()) {
						return i;
					}
				}
			}
			return -1;
		}

		// Same id-based match as indexOf but returns a boolean.
		public boolean contains(Object object) {

			if (object == null) {
				return false;
			}
			if (object instanceof UserCount) {
				for (int i = 0; i < this.size(); i++) {
					User user = get(i).user;
					if (user.getId() == ((UserCount) object).user.getId()) {
						return true;
					}
				}
			}
			return false;
		}
	};
	/**
	 * True when the current user wrote the topic or arrived with the group-master extra.
	 */
	boolean showDeleteBtn;
	boolean isMaster;

	private Button mReplyButton;
	private ImageView mArrowView;
	private EditText mReplyEdit;
	private View mReplyEditParent;
	private ImageView mReplyAudio;
	private ImageView mReplyWord;
	private LastRecordItem mLastRecordItem;
	private long mStartTime;
	private long mEndTime;
	private String mRecordFilePath;

	View mGetPictureView;

	private Animation mRoateAnim;
	private Animation mAntiRoateAnim;
	private Dialog mReplyMenuDialog;

	private SoundChangeView mSoundChangeView;
	private View mMicroPhoneParent;

	private InputMethodManager inputMethodManager;
	/**
	 * Floor number of the newest reply, taken from the server's last_floor and bumped by one after
	 * each successful post; it is handed to TopicReplyTask with every reply.
	 */
	int mLastFloor;
	private boolean needtoreload;

	/**
	 * Paging values from the last refresh, shown in the header label as "current / total".
	 */
	private int mCurrentPage;

	private int mTotalPage;

	/**
	 * Cursor for the next page request. It starts at 0, which makes the refresh task clear the
	 * adapter, and is then advanced to the server's last_reply_id.
	 */
	long mLastReplyId;

	/**
	 * Wires every control, reads the topic from the extras and fires the first page load. The
	 * header, adapter and best-reply holder are not built here; they come from init() once the
	 * server answers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_detail_layout);
		// Registered here and removed in onDestroy, so topic events reach onChanged for the whole
		// life of the activity.
		TopicEventDispatch.getInstance().addTopicListener(this);

		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		mArrowView = (ImageView) findViewById(R.id.arrow);

		mReplyToViewParent = findViewById(R.id.reply_to_parent);
		mReplyToView = (TextView) findViewById(R.id.reply_to_user);
		mReplyAudio = (ImageView) findViewById(R.id.reply_audio);
		mReplyWord = (ImageView) findViewById(R.id.reply_word);

		mReplyEdit = (EditText) findViewById(R.id.reply_edit);
		mReplyEditParent = findViewById(R.id.reply_edit_parent);

		mBtnMenu = findViewById(R.id.btn_menu);
		mBtnMenu.setOnClickListener(this);
		mPubView = findViewById(R.id.menu_parent);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_report).setOnClickListener(this);
		findViewById(R.id.btn_favorite).setOnClickListener(this);

		// Tapping the text box lets it grow to three lines and closes the picture chooser pane, so
		// the chooser and the keyboard are not shown together.
		mReplyEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mReplyEdit.setSingleLine(false);
				mReplyEdit.setMaxLines(3);
				mGetPictureView.setVisibility(View.GONE);
			}
		});
		// Text replies are capped at 140 characters at input time.
		mReplyEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });

		mReplyButton = (Button) findViewById(R.id.reply_record);

		mMicroPhoneParent = (RelativeLayout) findViewById(R.id.microphone_parent);
		mSoundChangeView = (SoundChangeView) findViewById(R.id.SoundChange);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Read before the topic so the author check below can fall back to it.
			isMaster = bundle.getBoolean(TopicDetailActivity.IS_GROUP_MASTER, false);

			// The author check compares the topic author's id with the logged-in user's id.
			if (bundle.containsKey(CUR_TOPIC)) {
				mTopic = (Topic) bundle.getSerializable(CUR_TOPIC);
				showDeleteBtn = mTopic.getUser().getId() == WuliApplication.getInstance().getCurrentUser().getId();
			}

			if (!showDeleteBtn) {
				showDeleteBtn = isMaster;
			}
		}
		// The menu's delete button stays visible only for the topic author.
		// RefreshTopicRepliesTask shows it again later when the group reports user type 1.
		if (mTopic.getUser().getId() != WuliApplication.getInstance().getCurrentUser().getId()) {
			mPubView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
		}

		// The favourite label starts in its "remove" form when the topic is already a favourite;
		// onChanged keeps it in step afterwards.
		if (mTopic.isFavorite()) {
			((TextView) findViewById(R.id.topic_favorite_label)).setText("取消收藏");
		}
		// Footer row placed under the list once the server reports the final page.
		mLastRecordItem = new LastRecordItem(this, new User());
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_menu).setOnClickListener(this);
		findViewById(R.id.close_reply_to).setOnClickListener(this);
		mReplyAudio.setOnClickListener(this);
		mReplyWord.setOnClickListener(this);
		mReplyButton.setOnTouchListener(this);

		// Starts in text mode: the microphone toggle and the edit box are shown, and the keyboard
		// toggle and hold-to-record button are hidden. The reply_word and reply_audio clicks swap
		// between the two modes.
		mReplyAudio.setVisibility(View.VISIBLE);
		mReplyWord.setVisibility(View.GONE);
		mReplyEditParent.setVisibility(View.VISIBLE);
		mReplyButton.setVisibility(View.GONE);

		// Set a listener to be invoked when the list should be refreshed.
		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.list);
		mListView.setOnRefreshListener(this);

		mSendButton = (Button) findViewById(R.id.btnSend);
		mSendButton.setOnClickListener(this);
		mBtnAddPic = findViewById(R.id.addpic);
		mBtnAddPic.setOnClickListener(this);
		mAddPicViewParent = findViewById(R.id.addpicture_parent);
		mAddPicViewParent.setOnClickListener(this);

		mGetPictureView = findViewById(R.id.get_picture_parent);
		findViewById(R.id.btnCamera).setOnClickListener(this);
		findViewById(R.id.btnGallery).setOnClickListener(this);

		mPicture = (AsyncImageView) findViewById(R.id.picture);
		// The pending-picture thumbnail starts as a square of the topic_reply_picture_size
		// dimension. setPicture later changes only its height.
		int size = (int) getResources().getDimension(R.dimen.topic_reply_picture_size);
		LayoutParams params = mPicture.getLayoutParams();
		params.width = size;
		params.height = params.width;
		mPicture.setLayoutParams(params);
		mPicture.setActivity(ACTIVITY_TAG);

		// The picture chooser pane spans the screen width and 43% of its height, e.g. 1280 px tall
		// gives (int)(1280 × 0.43) = 550 px.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		params = mGetPictureView.getLayoutParams();
		params.width = display.getWidth();
		params.height = (int) (display.getHeight() * .43F);
		mGetPictureView.setLayoutParams(params);

		// The menu arrow turns 180° around its centre when the menu opens and back when it closes.
		// fillAfter keeps it at the end angle instead of snapping back after 300 ms.
		mRoateAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		mRoateAnim.setDuration(300l);
		mRoateAnim.setFillAfter(true);
		mAntiRoateAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
				0.5F);
		mAntiRoateAnim.setFillAfter(true);
		mAntiRoateAnim.setDuration(300l);

		// mLastReplyId is still 0 here, so this first load also clears the adapter.
		new RefreshTopicRepliesTask(mLastReplyId).execute();
	}

	/**
	 * Image and media loaders are pointed at this activity's tag before the base resume, and the
	 * pending picture is shown again.
	 */
	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		MediaLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mPicture.show();
		super.onResume();
	}

	/**
	 * Pauses this tag's loaders and releases both playback and recording, so a recording in
	 * progress ends when the screen loses focus.
	 */
	@Override
	protected void onPause() {
		
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		MediaLoader.getInstance().pause(ACTIVITY_TAG);
		MediaUtil.getInstance().release();
		MediaUtil.getInstance().releaseRecord();
		mPicture.hide();
		super.onPause();
	}

	/**
	 * Cancels this tag's loads and unregisters the topic listener so the dispatcher no longer
	 * calls into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		MediaLoader.getInstance().cancel(ACTIVITY_TAG);
		TopicEventDispatch.getInstance().removeTopicListener(this);
		super.onDestroy();
	}

	/**
	 * Broadcasts the current topic before closing so other listeners get the updated reply count
	 * and favourite state.
	 */
	@Override
	public void finish() {

		TopicEventDispatch.getInstance().changeTopic(mTopic);
		super.finish();
		// 为关闭控制器设置动画效果
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Builds the header for a topic with a page picture. The cover is a full-width square, and the
	 * author portrait is a circle a quarter of the screen wide, pushed down by top padding. For a
	 * 720 px screen the portrait box is 180 px wide and its top padding is 720 − 180/4 − 15 = 660
	 * px.
	 */
	private void initTopicPictureInfo() {

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mCover = (Picture) mTopicInfoView.findViewById(R.id.picture);
		LayoutParams params = mCover.getLayoutParams();
		params.width = display.getWidth();
		params.height = display.getWidth();
		mCover.setLayoutParams(params);
		String url = mTopic.getPageUrl();
		mCover.setUrl(url);
		mCover.setActivity(ACTIVITY_TAG);
		mCover.show();

		View portrait_parent = mTopicInfoView.findViewById(R.id.portrait_parent);
		params = portrait_parent.getLayoutParams();
		params.width = display.getWidth() / 4;
		portrait_parent.setLayoutParams(params);
		portrait_parent.setPadding(portrait_parent.getPaddingLeft(), display.getWidth() - params.width / 4 - 15,
				portrait_parent.getPaddingRight(), portrait_parent.getPaddingBottom());

		mPortrait = (AsyncImageView) mTopicInfoView.findViewById(R.id.userphoto);
		params = mPortrait.getLayoutParams();
		params.width = display.getWidth() / 4;
		params.height = params.width;
		// The portrait processor is given half the view width, i.e. the circle's radius.
		mPortrait.setImageProcessor(ImageProcessorFactory.getSuperPortraitProcessor(params.width / 2));
		mPortrait.setLayoutParams(params);

		ImageOptions options = new ImageOptions();
		options.setWidth(params.width);
		options.setHeight(params.height);
		options.setShape("circle");
		mPortrait.setImageOptions(options);

		User user = mTopic.getUser();

		mPortrait.setUrl(user.getProfileImageUrl());
		mPortrait.setActivity(ACTIVITY_TAG);
		mPortrait.show();
	}

	/**
	 * Portrait setup for a text-only topic: the same quarter-width circular avatar as the picture
	 * header, but with no cover image and no padding change.
	 */
	private void initTopicWordInfo() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mPortrait = (AsyncImageView) mTopicInfoView.findViewById(R.id.userphoto);
		LayoutParams params = mPortrait.getLayoutParams();
		params.width = display.getWidth() / 4;
		params.height = params.width;
		mPortrait.setLayoutParams(params);
		mPortrait.setImageProcessor(ImageProcessorFactory.getSuperPortraitProcessor(params.width / 2));
		mPortrait.setLayoutParams(params);
		ImageOptions options = new ImageOptions();
		options.setWidth(params.width);
		options.setHeight(params.height);
		options.setShape("circle");
		mPortrait.setImageOptions(options);

		User user = mTopic.getUser();

		mPortrait.setUrl(user.getProfileImageUrl());
		mPortrait.setActivity(ACTIVITY_TAG);
		mPortrait.show();
	}

	/**
	 * Builds the header and adapter from the current mTopic and mGroup, so it must run after the
	 * refresh task has stored group_info. The header layout depends on whether the topic has a
	 * page picture.
	 */
	private void init() {

		if (!TextUtils.isEmpty(mTopic.getPageUrl())) {
			mTopicInfoView = LayoutInflater.from(this).inflate(R.layout.topic_info_item_with_picture, null);
			initTopicInfo();
			initTopicPictureInfo();
		} else {
			mTopicInfoView = LayoutInflater.from(this).inflate(R.layout.topic_info_item, null);
			initTopicInfo();
			initTopicWordInfo();
		}
		
		// The whole reply bar is hidden unless the group's status is 1; stateChanged checks the
		// same status before any reply selection.
		if(mGroup.getStatus() != 1){
			findViewById(R.id.reply_parent).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.reply_parent).setVisibility(View.VISIBLE);
		}		
		
		// The header is added before setAdapter, and mBestReply is created only once the adapter
		// exists because DetailTopicReply is an inner class of the adapter.
		mListView.addHeaderView(mTopicInfoView);
		mAdapter = new TopicListAdapter(this, this, ACTIVITY_TAG);
		mListView.setAdapter(mAdapter);
		mBestReply = mAdapter.new DetailTopicReply();
	}

	/**
	 * Fills the header's text fields from mTopic and its author, and caches the label and
	 * best-reply pane for later updates.
	 */
	private void initTopicInfo() {

		User user = mTopic.getUser();
		TextView title = (TextView) mTopicInfoView.findViewById(R.id.title);
		title.setText(mTopic.getTitle());

		TextView descn = (TextView) mTopicInfoView.findViewById(R.id.descn);
		descn.setText(mTopic.getContent());

		TextView name = (TextView) mTopicInfoView.findViewById(R.id.username);
		name.setText(user.getNickname());

		TextView pubTime = (TextView) mTopicInfoView.findViewById(R.id.time);

		// Relative age of the topic. Under a minute gives the "just now" text; under an hour gives
		// whole minutes, e.g. 150,000 ms → 150000 / 60000 = 2; under a day gives whole hours.
		// Older topics use TimeUtil's calendar age in years, then months, then days.
		long now = System.currentTimeMillis();
		if (mTopic.getCreateTime() > 0) {
			long time = now - mTopic.getCreateTime();

			String timeValue = null;
			if (time >= 0) {

				if (time < 60 * 1000) {
					timeValue = "刚刚";
				} else if (time < 60 * 60 * 1000) {
					timeValue = (time / (60 * 1000)) + "分钟前";
				} else if (time < 24 * 60 * 60 * 1000) {
					timeValue = (time / (60 * 60 * 1000)) + "小时前";
				} else {
					Calendar that = Calendar.getInstance();
					that.setTimeInMillis(mTopic.getCreateTime());
					Calendar cnow = Calendar.getInstance();
					cnow.setTimeInMillis(System.currentTimeMillis());
					int[] values = TimeUtil.getNeturalAge(that, cnow);
					if (values[0] > 0) {
						timeValue = values[0] + "年前";
					} else if (values[1] > 0) {
						timeValue = values[1] + "个月前";
					} else {
						timeValue = values[2] + "天前";
					}
				}
			}
			// A negative difference means a creation time in the future and leaves timeValue null.
			// Such times are shown as an absolute date, without the year when it matches the
			// current year.
			if (timeValue == null) {
				Date date1 = new Date(now);
				Date date2 = new Date(mTopic.getCreateTime());
				String pattern = "";
				if (date1.getYear() == date2.getYear()) {
					pattern = "MM-dd HH:mm";
				} else {
					pattern = "yyyy-MM-dd HH:mm";
				}

				timeValue = new SimpleDateFormat(pattern).format(new Date(mTopic.getCreateTime()));
			}
			pubTime.setText(timeValue);
			pubTime.setVisibility(View.VISIBLE);
		} else {
			pubTime.setVisibility(View.GONE);
		}

		// Optional views are null-checked because only some header layouts contain them. User type
		// 1 shows the baby icon and name, and type 2 shows only the icon.
		View icon_Baby = mTopicInfoView.findViewById(R.id.icon_baby);
		if (icon_Baby != null) {
			icon_Baby.setVisibility((user != null && (user.getType() == 1 || user.getType() == 2)) ? View.VISIBLE
					: View.GONE);
		}

		TextView baby_name = (TextView) mTopicInfoView.findViewById(R.id.babyname);
		if (baby_name != null) {
			baby_name.setVisibility((user != null && user.getType() == 1) ? View.VISIBLE : View.GONE);
			baby_name.setText(user.getBabyName());
		}

		TextView age = (TextView) mTopicInfoView.findViewById(R.id.age);
		if (age != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
			// For type 1, the age shown is the child's age at posting time when a birthday exists
			// and is not after the post. Otherwise it falls back to the formatted post date, and
			// the label stays hidden when the post has no time.
			if (user.getType() == 1) {
				long date = mTopic.getCreateTime();
				if (date > 0l) {
					age.setVisibility(View.VISIBLE);
					long birthday = (user != null && user.getBirthday() != null) ? user.getBirthday().getDate() : 0l;
					if (birthday > 0 && birthday <= date) {
						age.setText(TimeUtil.formatAge(date, birthday));
					} else {
						age.setText(dateFormat.format(date));
					}
				}
			} else if (user.getType() == 2) {
				age.setVisibility(View.VISIBLE);
				long birthday = user.getBirthday().getDate();
				age.setText("宝宝将出生于：" + dateFormat.format(birthday));
			} else {
				age.setVisibility(View.GONE);
			}
		}

		ImageView urgentIcon = (ImageView) mTopicInfoView.findViewById(R.id.urgent_icon);
		// Topic type 1 shows the urgent icon; the same type is one of the conditions in
		// showSetBestBtn.
		if (mTopic.getType() == 1) {
			urgentIcon.setVisibility(View.VISIBLE);
		} else {
			urgentIcon.setVisibility(View.GONE);
		}

		mTopicInfoLabelView = (TextView) mTopicInfoView.findViewById(R.id.topic_info_label);
		mBestReplyParent = (ViewGroup) mTopicInfoView.findViewById(R.id.bestreply_pane);
	}

	/**
	 * Rebuilds the best-reply pane from mBestReply.reply. It removes the previous row first and
	 * hides its picture so the old image view stops loading, then inflates a row matching the
	 * content type: 1 text, 2 picture, 3 audio.
	 */
	private void initBestReplyView() {

		if (mBestReplyParent.getChildCount() > 0) {
			mBestReplyParent.removeAllViews();
			if (mBestPictureReply != null) {
				mBestPictureReply.hide();
			}

		}

		TopicReply reply = mBestReply.reply;
		int type = reply.getContentType();
		View convertView = null;
		switch (type) {
		case 1:
			convertView = getWordReplyView(mBestReply, convertView);
			break;
		case 2:
			convertView = getPictureReplyView(mBestReply, convertView);
			break;
		case 3:
			convertView = getAudioReplyView(mBestReply, convertView);
			break;

		}

		// The portrait frame is 1.5× the small portrait size while the image itself stays at that
		// size, e.g. 40 px gives a 60 px frame around a 40 px circle.
		View portrait_parent = convertView.findViewById(R.id.portrait_parent);
		int small_portrait = (int) getResources().getDimension(R.dimen.Portrait_Size_Small);
		LayoutParams params = portrait_parent.getLayoutParams();
		params.width = small_portrait * 3 / 2;
		params.height = params.width;
		portrait_parent.setLayoutParams(params);

		PortraitAsyncImageView portrait = (PortraitAsyncImageView) convertView.findViewById(R.id.portrait);
		portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		portrait.setActivity(ACTIVITY_TAG);
		portrait.setImageCacheLabel(ACTIVITY_TAG + "small_picture");
		new ImageOptions();
		ImageOptions options = new ImageOptions();
		options.setWidth(small_portrait);
		options.setHeight(small_portrait);
		options.setShape("circle");
		portrait.setImageOptions(options);

		params = portrait.getLayoutParams();
		params.width = small_portrait;
		params.height = small_portrait;
		portrait.setLayoutParams(params);

		User user = reply.getUser();

		portrait.setUrl(user.getProfileImageUrl());
		portrait.show();
		// AgeDateView gets the reply date, birthday and baby name for type 1 users, and fixed
		// labels for type 2 and for everyone else.
		AgeDateView age = (AgeDateView) convertView.findViewById(R.id.age);
		if (age != null) {
			if (user.getType() == 1) {
				age.setDate(reply.getCreateTime());
				age.setBirthday((user != null && user.getBirthday() != null) ? user.getBirthday().getDate() : 0l);
				age.setBabyName((user == null) ? "" : user.getBabyName());
			} else if (user.getType() == 2) {
				age.setDefaultText("怀孕中");
			} else {
				age.setDefaultText("无宝宝");
			}
		}

		// The portrait carries its User as tag so mPortraitClickListener can open the right
		// profile.
		portrait.hideNoRecycle();
		portrait.setUrl(user.getProfileImageUrl());
		portrait.show();
		portrait.setTag(user);
		portrait.setOnClickListener(mPortraitClickListener);

		// Same relative-time rules as the header, applied to the reply's creation time; a future
		// time falls back to the absolute date.
		long now = System.currentTimeMillis();
		long time = now - reply.getCreateTime();

		String timeValue = null;
		if (time >= 0) {

			if (time < 60 * 1000) {
				timeValue = "刚刚";
			} else if (time < 60 * 60 * 1000) {
				timeValue = (time / (60 * 1000)) + "分钟前";
			} else if (time < 24 * 60 * 60 * 1000) {
				timeValue = (time / (60 * 60 * 1000)) + "小时前";
			} else {
				Calendar that = Calendar.getInstance();
				that.setTimeInMillis(reply.getCreateTime());
				Calendar cnow = Calendar.getInstance();
				cnow.setTimeInMillis(System.currentTimeMillis());
				int[] values = TimeUtil.getNeturalAge(that, cnow);
				if (values[0] > 0) {
					timeValue = values[0] + "年前";
				} else if (values[1] > 0) {
					timeValue = values[1] + "个月前";
				} else {
					timeValue = values[2] + "天前";
				}
			}
		}
		if (timeValue == null) {
			Date date1 = new Date(now);
			Date date2 = new Date(reply.getCreateTime());
			String pattern = "";
			if (date1.getYear() == date2.getYear()) {
				pattern = "MM-dd HH:mm";
			} else {
				pattern = "yyyy-MM-dd HH:mm";
			}

			timeValue = new SimpleDateFormat(pattern).format(new Date(reply.getCreateTime()));
		}
		((TextView) convertView.findViewById(R.id.time)).setText(timeValue);

		// The state icon carries mBestReply as tag so a tap routes through stateChanged like a
		// list row.
		setBestReplyStateIcon(convertView);

		TextView floor = (TextView) convertView.findViewById(R.id.floor);
		// Floors are shown as the number followed by "F", e.g. 12 → "12F".
		floor.setText(reply.getFloor() + "F");
		TextView replytouser = (TextView) convertView.findViewById(R.id.replytouser);

		// The "reply to" line is shown only when the reply names a target user.
		if (!TextUtils.isEmpty(reply.getReplyToUser())) {
			replytouser.setVisibility(View.VISIBLE);
			replytouser.setText("回复给：" + reply.getReplyToUser());
		} else {
			replytouser.setVisibility(View.GONE);
		}
		mBestReplyParent.addView(convertView);
		mBestReplyParent.setVisibility(View.VISIBLE);
	}

	/**
	 * Enter is consumed on key-down so it does not reach the text box as a newline; the matching
	 * key-up sends the text reply.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			result = true;
			replyWord();
		} else {
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	/**
	 * Both pull directions load from the saved cursor, so a pull continues after the last loaded
	 * reply unless the cursor is still 0.
	 */
	@Override
	public void onRefresh(boolean isUp) {
		// do refresh task
		new RefreshTopicRepliesTask(mLastReplyId).execute();
	}

	/**
	 * Called with the chosen picture. It converts the content Uri to a file path, lets setPicture
	 * shrink and rotate it into a temp file, then reloads the thumbnail from the resulting path.
	 */
	@Override
	protected void onGetPicture(Uri uri) {
		mAddPicViewParent.setVisibility(View.VISIBLE);
		mBtnAddPic.setVisibility(View.GONE);

		mPictureUri = SysUtil.getRealPathFromURI(this.getContentResolver(), uri);
		setPicture(mPictureUri);
		mPicture.hide();
		mPicture.setUrl(mPictureUri);
		mPicture.show();
	}

	/**
	 * Reduces a picture to at most 614400 pixels while keeping its aspect ratio, bakes in the EXIF
	 * rotation and saves it to a temp file. It also sizes the thumbnail to 66 px width
	 * equivalents. On any decode or save failure mPictureUri keeps the path it was given.
	 */
	@Override
	protected void setPicture(String pictureUri) {

		int orientation = ImageUtil.getExifOrientation(pictureUri);
		Bitmap image = null;
		int width = 0, height = 0;

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// First pass decodes bounds only, to learn the full size without allocating pixels.
			opts.inJustDecodeBounds = true;
			opts.inSampleSize = 1;

			BitmapFactory.decodeFile(pictureUri, opts);
			width = opts.outWidth;
			height = opts.outHeight;

			final int MAX_IMAGE_SIZE = 614400;
			// Target size keeps the ratio with w × h ≈ 614400. For 4000×3000, proportion is 0.75,
			// w = √(614400/0.75) ≈ 905.1 and h ≈ 678.8. The sample factors are 4000/905 → 4 and
			// 3000/678 → 4, so inSampleSize is 4, the file decodes at 1000×750, and the targets
			// round to 905×679.
			if (width * height > MAX_IMAGE_SIZE) {
				double proportion = (double) height / (double) width;
				double w = Math.sqrt(MAX_IMAGE_SIZE / proportion);
				double h = w * proportion;
				int x = Math.max((int) (width / w), 1);
				int y = Math.max((int) (height / h), 1);

				// inSampleSize only reduces by whole steps, so the decoded bitmap is usually still
				// larger than the target and is scaled exactly below.
				opts.inSampleSize = Math.min(x, y);

				width = (int) (0.5 + w);
				height = (int) (0.5 + h);
			}
			opts.inJustDecodeBounds = false;

			image = ImageFactory.decodeFile(pictureUri, opts, "Publish.getPicture");
		} catch (Throwable e) {
		}

		if (image != null) {
			try {
				if (image.getWidth() != width || image.getHeight() != height) {
					Bitmap scaledImage = Bitmap.createScaledBitmap(image, width, height, true);
					// createScaledBitmap may return the same object, so the source is recycled
					// only when a new bitmap was made.
					if (image != scaledImage) {
						ImageFactory.recycle(image);
					}

					image = scaledImage;
				}

				String tempFilePath = null;
				try {
					tempFilePath = SysUtil.createTempFile("publish_pic");
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (tempFilePath != null) {
					ImageUtil.saveImage(image, tempFilePath);

					// Only the three quarter-turn orientations are redrawn; any other value leaves
					// the saved image as is.
					if (orientation == 90 || orientation == 180 || orientation == 270) {
						int w, h;
						if (orientation == 90 || orientation == 270) {
							w = height;
							h = width;
						} else {
							w = width;
							h = height;
						}

						// The canvas gets swapped sides for 90/270. The translate centres the
						// image in it and the rotation turns it about the canvas centre. For
						// 905×679 at 90°, the canvas is 679×905, the offset is (−113, 113) and the
						// pivot is (339.5, 452.5), so the rotated picture fills the canvas.
						float dx = w / 2f;
						float dy = h / 2f;
						Matrix matrix = new Matrix();
						matrix.setTranslate((w - width) / 2f, (h - height) / 2f);
						matrix.postRotate(orientation, dx, dy);

						try {
							Bitmap rotateImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(rotateImage);
							canvas.drawBitmap(image, matrix, null);

							image.recycle();
							ImageUtil.saveImage(rotateImage, tempFilePath);
						} catch (Throwable e) {
						}
					}

					// From here on the reply uses the processed temp file instead of the picked
					// file.
					pictureUri = tempFilePath;
				}

				if (image != null) {
					ImageFactory.recycle(image);
				}
			} catch (Throwable e) {
			}
		}

		mPictureUri = pictureUri;

		// Thumbnail height is the image height scaled to a 66-unit width, e.g. 905×679 → scale
		// 13.71, height 679/13.71 + 0.5 → 50, with a floor of 48.
		float scale = ((orientation == 90 || orientation == 270) ? height : width) / 66f;
		height = (int) (((orientation == 90 || orientation == 270) ? width : height) / scale + 0.5f);
		LayoutParams params = mPicture.getLayoutParams();
		if (height < 48) {
			height = 48;
		}
		params.height = height;
		mPicture.setLayoutParams(params);
		mPicture.setUrl(mPictureUri);
	}

	/**
	 * Handles every click in the screen and in the reply menu dialog; that dialog's buttons act on
	 * mCurDReply.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_menu:
			showPubView();
			break;
		case R.id.btn_delete:
			// The menu is closed right after the delete request starts; the task itself finishes
			// the activity on success.
			new DelTopicTask().execute();
			showPubView();
			break;
		// Clears every reply-to selection at once: the user list, the bar and the adapter's
		// selection flags.
		case R.id.close_reply_to:
			mReplyToUsers.removeAllElements();
			mReplyToViewParent.setVisibility(View.GONE);
			mAdapter.resetState();
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.reply_word:
			showKeyboard();
			mGetPictureView.setVisibility(View.GONE);
			mReplyAudio.setVisibility(View.VISIBLE);
			mReplyWord.setVisibility(View.GONE);
			mReplyEditParent.setVisibility(View.VISIBLE);
			mReplyEdit.setSingleLine(false);
			mReplyEdit.setMaxLines(3);
			mReplyButton.setVisibility(View.GONE);
			mReplyEdit.requestFocus();
			break;
		// Switching to audio mode drops any typed text and shows the hold-to-record button instead
		// of the edit box.
		case R.id.reply_audio:
			hideKeyboard();
			mGetPictureView.setVisibility(View.GONE);
			mReplyAudio.setVisibility(View.GONE);
			mReplyWord.setVisibility(View.VISIBLE);
			mReplyEdit.setSingleLine(true);
			mReplyEdit.setText("");
			mReplyEditParent.setVisibility(View.GONE);
			mReplyButton.setVisibility(View.VISIBLE);
			break;
		case R.id.btnSend:
			replyWord();
			break;
		case R.id.addpic:
			hideKeyboard();
			mGetPictureView.setVisibility(View.VISIBLE);
			break;
		// Tapping the attached picture removes it and restores the add button; success also
		// triggers this path to clear a sent picture.
		case R.id.addpicture_parent:
			mPicture.hide();
			mPicture.setUrl(null);
			mPictureUri = null;
			mAddPicViewParent.setVisibility(View.GONE);
			mBtnAddPic.setVisibility(View.VISIBLE);
			break;
		case R.id.btnCamera:
		case R.id.btnGallery:
			// The same handler serves both buttons; the boolean picks gallery over camera.
			getPicture(v.getId() == R.id.btnGallery);
			mGetPictureView.setVisibility(View.GONE);
			break;
		case R.id.btn_report:
			new TopicCmplTask(mTopic).execute();
			showPubView();
			break;
		case R.id.btn_favorite:
			new FavoriteTopicTask(mTopic).execute();
			showPubView();
			break;
		// Replying from the menu toggles mCurDReply into or out of the reply-to list.
		case R.id.btnReply:
			doReply();
			if (mReplyMenuDialog != null) {
				mReplyMenuDialog.dismiss();
			}
			break;
		// For the menu's delete button, the reply is marked and a confirmation dialog is shown.
		// Cancelling restores the previous flag and refreshes the list.
		case R.id.btnDelete:
			final boolean wasSelected = mCurDReply.selected;
			mCurDReply.selected = true;
			
			if (mCurDReply.selected) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("你确定要删除评论吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new DelReplyTask(mCurDReply).execute();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mCurDReply.selected = wasSelected;
						mAdapter.notifyDataSetChanged();
					}
				});
				builder.create().show();
			}
			// Keeps the best-reply pane's icon in step, since that pane is not drawn by the
			// adapter.
			if (isBestReply(mCurDReply)) {
				setBestReplyStateIcon(mBestReplyParent);
			}
			if (mReplyMenuDialog != null) {
				mReplyMenuDialog.dismiss();
			}
			break;
		// Best-reply request for mCurDReply; the task rebuilds the pane on success.
		case R.id.btnBest:
			new SetToBestTask(mCurDReply).execute();
			mReplyMenuDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a text reply when there is text, a picture, or both. The audio path is null and the
	 * duration 0, and the currently selected reply-to users are included.
	 */
	private void replyWord() {
		String content = mReplyEdit.getText().toString();
		if (!TextUtils.isEmpty(content) || !TextUtils.isEmpty(mPictureUri)) {
			mReplyEdit.setSingleLine(true);
			new TopicReplyTask(mTopic, this, content, null, mPictureUri, 0, getReplyUserIds(), mLastFloor).execute();
		}
	}

	/**
	 * Duration is whole seconds rounded down with a minimum of 1, e.g. 2500 ms → 2 and 400 ms → 0
	 * → 1.
	 */
	private void replyAudio() {
		int duration = (int) ((mEndTime - mStartTime) / 1000);
		if (duration == 0) {
			duration = 1;
		}

		new TopicReplyTask(mTopic, this, null, mRecordFilePath, null, duration, getReplyUserIds(), mLastFloor)
				.execute();
	}

	private void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(mReplyEdit.getWindowToken(), 0);
	}

	private void showKeyboard() {
		inputMethodManager.showSoftInput(mReplyEdit, 0);
	}

	/**
	 * Hold-to-record: press starts a recording and notes the start time. Release, cancel or an
	 * outside touch stops it, notes the end time and sends it at once as an audio reply. Returns
	 * false so the button still handles the touch itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mReplyButton.setText("松开结束录音");
			mRecordFilePath = MediaUtil.getInstance().record();
			mMicroPhoneParent.setVisibility(View.VISIBLE);
			mStartTime = System.currentTimeMillis();
		} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			MediaUtil.getInstance().releaseRecord();
			mReplyButton.setText("按下开始录音");
			mMicroPhoneParent.setVisibility(View.GONE);
			mEndTime = System.currentTimeMillis();
			replyAudio();
		}
		return false;
	}

	/**
	 * Pairs a reply-to user with the number of that user's replies currently selected, so
	 * deselecting one of several keeps the user in the list.
	 */
	public class UserCount {
		User user;
		int count;

	}

	/**
	 * Joins the reply-to user ids with commas and strips the trailing one, e.g. ids 12 and 34 →
	 * "12,34". An empty list gives "".
	 */
	private String getReplyUserIds() {
		String userids = "";
		for (UserCount ucount : mReplyToUsers) {
			userids += ucount.user.getId() + ",";

		}

		if (userids.length() > 0) {
			userids = userids.substring(0, userids.length() - 1);
		}

		return userids;
	}

	/**
	 * Called when a reply's state icon is tapped, from the adapter or the best-reply pane, and
	 * does nothing unless the group's status is 1. Own replies toggle into a delete confirmation.
	 * For others' replies, a user who may set the best reply or has group user type 1 gets the
	 * reply menu, and everyone else toggles reply-to directly.
	 */
	@Override
	public void stateChanged(final DetailTopicReply dReply) {
		if (mGroup.getStatus() == 1) {
			TopicReply reply = dReply.reply;
			int size = mReplyToUsers.size();
			reply.setNeedtorefresh(true);
			boolean isself = reply.getUser().getId() == WuliApplication.getInstance().getCurrentUser().getId();
			if (isself) {
				dReply.selected = !dReply.selected ? true : false;

				if (dReply.selected) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("你确定要删除评论吗？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new DelReplyTask(dReply).execute();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							dReply.selected = false;
							mAdapter.notifyDataSetChanged();
						}
					});
					builder.create().show();
				}
			} else {
				boolean ismaster = showSetBestBtn() || mGroup.getUserType() == 1;

				// Stored before either branch because the menu buttons and doReply both read
				// mCurDReply.
				mCurDReply = dReply;

				if (ismaster) {
					showReplyMenuDialog(ismaster);
				} else {
					doReply();
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called by TopicReplyTask when a post succeeds. It advances the floor and reply count, adds
	 * the reply to the adapter and resets the input and recording state. It clears all reply-to
	 * selections, scrolls to the last row, and drops an attached picture.
	 */
	@Override
	public void success(TopicReply reply) {
		mLastFloor++;
		mTopic.setReplyCount(mTopic.getReplyCount() + 1);
		mTopicInfoLabelView.setText("回帖：" + mTopic.getReplyCount() + "\t\t页" + mCurrentPage + " / " + mTotalPage);
		mAdapter.insertTopicReply(reply);
		mReplyEdit.setText("");
		mStartTime = 0l;
		mEndTime = 0l;
		mRecordFilePath = null;
		if (mReplyToUsers.size() > 0) {
			mReplyToUsers.removeAllElements();
			mReplyToViewParent.setVisibility(View.GONE);
			mAdapter.resetState();
		}
		mAdapter.notifyDataSetChanged();
		// Selects the last adapter position so the new reply is in view.
		mListView.setSelection(mAdapter.getCount() - 1);

		if (!TextUtils.isEmpty(mPictureUri)) {
			onClick(findViewById(R.id.addpicture_parent));
		}
	}

	@Override
	public void failed() {
		// Do nothing
	}

	/**
	 * Toggles the top menu. Opening shows it then slides it in. Closing slides it out and hides it
	 * only when the animation ends, since hiding first would cut the animation off. The arrow's
	 * running animation is cleared first so the new rotation starts cleanly.
	 */
	private void showPubView() {
		mArrowView.clearAnimation();
		if (mPubView.isShown()) {
			Animation animOut = AnimationUtils.loadAnimation(this, R.anim.top_out);

			animOut.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mPubView.setVisibility(View.GONE);
				}
			});

			mPubView.startAnimation(animOut);
			mArrowView.startAnimation(mAntiRoateAnim);
		} else {
			mPubView.setVisibility(View.VISIBLE);
			Animation animIn = AnimationUtils.loadAnimation(this, R.anim.top_in);
			mPubView.startAnimation(animIn);
			mArrowView.startAnimation(mRoateAnim);
		}
	}

	/**
	 * The menu dialog is built once and reused. Its buttons route to this activity's onClick, and
	 * it is half the screen wide with a dimmed background. Button visibility is recomputed on
	 * every show because the best reply and the group data can change between calls.
	 */
	private void showReplyMenuDialog(boolean ismaster) {

		Dialog dialog = null;
		if (mReplyMenuDialog == null) {
			mReplyMenuDialog = new Dialog(this, R.style.dialog);

			View content = LayoutInflater.from(this).inflate(R.layout.topic_reply_menu_dialog_layout, null);
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			content.findViewById(R.id.btnReply).setOnClickListener(this);
			content.findViewById(R.id.btnDelete).setOnClickListener(this);
			content.findViewById(R.id.btnBest).setOnClickListener(this);

			mReplyMenuDialog.setContentView(content);
			Window window = mReplyMenuDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.alpha = 0.97F;
			lp.dimAmount = 0.5F;
			lp.width = display.getWidth() / 2;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mReplyMenuDialog.setCanceledOnTouchOutside(true);
		}

		// The best button appears only while showSetBestBtn holds, i.e. for the topic author on a
		// type-1 topic with no best reply yet.
		if (showSetBestBtn()) {
			mReplyMenuDialog.findViewById(R.id.btnBest).setVisibility(View.VISIBLE);
		} else {
			mReplyMenuDialog.findViewById(R.id.btnBest).setVisibility(View.GONE);
		}

		if (isMaster()) {
			mReplyMenuDialog.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
		}else{
			mReplyMenuDialog.findViewById(R.id.btnDelete).setVisibility(View.GONE);
		}

		dialog = mReplyMenuDialog;

		dialog.show();
	}

	/**
	 * Inflates a fresh best-reply text row and fills it from REPLY_TEXT_FORMAT; the passed
	 * convertView is never reused.
	 */
	private View getWordReplyView(DetailTopicReply dReply, View convertView) {

		convertView = LayoutInflater.from(this).inflate(R.layout.topic_best_reply_word, null);
		TopicReply reply = dReply.reply;

		TextView content = (TextView) convertView.findViewById(R.id.content);

		String s = null;
		User user = reply.getUser();
		if (user == null) {
			s = "";
		} else {
			s = user.getNickname();
		}

		String txtstr = String.format(REPLY_TEXT_FORMAT, s == null ? "" : TextUtils.htmlEncode(s), reply.getContent());
		Spanned spt = Html.fromHtml(txtstr);
		content.setText(spt);
		return convertView;
	}

	/**
	 * Inflates a best-reply picture row whose image is a square, the screen width less twice the
	 * record_state_icon_width dimension. The image view is stored in mBestPictureReply so a later
	 * rebuild or delete can hide it.
	 */
	private View getPictureReplyView(DetailTopicReply dReply, View convertView) {

		TopicReply reply = dReply.reply;
		convertView = LayoutInflater.from(this).inflate(R.layout.topic_best_reply_picture, null);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int padding = (int) getResources().getDimension(R.dimen.record_state_icon_width);

		AsyncImageView picture = (AsyncImageView) convertView.findViewById(R.id.picture);
		LayoutParams params = picture.getLayoutParams();
		params.width = display.getWidth() - padding * 2;
		params.height = params.width;
		picture.setLayoutParams(params);

		ImageOptions options = new ImageOptions();
		options.setWidth(params.width);
		options.setHeight(params.height);
		options.setShape("rect");
		picture.setImageOptions(options);

		picture.setImageProcessor(ImageProcessorFactory.getPictureImageProcessor(params.width, params.height, 0));
		picture.setActivity(ACTIVITY_TAG);
		// The big-picture cache label is set only when ImageCache allows caching large pictures.
		if (ImageCache.mCanCacheBigPicture) {
			picture.setImageCacheLabel(ACTIVITY_TAG + "big_picture");
		}

		TextView content = (TextView) convertView.findViewById(R.id.content);

		String s = null;
		User user = reply.getUser();
		if (user == null) {
			s = "";
		} else {
			s = user.getNickname();
		}

		String txtstr = String.format(REPLY_TEXT_FORMAT, s == null ? "" : TextUtils.htmlEncode(s), reply.getContent());
		Spanned spt = Html.fromHtml(txtstr);
		content.setText(spt);

		picture.setUrl(reply.getPictureUrl());
		picture.show();

		mBestPictureReply = picture;
		return convertView;
	}

	/**
	 * Inflates a best-reply audio row stretched to screen width. The player gets the reply's
	 * duration and its content string as the clip reference, plus three frames for the playing
	 * animation.
	 */
	private View getAudioReplyView(DetailTopicReply dReply, View convertView) {

		TopicReply reply = dReply.reply;
		convertView = LayoutInflater.from(this).inflate(R.layout.topic_best_reply_audio, null);
		View reply_pane = convertView.findViewById(R.id.reply_pane);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		LayoutParams params = new LayoutParams(display.getWidth(), LayoutParams.WRAP_CONTENT);
		reply_pane.setLayoutParams(params);

		String s = null;
		User user = reply.getUser();
		if (user == null) {
			s = "";
		} else {
			s = user.getNickname();
		}

		s = (s == null) ? "" : s;
		TextView username = (TextView) convertView.findViewById(R.id.username);
		username.setText(s + " : ");
		PlayerBtnView playerBtn = (PlayerBtnView) convertView.findViewById(R.id.playerbtn);
		playerBtn.init("activity", reply.getDuration(), reply.getContent(), new int[] { R.drawable.audio_1,
				R.drawable.audio_2, R.drawable.audio_3 }, new PlayerBtnView.UpdateListener() {
			@Override
			public void updatePlayTime(int playtime) {

			}

			@Override
			public void updatePlayedTimes() {

			}

			@Override
			public void playrecord() {

			}
		});
		return convertView;
	}

	/**
	 * Compares by identity with the single mBestReply holder, and is false while no best reply is
	 * set.
	 */
	private boolean isBestReply(DetailTopicReply dReply) {
		return mBestReply.reply != null && mBestReply == dReply;
	}

	/**
	 * Toggles mCurDReply's selection and updates its author's count in mReplyToUsers. Selecting
	 * adds the author or increments the count; deselecting decrements it and removes the author at
	 * 0. The bar text is rebuilt only when the number of distinct users changed. For example,
	 * selecting a second reply by the same author raises the count to 2 and leaves the bar as it
	 * is.
	 */
	private void doReply() {
		mCurDReply.selected = !mCurDReply.selected;
		int size = mReplyToUsers.size();
		User user = mCurDReply.reply.getUser();

		UserCount ucount = new UserCount();
		ucount.user = user;

		int pos = mReplyToUsers.indexOf(ucount);
		if (pos > -1) {
			int count = mReplyToUsers.get(pos).count;
			if (mCurDReply.selected) {
				mReplyToUsers.get(pos).count = count + 1;
			} else {
				mReplyToUsers.get(pos).count = count - 1;
				if (mReplyToUsers.get(pos).count == 0) {
					mReplyToUsers.remove(pos);
				}
			}
		} else if (mCurDReply.selected) {
			ucount.count = 1;
			mReplyToUsers.add(ucount);
		}

		// Bar visibility follows the list: shown when it has users and hidden when it becomes
		// empty.
		if (size != mReplyToUsers.size()) {
			if (mReplyToUsers.size() > 0) {
				if (!mReplyToViewParent.isShown()) {
					mReplyToViewParent.setVisibility(View.VISIBLE);
				}
			} else {
				if (mReplyToViewParent.isShown()) {
					mReplyToViewParent.setVisibility(View.GONE);
				}
			}
			String username = "";
			for (UserCount uc : mReplyToUsers) {
				username += TextUtils.htmlEncode(uc.user.getNickname()) + ",";
			}
			if (username.length() > 0) {
				username = username.substring(0, username.length() - 1);
			}
			String txtstr = String.format(TEXT_FORMAT, username);
			Spanned spt = Html.fromHtml(txtstr);
			mReplyToView.setText(spt);
		}
		if (isBestReply(mCurDReply)) {
			setBestReplyStateIcon(mBestReplyParent);
		}
	}

	/**
	 * Draws the state icon for the best reply, for whichever view contains it. Own replies get the
	 * delete icon and others the reply-to icon, each in a selected or plain form from
	 * mBestReply.selected.
	 */
	private void setBestReplyStateIcon(View contentView) {

		ImageView state = (ImageView) contentView.findViewById(R.id.state_icon);
		state.setOnClickListener(mStateIconClickListener);
		state.setTag(mBestReply);
		state.setVisibility(View.VISIBLE);
		User user = mBestReply.reply.getUser();
		boolean isSelf = WuliApplication.getInstance().getCurrentUser().getId() == user.getId();
		if (isSelf) {
			state.setImageResource(R.drawable.del_reply);
			if (mBestReply.selected) {
				state.setImageResource(R.drawable.del_reply_);
			} else {
				state.setImageResource(R.drawable.del_reply);
			}
		} else {
			if (mBestReply.selected) {
				state.setImageResource(R.drawable.reply_to_);
			} else {
				state.setImageResource(R.drawable.reply_to);
			}
		}
	}

	/**
	 * Deletes the whole topic on the server behind a progress dialog. On success it shows the
	 * credit change and message, tells the topic dispatcher the topic is gone and closes the
	 * screen.
	 */
	public class DelTopicTask extends AsyncTask<Void, Void, NetworkResult> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			if (progress == null) {
				progress = new ProgressDialog(TopicDetailActivity.this);
			}
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().grouptopicdel(userid, mTopic.getGroupId(), mTopic.getTopicId(), null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			if ("0".equals(result.getCode())) {
				WuliApplication.getInstance().showLollipop(result.getCreditChange());
				SysUtil.alert(TopicDetailActivity.this, result.getMessage());
				TopicEventDispatch.getInstance().removeTopic(mTopic);
				finish();
			} else {

				// Errors are shown only while the activity is not paused.
				if (!isPaused()) {
					if ("1".equals(result.getCode())) {
						SysUtil.alert(TopicDetailActivity.this, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(TopicDetailActivity.this, (result.getMessage() == null) ? "" : result
								.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Deletes one reply. The credit change is shown whatever the result code. On success the best
	 * reply only clears its pane, while a list reply also lowers the count and leaves the adapter.
	 */
	public class DelReplyTask extends AsyncTask<Void, Void, NetworkResult> {
		ProgressDialog progress;
		TopicListAdapter.DetailTopicReply dReply;

		public DelReplyTask(DetailTopicReply dReply) {
			this.dReply = dReply;
		}

		@Override
		protected void onPreExecute() {
			if (progress == null) {
				progress = new ProgressDialog(TopicDetailActivity.this);
			}
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().groupreplydel(userid, mTopic.getGroupId(), mTopic.getTopicId(),
					dReply.reply.getReplyId(), null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			int credit_change = result.getCreditChange();
			WuliApplication.getInstance().showLollipop(credit_change);
			if ("0".equals(result.getCode())) {
				SysUtil.alert(TopicDetailActivity.this, result.getMessage());
				// Identity check: the best reply pane holds the same DetailTopicReply object that
				// was passed in when the delete came from that pane.
				if (mBestReply == dReply) {
					if (mBestReplyParent.getChildCount() > 0) {
						mBestReplyParent.removeAllViews();
						if (mBestPictureReply != null) {
							mBestPictureReply.hide();
							mBestPictureReply = null;
						}
					}
					mBestReply.reply = null;
				} else {
					mTopic.setReplyCount(mTopic.getReplyCount() - 1);
					mTopicInfoLabelView.setText("回帖：" + mTopic.getReplyCount() + "\t\t页" + mCurrentPage + " / "
							+ mTotalPage);
					mAdapter.deleteTopicReply(dReply.reply);
					mAdapter.notifyDataSetChanged();
				}
			} else {

				if (!isPaused()) {
					if ("1".equals(result.getCode())) {
						SysUtil.alert(TopicDetailActivity.this, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(TopicDetailActivity.this, (result.getMessage() == null) ? "" : result
								.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Marks a reply as best on the server and, on success, copies it into mBestReply and rebuilds
	 * the pane. For code "1" the server message is preferred and the network text is only a
	 * fallback.
	 */
	public class SetToBestTask extends AsyncTask<Void, Void, NetworkResult> {
		ProgressDialog progress;
		TopicListAdapter.DetailTopicReply dReply;

		public SetToBestTask(DetailTopicReply dReply) {
			this.dReply = dReply;
		}

		@Override
		protected void onPreExecute() {
			if (progress == null) {
				progress = new ProgressDialog(TopicDetailActivity.this);
			}
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().groupreplyop(userid, mTopic.getGroupId(), mTopic.getTopicId(),
					dReply.reply.getReplyId(), null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			if ("0".equals(result.getCode())) {
				SysUtil.alert(TopicDetailActivity.this, result.getMessage());
				mBestReply.reply = dReply.reply;
				initBestReplyView();
			} else {
				if (!isPaused()) {
					if ("1".equals(result.getCode())) {
						String message = result.getMessage();
						if(TextUtils.isEmpty(message)){
							message = "网断了，和宝贝玩一会儿再来";
						}
						SysUtil.alert(TopicDetailActivity.this, message);
					} else {
						SysUtil.alert(TopicDetailActivity.this, (result.getMessage() == null) ? "" : result
								.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Loads one page of replies starting after cursor and applies every part of the parsed answer
	 * in order. Group info must be stored before topic_info, because init() reads mGroup. init()
	 * must run before the label, best reply and list are touched, since it creates the header
	 * views, adapter and mBestReply.
	 */
	private class RefreshTopicRepliesTask extends AsyncTask<Void, Void, NetworkResult> {

		private long cursor = 0;

		public RefreshTopicRepliesTask(long cursor) {
			this.cursor = cursor;
		}

		@Override
		protected void onPreExecute() {
			// Do nothing;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {

			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().groupreplys(userid, mTopic.getGroupId(), mTopic.getTopicId(), cursor,
					null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				if ("0".equals(result.getCode())) {

					// DataParser returns the page as a keyed table; each key is optional and is
					// applied only when present.
					Hashtable<String, Object> hash = DataParser.parserTopicReplies((JSONObject) result.getData());

					boolean isFinal = false;

					if (hash.containsKey("isFinal")) {
						// isFinal is 1 on the last page; it turns off further loading and adds the
						// footer row.
						isFinal = (Integer) hash.get("isFinal") == 1;
					}

					if (hash.containsKey("last_reply_id")) {
						// The next refresh continues from this id.
						mLastReplyId = (Long) hash.get("last_reply_id");
					}

					if (hash.containsKey("group_info")) {
						mGroup = (Group) hash.get("group_info");
						
						// Group user type 1 brings back the menu's delete button that onCreate may
						// have hidden.
						if(mGroup.getUserType() == 1){
							mPubView.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
						}
					}

					if (hash.containsKey("current_page")) {
						mCurrentPage = (Integer) hash.get("current_page");
					}

					if (hash.containsKey("total_page")) {
						mTotalPage = (Integer) hash.get("total_page");
					}

					if (hash.containsKey("topic_info")) {
						mTopic = (Topic) hash.get("topic_info");
						if (mAdapter == null) {
							init();
						}
					}

					mTopicInfoLabelView.setText("回帖：" + mTopic.getReplyCount() + "\t\t页" + mCurrentPage + " / "
							+ mTotalPage);

					if (hash.containsKey("best_reply")) {
						mBestReply.reply = (TopicReply) hash.get("best_reply");
						initBestReplyView();
					}

					if (hash.containsKey("last_floor")) {
						mLastFloor = (Integer) hash.get("last_floor");
					}

					mListView.setHasMore(!isFinal);

					if (hash.containsKey("reply_list")) {
						List<TopicReply> replys = (List<TopicReply>) hash.get("reply_list");
						// A zero cursor means a fresh first page, so earlier rows are dropped
						// before adding.
						if (cursor == 0) {
							mAdapter.clear();
						}

						mAdapter.addTopicReplies(replys);

						if (mListView.getAdapter() == null) {
							mListView.setAdapter(mAdapter);
						}
						if (isFinal) {
							mListView.setFooter(mLastRecordItem);
							mLastRecordItem.setSplitVisibility(View.GONE);
						}
						mAdapter.notifyDataSetChanged();
					}
				} else {

					if (!isPaused()) {
						if ("1".equals(result.getCode())) {
							SysUtil.alert(TopicDetailActivity.this, "网断了，和宝贝玩一会儿再来");
						} else {
							SysUtil.alert(TopicDetailActivity.this, (result.getMessage() == null) ? "" : result
									.getMessage());
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// The pull indicator closes whatever the answer, also on a failed request.
				mListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Opens the tapped portrait's user, taken from the view tag. The logged-in user's own entry
	 * and friends go to switchActivity(3) with the "user" extra, and others go to
	 * switchActivity(26) with "friend". Without a logged-in user only a notice dialog is shown.
	 */
	OnClickListener mPortraitClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean hasLogin = (WuliApplication.getInstance().getCurrentUser() != null) ? true : false;

			User user = (User) v.getTag();
			if (hasLogin) {
				User my = WuliApplication.getInstance().getCurrentUser();
				if (my.getId() == user.getId()
						|| WuliApplication.getInstance().getCurrentUser().isFriend(user.getId())) {
					Intent intent = WuliApplication.getInstance().switchActivity(3);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("user", user);
					intent.putExtras(mBundle);
					// Started from WuliApplication.mActivateActivity rather than this activity,
					// with a slide-in transition.
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);

				} else {
					Intent intent = WuliApplication.getInstance().switchActivity(26);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("friend", user);
					intent.putExtras(mBundle);
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
				}

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(TopicDetailActivity.this);
				builder.setMessage(getResources().getString(R.string.login_notice1));
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	};

	/**
	 * Tap handler for the best-reply pane's state icon, whose tag is the DetailTopicReply. It runs
	 * the same stateChanged path as a list row, then redraws the icon from mBestReply.selected.
	 */
	private OnClickListener mStateIconClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DetailTopicReply dReply = (DetailTopicReply) v.getTag();
			stateChanged(dReply);
			ImageView state = (ImageView) v;
			state.setVisibility(View.VISIBLE);

			boolean isSelf = WuliApplication.getInstance().getCurrentUser().getId() == dReply.reply.getUser().getId();

			if (isSelf) {
				state.setImageResource(R.drawable.del_reply);
				if (mBestReply.selected) {
					state.setImageResource(R.drawable.del_reply_);
				} else {
					state.setImageResource(R.drawable.del_reply);
				}
			} else {
				if (mBestReply.selected) {
					state.setImageResource(R.drawable.reply_to_);
				} else {
					state.setImageResource(R.drawable.reply_to);
				}
			}
		}
	};

	@Override
	public void onRemove(Topic topic) {

	}

	@Override
	public void onPublish(Topic topic) {

	}

	/**
	 * Refreshes the favourite label from mTopic's current favourite flag whenever any topic change
	 * is dispatched.
	 */
	@Override
	public void onChanged(Topic topic) {
		TextView label = (TextView) findViewById(R.id.topic_favorite_label);

		if (mTopic.isFavorite()) {
			label.setText("取消收藏");
		} else {
			label.setText("收藏");
		}
	}

	/**
	 * True only for the topic author, on a type-1 topic, while no best reply is set.
	 */
	private boolean showSetBestBtn() {
		return mTopic.getUser().getId() == WuliApplication.getInstance().getCurrentUser().getId()
				&& mTopic.getType() == 1 && (mBestReply == null || mBestReply.reply == null);
	}
	
	/**
	 * Reads group user type 1 from the last loaded group; it decides whether the reply menu shows
	 * its delete button.
	 */
	private boolean isMaster(){
		return mGroup.getUserType() == 1;
	}

}
