/*
 * Base row for published records that sets the record's text before handing the view to
 * RecordItem.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean._Record;

public class PublishRecordItem extends RecordItem {

	public PublishRecordItem(Context context, ListAdapter adapter,
			_Record record, boolean isGrownup, boolean showMilepost)
	{
		super(context, adapter, record, isGrownup, showMilepost);
	}
	
	@Override
	public View getView(final int position, View convertView) {
		// Text is set here only for a recycled view; when convertView is null nothing here runs
		// and RecordItem receives null.
		if (convertView != null) {
			TextView contentView = (TextView)convertView.findViewById(R.id.content);
			String content = mRecord.getRecordContent();
			// TextUtils.isEmpty treats null and "" alike, so a record without text hides the
			// content view.
			contentView.setVisibility(TextUtils.isEmpty(content) ? View.GONE:View.VISIBLE);
			contentView.setText(content);
		}
		
		return super.getView(position, convertView);
	}

}
