/*
 * Base for rows in the message list: each item holds a reply, the record it answers, the context
 * and a MessageAdapter. Subclasses inflate and fill their own row, then call getView here as the
 * last step so the sender's portrait gets its click handler. The fast-reply label arrays and the
 * icon array use one index scheme, so position n of a label array goes with the drawable at
 * position n. The portrait handler reads the User stored in the view's tag and opens a profile
 * screen on the application's active activity, choosing the screen by whether that user is the
 * current user or a friend.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.MessageAdapter;
import com.dorsarix.bean.Reply;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;

public abstract class MessageItem  {
	/**
	 * One more than the highest type code defined below, which is 10.
	 */
	public static final int TYPE_COUNT = 11;
	public static final int TYPE_WORD_MESSAGE = 1;
	public static final int TYPE_PICTURE_MESSAGE = 2;
	public static final int TYPE_VISIT_MESSAGE = 3;
	public static final int TYPE_BABY_INFO = 4;
	public static final int TYPE_ACTIVITY_RECORD = 5;
	public static final int TYPE_ACTIVITY_AWARD = 6;
	public static final int TYPE_SAYHI_MESSAGE = 7;
	public static final int TYPE_RECMD_FRIEND_MESSAGE = 8;
	public static final int TYPE_URGENT_TOPIC_MESSAGE = 9;
	public static final int TYPE_GROUP_VERIFIED_MESSAGE = 10;
	
	/**
	 * Callers index these arrays with a fast reply's expression value minus one, so values 1 to 5
	 * map to positions 0 to 4 here and in mFastReplysResources.
	 */
	public String[] mFastWordReplys = {"对你的文字微笑了一下", 
			"认为你的文字很赞", 
			"亲了一下你的文字", 
			"对你的文字深表同情", 
			"对你的文字大吃一惊"};
	public String[] mFastPictureReplys = {"对你的文字照片微笑了一下", 
			"认为你的照片很赞", 
			"亲了一下你的照片", 
			"对你的照片深表同情", 
			"对你的照片大吃一惊"};
	
	public String[] mFastCoverReplys = {"对你的封面微笑了", 
			"认为你的封面很赞", 
			"亲了一下你的封面", 
			"对你的封面深表同情", 
			"对你的封面大吃一惊"};
	
	public String[] mDefaultFastWordReplys = {"对你的记录微笑了一下", 
			"认为你的记录很赞", 
			"亲了一下你的记录", 
			"对你的记录深表同情", 
			"对你的记录大吃一惊"};
	
	public int[] mFastReplysResources = {
			R.drawable.smile, //1
			R.drawable.praise, 
			R.drawable.kiss, 
			R.drawable.sympathy, 
			R.drawable.surprised
	};
	
	public Reply mReply;
	public Context mContext;
	public _Record mRecord;
	public MessageAdapter mAdatper;
	
	
	public MessageItem(Context context, MessageAdapter adapter,_Record mRecord, Reply mReply) {
		this.mReply = mReply;
		this.mContext = context;
		this.mRecord = mRecord;
		this.mAdatper = adapter;
	}
	
	/**
	 * The base returns null and getType returns -1; subclasses such as PictureMessageItem override
	 * both to inflate their layout and report their own code.
	 */
	public View createView()
	{
		return null;
	}
	
	public int getType() {
		return -1;
	}
	
	public Reply getReply() {
		return mReply;
	}
	
	public _Record getRecord() {
		return mRecord;
	}
	
	/**
	 * Needs a non-null convertView containing a userphoto view whose tag the subclass has already
	 * set to the reply's User, because the listener casts that tag.
	 */
	public View getView(View convertView)
	{
		View userphoto = convertView.findViewById(R.id.userphoto);
		userphoto.setOnClickListener(mPortraitClickListener);
		return convertView;
	}
	
	protected View.OnClickListener mPortraitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			User cUser = (User)v.getTag();
			User my = WuliApplication.getInstance().getCurrentUser();
			// The user's own portrait or a friend's opens screen code 3 with the User under key
			// "user"; anyone else opens screen code 4 under key "friend".
			if (my.getId() == cUser.getId() ||
					WuliApplication.getInstance().getCurrentUser().isFriend(cUser.getId())) {
				Intent intent = WuliApplication.getInstance().switchActivity(3);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("user",cUser);
				intent.putExtras(mBundle);
				WuliApplication.mActivateActivity.startActivity(intent);
				// The transition is applied right after startActivity on the same activity so the
				// new screen slides in from the right.
				WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
			} else {
				Intent intent = WuliApplication.getInstance().switchActivity(4);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("friend",cUser);
				intent.putExtras(mBundle);
				WuliApplication.mActivateActivity.startActivity(intent);
				WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
			}
		}

	};


}
