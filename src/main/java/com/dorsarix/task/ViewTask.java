/*
 * Sends a fast reply carrying an exp value for a record and, on success, refreshes the record in
 * every local cache that holds it.
 */
package com.dorsarix.task;

import android.os.AsyncTask;

import com.dorsarix.WuliApplication;
import com.dorsarix.activity.ReplyPopupWindow;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.MilestoneDatabase;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

public class ViewTask extends AsyncTask<Void, Void, NetworkResult> {

    _Record record;
    int exp;
    long userId;
    ReplyPopupWindow.ReplyListener listener;

    public ViewTask(_Record record, ReplyPopupWindow.ReplyListener listener, int exp) {
        super();
        this.record = record;
        this.listener = listener;
        this.exp = exp;
        User curUser = WuliApplication.getInstance().getCurrentUser();
        // Falls back to -1 when no user is signed in.
        this.userId = curUser == null ? -1 : curUser.getId();
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        return WuliNetwork.getInstance().fastreply(userId, record.getRecordID(), exp, null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {

        // Without a listener the result is ignored entirely, including the cache updates below.
        if (listener != null && "0".equals(result.getCode())) {

            // The result data is cast straight to a _Record, and the listener receives it before
            // any cache is touched.
            _Record record = (_Record) result.getData();
            listener.onReplySuccess(record, exp);

            // 更新数据
            if (record.isIsms()) {
                MilestoneDatabase.getInstance().updateRecord(record);
            }
            RecordDatabase.getPersonalHomeRecordDatabase().updateRecord(record);
            RecordDatabase.getHomeRecordDatabase().updateRecord(record);

        }

    }

}
