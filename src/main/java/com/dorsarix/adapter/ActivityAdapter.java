/*
 * Feeds a grid of activity pictures in which each URL in the array becomes a square image cell,
 * followed by one trailing cell that shows either a join prompt or an ended notice. getCount
 * reports the array length plus one, and getItemViewType splits positions at the array length.
 * getView then hands each position to getRecordView or getPubRecordView. Image cells are
 * registered through addImageView and are only shown when the owning ActivityListAdapter reports
 * images as shown, or when the image cache already holds the URL. setImageArray swaps the data and
 * refreshes the grid, while setOutDated only takes effect on the next bind of the trailing cell.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AnoHotAsyncImageView;

public class ActivityAdapter extends WuliBaseAdapter {
	
	/**
	 * 图片地址
	 */
	private String[] mImageUrlArray;
	
	private int mWidth;
	private int mHeight;
	private int mPadding;
	private boolean mShowImge;
	private boolean isOutDated;
	
	public final int TYPE_RECORD = 1;
	public final int TYPE_PUB = 2;
	public final int TYPE_COUNT = 3;

	private Context mContext;
	private String mActivity;
	
	private int mRow;
	
	private ActivityListAdapter mAdapter;
	
	/**
	 * 构造函数
	 */
	public ActivityAdapter(String[] array, Context context, String activity, ActivityListAdapter adapter, int width, int height, int padding, boolean isOuttime) {
		// A null array is replaced by an empty one so getCount and getItemViewType can read its
		// length without checks; with no URLs the grid shows only the trailing cell.
		if(array != null) {
			mImageUrlArray = array;
		} else {
			mImageUrlArray = new String[] {};
		}
		mActivity = activity;
		mContext = context;
		mWidth = width;
		mHeight = height;
		mPadding = padding;
		mAdapter = adapter;
		isOutDated = isOuttime;
	}
	
	public void setOutDated(boolean outDated) {
		isOutDated = outDated;
	}
	
	public void setRow(int row) {
		mRow = row;
	}
	
	public int getRow() {
		return mRow;
	}

	public void setImageArray(String[] array) {
		if(array != null) {
			mImageUrlArray = array;
		} else {
			mImageUrlArray = new String[] {};
		}
		notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// One slot beyond the URLs holds the trailing cell; e.g. 4 URLs give a count of 5, with
		// positions 0 to 3 as pictures and position 4 as the trailing cell.
		return mImageUrlArray.length + 1;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return new Integer(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Positions below the array length are pictures, and the single position equal to the
		// length is the trailing cell.
		if(position < mImageUrlArray.length) {
			return TYPE_RECORD;
		} else {
			return TYPE_PUB;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch(type) {
		case TYPE_RECORD:
			convertView = getRecordView(position, convertView);
			break;
		case TYPE_PUB:
			convertView = getPubRecordView(position, convertView);
			break;
		}
		
		return convertView;
	}
	
	private class ViewTag{
		AnoHotAsyncImageView mPicture;
	}
	
	private View getRecordView(int position, View convertView) {
		ViewTag viewTag;
		
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_item, null);
			viewTag = new ViewTag();
			viewTag.mPicture = (AnoHotAsyncImageView)convertView.findViewById(R.id.activity_img);
		} else {
			// A recycled cell carries its ViewTag from a previous bind, so the old picture is
			// hidden and unregistered before the new URL is bound and the view is registered again
			// below.
			viewTag = (ViewTag)convertView.getTag();
			viewTag.mPicture.hideNoRecycle();
			removeImageView(viewTag.mPicture);
		}
		
		String url = null;
		
		if(position < mImageUrlArray.length) {
			url = mImageUrlArray[position];
		}
		
		AnoHotAsyncImageView picture = viewTag.mPicture;
		
		if(url.startsWith("http://")) {
			picture.setUrlType(1);
		} else {
			picture.setUrlType(2);
		}
		picture.setActivity(mActivity);
		ViewGroup.LayoutParams params = picture.getLayoutParams();
		
		// The picture is square with a side of mWidth minus mPadding; e.g. a width of 200 and
		// padding of 10 give 190 by 190, and the image processor is built for the same size.
		params.width = mWidth - mPadding;
		
		params.height = params.width;
		
		picture.setLayoutParams(params);
		picture.setImageProcessor(ImageProcessorFactory.getActivityListImageProcessor(params.width, params.height));
		
		picture.setUrl(url);
		
		// Display starts only when the list adapter allows images, or when the cache already has
		// this URL, so cached pictures appear even while images are switched off; otherwise the
		// view keeps its URL but stays hidden.
		if(url != null) {
			if(mAdapter.isShowImage()) {
				picture.show();
				addImageView(picture);
			} else if(AnohotImageCache.getInstance(mActivity).getImage(url) != null) {
				picture.show();
				addImageView(picture);
			}
		}
		
		
		// The tag is set on every bind, which also attaches it to freshly inflated cells for later
		// reuse.
		convertView.setTag(viewTag);
		return convertView;
	}
	
	private View getPubRecordView(int position, View convertView) {
		
		// Sizing happens only at inflation, and recycled trailing cells keep the layout params set
		// then.
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.add_btn, null);
			
			View view = convertView.findViewById(R.id.addRecord);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			
			params.width = mWidth - mPadding;
			
			params.height = params.width;
			
			view.setLayoutParams(params);
			
			View plus_btn = convertView.findViewById(R.id.plus_icon);
			
			params = plus_btn.getLayoutParams();
			
			// The plus icon is half the cell side; a 190 cell gives 95, and integer division drops
			// any odd remainder.
			params.width = (mWidth - mPadding) / 2;
			
			params.height = params.width;
			
			plus_btn.setLayoutParams(params);
		}
		
		ImageView plus_icon = (ImageView) convertView.findViewById(R.id.plus_icon);
		TextView notice = (TextView) convertView.findViewById(R.id.notice);
		
		// Icon and text are set on every bind, so a value passed to setOutDated shows the next
		// time this cell is drawn.
		if(isOutDated) {
			plus_icon.setBackgroundResource(R.drawable.pub_activity_);
			notice.setText("活动结束了");
		} else {
			plus_icon.setBackgroundResource(R.drawable.pub_activity);
			notice.setText("我要参加活动");
		}
			
		return convertView;
	}
}
