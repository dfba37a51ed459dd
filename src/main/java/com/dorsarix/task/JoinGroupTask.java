/*
 * Sends a group request with the given action code and recommending user id while a progress
 * dialog is shown. On success it shows the credit change, passes the action and any server message
 * to the listener, then broadcasts the action through GroupEventDispatch. Failures only raise an
 * alert.
 */
package com.dorsarix.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorsarix.WuliApplication;
import com.dorsarix.event.GroupEventDispatch;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ProgressDialog;

public class JoinGroupTask extends AsyncTask<Void, Void, NetworkResult> {
    
    private ProgressDialog mProgress;
    private long mGroupid;
    private int mAction;
    private JoinGroupListener mListener;
    private long recmd_user_id;

    public interface JoinGroupListener {
        void success(int action, String success);
    }
    
    public JoinGroupTask(long groupid, int action,long user_id ,JoinGroupListener listener) {
        mGroupid = groupid;
        mAction = action;
        mListener = listener;
        recmd_user_id=user_id;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created once on the activity active at start, and it is dismissed first
        // thing in onPostExecute on every outcome.
        if (mProgress==null) {
            mProgress = new ProgressDialog(WuliApplication.mActivateActivity);
        }
        mProgress.show();
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        long userid = WuliApplication.getInstance().getCurrentUser().getId();
        return WuliNetwork.getInstance().joingroup(userid, mGroupid, mAction,recmd_user_id, null);
    }
    
    @Override
    protected void onPostExecute(NetworkResult result) {
        mProgress.dismiss();
        if ("0".equals(result.getCode())) {
            WuliApplication.getInstance().showLollipop(result.getCreditChange());
            if (!TextUtils.isEmpty(result.getMessage())) {
                // mListener must be non-null on success; an empty message is passed as null.
                mListener.success(mAction, result.getMessage());
            } else {
                mListener.success(mAction, null);
            }
            GroupEventDispatch.getInstance().joinGroup(mAction);
        } else {
            // Code "1" gets a fixed network message; other codes show the server text.
            if("1".equals(result.getCode())) {
    	    	SysUtil.alert(WuliApplication.mActivateActivity, "网断了，和宝贝玩一会儿再来");
            } else {
	    	    SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
    	    }
        }
    }

}
