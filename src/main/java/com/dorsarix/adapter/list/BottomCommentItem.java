/*
 * Draws a comment with its own layout and row type 29, then lets CommentItem bind the content.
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

public class BottomCommentItem extends CommentItem{

	public BottomCommentItem(Context context, ListAdapter adapter, NormalReply reply,
			RecordItem recordItem) {
		super(context, adapter, reply, recordItem);
	}
	
	public int getType(){
		return 29;
	}
	
	@Override
	public View getView(int position, View convertView){
		// Only a fresh view is inflated and sized here. Because it reaches super.getView as a
		// non-null view, CommentItem skips its own inflation and only fills in the fields.
		if (convertView == null) {
			System.out.println("BottomCommenItem:" + position);
			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.item_bottom_comment, null);

			WindowManager manage = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = manage.getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_reply_padding);
			View parent = convertView.findViewById(R.id.reply_pane);
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			// The reply pane spans the display width less the reply padding; for example, 720 px
			// minus 40 px gives 680 px.
			params.width = display.getWidth() - padding;
			parent.setLayoutParams(params);
		}
		return super.getView(position, convertView);
	}
}
