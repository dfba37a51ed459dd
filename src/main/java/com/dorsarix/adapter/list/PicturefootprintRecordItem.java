/*
 * Picture row for a published record that may be linked to a milestone. On a recycled view it
 * first hides the old picture, then shows either a milestone icon with its title or the default
 * footprint icon with the title hidden. The record image is then bound, tagged and wired to the
 * adapter's picture click listener, and PublishRecordItem handles the text and the shared fields.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean._Record;
import com.dorsarix.widget.AnoHotAsyncImageView;
import com.dorsarix.widget.Picture;

public class PicturefootprintRecordItem extends PublishRecordItem {

	public PicturefootprintRecordItem(Context context, ListAdapter adapter,
			_Record record, boolean isGrownup, boolean showMilepost)
	{
		super(context, adapter, record, isGrownup, showMilepost);
	}
	
	@Override
	protected boolean isPictureRecord() {
		return true;
	};

	@Override
	public View getView(final int position, View convertView) {
		if (convertView == null) {
			convertView = createView(R.layout.picture_footprint_record);
		} else {
			Picture picture = (Picture)convertView.findViewById(R.id.picture);
			picture.hide();
		}
		
		AnoHotAsyncImageView icon = (AnoHotAsyncImageView)convertView.findViewById(R.id.footprint_icon);
		TextView knowledge = (TextView)convertView.findViewById(R.id.knowledge);
		icon.setVisibility(View.VISIBLE);
		Milestone ms = mRecord.getMs();
		// Without a milestone the icon gets the footprint drawable, a null URL and is hidden, and
		// the title view is GONE; with one it loads the milestone icon with icon_footprint as
		// default and shows the title.
		if (ms == null) {
			icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.footprint));
			icon.setUrl(null);
			icon.hide();
			knowledge.setVisibility(View.GONE);
		} else {
			icon.setActivity(mAdapter.getActivity());
			icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.icon_footprint));
			icon.setUrl(ms.getIcon());
			icon.setActivity(mAdapter.mActivity);
			icon.setImageCacheLabel(mAdapter.mActivity + "small_picture");
			icon.show();
			// Registered with the adapter like the main picture, so both images in the row are
			// passed to addImageView.
			mAdapter.addImageView(icon);
			knowledge.setVisibility(View.VISIBLE);
			knowledge.setText(ms.getTitle());
		}
		
		Picture picture = (Picture)convertView.findViewById(R.id.picture);
		picture.setActivity(mAdapter.getActivity());
		String url = mRecord.getRecordImageUrl();
		picture.setUrl(url);
		picture.setTag(new Object[]{this, picture});
		picture.setOnClickListener(((ListAdapter)mAdapter).mOnPictureClickListener);
		
		picture.show();
		mAdapter.addImageView(picture);
		return super.getView(position, convertView);
	}
}
