/*
 * A separator row: getView inflates list_divider_item only when no recycled view is supplied and
 * returns it unchanged, since this row binds no data.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorsarix.R;

/**
 * 表示RecordItem的分开条
 * @see ListItem
 */
public class ListDividerItem extends ListItem {

	public ListDividerItem(Context context, ListAdapter adapter, Object object) {
		super(context, adapter, object);
	}

	@Override
	public int getType() {
		return ListItemFactory.TYPE_LIST_DIVIDER;
	}

	@Override
	public View getView(int position, View convertView) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_divider_item, null);
		}
		return convertView;
	}

}
