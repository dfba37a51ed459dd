/*
 * Runs the server's new-group check for the current user behind a progress dialog and reports the
 * answer through CheckResultListener.
 */
package com.dorsarix.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorsarix.WuliApplication;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ProgressDialog;

public class NewGroupCheckTask extends AsyncTask<Void, Void, NetworkResult> {
    
    public static final int GROUP_TYPE_SAME_AGE = 1;
    public static final int GROUP_TYPE_SAME_CITY = 2;
    public static final int GROUP_TYPE_OTHER = 3;
    
    ProgressDialog mProgress;
    CheckResultListener mListener;
    int mType;

    public interface CheckResultListener {
        void sucess(boolean sucess, String msg);
    }
    
    public NewGroupCheckTask(CheckResultListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is tied to the activity active at start and is always dismissed before the
        // result is handled.
        if (mProgress==null) {
            mProgress = new ProgressDialog(WuliApplication.mActivateActivity);
        }
        mProgress.show();
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        long userid = WuliApplication.getInstance().getCurrentUser().getId();
        return WuliNetwork.getInstance().newgroupcheck(userid, null);
    }
    
    @Override
    protected void onPostExecute(NetworkResult result) {
        mProgress.dismiss();
        // Code "0" reports true with no message.
        if ("0".equals(result.getCode())) {
            mListener.sucess(true, null);
        } else {
            // Any failure that carries a message goes to the listener as false. Without a message
            // the listener is not called, and only code "1" gets a network alert, so other codes
            // end silently.
            if (!TextUtils.isEmpty(result.getMessage())) {
                mListener.sucess(false, result.getMessage());
            } else {
            	if("1".equals(result.getCode())) {
	    	    	SysUtil.alert(WuliApplication.mActivateActivity, "网断了，和宝贝玩一会儿再来");
            	}
            }
        }
    }



}
