/*
 * Deletes one record on the server in the background and, on success, removes it locally. It shows
 * the credit change, updates the milestone list for milestone records, drops the record from both
 * record caches and tells listeners through RecordEventDispatch. The user id and the active
 * activity are captured at construction, and with no current user the id sent is -1. A failed
 * delete only shows the server message.
 */
package com.dorsarix.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.milestone.MilestoneManager;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

public class DeleteRecordTask extends AsyncTask<Void, Void, NetworkResult> {
    
    _Record record;
    Dialog progress;
    DeleteRecordListener mListener;
    long userId;
    WuliActivity mCurActivity;
    public DeleteRecordTask(_Record record,DeleteRecordListener listener) {
        this.record = record;
        User user = WuliApplication.getInstance().getCurrentUser();
        userId = user == null ? -1 : user.getId();
        mListener = listener;
        mCurActivity = WuliApplication.mActivateActivity;
    }

    @Override
    protected void onPreExecute() {
    	
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        
        return WuliNetwork.getInstance().delrecord(userId, record.getRecordID(), null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {
    	//删除是系统级操作，不依赖于用户所在的页面，如果删除成功则马上响应，失败则给提示
        boolean success = "0".equals(result.getCode());
        if(success) {
        	JSONObject jsonObj = (JSONObject)result.getData();
        	int credit_change = 0;
			if (jsonObj.containsKey("result")) {
				credit_change = jsonObj.getIntValue("result");
			}
        	// The credit change shown comes from DataParser.parserCreditChange, which replaces any
        	// value read from the result key just above.
        	credit_change = DataParser.parserCreditChange(jsonObj);
            
            WuliApplication.getInstance().showLollipop(credit_change);
            if(record.isIsms()) {
                MilestoneManager.getInstance().removeRecord(record);
            }
            // Both the personal home cache and the home cache are cleared by the record's local
            // ID, not by the record ID sent to the server.
            RecordDatabase.getPersonalHomeRecordDatabase().deleteRecord(record.getID());
            RecordDatabase.getHomeRecordDatabase().deleteRecord(record.getID());
            
            RecordEventDispatch.getInstance().removeRecord(record);
            if (mListener != null) {
                mListener.onDeleted(record);
            }
        } else {
            // The alert uses the activity that is active when the task finishes, not the one
            // captured in the constructor.
            SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
        }
    }
    
    public interface DeleteRecordListener {
        void onDeleted(_Record mRecord);
    }

}
