/*
 * Shows the current user's message feed in a pull-to-refresh list. A background task fetches one
 * page of records from WuliNetwork and turns each record into a typed list item. mCursor holds the
 * last_id of the previous response: zero asks for the first page and clears the list, while
 * pull-to-refresh continues from the stored value. A BabyInfoMessage header sits at the top of
 * mList and shows a loading state until a response arrives. Taps open other screens through
 * switchActivity, and record type 8 starts a picture pick whose result is only used while
 * mIsForSayHi is set.
 */
package com.dorsarix.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.MessageAdapter;
import com.dorsarix.adapter.list.ActivityAwardMessageItem;
import com.dorsarix.adapter.list.ActivityRecordMessageItem;
import com.dorsarix.adapter.list.BabyInfoMessage;
import com.dorsarix.adapter.list.MessageItem;
import com.dorsarix.adapter.list.PictureMessageItem;
import com.dorsarix.adapter.list.RecmdFriendMessage;
import com.dorsarix.adapter.list.SayhiMessageItem;
import com.dorsarix.adapter.list.TopicMessageItem;
import com.dorsarix.adapter.list.VisitMessageItem;
import com.dorsarix.adapter.list.WordMessageItem;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MessagePage extends GetPicturePage implements _AnoHotPullToRefreshListView.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener, RecordEventDispatch.RecordListener {

    private static final String TAG = "message_page";
    private boolean needToRefresh = true;
    private TabListener mTabListener;
    private MessageAdapter mAdapter;
    private List<MessageItem> mList;
    private _AnoHotPullToRefreshListView mListView;
    private RefreshMessageTask mTask;
    /**
     * The last_id from the most recent successful response. Zero means nothing is loaded yet or a
     * reset was requested; onResume then reloads, and onPostExecute clears the adapter before it
     * appends.
     */
    private long mCursor;

    /**
     * Set when the user chooses camera or gallery in the type-8 dialog. It gates both setForResult
     * and onGetPicture, so picture results from other flows are ignored. It is cleared after one
     * picture is handled or when the dialog is cancelled.
     */
    private boolean mIsForSayHi;

    private User mUser;
    private ImageView mRefreshIcon;

    private RotateAnimation animation;

    private BabyInfoMessage babyInfo;

    /**
     * Any message hides the adapter's images. onPause posts message 0 with a 350 ms delay, and
     * activityOnResume removes it, so a quick pause and resume never hides them.
     */
    private Handler imageHideHander = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (mAdapter != null) {
                mAdapter.hide();
            }
        }
    };

    @Override
    public void onCreate(WuliActivity act, Bundle savedInstanceState,
            WuliPageGroup.PageGroupListener li, WuliPage.PageRefreshListener listener) {
        super.onCreate(act, savedInstanceState, li, listener);

        // PAGE_NAME must be set first. The MediaLoader call below, the image caches and the
        // loaders are all keyed by it.
        PAGE_NAME = TAG;
        // The layout is inflated without a parent, and mDecorView becomes the root that
        // findViewById searches.
        mDecorView = (ViewGroup) LayoutInflater.from(act).inflate(
                R.layout.message_page, null);

        MediaLoader.getInstance().setCurrentActivity(PAGE_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);

        findViewById(R.id.btn_menu).setOnClickListener(this);
        mRefreshIcon = (ImageView) findViewById(R.id.refresh_btn);
        mRefreshIcon.setOnClickListener(this);

        // Spins the refresh icon a full turn around its own centre every 1000 ms, forever.
        // onPostExecute's finally block stops it with clearAnimation.
        animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());

        mListView = (_AnoHotPullToRefreshListView) mDecorView
                .findViewById(R.id.message_list);

        mListView
                .setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {

                    @Override
                    public void showImages() {
                    }

                    @Override
                    public void hideImages() {
                    }

                    // Forwards the scroll direction to all four image caches of this page: the
                    // base name and its big, medium and small picture variants.
                    @Override
                    public void setIsUp(boolean isUp) {
                        ImageCache.getInstance(PAGE_NAME).setUp(isUp);
                        ImageCache.getInstance(PAGE_NAME + "big_picture")
                                .setUp(isUp);
                        ImageCache.getInstance(PAGE_NAME + "medium_picture")
                                .setUp(isUp);
                        ImageCache.getInstance(PAGE_NAME + "small_picture")
                                .setUp(isUp);
                    }
                });
        mListView.setOnRefreshListener(this);

        // doInBackground reads the id from this user. The field is replaced when a response
        // carries a "user" entry.
        mUser = WuliApplication.getInstance().getCurrentUser();

        // mList is handed to the adapter, so items added to it show on the next
        // notifyDataSetChanged.
        mList = new ArrayList<MessageItem>();
        mAdapter = new MessageAdapter(mList, PAGE_NAME);
        babyInfo = new BabyInfoMessage(mActivity, mAdapter, null, null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        RecordEventDispatch.getInstance().addRecordListener(this);

        // mCursor is 0 on the first start, so this is a first-page load. onPostExecute runs later
        // on the main thread, so the header added just below is already in the list when results
        // arrive.
        mTask = new RefreshMessageTask(mCursor);
        mTask.execute();
        mList.add(babyInfo);
        babyInfo.setLoading(true);
    }

    @Override
    public boolean setForResult(int requestCode, int resultCode, Intent data) {
        boolean res = false;
        if (mIsForSayHi) {
            res = super.setForResult(requestCode, resultCode, data);
        }
        return res;
    }

    /**
     * Cancels this page's image and media work and stops record events at once. The adapter is
     * cleared 500 ms later on the calling thread's looper.
     */
    public void onDestory() {
        ImageLoader.getInstance().cancel(PAGE_NAME);
        MediaLoader.getInstance().cancel(PAGE_NAME);
        RecordEventDispatch.getInstance().removeRecordListener(this);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mAdapter != null) {
                    mAdapter.clear();
                }
            }
        }, 500);

        super.onDestory();

    }

    public void activityOnPause() {
        // Runs the page's own onPause, with its loader pauses and delayed image hide, before the
        // base class handles the activity pause.
        onPause();
        super.activityOnPause();
    }

    public void activityOnResume() {
        onResume();
        // Drops a pending hide posted by onPause. Without this, images would vanish just after
        // they are shown again.
        imageHideHander.removeMessages(0);

        if (mAdapter != null) {
            mAdapter.show();
        }
        super.activityOnResume();
    }

    public void onResume() {
        ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
        MediaLoader.getInstance().setCurrentActivity(PAGE_NAME);

        // 判断是否有新消息!
        if ((RefreshMessage.getInstance().getMsgCount()) > 0) {

            // When new messages are waiting, their count is taken off the stored size and the
            // count is reset. For example, size 12 with 3 new becomes size 9 with count 0. The
            // list goes back to the header alone, and the cursor drops to 0 to force the reload
            // below.
            int count = RefreshMessage.getInstance().getSize()
                    - RefreshMessage.getInstance().getMsgCount();
            RefreshMessage.getInstance().setSize(count);
            RefreshMessage.getInstance().setMsgCount(0);
            mList.clear();
            mList.add(babyInfo);
            mCursor = 0L;

        }

        // A zero cursor means a fresh load. The header shows its spinner and images are hidden
        // while the first page is fetched.
        if ( mCursor == 0L){
            babyInfo.setLoading(true);
            mAdapter.hide();
            mAdapter.notifyDataSetChanged();

            mTask = new RefreshMessageTask(mCursor);
            mTask.execute();
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    public void onPause() {
        ImageLoader.getInstance().pause(PAGE_NAME);
        MediaLoader.getInstance().pause(PAGE_NAME);
        // The hide is delayed so a resume within 350 ms can cancel it.
        imageHideHander.sendEmptyMessageDelayed(0, 350);
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to the same target as the menu button, changePage(2, 1), and always reports
        // the key as handled.
        mListener.changePage(2, 1);
        return true;
    }

    @Override
    public void onRefresh(boolean isUp) {
        // Loads from the current cursor, so a pull continues after the last loaded page. The
        // direction flag is ignored.
        new RefreshMessageTask(mCursor).execute();
    }

    public void updateMessage() {
        RefreshMessage mRefreshMessage = RefreshMessage.getInstance();
        ImageView message_icon = (ImageView) findViewById(R.id.menu_msg_icon);
        // The menu badge shows when there is an app message of kind 1 or an important message, and
        // is hidden otherwise.
        if (mRefreshMessage.hasAppMessage(1)
                || mRefreshMessage.hasImportantMessages()) {
            message_icon.setVisibility(View.VISIBLE);
        } else {
            message_icon.setVisibility(View.INVISIBLE);
        }
    }

    // 拉动刷新
    private class RefreshMessageTask extends
            AsyncTask<Void, Void, NetworkResult> {
        /**
         * The cursor is captured when the task is built. This fixes both the page requested and
         * whether onPostExecute clears the list, even if mCursor changes while the request runs.
         */
        private long mlastid;

        public RefreshMessageTask(long last_id) {
            mlastid = last_id;
        }

        protected NetworkResult doInBackground(Void... params) {
            // Runs off the main thread. Only the user id and this task's cursor are sent; the
            // third argument is null.
            return WuliNetwork.getInstance().usermessage(mUser.getId(),
                    mlastid, null);
        }

        protected void onPreExecute() {
            // Starts the spinner and tells the page refresh listener that a refresh has begun. The
            // finally block in onPostExecute pairs this with refreshComplete.
            mRefreshIcon.startAnimation(animation);
            mRefreshListener.refreshPage();
        }

        @SuppressWarnings("unchecked")
        protected void onPostExecute(NetworkResult result) {
            try {
                // Results that arrive after the page stops showing are dropped. The finally block
                // still stops the spinner.
                if (!showing) {
                    return;
                }

                // Code "0" is success. Code "1" shows a fixed network alert, and any other code
                // shows the server message, or an empty one if it is null.
                if ("0".equals(result.getCode())) {

                    Hashtable<String, Object> hash = DataParser
                            .parserUserMessages((JSONObject) result.getData());
                    // isFinal stays false when the key is absent, and only the value 1 sets it.
                    // setHasMore below receives its inverse.
                    boolean isFinal = false;
                    if (hash.containsKey("isFinal")) {
                        if (((Integer) hash.get("isFinal")).intValue() == 1) {
                            isFinal = true;
                        } else {
                            isFinal = false;
                        }
                    }

                    if (hash.containsKey("last_id")) {
                        // The cursor moves to the returned last_id so the next pull continues from
                        // there. It is left unchanged if the key is missing.
                        mCursor = (Long) hash.get("last_id");
                    }

                    if (hash.containsKey("user")) {
                        User user = (User) hash.get("user");
                        WuliApplication.getInstance().setCurrentUser(user);
                        mUser = user;
                    }

                    if (!hash.containsKey("messages")) {
                        // With no "messages" entry, only the header's loading state is cleared
                        // before returning. Existing items stay as they are.
                        babyInfo.setLoading(false);
                        mAdapter.notifyDataSetChanged();

                        return;
                    }

                    Vector<_Record> records = (Vector<_Record>) hash
                            .get("messages");
                    // A first-page response clears the adapter before the new records are
                    // appended.
                    if (mlastid == 0) {
                        mAdapter.clear();
                    }

                    mListView.setHasMore(!isFinal);

                    // Records are appended in response order. Types 0, 9 and 56 have their own
                    // item classes, types 7 and 8 become say-hi items, 20 becomes an activity
                    // record item, and 50 to 53 and 55 share ActivityAwardMessageItem.
                    for (int i = 0; i < records.size(); i++) {
                        _Record record = records.elementAt(i);

                        if (record.getRecordType() == 0) {
                            mList.add(new VisitMessageItem(mActivity, mAdapter,
                                    record, null));
                        } else if (record.getRecordType() == 20) {
                            mList.add(new ActivityRecordMessageItem(mActivity,
                                    mAdapter, record, null));
                        } else if (record.getRecordType() == 50) {
                            mList.add(new ActivityAwardMessageItem(mActivity,
                                    mAdapter, record, null));
                        } else if (record.getRecordType() == 51) {
                            mList.add(new ActivityAwardMessageItem(mActivity,
                                    mAdapter, record, null));
                        } else if (record.getRecordType() == 52) {
                            mList.add(new ActivityAwardMessageItem(mActivity,
                                    mAdapter, record, null));
                        } else if (record.getRecordType() == 53) {
                            mList.add(new ActivityAwardMessageItem(mActivity,
                                    mAdapter, record, null));
                        } else if (record.getRecordType() == 7
                                || record.getRecordType() == 8) {
                            mList.add(new SayhiMessageItem(mActivity, mAdapter,
                                    record, null));
                        } else if (record.getRecordType() == 9) {
                            mList.add(new RecmdFriendMessage(mActivity,
                                    mAdapter, record, null));
                        } else if (record.getRecordType() == 56) {
                            mList.add(new TopicMessageItem(mActivity, mAdapter,
                                    record, null));
                        } else if (record.getRecordType() == 55) {
                            mList.add(new ActivityAwardMessageItem(mActivity,
                                    mAdapter, record, null));
                        } else {
                            // Every other type expands into one item per reply. For example, a
                            // type-1 record with 2 fast replies and 1 normal reply adds 3
                            // WordMessageItems, each holding the record and one reply. A type
                            // outside both switch lists, or a record with no replies, adds
                            // nothing.
                            FastReply[] fastreplys = record.getFastReplys();
                            int m;
                            if (fastreplys != null) {
                                for (m = 0; m < fastreplys.length; m++) {
                                    switch (record.getRecordType()) {
                                    case 1:
                                    case 3:
                                    case 4:
                                    case 5:
                                        mList.add(new WordMessageItem(mActivity,
                                                mAdapter, record,
                                                fastreplys[m]));
                                        break;
                                    case 2:
                                    case 10:
                                    case 13:
                                    case 14:
                                        mList.add(new PictureMessageItem(
                                                mActivity, mAdapter, record,
                                                fastreplys[m]));
                                        break;
                                    }

                                }
                            }

                            NormalReply[] normalreplys = record.getNormalReplys();
                            if (normalreplys != null) {
                                for (m = 0; m < normalreplys.length; m++) {
                                    switch (record.getRecordType()) {
                                    case 1:
                                    case 3:
                                    case 4:
                                    case 5:
                                        mList.add(new WordMessageItem(
                                                mActivity, mAdapter, record,
                                                normalreplys[m]));
                                        break;
                                    case 2:
                                    case 10:
                                    case 13:
                                    case 14:
                                        mList.add(new PictureMessageItem(
                                                mActivity, mAdapter, record,
                                                normalreplys[m]));
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // The divider drawable and its 2 px height are set again on every successful
                    // load.
                    mListView
                            .setDivider(mActivity.getResources().getDrawable(
                                    R.drawable.xian_nr));
                    mListView.setDividerHeight(2);

                    babyInfo.setLoading(false);
                    mAdapter.notifyDataSetChanged();

                    // The tab listener must already be set through setTabListener; it is told to
                    // clear message indicator 2.
                    mTabListener.clearMessage(2);
                } else {
                    babyInfo.setLoading(false);
                    mAdapter.notifyDataSetChanged();

                    if ("1".equals(result.getCode())) {
                        SysUtil.alert(mActivity, "网断了，和宝贝玩一会儿再来");
                    } else {

                        SysUtil.alert(
                                mActivity,
                                result.getMessage() != null ? result
                                        .getMessage() : "");
                    }
                }

            } catch (Throwable e) {
                // Any failure, including a bad cast of a parsed value, is printed and swallowed.
                // The finally block still runs.
                e.printStackTrace();
            } finally {

                // Always runs, so the spinner stops and the refresh listener is told the refresh
                // is done, whatever the outcome.
                mRefreshIcon.clearAnimation();
                mListView.onRefreshComplete();
                mRefreshListener.refreshComplete();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.refresh_btn:
            // The refresh button resets the cursor, so the response replaces the whole list
            // instead of appending to it.
            mCursor = 0L;
            new RefreshMessageTask(mCursor).execute();
            break;
        case R.id.btn_menu:
            mListener.changePage(2, 1);
            break;
        default:
            break;
        }
    }

    public void setTabListener(TabListener mTabListener) {
        this.mTabListener = mTabListener;
    }

    @Override
    protected void onGetPicture(Uri uri) {
        // Works only for a pending say-hi pick, and the flag is cleared first so each pick is used
        // once. The content Uri is resolved to a file path and passed as "pictureUri" to the
        // screen from switchActivity(14).
        if (mIsForSayHi) {
            mIsForSayHi = false;
            mPictureUri = SysUtil.getRealPathFromURI(
                    mActivity.getContentResolver(), uri);
            setPicture(mPictureUri);
            Bundle bundle = new Bundle();
            bundle.putString("pictureUri", mPictureUri);
            // 第三方打开发送页面
            Intent intent = WuliApplication.getInstance().switchActivity(14);
            intent.putExtras(bundle);
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(R.anim.right_in,
                    R.anim.left_out);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The object is looked up by list position, and anything that is not a MessageItem is
        // ignored. Each record type picks a target screen; type 8 opens the picture chooser
        // instead, and type 52 does nothing.
        Object obj = mAdapter.getItem(position);
        Intent intent = null;
        Bundle mBundle;
        if (obj instanceof MessageItem) {
            MessageItem item = (MessageItem) obj;
            _Record record = item.getRecord();
            if (record == null) {
                return;
            }
            int type = record.getRecordType();
            switch (type) {
            case 1:
            case 2:
            case 4:
            case 10:
                intent = WuliApplication.getInstance().switchActivity(10);
                Bundle bundle = new Bundle();
                // The whole record goes along with a flag asking the target to refresh it.
                bundle.putSerializable("record", record);
                bundle.putSerializable("need_to_refresh_record", true);
                intent.putExtras(bundle);
                break;
            case 7:
                intent = WuliApplication.getInstance().switchActivity(13);
                break;
            case 8:
                getPictureForSayHi();
                break;
            case 9:
                intent = WuliApplication.getInstance().switchActivity(26);
                mBundle = new Bundle();
                mBundle.putSerializable("friend", record.getRecommendUser());
                intent.putExtras(mBundle);
                break;
            case 20:
            case 50:
            case 51:
                intent = WuliApplication.getInstance().switchActivity(11);
                bundle = new Bundle();
                bundle.putLong("cur_activity_id", record.getActiveid());
                intent.putExtras(bundle);
                break;
            case 52:
                break;
            case 53:
                intent = WuliApplication.getInstance().switchActivity(10);
                bundle = new Bundle();
                bundle.putLong("record_id", record.getRecordID());
                intent.putExtras(bundle);
                break;
            case 55:

                // The Group is built only from the record's cover image and group id. The name and
                // description are empty and the user type is 1.
                Group group = new Group();
                group.setGroupName("");
                group.setCoverImageUrl(record.getRecordImageUrl());
                group.setDescription("");
                group.setUserType(1);
                group.setGroupId(record.getGroupid());
                intent = WuliApplication.getInstance().switchActivity(31);
                mBundle = new Bundle();
                mBundle.putSerializable("cur_group", group);
                intent.putExtras(mBundle);
                break;
            case 56: {
                User user = record.getUser();
                // The Topic carries only the group id, the topic id and the record's user.
                Topic topic = new Topic();
                topic.setGroupId(record.getGroupid());
                topic.setTopicId(record.getTopicid());
                topic.setUser(user);
                intent = WuliApplication.getInstance().switchActivity(36);
                mBundle = new Bundle();
                mBundle.putSerializable("topic", topic);
                intent.putExtras(mBundle);
                break;
            }
            default: {
                User user;
                // The reply's author is preferred over the record owner. The current user and
                // friends open screen 3 with "user"; anyone else opens screen 26 with "friend", as
                // type 9 does.
                if (item.getReply() != null) {
                    user = item.getReply().getReplyUser();
                } else {
                    user = record.getUser();
                }
                User my = WuliApplication.getInstance().getCurrentUser();
                if (my.getId() == user.getId()
                        || WuliApplication.getInstance().getCurrentUser()
                                .isFriend(user.getId())) {
                    intent = WuliApplication.getInstance().switchActivity(3);
                    mBundle = new Bundle();
                    mBundle.putSerializable("user", user);
                    intent.putExtras(mBundle);
                } else {
                    intent = WuliApplication.getInstance().switchActivity(26);
                    mBundle = new Bundle();
                    mBundle.putSerializable("friend", user);
                    intent.putExtras(mBundle);
                }
                break;
            }
            }
            // Types that build no intent, such as 8 and 52, start nothing.
            if (intent != null) {
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.right_in,
                        R.anim.left_out);
            }
        }
    }

    @Override
    public void onChanged(_Record record) {
    }

    @Override
    public void onPublish(_Record record) {
        // A published record clears the publish notice only while the page is showing.
        if (showing) {
            mTabListener.clearPubNotice();
        }
    }

    @Override
    public void onRemove(_Record record) {
    }

    public void getPictureForSayHi() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("请选择照片");
        builder.setItems(new String[] { "拍照", "选择照片" },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before either source is launched, so the result
                        // callbacks accept the picture. Item 0 is the camera and item 1 the
                        // gallery.
                        mIsForSayHi = true;

                        if (which == 0) {
                            getPictureFromCamera();
                        } else if (which == 1) {
                            getPictureFromGallery();
                        }
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog resets the flag, so later picture results are not treated
                // as say-hi pictures.
                mIsForSayHi = false;
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
