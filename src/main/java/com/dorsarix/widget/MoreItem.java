/*
 * Footer row inflated from a layout id supplied by the caller, which must contain a TextView with
 * id value. start and stop switch its label between the loading text and the tap-to-load-more
 * text. The row begins in the stopped state.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsarix.R;

public class MoreItem extends LinearLayout {
	private TextView mValue;
	
	public MoreItem(Context context,int resourceid) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(resourceid, this);
		mValue = (TextView)findViewById(R.id.value);
		stop();
	}
	
	public void start(){
		mValue.setText("加载中...");
	}
	
	public void stop(){
		mValue.setText("点击加载更多");
	}
}
