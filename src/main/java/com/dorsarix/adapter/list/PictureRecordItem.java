/*
 * Picture row for a published record. It inflates picture_record on first use or hides the old
 * image on a recycled view, points the Picture at the record image, tags it with this item and the
 * Picture, shows it and registers it with the adapter. It then defers to PublishRecordItem, which
 * sets the text content on recycled views and passes on to RecordItem.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.View;

import com.dorsarix.R;
import com.dorsarix.bean._Record;
import com.dorsarix.widget.Picture;

public class PictureRecordItem extends PublishRecordItem {
	
	public PictureRecordItem(Context context, ListAdapter adapter, _Record record, boolean isGrownup, boolean showMilepost) {
		super(context, adapter, record, isGrownup, showMilepost);
	}
	
	@Override
	protected boolean isPictureRecord() {
		return true;
	}
	
	@Override
	public View getView(final int position, View convertView) {
		if (convertView == null) {
			convertView = createView(R.layout.picture_record);
		} else {
			Picture picture = (Picture)convertView.findViewById(R.id.picture);
			picture.hide();
		}
		
		Picture picture = (Picture)convertView.findViewById(R.id.picture);
		picture.setActivity(mAdapter.getActivity());
		String url = mRecord.getRecordImageUrl();
		picture.setUrl(url);
		
		// Same tag layout as the other picture rows: this item first, then the Picture; no click
		// listener is attached in this class.
		picture.setTag(new Object[]{this,picture});
		picture.setActivity(mAdapter.mActivity);
		
		picture.show();
		mAdapter.addImageView(picture);
		
		return super.getView(position, convertView);
	}

}
