/*
 * Shows the current user's home timeline of records. On start it fills the list from the home
 * record database, then a RefreshTask fetches records from the network by cursor and merges them
 * into mRecords and mNewListAdapter. A cursor of 0 replaces the whole list; any other cursor
 * appends to it, and mLoading lets only one fetch run at a time. Record events (publish, remove,
 * change) and user changes arrive through listeners that onStart registers and onDestory removes,
 * and each list change writes the top PAGE_SIZE records back to the database as the cache for the
 * next start. Sharing either opens an OAuth screen and resumes in setForResult, runs a
 * ShareRecordTask, or hands the record to the Weixin client.
 */
package com.dorsarix.page;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.im20.open.Weixin;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.QZoneOAuthActivity;
import com.dorsarix.activity.WeiboOAuthActivity;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.NewListAdatper;
import com.dorsarix.adapter.list.HomeListAdapter;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.media.MediaUtil;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.HomePullToRefreshListView;
import com.dorsarix.widget.MoreItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Home tab page that reacts to list clicks, record events, current-user changes, pull-to-refresh
 * and share requests from the list adapter.
 */
public class HomePage extends WuliPage implements View.OnClickListener,
        AdapterView.OnItemClickListener, RecordEventDispatch.RecordListener,
        WuliApplication.CurrentUserListener,
        HomePullToRefreshListView.OnRefreshListener, NewListAdatper.ShareRecordListener {
    private static final String TAG = "home_page";
    /**
     * Number of records requested per fetch, and also the number of records written to the
     * database cache after each list change.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Request code passed to startActivityForResult for the OAuth screens; setForResult uses it to
     * recognise that result and resume a pending share.
     */
    private static final int OPENPLATFORM_SYNC = 300001;
    private View mListFooter;
    private TabListener mTabListener;
    private ImageView mRefreshIcon;
    private long mLastRecordId;
    /**
     * Reset to 0 when each fetch completes; onResume reloads from cursor 0 while it is above zero.
     */
    private int mLastRecordCount;
    private HomePullToRefreshListView mRecordlist;
    /**
     * Mirrors the records held by mNewListAdapter; its size decides which footer is shown and
     * whether a pull refresh saves to the cache.
     */
    private List<_Record> mRecords;
    private HomeListAdapter mListAdapter;
    private User mUser;
    private View mBabyInfo;
    /**
     * Paging cursor: 0 means load from the newest record, otherwise the record ID of the last
     * record loaded, which the next request continues from.
     */
    private long mCursor = 0;
    private boolean mChanged = false;// 是否收到消息
    /**
     * Set by the current-user listener and consumed in onResume, which rebuilds the baby header
     * and reloads before clearing it.
     */
    private boolean mUserInfoChanged = false;
    private int mRequestSize;
    private RotateAnimation animation;
    private MoreItem mMoreItem;
    /**
     * Guards morePage so that a new RefreshTask is not started while one is in flight; cleared
     * first thing in onPostExecute.
     */
    private boolean mLoading = false;
    private NewListAdatper mNewListAdapter;
    /**
     * Kept in fields so that a share can resume in setForResult after the OAuth screen returns;
     * ShareRecordTask reads sharedRecord when it runs.
     */
    private _Record sharedRecord;
    private int shareType;


    @Override
    public void onCreate(WuliActivity activity, Bundle savedInstanceState,
            WuliPageGroup.PageGroupListener listener,
            WuliPage.PageRefreshListener refreshListener) {
        super.onCreate(activity, savedInstanceState, listener, refreshListener);
        PAGE_NAME = TAG;
        // The layout is inflated here, but its views are looked up in onStart through
        // findViewById, so onCreate must run first.
        mDecorView = (ViewGroup) LayoutInflater.from(activity).inflate(
                R.layout.home_page, null);
    }

    @Override
    public void onStart() {
        // mUser must be non-null from here on, because the header code and RefreshTask call its
        // methods without checks.
        mUser = WuliApplication.getInstance().getCurrentUser();
        findViewById(R.id.btn_menu).setOnClickListener(this);
        ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
        MediaLoader.getInstance().setCurrentActivity(PAGE_NAME);
        mRequestSize = PAGE_SIZE;
        mRefreshIcon = (ImageView) findViewById(R.id.refresh_btn);
        mRefreshIcon.setOnClickListener(this);
        // One full turn about the icon's centre per second, repeated until the RefreshTask's
        // finally block clears it.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());


        mRecordlist = (HomePullToRefreshListView) findViewById(R.id.records);
        mMoreItem = new MoreItem(mActivity, R.layout.item_more);
        mBabyInfo = LayoutInflater.from(mActivity).inflate(R.layout.bb_info,
                null);
        mMoreItem.findViewById(R.id.value).setOnClickListener(this);

        mRecordlist.setOnItemClickListener(this);
        mRecordlist.setOnRefreshListener(this);
        // Only the scroll direction is acted on: setIsUp passes it to the page's own image cache
        // and to its three size-suffixed caches.
        mRecordlist.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {

            @Override
            public void showImages() {
            }

            @Override
            public void hideImages() {
            }

            @Override
            public void setIsUp(boolean up) {
                ImageCache.getInstance(PAGE_NAME).setUp(up);
                ImageCache.getInstance(PAGE_NAME + "big_picture").setUp(up);
                ImageCache.getInstance(PAGE_NAME + "medium_picture").setUp(up);
                ImageCache.getInstance(PAGE_NAME + "small_picture").setUp(up);
            }
        });

        mListFooter = LayoutInflater.from(mActivity).inflate(
                R.layout.record_list_footer, null);

        // Callbacks of this adapter keep the home record database in step with edits made from the
        // list.
        mListAdapter = new HomeListAdapter(mActivity, mRecordlist, PAGE_NAME,
                1, null) {

            @Override
            protected void onPictureClick(String url) {
            }

            protected void onDeleteRecord(_Record record) {
                // After a delete the whole cache is rewritten with this adapter's newest PAGE_SIZE
                // records rather than removing one row.
                _Record[] records = getTopRecords(PAGE_SIZE);
                RecordDatabase.getHomeRecordDatabase().setRecords(records);
            };

            @Override
            protected void onUpdateRecordInfo(_Record record) {
                RecordDatabase.getHomeRecordDatabase().updateRecord(record);
            }

            protected void onRecordChanged(_Record record) {
                RecordDatabase.getHomeRecordDatabase().updateRecord(record);
            };

            @Override
            protected void onPortraitClick(User user) {
            }

        };
        mNewListAdapter = new NewListAdatper(mActivity, mRecordlist, PAGE_NAME,  this);

        mChanged = false;
        RecordEventDispatch.getInstance().addRecordListener(this);
        WuliApplication.getInstance().addCurrentUserListener(this);
        mListAdapter.setPageGroupListener(mActivity);
        mRecords = new ArrayList<_Record>();
        // Cached records are shown right away, before the network fetch below finishes.
        _Record[] records = RecordDatabase.getHomeRecordDatabase()
                .getRecords();
        if (records != null && records.length > 0) {
            mNewListAdapter.addRecords(records);
            for (int i = 0; i < records.length; i++) {
                mRecords.add(records[i]);
            }
        }

        // Type 1 and type 2 users get the baby name and formatted birthday in the header; every
        // other type hides those views and shows the generic icon.
        boolean born = false, isPregnant = false;
        if (mUser.getType() == 1)
            born = true;
        if (mUser.getType() == 2)
            isPregnant = true;
        TextView name = (TextView) mBabyInfo.findViewById(R.id.bbname);
        TextView time = (TextView) mBabyInfo.findViewById(R.id.time);
        TextView timelabel = (TextView) mBabyInfo.findViewById(R.id.time_label);
        Calendar calendar = Calendar.getInstance();
        ImageView iconIamge = (ImageView) mBabyInfo.findViewById(R.id.bb_icon);
        if (born) {
            name.setVisibility(View.VISIBLE);
            timelabel.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            name.setText(mUser.getBabyName());
            timelabel.setText("Born");
            // getBirthday().getDate() is used as epoch milliseconds and shown in the yyyy-MM-dd
            // pattern.
            calendar.setTimeInMillis(mUser.getBirthday().getDate());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            time.setText(sdf.format(calendar.getTime()));
            iconIamge.setImageResource(R.drawable.icon_type1);
        } else if (isPregnant) {
            name.setVisibility(View.VISIBLE);
            timelabel.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            name.setText(mUser.getBabyName());
            timelabel.setText("Born");
            calendar.setTimeInMillis(mUser.getBirthday().getDate());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            time.setText(sdf.format(calendar.getTime()));
            iconIamge.setImageResource(R.drawable.icon_type1);
        } else {
            name.setVisibility(View.GONE);
            timelabel.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            iconIamge.setImageResource(R.drawable.weibbdt);
        }
        // The footer and adapter are attached here only when the cache had records; otherwise
        // onPostExecute attaches the adapter after the first fetch.
        if (mRecords.size() > 0) {
            mRecordlist.addFooterView(mBabyInfo);
            mRecordlist.setAdapter(mNewListAdapter);
            // Posting defers clearPubNotice until the current message finishes; setTabListener
            // must have been called by then or mTabListener is null.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mTabListener.clearPubNotice();
                }
            });
        }

        // Starts the first network load from the current cursor, which is 0 on a new page, and
        // saves the result to the cache.
        morePage(mCursor, true, false, 0);

        super.onStart();
    }

    @Override
    public void onResume() {
        ImageFactory.log();
        ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
        MediaLoader.getInstance().setCurrentActivity(PAGE_NAME);
        // The header is rebuilt only after a user change was signalled; a null baby name falls
        // back to a fixed default text.
        if (mUserInfoChanged) {
            mUser = WuliApplication.getInstance().getCurrentUser();
            boolean born = false, isPregnant = false;
            if (mUser.getType() == 1)
                born = true;
            if (mUser.getType() == 2)
                isPregnant = true;
            TextView name = (TextView) mBabyInfo.findViewById(R.id.bbname);
            TextView time = (TextView) mBabyInfo.findViewById(R.id.time);
            TextView timelabel = (TextView) mBabyInfo
                    .findViewById(R.id.time_label);
            Calendar calendar = Calendar.getInstance();
            ImageView iconIamge = (ImageView) mBabyInfo
                    .findViewById(R.id.bb_icon);
            if (born) {
                name.setVisibility(View.VISIBLE);
                timelabel.setVisibility(View.VISIBLE);
                time.setVisibility(View.VISIBLE);
                name.setText(mUser.getBabyName() != null ? mUser.getBabyName()
                        : "宝宝");
                timelabel.setText("Born");
                calendar.setTimeInMillis(mUser.getBirthday().getDate());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                time.setText(sdf.format(calendar.getTime()));
                iconIamge.setImageResource(R.drawable.icon_type1);
            } else if (isPregnant) {
                name.setVisibility(View.VISIBLE);
                timelabel.setVisibility(View.VISIBLE);
                time.setVisibility(View.VISIBLE);
                name.setText(mUser.getBabyName() != null ? mUser.getBabyName()
                        : "宝宝");
                timelabel.setText("Born");
                calendar.setTimeInMillis(mUser.getBirthday().getDate());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                time.setText(sdf.format(calendar.getTime()));
                iconIamge.setImageResource(R.drawable.icon_type1);
            } else {
                name.setVisibility(View.GONE);
                timelabel.setVisibility(View.GONE);
                time.setVisibility(View.GONE);
                iconIamge.setImageResource(R.drawable.weibbdt);
            }
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
            if (mNewListAdapter != null) {
                mNewListAdapter.notifyDataSetChanged();
            }
        }
        // A user change or a pending record count forces a full reload from cursor 0; otherwise
        // the adapters just redraw their current rows.
        boolean reloadDropped = mLoading;
        if (mLastRecordCount > 0 || mUserInfoChanged) {
            morePage(0, true, mLastRecordCount > 0, mLastRecordCount);
        } else {
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
            if (mNewListAdapter != null) {
                mNewListAdapter.notifyDataSetChanged();
            }
        }
        updateMessage();
        // Cleared only when the reload above could start, so a reload dropped by a running fetch
        // is requested again on the next resume.
        if (!reloadDropped) {
            mUserInfoChanged = false;
        }
        super.onResume();
    }

    @Override
    public void activityOnPause() {
        // Runs the page's own pause steps first, then hides the adapter's content half a second
        // later on the main thread.
        onPause();
        if (mListAdapter != null) {
            mHideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNewListAdapter.hide();
                }
            }, 500);
        }
        super.activityOnPause();
    }

    @Override
    public void activityOnResume() {
        onResume();
        // Drops any pending message on imageHideHander and mHideHandler so that a queued hide
        // cannot run after the page is visible again.
        imageHideHander.removeMessages(0);
        mHideHandler.removeCallbacksAndMessages(null);
        if (mNewListAdapter != null) {
            mNewListAdapter.notifyDataSetChanged(true);
        }
        super.activityOnResume();
    }

    private final Handler mHideHandler = new Handler();

    /**
     * dispatchMessage is overridden, so every message sent to this handler, whatever its what
     * value, hides mListAdapter's content.
     */
    private Handler imageHideHander = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            mListAdapter.hide();
        }
    };

    @Override
    public void onPause() {
        // Pauses loaders keyed by this page's name and releases media playback and recording while
        // the page is hidden.
        ImageLoader.getInstance().pause(PAGE_NAME);
        MediaLoader.getInstance().pause(PAGE_NAME);
        MediaUtil.getInstance().release();
        MediaUtil.getInstance().releaseRecord();
        super.onPause();
    }

    @Override
    public void onDestory() {
        // Undoes what onStart registered; both listeners must be removed here or the singletons
        // keep calling a destroyed page.
        MediaLoader.getInstance().cancel(PAGE_NAME);
        RecordEventDispatch.getInstance().removeRecordListener(this);
        WuliApplication.getInstance().removeCurrentUserListener(this);

        if (mListAdapter != null) {
            mListAdapter.clear();
            mNewListAdapter.clear();
        }
        super.onDestory();
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view ID for the refresh icon, the menu button and the load-more buttons.
        switch (v.getId()) {
        case R.id.value:
            mRecordlist.onRefresh();
            break;
        case R.id.refresh_btn:
            ImageFactory.log();
            // Resetting the cursor to 0 makes the next fetch replace the list with the newest
            // records instead of appending.
            mCursor = 0;
            morePage(mCursor, true, false, 0);
            break;
        case R.id.btn_menu:
            mListener.changePage(2, 1);
            break;
        // The load-more button only changes its label here; it starts no request.
        case R.id.loadmore:
            Button mLoadMore = (Button) mListFooter.findViewById(R.id.loadmore);
            mLoadMore.setText("加载中");
            break;
        }
    }

    @Override
    public void onRefresh() {
        // Continues from mCursor and saves to the cache only while fewer than PAGE_SIZE records
        // are loaded: with 12 records it saves, with 40 it does not.
        morePage(mCursor, mRecords.size() < PAGE_SIZE, false, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onPublish(_Record record) {
        // A newly published record goes to position 0 both in mRecords and in the adapter, so the
        // two stay in the same order.
        if (mNewListAdapter != null) {
            if (mRecords.size() == 0) {
                // When the list was empty there was no footer yet, so the baby header is attached
                // now.
                mRecordlist.addFooterView(mBabyInfo);
            }
            if (mRecordlist.getAdapter() == null) {
                mRecordlist.setAdapter(mNewListAdapter);
            }
            record.setNeedToRefresh(true);
            mRecords.add(0, record);

            mNewListAdapter.addRecord(record, 0);
            mNewListAdapter.notifyDataSetChanged();
            // Scrolls to the top so that the new record is visible, then rewrites the cache with
            // the newest PAGE_SIZE records.
            mRecordlist.setSelection(0);

            _Record[] records = mNewListAdapter.getTopRecords(PAGE_SIZE);
            RecordDatabase.getHomeRecordDatabase().setRecords(records);
        }
        // showing comes from WuliPage; the publish notice is cleared only when this page is on
        // screen.
        if (showing) {
            mTabListener.clearPubNotice();
        }
    }

    @Override
    public void onRemove(_Record record) {
        // The list is redrawn and the cache rewritten only when the adapter actually held the
        // record.
        if (mNewListAdapter.removeRecord(record)) {
            mNewListAdapter.notifyDataSetChanged();
            _Record[] records = mNewListAdapter.getTopRecords(PAGE_SIZE);
            RecordDatabase.getHomeRecordDatabase().setRecords(records);
        }
    }

    @Override
    public void onCurrentUserChanged(User user) {
        // Only sets a flag; the header and list are rebuilt in the next onResume.
        mUserInfoChanged = true;
    }

    @Override
    public void onLogin(User user) {
        // A login is handled the same way as a change of current user.
        onCurrentUserChanged(user);
    }

    @Override
    public void onLogout() {
    }

    /**
     * Calls made while a fetch is running are dropped, not queued. Cursor 0 replaces the list;
     * needToSave makes the result overwrite the cache; update and count are passed through to
     * RefreshTask.
     */
    private void morePage(long cursor, boolean needToSave, boolean update,
            int count) {
        if (!mLoading) {
            mLoading = true;
            mMoreItem.start();
            new RefreshTask(cursor, mRequestSize, count, needToSave, update)
                    .execute();

        }
    }

    /**
     * Fetches one page of home records off the UI thread and merges it into the list on the UI
     * thread.
     */
    private class RefreshTask extends AsyncTask<Void, Void, NetworkResult> {
        private long cursor;
        private boolean needToSave;
        private boolean updateNewRrcord;
        private int mSize;
        private int count;

        public RefreshTask(long cursor, int size, int count,
                boolean needToSave, boolean updateNewRrcord) {
            super();
            this.cursor = cursor;
            this.needToSave = needToSave;
            this.updateNewRrcord = updateNewRrcord;
            this.mSize = size;
            this.count = count;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: starts the spinning icon and tells the
            // page group that a refresh began.
            mRefreshIcon.startAnimation(animation);
            mRefreshListener.refreshPage();
        }

        @Override
        protected NetworkResult doInBackground(Void... params) {
            // Runs off the UI thread and asks for mSize records after the given cursor for the
            // current user.
            return WuliNetwork.getInstance().homeRecords(mUser.getId(), cursor,
                    mSize, null);
        }

        @Override
        protected void onPostExecute(NetworkResult result) {
            try {
                // Loading state is reset before anything that can throw, so a failed parse still
                // lets the next morePage call run.
                mLoading = false;
                mChanged = false;
                mMoreItem.stop();
                mLastRecordCount = 0;
                // Code "0" means success; any other code goes to the error branch below.
                if ("0".equals(result.getCode())) {
                    Hashtable<String, Object> t = DataParser
                            .parserRecords((JSONObject) result.getData());
                    boolean isFinal = false;
                    // isFinal equal to 1 means the server has no older records, which turns off
                    // the list's more-loading.
                    if (t.containsKey("isFinal")) {
                        isFinal = (Integer) t.get("isFinal") == 1 ? true
                                : false;
                    }
                    mRecordlist.setHasMore(!isFinal);
                    if (t.containsKey("records")) {
                        _Record[] records = (_Record[]) t.get("records");
                        // Both footers are removed first and at most one is added back below, so
                        // the list never shows two footers.
                        mRecordlist.removeFooterView(mBabyInfo);
                        mRecordlist.removeFooterView(mMoreItem);
                        // Cursor 0 replaces the list and clears pending new-record messages; any
                        // other cursor appends the page after the records already loaded.
                        if (cursor == 0) {
                            mRecords.clear();
                            mNewListAdapter.clear();
                            for (int i = 0; i < records.length; i++) {
                                mRecords.add(records[i]);
                            }
                            mNewListAdapter.addRecords(records);
                            RefreshMessage.getInstance()
                                    .removeNewRecordMessages();
                            updateMessage();
                        } else {
                            for (int i = 0; i < records.length; i++) {
                                mRecords.add(records[i]);
                            }

                            mNewListAdapter.addRecords(records);
                        }
                        // A final page gets the baby header as footer, otherwise the load-more
                        // item; an empty list gets neither.
                        if (mRecords.size() > 0) {
                            if (isFinal) {
                                mRecordlist.addFooterView(mBabyInfo);
                            } else {
                                mRecordlist.addFooterView(mMoreItem);
                            }
                        }
                        if (mRecordlist.getAdapter() == null) {
                            mRecordlist.setAdapter(mNewListAdapter);
                        }
                        mNewListAdapter.hideUseless();
                        mNewListAdapter.notifyDataSetChanged(true);
                        // Checks the request's own cursor, so only a load that started from the
                        // top scrolls back to the first row.
                        if (cursor == 0) {
                            mRecordlist.setSelection(0);
                        }
                        // The next page continues from the last record of this one: if this page
                        // ended with record ID 101, the next request uses cursor 101.
                        if (records.length > 0) {
                            mCursor = records[records.length - 1].getRecordID();
                        }

                        // Only the newest PAGE_SIZE records from the adapter are cached, not the
                        // whole list.
                        if (needToSave) {
                            _Record[] _records = mNewListAdapter.getTopRecords(PAGE_SIZE);
                            RecordDatabase.getHomeRecordDatabase().setRecords(_records);
                        }
                        if (mRecords.size() > 0) {
                            mTabListener.clearPubNotice();
                        }
                        mTabListener.clearMessage(0);
                    }
                } else {
                    // Errors are shown only while the page is on screen; code "1" gets a fixed
                    // network message, other codes the server message or empty text.
                    if (showing) {
                        String errmsg;
                        if ("1".equals(result.getCode()))
                            errmsg = "网断了，和宝贝玩一会儿再来";
                        else {
                            errmsg = result.getMessage() != null ? result
                                    .getMessage() : "";
                        }
                        SysUtil.alert(mActivity, errmsg);
                    }

                }
            } catch (Throwable tr) {
                // Any failure while merging is printed and ignored; the finally block still stops
                // the spinner and ends the refresh.
                tr.printStackTrace();
            } finally {
                mRecordlist.onRefreshComplete();
                mRefreshIcon.clearAnimation();
                mRefreshListener.refreshComplete();
            }
        }
    }

    /**
     * Must be called before onStart's posted runnable or the first fetch completes, since both
     * call mTabListener without a null check.
     */
    public void setTabListener(TabListener tabListener) {
        mTabListener = tabListener;
    }

    @Override
    public void updateMessage() {
        RefreshMessage message = RefreshMessage.getInstance();
        if (message.hasAppMessage(1)
                || message.hasImportantMessages()) {
            ((ImageView) findViewById(R.id.menu_msg_icon))
                    .setVisibility(View.VISIBLE);
        } else {
            ((ImageView) findViewById(R.id.menu_msg_icon))
                    .setVisibility(View.INVISIBLE);
        }

        if (message.hasAppMessage(1001)) {
            mChanged = true;
        }
    }

    
    @Override
    public boolean setForResult(int requestCode, int resultCode,
            Intent data) {
        // Only a successful return from an OAuth screen resumes the share, using the type saved by
        // shareRecord; the result is always passed on to super.
        if(requestCode==OPENPLATFORM_SYNC){
            if (resultCode == WuliActivity.RESULT_OK) {  
                if(shareType==2){
                    new ShareRecordTask("2").execute();
                }else if(shareType==1){
                    new ShareRecordTask("1").execute();
                }
            } 
        }
        return super.setForResult(requestCode, resultCode, data);
    }
    @Override
    public void shareRecord(_Record r, int shareType) {
        // The record and type are saved before any branch so that a share interrupted by OAuth can
        // resume in setForResult.
        sharedRecord = r;
        this.shareType = shareType;
        // Types 2 and 1 open QZoneOAuthActivity or WeiboOAuthActivity when that platform is not
        // yet synced for the user, otherwise start the server share directly.
        if (shareType == 2) {
            User user = WuliApplication.getInstance().getCurrentUser();
            if (!user.isSyncedOpenPlatform(2)) {
                Intent intent = new Intent(mActivity, QZoneOAuthActivity.class);
                mActivity.startActivityForResult(intent, OPENPLATFORM_SYNC);
                mActivity.overridePendingTransition(R.anim.right_in,
                        R.anim.left_out);
            } else {
                new ShareRecordTask("2").execute();
            }
        } else if (shareType == 1) {
            User user = WuliApplication.getInstance().getCurrentUser();
            if (!user.isSyncedOpenPlatform(1)) {
                Intent intent = new Intent(mActivity, WeiboOAuthActivity.class);
                mActivity.startActivityForResult(intent, OPENPLATFORM_SYNC);
                mActivity.overridePendingTransition(R.anim.right_in,
                        R.anim.left_out);
            } else {
                new ShareRecordTask("1").execute();
            }
        } else if (shareType == 3) {
            if (r.isAudioRecord()) { // audio微信分享
                Weixin.getInstance(mActivity).sendImageWithAudio(
                        r.getRecordContent(), r.getRecordImageUrl(),
                        r.getAudioUrl());
            } else {
                if (r.getRecordImageUrl() != null) {
                    Weixin.getInstance(mActivity).setImage(
                            r.getRecordContent(), r.getRecordImageUrl());
                } else {
                    Weixin.getInstance(mActivity).sendText(r.getRecordContent());
                }
            }
            mActivity.setShareToWeixin(true);
        } else if (shareType == 4
                && Weixin.getInstance(mActivity).isSupportTimeline()) {
            if (r.isAudioRecord()) { // audio朋友圈的微信分享
                Weixin.getInstance(mActivity).sendImageWithAudio(
                        r.getRecordContent(), r.getRecordImageUrl(),
                        r.getAudioUrl(), true);
            } else {
                if (r.getRecordImageUrl() != null) {
                    Weixin.getInstance(mActivity).setImage(
                            r.getRecordContent(), r.getRecordImageUrl(), true);
                } else {
                    Weixin.getInstance(mActivity).sendText(r.getRecordContent(),
                            true);
                }
            }
            mActivity.setShareToWeixin(true);
        }
    }
    
    /**
     * Asks the server to share sharedRecord to the platform named by shareType and alerts the
     * result on the UI thread.
     */
    public class ShareRecordTask extends AsyncTask<Void, Void, NetworkResult> {
        private String shareType;

        public ShareRecordTask(String shareType) {
            this.shareType = shareType;
        }
        @Override
        protected NetworkResult doInBackground(Void... params) {
            // The user ID and sharedRecord are read when the task runs, not when it is created.
            long user_id = WuliApplication.getInstance().getCurrentUser()
                    .getId();
            return WuliNetwork.getInstance().sharerecord(user_id,
                    sharedRecord.getRecordID(), shareType, 0, null);
        }

        @Override
        protected void onPostExecute(NetworkResult result) {
            if ("0".equals(result.getCode())) {
                JSONObject jsonObj = (JSONObject) result.getData();
                // A success code counts as shared only when the parser returns a non-null result;
                // a null result shows the failure text.
                Object[][] objs = DataParser.parserOpsShareResult(jsonObj);
                if (objs != null) {
                    SysUtil.alert(mActivity, "分享成功");
                }else {
                    SysUtil.alert(mActivity, "分享失败");
                }
            } else {
                String errmsg;
                // Code "1" shows the fixed network message; other codes show the server message or
                // empty text.
                if ("1".equals(result.getCode()))
                    errmsg = "网断了，和宝贝玩一会儿再来";
                else {
                    errmsg = result.getMessage() != null ? result.getMessage()
                            : "";
                }
                SysUtil.alert(mActivity, errmsg);

            }
        }
    }

    @Override
    public void onChanged(_Record record) {
        // The adapter updates its copy of the record, and then the cache is rewritten from the
        // adapter's newest PAGE_SIZE records.
        if (mNewListAdapter != null) {
            mNewListAdapter.onChanged(record);
        }
        _Record[] records = mNewListAdapter.getTopRecords(PAGE_SIZE);
        RecordDatabase.getHomeRecordDatabase().setRecords(records);
    }
}
