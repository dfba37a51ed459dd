/*
 * Shows a list of group users, one row each, with photo, nickname, baby age, and topic and reply
 * counts. Each new row is sized once by initUserPortrait and given a ViewTag that remembers the
 * User it last showed. getView rebinds through initUserInfo only when that User object differs or
 * the user is flagged for refresh, so a reused row showing the same user skips the work.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AgeDateView;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchGroupUserAdapter extends WuliBaseAdapter {
	Context mContext;
	List<User> mUsers;
	String mTag;
	public SearchGroupUserAdapter(Context c,String s) {
		mContext = c;
		mTag=s;
		mUsers = new ArrayList<User>();
	}

	/**
	 * Replaces the list reference without notifying, so the caller must refresh the list.
	 */
	public void setUsers(List<User> users) {
		mUsers = users;
	}
	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		User user = mUsers.get(position);
		ViewTag viewTag=null;
		if (ret == null) {
			ret = LayoutInflater.from(mContext).inflate(R.layout.group_verifieduser_item, null);
			((ImageView)ret.findViewById(R.id.delBtn)).setVisibility(View.GONE);
			initUserPortrait(ret);
			viewTag = new ViewTag();
			ret.setTag(viewTag);
		} else {
			viewTag = (ViewTag) ret.getTag();
		}
		// The check compares object identity, so a new User object with equal content still
		// triggers a rebind.
		if (user.isNeedtorefresh() || viewTag.user != user ) {
			viewTag.user = user;
			initUserInfo(user, ret);
		}
		return ret;
	}
	
	private void initUserPortrait(View convertView){
		// Sizes are fractions of the display width: a 720-pixel display gives a 120-pixel square
		// photo inside a 140-pixel square container.
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		View portrait_parent = convertView.findViewById(R.id.portrait_parent);
		ViewGroup.LayoutParams lp = portrait_parent.getLayoutParams();
		lp.width = (display.getWidth()/6) + 20;
		lp.height = lp.width;
		portrait_parent.setLayoutParams(lp);
		
		AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
		lp = userphoto.getLayoutParams();
		lp.width = (display.getWidth()/6);
		lp.height = lp.width;
		userphoto.setLayoutParams(lp);
		
		userphoto.setImageProcessor(ImageProcessorFactory.getActivityListImageProcessor(lp.width, lp.height));
		userphoto.setLayoutParams(lp);
		ImageOptions options = new ImageOptions();
		options.setWidth(lp.width);
		options.setHeight(lp.height);
		options.setShape("round_rect");
		userphoto.setImageOptions(options);
		userphoto.setActivity(mTag);
		userphoto.setImageCacheLabel(mTag + "medium_picture");
	}
	
	private void initUserInfo(User user , View convertView){
		View icon_Baby = convertView.findViewById(R.id.icon_baby);
		if ( icon_Baby != null)
			icon_Baby.setVisibility( user != null && (user.getType() ==  1 || user.getType() ==  2)? View.VISIBLE : View.GONE);
		AgeDateView age = (AgeDateView)convertView.findViewById(R.id.age);
		// Age fields are set on every bind, so a recycled row never keeps another user's birthday.
		if(age!=null){
			age.setDate(System.currentTimeMillis());
			age.setBirthday(user == null || user.getBirthday() == null ? 0 : user.getBirthday().getDate());
			age.setBabyName(user == null ? "" : user.getBabyName());
		}		
		AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
		userphoto.hideNoRecycle();
		userphoto.setUrl(user.getProfileImageUrl());
		userphoto.show();
		
		TextView username = ( TextView ) convertView.findViewById(R.id.username);
		username.setText(user.getNickname());
		
		TextView topicCount = ( TextView ) convertView.findViewById(R.id.topic_count);
		topicCount.setText("圈内发帖数：" + user.getTopicCount());
		
		TextView replyCount = ( TextView ) convertView.findViewById(R.id.reply_count);
		replyCount.setText("回帖数：" + user.getReplyCount());
	}
	
	private class ViewTag {
		User user;
	}
	

}
