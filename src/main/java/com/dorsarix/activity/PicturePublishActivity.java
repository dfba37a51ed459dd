/*
 * Hosts the screen that publishes a picture with an optional voice clip, a tag and a share
 * audience. Pressing mBtnRecord records through MediaUtil. Releasing it slides the record panel
 * out and the publish panel in. When the slide-out ends, SaveRecordTask starts playback, and
 * MediaUtil's start(), released() and onCompletion callbacks drive the polling progress bar. Tag
 * clicks, share-cursor clicks and the two open-platform toggles fill shared fields (mCurTagIndex,
 * mCurShareType, mStrShareFriends, mSinaEnable, mQZoneEnable). The publish button reads those
 * fields together with mRecordFilePath and mDuration, queues a PublishTaskBean and closes the
 * screen.
 */
package com.dorsarix.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.Config;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.media.MediaUtil;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TextUtils;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.SoundChangeView;

/*
 * 图片发布界面
 */
public class PicturePublishActivity extends GetPictureActivity implements MediaUtil.StatusChangeListener, MediaPlayer.OnCompletionListener, MediaLoader.MediaLoaderListener, PublishTaskBean.PublishListener, View.OnClickListener {
    /**
     * Extras keys read in onCreate: the picture path is a String under TAG_KEY_PICTURE_URI, the
     * activity id a long under TAG_KEY_ACTIVITY_ID, and a boolean under FROM_CAMERA.
     */
    public static final String TAG_KEY_ACTIVITY_ID = "activityid";
    public static final String TAG_KEY_PICTURE_URI = "pictureUri";
    public static final String FROM_CAMERA = "from_camera";
    private AsyncImageView mPicture;
    private View mBtnRecordParent;
    private View mBtnPubParent;
    private Button mBtnRecord;
    private ProgressBar mProgress;
    private TextView mDurationView;
    private Context mContext;
    private View mPlayerParent;
    private View mMicroPhoneParent;
    private ImageView mBtnPlayer;
    private Button mBtnPub;
    private Cursor cursor;
    private LinearLayout mPictureWallLayout;
    private Display display;
    private SoundChangeView mSoundChangeView;
    private boolean isfromCamera;
    /**
     * Filled from the FROM_CAMERA extra and inverted when btn_backtoselectphoto asks getPicture
     * for a new image.
     */
    private boolean isformGamera;
    /**
     * Read from the "footprintid" serializable extra and passed unchanged into PublishTaskBean; it
     * stays null when the extra is absent.
     */
    private Milestone milestone;
    private String[] mImageNames;
    
    int[] mImageResIdArray2 = {
            R.drawable.camera_lvj_anxia_x,
            R.drawable.select,
            R.drawable.select,
            R.drawable.select,
            R.drawable.select,
            R.drawable.select,
            R.drawable.select,
            R.drawable.select,
            R.drawable.select,
            R.drawable.select,
    };

    int[] mImageResIdArray1 = {
            R.drawable.lj_test01,
            R.drawable.lj_test02,
            R.drawable.lj_test03,
            R.drawable.lj_test04,
            R.drawable.lj_test05,
            R.drawable.lj_test06,
            R.drawable.lj_test07,
            R.drawable.lj_test08,
            R.drawable.lj_test09,
            R.drawable.lj_test10,
    };

    /**
     * mTagIds and mTagRes are parallel arrays: the tag view at index i shows the drawable at
     * mTagRes[i], and both must keep the same length.
     */
    int[] mTagIds = { R.id.tag_1, R.id.tag_2, R.id.tag_3, R.id.tag_4, R.id.tag_5,
            R.id.tag_6 };
    int[] mTagRes = { R.drawable.tag_icon_1,
            R.drawable.tag_icon_2, R.drawable.tag_icon_3, R.drawable.tag_icon_4,
            R.drawable.tag_icon_5, R.drawable.tag_icon_6 };

    /**
     * Playback position polled from MediaUtil.getTime every 100 ms; the player button also passes
     * it as the start offset when playback restarts from the stopped state.
     */
    private int mPlaytime;
    
