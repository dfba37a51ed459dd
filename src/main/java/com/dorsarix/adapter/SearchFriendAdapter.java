/*
 * Builds a search-friends list in three bands: three fixed entry rows taken from the parallel
 * title, description and icon arrays, one section label row, and then one row per
 * SearchFriendsPage.UserItem. The item index is always the list position minus 4, and getCount,
 * getItem and getRecmdUserView all rely on that offset. Tapping a row's add button passes the item
 * to the SendRequestListener, marks it as waiting with type 3 and redraws. setItems and addItems
 * do not announce changes, so the caller must call notifyDataSetChanged.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.page.SearchFriendsPage;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendAdapter extends WuliBaseAdapter {
	private static final int TYPE_COUNT = 4;
	private static final int TYPE_USER_TYPE = 0;
	private static final int TYPE_RECMD_USERS_LABEL = 1;
	private static final int TYPE_RECMD_USERS = 2;

	private Context mContext;
	/**
	 * Indexed by list positions 0 to 2 together with mDescription and mIcons, so the three arrays
	 * must keep the same length and order.
	 */
	private String[] mTitles = new String[] {"新浪微博", "通讯录", "邀请"};
	private String[] mDescription = new String[] {"通过微博添加好友", "通过通讯录添加好友", "发送短信或电子邮件"};
	private int[] mIcons = new int[] {R.drawable.search_weibo_icon, R.drawable.contact_icon, R.drawable.send_message_icon};
	private UsersSearchResultAdapter.SendRequestListener mListener;
	private List<SearchFriendsPage.UserItem> mItems;
	private LayoutInflater mInflater;
	private String mActivity;

	/**
	 * Shared by all user rows; the clicked button's tag holds the UserItem attached during
	 * binding.
	 */
	private View.OnClickListener addListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SearchFriendsPage.UserItem item = (SearchFriendsPage.UserItem) v.getTag();
			mListener.sendRequest(item);
			// 3: waiting for response
			item.setType(3);
			notifyDataSetChanged();
		}
	};

	public SearchFriendAdapter(Context context, UsersSearchResultAdapter.SendRequestListener listener, String activity) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mItems = new ArrayList<SearchFriendsPage.UserItem>();
		mListener = listener;
		mActivity = activity;
	}

	public void hide() {
		for (AsyncImageView av : mImageViews) {
			av.hide();
		}
		mImageViews.clear();
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show up here.
	 */
	public void setItems(List items) {
		this.mItems = items;
	}

	@Override
	public Object getItem(int position) {
		// Positions 0 to 3 are the fixed rows and the label and return their own position;
		// position 5 returns mItems.get(1).
		return position < 4 ? new Integer(position) : mItems.get(position - 4);
	}
	/**
	 * Appends in order without notifying; synchronized only keeps calls to this method from
	 * overlapping.
	 */
	public synchronized void addItems(List<SearchFriendsPage.UserItem> items){
		for(int i=0; i<items.size(); i++){
			SearchFriendsPage.UserItem item=items.get(i);
			mItems.add(item);
		}
	}
	/**
	 * postion indexes mItems, not the list, so the row at list position 6 is item 2.
	 */
	public void updateItem(int postion, int type) {
		SearchFriendsPage.UserItem item = mItems.get(postion);
		item.setType(type);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Positions 0, 1 and 2 are entry rows, 3 is the label, and 4 and up are users.
		return position < 3 ? TYPE_USER_TYPE : position == 3 ? TYPE_RECMD_USERS_LABEL : TYPE_RECMD_USERS;
	}

	@Override
	public int getCount() {
		// Two items give six rows: three entries, the label and the two users.
		return mItems.size() + 4;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_USER_TYPE:
			ret = getSearchTypeView(position, ret);
			break;
		case TYPE_RECMD_USERS_LABEL:
			ret = getRecmdUserLabelView(position, ret);
			break;
		case TYPE_RECMD_USERS:
			ret = getRecmdUserView(position, ret);
			break;
		}
		return ret;
	}

	private View getSearchTypeView(int position, View convertView) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_type, null);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		icon.setImageResource(mIcons[position]);
		TextView label = (TextView) convertView.findViewById(R.id.label);
		label.setText(mTitles[position]);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		content.setText(mDescription[position]);
		return convertView;
	}

	private View getRecmdUserLabelView(int position, View convertView) {
		View ret = convertView;
		if (ret == null) {
			ret = mInflater.inflate(R.layout.contact_title, null);
		}
		return ret;
	}

	private View getRecmdUserView(int position, View convertView) {
		View ret = convertView;
		if (ret == null) {
			ret = mInflater.inflate(R.layout.contact_item, null);
		}else{
			// hideNoRecycle is called on a recycled row's photo before the new URL is set.
			AsyncImageView av= (AsyncImageView) ret.findViewById(R.id.userphoto); 
	 		av.hideNoRecycle();
		}
		SearchFriendsPage.UserItem item = mItems.get(position - 4);
		User user = item.getUser();
		int relation = item.getType();
		TextView nickname = (TextView) ret.findViewById(R.id.username);
		// Any failure while making the name bold is ignored, and the name is still set.
		try {
			nickname.getPaint().setFakeBoldText(true);
		} catch (Throwable e) {
		}
		nickname.setText(user.getNickname());
		TextView username = (TextView) ret.findViewById(R.id.nickname);
		username.setVisibility(View.VISIBLE);
		// sub type 2: from contacts, 1: from weibo
		if(item.getSubType()==2){
			username.setText("联系人名称：" + user.getContactName());
		}
		else if(item.getSubType()==1){
			username.setText("微博昵称：" + user.getWeiboName());
		}
		// relation 1: can be added, 3: waiting for response
		if (relation == 1) {
			ret.findViewById(R.id.btnadd).setVisibility(View.VISIBLE);
			ret.findViewById(R.id.btnadd).setTag(item);
			ret.findViewById(R.id.btnadd).setOnClickListener(addListener);
			ret.findViewById(R.id.waitingforresponse).setVisibility(View.GONE);
			ret.findViewById(R.id.status_friend_icon).setVisibility(View.GONE);
			ret.findViewById(R.id.email_icon).setVisibility(View.GONE);
			ret.findViewById(R.id.phone_icon).setVisibility(View.GONE);
		} else if (relation == 3) {
			ret.findViewById(R.id.waitingforresponse).setVisibility(View.VISIBLE);
			ret.findViewById(R.id.btnadd).setVisibility(View.GONE);
			ret.findViewById(R.id.status_friend_icon).setVisibility(View.GONE);
			ret.findViewById(R.id.email_icon).setVisibility(View.GONE);
			ret.findViewById(R.id.phone_icon).setVisibility(View.GONE);
		}
		AsyncImageView p = (AsyncImageView) ret.findViewById(R.id.userphoto);
		p.setUrl(user.getProfileImageUrl());
		p.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		p.setActivity(mActivity);
		p.setImageCacheLabel(mActivity + "small_picture");
		// The photo is a circle sized by the Portrait_Size_Small dimension and cached under the
		// activity name plus small_picture.
		int small_portrait = (int)(mContext.getResources().getDimension(R.dimen.Portrait_Size_Small));
		new ImageOptions();
		ImageOptions options = new ImageOptions();
		options.setWidth(small_portrait);
		options.setHeight(small_portrait);
		options.setShape("circle");
		p.setImageOptions(options);
		p.show();
		return ret;
	}

}
