/*
 * Toggles a topic's favorite state. The request asks for the opposite of the current flag, and
 * only after the server answers "0" is the local flag flipped and the change broadcast through
 * TopicEventDispatch.
 */
package com.dorsarix.task;

import android.os.AsyncTask;

import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Topic;
import com.dorsarix.event.TopicEventDispatch;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

public class FavoriteTopicTask extends AsyncTask<Void, Void, NetworkResult> {
    
    Topic mTopic;
    public FavoriteTopicTask(Topic topic) {
        mTopic = topic;
    }

    @Override
    protected void onPreExecute() {
    }
    
    
    @Override
    protected void onPostExecute(NetworkResult result) {
    	if("0".equals(result.getCode())) {
    		SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
    		if(mTopic.isFavorite()) {
    			mTopic.setFavorite(false);
    		} else {
    			mTopic.setFavorite(true);
    		}
    		TopicEventDispatch.getInstance().changeTopic(mTopic);
    	} else {
            // Code "1" gets a fixed network-down message instead of the server text.
            if("1".equals(result.getCode())) {
	    	    SysUtil.alert(WuliApplication.mActivateActivity, "网断了，和宝贝玩一会儿再来");
            } else {
	    	    SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
	    	}
    	}
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        long userid = WuliApplication.getInstance().getCurrentUser().getId();
        // Sends 0 when the topic is already a favorite and 1 when it is not. A logged-in user is
        // required here.
        return WuliNetwork.getInstance().groupresfav(userid, mTopic.getGroupId(), mTopic.getTopicId(), mTopic.isFavorite() ? 0 : 1, null);
    }

}