    /**
     * Path returned by MediaUtil.record() on each press; the same path is replayed and handed to
     * PublishTaskBean.
     */
    private String mRecordFilePath;
    /**
     * First set to the press length in whole seconds, so a 1.9 s press gives 1. start() then
     * overwrites it with MediaUtil.getDuration, which is clamped to at least 1 because
     * updateThread divides by it.
     */
    private int mDuration;

    private TextView mTime;
    private TextView mShareTypeLabel;
    private View mShareViewsParent;
    private View mTagViewsParent;
    private ImageView mQZone;
    private boolean mQZoneEnable;
    private ImageView mSina;
    private boolean mSinaEnable;
    /**
     * The view under the sliding cursor; it starts as share_all and is used to recompute the
     * cursor position after layout changes.
     */
    private View mCurSelectedShareType; // this is the share type
    private String mStrShareFriends;    // this is the friends if share type is share friends
    private ImageView mCursor;
    /**
     * Horizontal correction from the pub_tag_margin dimension, subtracted when centering the
     * cursor under a share icon.
     */
    private int mOffsetx;
    /**
     * 0 means all friends, 1 selected friends and 2 only self; publishing marks the record shared
     * for every value except 2.
     */
    private int mCurShareType;
    /**
     * Stays 0 until a tag is clicked; it is then set to the tag's array index plus one, so the
     * first tag is 1.
     */
    private int mCurTagIndex;
    private boolean mLoaded;
    private Animation mAntiRoateAnim;
    private Animation mRoateAnim;
    private ImageView mArrowView;
    private Animation mBottomInAnim;
    private Animation mBottomOutAnim;
    private ImageView mFlyTag;
    private long startTime;
    private Animation anim_leftin;
    private Animation anim_leftout;
    private Animation anim_rightin;
    private Animation anim_rightout;
    
    public static final int REQUEST_FRIENDS = 10001;
    private static final int REQUEST_SINA = 10002;
    private static final int REQUEST_QZONE = 10003;
    
    private boolean mIsShare = false; // 是否共享图片大家看到的

    /**
     * Stays -1 when the caller passes no TAG_KEY_ACTIVITY_ID extra.
     */
    private long mActivityId = -1;

    private int LOCAL_PHOTO_REQUEST_ID = 10001;

