/*
 * Screen for composing a text or photo record. The user types up to 140 characters, may pick a
 * picture, a date, one of six tags and an audience, and can toggle Sina Weibo and QZone sharing.
 * onCreate wires the views, reads a picture path, an activity id and a Milestone from the intent
 * extras, and loads the stored sharing preferences. An audience tap slides a cursor; when that
 * slide ends, the label updates and the specified-friends choice opens the friend picker, whose
 * result, like the OAuth results, arrives in onActivityResult. Tapping next runs publish, which
 * validates the input and queues a PublishTaskBean on mAsyncTask before the screen closes.
 */
package com.dorsarix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.Config;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TextUtils;
import com.dorsarix.widget.AgeDateView;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.DatePicker;
import com.dorsarix.widget.DatePickerDialog;

import java.util.Date;

public class WordPublishActivity extends GetPictureActivity implements View.OnClickListener, PublishTaskBean.PublishListener {
	private AgeDateView mTimeValue;
	private AsyncImageView mPicture;
	private TextView mContent;
	private TextView mShareTypeLabel;
	private ImageView mCursor;
	/**
	 * The audience icon the cursor sits under. It starts at share_all and is replaced on each tap
	 * in shareIconListener.
	 */
	private View mCurSelectedShareType;
	private int mCurShareType; // 0.全部好友, 1.指定好友，2. 只给自己 指定好友默认不选中
	private ImageView mFlyTag;
	/**
	 * Friend selection string returned by the friend picker. It is cleared every time a cursor
	 * slide ends and is passed to PublishTaskBean as is.
	 */
	private String mStrShareFriends;
	private ImageView mArrowView;
	private Animation mRoateAnim;
	private Animation mAntiRoateAnim;
	private Animation mFadeInAnim;
	private Animation mFadeOutAnim;
	private View mShareViewsParent;
	private View mTagViewsParent;
	/**
	 * Only ever set to 0 here; the publish path does not read it.
	 */
	private int mPictureOrientation = 0;
    
    private ImageView mSina;
    private ImageView mQZone;
    
    // 各个公开平台开关
    private boolean mSinaEnable = false;
    private boolean mQZoneEnable = false;
    private boolean mIsShare = false;
    
    /**
     * Stays null unless the "footprintid" extra carries a Milestone. It is passed straight into
     * PublishTaskBean.
     */
    private Milestone milestone;
    
    public static final int REQUEST_FRIENDS = 10001;
    private static final int REQUEST_SINA = 10002;
    private static final int REQUEST_QZONE = 10003;
    
    /**
     * Zero until a tag is tapped, then 1 to 6; flyClickListener stores the array position plus
     * one.
     */
    private int mCurTagIndex;
    
