/*
 * Row that shows a "more comments" control under a record, built on CommentItem and reporting type
 * code 25. On first inflation it sizes the reply pane to the display width minus a padding
 * dimension. On every bind it tags the row with the owning RecordItem and the row itself and sends
 * row taps to the adapter's picture click listener.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorsarix.R;
import com.dorsarix.bean.NormalReply;

public class MoreCommentItem extends CommentItem {

	public MoreCommentItem(Context mContext, ListAdapter mAdapter,
			NormalReply mReply, RecordItem mRecordItem) {
		super(mContext, mAdapter, mReply, mRecordItem);
	}
	
	@Override
	public int getType() {
		return 25; 
	}
	
	@Override
	public View getView(final int position, View convertView) {
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.item_more_comment, null);
			
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			// Width is set only when the row is first inflated, since a recycled view keeps it; a
			// 1080-pixel display with 40 pixels of padding gives a 1040-pixel pane.
			int paddingRight = (int)mContext.getResources().getDimension(R.dimen.record_reply_padding);
			View reply_pane = convertView.findViewById(R.id.reply_pane);
			ViewGroup.LayoutParams params = reply_pane.getLayoutParams();
			params.width = display.getWidth() - paddingRight;
			reply_pane.setLayoutParams(params);
		} 
		
		View more_comment = (View)convertView.findViewById(R.id.more_comment);
		more_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// The shared picture click listener receives this two-element array as the tapped view's
		// tag: the RecordItem first, then the row view.
		convertView.setTag(new Object[]{mRecordItem, convertView});
		convertView.setOnClickListener(((ListAdapter) mAdapter).mOnPictureClickListener);
		
		return convertView;
	}

}
