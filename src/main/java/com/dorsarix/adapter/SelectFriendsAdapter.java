/*
 * Backs a friend-picker list in which each row shows a user's nickname, a small circular portrait
 * and a check icon. Tapping the icon toggles that user in a shared selection Vector that callers
 * read through getSelectedFriends. getView reads that selection on every bind to choose the
 * checked or unchecked drawable. The click listener changes the selection and then calls
 * notifyDataSetChanged, so every visible row redraws. hide, show and clear walk mImageViews, which
 * only addImageView fills.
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
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SelectFriendsAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list itself rather than a copy, so clear() empties the caller's list as
	 * well.
	 */
	private List<User> mItems;

	private LayoutInflater mInflater;

	private Context mContext;

	private String mTag;

	/**
	 * 图片视图栈
	 */
	private List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100);
	
	/**
	 * Selected users; contains and remove use User.equals, and onClick only appends a user that is
	 * not already present, so each user appears at most once.
	 */
	private Vector<User> mFriends;

	/**
	 * items is a raw List that must hold User objects, because getView casts each element to User.
	 */
	public SelectFriendsAdapter(Context context, List items, String tag) {
		mContext = context;
		mItems = items;
		mInflater = LayoutInflater.from(context);
		this.mTag = tag;
		mFriends = new Vector<User>();
	}
	
	public Vector getSelectedFriends(){
		return mFriends;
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
	 * Adding the same view twice is ignored, so hide and show touch each view once.
	 */
	void addImageView(AsyncImageView imageview) {
		if (!mImageViews.contains(imageview))
			mImageViews.add(imageview);
	}

	/**
	 * <p>
	 * 方法功能：隐藏界面所有图片组件,并清除图片数组
	 * </p>
	 */
	public void clear() {
		mItems.clear();
		hide();
		mImageViews.clear();
	}

	/**
	 * <p>
	 * 方法功能：隐藏界面所有图片组件
	 * </p>
	 */
	public void hide() {
		for (AsyncImageView view : mImageViews) {
			view.hide();
		}
		mImageViews.clear();
	}

	/**
	 * <p>
	 * 方法功能：显示界面所有图片组建
	 * </p>
	 */
	public void show() {
		for (AsyncImageView view : mImageViews) {
			view.show();
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.select_friend_list_item,
					null);// 加载布局文件
			holder = new ViewHolder();
			holder.userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.status = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);// 为View设置tag
		} else {
			holder = (ViewHolder) convertView.getTag();// 取出tag
			// A recycled row hides the previous user's portrait before the new URL is set, so the
			// old picture does not linger while the new one loads.
			holder.userphoto.hide();
		}
		User user = (User) mItems.get(position);
		holder.username.setText(mItems.get(position).getNickname());
		holder.userphoto.setUrl(user.getProfileImageUrl());
		holder.userphoto.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		holder.userphoto.setActivity(mTag);
		holder.userphoto.setImageCacheLabel(mTag + "small_picture");
		// The same dimension is used for width and height, which gives a square that the "circle"
		// shape then crops.
		int imageWidth = (int) mContext.getResources()
				.getDimension(R.dimen.Portrait_Size_Small);
		ImageOptions imageOptions = new ImageOptions();
		imageOptions = new ImageOptions();
		imageOptions.setWidth(imageWidth);
		imageOptions.setHeight(imageWidth);
		imageOptions.setShape("circle");
		holder.userphoto.setImageOptions(imageOptions);
		holder.userphoto.show();
		// The row's User rides on the icon's tag, which lets one shared listener know which row
		// was tapped.
		holder.status.setTag(user);
		holder.status.setOnClickListener(clickListener);
		// The check state is worked out from mFriends on each bind rather than stored in the row,
		// so recycled rows always show the current selection.
		if(mFriends.contains(user)){
			holder.status.setImageResource(R.drawable.chk_checked);
		}else{
			holder.status.setImageResource(R.drawable.chk_uncheked);
		}
		return convertView;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggle: a selected friend is removed and any other is appended; notifyDataSetChanged
			// then re-runs getView so the icons swap.
			User friend = (User)v.getTag();
			if(mFriends.contains(friend)){
				mFriends.remove(friend);
			}else{
				mFriends.addElement(friend);
			}
			notifyDataSetChanged();
		}
	};
	
	/**
	 * Holds the child views found once at inflation and is stored as the row's tag, so recycled
	 * rows skip findViewById.
	 */
	public class ViewHolder { // 自定义控件集合
		AsyncImageView userphoto;

		TextView username;

		ImageView status;
	}
}
