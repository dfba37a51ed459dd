/*
 * Contract for a tab host: showing, hiding and clearing a notice, clearing messages for a tab
 * index, and showing a baby-info settings view.
 */
package com.dorsarix.page;

public interface TabListener {
	public static final int TAB_INDEX_HOME = 0;
	public static final int TAB_INDEX_ACTIVE = 1;
	public static final int TAB_INDEX_MESSAGE = 2;
	public static final int TAB_INDEX_FRIEND = 3;
	
	public void showPubNotice();
	public void hidePubNotice();
	public void clearPubNotice();
	public void clearMessage(int tabIndex);
	public void showSettingBabyInfoView();
}
