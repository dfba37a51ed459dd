/*
 * Sends a friend invitation of the given type for the user in the background. Only the "weibo"
 * type gets any feedback, shown on the activity captured at construction.
 */
package com.dorsarix.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

public class InviteFriendTask extends AsyncTask<Void, Void, NetworkResult> {
    
    String type;
    String openid;
    String realname;
    String account;
    long userid;
    WuliActivity mCurActivity;
	
	public InviteFriendTask(long userid,String type,String openid,String realname,String account) {
	    this.userid=userid;
	    this.type=type;
	    this.openid=openid;
	    this.realname=realname;
	    this.account=account;
	    mCurActivity = WuliApplication.mActivateActivity;
	}

    @Override
    protected NetworkResult doInBackground(Void... params) {
    	return WuliNetwork.getInstance().invitefriend(userid,type,account,realname,openid,null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {
    	// type must be non-null here; other types finish with no message at all.
    	if(type.equals("weibo")){
    	    if ("0".equals(result.getCode())) {
    	    	JSONObject jsonObj = (JSONObject)result.getData();
	        	// Success shows the result text only when the reply has a result key.
	        	if (jsonObj.containsKey("result")) {
	        		SysUtil.alert(mCurActivity, jsonObj.getString("result"));
	    		}
    	    } else {
    	    	// Failures are skipped once the captured activity is paused, and code "1" gets a
    	    	// fixed network message.
    	    	if (mCurActivity.isPaused()) {
    	    		return;
    	    	}if("1".equals(result.getCode())) {
    	    	    SysUtil.alert(mCurActivity, "网断了，和宝贝玩一会儿再来");
                } else {
    	            SysUtil.alert(mCurActivity, result.getMessage());
        	    }
    	    }
    	} 
    }

}
