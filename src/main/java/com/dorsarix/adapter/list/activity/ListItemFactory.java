/*
 * Holds the list view type constants, the total type count, and one shared instance that is
 * created eagerly when the class loads.
 */
package com.dorsarix.adapter.list.activity;

/**
 * 列表状态的混合布局
 */
public class ListItemFactory {

	public static final int TYPE_ACTIVITY_PICTURES = 0;
	public static final int TYPE_COUNT = 2;

	private static final ListItemFactory mInstance = new ListItemFactory();

	public static ListItemFactory getInstance() {
		return mInstance;
	}

}
