/*
 * List view that asks for more data when scrolling stops at the end and hides or shows images
 * around flings. onScroll records the index past the last visible item, and an idle state at the
 * item count calls onRefresh() unless a refresh runs or no more data is flagged. onRefresh() sets
 * mRefreshing until onRefreshComplete(). After each layout the last visible child is reported to
 * the OnLastItemVisibleListener.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * 支持下拉刷新的listview
 * 
 */
public class HomePullToRefreshListView extends PullToRefreshListView implements
		AbsListView.OnScrollListener {
	private static final String TAG = HomePullToRefreshListView.class
			.getSimpleName();

	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible(AbsListView view, View itemView);
	}

	public static interface OnRefreshListener {
		public void onRefresh();
	}

	// For Pull To Refresh Feature
	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mHasMore;
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private _AnoHotPullToRefreshListView.ScrollIDLELListener mScrollIDLEListener;
	private int mLastItem;

	public HomePullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public HomePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HomePullToRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setScrollIDLEListener(
			_AnoHotPullToRefreshListView.ScrollIDLELListener mScrollIDLEListener) {
		this.mScrollIDLEListener = mScrollIDLEListener;
	}

	/**
	 * An empty adapter reports no children, so layoutChildren() then passes a null view to its
	 * listener.
	 */
	@Override
	public int getChildCount() {
		ListAdapter adapter = getAdapter();
		if (adapter != null && adapter.getCount() == 0) {
			return 0;
		}
		return super.getChildCount();
	}

	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
	}

	@Override
	public void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
		super.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Registering itself here replaces any scroll listener set before setAdapter.
		setOnScrollListener(this);
		super.setAdapter(adapter);
	}

	public void setOnLastItemVisibleListener(
			OnLastItemVisibleListener onLastItemVisibleListener) {
		mOnLastItemVisibleListener = onLastItemVisibleListener;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (mOnLastItemVisibleListener != null) {
			View hitView = null;
			int count = getChildCount();
			if (count > 0) {
				// Searches from the end for the last visible child; null is reported when none is
				// found.
				for (int i = count - 1; i >= 0; i--) {
					View view = getChildAt(i);
					if (view.getVisibility() == View.VISIBLE) {
						hitView = view;
						break;
					}
				}
			}
			mOnLastItemVisibleListener.onLastItemVisible(this, hitView);
		}
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// E.g. first 10 and 5 visible gives 15, which equals getCount() once the last row is on
		// screen.
		mLastItem = firstVisibleItem + visibleItemCount;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (!mRefreshing && mHasMore) {
				// getCount() includes header and footer views, so they must be on screen too.
				if (mLastItem == getCount()) {
					onRefresh();
				}
			}
			// Posted, so showImages() runs after this callback returns, while hideImages() on
			// fling runs at once.
			showImageHander.sendEmptyMessage(0);
		}
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			if (null != mScrollIDLEListener) {
				mScrollIDLEListener.hideImages();
			}
		}
	}

	private Handler showImageHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (null != mScrollIDLEListener) {
				mScrollIDLEListener.showImages();
			}
		}
	};

	public void onRefresh() {
		// Without a listener nothing happens and mRefreshing stays false.
		if (mOnRefreshListener != null) {
			mRefreshing = true;
			mOnRefreshListener.onRefresh();
		}
	}

}
