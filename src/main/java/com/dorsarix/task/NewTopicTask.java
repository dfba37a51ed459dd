/*
 * Creates a new topic in a group as an AsyncTask. The constructor captures the current user's id
 * and the topic fields on the calling thread. doInBackground optionally reads a cover image from a
 * local path and posts everything through WuliNetwork.newtopic. onPostExecute then runs on the UI
 * thread and branches on the result code. On success it shows the credit change and, when the
 * response carries topic_info, parses it into a Topic and publishes it through TopicEventDispatch.
 */
package com.dorsarix.task;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Topic;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.TopicEventDispatch;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.FileUtil;
import com.dorsarix.util.SysUtil;

public class NewTopicTask extends AsyncTask<Void, Void, NetworkResult> {

    private long mUserId;
    private String mTitle;
    private String mContent;
    private long mGroupId;
    private String mPageImageUrl;
    private int mType;
    private int mJoinWay;
    private NewTopicListener mListener;

    public NewTopicTask(NewTopicListener listener, long groupid, String title, String content, int type, String pageUrl) {

        // The user id is read here with no null check, so a user must be signed in before this
        // task is created.
        mUserId = WuliApplication.getInstance().getCurrentUser().getId();
        mTitle = title;
        mContent = content;
        mGroupId = groupid;
        mType = type;
        mPageImageUrl = pageUrl;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected NetworkResult doInBackground(Void... params) {

        int picture_width = -1, picture_heidht = -1;
        byte[] content_data = null;

        if (!TextUtils.isEmpty(mPageImageUrl)) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decode: decodeFile returns no bitmap here but fills
                // outWidth/outHeight, or leaves them at -1 when the file cannot be decoded as an
                // image.
                options.inJustDecodeBounds = true;
                options.inSampleSize = 1;
                BitmapFactory.decodeFile(mPageImageUrl, options);
                picture_width = options.outWidth;
                picture_heidht = options.outHeight;
                System.out.println("picture_width:" + picture_width + "    picture_heidht:" + picture_heidht);
            } catch (Exception ignore) {
            }

            // The file bytes are uploaded only for a decodable image; e.g. a non-image path gives
            // -1 × -1, content_data stays null and the topic is posted without a picture.
            if (picture_width > 0 && picture_heidht > 0) {
                content_data = FileUtil.readBufferFromFile(mPageImageUrl);
            }
        }

        return WuliNetwork.getInstance().newtopic(mUserId, mGroupId, mType, mTitle, mContent, content_data, null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {

        // Code "0" takes the success path, "1" shows a fixed alert, and any other code shows the
        // server's message in the currently active activity.
        if ("0".equals(result.getCode())) {
            // 积分/经验变更信息
            JSONObject jsonObject = (JSONObject) result.getData();
            int credit_change = DataParser.parserCreditChange(jsonObject);
            WuliApplication.getInstance().showLollipop(credit_change);
            // 判断返回数据是否存在，新话题广播
            if (jsonObject.containsKey("topic_info")) {
                // Without topic_info nothing is published, though the credit change above has
                // already been shown.
                Topic topicInfo = (Topic) DataParser.parserFactory(14).parser(jsonObject.getJSONObject("topic_info"));
                TopicEventDispatch.getInstance().publishTopic(topicInfo);
            }

        } else if ("1".equals(result.getCode())) {
            SysUtil.alert(WuliApplication.mActivateActivity, "网断了，和宝贝玩一会儿再来");
        } else {
            SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
        }

    }

    public interface NewTopicListener {
        /**
         * 成功时回调
         */
        public void success(int credit_change);
    }

}
