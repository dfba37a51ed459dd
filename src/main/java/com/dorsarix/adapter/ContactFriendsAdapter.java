/*
 * Shows contact entries as rows from contact_item, choosing per item which status widgets appear
 * from the UserItem's type code, and routes taps back to a SendRequestListener. The owner first
 * passes the list through setItems; until then the adapter reports zero rows. Taps on the add
 * button, phone icon and email icon all reach the one shared addListener, which finds the item
 * through the view's tag and picks the action from the view id. Tapping add also rewrites the
 * item's type to 3 and redraws, so the row switches to the waiting state before the request
 * callback runs.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.ContactFriendsActivity.UserItem;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class ContactFriendsAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Null until setItems is called; getCount guards against that, but getItem and getView would
	 * throw NullPointerException if called first.
	 */
	private List<UserItem> mItems;
	private List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(
			100);
	/**
	 * Receives every tap; a null listener passed to the constructor makes the first tap throw
	 * NullPointerException.
	 */
	private SendRequestListener mListener;
	private LayoutInflater mInflater;
	private String mActivity;

	/**
	 * WuliApplication.mActivateActivity must be non-null here, or getClass() throws
	 * NullPointerException.
	 */
	public ContactFriendsAdapter(Context context, SendRequestListener listener) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mListener = listener;
		this.mActivity = WuliApplication.mActivateActivity.getClass()
				.getSimpleName();
	}

	/**
	 * Stores the caller's list by reference and does not call notifyDataSetChanged, so the list
	 * view only picks the change up on its next refresh.
	 */
	public void setItems(List items) {
		this.mItems = items;
	}
	
	/**
	 * Changes the status code of one item in place and redraws, for example setting type 0 once a
	 * request has been accepted; an out-of-range position throws IndexOutOfBoundsException.
	 */
	public void updateItem(int postion,int type) {
		UserItem item= mItems.get(postion);
		item.setType(type);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Hides each registered photo and then forgets them all, so a later show() has nothing to
	 * reach until addImageView registers them again.
	 */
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

	/**
	 * Empties the list given to setItems, which is the caller's own list, after hiding the
	 * registered photos.
	 */
	public void clear() {
		hide();
		if (mItems != null) {
			mItems.clear();
		}
	}

	void addImageView(AsyncImageView v) {
		if (!mImageViews.contains(v)) {
			mImageViews.add(v);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No view holder is kept, so each bind looks its child views up again with findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_item, null);
		} else {
			AsyncImageView userphoto = (AsyncImageView) convertView
					.findViewById(R.id.userphoto);
			userphoto.hide();
		}

		final UserItem cUser = mItems.get(position);
		final User user = mItems.get(position).getUser();
		int type = mItems.get(position).getType();
		TextView nick = (TextView) convertView.findViewById(R.id.username);
		nick.setText(user.getNickname());
		final TextView contactname = (TextView) convertView
				.findViewById(R.id.nickname);

		// 0 此人是我的好友
		// 1 此人可以添加为好友
		// 3 已发送好友申请,等待回应
		// 其他 显示短信和邮件图标
		if (type == 0) {
			// Each branch sets the visibility of all five status widgets, because a recycled row
			// may still show the widgets of a different type.
			convertView.findViewById(R.id.status_friend_icon).setVisibility(
					View.VISIBLE);
			convertView.findViewById(R.id.btnadd).setVisibility(View.GONE);
			convertView.findViewById(R.id.waitingforresponse)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.email_icon)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.phone_icon)
					.setVisibility(View.GONE);
			contactname.setVisibility(View.VISIBLE);
			contactname.setText("联系人姓名：" + user.getContactName());
		} else if (type == 1) {
			convertView.findViewById(R.id.btnadd).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.waitingforresponse).setVisibility(
					View.GONE);
			convertView.findViewById(R.id.status_friend_icon).setVisibility(
					View.GONE);
			convertView.findViewById(R.id.email_icon)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.phone_icon)
					.setVisibility(View.GONE);
			// The add button carries the current UserItem as its tag so that addListener acts on
			// the row's present item and not on the one bound before recycling.
			convertView.findViewById(R.id.btnadd).setTag(cUser);
			convertView.findViewById(R.id.btnadd).setOnClickListener(
					addListener);
			contactname.setVisibility(View.VISIBLE);
			contactname.setText("联系人姓名：" + user.getContactName());
		} else if (type == 3) {
			convertView.findViewById(R.id.waitingforresponse).setVisibility(
					View.VISIBLE);
			convertView.findViewById(R.id.btnadd).setVisibility(View.GONE);
			convertView.findViewById(R.id.status_friend_icon).setVisibility(
					View.GONE);
			convertView.findViewById(R.id.email_icon)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.phone_icon)
					.setVisibility(View.GONE);
			contactname.setVisibility(View.GONE);
		} else {
			// Any type other than 0, 1 or 3, for example 2, lands here; the phone and email icons
			// appear only when the matching field is non-null, and each carries the item as its
			// tag.
			if(user.getMobile()!=null){
				convertView.findViewById(R.id.phone_icon).setTag(cUser);
				convertView.findViewById(R.id.phone_icon).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.phone_icon).setOnClickListener(
						addListener);
			}else {
				convertView.findViewById(R.id.phone_icon)
						.setVisibility(View.GONE);
			}
			if(user.getEmail()!=null){
				convertView.findViewById(R.id.email_icon).setTag(cUser);
				convertView.findViewById(R.id.email_icon)
						.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.email_icon).setOnClickListener(
						addListener);
			}else{
				convertView.findViewById(R.id.email_icon)
				.setVisibility(View.GONE);
			}
			convertView.findViewById(R.id.status_friend_icon).setVisibility(
					View.GONE);
			convertView.findViewById(R.id.btnadd).setVisibility(View.GONE);
			convertView.findViewById(R.id.waitingforresponse).setVisibility(
					View.GONE);
			contactname.setVisibility(View.GONE);
		}


		AsyncImageView photo = (AsyncImageView) convertView
				.findViewById(R.id.userphoto);
		photo.setUrl(user.getProfileImageUrl());
		photo.setImageProcessor(ImageProcessorFactory
				.getSmallPortraitProcessor());
		photo.setActivity(mActivity);
		photo.setImageCacheLabel(mActivity + "small_picture");
		int size = (int) mContext.getResources().getDimension(
				R.dimen.Portrait_Size_Small);
		ImageOptions info = new ImageOptions();
		info = new ImageOptions();
		info.setWidth(size);
		info.setHeight(size);
		info.setShape("circle");
		photo.setImageOptions(info);
		photo.show();
		// The photo is tagged and wired to addListener too, but the listener's switch has no case
		// for its id, so a tap on it reaches the default branch.
		photo.setTag(cUser);
		photo.setOnClickListener(addListener);

		return convertView;
	}

	public interface SendRequestListener {
		public void sendRequest(UserItem user);
		public void sendMessage(UserItem user);
		public void sendEmail(UserItem user);
	}

	/**
	 * Reads the UserItem from the tapped view's tag, which getView sets on every view that uses
	 * this listener, so the cast always finds a UserItem.
	 */
	private View.OnClickListener addListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UserItem user = (UserItem) v.getTag();
			switch (v.getId()) {
			case R.id.btnadd:
				// The type is set to 3 and the list redrawn before the callback, so the row shows
				// waitingforresponse at once and the add button cannot be tapped a second time.
				user.setType(3);
				ContactFriendsAdapter.this.notifyDataSetChanged();
				mListener.sendRequest(user);
				break;
			case R.id.phone_icon:
				mListener.sendMessage(user);
				break;
			case R.id.email_icon:
				mListener.sendEmail(user);
				break;

			default:
				break;
			}
		}
	};
}
