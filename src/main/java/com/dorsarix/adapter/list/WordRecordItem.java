/*
 * Binds a word record, choosing the footprint layout when the record's isIsms flag is set and
 * filling its milestone icon, before PublishRecordItem.getView fills the rest.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.View;

import com.dorsarix.R;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean._Record;
import com.dorsarix.widget.AsyncImageView;

public class WordRecordItem extends PublishRecordItem{
	public WordRecordItem(Context context, ListAdapter adapter, _Record r, boolean recent, boolean isSelf) {
		super(context, adapter, r, recent, isSelf);
	}

	@Override
	public View getView(int position, View convertView) {
		if (convertView == null){
			// The layout is picked only when inflating, so a recycled view keeps the layout it was
			// built with.
			convertView = createView(mRecord.isIsms() ? R.layout.item_word_footprint : R.layout.item_word);
		}
		
		if (mRecord.isIsms()){
			AsyncImageView footprint_icon = (AsyncImageView) convertView.findViewById(R.id.icon_f);
			// The null check covers a layout without icon_f. A null milestone hides the icon with
			// the plain footprint drawable and no URL; otherwise the milestone icon is loaded,
			// shown and registered with the adapter.
			if (footprint_icon != null){
				Milestone ms = mRecord.getMs();
				if (ms == null){
					footprint_icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.footprint));
					footprint_icon.setUrl(null);
					footprint_icon.hide();
				}else{
					footprint_icon.setActivity(this.mAdapter.getActivity());
					footprint_icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.icon_footprint));
					footprint_icon.setUrl(ms.getIcon());
					footprint_icon.show();
					this.mAdapter.addImageView(footprint_icon);
				}
			}
		}
		return super.getView(position, convertView);
	}
}