    public static final String TAG_KEY_PICTURE_URI = "pictureUri";
	public static final String TAG_KEY_ACTIVITY_ID="activityid";
    /**
     * Stays -1 when the intent has no activity id extra, and that value is published as is.
     */
    private long mActivityId = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.word_publish_layout);
		
		findViewById(R.id.back).setOnClickListener(this);
		mCursor = (ImageView) findViewById(R.id.share_bg);
		mCurSelectedShareType = findViewById(R.id.share_all);
		mArrowView = (ImageView) findViewById(R.id.all_friend);
		mPicture = (AsyncImageView) findViewById(R.id.picture);
		mPicture.setOnClickListener(this);
		mContent = (TextView) findViewById(R.id.content);
		mContent.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(140)
		});
		mShareTypeLabel = (TextView) findViewById(R.id.sharetype_label);
		mSina=(ImageView) findViewById(R.id.weibo_share);
		mSina.setOnClickListener(this);
		mQZone=(ImageView) findViewById(R.id.qzone_share);
		mQZone.setOnClickListener(this);
		findViewById(R.id.share_all).setOnClickListener(shareIconListener);
		findViewById(R.id.share).setOnClickListener(shareIconListener);
		findViewById(R.id.noshare).setOnClickListener(shareIconListener);
		findViewById(R.id.btn_switch).setOnClickListener(this);
		findViewById(R.id.time).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		mFlyTag = (ImageView) findViewById(R.id.flytag);
		mTimeValue = (AgeDateView) findViewById(R.id.timeValue);
		// The record date defaults to now. setTime later reads it back as the picker's starting
		// date.
		mTimeValue.setDate(new Date().getTime());
		mShareViewsParent = findViewById(R.id.share_icon_parent);
		mTagViewsParent = findViewById(R.id.tag_parent);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
		    // 传入图片路径
			if (extras.containsKey(TAG_KEY_PICTURE_URI))
			{
				// The picture view is configured only when a path arrives. A picture chosen later
				// reuses whatever options the view already has.
				int size = (int) getResources().getDimension(R.dimen.Portrait_Size_Big);
				ImageOptions options = new ImageOptions();
		        options.setWidth(size);
		        options.setHeight(size);
		        options.setShape("rect");
		        mPicture.setImageOptions(options);
		        mPicture.setActivity(ACTIVITY_TAG);
				// Setting mPictureUri here also makes publish treat the record as a picture record
				// (type 2).
				mPictureUri = extras.getString(TAG_KEY_PICTURE_URI);
				mPicture.setUrl(mPictureUri);
				mPicture.show();
			}
			// 传入活动id
			if (extras.containsKey(TAG_KEY_ACTIVITY_ID))
			{
				mActivityId = extras.getLong(TAG_KEY_ACTIVITY_ID);
			}
			
			if (extras.containsKey("footprintid")) {
				milestone = (Milestone) extras.getSerializable("footprintid");
			}
		}
		
		mFadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mRoateAnim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRoateAnim.setDuration(300);
		mRoateAnim.setFillAfter(true);
		mAntiRoateAnim = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAntiRoateAnim.setFillAfter(true);
		mAntiRoateAnim.setDuration(300);
		
		// mTagIds and mTagRes are parallel arrays, so every tag view shares one listener that
		// finds its drawable by position.
		for(int i = 0; i < mTagIds.length; i++) {
			findViewById(mTagIds[i]).setOnClickListener(flyClickListener);
		}
		
		User user = WuliApplication.getInstance().getCurrentUser();
		  System.out.println("sina:"+user.isSyncedOpenPlatform(1)+"   "+Config.getInstance().isShareToSinaWeibo());
		
		// The icon shows as coloured only when the account is bound to that platform and the
		// stored preference is on. The enable flags below follow the same rule.
		mSina.setImageResource((user.isSyncedOpenPlatform(1) 
         && Config.getInstance().isShareToSinaWeibo()) ? R.drawable.icon_weibo : R.drawable.icon_weibo_gray);
		mQZone.setImageResource((user.isSyncedOpenPlatform(2)
		 && Config.getInstance().isShareToQzone()) ? R.drawable.icon_qzone : R.drawable.icon_qzone_gray);
    
		mSinaEnable = user.isSyncedOpenPlatform(1) && Config.getInstance().isShareToSinaWeibo();
        mQZoneEnable = user.isSyncedOpenPlatform(2) && Config.getInstance().isShareToQzone();
       
        // enableShare only records the value in mIsShare.
        enableShare(true);
	}
	
    /**
     * The OAuth screen opens only when sharing is off and the account is not bound; a RESULT_OK
     * reply turns sharing on in onActivityResult. In every other case the tap toggles, so tapping
     * again after binding switches sharing off.
     */
    private void enableSina() {
        if (!mSinaEnable && !WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(1)) {
            Intent intent = new Intent(this, WeiboOAuthActivity.class);
            startActivityForResult(intent, REQUEST_SINA);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else
            setSinaEnable(!mSinaEnable);
    }
    
    private void setSinaEnable(boolean enable) {
        mSinaEnable = enable;
        Config.getInstance().setIfShareToSinaWeibo(enable);
        mSina.setImageResource(enable ? R.drawable.icon_weibo : R.drawable.icon_weibo_gray);
    }
    
    /**
     * Same flow as enableSina, with platform 2, the QZone OAuth screen and REQUEST_QZONE.
     */
    private void enableQZone() {
        if (!mQZoneEnable && !WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(2)) {
            Intent intent = new Intent(this, QZoneOAuthActivity.class);
            startActivityForResult(intent, REQUEST_QZONE);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else 
            setQZoneEnable(!mQZoneEnable);
    }
    
    private void setQZoneEnable(boolean enable) {
        mQZoneEnable = enable;
        Config.getInstance().setIfShareToQzone(enable);
        mQZone.setImageResource(enable ? R.drawable.icon_qzone : R.drawable.icon_qzone_gray);
    }
    
    
    private void enableShare(boolean share) {
        mIsShare = share;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
		// A friend-picker result that is not OK takes the else branch and sends the cursor back to
		// share_all, so the specified-friends audience never stays selected without a list.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == REQUEST_SINA) {
			    if (resultCode == RESULT_OK)
                    setSinaEnable(true);
			} else if (requestCode == REQUEST_QZONE) {
                if (resultCode == RESULT_OK)
                    setQZoneEnable(true);
            } else if (requestCode == REQUEST_FRIENDS)
			{
				// Calling the click listener on share_all starts the slide animation, and its end
				// handler clears mStrShareFriends and resets the label.
				Bundle extras = data.getExtras();
				if (extras.containsKey("selected_friends"))
				{
					mStrShareFriends = extras.getString("selected_friends");
					if (TextUtils.isEmpty(mStrShareFriends))
					{
						shareIconListener.onClick(findViewById(R.id.share_all));
					}
				}
			}
		}
		else
		{
			if (requestCode == REQUEST_FRIENDS)
			{
				shareIconListener.onClick(findViewById(R.id.share_all));
			}
		}
	}
	
	@Override
	protected void onGetPicture(Uri uri)
	{
	    // The picker returns a content Uri. It is turned into a file path, and that path is what
	    // the view loads and what publish uploads.
	    mPictureUri = SysUtil.getRealPathFromURI(getContentResolver(), uri);
	    setPicture(mPictureUri);
		
		// The view is hidden before the new path is set, so it reloads and does not keep showing
		// the old image.
		mPicture.hide();
		mPicture.setUrl(mPictureUri);
		mPicture.show();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// View widths and window positions are zero until layout, so the cursor is first placed
		// under the selected icon once the window gains focus.
		if (hasFocus)
		{
			int cursor_width = mCursor.getWidth();
			int icon_width = mCurSelectedShareType.getWidth();
			int[] location = new int[2];
			mCurSelectedShareType.getLocationInWindow(location);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCursor.getLayoutParams();
			// The cursor is centred under the icon and shifted left by a fixed 30. Example: icon x
			// 200, cursor width 80, icon width 60 gives 200 - 30 - 10 = 160.
			params.leftMargin = location[0] - 30 - (cursor_width - icon_width)/2;
			mCursor.setLayoutParams(params);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		mPicture.hide();
		
		// The exit transition is set after super.finish(); it is the mirror of the
		// right_in/left_out entry used when opening other screens.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId()) {
		case R.id.back:
		    finish();
		    break;
		case R.id.time:
			setTime();
			break;
		case R.id.picture:
		    InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        input.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
			getPicture();
			break;
		case R.id.btn_next:
			// The screen closes only when publish queued a task. An empty text-only record keeps
			// the screen open behind the alert.
			if (publish())
			{
			    finish();
			    InputMethodManager input2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        input2.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
			}
			
			break;
        case R.id.weibo_share:
            enableSina();
            break;
        case R.id.qzone_share:
            enableQZone();
            break;
		case R.id.btn_switch:
			// Any running fades and rotation are cleared first, so a quick second tap starts from
			// the views' real visibility.
			mShareViewsParent.clearAnimation();
			mTagViewsParent.clearAnimation();
			mArrowView.clearAnimation();
			if (mShareViewsParent.isShown())
			{
				// The animation loaded from fade_in is the one that hides a panel: its end
				// listener sets the outgoing panel INVISIBLE. fade_out plays on the panel being
				// shown, and the arrow rotates 180 degrees either way.
				mFadeInAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mShareViewsParent.setVisibility(View.INVISIBLE);
					}
				});
				mShareViewsParent.startAnimation(mFadeInAnim);
				mTagViewsParent.setVisibility(View.VISIBLE);
				mTagViewsParent.startAnimation(mFadeOutAnim);
				mArrowView.startAnimation(mAntiRoateAnim);
			}
			else
			{
				mShareViewsParent.setVisibility(View.VISIBLE);
				mShareViewsParent.startAnimation(mFadeOutAnim);
				mFadeInAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mTagViewsParent.setVisibility(View.INVISIBLE);
					}
				});
				mTagViewsParent.startAnimation(mFadeInAnim);
				mArrowView.startAnimation(mRoateAnim);
			}
			break;
		}
	}
	
	/**
	 * Runs only after the cursor slide finishes. It drops any earlier friend list, labels the
	 * chosen audience, and for type 1 opens the screen returned by switchActivity(18) to pick
	 * friends.
	 */
	Animation.AnimationListener shareIconAnimListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			mStrShareFriends = null;
			String label = "";
			switch(mCurShareType)
			{
			case 0:
				label = "全部好友";
				break;
			case 1:
				label = "指定好友";
				break;
			case 2:
				label = "只给自己";
				break;
			}
			mShareTypeLabel.setText(label);
			if (mCurShareType == 1)
			{
				Intent newIntent = WuliApplication.getInstance().switchActivity(18);
				startActivityForResult(newIntent, REQUEST_FRIENDS);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}
	};
	
	/**
	 * The cursor's margin is moved to the target at once, and a translate from the old offset back
	 * to 0 makes it appear to slide. Example: old margin 100, new margin 160 gives an animation
	 * from -60 to 0.
	 */
	View.OnClickListener shareIconListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			mCurSelectedShareType = v;
			
			int cursor_width = mCursor.getWidth();
			int icon_width = mCurSelectedShareType.getWidth();
			int[] location = new int[2];
			mCurSelectedShareType.getLocationInWindow(location);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCursor.getLayoutParams();
			int startx = params.leftMargin;
			params.leftMargin = location[0] - 30 - (cursor_width - icon_width)/2;
			mCursor.setLayoutParams(params);
			
			
			TranslateAnimation animation = new TranslateAnimation(startx - params.leftMargin, 0, 0, 0);
			animation.setDuration(300);
			switch(v.getId())
			{
			case R.id.share_all:
				mCurShareType = 0;
				break;
			case R.id.share:
				mCurShareType = 1;
				break;
			case R.id.noshare:
				mCurShareType = 2;
				break;
			}
			
			animation.setAnimationListener(shareIconAnimListener);
			mCursor.startAnimation(animation);
		}
	};
	
	/**
	 * Handles message 1 by flying a copy of the tapped tag from its screen position to just past
	 * the picture's bottom-right corner (plus word_public_tag_offset_x), shrinking it to 70% over
	 * 300 ms. fillAfter keeps it there as the chosen-tag marker.
	 */
	Handler updateViewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int index = msg.what;
			switch (index) {
			case 1: {
				if (!mFlyTag.isShown()) {
					mFlyTag.setVisibility(View.VISIBLE);
				}
				
				mFlyTag.clearAnimation();
				// arg1 carries the tag's drawable and obj the tapped tag view; both are set in
				// flyClickListener.
				mFlyTag.setImageResource(msg.arg1);
				ImageView selectedTag = (ImageView)msg.obj;
				int[] aStartLocation = new int[2];
				selectedTag.getLocationOnScreen(aStartLocation);
				
				int[] aEndLocation = new int[2];
				mPicture.getLocationOnScreen(aEndLocation);
				int offsetx = (int)getResources().getDimension(R.dimen.word_public_tag_offset_x);
				AnimationSet animSet = new AnimationSet(true);
				Animation am = new TranslateAnimation(aStartLocation[0], aEndLocation[0]+mPicture.getWidth()+offsetx, aStartLocation[1],
						aEndLocation[1] + mPicture.getHeight());

				am.setDuration(300);
				animSet.addAnimation(am);
				ScaleAnimation sm = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f,
						0.5f, 0.5f);
				sm.setDuration(300);
				animSet.addAnimation(sm);
				animSet.setFillAfter(true);
				mFlyTag.setAnimation(animSet);
				animSet.startNow();
				mFlyTag.invalidate();
				break;
			}
			}
		}

	};

	int[] mTagIds = new int[] { R.id.tag_1, R.id.tag_2, R.id.tag_3, R.id.tag_4, R.id.tag_5,
			R.id.tag_6 };
	int[] mTagRes = new int[] { R.drawable.tag_icon_1, R.drawable.tag_icon_2, R.drawable.tag_icon_3, R.drawable.tag_icon_4,
			R.drawable.tag_icon_5, R.drawable.tag_icon_6 };
	
	View.OnClickListener flyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The previous flying tag is stopped and hidden first. The new flight runs when the
			// handler processes the message, after this click returns.
			mFlyTag.clearAnimation();
			mFlyTag.setVisibility(View.GONE);
			
			Message msg = new Message();
			msg.obj = v;
			msg.what = 1;
			for(int i = 0; i < mTagIds.length; i++) {
				if (v.getId() == mTagIds[i]) {
					msg.arg1 = mTagRes[i];
					mCurTagIndex = i + 1; // 标签编号从1开始
					break;
				}
			}
			updateViewHandler.sendMessage(msg);
		}
	};
	
	private void setTime()
	{
		// A date of zero or less falls back to today as the starting value.
		long date = mTimeValue.getDate();
		Date d = null;
		if (date > 0)
		{
			d = new Date(date);
		}
		else
		{
			d = new Date();
		}
		// Date.getYear counts from 1900, so 1900 is added before passing the year to the picker.
		// onDateSet subtracts it again when building the picked Date at midnight.
		int year = d.getYear();
		int month = d.getMonth();
		int day = d.getDate();
		User user = WuliApplication.getInstance().getCurrentUser();
		DatePickerDialog dialog = new DatePickerDialog (this, user, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Date picked = new Date(year - 1900, monthOfYear, dayOfMonth);
				mTimeValue.setDate(picked.getTime());
			}
		},
				year+1900, month, day);
		// Dates after now cannot be picked.
		dialog.setMaxDate(new Date().getTime());
		dialog.show();
	}
	
	private boolean publish()
	{
		long userTime = mTimeValue.getDate();
	    // Type 2 means a picture is attached and type 1 means text only. Only type 1 requires
	    // text, so a picture record may be published with empty content.
	    int recordType = (mPictureUri != null) ? 2 : 1;
		String recordContent = mContent.getText().toString().trim();
		
		boolean tmp_publish;
		if (recordType == 1 && android.text.TextUtils.isEmpty(recordContent))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("忘记写文字了，写点什么吧");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			tmp_publish = false;
		} else {
			String pictureUri = mPictureUri;
			
			int options[]  =  null;
			// Platform codes match isSyncedOpenPlatform: 1 for Sina Weibo, 2 for QZone. With both
			// off, null is passed.
			if (mSinaEnable && mQZoneEnable) 
		        options = new int[] { 1, 2 };
		    else if (mSinaEnable)
		        options = new int[] { 1 };
		    else if (mQZoneEnable)
		        options = new int[] { 2 };
		    else
		        options = null;
		    
			
			// Audience type 2 (only me) becomes false for the boolean argument; types 0 and 1
			// become true. This activity is the listener for success and failure.
			mAsyncTask.add(new PublishTaskBean(userTime, mActivityId, recordType, recordContent,
			                                  0, mCurTagIndex, mCurShareType != 2,
			                                  pictureUri, mStrShareFriends, null, options,milestone, this));
			tmp_publish = true;
		}
		
		return tmp_publish;
	}

	@Override
	public void success(_Record _record) {
	}

    @Override
    public void failed() {

    }
}
