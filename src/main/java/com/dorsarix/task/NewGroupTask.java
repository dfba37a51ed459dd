/*
 * Creates a group, or updates an existing one, in the background, optionally uploading a cover
 * picture read from a local file. The picture is checked by decoding only its bounds before its
 * bytes are read. For updates the result goes to GroupEventDispatch, and for new groups it goes to
 * a credit popup and an alert.
 */
package com.dorsarix.task;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Group;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.GroupEventDispatch;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.FileUtil;
import com.dorsarix.util.SysUtil;

import java.util.Hashtable;

public class NewGroupTask extends AsyncTask<Void, Void, NetworkResult> {
	
    /**
     * Set by the field initializer before the constructor body runs, so a current user must exist
     * when the task is built.
     */
    private long mUserId = WuliApplication.getInstance().getCurrentUser().getId();
    private NewGroupListener mListener;
    private long mGroupId;
    
    private String mName;
    private String mDescn;
    private int mJoinWay;
    private int mType;
    private boolean isUpdate;
    private String mPageImageUrl; //封面图片的本地路径

    public interface NewGroupListener {
        void success(Group group);
    }        
    
    public NewGroupTask(NewGroupListener listener, String name, String descn, int way, int type, long groupid, boolean update, String pageUrl) {
        mName = name;
        mDescn = descn;
        mJoinWay = way;
        mType = type;
        mPageImageUrl = pageUrl;
        mListener = listener;
        isUpdate = update;
        mGroupId = groupid;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
    	
    	byte[] picData = null;
    	
    	int width = -1;
    	int height = -1;
    	if (!TextUtils.isEmpty(mPageImageUrl)) {
    		//先只读取图片尺寸，确认是有效图片后再读取文件内容
    		try {
    			BitmapFactory.Options opts = new BitmapFactory.Options();
    			// Decoding bounds only fills outWidth and outHeight without allocating pixels. If
    			// decoding fails or throws, the sizes stay non-positive, picData stays null and
    			// the request is sent without a picture.
    			opts.inJustDecodeBounds = true;
    			opts.inSampleSize = 1;
    			BitmapFactory.decodeFile(mPageImageUrl, opts);
    			width = opts.outWidth;
    			height = opts.outHeight;
    			System.out.println("picture_width:" + width + "    picture_heidht:" + height);
    		} catch (Exception e) {
    		} 
    		
    		if (width > 0 && height > 0) {
    			picData = FileUtil.readBufferFromFile(mPageImageUrl);			
    		}						
		}
        // An update sends only the description and picture with mGroupId; name, join way and type
        // are used only when creating.
        return isUpdate ? WuliNetwork.getInstance().groupupdate(mUserId, mGroupId, mDescn, picData, null) : WuliNetwork.getInstance().newgroup(mUserId, mName, mDescn, mJoinWay, mType, picData, null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {
        if ("0".equals(result.getCode())) {
        	if (isUpdate) {
        		Hashtable<String, Object> hash = DataParser.parserUpdateGroupResult((JSONObject) result.getData());
        		// The changed group is broadcast only when the parsed reply holds group_info.
        		if (hash.containsKey("group_info")) {
        			Group group = (Group) hash.get("group_info");
        			GroupEventDispatch.getInstance().changeGroup(group);
        		}
        	} else {
        		WuliApplication.getInstance().showLollipop(result.getCreditChange());
        		SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
        	}
        } else if("1".equals(result.getCode())) {
	    	// Code "1" prefers the server message and falls back to a fixed network text when that
	    	// message is empty.
	    	SysUtil.alert(WuliApplication.mActivateActivity, TextUtils.isEmpty(result.getMessage()) ? "网断了，和宝贝玩一会儿再来" : result.getMessage());
        } else {
            SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
        }
    }

}
