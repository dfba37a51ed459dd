/*
 * Backs an Android list screen for one activity: row 0 is a header with the activity's picture,
 * details, top users, participants and a favorite toggle, and every later row shows two records
 * side by side. Records live in mRecords, a Vector whose index 0 is always a blank placeholder
 * drawn as the "add record" cell. New records are inserted right after that placeholder, and paged
 * results are appended at the end. mShowImge, the records' needToRefresh flags and the one-shot
 * mNeedToInitDetailInfo flag decide when a recycled row is re-bound. Favorite and fast-reply
 * clicks update the model at once, then report to the server through AsyncTasks.
 */
package com.dorsarix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.ReplyPopupWindow;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.list.ListItem;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AnoHotAsyncImageView;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.Picture;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * As a ReplyPopupWindow.ReplyListener it receives reply callbacks, but both handlers below are
 * empty.
 */
public class ActivityDetailAdapter extends WuliBaseAdapter implements ReplyPopupWindow.ReplyListener {

	private List<ListItem> mItems = new ArrayList<ListItem>();
	private Context mContext;
	private int mCount = 0;

	/**
	 * Row 0 uses the detail type and every other row uses the record type; ListView requires each
	 * returned type to be below getViewTypeCount().
	 */
	private final int TYPE_ACTIVITY_DETAIL_INFO = 0;
	private final int TYPE_RECORD_LIST_ITEM = TYPE_ACTIVITY_DETAIL_INFO + 1;
	private final int TYPE_COUNT = 3;
	/**
	 * Source for the header row and the server calls; it is replaced through setActivity and
	 * mutated in place by the favorite toggle.
	 */
	private Activity mActivity;
	/**
	 * Index 0 is the placeholder for the "add record" cell, so real records start at index 1, and
	 * records sit two per row in that order.
	 */
	private Vector<_Record> mRecords;
	/**
	 * Passed to every image view as its activity label and used as the prefix of each image cache
	 * label, so this screen's images share one cache namespace.
	 */
	private String mTag;
	/**
	 * True once setActivity has supplied full details; until then the more-info toggle does
	 * nothing and notifyDateSetChanged does not re-arm the header rebuild.
	 */
	private boolean hasDetailInfo;
	/**
	 * One-shot flag: the header's detail sections are rebuilt only on the getView pass that sees
	 * it set, which then clears it.
	 */
	private boolean mNeedToInitDetailInfo;
	/**
	 * When false, record cells are hidden but not re-bound; notifyDataSetChanged always sets it
	 * back to true.
	 */
	private boolean mShowImge;

	/**
	 * Always seeds mRecords with the placeholder, so a new adapter reports two rows: the header
	 * and the "add record" row.
	 */
	public ActivityDetailAdapter(Context context,
			 Activity activity,
			PubActivityListener listener,
			String activitytag) {
		mContext = context;
		mActivity = activity;
		mTag = activitytag;

		// records are compared by their record id
		mRecords = new Vector<_Record>(){

			// Matches only on record ID, so addRecord and addRecords skip a record already listed
			// even if it is a different object; null and non-_Record arguments are never
			// contained.
			@Override
			public boolean contains(Object object) {
				if(object==null) return false;
				if(object instanceof _Record){
					for(int i=0;i<this.size();i++){
						_Record record = this.get(i);
						if(record.getRecordID()==((_Record) object).getRecordID()){
							return true;
						}
					}
					return false;
				}
				return false;
			}

			// Same ID match as contains, returning the first matching position, or -1 when no
			// record shares the ID.
			@Override
			public int indexOf(Object object) {
				for(int i=0;i<this.size();i++){
					_Record record = this.get(i);
					if(record.getRecordID()==((_Record) object).getRecordID()){
						return i;
					}
				}
				return -1;
			}
			
			
			
		};
		// placeholder for the "add record" cell
		mRecords.add(new _Record());
		
		// Receives the option picked in the "add record" dialog built by clickListener.
		mPubListener = listener;

	}

	/**
	 * Index 1 holds the newest record because addRecord inserts there; returns -1 when only the
	 * placeholder remains or the list is empty.
	 */
	public long getFirstRecordTime(){
		return mRecords.size() > 1 ? mRecords.get(1).getRecordTime() : -1;
	}

	/**
	 * Arms the header rebuild and enables the more-info toggle; the caller still has to notify the
	 * list for the change to be drawn.
	 */
	public void setActivity(Activity activity) {
		hasDetailInfo = true;
		mNeedToInitDetailInfo = true;
		mActivity = activity;
	}

	/**
	 * Appends at the end in the list's order, for older pages. It re-creates the placeholder first
	 * if removeRecords emptied the Vector, so index 0 keeps its meaning.
	 */
	public void addRecords(Vector<_Record> list) {
		if(mRecords.size()==0){
			mRecords.add(new _Record());
		}
		for (int i = 0; i < list.size(); i++) {
			_Record record = list.get(i);
			if (!mRecords.contains(record)) {
				mRecords.addElement(list.elementAt(i));
			}
		}
	}

