/*
 * Reports a play of a record to the server in the background through WuliNetwork.playrecord; the
 * returned result is not used.
 */
package com.dorsarix.task;

import android.os.AsyncTask;

import com.dorsarix.WuliApplication;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

public class PlayRecordFeedbackTask extends AsyncTask<Void, Void, NetworkResult> {

    long record_id;

    public PlayRecordFeedbackTask(long recordid) {
        record_id = recordid;
    }


    @Override
    protected NetworkResult doInBackground(Void... params) {

        // Falls back to user id -1 when nobody is signed in, so the report is still sent.
        long userid = -1;

        if (WuliApplication.getInstance().getCurrentUser() != null) {
            userid = WuliApplication.getInstance().getCurrentUser().getId();
        }

        return WuliNetwork.getInstance().playrecord(userid, record_id, null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {

    }

}
