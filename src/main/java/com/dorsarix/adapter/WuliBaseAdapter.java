/*
 * Base adapter that keeps the AsyncImageViews its rows register. A page can release them all with
 * hide when it goes to the background and reload them with show. hide also forgets them, and rows
 * register again when rebound. Subclasses supply the count, items and views.
 */
package com.dorsarix.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：记下各行绑定的图片控件，页面暂停时 hide 释放图片，恢复时 show 重新加载
 */
public class WuliBaseAdapter extends BaseAdapter {

	/**
	 * addImageView checks contains first, so no view is listed twice.
	 */
	protected List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100);

	public void addImageView(AsyncImageView imageView) {
		if (!mImageViews.contains(imageView)) {
			mImageViews.add(imageView);
		}
	}

	/**
	 * 隐藏并不再记录该图片控件
	 */
	public void removeImageView(AsyncImageView imageView) {
		if (mImageViews.contains(imageView)) {
			imageView.hide();
			mImageViews.remove(imageView);
		}
	}

	/**
	 * 列表清除。如果只是前台退出，请用hide
	 */
	public void clear() {
		hide();
		mImageViews.clear();
	}

	/**
	 * 图片隐藏不加载；之后重新绑定的行会再次登记
	 */
	public void hide() {
		for (AsyncImageView imageView : mImageViews) {
			imageView.hide();
		}
		mImageViews.clear();
	}

	/**
	 * 显示图片
	 */
	public void show() {
		for (AsyncImageView imageView : mImageViews) {
			imageView.show();
		}
		// After hide the list is empty, so this rebind is what lets rows register and load their
		// images again.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

}
