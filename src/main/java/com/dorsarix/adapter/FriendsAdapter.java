/*
 * Shows the friend list as rows from friend_list_item, each with a nickname, a small circular
 * portrait, a wake-up control and a delete button. getView builds a ViewHolder once per row view
 * and rebinds it on recycling, and tags the wake-up and delete views with the current User. A
 * single clickListener reads that tag and, depending on the view id, calls deleteFriend or
 * wakeUpFriend on the FriendStatusListener given at construction. hide, show and clear act on
 * photos registered through addImageView.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends BaseAdapter {
	private Context mContext;
	private List<User> mItems;

	/**
	 * The active activity object itself; getView reads its simple class name on every bind.
	 */
	private WuliActivity mActivity;
	private LayoutInflater mInflater;
	private List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100);
	private FriendStatusListener mListener;

	public class ViewHolder {
		AsyncImageView userphoto;
		TextView username;
		ImageView arrow;
		View wakeup;
	}

	/**
	 * Keeps the caller's list without copying, so clear() empties that same list;
	 * WuliApplication.mActivateActivity must be non-null or the first bind throws
	 * NullPointerException.
	 */
	public FriendsAdapter(Context context, FriendStatusListener listener, List items) {
		mContext = context;
		mItems = items;
		mInflater = LayoutInflater.from(context);
		mListener = listener;
		mActivity = WuliApplication.mActivateActivity;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Shared by every row; the User comes from the tapped view's tag, which getView rewrites on
	 * each bind, so a recycled row always reports its current user.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User user = (User)v.getTag();
			if (v.getId() == R.id.btn_delete) {
				mListener.deleteFriend(user);
			}else if(v.getId() == R.id.wakeup){
				mListener.wakeUpFriend(user);
			}
		}
	};
	void addImageView(AsyncImageView v) {
		if (!mImageViews.contains(v)) {
			mImageViews.add(v);
		}
	}

	/**
	 * Empties the shared list first, then hides and forgets every registered photo.
	 */
	public void clear() {
		mItems.clear();
		hide();
		mImageViews.clear();
	}

	public void hide() {
		for (AsyncImageView v : mImageViews) {
			v.hide();
		}
		mImageViews.clear();
	}

	public void show() {
		for (AsyncImageView v : mImageViews) {
			v.show();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friend_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
			viewHolder.username = (TextView) convertView.findViewById(R.id.username);
			viewHolder.arrow = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.wakeup = convertView.findViewById(R.id.wakeup);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// The recycled photo is hidden before being rebound to the new user's URL and shown
			// again at the end of binding.
			viewHolder.userphoto.hide();
		}
		
		int pl = convertView.getPaddingLeft();
		int pt = 0;
		// Only row 0 gets a top padding of 40 pixels; other rows set 0 explicitly so that a
		// recycled former row 0 loses the gap.
		if (position == 0) {
			pt = 40;
		}
		int pr = convertView.getPaddingRight();
		int pb = convertView.getPaddingBottom();
		convertView.setPadding(pl, pt, pr, pb);
		
		User user = mItems.get(position);
		viewHolder.username.setText(mItems.get(position).getNickname());
		viewHolder.userphoto.setUrl(user.getProfileImageUrl());
		viewHolder.userphoto.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		viewHolder.userphoto.setActivity(mActivity.getClass().getSimpleName());
		// The cache label is the class name followed by small_picture, so a class named
		// MainActivity yields MainActivitysmall_picture.
		viewHolder.userphoto.setImageCacheLabel(mActivity.getClass().getSimpleName() + "small_picture");
		int size = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
		ImageOptions info = new ImageOptions();
		info = new ImageOptions();
		info.setWidth(size);
		info.setHeight(size);
		info.setShape("circle");
		viewHolder.userphoto.setImageOptions(info);
		viewHolder.userphoto.show();
		addImageView(viewHolder.userphoto);
		
		// Both states are set explicitly, because a recycled row may still show the wake-up
		// control of a previous user.
		if (user.isNeedToWakeup()) {
			viewHolder.wakeup.setVisibility(View.VISIBLE);
		}else {
			viewHolder.wakeup.setVisibility(View.GONE);
		}
		
		viewHolder.wakeup.setOnClickListener(clickListener);
		viewHolder.wakeup.setTag(user);
		
		// The delete button is not kept in the holder, so it is looked up on each bind and
		// retagged with the current user.
		View view = convertView.findViewById(R.id.btn_delete);
		view.setTag(user);
		view.setOnClickListener(clickListener);
		return convertView;
	}
	
	public interface FriendStatusListener{
		void deleteFriend(User user);
		void wakeUpFriend(User user);
	}

}
