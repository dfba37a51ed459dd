/*
 * Lays its children side by side, each measured to exactly the container's size, and lets the user
 * drag between them horizontally. onInterceptTouchEvent takes the gesture once the finger passes
 * the touch slop, and onTouchEvent scrolls the content with the finger. On release, the fling
 * velocity or the nearest page picks the screen that snapToScreen animates to through the
 * Scroller, which computeScroll steps each frame. mCurScreen changes as soon as a snap starts, and
 * the listener hears of every setToScreen and snapToScreen call, even when the screen stays the
 * same.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分屏容器（活动横幅）：子控件各占一屏并排摆放，左右拖动翻屏，松手后滑到最近的一屏
 */
public class WuliScrollLayout extends ViewGroup {

	/**
	 * 换屏监听器
	 */
	public static interface ViewChangedListener {
		void viewChanged(WuliScrollLayout layout, int preScreen, int newScreen);
	}

	/**
	 * 快速甩动的速度（像素/秒），超过时翻到相邻一屏
	 */
	private static final int SNAP_VELOCITY = 600;

	/**
	 * Length in milliseconds of each snap animation started by snapToScreen.
	 */
	private static final int SNAP_DURATION = 400;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	/**
	 * Index of the screen the content rests on or is animating to; onMeasure uses it to restore
	 * the scroll offset.
	 */
	private int mCurScreen = 0;

	private int mTouchSlop;
	private float mLastMotionX;
	private float mDownX;
	private boolean mDragging = false;

	private ViewChangedListener mListener;

	public WuliScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setListener(ViewChangedListener listener) {
		mListener = listener;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		// Only when no animation runs, re-align to the current screen, so a width change from 480
		// to 720 puts screen 2 at 1440 instead of leaving it at 960.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	/**
	 * 立即切到某屏（不滚动动画）
	 */
	public void setToScreen(int whichScreen) {
		// Clamp to [0, count-1]; with no children, min(whichScreen, -1) is -1 and max(0, -1) gives
		// 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mScroller.forceFinished(true);
		int pre = mCurScreen;
		mCurScreen = whichScreen;
		scrollTo(whichScreen * getWidth(), 0);
		screenChanged(pre);
	}

	/**
	 * 滚动到某屏
	 */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Distance from where the content is now: at scrollX 300 with width 480, snapping to
		// screen 1 scrolls 180.
		int delta = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
		int pre = mCurScreen;
		mCurScreen = whichScreen;
		invalidate();
		screenChanged(pre);
	}

	private void screenChanged(int preScreen) {
		if (mListener != null) {
			mListener.viewChanged(this, preScreen, mCurScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mDownX = mLastMotionX;
			// A down while a snap is still animating is taken at once, so the finger can catch the
			// moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// The slop is measured from the down point, not the last move, and vertical movement
			// never starts a drag.
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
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
			// 横向拖动时不让上层列表把手势拿走
			getParent().requestDisallowInterceptTouchEvent(true);
			// deltaX is positive when the finger moves left, which scrolls toward later screens;
			// newX stays between 0 and the last screen's offset.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxX = (getChildCount() - 1) * getWidth();
			int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A rightward fling faster than 600 px/s goes back one screen and a leftward one goes
			// forward; slower releases, or flings at either end, fall to the nearest screen.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// The tracker is obtained on the first event of a gesture and released here, so each
			// gesture starts with fresh velocity data.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	/**
	 * 滑到离当前位置最近的一屏
	 */
	private void snapToDestination() {
		int width = getWidth();
		if (width > 0) {
			// Rounds to the nearest screen: with width 480, scrollX 719 gives (719+240)/480 = 1
			// and 720 gives 2. A zero width skips the snap, avoiding division by zero.
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}
}
