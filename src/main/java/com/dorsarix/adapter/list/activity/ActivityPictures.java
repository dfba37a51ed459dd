/*
 * List item whose view type is the activity-pictures constant from ListItemFactory.
 */
package com.dorsarix.adapter.list.activity;

public class ActivityPictures extends ListItem {

	@Override
	public int getType() {
		return ListItemFactory.TYPE_ACTIVITY_PICTURES;
	}

}