	/**
	 * Each record goes through addRecord and lands at index 1, so the batch ends up reversed:
	 * inserting [a, b] gives placeholder, b, a.
	 */
	public void insertRecords(Vector<_Record> list) {
		for (int i = 0; i < list.size(); i++) {
			addRecord(list.get(i));
		}
	}
	
	/**
	 * Also drops the placeholder; getCount then reports only the header until addRecord or
	 * addRecords adds it back.
	 */
	public void removeRecords(){
		mRecords.removeAllElements();
		hide();
	}
	
	/**
	 * Inserting at index 1 keeps the placeholder first and puts the newest record at the front of
	 * the grid; duplicates by ID are ignored.
	 */
	public void addRecord(_Record record){
		if(mRecords.size()==0){
			mRecords.add(new _Record());
		}
		if(!mRecords.contains(record)){
			mRecords.insertElementAt(record, 1);
		}
	}

	@Override
	public void clear() {
		hide();
		mImageViews.clear();
		hasDetailInfo = false;
	}
	
	public boolean isShowImage(){
		return mShowImge;
	}
	
	public void setIsShowImge(boolean isShow){
		mShowImge = isShow;
	}

	/**
	 * The argument is not read; the header is re-armed only when detail info has already been set.
	 */
	public void notifyDateSetChanged(boolean isGetDetail) {
		if (hasDetailInfo) {
			mNeedToInitDetailInfo = true;
		}
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Forcing image display here means a setIsShowImge(false) only lasts until the next
		// refresh of the list.
		mShowImge = true;
		super.notifyDataSetChanged();
	}

	/**
	 * Releases the tracked image views and marks every record for refresh, so
	 * getActivityRecordView re-binds each cell the next time it is drawn.
	 */
	public void hide() {
		for (AsyncImageView view : mImageViews)
			view.hide();
		for(int i=0;i<mRecords.size();i++){
			_Record record = mRecords.get(i);
			record.setNeedToRefresh(true);
		}
		mImageViews.clear();
	}

	public void show() {
		mShowImge = true;
		notifyDataSetChanged();
	}

