/*
 * Horizontal paged AdapterView that keeps at most 2 × sidebuffer + 1 adapter views as children,
 * laid side by side one width apart, and shows one page by scrolling to bufferIndex × width.
 * resetViews loads the window around a position, touch handling drags the scroll and picks a
 * target page, and snapToBuffer animates there with the Scroller. computeScroll drives the
 * animation and, when it ends on a new page, calls viewSwitched to shift the window one page at a
 * time. The first loaded adapter position equals mCurrentAdapterIndex − mCurrentBufferIndex.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.dorsarix.R;

import java.util.LinkedList;

/**
 * 横向翻页的适配器视图（帮助页）：当前页左右各保留 sidebuffer 页，左右拖动翻页，翻过后补上新的一侧、回收远的一侧
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * 翻页监听器
	 */
	public static interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * Fling speed in pixels per second above which a release moves one page regardless of scroll
	 * position.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private static final int SNAP_DURATION = 300;

	private Adapter mAdapter;

	/**
	 * 已载入的页，依次摆在 0、宽、2×宽……处
	 */
	private LinkedList<View> mLoadedViews = new LinkedList<View>();

	/**
	 * 当前页在适配器中的位置和在 mLoadedViews 中的位置
	 */
	private int mCurrentAdapterIndex;
	private int mCurrentBufferIndex;

	/**
	 * 滚动结束后要停在的缓冲位置，-1 为没有
	 */
	private int mNextBufferIndex = -1;

	/**
	 * The number of pages kept loaded on each side of the current one, overridden by the
	 * sidebuffer attribute.
	 */
	private int mSideBuffer = 2;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging;

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Reloads all pages around the same position; resetViews clamps the position if the
			// count shrank.
			resetViews(mCurrentAdapterIndex);
		}

		@Override
		public void onInvalidated() {
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
		mSideBuffer = a.getInt(R.styleable.ViewFlow_sidebuffer, 2);
		a.recycle();
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// A new adapter starts at its first item.
		resetViews(0);
	}

	@Override
	public View getSelectedView() {
		return mCurrentBufferIndex < mLoadedViews.size() ? mLoadedViews.get(mCurrentBufferIndex) : null;
	}

	@Override
	public void setSelection(int position) {
		resetViews(position);
	}

	/**
	 * 以 position 为当前页重新载入各页
	 */
	private void resetViews(int position) {
		// Stops any running snap and drops its pending target, so computeScroll does not shift the
		// freshly loaded window.
		mScroller.forceFinished(true);
		mNextBufferIndex = -1;
		mLoadedViews.clear();
		removeAllViewsInLayout();
		if (mAdapter == null || mAdapter.getCount() == 0) {
			mCurrentAdapterIndex = 0;
			mCurrentBufferIndex = 0;
			requestLayout();
			return;
		}
		// Example: count 10, position 1 and sidebuffer 2 give first 0 and last 3, so four pages
		// load with buffer index 1.
		position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		int first = Math.max(0, position - mSideBuffer);
		int last = Math.min(mAdapter.getCount() - 1, position + mSideBuffer);
		for (int i = first; i <= last; i++) {
			mLoadedViews.addLast(setupChild(mAdapter.getView(i, null, this), true));
		}
		mCurrentAdapterIndex = position;
		mCurrentBufferIndex = position - first;
		requestLayout();
		// Width may still be 0 before the first layout; onMeasure repeats this scroll once the
		// width is known.
		scrollTo(mCurrentBufferIndex * getWidth(), 0);
	}

	private View setupChild(View child, boolean addToEnd) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		// addViewInLayout avoids a layout request per child; -1 appends and 0 prepends, matching
		// the order in mLoadedViews.
		addViewInLayout(child, addToEnd ? -1 : 0, params, true);
		return child;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// Every child is forced to exactly this view's size, so each page is one view width.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		// Re-pins the scroll to the current page after a size change, but not during a snap
		// animation.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentBufferIndex * width, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed from x = 0 in list order, so page k starts at k × width in scroll
		// coordinates.
		int left = 0;
		for (View child : mLoadedViews) {
			int width = child.getMeasuredWidth();
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch during an animated snap is taken over at once.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// The gesture is taken from the children only after horizontal movement beyond the
			// touch slop.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLoadedViews.isEmpty()) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, which scrolls toward later pages; the
			// scroll is clamped between the first and last loaded page.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxX = (mLoadedViews.size() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, so the flow goes to the previous
			// page.
			if (velocityX > SNAP_VELOCITY && mCurrentBufferIndex > 0) {
				snapToBuffer(mCurrentBufferIndex - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurrentBufferIndex < mLoadedViews.size() - 1) {
				snapToBuffer(mCurrentBufferIndex + 1);
			} else {
				int width = getWidth();
				// Otherwise it snaps to the nearest page: width 480 and scrollX 700 give (700 +
				// 240) / 480 = 1, and scrollX 730 gives 2.
				snapToBuffer(width > 0 ? (getScrollX() + width / 2) / width : mCurrentBufferIndex);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToBuffer(int bufferIndex) {
		// Clamped into the loaded range.
		bufferIndex = Math.max(0, Math.min(bufferIndex, mLoadedViews.size() - 1));
		mNextBufferIndex = bufferIndex;
		int delta = bufferIndex * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextBufferIndex != -1) {
			int next = mNextBufferIndex;
			mNextBufferIndex = -1;
			if (next != mCurrentBufferIndex) {
				viewSwitched(next - mCurrentBufferIndex);
			}
		}
	}

	/**
	 * 翻过页后：每翻一页在新的一侧补载一页，超出 sidebuffer 的另一侧回收给适配器复用
	 */
	private void viewSwitched(int direction) {
		// direction is the number of pages moved, signed, and the loop handles one page at a time.
		int step = direction > 0 ? 1 : -1;
		for (int i = 0; i != direction; i += step) {
			mCurrentAdapterIndex += step;
			mCurrentBufferIndex += step;
			if (step > 0) {
				View recycled = null;
				// Drops the leftmost page once more than sidebuffer pages lie to the left. Example
				// with sidebuffer 2 and count 10: pages 0 to 4 are loaded with adapter 2 at buffer
				// 2. Moving on gives adapter 3 at buffer 3, so page 0 is removed and the buffer
				// index becomes 2.
				if (mCurrentBufferIndex > mSideBuffer) {
					recycled = mLoadedViews.removeFirst();
					removeViewInLayout(recycled);
					mCurrentBufferIndex--;
				}
				// The adapter position of the last kept page, from the first-position rule; in the
				// example 3 - 2 + 4 - 1 = 4, so page 5 loads into the recycled view.
				int lastLoaded = mCurrentAdapterIndex - mCurrentBufferIndex + mLoadedViews.size() - 1;
				int newPosition = mCurrentAdapterIndex + mSideBuffer;
				// A new page loads only if it lies beyond the loaded ones and exists in the
				// adapter; near the end the window just shrinks on the left.
				if (newPosition > lastLoaded && newPosition < mAdapter.getCount()) {
					mLoadedViews.addLast(setupChild(mAdapter.getView(newPosition, recycled, this), true));
				}
			} else {
				View recycled = null;
				// Going backward, the rightmost page is dropped when more than sidebuffer pages
				// lie to the right of the current one.
				if (mLoadedViews.size() - 1 - mCurrentBufferIndex > mSideBuffer) {
					recycled = mLoadedViews.removeLast();
					removeViewInLayout(recycled);
				}
				int firstLoaded = mCurrentAdapterIndex - mCurrentBufferIndex;
				int newPosition = mCurrentAdapterIndex - mSideBuffer;
				if (newPosition < firstLoaded && newPosition >= 0) {
					mLoadedViews.addFirst(setupChild(mAdapter.getView(newPosition, recycled, this), false));
					// Prepending shifts every page one place right in the list, so the buffer
					// index follows.
					mCurrentBufferIndex++;
				}
			}
		}
		requestLayout();
		// Children changed places in the list, so the scroll is re-pinned to the current page's
		// new slot.
		scrollTo(mCurrentBufferIndex * getWidth(), 0);
	}
}
