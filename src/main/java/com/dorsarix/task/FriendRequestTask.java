/*
 * Sends a friend request for the current user in the background and reports the outcome on the
 * activity that was active when the task was created.
 */
package com.dorsarix.task;

import android.os.AsyncTask;

import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

public class FriendRequestTask extends AsyncTask<Void, Void, NetworkResult> {
    
    WuliActivity mCurActivity;
    long mFriendid;
    public FriendRequestTask(long friendid) {
        mFriendid = friendid;
        mCurActivity = WuliApplication.mActivateActivity;
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        long myid = WuliApplication.getInstance().getCurrentUser().getId();
        return WuliNetwork.getInstance().addFriend(myid, mFriendid, null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {
        if ("0".equals(result.getCode())) {
        	SysUtil.alert(mCurActivity, "好友请求发出去啦");
        } else {
            // Failures are dropped silently once that activity is paused, while success is still
            // announced. Code "1" maps to a fixed network message, and a null server message
            // becomes an empty alert.
            if (mCurActivity.isPaused()) {
                return;
            }
            if("1".equals(result.getCode())) {
    	    	SysUtil.alert(mCurActivity, "网断了，和宝贝玩一会儿再来");
            } else {
	    	    SysUtil.alert(mCurActivity, result.getMessage() != null ? result.getMessage() : "");
    	    }
        }
    }

}
