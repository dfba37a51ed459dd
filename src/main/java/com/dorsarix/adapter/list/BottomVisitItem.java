/*
 * Variant of VisitItem with its own layout and row type 28. After inflating and sizing a new view,
 * it hands all binding to VisitItem.getView.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorsarix.R;
import com.dorsarix.bean.FastReply;

public class BottomVisitItem extends VisitItem {
	
	public BottomVisitItem(Context context, ListAdapter adapter, FastReply[] replys, int offset, int length,
			RecordItem recordItem) {
		super(context, adapter, replys, offset, length, recordItem);
	}
	
	@Override
	public int getType() {
		return 28;
	}
	
	@Override
	public View getView(int position, View convertView){
		// Inflation and width setup happen only when no recycled view is passed in; a recycled
		// view already carries the adjusted reply pane width.
		if (convertView == null) {
			System.out.println("BottomVisitItem:" + position);
			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.item_bottom_visit, null);

			WindowManager manage = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = manage.getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_reply_padding);
			View parent = convertView.findViewById(R.id.reply_pane);
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			// Display width minus the record_reply_padding dimension, so the pane is narrower than
			// the screen by that padding.
			params.width = display.getWidth() - padding;
			parent.setLayoutParams(params);
		}
		return super.getView(position, convertView);
	}
	
	private static View.OnClickListener mStatusClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if(tag!=null&&tag instanceof RecordItem){
				RecordItem recordItem = (RecordItem)tag;
				recordItem.changeStatus();
			}
		}
	};
}
