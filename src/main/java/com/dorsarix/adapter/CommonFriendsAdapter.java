/*
 * Turns a list of User objects into rows built from friend_list_item2, each showing a nickname and
 * a small circular portrait in an AsyncImageView. getView inflates a row once, keeps its child
 * views in a ViewHolder stored as the row's tag, and rebinds that holder whenever the list
 * recycles the row. hide, show and clear act only on the photo views held in mImageViews, which
 * addImageView fills without duplicates.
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
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class CommonFriendsAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Simple class name of the activity that was active at construction; it tags every photo and
	 * prefixes its cache label.
	 */
	private String mActivity;
	private List<User> mItems;
	private LayoutInflater mInflater;
	private List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100) ;
	
	public class ViewHolder {
		AsyncImageView userphoto;
		TextView username;
		ImageView arrow;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so clear() empties that same list;
	 * WuliApplication.mActivateActivity must be non-null here or getClass() throws
	 * NullPointerException.
	 */
	public CommonFriendsAdapter(Context context, List items) {
		mContext = context;
		mItems = items;
		mInflater = LayoutInflater.from(context);
		mActivity = WuliApplication.mActivateActivity.getClass().getSimpleName();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}
	
	void addImageView(AsyncImageView v) {
		if (!mImageViews.contains(v)) {
			mImageViews.add(v);
		}
	}
	
	
	public void clear() {
		mItems.clear();
		hide();
		mImageViews.clear();
	}

	/**
	 * Hides each registered photo and then forgets them all, so a later show() reaches no view
	 * until addImageView registers them again.
	 */
	public void hide() {
		for(AsyncImageView v : mImageViews) {
			v.hide();
		}
		mImageViews.clear();
	}
	
	public void show() {
		for(AsyncImageView v : mImageViews) {
			v.show();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friend_list_item2,
					null);
			viewHolder = new ViewHolder();
			viewHolder.userphoto = (AsyncImageView) convertView
					.findViewById(R.id.userphoto);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.arrow = (ImageView) convertView
					.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row was last bound to another position, so its photo is hidden before the
			// new URL and options are applied, and shown again only once binding is done.
			viewHolder.userphoto.hide();
		}
		
		int pl = convertView.getPaddingLeft();
		// Only row 0 gets a top padding of 40 pixels; every other row sets 0 explicitly so that a
		// recycled view that was once row 0 loses the extra gap.
		int pt = 0;
		if (position == 0) {
			pt = 40;
		}
		int pr = convertView.getPaddingRight();
		int pb = convertView.getPaddingBottom();
		convertView.setPadding(pl, pt, pr, pb);
		
		User user = mItems.get(position);
		viewHolder.username.setText(mItems.get(position).getNickname());
		viewHolder.userphoto.setUrl(user.getProfileImageUrl());
		viewHolder.userphoto.setImageProcessor(ImageProcessorFactory
				.getSmallPortraitProcessor());
		viewHolder.userphoto.setActivity(mActivity);
		viewHolder.userphoto.setImageCacheLabel(mActivity + "small_picture");
		int size = (int) mContext.getResources().getDimension(
				R.dimen.Portrait_Size_Small);
		ImageOptions info = new ImageOptions();
		info = new ImageOptions();
		info.setWidth(size);
		info.setHeight(size);
		info.setShape("circle");
		viewHolder.userphoto.setImageOptions(info);
		viewHolder.userphoto.show();
		
		return convertView;
	}

}
