/*
 * List view that loads more data when the user drags up past the last item, showing a footer whose
 * bottom padding grows with the drag. dispatchTouchEvent reads the visible range kept by onScroll
 * and moves mRefreshState from idle through pulling and armed to refreshing, then calls the
 * refresh listener with isUp true. A load is ended with onRefreshComplete, which removes the
 * footer. A header sits at position 0 and is kept off screen by selecting position 1. Scroll-state
 * changes also drive the image hide and show callbacks.
 */
package com.dorsarix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsarix.R;

public class AnoHotPullToRefreshListView extends ListView  implements AbsListView.OnScrollListener {
	
	private static final String TAG = "PullToRefreshListView";

	/**
	 * Footer states: idle, dragging below the threshold, dragged past 50 pixels of padding so that
	 * release loads more, and loading in progress.
	 */
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	
	/**
	 * Which end the current drag works on; reset to 0 when the finger lifts.
	 */
	private static final int SHOW_HEADER = 1;
	private static final int SHOW_FOOTER = 2;
	
	private OnRefreshListener mOnRefreshListener;
	/**
	 * 外部设置的滚动监听，滚动状态改变时转发给它
	 */
	private OnScrollListener mOnScrollListener;

	private LayoutInflater mInflater;
	
	private RelativeLayout mBottomRefreshView;
	private TextView mBottomRefreshViewText;
	private ImageView mBottomRefreshViewImage;
	private ProgressBar mBottomRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;
	
	private RelativeLayout mHeadRefreshView;//列表头部view，初始化时添加
	
	private int mCurrentScrollState;
	private int mRefreshState;
	
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	
	/**
	 * Bottom padding from the footer layout; it is the floor and the reset value for the drag
	 * padding.
	 */
	private int mRefreshOriginalBottomPadding;
	private float mBottomPaddingRemainder;
	private int mCurShowType;
	
	/**
	 * Only when this is true does an upward drag at the end of the list add and stretch the
	 * footer.
	 */
	private boolean mHasMore;
	
	private int mLastMotionY;//上一次触摸事件的y位置
	
	/**
	 * Set by onScroll. mLastItem has the header and footer counts subtracted, so it can be
	 * compared with the data count to detect the end of the list.
	 */
	private int mFirstItem;
	private int mLastItem;

	public AnoHotPullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public AnoHotPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AnoHotPullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		
		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);
//		上拉 打开		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBottomRefreshView = (RelativeLayout) mInflater.inflate(
				R.layout.pull_to_refresh_bottom, this, false);
