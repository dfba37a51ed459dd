/*
 * Lists users as rows from friend_list_item2 showing a nickname and a small circular portrait,
 * reusing row views through a ViewHolder kept in each row's tag. Unlike a plain adapter, every
 * bind registers the row's photo in mImageViews, so hide() and show() can reach all photos of the
 * rows built so far. hide() then forgets them, and the rebinding started by show() registers them
 * again.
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

public class FriendsAdapter2 extends BaseAdapter {
	private Context mContext;
	private List<User> mItems;

	/**
	 * The active activity object itself; its simple class name becomes each photo's activity tag
	 * and the prefix of its cache label.
	 */
	private WuliActivity mActivity;
	private LayoutInflater mInflater;
	private List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100);
	
	public class ViewHolder {
		AsyncImageView userphoto;
		TextView username;
		ImageView arrow;
	}
	
	/**
	 * Keeps the caller's list without copying, so clear() empties that same list;
	 * WuliApplication.mActivateActivity must be non-null or the first bind throws
	 * NullPointerException.
	 */
	public FriendsAdapter2(Context context, List items) {
		mContext = context;
		mItems = items;
		mInflater = LayoutInflater.from(context);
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
	 * After hiding, the list is emptied, so a following show() loops over nothing and relies on
	 * its notifyDataSetChanged call to make getView register the photos again.
	 */
	public void hide() {
		for(AsyncImageView v : mImageViews) {
			v.hide();
		}
		mImageViews.clear();
	}
	
	/**
	 * For example, after hide() and then show(), the loop finds no photos, notifyDataSetChanged
	 * rebinds the visible rows, and each getView shows its photo and re-adds it.
	 */
	public void show() {
		for(AsyncImageView v : mImageViews) {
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
			// The recycled photo is hidden before being rebound, then shown at the end of binding.
			viewHolder.userphoto.hide();
		}
		
		int pl = convertView.getPaddingLeft();
		int pt = 0;
		// Only row 0 gets a top padding of 40 pixels; other rows set 0 so that a recycled former
		// row 0 loses the gap.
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
		viewHolder.userphoto.setImageCacheLabel(mActivity.getClass().getSimpleName() + "small_picture");
		int size = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
		ImageOptions info = new ImageOptions();
		info = new ImageOptions();
		info.setWidth(size);
		info.setHeight(size);
		info.setShape("circle");
		viewHolder.userphoto.setImageOptions(info);
		viewHolder.userphoto.show();
		
		// A recycled row passes the same AsyncImageView again, and the contains check in
		// addImageView keeps it from being listed twice, so the list grows only to the number of
		// distinct row views.
		addImageView(viewHolder.userphoto);
		return convertView;
	}

}
