/*
 * Joins an existing record to an activity on the server. On success it tags the record with that
 * activity and republishes it, so listeners pick up the change.
 */
package com.dorsarix.task;

import android.os.AsyncTask;

import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.ActivityRecord;
import com.dorsarix.bean._Record;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

public class JoinActiveTask extends AsyncTask<Void, Void, NetworkResult>{
	
	_Record mRecord;
	Activity mActivity;
	
	public JoinActiveTask(Activity activity,_Record mRecord) {
		this.mRecord = mRecord;
		this.mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected void onPostExecute(NetworkResult result) {
		if ("0".equals(result.getCode())) {
			// The ActivityRecord copies the activity's title and id plus the record's own tag. It
			// is attached before publishRecord so that listeners receive it.
			ActivityRecord activity=new ActivityRecord();
			activity.setmHeadline(mActivity.getTitle());
			activity.setmTag(mRecord.getRecordTag());
			activity.setmId(mActivity.getAactivityId());
			mRecord.setActivityBean(activity);
			RecordEventDispatch.getInstance().publishRecord(mRecord);
			
			SysUtil.alert(WuliApplication.mActivateActivity, "参加活动成功");
		}else
			SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());

	}
	
	@Override
	protected NetworkResult doInBackground(Void... params) {
		// A logged-in user is required.
		long userid = WuliApplication.getInstance().getCurrentUser().getId();
		return WuliNetwork.getInstance().joinactive(userid, mRecord.getRecordID(), mActivity.getAactivityId(), null);
	}
	
}
