/*
 * A list with an optional cover header that stretches when the user drags down while the list is
 * scrolled to the top. dispatchTouchEvent follows each gesture: at the top, downward movement is
 * added to the CoverView height and the event is turned into a cancel for the list, and lifting
 * the finger resets the cover. layoutChildren reports the last visible child to a listener after
 * every layout. Pulling is active only once setCoverHeader has set a header.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public class PullToRefreshListView extends WuliListView {
	private static final String TAG = "PullToRefreshListView";

	private boolean pulling = false;

	private int mLastMotionY;
	private boolean mTouchDown = false;

	private View mCoverHeader;
	private CoverView mCoverView;

	private int mTouchSlop;

	private boolean mVerticalScrollBarEnabled;

	private int mLastHeight;

	private boolean mPullToRefreshEnabled = true;
	
	protected _AnoHotPullToRefreshListView.ScrollIDLELListener mScrollIDLEListener;

	private OnLastItemVisibleListener mOnLastItemVisibleListener;

	/**
	 * An empty adapter reports no children. This keeps the top-of-list test in dispatchTouchEvent
	 * false and makes layoutChildren pass a null item.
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
		// The scroll bar starts hidden, and the field records that state.
		setVerticalScrollBarEnabled(false);
		this.mVerticalScrollBarEnabled = isVerticalScrollBarEnabled();
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Replaces any earlier header. view is the row added to the list, and coverView is the view
	 * whose height is changed while pulling.
	 */
	public final void setCoverHeader(View view, CoverView coverView) {
		if (mCoverHeader != null) {
			removeHeaderView(mCoverHeader);
		}

		mCoverHeader = view;
		mCoverView = coverView;

		if (mCoverHeader != null) {
			addHeaderView(mCoverHeader);
		}
	}

	/**
	 * The requested state is always recorded, but it is passed to the list only while there is no
	 * cover header.
	 */
	@Override
	public void setVerticalScrollBarEnabled(boolean enabled) {
		mVerticalScrollBarEnabled = enabled;
		if (mCoverHeader == null) {
			super.setVerticalScrollBarEnabled(enabled);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mPullToRefreshEnabled || mCoverHeader == null) {
			return super.dispatchTouchEvent(ev);
		}

		boolean result = false;

		final int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchDown = true;
			mLastMotionY = y;
			pulling = false;
			mLastHeight = mCoverView.getHeight();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchDown = false;
			if (pulling) {
				mCoverView.reset();
			}
			break;

		case MotionEvent.ACTION_MOVE:

			// A move that arrives without an earlier down takes its start point from the first
			// historical sample, so the first delta is not measured from a stale position.
			if (!mTouchDown) {
				int history = ev.getHistorySize();
				if (history > 0) {
					mLastMotionY = (int) ev.getHistoricalY(0);
				} else {
					mLastMotionY = y;
				}
				mTouchDown = true;
			}
			
			if(mScrollIDLEListener != null){
				if(y>mLastMotionY){
					mScrollIDLEListener.setIsUp(true);
				} else {
					mScrollIDLEListener.setIsUp(false);
				}	
			}

			int firstVisibleItem = getFirstVisiblePosition();
			boolean isScrollOnTop = (getChildCount() > 0 && firstVisibleItem == 0 && getChildAt(0)
					.getTop() == 0);

			// Before pulling starts, moves smaller than mTouchSlop return early, and mLastMotionY
			// keeps the down position. Example with a slop of 8 and a touch at 100: a move to 105
			// is swallowed, and a move to 110 gives a delta of 10, starts pulling and adds 10 to
			// the cover height.
			if (isScrollOnTop) {
				if (!pulling) {
					// Movement below the touch slop is swallowed without dispatching
					if (Math.abs(y - mLastMotionY) < mTouchSlop) {
						return result;
					}
				}
				if (y - mLastMotionY > 0 || pulling) {
					int steph = y - mLastMotionY;
					if (steph > 0 && !pulling) {
						pulling = true;
					}
					// Once pulling, the new height is the current height plus the delta, so
					// dragging back up shrinks the cover. It is clamped at 0 when the upward drag
					// exceeds the height.
					if (pulling) {
						steph = steph + mCoverView.getHeight();
						if (steph < 0) {
							steph = 0;
							mLastMotionY = y;
							if (mLastMotionY < 0) {
								mLastMotionY = 0;
							}
						}
						mCoverView.setHeight(steph);
					}
					// Turning the move into a cancel keeps the list from scrolling or pressing
					// items while the cover stretches.
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
			}

			mLastMotionY = y;
			break;
		}

		result = super.dispatchTouchEvent(ev);

		// A down or move that no child handled is still reported as handled, so later events of
		// the gesture keep coming here.
		if (!result && (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE)) {
			return true;
		} else {
			return result;
		}
	}

	public interface OnLastItemVisibleListener {
		public void onLastItemVisible(AbsListView view, View listItem);
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener onLastItemVisibleListener) {
		mOnLastItemVisibleListener = onLastItemVisibleListener;
	}

	/**
	 * Scans from the last child backwards for the first visible one. When there are no children,
	 * or none is visible, the listener gets null.
	 */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (mOnLastItemVisibleListener != null) {
			View lastItem = null;

			int count = getChildCount();

			if (count > 0) {
				for (int i = count - 1; i >= 0; i--) {
					View v = getChildAt(i);

					if (v.getVisibility() == View.VISIBLE) {
						lastItem = v;
						break;
					}
				}
			}

			mOnLastItemVisibleListener.onLastItemVisible(this, lastItem);
		}
	}
}
