/*
 * Picture variant of WordFootprintItem with type code 10 that reports itself as a picture record.
 * createView inflates the milepost row and appends the picture layout to its layout container at
 * full width. getView hides the old image on a recycled row, lets the parent bind the shared
 * fields, then points the Picture at the record image, tags it for the adapter's click listener,
 * sizes it from the record's image dimensions and registers it with the adapter.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorsarix.R;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean._Record;
import com.dorsarix.widget.Picture;

public class PictureFootprintItem extends WordFootprintItem {

	public PictureFootprintItem(Context mContext, ListAdapter mAdapter,
			Milestone mMs, _Record mRecord, boolean isGrownup)
	{
		super(mContext, mAdapter, mMs, mRecord, isGrownup);
	}
	
	@Override
	public int getType() {
		return 10;
	}
	
	@Override
	protected boolean isPictureRecord() {
		return true;
	}
	
	@Override
	protected View createView()
	{
		System.out.println("createView:++++++++++++++++++++++");
		View v = createView(R.layout.item_milepost);
		
		ViewGroup layout = (ViewGroup)v.findViewById(R.id.layout);
		View view = createView(R.layout.layout_picture);
		layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return v;
	}
	
	@Override
	public View getView(final int position, View convertView) {
		// init ends up true only for a recycled view, and the activity is attached to the Picture
		// only when the view is new.
		boolean init = true;
		if (convertView != null) {
			init = true;
		} else {
			init = false;
		}
		
		// Hiding first clears the previous record's image before the parent rebinds the recycled
		// row.
		if (init) {
			Picture picture = (Picture)convertView.findViewById(R.id.picture);
			picture.hide();
		}
		
		View view = super.getView(position, convertView);
		Picture picture = (Picture)view.findViewById(R.id.picture);
		if (!init) {
			picture.setActivity(mAdapter.getActivity());
		}
		String url = mRecord.getRecordImageUrl();
		picture.setUrl(url);

		picture.setTag(new Object[]{this,picture});
		picture.setOnClickListener(((ListAdapter)mAdapter).mOnPictureClickListener);
		
		// With no stored size both dimensions stay 0, so setSize(0, 0) is called; otherwise
		// position 0 is the width and position 1 the height.
		int[] size = mRecord.getImageSize();
		int width = 0;
		int height = 0;
		if (size != null) {
			width = size[0];
			height = size[1];
		}
		picture.setSize(width, height);
		
		picture.show();
		mAdapter.addImageView(picture);
		
		return view;
	}

}