    Animation.AnimationListener shareIconAnimListener = new Animation.AnimationListener() {
        
        @Override
        public void onAnimationStart(Animation animation) {
            
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
            
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            // Any friend list from an earlier choice is dropped here, so switching the share type
            // never publishes a stale selection.
            mStrShareFriends = null;
            String label = "";
            switch (mCurShareType) {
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
            // Only "selected friends" opens the friend picker; onActivityResult stores the
            // selection or falls back to share_all.
            if (mCurShareType == 1) {
                Intent intent = WuliApplication.getInstance().switchActivity(18);
                startActivityForResult(intent, REQUEST_FRIENDS);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        }
    };

    // open share select interface
    View.OnClickListener shareIconListener = new View.OnClickListener() {

        // Centers mCursor under the tapped icon. Example: icon at x=200, mOffsetx=10, cursor 80
        // wide, icon 60 wide gives leftMargin 200-10-(80-60)/2=180.
        public void onClick(View v) {
            mCurSelectedShareType = v;
            int cursor_width = mCursor.getWidth();
            int icon_width = mCurSelectedShareType.getWidth();
            int[] location = new int[2];
            mCurSelectedShareType.getLocationInWindow(location);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCursor.getLayoutParams();
            int startx = params.leftMargin;
            params.leftMargin = location[0] - mOffsetx - (cursor_width - icon_width)/2;
            mCursor.setLayoutParams(params);
            
            // The layout already holds the new margin, so the animation runs from the
            // old-minus-new delta back to 0. Example: old 40, new 180 animates from -140 to 0,
            // which looks like a slide.
            TranslateAnimation animation = new TranslateAnimation(startx - params.leftMargin, 0, 0, 0);
            animation.setDuration(300);
            // Ids other than the three share icons leave mCurShareType unchanged.
            switch (v.getId()) {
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
            // The label update and the friend-picker launch happen in shareIconAnimListener after
            // the 300 ms slide, not at click time.
            animation.setAnimationListener(shareIconAnimListener);
            mCursor.startAnimation(animation);
        }
    };
    
    Handler updatePlayTime = new Handler();
    /**
     * Reschedules itself every 100 ms until released() or onCompletion removes it. Progress is
     * mPlaytime*100/mDuration, so getTime 1500 with mDuration 3000 shows 50.
     */
    Runnable updateThread = new Runnable() {
        public void run() {
            
            // The player pane stays hidden while playback runs; onCompletion shows it again.
            if (mPlayerParent.isShown()) {
                mPlayerParent.setVisibility(View.INVISIBLE);
            }
            mPlaytime = MediaUtil.getInstance().getTime();
            mProgress.setProgress(mPlaytime *100 / mDuration);
            updatePlayTime.postDelayed(updateThread, 100);
        }
    };
    
    Handler updateViewHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // what=1 carries the tapped tag view in obj and its drawable id in arg1; other values
            // are ignored.
            final int index = msg.what;
            switch (index) {
                case 1:
                     if (!mFlyTag.isShown()) {
                         mFlyTag.setVisibility(View.VISIBLE);
                     }
                     mFlyTag.clearAnimation();
                     mFlyTag.setImageResource(msg.arg1);
                    
                    ImageView selectedTag = (ImageView)msg.obj;
                    int[] aStartLocation = new int[2];
                    selectedTag.getLocationOnScreen(aStartLocation);
                    
                    int[] aEndLocation = new int[2];
                    mPicture.getLocationOnScreen(aEndLocation);

                    // Screen coordinates of the tapped tag and of the picture are used as the
                    // animation's start and end values. The end point is 20 px right of the
                    // picture's left edge and offsety above its bottom, and fillAfter keeps the
                    // tag there after 300 ms.
                    int start_x = aStartLocation[0];
                    int start_y = aStartLocation[1];
                    int end_x = aEndLocation[0] + 20;
                    int offsety = (int) getResources().getDimension(R.dimen.picture_public_tag_offset_y);
                    int end_y = aEndLocation[1] + mPicture.getHeight() - offsety;
                    Animation am = new TranslateAnimation(start_x, end_x, start_y, end_y);
                    am.setDuration(300);
                    am.setFillAfter(true);
                    mFlyTag.setAnimation(am);
                    am.startNow();
                    mFlyTag.invalidate();
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.picture_publish_layout);
        mContext = this;
        mOffsetx = (int) getResources().getDimension(R.dimen.pub_tag_margin);
        // The image cache keyed by ACTIVITY_TAG holds up to 10 entries and is emptied in
        // onDestroy.
        AnohotImageCache.getInstance(ACTIVITY_TAG).setSize(10);
        
        mPicture = (AsyncImageView) findViewById(R.id.picture);
        mBtnRecordParent = findViewById(R.id.btn_record_parent);
        mBtnPubParent = findViewById(R.id.btn_pub_parent);
        mBtnRecord = (Button) findViewById(R.id.btn_record);
        mMicroPhoneParent = (RelativeLayout) findViewById(R.id.microphone_parent);
        mSoundChangeView = (SoundChangeView) findViewById(R.id.SoundChange);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mPlayerParent = findViewById(R.id.player_pane);
        mBtnPlayer = (ImageView) findViewById(R.id.btn_player);
        mDurationView = (TextView) findViewById(R.id.duration);
        mBtnPub = (Button) findViewById(R.id.btn_pub);
        mShareTypeLabel = (TextView) findViewById(R.id.sharetype_label);
        //获取屏幕的宽和高
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The picture is sized to a square of the screen width, for example 720x720 on a 720-wide
        // display, and ImageOptions asks for the same size so the loaded image matches the view.
        ViewGroup.LayoutParams params = mPicture.getLayoutParams();
        params.width = display.getWidth();
        params.height = display.getWidth();
        mPicture.setLayoutParams(params);
        
        ImageOptions options = new ImageOptions();
        options.setWidth(params.width);
        options.setHeight(params.height);
        mPicture.setImageOptions(options);

        Bundle bundle = getIntent().getExtras();
        mPicture.setActivity(ACTIVITY_TAG);
        // Missing extras leave the defaults: no picture is loaded, mActivityId stays -1, milestone
        // stays null and isformGamera stays false.
        if (bundle != null) {
            if (bundle.containsKey(TAG_KEY_PICTURE_URI)) {
                mPictureUri = bundle.getString(TAG_KEY_PICTURE_URI);
                mPicture.setUrl(mPictureUri);
                mPicture.show();
            }
            if (bundle.containsKey(TAG_KEY_ACTIVITY_ID)) {
                mActivityId = bundle.getLong(TAG_KEY_ACTIVITY_ID);
            }
            if (bundle.containsKey("footprintid")) {
                milestone = (Milestone) bundle.getSerializable("footprintid");
            }
            if (bundle.containsKey(FROM_CAMERA)) {
                isformGamera = bundle.getBoolean(FROM_CAMERA);
            }
        }
        mCursor = (ImageView) findViewById(R.id.share_bg);
        mCurSelectedShareType = findViewById(R.id.share_all);
        mArrowView = (ImageView) findViewById(R.id.all_friend);
        mShareViewsParent = findViewById(R.id.share_icon_parent);
        mTagViewsParent = findViewById(R.id.tag_parent);
        mFlyTag = (ImageView)findViewById(R.id.flytag);
        mSina = (ImageView) findViewById(R.id.weibo_share);
        mSina.setOnClickListener(this);
        mQZone = (ImageView) findViewById(R.id.qzone_share);
        mQZone.setOnClickListener(this);
        // Each icon is colored only when the user is synced to that platform (1 or 2) and Config
        // has its share flag on, and the enable flags below follow the same rule.
        User user = WuliApplication.getInstance().getCurrentUser();
        mSina.setImageResource(user.isSyncedOpenPlatform(1) 
                && Config.getInstance().isShareToSinaWeibo() ? R.drawable.icon_weibo : R.drawable.icon_weibo_gray);
        mQZone.setImageResource(user.isSyncedOpenPlatform(2) 
                && Config.getInstance().isShareToQzone() ? R.drawable.icon_qzone : R.drawable.icon_qzone_gray);
        mSinaEnable = user.isSyncedOpenPlatform(1) && Config.getInstance().isShareToSinaWeibo();
        mQZoneEnable = user.isSyncedOpenPlatform(2) && Config.getInstance().isShareToQzone();
        mBottomInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        mBottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        
        // The two rotations flip mArrowView 180 degrees about its center and back; fillAfter keeps
        // the arrow turned between the share panel opening and closing.
        mRoateAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRoateAnim.setDuration(300);
        mRoateAnim.setFillAfter(true);
        
        mAntiRoateAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAntiRoateAnim.setFillAfter(true);
        mAntiRoateAnim.setDuration(300);

        findViewById(R.id.share_all).setOnClickListener(shareIconListener);
        findViewById(R.id.share).setOnClickListener(shareIconListener);
        findViewById(R.id.noshare).setOnClickListener(shareIconListener);
        
        // init animation
        anim_rightin = AnimationUtils.loadAnimation(this, R.anim.right_in);
        anim_rightin.setDuration(200);
        anim_rightout = AnimationUtils.loadAnimation(this, R.anim.right_out);
        anim_rightout.setDuration(200);
        anim_leftin = AnimationUtils.loadAnimation(this, R.anim.left_in);
        anim_leftin.setDuration(200);
        anim_leftout = AnimationUtils.loadAnimation(this, R.anim.left_out);
        anim_leftout.setDuration(200);
        // Playback of the new recording starts only after the 200 ms slide-out ends, when this
        // listener hides the record panel and runs SaveRecordTask.
        anim_leftout.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {

            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mBtnRecordParent.setVisibility(View.GONE);
                SaveRecordTask saveRecordTask = new SaveRecordTask();
                saveRecordTask.execute();
            }
        });
        // After the publish panel slides back out, it is removed from the layout.
        anim_rightout.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mBtnPubParent.setVisibility(View.GONE);
                
            }
        });

        setListener();
    }

    public void onWindowFocusChanged(boolean hasFocus){
        // Views report real widths and window positions only once the window has focus, so the
        // cursor is first placed under the selected share icon here, shifted by a fixed 10.
        if (hasFocus) {
            int cursor_width = mCursor.getWidth();
            int icon_width = mCurSelectedShareType.getWidth();
            int[] location = new int[2];
            mCurSelectedShareType.getLocationInWindow(location);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCursor.getLayoutParams();
            params.leftMargin = location[0] - 10 - (cursor_width - icon_width)/2;
            mCursor.setLayoutParams(params);
        }
        
        super.onWindowFocusChanged(hasFocus); 
    }

    @Override
    protected void onPause() {
        // Leaving the screen releases both the player and the recorder, so no audio keeps running
        // in the background.
        ImageFactory.log();
        MediaUtil.getInstance().release();
        MediaUtil.getInstance().releaseRecord();
        super.onPause();
    }

    @Override
    protected void onResume() {
        ImageFactory.log();
        // Shows the picture again whenever the screen returns.
        mPicture.show();
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
    
    @Override
    protected void onDestroy() {
        // The view is hidden before the cache it loads from is cleared.
        mPicture.hide();
        AnohotImageCache.getInstance(ACTIVITY_TAG).clearAll();
        super.onDestroy();
    }

    @Override
    protected void onGetPicture(Uri uri) {
        mPictureUri = SysUtil.getRealPathFromURI(getContentResolver(), uri);
        setPicture(mPictureUri);
        mPicture.hide();
        mPicture.setUrl(mPictureUri);
        mPicture.show();
    }

    private void setListener() {
        // Pressing starts recording and stamps startTime. Up, cancel or outside slide the panels
        // and store the press length in seconds. Returning false lets the button keep its normal
        // touch handling.
        mBtnRecord.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ImageView microphone = (ImageView) findViewById(R.id.microphone);
                    
                    mBtnRecord.setText("松开结束录音");
                    mBtnRecord.setTextColor(Color.WHITE);
                    mBtnRecord.setBackgroundResource(R.drawable.btn_camera_bg);
                    microphone.setImageResource(R.drawable.camera_huatong_);
                    mRecordFilePath = MediaUtil.getInstance().record();
                    mMicroPhoneParent.setVisibility(View.VISIBLE);
                    mPlayerParent.setVisibility(View.GONE);
                    startTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mBtnPubParent.setVisibility(View.VISIBLE);
                    mBtnRecord.setBackgroundResource(R.drawable.btn_camera_bg);
                    mBtnRecordParent.clearAnimation();
                    mBtnPubParent.clearAnimation();
                    mBtnRecordParent.startAnimation(anim_leftout);
                    mBtnPubParent.startAnimation(anim_rightin);
                    mMicroPhoneParent.setVisibility(View.GONE);
                    mDuration = (int) ((System.currentTimeMillis() - startTime) / 1000);
                }
                return false;
            }
        });
        
        // Reverses the record/publish slide and resets the record button, progress bar and flying
        // tag. mRecordFilePath is kept until the next press overwrites it.
        findViewById(R.id.btn_backtofilter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mBtnRecordParent.setVisibility(View.VISIBLE);
                mBtnRecordParent.clearAnimation();
                mBtnPubParent.clearAnimation();
                mBtnRecordParent.startAnimation(anim_leftin);
                mBtnPubParent.startAnimation(anim_rightout);
                
                PicturePublishActivity.this.mPlayerParent.setVisibility(View.GONE);
                ImageView microphone = (ImageView) findViewById(R.id.microphone);
                
                mBtnRecord.setText("按下开始录音");
                mBtnRecord.setBackgroundResource(R.drawable.btn_camera_bg_);
                mBtnRecord.setTextColor(Color.BLACK);
                microphone.setImageResource(R.drawable.camera_huatong);
                
                mMicroPhoneParent.setVisibility(View.GONE);
                mProgress.setProgress(0);
                
                mFlyTag.clearAnimation();
                mFlyTag.setVisibility(View.GONE);
            }
        });
        
        // Toggles between the share panel and the tag panel, reassigning listeners on the shared
        // bottom-in and bottom-out animations each time.
        findViewById(R.id.btn_switch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mShareViewsParent.clearAnimation();
                mArrowView.clearAnimation();
                if (mShareViewsParent.isShown()) {
                    mBottomOutAnim.setAnimationListener(new Animation.AnimationListener() {
                        
                        @Override
                        public void onAnimationStart(Animation animation) {
                            
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // At the end of the slide-out, the panel is pushed down by its own
                            // height and hidden, so the next slide-in starts below.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mShareViewsParent.getLayoutParams();
                            params.topMargin = params.height; // move to down
                            mShareViewsParent.setLayoutParams(params);
                            
                            mShareViewsParent.setVisibility(View.INVISIBLE);
                        }
                    });
                    mShareViewsParent.startAnimation(mBottomOutAnim);
                    mTagViewsParent.setVisibility(View.VISIBLE);
                    mArrowView.startAnimation(mAntiRoateAnim);
                } else {
                    mShareViewsParent.startAnimation(mBottomInAnim);
                    mShareViewsParent.setVisibility(View.VISIBLE);
                    
                    mBottomInAnim.setAnimationListener(new Animation.AnimationListener() {
                        
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The cursor is re-centered when the slide-in starts, using the same
                            // formula as shareIconListener.
                            int cursor_width = mCursor.getWidth();
                            int icon_width = mCurSelectedShareType.getWidth();
                            int[] location = new int[2];
                            mCurSelectedShareType.getLocationInWindow(location);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCursor.getLayoutParams();
                            params.leftMargin = location[0] - mOffsetx
                                    - (cursor_width - icon_width)/2;
                            mCursor.setLayoutParams(params);
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // topMargin 0 fixes the panel in place once the slide-in ends, and the
                            // tag panel under it is hidden.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mShareViewsParent.getLayoutParams();
                            params.topMargin = 0; // move to up
                            mShareViewsParent.setLayoutParams(params);
                            
                            mTagViewsParent.setVisibility(View.INVISIBLE);
                        }
                    });
                    
                    mArrowView.startAnimation(mRoateAnim);

                }
            }
        });
                
        //展示标签的动画
        View.OnClickListener flyClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // This listener is registered only on the mTagIds views, so the loop always finds
                // a match and fills arg1 and mCurTagIndex.
                Message msg = new Message();
                msg.obj = v;
                msg.what = 1;
                for (int i = 0; i < mTagIds.length; i++) {
                    if (v.getId() == mTagIds[i]) {
                        msg.arg1 = mTagRes[i];
                        PicturePublishActivity.this.mCurTagIndex = i + 1;
                        break;
                    }
                }
                updateViewHandler.sendMessage(msg);
            }
        };
        
        for (int i = 0; i < mTagIds.length; i++) {
            findViewById(mTagIds[i]).setOnClickListener(flyClickListener);
        }
        
        // Three states: paused resumes, playing pauses, and anything else starts the recording
        // again from mPlaytime.
        mBtnPlayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MediaUtil.getInstance().isPaused()) {
                    MediaUtil.getInstance().resume();
                } else if (MediaUtil.getInstance().isPlaying()) {
                    MediaUtil.getInstance().paused();
                } else {
                    MediaUtil.getInstance().start(mRecordFilePath, mPlaytime, PicturePublishActivity.this, PicturePublishActivity.this);
                }
            }
        });

        mBtnPub.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                long usertime = System.currentTimeMillis();
                // recordType is always 10 here, and the PublishTaskBean is queued on the inherited
                // mAsyncTask before the screen closes.
                int recordType = 10;
                String pictureUri = mPictureUri;
                int[] shareOps = null;
                // Share codes 1 and 2 are the same platform numbers passed to
                // isSyncedOpenPlatform; shareOps stays null when both toggles are off.
                if (mSinaEnable && mQZoneEnable) {
                    shareOps = new int[] {1, 2};
                } else if (mSinaEnable) {
                    shareOps = new int[] {1};
                } else if (mQZoneEnable) {
                    shareOps = new int[] {2};
                }
                mAsyncTask.add(new PublishTaskBean(usertime, mActivityId, recordType, null, mDuration,
                        mCurTagIndex, mCurShareType != 2, pictureUri, mStrShareFriends, mRecordFilePath, shareOps, milestone,PicturePublishActivity.this));
                        
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        // jump back to select photo page.
        findViewById(R.id.btn_backtoselectphoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks the inherited picker for a new image, with the inverted FROM_CAMERA flag as
                // its argument.
                getPicture(!isformGamera);
            }
        });

        findViewById(R.id.btn_close_1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SINA) {
                if (resultCode == RESULT_OK) {
                    setSinaEnable(true);
                }
            } else if (requestCode == REQUEST_QZONE) {
                if (resultCode == RESULT_OK) {
                    setQZoneEnable(true);
                }
            } else if (requestCode == REQUEST_FRIENDS) {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle.containsKey("selected_friends")) {
                        mStrShareFriends = bundle.getString("selected_friends");
                        if (TextUtils.isEmpty(mStrShareFriends)) {
                            shareIconListener.onClick(findViewById(R.id.share_all));
                        }
                    }
                }
            }
        } else {
            if (requestCode == REQUEST_FRIENDS) {
                shareIconListener.onClick(findViewById(R.id.share_all));
            }
        }
    }

    @Override
    public void released() {
        updatePlayTime.removeCallbacks(updateThread);
        MediaUtil.getInstance().releaseRecord();
    }

    @Override
    public void start() {
        mDuration = MediaUtil.getInstance().getDuration();
        if (mDuration == 0) {
            mDuration = 1;
        }
        updatePlayTime.post(updateThread);
        
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayerParent.setVisibility(View.VISIBLE);
        mDurationView.setText(mDuration + "\"");
        updatePlayTime.removeCallbacks(updateThread);
        mProgress.setProgress(100);
        MediaUtil.getInstance().releaseRecord();
    }

    @Override
    public void onDownloading(String activity, String url, Object tag) {
    }

    @Override
    public void onSuccess(String activity, String url, Object tag) {
    }

    @Override
    public void onError(String activity, String url, Object tag) {
    }

    @Override
    public void onCancel(String activity, String url, Object tag) {
    }

    @Override
    public void success(_Record record) {
    }

    @Override
    public void failed() {
    }

    /**
     * Releases the recorder and starts playback of mRecordFilePath off the UI thread, from the
     * beginning of the clip. It always returns null, and onPostExecute adds nothing.
     */
    public class SaveRecordTask extends AsyncTask<Void, Void, NetworkResult> {

        @Override
        protected NetworkResult doInBackground(Void... params) {
            MediaUtil.getInstance().releaseRecord();
            MediaUtil.getInstance().start(mRecordFilePath, 0,
                    PicturePublishActivity.this, PicturePublishActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(NetworkResult result) {
            super.onPostExecute(result);
        }

    }

    /**
     * If the toggle is off and the user is not synced to platform 1, the OAuth screen opens and a
     * REQUEST_SINA result turns it on; otherwise the toggle simply flips.
     */
    private void enableSina() {
        if (!mSinaEnable && !WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(1)) {
            startActivityForResult(new Intent(PicturePublishActivity.this, WeiboOAuthActivity.class), REQUEST_SINA);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            setSinaEnable(!mSinaEnable);
        }
    }
    
    /**
     * Stores the choice in Config, so the next publish screen starts with the same flag, and
     * recolors the icon.
     */
    private void setSinaEnable(boolean enable) {
        mSinaEnable = enable;
        Config.getInstance().setIfShareToSinaWeibo(mSinaEnable);
        mSina.setImageResource(enable ? R.drawable.icon_weibo : R.drawable.icon_weibo_gray);
    }
    
    /**
     * Same rule as enableSina for platform 2 and REQUEST_QZONE.
     */
    private void enableQZone() {
        if (!mQZoneEnable && !WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(2)) {
            startActivityForResult(new Intent( PicturePublishActivity.this, QZoneOAuthActivity.class), REQUEST_QZONE);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            setQZoneEnable(!mQZoneEnable);
        }
    }
    
    
    /**
     * Stores the QZone choice in Config and recolors its icon.
     */
    private void setQZoneEnable(boolean enable) {
        mQZoneEnable = enable;
        Config.getInstance().setIfShareToQzone(mQZoneEnable);
        mQZone.setImageResource(enable ? R.drawable.icon_qzone : R.drawable.icon_qzone_gray);
        
    }
    private void enableShare(boolean share) {
        mIsShare = share;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.weibo_share:
            enableSina();
            break;
        case R.id.qzone_share:
            enableQZone();
            break;
        default:
                break;
        }
    }
}
