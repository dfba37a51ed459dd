/*
 * Backs a list whose first row is a paged banner built from mBannerList and whose remaining rows
 * each show one entry of mActivityList, found at position - 1. addActivity merges incoming
 * activities by id, and notifyDataSetChanged(true) flags every activity so its row is rebuilt on
 * the next getView. Banner auto-paging is a loop: the scroll layout's viewChanged callback posts a
 * delayed message to scroll_handler, and the handler moves the layout to its next screen, which
 * fires viewChanged again. hide() sets hasCleared, which stops that loop until
 * notifyDataSetChanged(true) clears it again. Taps on rows and pages open a detail screen, and the
 * add button opens a posting dialog, both reported through PubActivityListener.
 */
package com.dorsarix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.list.ListItem;
import com.dorsarix.bean.Activity;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AnoHotAsyncImageView;
import com.dorsarix.widget.Picture;
import com.dorsarix.widget.SlidePortraitAsyncImageView;
import com.dorsarix.widget.WuliScrollLayout;
import com.dorsarix.widget._PictureWall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class ActivityListAdapter extends BaseAdapter {
	
	private final int TYPE_BANNER_LIST = 0;
	private final int TYPE_ACTIVITY_LIST = 1;
	private final int TYPE_COUNT = 3;
	
	private List<ListItem> mItems = new ArrayList<ListItem>();
	private int mCount = 0;

	 
	/**
	 * While true, scroll_handler ignores its messages and viewChanged stops reposting them, so
	 * banner auto-paging halts. hide() sets it and notifyDataSetChanged(true) resets it.
	 */
	private boolean hasCleared;
	private WuliScrollLayout mBannerLayout;
	public interface PubActivityListener
	{
		void setActivity(Activity activity);
		void pubActivity(Activity activity,int position);
	}
	
	private PubActivityListener mPubListener;
	
	/**
	 * Image views that hide() will hide; 100 is only the starting capacity.
	 */
	private List<AnoHotAsyncImageView> mImageViews = new ArrayList<AnoHotAsyncImageView>(100);
	
	private Context mContext;

	/**
	 * Duplicates are skipped through an equals-based linear scan, so each view is hidden once per
	 * hide().
	 */
	void addImageView(AnoHotAsyncImageView imageView)
	{
		if(!mImageViews.contains(imageView))
		{
			mImageViews.add(imageView);
		}
	}
	
	void removeImageView(AnoHotAsyncImageView imageView)
	{
		if(mImageViews.contains(imageView))
		{
			mImageViews.remove(imageView);
		}
	}
	/**
	 * hide() runs first so tracked views are hidden before the lists are dropped. Because
	 * setBannerList stores the caller's vector, clearing mBannerList also empties that vector.
	 * removeMessages(0) cancels any pending banner advance.
	 */
	public void clear()
	{	
		hide();
		mImageViews.clear();
		mActivityList.clear();
		mBannerList.clear();
		scroll_handler.removeMessages(0);
	}
	
	private String mActivityTag;
	private Vector<Activity> mActivityList;
	private Vector<Activity> mBannerList;
	public ActivityListAdapter(Context context,PubActivityListener listener,String activity) {
		super();
		
		mContext = context;
		mActivityTag = activity;
		mBannerList = new Vector<Activity>();
		// Activities are considered equal when their ids match
		mActivityList = new Vector<Activity>(){
			// Returns false for null or for anything that is not an Activity; otherwise it scans
			// linearly for an equal id.
			@Override
			public boolean contains(Object object) {
				if(object == null)
				{
					return false;
				}
				if(object instanceof Activity)
				{
					for(int i=0;i<size();i++)
					{
						Activity activity = get(i);
						if(((Activity) object).getAactivityId() == activity.getAactivityId())
						{
							return true;
						}
					}
				}
				return false;
			}

			// Same id rule as contains, giving the first matching index or -1. addActivity and
			// getPreActivityId rely on it.
			@Override
			public int indexOf(Object object) {
				if(object == null)
				{
					return -1;
				}
				if(object instanceof Activity)
				{
					for(int i=0;i<size();i++)
					{
						Activity activity = get(i);
						if(((Activity) object).getAactivityId() == activity.getAactivityId())
						{
							return i;
						}
					}
				}
				return -1;
			}		
			
		};
		mPubListener = listener;
		// Caps the image cache kept under this adapter's tag at 40.
		AnohotImageCache.getInstance(mActivityTag).setSize(40);
	}
	
	/**
	 * Matches by id, not by reference. With ids [7, 9, 12], passing id 12 gives pos 2 and returns
	 * 9; passing 7 or an unknown id returns 0.
	 */
	public long getPreActivityId(Activity activity)
	{
		int pos = mActivityList.indexOf(activity);
		if(pos == -1 || pos == 0)
		{
			return 0;
		}
		return mActivityList.elementAt(pos - 1).getAactivityId();
	}
	/**
	 * A null list is ignored. New ids are appended in order; a known id has its stored object
	 * replaced at the same index by the incoming one and is flagged to refresh, so
	 * getActivityListView rebuilds that row. Example: with [7, 9], adding [9, 15] gives [7, 9',
	 * 15].
	 */
	public void addActivity(Vector<Activity>list)
	{
		for(int i=0;list != null && i<list.size();i++)
		{
			Activity activity = list.get(i);
			if(!mActivityList.contains(activity))
			{
				mActivityList.addElement(activity);
			}
			else
			{
				int pos = mActivityList.indexOf(activity);
				mActivityList.removeElementAt(pos);
				mActivityList.insertElementAt(activity, pos);
				activity.setNeedToRefresh(true);
			}
		}
	}
	
	/**
	 * Keeps the caller's vector itself, not a copy, so later changes on either side are shared.
	 */
	public void setBannerList(Vector<Activity>  bannerlist)
	{
		mBannerList = bannerlist;
	}
	/**
	 * Position 0 is always the banner row, even when there are no banners; every other position is
	 * an activity row.
	 */
	@Override
	public int getItemViewType(int position) {
		return (position == 0 ? TYPE_BANNER_LIST : TYPE_ACTIVITY_LIST);
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * One banner row plus one row per activity, so an empty activity list still yields a count of
	 * 1.
	 */
	@Override
	public int getCount() {
		return mActivityList.size() + 1;
	}

	@Override
	public Object getItem(int arg0) {
		return new Integer(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Set true by both notifyDataSetChanged overloads and by show(); only setIsShowImge can turn
	 * it off, and hide() leaves it unchanged.
	 */
	private boolean mShowImge;
	
	public void setIsShowImge(boolean show)
	{
		mShowImge = show;
	}
	// Advances the banner to the next screen, wrapping around to the first
	private Handler scroll_handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg) {
			
			// msg.obj must be the WuliScrollLayout to advance. Any throwable is printed and
			// swallowed so the handler never crashes the UI thread. Example: with 3 pages and the
			// current screen at 2, screen_id becomes 3, equal to the child count, so it goes back
			// to screen 0 through setToScreen.
			try{
				if(!hasCleared)
				{
					WuliScrollLayout scroll_layout = (WuliScrollLayout)msg.obj;				
					int screen_id = scroll_layout.getCurScreen();
					screen_id += 1;
					if(screen_id == scroll_layout.getChildCount())
					{
						scroll_layout.setToScreen(0);
					}
					else
					{
						scroll_layout.snapToScreen(screen_id);
					}
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * With refresh true, it re-enables banner paging, flags every activity so each visible row is
	 * rebuilt, and posts message 0 with the banner's layout when there is more than one banner. With false it only
	 * notifies, which is how viewChanged redraws without forcing row rebuilds.
	 */
	public void notifyDataSetChanged(boolean refresh)
	{
		if(refresh)
		{
			hasCleared = false;
			for(Activity activity:mActivityList)
			{
				activity.setNeedToRefresh(true);
			}		
			if(mBannerList.size() > 1)
			{
				scroll_handler.sendMessage(scroll_handler.obtainMessage(0, mBannerLayout));
			}
		
		}
		notifyDataSetChanged();
	}
	@Override
	public void notifyDataSetChanged() {
		mShowImge = true;
		super.notifyDataSetChanged();
	
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		
		final int type = getItemViewType(position);
		switch (type) {			
			case TYPE_ACTIVITY_LIST:
				convertview = getActivityListView(position,convertview);
				break;
			case TYPE_BANNER_LIST:
				convertview = getBannerListView(position,convertview);
				break;
		}
		return convertview;
	}
	
	public boolean isShowImage()
	{
		return mShowImge;
	}
	/**
	 * Pages and indicator are built only when no view is recycled or the banners changed since the
	 * recycled view was built; otherwise a recycled banner view is returned as it is.
	 */
	private View getBannerListView(int position, View convertview) {	
		if(convertview != null && !mBannerList.equals(convertview.getTag()))
		{
			scroll_handler.removeMessages(0);
			convertview = null;
		}
		if(convertview == null)
		{
			convertview = LayoutInflater.from(mContext).inflate(R.layout.activity_bannerlist, null);
			Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			View parent = convertview.findViewById(R.id.bannlist_parent);
			int width = display.getWidth();
			// Keeps a 2:1 aspect, e.g. a 1080-pixel-wide display gives a 540-pixel-high banner.
			int height = width * 320 / 640;
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			params.width = width;
			params.height = height;
			parent.setLayoutParams(params);
			
			final WuliScrollLayout mScrollLayout = (WuliScrollLayout)convertview.findViewById(R.id.bannerlist);
			for (int i = 0; i < mBannerList.size(); i ++)
			{
				final Activity activity = mBannerList.elementAt(i);
				String url = activity.getImageUrl();

				RelativeLayout picture_parent = new RelativeLayout(mContext);
				ViewGroup.LayoutParams parent_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				picture_parent.setLayoutParams(parent_params);
				final Picture picture = new Picture(mContext);
				ViewGroup.LayoutParams picture_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				picture.setLayoutParams(picture_params);
				picture.setUrl(url);
				picture.setUrlType(1);
				picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
				picture.setDst(1);
				picture.setActivity(mActivityTag);
				picture.setImageCacheLabel(mActivityTag+"big_picture");
				ImageOptions options = new ImageOptions();
				options.setWidth(params.width);
				options.setHeight(params.height);
				options.setShape("rect");
				picture.setImageOptions(options);
				picture.setImageProcessor(ImageProcessorFactory.getActivityImageProcessor(params.width, params.height,0));
				picture.setSize(width,width);
				picture_parent.addView(picture);
				// mListener reads the Activity back from this tag when the page is tapped.
				picture_parent.setTag(activity);
				picture_parent.setOnClickListener(mListener);
				mScrollLayout.addView(picture_parent);
			}
			convertview.setTag(new Vector<Activity>(mBannerList));
			if(mBannerList.size() > 0)
			{
			
				GridView icons = (GridView)convertview.findViewById(R.id.icons);
				// The indicator grid has one 20-pixel column per banner, e.g. 4 banners make it 80
				// pixels wide; NO_STRETCH keeps columns from widening past that.
				final BannerListIndexIconsAdapter iconAdapter = new  BannerListIndexIconsAdapter(mContext, mBannerList.size());
				icons.setNumColumns(mBannerList.size());
				int ii = mBannerList.size();
				int cwidth = 20 ;
				ViewGroup.LayoutParams gridparams = icons.getLayoutParams();
				gridparams.width = ii * cwidth;
				icons.setLayoutParams(gridparams);
				icons.setColumnWidth(cwidth);
				icons.setStretchMode(GridView.NO_STRETCH);
				icons.setNumColumns(ii);
				icons.setAdapter(iconAdapter);
				// Each page change first cancels any pending advance, so at most one is queued.
				// With at least two banners and paging not stopped, it moves the indicator to
				// newScreen, redraws without a refresh, and queues the next advance 5000 ms later
				// carrying this layout in msg.obj.
				mScrollLayout.setListener(new WuliScrollLayout.ViewChangedListener(){
						@Override
						public void viewChanged(
								WuliScrollLayout scrolllayout, int preScreen,
								int newScreen) {
						
						scroll_handler.removeMessages(0);
							if(mBannerList.size() >= 2 && !hasCleared)
							{
								   
								iconAdapter.setCurPosition(newScreen);	
								RelativeLayout picture_parent  = (RelativeLayout) scrolllayout.getChildAt(scrolllayout.getCurScreen());
								ActivityListAdapter.this.notifyDataSetChanged(false);
								iconAdapter.notifyDataSetChanged();
								Message msg = new Message();
								msg.what = 0;
								msg.obj = mScrollLayout;
								scroll_handler.sendMessageDelayed(msg,5000);
							}
						}		 			
				});
				mScrollLayout.setToScreen(0);
			}
		}	
		mBannerLayout = (WuliScrollLayout) convertview.findViewById(R.id.bannerlist);
		
		return convertview;
	}
	
	/**
	 * Shared by banner pages, row titles and thumbnails; each must carry its Activity as its tag.
	 * It informs the listener, then starts the screen from switchActivity(11) with the activity
	 * serialized under "cur_activity", using slide animations.
	 */
	View.OnClickListener mListener = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			final Activity activity = (Activity)v.getTag();
			mPubListener.setActivity(activity);
			Intent intent = WuliApplication.getInstance().switchActivity(11);
			Bundle bundle = new Bundle();
			bundle.putSerializable("cur_activity", activity);
			intent.putExtras(bundle);
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	};
	
	/**
	 * Acts only when the activity has started. The dialog offers four choices, and the chosen
	 * index (0 to 3) is passed to pubActivity.
	 */
	View.OnClickListener pubClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			final Activity activity = (Activity)arg0.getTag();			
			if(activity.hasStarted()){
			AlertDialog.Builder bundle = new AlertDialog.Builder(mContext);
			bundle.setTitle("活动跟帖");
			bundle.setItems(new String[]{"声音+照片","照片","随想","以前记录"},
					new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							mPubListener.pubActivity(activity, which);
						}
				
			});
			AlertDialog dialog = bundle.create();
			dialog.show();
			}
		}
	};
	
	/**
	 * The ViewTag stored on the picture wall remembers which activity the row last drew. The row
	 * is rebuilt only when there is none, the id differs, or the activity is flagged; otherwise
	 * the recycled view is returned untouched.
	 */
	private View getActivityListView(int position, View convertview) {
		
		final Activity activity = mActivityList.elementAt(position - 1);

		_PictureWall picturewall;
		ViewTag viewTag;
		if(convertview != null)
		{
			picturewall = (_PictureWall)convertview.findViewById(R.id.picturewall);
			viewTag =  (ViewTag) picturewall.getTag();
		}
		else
		{
			convertview = LayoutInflater.from(mContext).inflate(R.layout.activitylist, null);
			viewTag = new ViewTag();
			picturewall = (_PictureWall)convertview.findViewById(R.id.picturewall);
			picturewall.setTag(viewTag);
		}
		boolean needtorefresh = false;
		if(viewTag.activity == null || 
				viewTag.activity.getAactivityId() != activity.getAactivityId() || 
				activity.isNeedToRefresh())
		{
			needtorefresh = true;
			// Clearing the flag here means the next getView for this activity skips the rebuild.
			activity.setNeedToRefresh(false);
			viewTag.activity = activity;
		}
			
		if(needtorefresh)
		{
			convertview.findViewById(R.id.title_parent).setOnClickListener(mListener);
			convertview.findViewById(R.id.title_parent).setTag(activity);
			TextView title = (TextView) convertview.findViewById(R.id.activityname);
			title.setText(activity.getTitle());
			TextView time = (TextView) convertview.findViewById(R.id.starttime);
			Date date = new Date(activity.getCreateTime());
			
			// Formats the creation time as a date and minute followed by fixed text, in the
			// default locale.
			String pattern = "yyyy年MM月dd日  HH:mm发起";
			time.setText(new SimpleDateFormat(pattern).format(date));
			TextView count = (TextView) convertview.findViewById(R.id.count);
			count.setText(String.valueOf(activity.getCount()));
			// With no record URLs, columns stays 0 and only the add button is placed.
			int columns = 0;
			if(activity.getRecordUrlArray() != null)
			{
				columns = activity.getRecordUrlArray().length;
			}
			
			Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			// The wall is emptied and scrolled back to the start so a recycled row doesn't keep
			// the previous activity's thumbnails or offset.
			picturewall.removeAllViews();
			HorizontalScrollView scroll = (HorizontalScrollView)convertview.findViewById(R.id.hscroll);
			scroll.scrollTo(0, 0);
			// A quarter of the display width plus 20, e.g. 720 pixels gives 200.
			int column_width = display.getWidth() / 4 + 20;

			for (int i = 0; i < columns; i++) {
				
				final View view = LayoutInflater.from(mContext).inflate(R.layout.activity_item_, null);
				SlidePortraitAsyncImageView picture = (SlidePortraitAsyncImageView) view.findViewById(R.id.activity_img);
				ViewGroup.LayoutParams params = picture.getLayoutParams();
				params.width = column_width;
				params.height = params.width;
				picture.setLayoutParams(params);
				// The processor and options use a 4-pixel-smaller square than the cell, e.g. 196
				// for a 200-pixel cell.
				picture.setImageProcessor(ImageProcessorFactory.getActivityListImageProcessor(params.width - 4,params.height - 4));
				picture.setUrl(activity.getRecordUrlArray()[i]);
				picture.setActivity(mActivityTag);
				picture.setImageCacheLabel(mActivityTag+"medium_picture");
				picture.setTag(activity);
				ImageOptions options = new ImageOptions();
				options.setWidth(params.width - 4);
				options.setHeight(params.height - 4);
				options.setShape("round_rect");
				picture.setImageOptions(options);
				picture.setOnClickListener(mListener);
				picturewall.addView(view);
			}

			// The add button is always the wall's last child: a cell as square as the thumbnails,
			// with its plus icon at half that width (e.g. 100 of 200).
			final View pubView = LayoutInflater.from(mContext).inflate(R.layout.add_btn, null);
			View view = pubView.findViewById(R.id.addRecord);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = column_width;
			params.height = params.width;
			view.setLayoutParams(params);
			View plus_btn = view.findViewById(R.id.plus_icon);
			params = plus_btn.getLayoutParams();
			params.width = column_width/2;
			params.height = params.width;
			plus_btn.setLayoutParams(params);
			// pubView is freshly inflated each rebuild, so a row that is not outdated shows the
			// layout's default icon and notice.
			if(activity.isOutDated())
			{
		
				ImageView plus_icon = (ImageView)pubView.findViewById(R.id.plus_icon);
				plus_icon.setBackgroundResource(R.drawable.pub_activity_);
				TextView notice = (TextView)pubView.findViewById(R.id.notice);
				notice.setText("活动结束了");
			}
		
			pubView.setPadding(5, 5, 5, 5);
			pubView.setTag(activity);
			pubView.setOnClickListener(pubClickListener);
			picturewall.addView(pubView);	
			convertview.setTag(activity);
		}
		return convertview;
	
	}
	
	/**
	 * Stored on the picture wall to record which activity a recycled row currently shows.
	 */
	private class ViewTag
	{
		Activity activity;
	}
	
	public void show()
	{
		mShowImge = true;
		notifyDataSetChanged();
	}
	
	/**
	 * Hides every tracked image view, stops banner paging through hasCleared, and forgets the
	 * views; they must be registered again to be hidden by a later call.
	 */
	public void hide()
	{
		for(AnoHotAsyncImageView imageView:mImageViews)
		{
			imageView.hide();
		}
		hasCleared = true;
		mImageViews.clear();
	}

}
