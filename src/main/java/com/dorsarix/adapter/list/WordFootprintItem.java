/*
 * A footprint item of type 9 that nests the layout_word1 content inside the item_milepost frame
 * and fills the content text with the record's text after FootprintItem has bound the shared
 * parts.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean._Record;

public class WordFootprintItem extends FootprintItem {

	public WordFootprintItem(Context context, ListAdapter adapter, Milestone milestone, _Record r, boolean isSelf) {
		super(context, adapter, milestone, r, isSelf);
	}

	@Override
	public int getType() {
		return 9;
	}

	@Override
	protected View createView(){
		View parent = super.createView(R.layout.item_milepost);
		
		ViewGroup vg = (ViewGroup) parent.findViewById(R.id.layout);
		// Inserted into the frame's layout container at full width and wrapped height.
		vg.addView(super.createView(R.layout.layout_word1), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		return parent;
	}
	
	@Override
	public View getView(int position, View contentView) {
		View convertView = super.getView(position, contentView);

		TextView replyContent = (TextView) convertView.findViewById(R.id.content);
		replyContent.setText(mRecord.getRecordContent());

		return convertView;
	}
}
