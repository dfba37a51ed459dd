/*
 * Publishes a record to the server as an AsyncTask, with text, an optional picture and audio, a
 * tag, friends, share options and an optional milestone. The constructor captures the current user
 * id, or -1 when no user is signed in, together with all record fields. doInBackground reads the
 * local media files off the main thread and calls WuliNetwork.record. onPostExecute runs on the UI
 * thread and, on success, marks the first publish in Config, shows the credit change, broadcasts
 * the returned record through RecordEventDispatch and refreshes the attached milestone in
 * MilestoneManager.
 */
package com.dorsarix.task;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.PublishTaskBean;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.Config;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.milestone.MilestoneManager;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.FileUtil;
import com.dorsarix.util.SysUtil;

public class PublishTask extends AsyncTask<Void, Void, NetworkResult> {

    public static final String KEY_FOOTPRINT = "footprintid";

    private long usertime;
    private long userId;
    private long activeid;
    private int recordType;
    private String recordContent;
    private boolean isPublic;
    private String pictureUri;
    private String audioUri;
    private int tag;
    private Milestone milestone;
    private int[] shareOps;
    private int duration;
    private String friends;

    private Dialog progress;

    private WuliActivity mCurActivity;

    private PublishTaskBean.PublishListener mListener;

    public PublishTask(long usertime, long activeid, int recordType, String recordContent, int durtion, int tag,
            boolean isPublic, String pictureUri, String friends, String audiourl, int[] shareOps, Milestone milestone,
            PublishTaskBean.PublishListener listener) {

        User curUser = WuliApplication.getInstance().getCurrentUser();
        this.userId = curUser == null ? -1 : curUser.getId();
        this.activeid = activeid;
        this.usertime = usertime;
        this.recordType = recordType;
        this.recordContent = recordContent;
        this.isPublic = isPublic;
        this.pictureUri = pictureUri;
        this.tag = tag;
        this.duration = durtion;
        this.friends = friends;
        this.audioUri = audiourl;
        this.milestone = milestone;
        this.shareOps = shareOps;
        mCurActivity = WuliApplication.mActivateActivity;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {

        int picture_width = -1, picture_heidht = -1;
        byte[] content_data = null;
        byte[] file_data = null;

        if (!TextUtils.isEmpty(pictureUri)) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image header is decoded to learn its size; outWidth/outHeight stay -1
                // when the file is not a decodable image.
                options.inJustDecodeBounds = true;
                options.inSampleSize = 1;
                BitmapFactory.decodeFile(pictureUri, options);
                picture_width = options.outWidth;
                picture_heidht = options.outHeight;
                System.out.println("picture_width:" + picture_width + "    picture_heidht:" + picture_heidht);
            } catch (Exception ignore) {
            }

            // A picture is sent only when both sides are positive: e.g. 640 × 480 reads the file,
            // while -1 × -1 leaves content_data null.
            if (picture_width > 0 && picture_heidht > 0) {
                content_data = FileUtil.readBufferFromFile(pictureUri);
            }
        }

        // Audio is read without any format check; when the read fails the record is not sent and
        // null is returned.
        if (!TextUtils.isEmpty(audioUri)) {
            try {
                file_data = FileUtil.readBufferFromFile(audioUri);
            } catch (Throwable ignore) {
            }
            if (file_data == null) {
                return null;
            }
        }

        // A milestone is sent as flag 1 plus its ID; without one both values are 0.
        return WuliNetwork.getInstance().record(userId, activeid, usertime, recordType, duration, recordContent,
                isPublic, tag, friends, content_data, file_data, milestone != null ? 1 : 0,
                milestone != null ? milestone.getID() : 0, shareOps, null, null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {
        if (result == null) {
            SysUtil.alert(WuliApplication.mActivateActivity, "录音文件读取失败");
            return;
        }
        if ("0".equals(result.getCode())) {
            // Sets the first-publish flag once; later successful publishes skip the write.
            if (!Config.getInstance().isPubRecord()) {
                Config.getInstance().setHasPub();
            }

            JSONObject jsonObject = (JSONObject) result.getData();

            // 获取积分与经验变化
            int credit_change = DataParser.parserCreditChange(jsonObject);

            WuliApplication.getInstance().showLollipop(credit_change);

            // The record is broadcast only when the response has a record object; the credit
            // change is shown either way.
            if (jsonObject.containsKey("record")) {
                _Record rec = DataParser.parserRecord(jsonObject.getJSONObject("record"));
                RecordEventDispatch.getInstance().publishRecord(rec);
            }

            if (milestone != null) {
                MilestoneManager.getInstance().updateMilestone(milestone);
            }

        } else {
            // Any code other than "0", including "1", shows the server message in the activity
            // that is active when the task completes.
            SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
        }

    }

}