	/**
	 * One header row plus the records paired two per row, rounded up: 5 entries (placeholder and 4
	 * records) give 1 + 3 = 4 rows, and 4 entries give 1 + 2 = 3.
	 */
	@Override
	public int getCount() {
		int count = 1;
		if (mRecords != null) {
			if(mRecords.size()%2==0){
				count+=mRecords.size()/2;
			}else{
				count+=mRecords.size()/2+1;
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Rows are not backed by single items, so the boxed position stands in for the item and
		// the position also serves as the ID.
		return new Integer(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_ACTIVITY_DETAIL_INFO : TYPE_RECORD_LIST_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_ACTIVITY_DETAIL_INFO:
			convertView = getActivityDetailInfoView(position, convertView);
			break;

		case TYPE_RECORD_LIST_ITEM:
			convertView = getActivityRecordView(position, convertView);
			break;
		}
		return convertView;
	}
	
	private View getActivityDetailInfoView(int position, View convertView) {
		// Sizing and the toggle listener are set only when the view is first inflated; a recycled
		// header view keeps them.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_info, null);
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			Picture picture = (Picture) convertView.findViewById(R.id.activity_img);
			int width = display.getWidth();
			// The banner fills the screen width at half that height: a 720-pixel-wide display
			// gives a 720 by 360 picture.
			int height = (width * 320) / 640;
			ViewGroup.LayoutParams params = picture.getLayoutParams();
			params.width = width;
			params.height = height;
			picture.setLayoutParams(params);
			picture.setUrl(mActivity.getImageUrl());
			picture.setSize(width,width);
			picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
			

			ImageView status_icon = (ImageView) convertView.findViewById(R.id.status);
			params = status_icon.getLayoutParams();
			// The status badge is a square one sixth of the screen width, 120 pixels on a
			// 720-pixel display.
			params.width = display.getWidth() / 6;
			params.height = params.width;
			status_icon.setLayoutParams(params);

			final ImageView more_icon = (ImageView) convertView.findViewById(R.id.moreinfo);
			final TextView more_label = (TextView) convertView.findViewById(R.id.morelabel);
			final View parent = convertView.findViewById(R.id.activity_parent);
			// Shows or hides the detail block and swaps the label and icon, then notifies the list
			// so it measures the header row again at its new height.
			more_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (hasDetailInfo) {
						if (parent.isShown()) {
							parent.setVisibility(View.GONE);
							more_label.setText("查看活动详情");
							more_icon.setImageResource(R.drawable.activity_moreinfo_icon);
							Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
							parent.startAnimation(animation);
						} else {
							parent.setVisibility(View.VISIBLE);
							more_label.setText("隐藏活动详情");
							more_icon.setImageResource(R.drawable.activity_moreinfo_icon_);
							Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
							parent.startAnimation(animation);
						}
						notifyDataSetChanged();
					}
				}
			});
		}
		
		
		// These image steps run on every bind, so a recycled header view always shows the current
		// activity picture under the big-picture cache label.
		Picture picture = (Picture) convertView.findViewById(R.id.activity_img);
		
		picture.hideNoRecycle();
		picture.setUrl(mActivity.getImageUrl());
		picture.setActivity(this.mTag);
		picture.setImageCacheLabel(mTag+"big_picture");
		picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		picture.show();
		
		TextView count = (TextView) convertView.findViewById(R.id.count);
		count.setText(String.valueOf(mActivity.getCount())+"张");
		// The flag is cleared before the rebuild so later passes skip it and only favorite state
		// is refreshed.
		if (mNeedToInitDetailInfo) {
			mNeedToInitDetailInfo = false;

			TextView info = (TextView) convertView.findViewById(R.id.info);
			if (mActivity.hasDescription()) {
				info.setText(mActivity.getDescription());
				info.setVisibility(View.VISIBLE);
			} else {
				info.setVisibility(View.GONE);
			}

			ImageView status_icon = (ImageView) convertView.findViewById(R.id.status);
			// An outdated activity takes priority over one that has not started; when neither
			// applies the badge is left as it was.
			if (mActivity.isOutDated()) {
				status_icon.setVisibility(View.VISIBLE);
				status_icon.setImageResource(R.drawable.activity_status_outdated);
			} else if (mActivity.noStart()) {
				status_icon.setVisibility(View.VISIBLE);
				status_icon.setImageResource(R.drawable.activity_status_nostart);
			}

			View time_parent = convertView.findViewById(R.id.time_parent);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			View place_parent = convertView.findViewById(R.id.place_parent);
			TextView place = (TextView) convertView.findViewById(R.id.place);

			// When both time and place show, time takes record_bg and place takes record_bottom_bg
			// so the two rows draw as one block; a row shown alone gets activity_record_bg.
			if (mActivity.hasTime()) {
				time_parent.setVisibility(View.VISIBLE);
				time.setText(mActivity.getStartTime() + "---" + mActivity.getEndTime());

				if (mActivity.hasPlace()) {
					time_parent.setBackgroundResource(R.drawable.record_bg);
				} else {
					time_parent.setBackgroundResource(R.drawable.activity_record_bg);
				}

			} else {
				time_parent.setVisibility(View.GONE);
			}

			if (mActivity.hasPlace()) {
				place_parent.setVisibility(View.VISIBLE);
				place.setText(mActivity.getPlace());

				if (mActivity.hasTime()) {
					place_parent.setBackgroundResource(R.drawable.record_bottom_bg);
				} else {
					place_parent.setBackgroundResource(R.drawable.activity_record_bg);
				}

			} else {
				place_parent.setVisibility(View.GONE);
			}

			LinearLayout userrank_parent = (LinearLayout) convertView.findViewById(R.id.userrank_parent);
			User[] userrank = mActivity.getTopUsers();
			if (userrank != null) {
				userrank_parent.setVisibility(View.VISIBLE);
				LinearLayout rank = (LinearLayout) userrank_parent.findViewById(R.id.userrank);

				ImageOptions imageOptions;
				AsyncImageView portrait;
				// Children 0 to 2 of the rank layout are user slots and child 3 is the award
				// entry; each slot gets a small circular portrait and the user's exp count.
				for (int i = 0; i < userrank.length; i++) {
					ViewGroup child = (ViewGroup) rank.getChildAt(i);
					child.getChildAt(0).setVisibility(View.VISIBLE);
					portrait = (AsyncImageView) child.findViewById(R.id.portrait);
					portrait.hideNoRecycle();
					int small_portrait = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
					portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
					portrait.setActivity(mTag);
					portrait.setImageCacheLabel(mTag+"small_picture");
					imageOptions = new ImageOptions();
					imageOptions.setWidth(small_portrait);
					imageOptions.setHeight(small_portrait);
					imageOptions.setShape("circle");
					portrait.setImageOptions(imageOptions);
					portrait.setUrl(userrank[i].getProfileImageUrl());
					portrait.show();
					//增加快速回复标签
					TextView fastreplyLabel = (TextView) child.findViewById(R.id.count);
					fastreplyLabel.setText(String.valueOf(userrank[i].getExpCount()));

					ImageView fastreplyicon = (ImageView) child.findViewById(R.id.fastreply_icon);
					// With a zero count the label turns INVISIBLE rather than GONE, so the slot
					// keeps its width.
					if (userrank[i].getExpCount() > 0) {
						fastreplyicon.setImageResource(R.drawable.fastreply_icon);
						fastreplyLabel.setVisibility(View.VISIBLE);
					} else {
						fastreplyicon.setImageResource(R.drawable.fastreply_icon_);
						fastreplyLabel.setVisibility(View.INVISIBLE);
					}

					fastreplyLabel.setTextColor(mContext.getResources().getColor(R.color.auxiliaryContent));
				}
				
				// hide the unused rank slots
				for(int i=userrank.length;i<3;i++){
					ViewGroup child = (ViewGroup) rank.getChildAt(i);
					child.getChildAt(0).setVisibility(View.INVISIBLE);
				}

				// Only an awarded activity shows the fourth child, which opens screen 29 with this
				// activity under "cur_activity".
				if (mActivity.isAwarded()) {
					ViewGroup child = (ViewGroup) rank.getChildAt(3);
					child.setVisibility(View.VISIBLE);
					child.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = WuliApplication.getInstance().switchActivity(29);
							Bundle bundle = new Bundle();
							bundle.putSerializable("cur_activity", mActivity);
							intent.putExtras(bundle);
							WuliApplication.mActivateActivity.startActivity(intent);
							WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in,R.anim.left_out);
						}
					});
				} else {
					rank.getChildAt(3).setVisibility(View.INVISIBLE);
				}
			}else{
				userrank_parent.setVisibility(View.GONE);
			}

			View participant_parent = convertView.findViewById(R.id.participant_parent);
			User[] friends = mActivity.getFriends();
			// The grid is made exactly as wide as its columns so it can scroll inside the
			// horizontal scroll view: 4 friends with a 60-pixel portrait give (60 + 10) * 4 = 280
			// pixels.
			if (friends != null && friends.length>0) {
				participant_parent.setVisibility(View.VISIBLE);
				GridView visitors = (GridView) convertView.findViewById(R.id.visitors);
				visitors.setNumColumns(friends.length);
				int friendCount = friends.length;
				int cwidth = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
				ViewGroup.LayoutParams gridparams = visitors.getLayoutParams();
				gridparams.width = (cwidth+10)* friendCount;
				visitors.setLayoutParams(gridparams);
				visitors.setColumnWidth(cwidth);
				visitors.setHorizontalSpacing(10);
				visitors.setStretchMode(GridView.NO_STRETCH);
				visitors.setNumColumns(friendCount);
				// Each friend is wrapped in a FastReply carrying only the reply user, which is the
				// form VisitorsAdapter takes.
				FastReply replies[] = new FastReply[friends.length];
				for(int i=0;i<replies.length;i++){
					replies[i]  = new FastReply();
					replies[i].setReplyUser(friends[i]);
				}
				// A recycled grid keeps its adapter and only gets new data; the scroll position is
				// reset to the start only when the adapter was last bound to another row.
				if (visitors.getAdapter() != null) {
					visitors.setSelection(0);
					((VisitorsAdapter) visitors.getAdapter()).setFastReply(replies);
					if (((VisitorsAdapter) visitors.getAdapter()).getRow() != position) {
						HorizontalScrollView scrollview = (HorizontalScrollView) convertView.findViewById(R.id.hscroll);
						scrollview.scrollTo(0, 0);
						((VisitorsAdapter) visitors.getAdapter()).setRow(position);
					}
				} else {
					visitors.setAdapter(new VisitorsAdapter(replies,mContext,this,mTag));
					((VisitorsAdapter) visitors.getAdapter()).setRow(position);
				}
			} else {
				participant_parent.setVisibility(View.GONE);
			}

			View favorite_parent = convertView.findViewById(R.id.favorite_parent);
			favorite_parent.setVisibility(View.VISIBLE);
		}

		// favorite
		TextView favorite_count = (TextView) convertView
				.findViewById(R.id.favorite_count);
		favorite_count.setText(String.valueOf(mActivity.getFavoriteCount()));
		ImageView favorite_icon = (ImageView) convertView
				.findViewById(R.id.favorite_icon);
		if (mActivity.isFavorite())
			favorite_icon.setBackgroundResource(R.drawable.shoucang_icon);
		else
			favorite_icon.setBackgroundResource(R.drawable.shoucang_icon_);

		// The change is applied before the server answers. If the activity is a favorite with a
		// count of 5, the task is sent action 0, the count becomes 4 and the flag clears; from the
		// other state, action 1 is sent and the count goes up by 1.
		favorite_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new FavoriteTask(mActivity.isFavorite() ? 0 : 1).execute();
				mActivity.setFavoriteCount(mActivity.getFavoriteCount()
						+ (mActivity.isFavorite() ? -1 : 1));
				mActivity.setFavorite(!mActivity.isFavorite() ? 1 : 0);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	
	/**
	 * Shared by every record cell; the fast-reply icons carry their record in the view tag, so one
	 * listener serves all cells.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.leftFastreply_icon:
			case R.id.rightFastreply_icon:
				_Record record = (_Record)v.getTag();
				// A fast reply is sent only once per record and only after the activity has
				// started. The record is marked and counted right away and flagged for refresh, so
				// the cell re-binds with the filled icon.
				if(mActivity.hasStarted()&&!record.isFastReplied()){
					new ViewTask((_Record) v.getTag(), 2).execute();
					 record.setFastReplied(true);
					 record.setmFastreplysCount(record.getFastreplysCount()+1);
					 record.setNeedToRefresh(true);
					 notifyDataSetChanged();
				}
				break;
			// Nothing happens before the activity starts. Otherwise the index of the picked
			// option, 0 to 3, is passed to the listener as the publish action.
			case R.id.addRecord:
				if(mActivity.hasStarted()){
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("活动跟帖");
					String items[] = new String[] { "声音+照片", "照片", "随想", "以前记录" };
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mPubListener.pubActivity(mActivity,which);
						}
					});
					AlertDialog select_picture_ag = builder.create();
					select_picture_ag.show();
				}
				break;
			default:
				break;
			}

		}
	};
	
	/**
	 * Row position p shows entries 2(p-1) and 2(p-1)+1 of mRecords: row 1 shows the placeholder
	 * and the first record, and row 2 shows entries 2 and 3.
	 */
	public View getActivityRecordView(int position, View convertView){
		int index = (position-1)*2;
		ViewTag viewTag;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_record_item, null);
			viewTag  = new ViewTag();
			viewTag.init(convertView);
		} else {
			viewTag = (ViewTag) convertView.getTag();
		}
		
		_Record record = mRecords.elementAt(index);
		// Entry 0 is the placeholder, so the left slot shows the "add record" cell instead of a
		// record, with an ended-state icon and notice when the activity is outdated.
		if(index==0){
			viewTag.mPubRecord.setVisibility(View.VISIBLE);
			viewTag.mRecordLeft.setVisibility(View.INVISIBLE);
			viewTag.mPubRecord.setOnClickListener(clickListener);
			if(mActivity.isOutDated()){
				ImageView plusIcon = (ImageView) convertView.findViewById(R.id.plus_icon);
				plusIcon.setBackgroundResource(R.drawable.pub_activity_);
				TextView notice = (TextView) convertView.findViewById(R.id.notice);
				notice.setText("活动结束了");
			}
		}else{
			viewTag.mPubRecord.setVisibility(View.INVISIBLE);
			viewTag.mRecordLeft.setVisibility(View.VISIBLE);
			// A cell is re-bound when its record is flagged for refresh or the view holds another
			// record. When images are off it stays hidden with the flag still set, so a later pass
			// binds it.
			if(record.isNeedToRefresh()||viewTag.leftRecord==null||!viewTag.leftRecord.equals(record)){
				viewTag.hideLeft();
				if(mShowImge){
					record.setNeedToRefresh(false);
					viewTag.leftRecord = record;
					viewTag.initLeftView(record);
				}
			}
		}
		
		index+=1;
		// The right slot exists only when an odd entry follows the left one.
		if(index<mRecords.size()){
			_Record rightRecord = mRecords.elementAt(index);
			if(!viewTag.mRecordRight.isShown()){
				viewTag.mRecordRight.setVisibility(View.VISIBLE);
			}
			if(rightRecord.isNeedToRefresh()||viewTag.rightRecord==null||!viewTag.rightRecord.equals(rightRecord)){
				viewTag.hideRight();
				if(mShowImge){
					rightRecord.setNeedToRefresh(false);
					viewTag.rightRecord = rightRecord;
					viewTag.initRightView(rightRecord);
				}
			}
		}else{
			// This branch runs only when the last row has a single entry, which means the size is
			// odd, so the empty right slot is made invisible to keep the left cell's width.
			if(mRecords.size()%2!=0){
				viewTag.mRecordRight.setVisibility(View.INVISIBLE);
			}
		}
		
		// Stored on every call so a recycled view always leads back to its holder and to the
		// records it last drew.
		convertView.setTag(viewTag);
		return convertView;
	}
	
	/**
	 * Holds one record row's views and the two records last bound to them, so
	 * getActivityRecordView can skip re-binding an unchanged cell.
	 */
	private class ViewTag{
		_Record leftRecord;
		_Record rightRecord;
		
		LinearLayout mRecordLeft;
		LinearLayout mRecordRight;
		View mPubRecord;
		
		/**
		 * Runs once per inflated row and sizes both cells from the screen width.
		 */
		private void init(View convertView){
			mRecordLeft = (LinearLayout) convertView.findViewById(R.id.record_left);
			mRecordRight = (LinearLayout) convertView.findViewById(R.id.record_right);
			mPubRecord = convertView.findViewById(R.id.addRecord);
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_padding);
			// Each cell takes half of the screen width after padding: with a 720-pixel screen and
			// 30 pixels of padding, width is 345, and height is the small portrait size plus 345
			// plus 10.
			int width = (display.getWidth()-padding)/2;
			int height = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small)+width+padding/3;
			ViewGroup.LayoutParams params = mRecordLeft.getLayoutParams();
			params.width = width;
			params.height =  height;
			mRecordLeft.setLayoutParams(params);
			params = mPubRecord.getLayoutParams();
			params.width = width;
			params.height =  height;
			mPubRecord.setLayoutParams(params);
			AnoHotAsyncImageView rightpicture = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.record_img_left);
			View pictureParent = mRecordLeft.findViewById(R.id.leftpicture_parent);
			// The picture is a square 4 pixels narrower than its square parent (341 inside 345 in
			// the example), and its image processor is sized to match.
			params = rightpicture.getLayoutParams();
			params.width = width-4;
			params.height =  params.width ;
			rightpicture.setLayoutParams(params);
			rightpicture.setImageProcessor(ImageProcessorFactory.getAnoHotImageProcessor(params.width, params.height));
			 params = pictureParent.getLayoutParams();
			 params.width = width;
			 params.height =  params.width ;
			 pictureParent.setLayoutParams(params);
			 ImageOptions leftImageOption = new ImageOptions();
			 leftImageOption.setWidth(params.width);
			 leftImageOption.setHeight(params.height);
			 leftImageOption.setShape("round_rect");
			 rightpicture.setImageOptions(leftImageOption);
			
			TextView left_content  = (TextView) mRecordLeft.findViewById(R.id.left_content);
			params = left_content.getLayoutParams();
			params.width = width-4;
			params.height =  params.width -1;
			left_content.setLayoutParams(params);
			
			params = mRecordRight.getLayoutParams();
			params.width = width;
			params.height =  height;
			mRecordRight.setLayoutParams(params);
			AnoHotAsyncImageView rectoderrightpicture = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.record_img_right);
			 pictureParent = mRecordRight.findViewById(R.id.rightpicture_parent);
			params = rectoderrightpicture.getLayoutParams();
			params.width = width-4;
			params.height =  params.width ;
			rectoderrightpicture.setLayoutParams(params);
			rectoderrightpicture.setImageProcessor(ImageProcessorFactory.getAnoHotImageProcessor(params.width, params.height));
			 params = pictureParent.getLayoutParams();
			 params.width = width;
			 params.height =  params.width ;
			 pictureParent.setLayoutParams(params);
			
			TextView right_content  = (TextView) mRecordRight.findViewById(R.id.right_content);
			params = right_content.getLayoutParams();
			params.width = width-4;
			params.height =  params.width -1;
			right_content.setLayoutParams(params);
			
			
			ImageOptions rightImageOption = new ImageOptions();
			rightImageOption.setWidth(params.width);
			rightImageOption.setHeight(params.height);
			rightImageOption.setShape("round_rect");
			rectoderrightpicture.setImageOptions(rightImageOption);
			
			 // Both portraits are small circles of the same size; this is done once here, and the
			 // bind methods set the processor again.
			 int small_portrait = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
			 AnoHotAsyncImageView portrait = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.leftPortrait);
			 portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
			 ImageOptions leftPortraitOption = new ImageOptions();
			 leftPortraitOption.setWidth(small_portrait);
			 leftPortraitOption.setHeight(small_portrait);
			 leftPortraitOption.setShape("circle");
				portrait.setImageOptions(leftPortraitOption);
				
			portrait = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.rightPortrait);
			portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
			 ImageOptions rightPortraitOption = new ImageOptions();
			 rightPortraitOption.setWidth(small_portrait);
			 rightPortraitOption.setHeight(small_portrait);
			 rightPortraitOption.setShape("circle");
			portrait.setImageOptions(rightPortraitOption);
		}
		
		/**
		 * Releases the left cell's images and hides the caption over the picture before it is
		 * re-bound or kept blank.
		 */
		private void hideLeft(){
			AnoHotAsyncImageView portrait = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.leftPortrait);
			portrait.hideNoRecycle();
			AnoHotAsyncImageView rightpicture = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.record_img_left);
			rightpicture.hideNoRecycle();
			TextView recordContent = (TextView) mRecordLeft.findViewById(R.id.leftContent);
			recordContent.setVisibility(View.GONE);
		}
		
		/**
		 * Mirror of hideLeft for the right cell.
		 */
		private void hideRight(){
			AnoHotAsyncImageView portrait = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.rightPortrait);
			portrait.hideNoRecycle();
			AnoHotAsyncImageView rectorderrightpicture = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.record_img_right);
			rectorderrightpicture.hideNoRecycle();
			TextView recordContent = (TextView) mRecordRight.findViewById(R.id.rightContent);
			recordContent.setVisibility(View.GONE);
		}
		
		private void hide(){
			
		}
		
		/**
		 * A record without an image URL shows its text in the text-only body. One with an image
		 * shows the picture, plus a "nickname:content" caption when the content is not empty.
		 */
		private void initLeftView(final _Record record){
			AnoHotAsyncImageView rightpicture = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.record_img_left);
			TextView left_content = (TextView) mRecordLeft.findViewById(R.id.left_content);
			View left_content_parent = mRecordLeft.findViewById(R.id.left_content_parent);
			TextView recordContent = (TextView) mRecordLeft.findViewById(R.id.leftContent);
			if(TextUtils.isEmpty(record.getRecordImageUrl())){
				rightpicture.setVisibility(View.GONE);
				left_content_parent.setVisibility(View.VISIBLE);
				left_content.setText(record.getRecordContent());
				recordContent.setVisibility(View.GONE);
			}else{
				rightpicture.setVisibility(View.VISIBLE);
				left_content_parent.setVisibility(View.GONE);
				rightpicture.setUrl(record.getRecordImageUrl());
				rightpicture.setActivity(mTag);
				rightpicture.setImageCacheLabel(mTag+"medium_picture");
				if(!TextUtils.isEmpty(record.getRecordContent())){
					recordContent.setVisibility(View.VISIBLE);
					recordContent.setText(record.getNickname()+":"+record.getRecordContent());
				}else{
					recordContent.setVisibility(View.GONE);
				}
			}
			
			
			AnoHotAsyncImageView portrait = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.leftPortrait);
			portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
			portrait.setActivity(mTag);
			portrait.setImageCacheLabel(mTag+"small_picture");
			portrait.setUrl(record.getProfileImageUrl());
			portrait.show();
			
			// Audio records show their duration followed by a double-quote mark, for example 12".
			TextView durationTV = (TextView) mRecordLeft.findViewById(R.id.duration_left);
			if(record.isAudioRecord()){
				durationTV.setVisibility(View.VISIBLE);
				durationTV.setText(record.getDuration()+"\"");
			}else{
				durationTV.setVisibility(View.GONE);
			}
			
			//增加快速回复标签
			int count = record.getFastreplysCount();
			ImageView fastreply_icon = (ImageView) mRecordLeft.findViewById(R.id.leftFastreply_icon);
			TextView countTV = (TextView) mRecordLeft.findViewById(R.id.leftCount);
			countTV.setText(String.valueOf(count));
			if ( record.isFastReplied()) {
				fastreply_icon.setImageResource(R.drawable.fastreply_icon);
			} else {
				fastreply_icon.setImageResource(R.drawable.fastreply_icon_);
			}
			// The record is stored in the icon's tag so clickListener knows which record was
			// tapped.
			fastreply_icon.setTag(record);
			fastreply_icon.setOnClickListener(clickListener);

			
			// This method is called only while mShowImge is true, so the picture is shown and the
			// cell opens record detail screen 10 with the record under "record" on every call.
			if (mShowImge||(AnohotImageCache.getInstance(mTag).getImage(rightpicture.getUrl()) != null)) {
				rightpicture.show();
				mRecordLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = WuliApplication.getInstance().switchActivity(10);
						Bundle bundle = new Bundle();
						bundle.putSerializable("record", record);
						intent.putExtras(bundle);
						WuliApplication.mActivateActivity.startActivity(intent);
						WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
					}
				});
			}
		}
		
		/**
		 * Mirror of initLeftView for the right cell, using the right-side view IDs.
		 */
		private void initRightView(final _Record record){
			AnoHotAsyncImageView rightpicture = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.record_img_right);
			TextView right_content  = (TextView) mRecordRight.findViewById(R.id.right_content);
			TextView recordContent = (TextView) mRecordRight.findViewById(R.id.rightContent);
			View right_content_parent = mRecordRight.findViewById(R.id.right_content_parent);
			if(TextUtils.isEmpty(record.getRecordImageUrl())){
				rightpicture.setVisibility(View.GONE);
				right_content_parent.setVisibility(View.VISIBLE);
				right_content.setText(record.getRecordContent());
				recordContent.setVisibility(View.GONE);
			}else{
				rightpicture.setVisibility(View.VISIBLE);
				right_content_parent.setVisibility(View.GONE);
				rightpicture.setUrl(record.getRecordImageUrl());
				rightpicture.setActivity(mTag);
				rightpicture.setImageCacheLabel(mTag+"medium_picture");
				if(!TextUtils.isEmpty(record.getRecordContent())){
					recordContent.setVisibility(View.VISIBLE);
					recordContent.setText(record.getNickname()+":"+record.getRecordContent());
				}else{
					recordContent.setVisibility(View.GONE);
				}
			}
			
			
			AnoHotAsyncImageView portrait = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.rightPortrait);
			portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
			portrait.setActivity(mTag);
			portrait.setImageCacheLabel(mTag+"small_picture");
			portrait.setUrl(record.getProfileImageUrl());
			portrait.show();
			
			
			TextView durationTV = (TextView) mRecordRight.findViewById(R.id.duration_right);
			if(record.isAudioRecord()){
				durationTV.setVisibility(View.VISIBLE);
				durationTV.setText(record.getDuration()+"\"");
			}else{
				durationTV.setVisibility(View.GONE);
			}
			
			
			//增加快速回复标签
			int count = record.getFastreplysCount();
			ImageView fastreply_icon = (ImageView) mRecordRight.findViewById(R.id.rightFastreply_icon);
			TextView countTV = (TextView) mRecordRight.findViewById(R.id.rightCount);
			countTV.setText(String.valueOf(count));
			if ( record.isFastReplied()) {
				fastreply_icon.setImageResource(R.drawable.fastreply_icon);
			} else {
				fastreply_icon.setImageResource(R.drawable.fastreply_icon_);
			}
			fastreply_icon.setTag(record);
			fastreply_icon.setOnClickListener(clickListener);
			if (mShowImge||(AnohotImageCache.getInstance(mTag).getImage(rightpicture.getUrl()) != null)) {
				rightpicture.show();
				mRecordRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = WuliApplication.getInstance().switchActivity(10);
						Bundle bundle = new Bundle();
						bundle.putSerializable("record", record);
						intent.putExtras(bundle);
						WuliApplication.mActivateActivity.startActivity(intent);
						WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
					}
				});
			}
		}
	}


	/**
	 * Sends a favorite change for the current activity: action 1 adds and action 0 removes, as
	 * chosen by the toggle before it flips the local flag.
	 */
	public class FavoriteTask extends AsyncTask<Void, Void, NetworkResult> {
		int mAction;
		WuliActivity activity;

		public FavoriteTask(int action) {
			mAction = action;
			// The screen is captured at creation so the result is reported to the screen that
			// started the task and is not shown once it is paused.
			activity = WuliApplication.mActivateActivity;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().activefavorite(WuliApplication.getInstance().getCurrentUser().getId(), mActivity.getAactivityId(), mAction, null);
		}

		protected void onPostExecute(NetworkResult result) {
			if (!activity.isPaused()) {
				// Code "0" means the call succeeded. A message is shown only when the activity is
				// now a favorite and the server answered "success", so a removal passes silently.
				if ("0".equals(result.getCode())) {
					JSONObject jsonObj = (JSONObject) result.getData();
					if (jsonObj.containsKey("result")) {
						String s = jsonObj.getString("result");
						if (mActivity.isFavorite() && s.equals("success")) {
							SysUtil.alert(activity, "收藏成功");
						}
					}
				} else if ("1".equals(result.getCode())) {
					// Code "1" gets the fixed network-failure message; any other code shows the
					// server's message, or an empty string when it has none.
					SysUtil.alert(activity, "网断了，和宝贝玩一会儿再来");
				} else {
					SysUtil.alert(activity, result.getMessage() != null ? result.getMessage() : "");
				}
			}
		}
	}

	/**
	 * Implemented by the host screen to start publishing a record for the activity; action is the
	 * index of the option picked in the dialog.
	 */
	public interface PubActivityListener{
		public void pubActivity(Activity activity,int action);
	}

	private PubActivityListener mPubListener;

	/**
	 * Sends one fast reply on a record with the given exp value; clickListener always passes 2.
	 */
	public class ViewTask extends AsyncTask<Void, Void, NetworkResult> {
		_Record record;
		int exp;
		long userId ;
		WuliActivity activity;
		
		public ViewTask(_Record record, int exp) {
			this.record = record;
			this.exp = exp;
			User curUser = WuliApplication.getInstance().getCurrentUser();
			// Without a logged-in user the request is sent with user ID -1.
			userId = (curUser == null ? -1 : curUser.getId());
			activity = WuliApplication.mActivateActivity;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().fastreply(userId, record.getRecordID(), exp, null);	
		}
		
		/**
		 * Success needs no UI because the cell was already updated; failures show a message unless
		 * the screen is paused, and any exception raised here is printed instead of being thrown.
		 */
		protected void onPostExecute(NetworkResult result){
			try{
				if (!"0".equals(result.getCode()) && !activity.isPaused()) {
					if ("1".equals(result.getCode())) {
						SysUtil.alert(activity, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(activity, result.getMessage() != null ? result.getMessage() : "");
					}
				}
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onReply(_Record record, int exp) {
		
	}

	@Override
	public void onReplySuccess(_Record record, int exp) {
		
	}

}
