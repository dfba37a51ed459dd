/*
 * Shows a baby-info message row that switches between a loading view and a loaded view based on a
 * flag. setLoading only stores the flag; the change appears the next time getView binds the row,
 * which shows one child and hides the other with GONE.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorsarix.R;
import com.dorsarix.adapter.MessageAdapter;
import com.dorsarix.bean.Reply;
import com.dorsarix.bean._Record;

public class BabyInfoMessage extends MessageItem {

	/**
	 * Starts false, so a new item shows the loaded view until setLoading(true) is called.
	 */
	private boolean mLoading;

	public BabyInfoMessage(Context context, MessageAdapter adapter,
			_Record record, Reply reply) {
		super(context, adapter, record, reply);
	}

	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	public View createView() {
		return LayoutInflater.from(mContext).inflate(
				R.layout.bb_info_message, null);
	}

	public View getView(View convertView) {
		if (convertView == null) {
			convertView = createView();
		}
		if (this.mLoading) {
			convertView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.loaded).setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.loading).setVisibility(View.GONE);
			convertView.findViewById(R.id.loaded).setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public int getType() {
		// Type 4 marks the bb_info_message layout among these message items.
		return 4;
	}
}
