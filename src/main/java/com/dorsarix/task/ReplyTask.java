/*
 * Posts a reply, with an optional voice clip and mentioned user ids, to an existing record and
 * then spreads the updated record. A blocking progress dialog is shown in onPreExecute and is
 * always dismissed first in onPostExecute. doInBackground reads the audio file and calls
 * WuliNetwork.reply with the record's ID. On success the returned record is sent to
 * RecordEventDispatch, written to the personal-home and home record databases, and handed to the
 * listener.
 */
package com.dorsarix.task;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.FileUtil;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ProgressDialog;

//回复
public class ReplyTask extends AsyncTask<Void, Void, NetworkResult> {

    private _Record record;
    private Dialog progress;

    private String content;
    private long userId;
    private int mDuration;
    private String mAudioUrl;
    private String userids;
    private ReplyListener mListener;

    private WuliActivity mCurActivity;

    public ReplyTask(_Record record, ReplyListener listener, String content, String path, int duration, String userids) {
        super();
        this.record = record;
        this.mListener = listener;
        this.content = content;
        User user = WuliApplication.getInstance().getCurrentUser();
        // Uses user id 0 when nobody is signed in.
        this.userId = user == null ? 0 : user.getId();
        mDuration = duration;
        mAudioUrl = path;
        this.userids = userids;
        mCurActivity = WuliApplication.mActivateActivity;
    }

    @Override
    protected void onPreExecute() {
        // The dialog belongs to the activity captured in the constructor and cannot be cancelled,
        // so the user waits until onPostExecute.
        progress = new ProgressDialog(mCurActivity);
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {

        byte[] file_data = null;
        if (!TextUtils.isEmpty(mAudioUrl)) {
            try {
                file_data = FileUtil.readBufferFromFile(mAudioUrl);
            } catch (Throwable ignore) {
            }
            if (file_data == null) {
                return null;
            }
        }

        return WuliNetwork.getInstance().reply(userId, record.getID(), content, mDuration, file_data, null, userids,
                null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {
        // The dialog is dismissed before the result is checked, so it closes on both success and
        // failure.
        if (progress != null) {
            if (progress.isShowing())
                progress.dismiss();
            progress = null;
        }

        if (result != null && "0".equals(result.getCode())) {
            JSONObject jsonObject = (JSONObject) result.getData();
            // The updated record is parsed from the top level of the response data, the same
            // object the credit change is read from.
            _Record record = DataParser.parserRecord(jsonObject);
            int credit_change = DataParser.parserCreditChange(jsonObject);
            WuliApplication.getInstance().showLollipop(credit_change);
            RecordEventDispatch.getInstance().changeRecord(record);
            RecordDatabase.getPersonalHomeRecordDatabase().updateRecord(record);
            RecordDatabase.getHomeRecordDatabase().updateRecord(record);
            new Intent().putExtra("record", record);
            // The listener is called without a null check, so it must be non-null; failed() is
            // called only when the audio file cannot be read.
            mListener.success(record);
        } else if (result == null) {
            mListener.failed();
        } else {
            SysUtil.alert(mCurActivity, result.getMessage());
        }

    }

    public interface ReplyListener {
        /**
         * 成功时回调
         */
        public void success(_Record record);

        public void failed();
    }
}