//		下拉刷新		
		mHeadRefreshView = (RelativeLayout) mInflater.inflate(
				R.layout.pull_to_refresh_header, this, false);
		
		mBottomRefreshViewText = (TextView) mBottomRefreshView
				.findViewById(R.id.pull_to_refresh_text);
		mBottomRefreshViewImage = (ImageView) mBottomRefreshView
				.findViewById(R.id.pull_to_refresh_image);
		mBottomRefreshViewProgress = (ProgressBar) mBottomRefreshView
				.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mBottomRefreshView
				.findViewById(R.id.pull_to_refresh_updated_at);
		
		mBottomRefreshViewImage.setMinimumHeight(50);
		mRefreshOriginalBottomPadding = mBottomRefreshView.getPaddingBottom();		
		 
		mRefreshState = TAP_TO_REFRESH;
		addHeaderView(mHeadRefreshView);
		// The base class listener is always this view, so outside listeners go through
		// setOnScrollListener and are forwarded from here.
		super.setOnScrollListener(this);

		// Measures the footer before it is ever attached to the list.
		measureView(mBottomRefreshView);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Position 0 is the header, so selecting 1 starts the list with the header scrolled out of
		// view.
		setSelection(1);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		setSelection(1);
	}
	
	/**
	 * Set the listener that will receive notifications every time the list scrolls.
	 * 
	 * @param l The scroll listener. 
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		// Only stored: scroll-state changes are forwarded to it from onScrollStateChanged, but
		// onScroll calls are not.
		mOnScrollListener = l;
	}
	
	/**
	 * Register a callback to be invoked when this list should be refreshed.
	 * 
	 * @param onRefreshListener The callback to run.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}
	
	/**
	 * Set a text to represent when the list was last updated. 
	 * @param lastUpdated Last updated at.
	 */
	public void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
			mRefreshViewLastUpdated.setText(lastUpdated);
		} else {
			mRefreshViewLastUpdated.setVisibility(View.GONE);
		}
	}
		
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
				if (!isVerticalScrollBarEnabled()) {
					setVerticalScrollBarEnabled(true);
				}
				// A release starts loading only when the footer was armed and the last data item
				// is still visible. Otherwise the state returns to idle, unless a load is still
				// running.
				if (mRefreshState == RELEASE_TO_REFRESH) {
					// Example: one header, one footer and 10 data items give getCount 12. With
					// first visible 3 and 9 visible rows, onScroll stores 3 + 9 - 2 = 10, which
					// equals 12 - 1 - 1.
					if (mLastItem == getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
						// The footer snaps back to its original padding and shows the progress bar
						// while the listener loads.
						mBottomRefreshView.setPadding(mBottomRefreshView.getPaddingLeft(), 
								mBottomRefreshView.getPaddingTop(), mBottomRefreshView.getPaddingRight(), 
								mRefreshOriginalBottomPadding);
						
						mBottomRefreshViewImage.setVisibility(View.GONE);
						mBottomRefreshViewImage.clearAnimation();
						
						mBottomRefreshViewProgress.setVisibility(View.VISIBLE);
						
						mBottomRefreshViewText.setText("加载中...");
						mRefreshState = REFRESHING;
						onRefresh(true);
					} else {
						resetBottom();
					}
				} else if (mRefreshState != REFRESHING) {
					mRefreshState = TAP_TO_REFRESH;
				}
				mCurShowType = 0;
				break;
			case MotionEvent.ACTION_DOWN:
				mLastMotionY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mRefreshState != REFRESHING) {
					// When position 0 is visible the drag is treated as over the header, and
					// footer handling is skipped.
					if (mFirstItem == 0) {
						mCurShowType = SHOW_HEADER;
					} else if (mLastItem == getCount() - getFooterViewsCount() - getHeaderViewsCount() && mHasMore == true) {
						// Switching from header mode to footer mode starts the footer from a clean
						// idle state.
						if (mCurShowType == SHOW_HEADER) {
							resetBottom();
						}
						
						mCurShowType = SHOW_FOOTER;
						
						// The footer may have been removed when scrolling stopped, so it is added
						// back on demand.
						if (getFooterViewsCount() == 0) {
							addFooterView(mBottomRefreshView);
						}
						
						// Moving the finger up gives a negative difference, which applyPadding
						// turns into more padding.
						if (y < mLastMotionY) {
							applyPadding(y - mLastMotionY, true);
						} else {
							applyPadding(y - mLastMotionY, false);
						}
						
						if (mRefreshState == TAP_TO_REFRESH) {
							mBottomRefreshViewImage.setVisibility(View.VISIBLE);
							mBottomRefreshViewProgress.setVisibility(View.GONE);
							mBottomRefreshViewText.setText("上拉查看更多");
							mBottomRefreshViewImage.clearAnimation();
							mRefreshState = PULL_TO_REFRESH;
						} else if (mRefreshState == PULL_TO_REFRESH) {
							// Crossing 50 pixels of bottom padding arms the release; dropping back
							// below 50 disarms it. The arrow flips each way.
							if (mBottomRefreshView.getPaddingBottom() >= 50) {
								mBottomRefreshViewImage.clearAnimation();
								mBottomRefreshViewImage.startAnimation(mReverseFlipAnimation);
								mBottomRefreshViewText.setText("松开立即请求");
								mRefreshState = RELEASE_TO_REFRESH;
								
							}
						} else if (mRefreshState == RELEASE_TO_REFRESH) {
							if (mBottomRefreshView.getPaddingBottom() < 50) {
								mBottomRefreshViewText.setText("上拉查看更多");
								mBottomRefreshViewImage.clearAnimation();
								mBottomRefreshViewImage.startAnimation(mFlipAnimation);
								mRefreshState = PULL_TO_REFRESH;
							}
						}
					}
				}
				
				// Updated on every move so that each step measures only the distance since the
				// previous event.
				mLastMotionY = y;
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * 设置paddingBottom的值
	 * @param distancey 两次move的y差值
	 * @param isUpDrag  是否是向上拖动
	 */
	private void applyPadding(int distancey, boolean isUpDrag) {

		// Padding changes only while the footer is being dragged and the last data item is
		// visible.
		if ((mRefreshState == PULL_TO_REFRESH || mRefreshState == RELEASE_TO_REFRESH) && 
					mLastItem == getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
			int pBottom = mBottomRefreshView.getPaddingBottom();
			// Padding moves 1 pixel per 2.5 pixels of finger travel, against its sign, and is
			// clamped between the original padding and 100. Example: padding 20 and an upward step
			// of 25 pixels gives 20 - (-25 / 2.5) = 30. The fraction the int cast drops is carried
			// into the next move, so slow drags of one or two pixels per event still add up.
			float nextBottom = pBottom + mBottomPaddingRemainder - distancey / 2.5f;
			pBottom = (int) nextBottom;
			mBottomPaddingRemainder = nextBottom - pBottom;
			if (pBottom > 100) {
				pBottom = 100;
			} else if (pBottom < mRefreshOriginalBottomPadding) {
				pBottom = mRefreshOriginalBottomPadding;
			}
			

			mBottomRefreshView.setPadding(mBottomRefreshView.getPaddingLeft(), 
					mBottomRefreshView.getPaddingTop(), mBottomRefreshView.getPaddingRight(), 
					pBottom);
			
		}
	}
	
	private void resetBottomPadding() {
		mBottomRefreshView.setPadding(mBottomRefreshView.getPaddingLeft(), 
				mBottomRefreshView.getPaddingTop(), mBottomRefreshView.getPaddingRight(), 
				mRefreshOriginalBottomPadding);
		
	}
	
	private void resetBottom() {
		mRefreshState = TAP_TO_REFRESH;
		resetBottomPadding();
		
		mBottomRefreshViewText.setText("上拉查看更多");
		mBottomRefreshViewImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
		mBottomRefreshViewImage.clearAnimation();
		mBottomRefreshViewImage.setVisibility(View.GONE);
		mBottomRefreshViewProgress.setVisibility(View.GONE);
	}
	

	/**
	 * Measures the bottom view size.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		// Without layout params the footer is measured as full width and wrap-content height.
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// The width is derived from an unspecified parent spec with zero padding.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed positive height is measured exactly; match or wrap heights are measured
		// unconstrained.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	/**
	 * 1.mFirstItem记录当前列表第一个可见item的位置
	 * 2.mLastItem记录当前列表最后一个可见item的位置
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstItem = firstVisibleItem;
		mLastItem = firstVisibleItem + visibleItemCount - getHeaderViewsCount() - getFooterViewsCount();
	}
	
	public View getLoadBarView() {
		return mBottomRefreshView;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// A fling that reaches the header jumps to position 1 instead of scrolling, which keeps
		// the header hidden.
		if (mCurrentScrollState == OnScrollListener.SCROLL_STATE_FLING && mFirstItem == 0) {
			// force children within the list to scroll up and be gone
			setSelection(1);
		} else {
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

	/**
	 * 滚动状态改变的时候调用;
	 * 停止时移除底部view并显示图片，快速滑动时隐藏图片
	 * @param view
	 * @param scrollState
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
		 
		// When scrolling stops, the header is hidden again and the footer is removed unless a load
		// is running or armed. Images are then shown through the handler.
		if (mCurrentScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (mFirstItem == 0) {
				setSelection(1);
			}
			
			if (mRefreshState != REFRESHING && mRefreshState != RELEASE_TO_REFRESH) {
				if (getFooterViewsCount() > 0) {
					removeFooterView(mBottomRefreshView);
				} 
			}
			showImageHander.sendEmptyMessage(0);
		}
		
		// A fling hides images until the list comes to rest.
		if (mCurrentScrollState == OnScrollListener.SCROLL_STATE_FLING) {
			if (mScrollIDLEListener != null) {
				mScrollIDLEListener.hideImages();
			}
		}
		
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler showImageHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mScrollIDLEListener != null) {
				mScrollIDLEListener.showImages();
			}
		}
	};
	
	/**
	 * Forwards to the refresh listener; isUp is true for the footer load triggered on release.
	 */
	public void onRefresh(boolean isUp) {
		Log.d(TAG, "onRefresh");

		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(isUp);
		}
	}

	/**
	 * Resets the list to a normal state after a refresh.
	 * @param lastUpdated Last updated at.
	 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		
		onRefreshComplete();
	}
	
	/**
	 * Resets the list to a normal state after a refresh.
	 * 加载完成的时候去掉底部Loading条目
	 */
	public void onRefreshComplete() {
		
		// Removes the footer and returns a running load to the idle state.
		if (mRefreshState == REFRESHING) {
			mRefreshState = TAP_TO_REFRESH;
		}
		if (getFooterViewsCount() > 0) {
			removeFooterView(mBottomRefreshView);
		}
	} 
	
	/**
	 * 决定是否向上拖动的时候需要请求更多
	 * @param mHasMore
	 */
	public void setHasMore(boolean mHasMore) {
		this.mHasMore = mHasMore;
		// Decides whether the footer is present before any drag; dispatchTouchEvent re-adds it
		// only while mHasMore is true.
		if (mHasMore) {
			if (getFooterViewsCount() == 0) {
				addFooterView(mBottomRefreshView);
			}
		} else {
			removeFooterView(mBottomRefreshView);
		}
	}
	
	/**
	 * 自己定义的SCROLL_STATE_IDLE监听 
	 * 
	 */
	public interface ScrollIDLELListener {
		/**
		 * 显示停留以后显示的图片
		 */
		void showImages(); 
		/**
		 * 滚动过程中隐藏图片
		 */
		void hideImages();
	}
	/**
	 * Receives hide calls on a fling and show calls after scrolling stops; may be null.
	 */
	private ScrollIDLELListener mScrollIDLEListener;
	/**
	 * 展示图片需要，滚动到idle 状态
	 * @param listener
	 */
	public void setScrollIDLEListener(ScrollIDLELListener listener) {
		this.mScrollIDLEListener = listener;
	}
	
	/**
	 * Interface definition for a callback to be invoked when list should be refreshed.
	 */
	public interface OnRefreshListener {
		/**
		 * Called when the list should be refreshed.
		 * <p>
		 * A call to {@link AnoHotPullToRefreshListView#onRefreshComplete()} is expected to indicate that the refresh has 
		 * completed.
		 */
		public void onRefresh(boolean isUp);
	}
	
	
	/**
	 * 虚拟 类没用到
	 *
	 */
	private class OnClickRefreshListener implements OnClickListener {

		public void onClick(View v) {
			
		}
		
	}
}
