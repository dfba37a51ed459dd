/*
 * A list item of type 6 that keeps an array of fast replies and a related RecordItem; getView
 * returns the passed view unchanged.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.View;

import com.dorsarix.bean.FastReply;

public class _HomeVisitItem extends ListItem {

	private RecordItem mRecordItem;
	private FastReply[] mReplys;

	/**
	 * Shared click handler: when the clicked view's tag is a RecordItem, its changeStatus is
	 * called; any other tag is ignored.
	 */
	private static View.OnClickListener mStatusClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof RecordItem){
				RecordItem recordTag = (RecordItem) tag;
				recordTag.changeStatus();
			}
		}
	};
	
	public _HomeVisitItem(Context context, ListAdapter adapter, FastReply[] frs, int newNum, int lastMissedTime, RecordItem recordTag) {
		super(context, adapter, frs);
		mReplys = frs;
		this.mRecordItem = recordTag;
	}

	@Override
	public int getType() {
		return 6;
	}

	@Override
	public View getView(final int position, View view) {
		return view;
	}
}
