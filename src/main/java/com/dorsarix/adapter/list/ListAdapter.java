/*
 * Base adapter that keeps ListItem rows in mItems and shows them to a ListView as a flat sequence,
 * expanding each GroupListItem into an optional header row plus its sub-rows. Records come in
 * through addRecord and addRecords, which build a word or picture row for each record type.
 * notifyDataSetChanged then recounts the flattened rows into mCount. getView, getItem and
 * getItemViewType resolve a position by walking mItems in that same order, so added or removed
 * rows show only after a refresh.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.im20.open.Weixin;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.WuliBaseAdapter;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.page.WuliPageGroup;
import com.dorsarix.task.ViewTask;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends WuliBaseAdapter {

	public static final int TIME_FORMAT_BY_RECORD_TIME 	=1;
	public static final int TIME_FORMAT_BY_USER_TIME 	=TIME_FORMAT_BY_RECORD_TIME;
	protected Context mContext;
	protected String mActivity;
	/**
	 * Display order. Groups make its size differ from the row count.
	 */
	protected List<ListItem>mItems = new ArrayList<ListItem>();
	protected int   mCount = 0 ;
	protected ListView mListView;
	protected boolean mShowImge;
	protected int mTimeFormat = TIME_FORMAT_BY_RECORD_TIME;
	protected com.dorsarix.page.WuliPageGroup.PageGroupListener mListener;
	protected Weixin mWeixin;
	protected ShareRecordListener mShareListener;
	
	public ListAdapter(Context context, ListView listView,String activity,int timeformat,ShareRecordListener sharelistener) {
		mContext = context;
		mListView = listView;
		mActivity =activity;
		mTimeFormat = timeformat;
		mWeixin  = Weixin.getInstance(context);
		mShareListener =sharelistener ;
	}
	public boolean onKeyback(){
		return true;
	}
	public int getTimeFormat(){
		return mTimeFormat;
	}
	public void setPageGroupListener(WuliPageGroup.PageGroupListener listener){
		mListener = listener;
	}
	/**
	 * The limit is checked after each add, so count 0 still returns one record when any exists.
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
	protected void onUpdateRecordInfo(_Record record){
		
	}
	protected  void onDeleteRecord(_Record record){
		
	}
	protected void onRecordChanged(_Record record) {
		
	}
	protected  void onPortraitClick(User user){
		
	}
	protected  void onPictureClick(String picture){
		
	}
	/**
	 * Returns false and changes nothing when no record's getRecordID() matches by ==. mCount stays
	 * stale until the next refresh.
	 */
	public boolean removeRecord(_Record record){
		int index  = -1; 
		for( int i = 0 ; i < mItems.size() ;i++ ){
			ListItem item =  mItems.get(i);
			if( item instanceof RecordItem){
				RecordItem recorditem = (RecordItem)item;
				if( recorditem.mRecord != null && recorditem.mRecord.getRecordID() == record.getRecordID() ){
					index =i ;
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
	public void clear(){
		mItems.clear();
		hide();
		mImageViews.clear();
		this.mCount = 0;
	}
	public void hide(){
		mImageViews.clear();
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
	/**
	 * Adds no divider and skips no record. Only the last array element gets isLast=true.
	 */
	public void addRecords(_Record[] records , boolean needFlowerTemp ){		
		for(int i = 0 ; i < records.length ; i ++){
			_Record r = records[i];			
			_addRecord(-1,null, r,needFlowerTemp , (i == records.length -1));
		}	
		
	}
	public void addRecord(Milestone milepost , _Record record , boolean needFlowerTemp, boolean isLast ){
		this._addRecord(-1,milepost,record,needFlowerTemp , isLast);
	}
	/**
	 * A plain item counts as one row, and a group counts as its sub-items plus one for a shown
	 * header. Groups refresh first so their counts are current. For example, [plain, group with
	 * header and 2 sub-items, plain] gives 1+3+1 = 5.
	 */
	@Override
	public void notifyDataSetChanged() {
		int count = 0;
		for( ListItem item : mItems ){
			if( item instanceof GroupListItem ){
				GroupListItem group = (GroupListItem)item;
				group.notifyDataSetChanged();
				if( group.showGroupHeader()){
					 count += 1;
				}
				count += group.getSubItemsCount();
			}else{
				count ++;
			}
		}
		mCount = count;
		mShowImge =true;
		super.notifyDataSetChanged();	
	}
	/**
	 * Only type 1 (WordRecordItem) and type 2 (PictureRecordItem) make rows here, and other types
	 * are dropped. An index above -1 inserts at that position, while -1 appends.
	 */
	private void _addRecord(int index,Milestone milepost , _Record record , boolean needFlowerTemp, boolean isLast ){
		RecordItem item = null;
		switch(record.getRecordType()){
		case  1:
			
			item = new WordRecordItem(mContext,this,record,needFlowerTemp,isLast);
			
			break;
		case 2:
			item = new PictureRecordItem(mContext, this, record,needFlowerTemp,isLast);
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
	public int	getCount(){
		return mCount;
	}
	
	
	/**
	 * For the five-row example, position 2 goes like this: plain at count 0 fails, so count
	 * becomes 1; the header at 1 fails, so count becomes 2; then 2 < 2+2, so getSubItem(0) is
	 * returned. Positions at or past mCount return null, so getView and getItemViewType need
	 * position < getCount().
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
	 * Must exceed every getType() value. 33 matches ListItemFactory.TYPE_COUNT.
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
		
        ListItem item = getListItem(position);
        
       
		return item.getView(position, convertView);
	}
	
	/**
	 * Turning images off drops the tracked views only once more than 100 have built up.
	 */
	public void setIsShowImge(boolean show){
		mShowImge = show;
		if(!mShowImge){
			if(mImageViews.size() > 100){
				hide();
			}
		}
			
	}

	/**
	 * The tag must be an Object[] with the RecordItem at index 0. onReply and the ViewTask run
	 * after onClick returns, and the record, even null, goes out under "record".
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
			WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	};
	/**
	 * Stored in mShareListener. It receives a record and its position.
	 */
	public interface  ShareRecordListener{
		public abstract void shareRecord(_Record record, int position);
	}
}
