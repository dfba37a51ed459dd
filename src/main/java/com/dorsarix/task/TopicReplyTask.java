/*
 * Posts a reply to a group topic through WuliNetwork.newtopicreply, carrying text, an optional
 * voice clip, an optional image, mentioned user ids and a floor value. The constructor captures
 * the current user (id 0 if none) and the active activity. onPreExecute shows a non-cancellable
 * progress dialog on that activity. doInBackground reads the media and picks the reply type.
 * onPostExecute closes the dialog and, on success, parses the reply result into a table, shows the
 * credit change and passes the TopicReply to the listener.
 */
package com.dorsarix.task;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.TopicReply;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.FileUtil;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ProgressDialog;

import java.util.Hashtable;

public class TopicReplyTask extends AsyncTask<Void, Void, NetworkResult> {

    private Topic mTopic;
    private Dialog progress;

    private String content;
    private long userId;
    private int mDuration;
    private String mAudioUrl;
    private String mImageUrl;
    private String userids;
    private ReplyListener mListener;
    private int mFloor;

    private WuliActivity mCurActivity;

    public TopicReplyTask(Topic topic, ReplyListener listener, String content, String path, String image_path,
            int duration, String userids, int floor) {
        super();
        mTopic = topic;
        mListener = listener;
        this.content = content;
        User user = WuliApplication.getInstance().getCurrentUser();
        this.userId = user == null ? 0 : user.getId();
        mDuration = duration;
        mAudioUrl = path;
        mImageUrl = image_path;
        this.userids = userids;
        mCurActivity = WuliApplication.mActivateActivity;
        mFloor = floor;
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(mCurActivity);
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {

        byte[] file_data = null;
        byte[] image_data = null;

        if (!TextUtils.isEmpty(mAudioUrl)) {
            try {
                file_data = FileUtil.readBufferFromFile(mAudioUrl);
            } catch (Throwable ignore) {
            }
            if (file_data == null) {
                return null;
            }
        }

        int picture_width = -1, picture_heidht = -1;
        if (!TextUtils.isEmpty(mImageUrl)) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decode to check that the path is a readable image; the dimensions
                // stay -1 otherwise.
                options.inJustDecodeBounds = true;
                options.inSampleSize = 1;
                BitmapFactory.decodeFile(mImageUrl, options);
                picture_width = options.outWidth;
                picture_heidht = options.outHeight;
                System.out.println("picture_width:" + picture_width + "    picture_heidht:" + picture_heidht);
            } catch (Exception ignore) {
            }

            // A non-image path leaves image_data null, so the reply falls back to the audio or
            // text type.
            if (picture_width > 0 && picture_heidht > 0) {
                image_data = FileUtil.readBufferFromFile(mImageUrl);
            }
        }

        // 1: 文字, 2: 图片, 3: 语音
        int mType = 1;
        // Image wins over audio: with both a picture and a voice clip the type is 2, with only
        // audio it is 3, and with neither it is 1. Both byte arrays are still sent.
        if (image_data != null) {
            mType = 2;
        } else if (file_data != null) {
            mType = 3;
        }

        return WuliNetwork.getInstance().newtopicreply(userId, mTopic.getGroupId(), mTopic.getTopicId(), mType, userids,
                content, file_data, image_data, mDuration, mFloor, null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {
        if (progress != null) {
            if (progress.isShowing())
                progress.dismiss();
            progress = null;
        }

        if (result == null) {
            mListener.failed();
            return;
        }

        if ("0".equals(result.getCode())) {
            // The parsed table may lack either key: a missing credit_change skips the popup, and a
            // missing reply_info means the listener is not called.
            Hashtable<String, Object> hash = DataParser.parserTopicReplyResult((JSONObject) result.getData());
            if (hash.containsKey("credit_change")) {
                WuliApplication.getInstance().showLollipop((Integer) hash.get("credit_change"));
            }
            if (hash.containsKey("reply_info")) {
                mListener.success((TopicReply) hash.get("reply_info"));
            }
        } else {
            // On failure the task only shows an alert; the listener's failed() is not invoked
            // here.
            SysUtil.alert(mCurActivity, result.getMessage());
        }

    }

    public interface ReplyListener {
        /**
         * 成功时回调
         */
        public void success(TopicReply replyInfo);

        public void failed();
    }
}
