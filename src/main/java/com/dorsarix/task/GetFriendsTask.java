/*
 * Refreshes the local friend cache entirely on the background thread and always hands null to
 * onPostExecute, which does nothing.
 */
package com.dorsarix.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

public class GetFriendsTask extends AsyncTask<Void, Void, NetworkResult> {
    
	long userid;
	
	public GetFriendsTask(long userid) {
	    this.userid = userid;
	}

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
    	NetworkResult result = WuliNetwork.getInstance().getFriends(userid, null);
    	if ("0".equals(result.getCode())) {
    	    //先删除数据库内容，再添加
    		User[] user = DataParser.parserUsers((JSONObject)result.getData());
    		// A parse failure returns before updateFriends is called, leaving the cache untouched.
    		if(user == null) {
    			return null;
    		}
    		// Each returned user's row is replaced by id. Cached friends missing from the reply
    		// are not removed here.
    		for (int i = 0; i < user.length; i++) {
    		    FriendDatabase.getFriendRecordDatabase().deleteFriends(user[i].getId());
    		    FriendDatabase.getFriendRecordDatabase().putFriend(user[i]);
    		}
			// updateFriends is called off the main thread.
			WuliApplication.getInstance().updateFriends();
			
    	}
    	return null;
    }
    
    @Override
    protected void onPostExecute(NetworkResult result) {
    }

}
