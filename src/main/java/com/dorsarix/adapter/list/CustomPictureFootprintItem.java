/*
 * Picture record row with its own layout and row type 22. It sets a title naming the baby before
 * PictureRecordItem binds the rest.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;

public class CustomPictureFootprintItem extends PictureRecordItem {

	public CustomPictureFootprintItem(Context context, ListAdapter adapter,
			_Record record, boolean isHome) {
		super(context, adapter, record, isHome, false);
	}

	@Override
	public int getType() {
		return 22;
	}

	@Override
	public View getView(int position, View convertView) {
		if (convertView == null) {
			convertView = createView(R.layout.item_custom_picture_milestone);
		}

		User user = null;
		if (mRecord != null) {
			user = mRecord.getUser();
		}

		// Falls back to the fixed default name when the record or its user is missing.
		String s = null;
		if (user != null) {
			s = user.getBabyName();
		} else {
			s = "宝宝";
		}
		((TextView) convertView.findViewById(R.id.title)).setText("定格了" + s
				+ "成长的重要一刻");
		return super.getView(position, convertView);
	}

}
