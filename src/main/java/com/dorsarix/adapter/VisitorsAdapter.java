/*
 * Shows a grid of visitors from an array of FastReply entries, where each cell has the reply
 * user's circular portrait and, for expression codes 1 to 5, an expression icon. Image views
 * registered through addImageView are kept here and also handed to a WuliBaseAdapter. That is
 * either the one passed to the first constructor or a new one made by the shorter constructor, so
 * both lists track the same views.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsarix.R;
import com.dorsarix.bean.FastReply;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.PortraitAsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class VisitorsAdapter extends BaseAdapter{
	private FastReply[] mReplies;
	private String mActivity;
	private Context mContext;
	private WuliBaseAdapter mWuliAdapter;
	private int mRow;
	
	/**
	 * Public, with an initial capacity of 100; addImageView and removeImageView keep it free of
	 * duplicates.
	 */
	public List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100);
	
	public VisitorsAdapter(FastReply[] replies,Context context,WuliBaseAdapter adapter,String activity){
		mReplies = replies;
		mActivity = activity;
		mContext = context;
		mWuliAdapter = adapter;
	}
	
	public VisitorsAdapter(FastReply[] replies,Context context, String activity) {
		mReplies = replies;
		mActivity = activity;
		mContext = context;
		mWuliAdapter = new WuliBaseAdapter();
	}

	public void setFastReply(FastReply[] replies){
		mReplies = replies;
		notifyDataSetChanged();
	}
	
	public void addImageView(AsyncImageView imageView){
		if(!mImageViews.contains(imageView)){
			mImageViews.add(imageView);
			// The view is passed on to mWuliAdapter only when it is new to the local list.
			mWuliAdapter.addImageView(imageView);
		}
	}
	
	public void removeImageView(AsyncImageView imageView){
		if(mImageViews.contains(imageView)){
			mImageViews.remove(imageView);
		}
		
		// Forwarded to mWuliAdapter even when the view was not in the local list.
		mWuliAdapter.removeImageView(imageView);
	}
	
	public void clear(){
		// Hides the first view and then removes it, and each removal shrinks the list so the loop
		// finishes.
		while(mImageViews.size() > 0){
			mImageViews.get(0).hide();
			removeImageView(mImageViews.get(0));
		}
	}
	
	/**
	 * mRow is only stored and returned; nothing in this class reads it.
	 */
	public void setRow(int row){
		mRow = row;
	}
	
	public int getRow(){
		return mRow;
	}
	
	@Override
	public int getCount() {
		// The array must be set first; an empty array gives an empty grid.
		return mReplies.length;
	}

	@Override
	public Object getItem(int position) {
		return mReplies[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			
			convertView = inflater.inflate(R.layout.visit_gridview_item, null);
		}
		
		PortraitAsyncImageView portrait = (PortraitAsyncImageView) convertView.findViewById(R.id.portrait);
		// Every cell, fresh or recycled, is fully rebound here, so nothing from a previous visitor
		// stays on the portrait.
		portrait.hideNoRecycle();
		
		portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		portrait.setActivity(mActivity);
		portrait.setImageCacheLabel(mActivity + "small_picture");
		portrait.setUrl(mReplies[position].getReplyUser().getProfileImageUrl());
		int small_portrait=(int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
        ImageOptions options=new ImageOptions();
        options.setWidth(small_portrait);
        options.setHeight(small_portrait);
        options.setShape("circle");
        portrait.setImageOptions(options);
		portrait.show();
		
		int exp = mReplies[position].getReplyExp();
		int expImage=-1;
		// Codes 1 to 5 pick smile, praise, kiss, sympathy and surprised. Any other value, 0
		// included, keeps -1 and hides the icon, so a recycled cell never shows a stale
		// expression.
		switch (exp){
			case 1:
				expImage=R.drawable.smile;
			break;
			case 2:
				expImage=R.drawable.praise;
			break;
			case 3:
				expImage=R.drawable.kiss;
			break;
			case 4:	
				expImage=R.drawable.sympathy;
			break;
			case 5:	
				expImage=R.drawable.surprised;
			break;	
		}
		
		ImageView v=(ImageView) convertView.findViewById(R.id.exp);
		if(expImage!=-1){
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(expImage);
		}else{
			v.setVisibility(View.GONE);
		}
        return convertView;
		
	}

}
