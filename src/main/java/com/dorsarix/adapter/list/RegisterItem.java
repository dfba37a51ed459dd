/*
 * Shows a register-type record by reusing PublishRecordItem's binding with its own layout, and
 * stretches the record pane to the screen width minus the record padding when a row is first
 * inflated.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorsarix.R;
import com.dorsarix.bean._Record;

public class RegisterItem extends PublishRecordItem {

	public RegisterItem(Context context, ListAdapter adapter, _Record record,	boolean onlyme, boolean recommand_friend) {
		super(context, adapter, record, onlyme, recommand_friend);
	}

	@Override
	public  int	getType(){
		return 5;
	}
	
	@Override
	public	View	getView(int	position, View convertView)
	{
		// The width is set only on first inflation, and recycled views keep it. Example: a 720 px
		// display with 40 px padding gives a pane 680 px wide.
		if(convertView	==	null){
			convertView = this.createView(R.layout.register_record);
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int padding = (int)mContext.getResources().getDimension(R.dimen.record_padding);//父布局的总padding
			View parent = convertView.findViewById(R.id.record_pane);						
			ViewGroup.LayoutParams param = parent.getLayoutParams();			
			param.width = display.getWidth()-padding;
			parent.setLayoutParams(param);
		}
		
		return	super.getView(position, convertView);
	}
}
