/*
 * Holds the integer view types that ListItem subclasses return from getType(), plus the total
 * count that the adapters report as their view type count.
 */
package com.dorsarix.adapter.list;

public class ListItemFactory {
	//Home identify
	public static final int TYPE_HOME_WORD=13;
	public static final int TYPE_HOME_WORD2=14;
	public static final int TYPE_HOME_PICTURE =15;
	public static final int TYPE_HOME_PICTURE2 =16;
	public static final int TYPE_HOME_COMMENT =17;
	public static final int TYPE_HOME_VISIT =18;
	public static final int TYPE_HOME_RELATION =19;
	public static final int TYPE_HOME_REGISTER=20;
	//end
	
	//detail identify
	public static final int TYPE_CUSTOM_MILESTONE_WORD = 21;	
	public static final int TYPE_CUSTOM_MILESTONE_PICTURE = 22;
	public static final int TYPE_SET_COVER = 23;
	public static final int TYPE_UPDATE_COVER = 24;
	public static final int TYPE_MORE_COMMENT = 25;
	public static final int TYPE_LIST_DIVIDER = 26;
	public static final int TYPE_FOOTPRINT_PICTURE = 27;
	public static final int TYPE_BOTTOM_VISIT = 28;
	public static final int TYPE_BOTTOM_COMMENT = 29;
	public static final int TYPE_ACTIVITY_PTICTURE = 30;
	public static final int TYPE_PICTURE_WITH_AUDIO = 31;
	public static final int TYPE_FOOTPRINT_PICTURE_WITH_AUDIO = 32;
	//end
	public static final int TYPE_WORD =0;
	
	/**
	 * Values 0 to 32 are each used once. Adapters pass getType() straight to ListView, so every
	 * value must stay unique and below TYPE_COUNT.
	 */
	public static final int TYPE_WORD2 =1;
	public static final int TYPE_PICTURE=2;
	public static final int TYPE_MESSAGE=3;
	public static final int TYPE_RELATION=4;
	
	public static final int  TYPE_REGISTER =5;
	public static final int  TYPE_VISIT =6;
	public static final int  TYPE_COMMENT =7;
	
	public static final int TYPE_MILEPOST = 8;
	public static final int TYPE_MILEPOST_WORD =9;
	public static final int TYPE_MILEPOST_PICTURE=10;
	public static final int TYPE_SPLITE_RECORD=11;
	public static final int TYPE_SPLITE_COMMENT=12;//分隔评论
	/**
	 * ListAdapter and HomeListAdapter return 33 from getViewTypeCount, so a new type above 32
	 * means raising this value and those values together.
	 */
	public static final int TYPE_COUNT=33;//item类型总数
	//私有实例一个类
	private static final ListItemFactory mInstance=new ListItemFactory();
	/**
	 * Returns the single instance created when the class loads.
	 */
	public static ListItemFactory getInstance(){
		return mInstance;
	}
}
