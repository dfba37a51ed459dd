/*
 * Shows one user's home page: a header with cover image, portrait, credit count and baby details,
 * above a pull-to-refresh list of that user's records fetched from the server page by page.
 * onCreate works out whether the viewed user is the signed-in user and, if so, fills the list at
 * once from the local record cache. It then either calls init directly or first refetches the user
 * with GetUserInfoTask. init fills the header and asks for the first page; each RefreshTask stores
 * the session and the last record id, which the next pull sends back as its cursor. Tapping the
 * portrait animates an enlarged copy to the screen centre, and zoomImage drags or pinch-zooms that
 * copy through a shared Matrix.
 */
package com.dorsarix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.NewListAdatper;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.Config;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.CoverView;
import com.dorsarix.widget.HomePullToRefreshListView;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget.MoreItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Registered with RecordEventDispatch and WuliApplication in onCreate, so record removals and
 * changes reach the adapter; the list calls onRefresh, and header taps arrive in onClick.
 */
public class PersonalHomeActivity extends WuliActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, RecordEventDispatch.RecordListener,
        HomePullToRefreshListView.OnRefreshListener, WuliApplication.CurrentUserListener,
        NewListAdatper.ShareRecordListener {

    /**
     * Intent extra key; when it is true, onCreate fetches the user from the server before init
     * instead of trusting the passed User object.
     */
    public static final String NEED_TO_REFRESH = "needtorefresh";
    private final int ZOOM_IMAGE = 10001;
    /**
     * Sent as the server page size, and also the most records kept in the personal-home cache,
     * both after the first page and after a removal.
     */
    private static final int PAGE_SIZE = 20;

    private HomePullToRefreshListView mRecordlist;
    private NewListAdatper mNewListAdapter;

    private List<_Record> mRecords;
    private MoreItem mMoreItem;
    private View mListFooter;
    private LastRecordItem mLastRecordItem;
    /**
     * Record id of the last loaded record, sent as the cursor on the next pull; 0 asks for the
     * first page, which clears the list before filling it.
     */
    private long mCursor = 0;
    private boolean mChanged = false;
    private boolean mUserInfoChanged = false;

    private User mUser;

    /**
     * Set in morePage and cleared in onPostExecute, so at most one RefreshTask runs at a time.
     */
    private boolean mLoading = false;
    private LinearLayout mLoadView;

    /**
     * True when no "user" extra was given, or its id matches the signed-in user; it enables the
     * local cache, removal handling and the own-friends target.
     */
    private boolean mIsSelf = false;

    private AsyncImageView mPortrait;
    private View mPortraitParent;

    /**
     * Full-screen layer that is visible only while the enlarged portrait is shown; onBackPressed
     * checks it to decide between shrinking the portrait and leaving.
     */
    private View mFlyView;
    private AsyncImageView mFlyPortrait;
    private RelativeLayout mFlyPortraitParent;

    private boolean mLoaded;
    private boolean mIsFirst;
    private int mRequestSize;
    /**
     * Session string returned with each page and passed back with the next cursor; a missing key
     * in the response resets it to null.
     */
    private String mSession;
    private long mLastRecordId;
    private int mLastRecordCount;
    private boolean needToRefresh;

    private CoverView mConver;
    private View mHeaderItem;
    private View mBabyInfo;

    /**
     * no touch gesture in progress
     */
    private static final int NONE = 0;
    /**
     * one finger is dragging the image
     */
    private static final int DRAG = 1;

    /**
     * two fingers are zooming the image
     */
    private static final int ZOOM = 2;

    /**
     * current touch mode: NONE, DRAG or ZOOM
     */
    private int mode = NONE;

    /**
     * save scaled image matrix
     */
    private Matrix matrix = new Matrix();

    /**
     * save image tempo matrix when scale ,use when image matrix change
     */
    private Matrix savedMatrix = new Matrix();

    /**
     * touch position when the gesture started
     */
    private PointF start = new PointF();

    /**
     * midpoint between the two fingers
     */
    private PointF mid = new PointF();

    /**
     * Last pinch ratio that passed the size limits; reset to 1 when a finger lifts and reused
     * whenever a new ratio is rejected.
     */
    private float oldScale;
    /**
     * Becomes true once the finger has moved more than 32 pixels from the touch-down point; until
     * then moves do not translate the image.
     */
    private boolean isDragged = false;
    private float preDist;

    /**
     * distance between the two fingers when the second one went down
     */
    private float oldDist;

    /**
     * the left distance between image and edge
     */
    private int distancex;

    /**
     *  the top distance between image and edge
     */
    private int distancey;

    /**
     * Per-move translation after clamping, so the image never leaves less than mOffset pixels
     * inside the view.
     */
    private int deltax;
    private int deltay;

    /**
     * Pixels of the image that must stay inside the view on each side while dragging, and the edge
     * margin checked before allowing growth.
     */
    private int mOffset = 100;

    /**
     * Hides cover, portraits and list images when any message arrives; onPause posts it 350 ms
     * later and onResume removes it, so a quick return keeps the images on screen.
     */
    private Handler imageHideHander = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            mConver.hide();
            mPortrait.hide();
            if(mFlyPortrait != null) mFlyPortrait.hide();
            mNewListAdapter.hide();
        }
    };
    
    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState Saved bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_layout);

        findViewById(R.id.friend).setOnClickListener(this);

        // Image caches are looked up by the activity tag plus a suffix, so the sizes set here only
        // apply to this screen's caches.
        ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
        AnohotImageCache.getInstance(ACTIVITY_TAG).setSize(3);
        AnohotImageCache.getInstance(ACTIVITY_TAG + "small_picture").setSize(30);
        AnohotImageCache.getInstance(ACTIVITY_TAG + "medium_picture").setSize(10);

        // Paging starts clean: cursor 0 and no session mean the first request returns the first
        // page.
        mRequestSize = 20;
        mCursor = 0l;
        mSession = null;
        mIsFirst = true;

        Bundle bundle = getIntent().getExtras();
        // Starts as true and is cleared only when a "user" extra is present and either nobody is
        // signed in or the ids differ; for example, current id 5 and extra id 7 give false.
        mIsSelf = true;
        if (bundle != null && bundle.containsKey("user")) {
            mUser = (User) bundle.getSerializable("user");
            User currentUser = WuliApplication.getInstance().getCurrentUser();
            if (currentUser == null) {
                mIsSelf = false;
            } else {
                if (currentUser.getId() != mUser.getId()) {
                    mIsSelf = false;
                }
            }
        } else {
            // With no extra, the page shows the signed-in user.
            mUser = WuliApplication.getInstance().getCurrentUser();
        }

        if (bundle != null && bundle.containsKey(NEED_TO_REFRESH)) {
            needToRefresh = bundle.getBoolean(NEED_TO_REFRESH);
        }

        mLoadView = (LinearLayout) this.findViewById(R.id.loading);

        findViewById(R.id.back).setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mUser.getNickname());

        mLastRecordItem = new LastRecordItem(this, mUser);

        mRecordlist = (HomePullToRefreshListView) this.findViewById(R.id.records);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderItem = inflater.inflate(R.layout.item_header_personal, null);
        mHeaderItem.setPadding(0, 0, 0, 15);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mConver = (CoverView) mHeaderItem.findViewById(R.id.conver);

        // The cover is as wide as the display and half as tall, e.g. 720x360 on a 720-pixel-wide
        // screen; the same two numbers are passed to setHeightRange.
        ViewGroup.LayoutParams params = mConver.getLayoutParams();
        params.width = display.getWidth();
        params.height = display.getWidth() / 2;
        mConver.setLayoutParams(params);
        mConver.setHeightRange(display.getWidth(), display.getWidth() / 2);
        
        mConver.setOnClickListener(this);
        mConver.setActivity(ACTIVITY_TAG);

        // Each image view gets its own ImageOptions with the cover's size and a rect shape, so
        // both portraits are requested at the cover's dimensions.
        ImageOptions options = new ImageOptions();
        options.setWidth(params.width);
        options.setHeight(params.height);
        options.setShape("rect");

        mConver.setImageOptions(options);

        mPortraitParent = mHeaderItem.findViewById(R.id.portrait_parent);
        mPortrait = (AsyncImageView) mHeaderItem.findViewById(R.id.portrait);
        mPortrait.setActivity(ACTIVITY_TAG);
        mPortrait.setOnClickListener(this);

        mPortrait.setUrl(mUser == null ? null: mUser.getProfileImageUrl());

        mFlyPortrait = (AsyncImageView) this.findViewById(R.id.fly_portrait);
        mFlyPortrait.setActivity(ACTIVITY_TAG);
        mFlyPortrait.setOnClickListener(this);

        mFlyPortrait.setUrl(mUser == null ? null: mUser.getProfileImageUrl());

        mFlyPortraitParent = (RelativeLayout) this.findViewById(R.id.fly_portrait_parent);
        mFlyView = this.findViewById(R.id.fly_portrait_screen);
        mFlyView.setOnClickListener(this);

        ImageOptions options1 = new ImageOptions();
        options1.setWidth(params.width);
        options1.setHeight(params.height);
        options1.setShape("rect");

        mPortrait.setImageOptions(options1);

        ImageOptions options2 = new ImageOptions();
        options2.setWidth(params.width);
        options2.setHeight(params.height);
        options2.setShape("rect");

        mFlyPortrait.setImageOptions(options2);

        TextView usercredit = (TextView) mHeaderItem.findViewById(R.id.usercredit);
        usercredit.setText(String.valueOf(mUser.getCredit()));

        mRecordlist.setCoverHeader(mHeaderItem, mConver);

        mMoreItem = new MoreItem(this, R.layout.item_more);
        
        mBabyInfo = LayoutInflater.from(this).inflate(R.layout.bb_info, null);
        
        mMoreItem.findViewById(R.id.value).setOnClickListener(this);
        mRecordlist.setOnItemClickListener(this);
        mRecordlist.setOnRefreshListener(this);

        mListFooter = LayoutInflater.from(this).inflate(R.layout.record_list_footer, null);
        
        mNewListAdapter = new NewListAdatper(this, mRecordlist, ACTIVITY_TAG, this);
        
        // Only the scroll direction is used: it is forwarded to the four caches keyed by the
        // activity tag and its size suffixes.
        mRecordlist.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener(){

            @Override
            public void showImages() {

            }

            @Override
            public void hideImages() {

            }

            @Override
            public void setIsUp(boolean isUp) {
                ImageCache.getInstance(ACTIVITY_TAG).setUp(isUp);
                ImageCache.getInstance(ACTIVITY_TAG + "big_picture").setUp(isUp);
                ImageCache.getInstance(ACTIVITY_TAG + "medium_picture").setUp(isUp);
                ImageCache.getInstance(ACTIVITY_TAG + "small_picture").setUp(isUp);
            }
            
        });

        mChanged = false;

        // Both registrations let record and user events reach this activity until onDestroy.
        RecordEventDispatch.getInstance().addRecordListener(this);
        WuliApplication.getInstance().addCurrentUserListener(this);

        mRecords = new ArrayList<_Record>();

        // For the own page, cached records are shown before any network reply, and the adapter and
        // mRecords receive the same records so their counts match.
        if(mIsSelf) {
            _Record[] records = RecordDatabase.getPersonalHomeRecordDatabase().getRecords();
            if(records != null && records.length > 0) {
                mNewListAdapter.addRecords(records);
                for (int i = 0; i < records.length; i++) {
                    mRecords.add(records[i]);
                }
            }
        }

        // Without the refresh flag, init runs with the User from the intent; with it,
        // GetUserInfoTask replaces mUser first and then calls init.
        if(!needToRefresh) {
            init();
        } else {
            new GetUserInfoTask().execute();
        }

    }

    /**
     * Runs once mUser is final: it sets the cover, fills the baby block, attaches the adapter when
     * cached rows exist, then asks for the first page.
     */
    private void init() {

        mConver.setUrl(mUser == null ? null: mUser.getCoverImageUrl());
        mConver.show();

        // user type 1: has a baby, 2: pregnant
        boolean hasbaby = mUser.getType() == 1;
        boolean haspregnant = mUser.getType() == 2;

        final TextView name = (TextView) mBabyInfo.findViewById(R.id.bbname);
        final TextView age = (TextView) mBabyInfo.findViewById(R.id.time);
        final TextView label = (TextView) mBabyInfo.findViewById(R.id.time_label);
        Calendar calendar = Calendar.getInstance();
        ImageView icon = (ImageView) mBabyInfo.findViewById(R.id.bb_icon);

        // Both user types share the icon and the "Born" label; any other type hides name, label
        // and date.
        if (hasbaby || haspregnant) {
            name.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);
            age.setVisibility(View.VISIBLE);
            name.setText(mUser.getBabyName());

            label.setText("Born");

            // With no birthday the current time is formatted instead, so the date shows today.
            calendar
                    .setTimeInMillis(mUser.getBirthday() != null ? mUser.getBirthday().getDate() : System.currentTimeMillis());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            age.setText(sdf.format(calendar.getTime()));

            icon.setImageResource(R.drawable.icon_type1);

        } else {
            name.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            age.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.weibbdt);
        }

        // The adapter is attached here only when cached records exist; otherwise RefreshTask
        // attaches it on the first successful reply.
        if(mRecords.size() > 0) {
            mRecordlist.addFooterView(mLastRecordItem);

            mRecordlist.setAdapter(mNewListAdapter);
            mNewListAdapter.notifyDataSetChanged();
        }

        // Cursor 0 with a null session requests the first page, whose reply replaces the cached
        // rows.
        morePage(0, null);
    }
    
    @Override
    public void onBackPressed() {
        // While the enlarged portrait is visible, Back shrinks it instead of leaving the screen.
        if (mFlyView.isShown()) {
            zoomInPortrait();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }
    
    @Override
    protected void onPause() {
        ImageLoader.getInstance().pause(ACTIVITY_TAG);
        MediaLoader.getInstance().pause(ACTIVITY_TAG);

        super.onPause();
        
        // The delay gives a quick resume time to cancel the hide in onResume before the images are
        // released.
        imageHideHander.sendEmptyMessageDelayed(0, 350);

    }

    @Override
    protected void onResume() {
        ImageFactory.log();
        ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
        MediaLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);

        imageHideHander.removeMessages(0);
        // The cover is shown again only when isPaused() reports true; this runs before
        // super.onResume.
        if(isPaused()) {
            mConver.show();
        }
        mPortrait.show();
        if(mFlyPortrait != null ) mFlyPortrait.show();

        if(mNewListAdapter != null) {
            mNewListAdapter.notifyDataSetChanged(true);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        RecordEventDispatch.getInstance().removeRecordListener(this);
        WuliApplication.getInstance().removeCurrentUserListener(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Pending loads under the tag are cancelled at once, while images are hidden and the
        // adapter cleared 500 ms later, after the exit transition has started.
        super.finish();
        ImageLoader.getInstance().cancel(ACTIVITY_TAG);
        MediaLoader.getInstance().cancel(ACTIVITY_TAG);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mConver.hide();
                mPortrait.hide();
                if(mFlyPortrait != null) mFlyPortrait.hide();
                mNewListAdapter.clear();
            }
        }, 500);
    }

    /**
     * drag and pinch-zoom the enlarged portrait
     */
    private boolean zoomImage(MotionEvent event) {

        boolean handled = false;

        // Masking drops the pointer index, so any finger's ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP matches the cases below.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        // when mouse click
            case MotionEvent.ACTION_DOWN:
                // Snapshot of the matrix at touch-down; every move rebuilds from it, so
                // translations are measured from the start point and do not add up across moves.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                isDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: 
            // Small finger jitter below 32 pixels on both axes only arms the drag and leaves the
            // image where it is.
            if (!isDragged) {
                if (Math.abs(event.getX() - start.x) > 32 || Math.abs(event.getY() - start.y)  > 32) {
                    isDragged = true;
                }
            } else if (mode == DRAG) { // drag
                matrix.set(savedMatrix);

                // The image's current scale factors give its on-screen size, e.g. a 200-pixel
                // bitmap at scale 1.5 gives twidth 300.
                Matrix tempmatrix = mFlyPortrait.getImageMatrix();
                float[] values = new float[9];
                tempmatrix.getValues(values);

                int width = ((BitmapDrawable)mFlyPortrait.getDrawable()).getBitmap().getWidth();
                int height = ((BitmapDrawable)mFlyPortrait.getDrawable()).getBitmap().getHeight();

                float scalex = values[Matrix.MSCALE_X];
                float scaley = values[Matrix.MSCALE_Y];

                int twidth = (int)(width * scalex);
                int theight = (int)(height * scaley);

                // Clamps the left edge to the range from -twidth+mOffset to viewWidth-mOffset;
                // with view width 720, distancex 600 and a raw delta of 50, 650 exceeds 620, so
                // deltax becomes 720-600-100 = 20.
                deltax = (int) (event.getX() - start.x);
                if (distancex + deltax < -twidth + mOffset) {
                    deltax = -twidth - distancex + mOffset;
                } else if (distancex + deltax == -twidth + mOffset) {
                    deltax = 0;
                } else if (distancex + deltax > mFlyPortrait.getWidth() - mOffset) {
                    deltax = mFlyPortrait.getWidth() - distancex - mOffset;
                } else if (distancex + deltax == mFlyPortrait.getWidth() - mOffset) {
                    deltax = 0;
                }

                // Same clamp vertically, using the displayed height and the view height.
                deltay = (int)(event.getY() - start.y);
                if (distancey + deltay < -theight + mOffset) {
                    deltay =  -theight - distancey + mOffset;
                } else if (distancey + deltay == -theight + mOffset ) {
                    deltay = 0;
                } else if (distancey + deltay > mFlyPortrait.getHeight() - mOffset) {
                    deltay = mFlyPortrait.getHeight() -  distancey - mOffset;
                } else if (distancey + deltay == mFlyPortrait.getHeight() - mOffset) {
                    deltay = 0;
                }

                matrix.postTranslate(deltax, deltay);
            }
                // deal with zoom
                if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Ratio against the finger distance at the second touch-down; fingers 100
                        // pixels apart that spread to 150 give 1.5.
                        float scale = newDist / oldDist;

                        Matrix tempmatrix = mFlyPortrait.getImageMatrix();
                        float[] values = new float[9];
                        tempmatrix.getValues(values);

                        int width = ((BitmapDrawable)mFlyPortrait.getDrawable()).getBitmap().getWidth();
                        int height = ((BitmapDrawable)mFlyPortrait.getDrawable()).getBitmap().getHeight();

                        float scalex = values[Matrix.MSCALE_X];
                        float scaley = values[Matrix.MSCALE_Y];

                        float left = values[Matrix.MTRANS_X];
                        float top = values[Matrix.MTRANS_Y];

                        int twidth = (int)(width * scalex);
                        int theight = (int)(height * scaley);

                        int screenw = mFlyPortrait.getWidth();
                        int screenh = mFlyPortrait.getHeight();

                        // Growth is refused while the image is already pushed against an edge
                        // margin; the last accepted scale is applied instead.
                        if (scale > 1 && (twidth + left < mOffset || left > screenw - mOffset 
                                || theight + top < mOffset || top > screenh - mOffset)) {
                            scale = oldScale;
                        } else {
                            // Limits use the shorter screen side: shrinking stops once the image
                            // is under half of it and growing stops once it is over double.
                            if (screenw <= screenh) {
                                if (twidth < screenw / 2 && scale < oldScale) {
                                    scale = oldScale;
                                } else {
                                    if (twidth > screenw * 2 && scale > oldScale) {
                                        scale = oldScale;
                                    } else {
                                        oldScale = scale;
                                    }
                                }
                            } else {
                                if (theight < screenh / 2 && scale < oldScale) {
                                    scale = oldScale;
                                } else {
                                    if (theight > screenh * 2 && scale > oldScale) {
                                        scale = oldScale;
                                    } else {
                                        oldScale = scale;
                                    }
                                }
                            }
                        }
                        
                        // A zero ratio would collapse the image, so it is treated as no change.
                        if (scale == 0) {
                            scale = 1;
                        }
                        
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
        // deal with two finger click
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zoom starts only when the two fingers are more than 10 pixels apart, so the
                // ratio in ACTION_MOVE never divides by a tiny distance.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The image's current translation is saved as the base for the next drag's clamp,
                // and oldScale returns to 1 for the next pinch.
                mode = NONE;
                // A gesture that passed the drag threshold is consumed here and not passed on.
                if (isDragged) {
                    handled = true;
                }
                Matrix tempmatrix = mFlyPortrait.getImageMatrix();
                float[] values = new float[9];
                tempmatrix.getValues(values);
                distancex = (int) values[Matrix.MTRANS_X];
                distancey = (int) values[Matrix.MTRANS_Y];
                oldScale = 1;
                break;
            default:
                break;
        }

        // The matrix is applied on every event, including down and up, which reapply the saved
        // state.
        mFlyPortrait.setImageMatrix(matrix);
        // Touches that never became a drag still go through normal dispatch, so taps reach the
        // views.
        if (!handled) {
            handled = super.dispatchTouchEvent(event);
        }
        return handled;
    }

    /** count the two finger distance  */
    private float spacing(MotionEvent event) {
        // Only pointers 0 and 1 are measured, so a third finger does not affect spacing or
        // midpoint.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /** caculate two fingers's center point(mid) */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2); 
    }

    /**
     * 下拉加载更多
     * 
     */
    private void morePage(long cursor, String psession) {
        // A request made while one is in flight is dropped, not queued.
        if (!mLoading) {
            mLoading = true;
            mMoreItem.start();
            new RefreshTask(mUser.getId(), cursor, psession).execute();
        }
    }

    private class RefreshTask extends AsyncTask<Void, Void, NetworkResult> {

        private long userId = -1L;
        private long cursor = 0;
        private String session;
        private int pageSize;
        private long myId;
        
        public RefreshTask(long userId,  long cursor, String session) {

            this.cursor = cursor;
            this.userId = userId;
            this.session = session;
            pageSize = PAGE_SIZE;

            // myId is 0 when nobody is signed in; cursor, session and page size are fixed when the
            // task is built.
            User user = WuliApplication.getInstance().getCurrentUser();
            myId = user != null ? user.getId() : 0L;
        }

        @Override
        protected void onPreExecute() {
            mLoadView.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected NetworkResult doInBackground(Void... params) {
            return WuliNetwork.getInstance().userrecords(myId, userId, cursor, pageSize,
                    session, null, null);
        }
        
        @Override
        protected void onPostExecute(NetworkResult result) {
            try {
                // Loading and refresh state are cleared before the result code is checked, so a
                // failed reply still allows the next pull.
                mLoadView.setVisibility(View.GONE);
                mLoading = false;
                mRecordlist.onRefreshComplete();
                mMoreItem.stop();

                if ("0".equals(result.getCode())) {
                    JSONObject obj = (JSONObject) result.getData();
                    Hashtable<String, Object> hash = DataParser
                            .parserRecords((JSONObject) result.getData());
                    // isFinal 1 marks the last page: the last-record footer replaces the more item
                    // and the list stops offering more.
                    boolean isfinal = ((Integer) hash.get("isFinal")).intValue() == 1;

                    String s = null;
                    if (obj.containsKey("session")) {
                        s = obj.getString("session");
                    }

                    mSession = s;
                    mIsFirst = false;

                    mRecordlist.setHasMore(!isfinal);

                    if (hash.containsKey("records")) {

                        _Record[] records = (_Record[]) hash.get("records");
                        // Both footers are removed so exactly one is added back below, whichever
                        // one was showing.
                        mRecordlist.removeFooterView(mLastRecordItem);
                        mRecordlist.removeFooterView(mMoreItem);

                        Config.getInstance().setRecordChanged(false);

                        // A cursor of 0 means a fresh first page: old rows are dropped, and the
                        // own page caches the raw JSON of at most 20 records, e.g. 20 of 35
                        // returned.
                        if (cursor == 0) {
                            mNewListAdapter.clear();
                            mRecords.clear();

                            if (mIsSelf) {
                                JSONArray array = obj.getJSONArray("records");
                                int size = array.size(); 
                                if(size > PAGE_SIZE) {
                                    size = PAGE_SIZE;
                                }
                                JSONObject[] objs = new JSONObject[size];
                                for(int i = 0;i<size;i++) {
                                    objs[i] = array.getJSONObject(i);
                                }
                                RecordDatabase.getPersonalHomeRecordDatabase().setRecords(objs);
                            }
                        }

                        // The next pull continues after the last record of this page.
                        if (records.length > 0) {
                            mCursor = records[records.length - 1].getRecordID();
                        }

                        if (isfinal) {
                            mRecordlist.addFooterView(mLastRecordItem);
                        } else {
                            mRecordlist.addFooterView(mMoreItem);
                        }

                        // The adapter is attached lazily when init found no cached rows.
                        if (mRecordlist.getAdapter() == null) {
                            mRecordlist.setAdapter(mNewListAdapter);
                        }

                        for (int i = 0; i < records.length; i++) {
                            mRecords.add(records[i]);
                        }

                        mNewListAdapter.addRecords(records);
                        mNewListAdapter.hideUseless();

                        mNewListAdapter.notifyDataSetChanged();

                    }
                } else if("060301".equals(result.getCode())) {
                    morePage(0, null);
                } else {
                    // For this code the viewed user is removed from the signed-in user's friends
                    // in the user object, config, friend database and application, but only when
                    // removeFriend reports a change; the alert still shows.
                    if("060302".equals(result.getCode())) {
                        User curUser = WuliApplication.getInstance().getCurrentUser();
                        if(curUser != null && curUser.removeFriend(mUser.getId())) {
                            Config.getInstance().setCurrentUser(curUser);
                            FriendDatabase.getFriendRecordDatabase().deleteFriends(mUser.getId());
                            WuliApplication.getInstance().removeFriend(mUser);
                        }
                    }
                    // The server message is shown, or fixed fallback text when it is null.
                    SysUtil.alert(PersonalHomeActivity.this,
                            result.getMessage() != null ? result.getMessage() : "服务器错误");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
    }

    /**
     * Reloads the viewed user as seen by the signed-in user; only success replaces mUser and runs
     * init, so after a failure no records are requested.
     */
    public class GetUserInfoTask extends AsyncTask<Void, Void, NetworkResult> {

        @Override
        protected NetworkResult doInBackground(Void... params) {
            User user = WuliApplication.getInstance().getCurrentUser();
            long myid = user != null ? user.getId() : 0L;
            return WuliNetwork.getInstance().getUser(myid, mUser.getId(), null);
        }

        @Override
        protected void onPostExecute(NetworkResult result) {
            if ("0".equals(result.getCode())) {
                JSONObject jsonObj = (JSONObject) result.getData();
                mUser = DataParser.parserUser(jsonObj);
                
                PersonalHomeActivity.this.init();
            } else {
                if (!isPaused()) {
                    // Code "1" gets a fixed network message, other codes the server's message, and
                    // nothing is shown while the activity is paused.
                    if ("1".equals(result.getCode())) {
                        SysUtil.alert(PersonalHomeActivity.this, "网断了，和宝贝玩一会儿再来");
                    } else {
                        SysUtil.alert(PersonalHomeActivity.this, result.getMessage());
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
                overridePendingTransition(R.anim.left_in, R.anim.right_out);

                break;
            case R.id.portrait:
                zoomOutPortrait();
                break;
            case R.id.friend:
            {
                ImageFactory.log();
                Intent intent;
                // friend list of the current user or of another user
                if(mIsSelf) {
                    // Either way the viewed user is passed in the "user" extra to the started
                    // activity.
                    intent = WuliApplication.getInstance().switchActivity(16);
                } else {
                    intent = WuliApplication.getInstance().switchActivity(24);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", mUser);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
                break;
            case R.id.value:
                mRecordlist.onRefresh();
                break;
            case R.id.fly_portrait_screen:
                // Stops the running zoom animation before starting the shrink, so the two
                // animations do not overlap.
                mFlyPortraitParent.clearAnimation();
                zoomInPortrait();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onPublish(_Record record) {

    }

    @Override
    public void onRemove(_Record record) {
        // Only the own page handles removals: after the adapter drops the record, its first 20
        // records replace the personal-home cache.
        if(mIsSelf && mNewListAdapter.removeRecord(record)) {
            mNewListAdapter.notifyDataSetChanged();
            _Record[] records = mNewListAdapter.getTopRecords(PAGE_SIZE);
            RecordDatabase.getPersonalHomeRecordDatabase().setRecords(records);
        }
    }

    @Override
    public void onRefresh() {
        // A pull continues from the stored cursor and session, so it fetches the next page and
        // does not reload the first one.
        morePage(mCursor, mSession);
    }

    @Override
    public void onCurrentUserChanged(User user) {

    }

    @Override
    public void onLogin(User user) {

    }

    @Override
    public void onLogout() {

    }

    /**
     * Hides the small header portrait as the copy starts growing, so only the flying copy is
     * visible.
     */
    private Animation.AnimationListener zoomOutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            mPortraitParent.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    };

    private Animation.AnimationListener zoomInListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // When the shrink ends, the header portrait is shown again and the overlay removed,
            // which ends the enlarged state checked in onBackPressed.
            mPortraitParent.setVisibility(View.VISIBLE);
            mFlyView.setVisibility(View.GONE);
        }
    };

    /**
     * Reverses zoomOutPortrait: a 300 ms translate plus a 3x-to-1x scale around the view centre,
     * and fillAfter keeps the final frame.
     */
    private void zoomInPortrait() {
        Rect frame= new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame gives the status bar height, used to offset the vertical
        // positions.
        int statusBarHeight= frame.top; 
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int[] src_location = new int[2];
        int[] des_location = new int[2];
        mPortraitParent.getLocationOnScreen(src_location);

        // Target point: on a 720x1280 display with a 120x120 portrait parent this gives 360-180 =
        // 180 and 640-120 = 520.
        des_location[0] = display.getWidth() / 2 - mPortraitParent.getWidth() * 3 / 2;
        des_location[1] = display.getHeight() / 2 - mPortraitParent.getHeight();

        Animation trans_anim = new TranslateAnimation(des_location[0] - src_location[0], src_location[0],
                des_location[1] - src_location[1], src_location[1] - statusBarHeight);
        Animation scale_anim = new ScaleAnimation(3.0f, 1.0f, 3.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);

        AnimationSet anim_set = new AnimationSet(true);
        anim_set.setDuration(300);
        anim_set.setFillAfter(true);
        anim_set.addAnimation(trans_anim);
        anim_set.addAnimation(scale_anim);
        anim_set.setAnimationListener(zoomInListener);

        mFlyPortraitParent.startAnimation(anim_set);
    }

    private void zoomOutPortrait() {
        Rect frame= new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight= frame.top; 
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int[] src_location = new int[2];
        int[] des_location = new int[2];
        mPortraitParent.getLocationOnScreen(src_location);

        des_location[0] = display.getWidth() / 2 - mPortraitParent.getWidth() * 3 / 2;
        des_location[1] = display.getHeight() / 2 - mPortraitParent.getHeight();

        // The grow animation scales 1x to 3x around the view's own centre over 300 ms and keeps
        // the end state.
        Animation trans_anim = new TranslateAnimation(src_location[0], des_location[0] - src_location[0],
                src_location[1] - statusBarHeight, des_location[1] - src_location[1]);
        Animation scale_anim = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);

        AnimationSet anim_set = new AnimationSet(true);
        anim_set.setDuration(300);
        anim_set.setFillAfter(true);
        anim_set.addAnimation(trans_anim);
        anim_set.addAnimation(scale_anim);
        anim_set.setAnimationListener(zoomOutListener);

        mFlyPortraitParent.startAnimation(anim_set);

        // The overlay becomes visible right after the animation starts, so its taps and Back can
        // shrink the portrait.
        mFlyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void shareRecord(_Record record, int shareType) {
    }

    @Override
    public void onChanged(_Record record) {
        // Changes are forwarded to the adapter only once it exists.
        if(mNewListAdapter != null) {
            mNewListAdapter.onChanged(record);
        }
    }

}
