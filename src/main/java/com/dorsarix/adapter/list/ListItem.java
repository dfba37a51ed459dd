/*
 * Base class for one list row, holding the context, the owning adapter and the row's data object.
 * Subclasses supply the view type and the view for a position, and can share the portrait click
 * handler and the createView inflation helper.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;

/**
 * ListView的每个项被封装成一个对应的ListItem对象
 * @see ListAdapter
 * @see RecordItem 
 * @see GroupListItem
 */
public abstract  class ListItem {
    Context mContext;
    Object mObject;
    ListAdapter mAdapter;
	/**
	 * Starts at -1, and nothing here assigns it.
	 */
	int mIndex = -1;
    public ListItem(Context context, ListAdapter adapter, Object object){
    	this.mContext = context;
    	this.mObject = object;
    	this.mAdapter = adapter;
    	
    }
    public int getIndex(){
    	return mIndex;
    }
    /**
     * 子类返回当前项的类型
     */
    public abstract int getType();
    /**
     * 显示的View
     */
    public abstract View getView(int position, View convertView);
    /**
     * 点击头像的点击事件监听，处理头像点击事件
     */
    public View.OnClickListener mPortraitClickListener =new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	
			      
			// The portrait view's tag must hold the User. The current user and friends open the
			// screen returned by switchActivity(3) with the user under "user". Anyone else opens
			// switchActivity(26) with the user under "friend".
			User user =(User)(v.getTag()); 
			
			User my = WuliApplication.getInstance().getCurrentUser();
			
			if( my.getId() == user.getId() || WuliApplication.getInstance().getCurrentUser().isFriend(user.getId())){
				
				Intent intent = WuliApplication.getInstance().switchActivity(3);
				Bundle mBundle = new Bundle();	
				mBundle.putSerializable("user",  user);
				intent.putExtras(mBundle);
				WuliApplication.mActivateActivity.startActivity(intent);
				WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
				
			}else{
				
				Intent intent = WuliApplication.getInstance().switchActivity(26);
				Bundle mBundle = new Bundle();	
				mBundle.putSerializable("friend", user);
				intent.putExtras(mBundle);
				WuliApplication.mActivateActivity.startActivity(intent);
				WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim); 
			}
		}
	};
	/**
	 * Inflates with no parent, so the layout root's layout_ attributes are ignored.
	 */
	protected View createView(int resId){
	    LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return mInflater.inflate(resId, null);
	}
}
