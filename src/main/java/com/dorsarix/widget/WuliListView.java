/*
 * A ListView whose three constructors pass straight to ListView, so it can be built in code or
 * inflated from layout XML with or without a style. It adds no behaviour of its own.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 应用中下拉刷新列表的基类
 */
public class WuliListView extends ListView {

	public WuliListView(Context context) {
		super(context);
	}

	public WuliListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WuliListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
