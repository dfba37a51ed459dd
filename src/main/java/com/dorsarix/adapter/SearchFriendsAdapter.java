/*
 * Stores a context, an inflater and a tag string; every list behaviour comes from WuliBaseAdapter.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public class SearchFriendsAdapter extends WuliBaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private String mTag;
	public SearchFriendsAdapter(Context c,String s) {
		mContext=c;
		mInflater=LayoutInflater.from(c);
		mTag=s;
	}
}
