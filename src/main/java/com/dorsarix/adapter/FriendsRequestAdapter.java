/*
 * Shows pending friend requests as rows from friend_request_item with a nickname, a circular
 * portrait and agree and reject buttons. Each bind attaches a fresh click listener that reports
 * the row's position, not the User, to the SendListener and then redraws the list. Photos
 * registered through addImageView can be hidden and shown together, and unlike the other adapters
 * the register is never emptied.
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
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendsRequestAdapter extends BaseAdapter {

	private Context mContext;
	private List<User> mItems;
	private List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100) ;
	private SendListener mListener;
	private LayoutInflater mInflater;
	/**
	 * Simple class name of the activity that was active at construction;
	 * WuliApplication.mActivateActivity must be non-null then, or the constructor throws
	 * NullPointerException.
	 */
	private String mActivity;
	
	public FriendsRequestAdapter(Context context,List items,SendListener listener){
		mContext = context;
		mItems = items;
		mInflater = LayoutInflater.from(context);
		mListener = listener;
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

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The register is kept after hiding, so a later show() reaches the same photos again.
	 */
	public void hide(){
		for(AsyncImageView iv : mImageViews){
			iv.hide();
		}
	}
	
	public void show(){
		for(AsyncImageView iv : mImageViews){
			iv.show();
		}
	}
	
	void addImageView(AsyncImageView iv){
		if(!mImageViews.contains(iv)){
			mImageViews.add(iv);
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A recycled row is rebound as is, with no hide of its previous photo before the new
			// URL is set.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.friend_request_item, null);
			}
			
			final User user = mItems.get(position);
			((TextView)convertView.findViewById(R.id.username)).setText(user.getNickname());
			
			final int pos = position;
			// A new listener is created on every bind, so each one reports the position it was
			// bound with; if the owner removes an item, rows below it report stale positions until
			// the list is redrawn.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getId() == R.id.btnAgree){
						mListener.agree(pos);
					}else if(v.getId() == R.id.btnReject){
						mListener.reject(pos);
					}
					// Redraws after the callback, so when agree or reject removes the item from
					// the shared list, the rows and their captured positions are rebuilt.
					FriendsRequestAdapter.this.notifyDataSetChanged();
				}
			};
			
			convertView.findViewById(R.id.btnAgree).setOnClickListener(listener);
			convertView.findViewById(R.id.btnReject).setOnClickListener(listener);
			
			AsyncImageView photo = (AsyncImageView) convertView.findViewById(R.id.userphoto);
			photo.setUrl(user.getProfileImageUrl());
			// The medium portrait processor is paired with the small portrait size and the
			// small_picture cache label.
			photo.setImageProcessor(ImageProcessorFactory.getMediumPortraitProcessor());
			photo.setActivity(mActivity);
			photo.setImageCacheLabel(mActivity + "small_picture");
			int size = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
			ImageOptions info = new ImageOptions();
			info =new ImageOptions();
			info.setWidth(size);
			info.setHeight(size);
			info.setShape("circle");
			photo.setImageOptions(info);
			photo.show();
			addImageView(photo);
			
			return convertView;
	}
	
	
	public interface SendListener{
		void agree(int position);
		void reject(int position);
	}

}
