/*
 * Contract for list items that group sub-items under an optional header.
 */
package com.dorsarix.adapter.list;

public interface GroupListItem {
	public boolean showGroupHeader();
	public int getSubItemsCount();
	public ListItem getSubItem(int index);
	public void clear();
	public void notifyDataSetChanged();
}
