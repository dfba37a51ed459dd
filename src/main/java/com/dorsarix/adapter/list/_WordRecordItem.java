/*
 * Binds a plain or footprint word record: on first inflation it widens the record pane to the
 * display width minus record_padding, then defers to PublishRecordItem.getView.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorsarix.R;
import com.dorsarix.bean._Record;

public class _WordRecordItem extends PublishRecordItem {
	public _WordRecordItem(Context context, ListAdapter adapter, _Record r, boolean recent, boolean isSelf) {
		super(context, adapter, r, recent, isSelf);
	}

	@Override
	public View getView(int position, View view) {
		if (view == null) {
			// Layout and width are set only for a new view; recycled views keep both.
			view = createView(mRecord.isIsms() ? R.layout.word_footprint_record : R.layout.word_record);
			
			WindowManager wm = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_padding);
			
			View wrapper = view.findViewById(R.id.record_pane);
			ViewGroup.LayoutParams params = wrapper.getLayoutParams();
			params.width = display.getWidth() - padding;
			wrapper.setLayoutParams(params);
		}
		return super.getView(position, view);
	}
}
