/*
 * Arranges history records in a list three to a row, with each record's image in a square cell
 * about a third of the screen wide, and tracks one selected record. addRecords appends records,
 * getCount turns the record total into a row count, and getView fills the left, center and right
 * cells of a row from records position*3 onward, hiding cells past the end. Each picture carries
 * its HistoryRecord as its view tag, so the shared click listener can move the selection. It then
 * calls notifyDataSetChanged so every visible row redraws its selection overlay.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorsarix.R;
import com.dorsarix.bean._Record;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends WuliBaseAdapter {
	
	/**
	 * Pairs a record with its selection flag; the flag only decides whether the cell's tag overlay
	 * is visible.
	 */
	private class HistoryRecord {
		_Record record;
		boolean selected;
	}
	
	private Context mContext;
	
	private List<HistoryRecord> mRecords;
	
	/**
	 * The single selected wrapper, null until the first picture click; at most one wrapper has
	 * selected set to true.
	 */
	private HistoryRecord mCurRecord;
	
	private String mActivity;
	
	/**
	 * Clears the previous selection before marking the clicked one, so only one record stays
	 * selected; clicking the selected picture again leaves it selected. The tag read here is the
	 * HistoryRecord that getView stored on the picture.
	 */
	View.OnClickListener mPictureClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mCurRecord != null) {
				mCurRecord.selected = false;
			}
			
			mCurRecord = (HistoryRecord)v.getTag();
			mCurRecord.selected = true;
			notifyDataSetChanged();
		}
	};
	
	public HistoryAdapter(Context context, String activity) {
		mContext = context;
		mActivity = activity;
		mRecords = new ArrayList<HistoryRecord>();
	}
	
	/**
	 * Returns null when no picture has been clicked yet.
	 */
	public _Record getSelectedRecord() {
		return mCurRecord != null ? mCurRecord.record : null;
	}
	
	/**
	 * New wrappers start unselected and are appended in order; nothing here calls
	 * notifyDataSetChanged, so rows only appear once the adapter is refreshed.
	 */
	public void addRecords(_Record[] records) {
		for(int i=0; i<records.length; ++i) {
			HistoryRecord hrecord = new HistoryRecord();
			hrecord.record = records[i];
			mRecords.add(hrecord);
		}
	}
	
	/**
	 * Rounds up to whole rows of three: 7 records give 7/3+1 = 3 rows, 6 give 2, and 0 give 0, so
	 * getView is never asked for a row with no records.
	 */
	@Override
	public int getCount() {
		int i = (mRecords.size()/3) + 1;
		if(mRecords.size()%3 == 0) {
			i = mRecords.size()/3;
		}
		return i;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the three cell roots and the wrapper last bound to each, so a recycled row can skip
	 * reloading an image that already shows the same record.
	 */
	private class ViewTag {
		View left;
		HistoryRecord leftRecord;
		View center;
		HistoryRecord centerRecord;
		View right;
		HistoryRecord rightRecord;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag;
		// Sizing happens only when a row is first inflated; recycled rows keep it. Each picture
		// and overlay becomes a square of display width/3-15, e.g. 225 px on a 720 px wide screen.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.history_record_item, null);
			viewTag = new ViewTag();
			viewTag.left = (View)convertView.findViewById(R.id.left_parent);
			viewTag.center = (View)convertView.findViewById(R.id.center_parent);
			viewTag.right = (View)convertView.findViewById(R.id.right_parent);
			ViewGroup.LayoutParams params;
			WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			
			//for image
			{
				AsyncImageView leftRecord = (AsyncImageView)viewTag.left.findViewById(R.id.left_record);
				leftRecord.setActivity(mActivity);
				leftRecord.setImageCacheLabel(mActivity + "medium_picture");
				params = leftRecord.getLayoutParams();
				params.width = display.getWidth()/3-15;
				params.height = params.width;
				leftRecord.setLayoutParams(params);
				// Options and processor get the same size as the cell.
				final ImageOptions options = new ImageOptions();
				options.setWidth(params.width);
				options.setHeight(params.height);
				options.setShape("rect");
				leftRecord.setImageOptions(options);
				leftRecord.setImageProcessor(ImageProcessorFactory.getActivityImageProcessor(params.width, params.height, 0));
				
				// the left tag reuses the layout params of the left picture
				View leftTag = viewTag.left.findViewById(R.id.left_tag_parent);
				params = leftRecord.getLayoutParams();
				params.width = display.getWidth()/3-15;
				params.height = params.width;
				leftTag.setLayoutParams(params);
			}
			
			{
				AsyncImageView centerRecord = (AsyncImageView)viewTag.center.findViewById(R.id.center_record);
				centerRecord.setActivity(mActivity);
				centerRecord.setImageCacheLabel(mActivity + "medium_picture");
				params = centerRecord.getLayoutParams();
				params.width = display.getWidth()/3-15;
				params.height = params.width;
				centerRecord.setLayoutParams(params);
				final ImageOptions options = new ImageOptions();
				options.setWidth(params.width);
				options.setHeight(params.height);
				options.setShape("rect");
				centerRecord.setImageOptions(options);
				centerRecord.setImageProcessor(ImageProcessorFactory.getActivityImageProcessor(params.width, params.height, 0));
			}
			
			{
				View centerTag = viewTag.center.findViewById(R.id.center_tag_parent);
				params = centerTag.getLayoutParams();
				params.width = display.getWidth()/3-15;
				params.height = params.width;
				centerTag.setLayoutParams(params);
			}
			
			{
				AsyncImageView rightRecord = (AsyncImageView)viewTag.right.findViewById(R.id.right_record);
				rightRecord.setActivity(mActivity);
				rightRecord.setImageCacheLabel(mActivity + "medium_picture");
				params = rightRecord.getLayoutParams();
				params.width = display.getWidth()/3-15;
				params.height = params.width;
				rightRecord.setLayoutParams(params);
				final ImageOptions options = new ImageOptions();
				options.setWidth(params.width);
				options.setHeight(params.height);
				options.setShape("rect");
				rightRecord.setImageOptions(options);
				rightRecord.setImageProcessor(ImageProcessorFactory.getActivityImageProcessor(params.width, params.height, 0));
			}
			
			{
				View rightTag = viewTag.right.findViewById(R.id.right_tag_parent);
				params = rightTag.getLayoutParams();
				params.width = display.getWidth()/3-15;
				params.height = params.width;
				rightTag.setLayoutParams(params);
			}
			
			// Stored so a recycled row can find its cells and previously bound records without new
			// lookups.
			convertView.setTag(viewTag);
		}
		else {
			viewTag = (ViewTag)convertView.getTag();
		}
		
		
		// Row 2 starts at record 6 and may cover 6, 7 and 8; iLeft advances after each cell is
		// filled.
		int iLeft = position * 3;
		AsyncImageView picture = (AsyncImageView)viewTag.left.findViewById(R.id.left_record);
		_Record record;
		HistoryRecord hrecord = mRecords.get(iLeft++);
		record = hrecord.record;
		// Rebinds only when the cell shows a different record or the record asks for a refresh.
		// Clearing the refresh flag here lets the next pass skip the reload.
		if(viewTag.leftRecord == null || viewTag.leftRecord != hrecord || record.isNeedToRefresh()) {
			hrecord.record.setNeedToRefresh(false);
			viewTag.leftRecord = hrecord;
			picture.hideNoRecycle();
			picture.setUrl(record.getRecordImageUrl());
			picture.setTag(hrecord);
			picture.setOnClickListener(mPictureClickListener);
			picture.show();
		}
		// Checked on every call, not just on rebind, because a click can change the selection
		// without changing which record a cell shows.
		if(hrecord.selected) {
			viewTag.left.findViewById(R.id.left_tag_parent).setVisibility(View.VISIBLE);
		}
		else {
			viewTag.left.findViewById(R.id.left_tag_parent).setVisibility(View.GONE);
		}
		// With 7 records, row 2 starts at index 6 and there is no index 7, so center and right are
		// hidden. INVISIBLE rather than GONE keeps their space, so the left cell stays in its
		// column.
		if(iLeft < mRecords.size()) {
			hrecord = mRecords.get(iLeft++);
			record = hrecord.record;
			viewTag.center.setVisibility(View.VISIBLE);
			picture = (AsyncImageView)viewTag.center.findViewById(R.id.center_record);
			if(viewTag.centerRecord == null || viewTag.centerRecord != hrecord || record.isNeedToRefresh()) {
				hrecord.record.setNeedToRefresh(false);
				viewTag.centerRecord = hrecord;
				picture.hideNoRecycle();
				picture.setUrl(record.getRecordImageUrl());
				picture.setTag(hrecord);
				picture.setOnClickListener(mPictureClickListener);
				picture.show();
			}
			if(hrecord.selected) {
				viewTag.center.findViewById(R.id.center_tag_parent).setVisibility(View.VISIBLE);
			}
			else {
				viewTag.center.findViewById(R.id.center_tag_parent).setVisibility(View.GONE);
			}
			// The right cell follows the same rebinding and overlay rules as the left and center
			// cells.
			if(iLeft < mRecords.size()) {
				hrecord = mRecords.get(iLeft++);
				record = hrecord.record;
				viewTag.right.setVisibility(View.VISIBLE);
				picture = (AsyncImageView)viewTag.right.findViewById(R.id.right_record);
				if(viewTag.rightRecord == null || viewTag.rightRecord != hrecord || record.isNeedToRefresh()) {
					hrecord.record.setNeedToRefresh(false);
					viewTag.rightRecord = hrecord;
					picture.hideNoRecycle();
					picture.setUrl(record.getRecordImageUrl());
					picture.setTag(hrecord);
					picture.setOnClickListener(mPictureClickListener);
					picture.show();
				}
				if(hrecord.selected) {
					viewTag.right.findViewById(R.id.right_tag_parent).setVisibility(View.VISIBLE);
				}
				else {
					viewTag.right.findViewById(R.id.right_tag_parent).setVisibility(View.GONE);
				}
			}
			else {
				// The last row holds two records here, so only the right slot stays empty.
				viewTag.right.setVisibility(View.INVISIBLE);
			}
		}
		else {
			viewTag.center.setVisibility(View.INVISIBLE);
			viewTag.right.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
}
