/*
 * Word record row with row type 21. It supplies its own inflated layout only when no recycled view
 * exists, leaving all binding to WordRecordItem.getView.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.View;

import com.dorsarix.R;
import com.dorsarix.bean._Record;

public class CustomWordFootprintItem extends WordRecordItem {

	public CustomWordFootprintItem(Context context, ListAdapter adapter,
			_Record record, boolean isHome) {
		super(context, adapter, record, isHome, false);
	}

	@Override
	public int getType() {
		return 21;
	}

	@Override
	public View getView(int position, View convertView) {
		return super.getView(
				position,
				convertView == null ? createView(R.layout.item_custom_word_milestone)
						: convertView);
	}

}
