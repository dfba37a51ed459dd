/*
 * Abstract base for list entries; each subclass reports its int view type.
 */
package com.dorsarix.adapter.list.activity;

/**
 * 列表项的基类
 */
public abstract class ListItem {

	public abstract int getType();
}
