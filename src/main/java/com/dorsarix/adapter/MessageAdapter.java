/*
 * Adapter over a caller-owned list of MessageItem. Each row's view type and view come from its
 * item, and the image bookkeeping stays in WuliBaseAdapter.
 */
package com.dorsarix.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.dorsarix.adapter.list.MessageItem;

import java.util.List;

/**
 * 消息页的列表适配器：每行是调用者列表中的一个 MessageItem
 */
public class MessageAdapter extends WuliBaseAdapter {

	private List<MessageItem> mList;

	/**
	 * 图片加载所用的活动标识
	 */
	private String mActivity;

	public MessageAdapter(List<MessageItem> list, String activity) {
		mList = list;
		mActivity = activity;
	}

	public String getActivity() {
		return mActivity;
	}

	/**
	 * 清空调用者的列表，并隐藏全部图片
	 */
	@Override
	public void clear() {
		// This empties the caller's own list object, so its owner sees it empty too; hide then
		// releases the registered images.
		mList.clear();
		hide();
		mImageViews.clear();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return MessageItem.TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return mList.get(position).getType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mList.get(position).getView(convertView);
	}

}
