/*
 * Page-indicator dots for a banner. getView shows each of the mCount dots as an ImageView and uses
 * the selected drawable only at mCurPosition. To move the highlight, a caller calls setCurPosition
 * and then notifyDataSetChanged.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsarix.R;

/**
 * 活动横幅下的页码圆点：共 count 个，当前页的圆点高亮
 */
public class BannerListIndexIconsAdapter extends BaseAdapter {
	private Context mContext;
	private int mCount;
	/**
	 * It starts at 0, so the first dot is lit before any setCurPosition.
	 */
	private int mCurPosition = 0;

	public BannerListIndexIconsAdapter(Context context, int count) {
		mContext = context;
		mCount = count;
	}

	/**
	 * 只记下位置，notifyDataSetChanged 之后才重画
	 */
	public void setCurPosition(int position) {
		mCurPosition = position;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflated root is cast to ImageView below, so banner_icon_item must be a single
			// image view.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.banner_icon_item, parent, false);
		}
		((ImageView) convertView).setImageResource(position == mCurPosition ? R.drawable.state_icon_selected
				: R.drawable.state_icon);
		return convertView;
	}

}
