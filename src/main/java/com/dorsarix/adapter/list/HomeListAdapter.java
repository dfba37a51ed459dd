/*
 * Feeds a ListView with a flat sequence of rows built from records. addRecord and addRecords turn
 * each _Record into a row item chosen by its record type and store it in mItems. getView, getItem
 * and getItemViewType map a list position back to an item by walking mItems, expanding group items
 * into a header row and sub-rows. The row count is mCount, which only the inherited
 * notifyDataSetChanged (reached through show) recomputes, so call show() after adding rows before
 * the list sees them.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.Record;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.page.WuliPageGroup;
import com.dorsarix.task.ViewTask;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends ListAdapter{

	public HomeListAdapter(Context context, ListView listView,String activity,int timeformat,ShareRecordListener sharelistener) {
		super(context,listView,activity,timeformat,sharelistener);
	}
	public boolean onKeyback() {
		return true;
	}
	public int getTimeFormat(){
		return mTimeFormat;
	}
	public void setPageGroupListener(WuliPageGroup.PageGroupListener listener){
		mListener = listener;
	}
	/**
	 * Returns the records of the first count RecordItem rows in list order, skipping dividers and
	 * other items. The size check comes after the add, so a count of 0 still returns one record
	 * when any exists, and a negative count makes the ArrayList constructor throw.
	 */
	public _Record[] getTopRecords(int count){
		List<_Record> records = new ArrayList<_Record>(count);
		for(ListItem item : mItems){
			if(!(item instanceof RecordItem)){
				continue;
			}
			records.add(((RecordItem)item).mRecord);
			if(records.size() >= count){
				break;
			}
		}	
		_Record[]arrRecords = new  _Record[records.size()];
		records.toArray(arrRecords);
		return arrRecords;
	}
	protected void onUpdateRecordInfo(Record record){
		
	}
	protected void onDeleteRecord(Record record){
		
	}
	protected void onRecordChanged(Record record) {
		
	}
	

	protected  void onPortraitClick(User user){
		
	}
	protected  void onPictureClick(String picture){

	}
	/**
	 * Removes only the first RecordItem whose record's getRecordID() matches by ==, and reports
	 * whether one was found. mCount and the view stay unchanged until show() runs.
	 */
	public boolean removeRecord(Record record){
		int index  = -1; 
		for( int i = 0 ; i < mItems.size() ;i++ ){
			ListItem item =  mItems.get(i);
			if( item instanceof RecordItem){
				RecordItem recorditem = (RecordItem)item;
				if( recorditem.mRecord != null && recorditem.mRecord.getRecordID() == record.getRecordID() ){
					index = i;
					break;
				}
			}
		}

		boolean bResult = (index == -1 ? false : true);
		if(bResult){
			 mItems.remove(index);
		}
		return bResult;
	}
	/**
	 * Sets mCount to 0 directly, so getCount() reports an empty list at once, before any refresh.
	 */
	public void clear(){
		mItems.clear();
		hide();
		mImageViews.clear();
		this.mCount = 0;
	}
	/**
	 * Calls hide() on every tracked AsyncImageView, forgets them, then asks the runtime for a
	 * garbage collection, which is only a request.
	 */
	public void hide(){
		for(AsyncImageView imageviews : mImageViews){
			imageviews.hide();
		}
		mImageViews.clear();
		System.gc();
	}
	public void show(){
		notifyDataSetChanged();
	}
	
	public String getActivity(){
		return mActivity;
	}
	public void addRecord(_Record record , boolean needFlowerTemp , boolean isLast){
		addRecord(-1,record,needFlowerTemp , isLast);

	}
	public void addRecord(int index,_Record record , boolean needFlowerTemp , boolean isLast){
		this._addRecord(index,null, record,needFlowerTemp , isLast);
	}
	public void addRecords(List<_Record> records , boolean needFlowerTemp ){
		_Record[] arrRecords = new _Record[records.size()];
		records.toArray(arrRecords);
		addRecords(arrRecords,needFlowerTemp);
	}
	/**
	 * The divider depends on getCount(), which reads mCount rather than mItems, so a batch added
	 * before any show() gets no divider. Only the final array element gets isLast=true. If that
	 * element is skipped for a null user, no added row is marked last.
	 */
	public void addRecords(_Record[] records , boolean needFlowerTemp ){
		if(getCount() > 0){
			//添加分隔条
			mItems.add(new ListDividerItem(mContext,this,null));
		}
		
		for(int i = 0 ; i < records.length ; i ++){
			_Record r = records[i];
			//忽略用户为空的记录
			if(r.getUser() == null){
				continue;
			}	
			_addRecord(-1,null, r,needFlowerTemp , (i == records.length -1));
		}
	}
	
	public void addRecord(Milestone milepost , _Record record , boolean needFlowerTemp, boolean isLast ){
		this._addRecord(-1,milepost,record,needFlowerTemp , isLast);
	}
	/**
	 * Record type 1 gives _WordRecordItem, 2 gives _PictureRecordItem, 4 gives RegisterItem and 10
	 * gives PictureWithAudioRecord. Types 2 and 10 become ActivityItem when isActivity() is true.
	 * Any other type is dropped silently. An index above -1 inserts there and shifts later rows,
	 * while -1 appends.
	 */
	private void _addRecord(int index,Milestone milepost , _Record record , boolean needFlowerTemp, boolean isLast ){
		RecordItem item = null;
		switch(record.getRecordType()){
		case  1:
			item = new _WordRecordItem(mContext,this,record,needFlowerTemp,isLast);
			break;
		case 2:
			if(record.isActivity()){
				item = new ActivityItem(mContext, this, record,needFlowerTemp,isLast);
			}else
				item = new _PictureRecordItem(mContext, this, record,needFlowerTemp,isLast);
			break;
		case 4:
			item = new RegisterItem(mContext,this,record,needFlowerTemp,isLast);
			break;
		case  10:
			if(record.isActivity()){
				item = new ActivityItem(mContext, this, record,needFlowerTemp,isLast);
			}else{
				item = new PictureWithAudioRecord(mContext, this, record,needFlowerTemp,isLast);
			}
			break;
		default:
			break;
		}	
		if( item != null ){
			if( index > -1 ){
				mItems.add(index,item);
			}else{ 
				mItems.add(item);
			}
			
		}
	}
	/**
	 * A group counts as its sub-items plus one for a shown header, and the value is only as fresh
	 * as the last refresh.
	 */
	public int		getCount(){
		return mCount;
	}
	/**
	 * Uses count as the first flat position of the current item, so [plain, group with header and
	 * 2 sub-items] maps positions 0, 1 (the group itself), then 2 and 3 (sub-items 0 and 1). Past
	 * the end it returns null, so callers need position < getCount().
	 */
	private ListItem getListItem(int position){
		int count = 0;
		for( int i = 0 ; i < mItems.size(); i ++ ){
			ListItem item = mItems.get(i);
			if( item instanceof GroupListItem ){
				GroupListItem group = (GroupListItem)item;
				if( group.showGroupHeader()){
					if( position <= count ){
						return item ;
					}
					count += 1;
				}
				if( position <  (group.getSubItemsCount() + count) ){
					return group.getSubItem( position - count);
				}
				
				count += group.getSubItemsCount() ;
			}else{
				if( position <= count ){
					return item ;
				}
				count ++; 
			}
		}
		return null;
	}
	@Override
	public Object getItem(int position) {
		return  getListItem(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Every getType() value must be below this, since ListView needs view types from 0 to count-1.
	 * 33 equals ListItemFactory.TYPE_COUNT.
	 */
	@Override
	public int getViewTypeCount() {
		return 33;
	}
	@Override
	public int getItemViewType(int position) {
		ListItem item  = getListItem(position);
		return item.getType();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int index =  position;
        ListItem item = getListItem(index);
        
        
		return item.getView(position, convertView);
	}
	/**
	 * The clicked view's tag must be an Object[] holding the RecordItem at index 0. onReply and
	 * the ViewTask are posted to a Handler on the current thread, so they run after onClick
	 * returns. The record is passed under "record" even when it is null.
	 */
	View.OnClickListener mOnPictureClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			RecordItem item =  (RecordItem)((Object[])(v.getTag()))[0];
			final _Record record = item.mRecord;
			if(record != null){
				Handler handler = new Handler();
				final RecordItem afinalItem = item;
				final _Record afinalRecord = record;
				handler.post(new Runnable() {
					@Override
					public void run() {
						afinalItem.onReply(afinalRecord , -1);
						new ViewTask(afinalRecord,null,-1).execute();
					}
				});
			}
			Intent intent = WuliApplication.getInstance().switchActivity(10);
			Bundle mBundle = new Bundle();	
			mBundle.putSerializable("record",record);
			intent.putExtras(mBundle);		
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
		}
	};
}
