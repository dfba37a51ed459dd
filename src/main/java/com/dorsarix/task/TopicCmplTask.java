/*
 * Sends a topic completion request for the current user, using the topic's group and topic ids,
 * and reports the outcome as an alert.
 */
package com.dorsarix.task;

import android.os.AsyncTask;

import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Topic;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

public class TopicCmplTask extends AsyncTask<Void, Void, NetworkResult> {

    Topic mTopic;

    public TopicCmplTask(Topic topic) {
        mTopic = topic;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(NetworkResult result) {
        // Every result code ends in an alert: "0" and unknown codes show the server message, while
        // "1" shows a fixed text.
        if ("0".equals(result.getCode())) {
            SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
        } else if ("1".equals(result.getCode())) {
            SysUtil.alert(WuliApplication.mActivateActivity, "网断了，和宝贝玩一会儿再来");
        } else {
            SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
        }
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        // There is no null check on the current user, so someone must be signed in when this runs.
        long userid = WuliApplication.getInstance().getCurrentUser().getId();
        return WuliNetwork.getInstance().topiccmpl(userid, mTopic.getGroupId(), mTopic.getTopicId(), null);
    }

}
