/*
 * Stacks two full-size layers in a RelativeLayout and slides the front one sideways to reveal a
 * side page, leaving offsetX pixels of the center page visible. The back layer is a LinearLayout
 * that holds either the left or the right page, and the front layer is a WuliSlideImageView that
 * holds the center content. dispatchTouchEvent decides whether a gesture is a horizontal slide,
 * drags the front layer through mScroller and starts a snap animation on release. computeScroll
 * applies the scroller position each frame and, once the resting position for the transition from
 * mPreScreenIndex to mScreenIndex is reached, posts a delayed message that notifies the
 * PageChangedListener. The switchTo methods animate the same way without touch, and each animation
 * creates a new Scroller whose interpolator fits it.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.dorsarix.R;

/*
 * 支持三个页面的左右滑动切换 中间页面为默认界面 两边页面可随意切换 移动控件本身不设置任何背景 只需要在代码中设置左右阴影
 * 如何使用：
 *     1. xml文件里面声明布局
 *     2. 调用addScrolerLayoutView或addView增加两边的页面，中间默认
 */
public class WuliSlideViewGroup extends RelativeLayout {

	/**
	 * Passed to the listener as needToReload; only switchToCenterPage(boolean) sets it, and every
	 * handled message clears it.
	 */
	private boolean mNeedToReload;
	/**
	 * Set when a transition starts; the handler notifies only while it is true and then clears it,
	 * so one transition gives at most one callback.
	 */
	private boolean mChangePage;
	/**
	 * The page before the current transition; computeScroll pairs it with mScreenIndex to know
	 * which end position to wait for.
	 */
	private int mPreScreenIndex;
	private Context mContext;
	
	// 三个页面的索引
	public static final int PAGE_POSITION_LEFT = 0;
	public static final int PAGE_POSITION_CENTER = 1;
	public static final int PAGE_POSITION_RIGHT = 2;
	// 负责左右两个view的切换,阴影绘制
	private WuliSlideImageView mMoveLinLayout;
	// 用来绘制左右的view
	private LinearLayout mBottomLayout;
	// 触发界面滑动的最小速度
	private final int SNAP_VELOCITY = 600;
	// 监控滑动的速度
	private VelocityTracker mVelocityTracker;
	// 用来控制回弹的效果
	private Interpolator mOvershootInterPolator;
	// 用来计算滑的距离
	private Scroller mScroller;
	// 左右滑动的动画时间
	private final int DURINGTIME = 350;
	// 返回中间页面的动画时间
	private final int LINEAR_ANIMATION_DURATION = 300;
	// 判断触摸时候位移距离是否为系统滚动最小运行距离
	private int mTouchSlop;
	// 左右阴影
	private Bitmap mLeftShade;
	private Bitmap mRightShade;
	// 左右两边的界面
	private View mLeftScreen;
	private View mRightScreen;
	// 全屏
	private final LayoutParams FILL_FILL_LAYOUTPARAMS = new LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	// 默认跳转到的页面
	private int mDefaultScreen = 1;
	/**
	 * Updated as soon as a transition is decided, even mid-drag, so it holds the target page
	 * rather than the page fully on screen.
	 */
	private int mScreenIndex = 1;
	// 滑开后中间页面仍露出的宽度
	private int offsetX = 90;
	// 界面切换监听器
	private PageChangedListener mPageChangedListener;
	// 返回中间页面时使用的插值器
	private Interpolator mLinearInterPolator;

	/**
	 * Runs 100 ms after computeScroll sees the end position, and notifies only when the page
	 * really changed. Both flags are cleared on every message, so extra queued messages do
	 * nothing.
	 */
	private Handler pageChangedHander = new Handler() {
		public void handleMessage(Message msg) {
			if (mChangePage && mPageChangedListener != null && mPreScreenIndex != mScreenIndex) {
				mPageChangedListener.pageChanged(mPreScreenIndex, mScreenIndex, mNeedToReload);
				(mScreenIndex == PAGE_POSITION_CENTER ? (View) mMoveLinLayout : mBottomLayout).requestFocus();
			}
			mNeedToReload = false;
			mChangePage = false;
		}
	};

	/**
	 * 界面切换监听器
	 */
	public interface PageChangedListener {
		/**
		 * 页面切换完成时回调
		 * 
		 * @param prePageIndex
		 * @param curPageIndex
		 * @param needToReload
		 */
		public void pageChanged(int prePageIndex, int curPageIndex, boolean needToReload);
	}

	/**
	 * Only one listener is kept; a new call replaces the old one.
	 */
	public void setPageChandedListener(PageChangedListener pageChangedListener) {
		mPageChangedListener = pageChangedListener;
	}

	/**
	 * computeScroll may call this on several frames while the end position holds, so several
	 * messages can queue; only the first finds mChangePage set.
	 */
	private void pageChanged() {
		pageChangedHander.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * Every constructor calls init, which builds the two layers before any page can be added.
	 */
	public WuliSlideViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public WuliSlideViewGroup(Context context, int screen) {
		super(context);
		mContext = context;
		init();
	}

	public WuliSlideViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	@Override
	public void addView(View child) {
		// The one-argument addView puts the child into the moving front layer. init uses the
		// two-argument overload, so the two layers themselves become children of this view.
		mMoveLinLayout.addView(child, FILL_FILL_LAYOUTPARAMS);
	}

	/**
	 * Only stores the side pages; they are attached to the back layer when a slide or switch
	 * toward them begins.
	 */
	public void addScrolerLayoutView(View Screen1, View Screen2) {
		mLeftScreen = Screen1;
		mRightScreen = Screen2;
		mScreenIndex = 1;
	}

	private void init() {
		mScroller = new Scroller(mContext);
		mBottomLayout = new LinearLayout(mContext);
		mMoveLinLayout = new WuliSlideImageView(mContext);
		// The back layer is added first so it is drawn beneath the moving layer.
		addView(mBottomLayout, FILL_FILL_LAYOUTPARAMS);
		addView(mMoveLinLayout, FILL_FILL_LAYOUTPARAMS);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// 适配所有的屏
		DisplayMetrics ds = getContext().getApplicationContext().getResources().getDisplayMetrics();
		// The scaled slop is multiplied by density again, e.g. 16 at density 2.0 becomes 32 px.
		mTouchSlop = (int) (mTouchSlop * ds.density);
		// Tension 1.0, passed to the overshoot interpolator used for the side-page snap
		// animations.
		mOvershootInterPolator = new WuliOvershootInterpolator(1.0f);
		mLinearInterPolator = AnimationUtils.loadInterpolator(getContext(),
				android.R.anim.accelerate_interpolator);
		mLeftShade = BitmapFactory.decodeResource(getResources(), R.drawable.touying);
		mRightShade = BitmapFactory.decodeResource(getResources(), R.drawable.touying_fan);
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, the front layer follows getCurrX and postInvalidate requests
		// the next frame.
		if (mScroller.computeScrollOffset()) {
			mMoveLinLayout.scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
		// Resting positions are 0 for the center page, offsetX - width for the left page and width
		// - offsetX for the right page. With width 1080 and offsetX 90 they are -990 and 990. Only
		// an exact match schedules the callback.
		switch (mPreScreenIndex) {
		case PAGE_POSITION_LEFT:
			if (mScreenIndex == PAGE_POSITION_CENTER && mScroller.getCurrX() == 0) {
				pageChanged();
			}
			break;
		case PAGE_POSITION_CENTER:
			if (mScreenIndex == PAGE_POSITION_LEFT) {
				if (mScroller.getCurrX() == (offsetX - getWidth())) {
					pageChanged();
				}
			} else if (mScreenIndex == PAGE_POSITION_RIGHT) {
				if (mScroller.getCurrX() == (getWidth() - offsetX)) {
					pageChanged();
				}
			}
			break;
		case PAGE_POSITION_RIGHT:
			if (mScreenIndex == PAGE_POSITION_CENTER && mScroller.getCurrX() == 0) {
				pageChanged();
			}
			break;
		}
		switch (mScreenIndex) {
		case PAGE_POSITION_CENTER:
			// Within 5 px of 0 on the center page, both shades are cleared.
			int currX = Math.abs(mScroller.getCurrX());
			if (currX < 5) {
				mMoveLinLayout.setLeftShade(null);
				mMoveLinLayout.setRightShade(null);
			}
			break;
		}
	}

	/**
	 * lastX/lastY give the per-move delta, downX/downY the total travel since the press.
	 * isSlidingx/isSlidingy lock the gesture direction until ACTION_UP.
	 */
	private float lastX;
	private float lastY;
	private float downX;
	private float downY;
	private boolean isSlidingx;
	private boolean isSlidingy;

	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = false;
		int action = event.getAction();
		// The tracker is obtained lazily and recycled on ACTION_UP.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (mScreenIndex == PAGE_POSITION_CENTER) {
				mMoveLinLayout.setLeftShade(null);
				mMoveLinLayout.setRightShade(null);
			}
			lastX = event.getX();
			downX = lastX;
			lastY = event.getY();
			downY = lastY;
			break;
		case MotionEvent.ACTION_MOVE:
			final VelocityTracker velocityTracker = mVelocityTracker;
			// A unit of 1000 gives velocities in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			int velocityY = (int) velocityTracker.getYVelocity();
			float x = event.getX();
			float y = event.getY();
			// dx is positive when the finger moves left, which pushes the front layer toward
			// larger scroll X.
			float dx = lastX - x;
			// With a left page set, moves on the center page skip the slide logic and go to the
			// children; without one, moves on the left page are skipped.
			if (mLeftScreen == null) {
				if (mScreenIndex == PAGE_POSITION_LEFT) {
					break;
				}
			} else {
				if (mScreenIndex == PAGE_POSITION_CENTER) {
					break;
				}
			}
			// Direction is decided once per gesture. Horizontal needs |vx| > |vy|, travel beyond
			// the slop and more than 300 px/s; on a side page only a move back toward the center
			// starts the slide. mPreScreenIndex is recorded even if no slide starts.
			if (!isSlidingx && !isSlidingy) {
				float distancex = Math.abs(downX - x);
				float distancey = Math.abs(downY - y);
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					if (distancex > mTouchSlop && Math.abs(velocityX) > 300) {
						switch (mScreenIndex) {
						case PAGE_POSITION_LEFT:
							if (dx > 0) {
								isSlidingx = true;
							}
							break;
						case PAGE_POSITION_CENTER:
							isSlidingx = true;
							break;
						case PAGE_POSITION_RIGHT:
							if (dx < 0) {
								isSlidingx = true;
							}
							break;

						}
						mPreScreenIndex = mScreenIndex;
					}
				} else {
					// A vertical lock keeps this gesture from ever becoming a slide, so it keeps
					// going to the children.
					if (distancey > mTouchSlop) {
						isSlidingy = true;
					}
				}
			}
			// On a side page, moves over the visible strip of the center page are consumed, e.g. x
			// > 990 on the left page when the width is 1080.
			if (mScreenIndex == PAGE_POSITION_LEFT) {
				if (x > getWidth() - offsetX) {
					ret = true;
				} else {
					ret = false;
				}
			} else if (mScreenIndex == PAGE_POSITION_RIGHT) {
				if (x < offsetX) {
					ret = true;
				} else {
					ret = false;
				}
			}
			if (isSlidingx) {
				ret = true;
				switch (mScreenIndex) {
				case PAGE_POSITION_LEFT:
					// The drag is clamped to [offsetX - width, 0]. Reaching 0 turns the drag into
					// a return to the center page, which stays at 0.
					float newSX = dx + mScroller.getCurrX();
					if (newSX < offsetX - getWidth()) {
						newSX = offsetX - getWidth();
					}
					if (newSX > 0) {
						newSX = 0;
						mScreenIndex = PAGE_POSITION_CENTER;
					}
					// setFinalX marks the scroller unfinished, so the next computeScroll moves the
					// layer to this value.
					mScroller.setFinalX((int) newSX);
					break;
				case PAGE_POSITION_CENTER:
					// From the center page, the drag direction picks the side page to attach
					// below. The layer moves only on later events, handled by the LEFT/RIGHT
					// branches.
					if (dx > 0 && mRightScreen != null) {
						mScreenIndex = PAGE_POSITION_RIGHT;
						if (mBottomLayout.getChildCount() > 0)
							mBottomLayout.removeAllViews();
						mBottomLayout.addView(mRightScreen, FILL_FILL_LAYOUTPARAMS);
						mMoveLinLayout.setLeftShade(null);
						mMoveLinLayout.setRightShade(mRightShade);
						mScroller = new Scroller(getContext(), mOvershootInterPolator);
					} else if (dx < 0 && mLeftScreen != null) {
						mScreenIndex = PAGE_POSITION_LEFT;
						if (mBottomLayout.getChildCount() > 0)
							mBottomLayout.removeAllViews();
						mBottomLayout.addView(mLeftScreen, FILL_FILL_LAYOUTPARAMS);
						mMoveLinLayout.setRightShade(null);
						mMoveLinLayout.setLeftShade(mLeftShade);
						mScroller = new Scroller(getContext(), mOvershootInterPolator);
					}
					break;
				case PAGE_POSITION_RIGHT:
					float newX = dx + mScroller.getCurrX();
					if (newX > getWidth() - offsetX) {
						newX = getWidth() - offsetX;
					}
					if (newX < 0) {
						newX = 0;
						mScreenIndex = PAGE_POSITION_CENTER;
					}
					mScroller.setFinalX((int) newX);
					break;
				}
				postInvalidate();
				// ret is true, so this event is not passed on to the children here.
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker1 = mVelocityTracker;
			velocityTracker1.computeCurrentVelocity(1000);
			// 负值朝左，正值朝右
			int velocityX1 = (int) velocityTracker1.getXVelocity();
			// 页面归位
			if (isSlidingx) {
				ret = true;
				switch (mScreenIndex) {
				case PAGE_POSITION_LEFT:
					// Anything below +600 px/s, including any leftward fling, returns to the
					// center page. Example with width 1080 and currX -500: the return scrolls by
					// +500 to 0, and staying scrolls by -490 to -990.
					if (velocityX1 < SNAP_VELOCITY) {
						mScreenIndex = PAGE_POSITION_CENTER;
						mScroller.startScroll(mScroller.getCurrX(), 0,
								Math.abs(mScroller.getCurrX()), 0, DURINGTIME);
					} else {
						mScroller.startScroll(mScroller.getCurrX(), 0, offsetX - getWidth()
								- mScroller.getCurrX(), 0, DURINGTIME);
					}
					break;
				case PAGE_POSITION_CENTER:
					// A slide that ends back on the center page empties the back layer.
					if (mBottomLayout.getChildCount() > 0)
						mBottomLayout.removeAllViews();
					break;
				case PAGE_POSITION_RIGHT:
					int currX = mScroller.getCurrX();
					// Only a leftward fling faster than 600 px/s keeps the right page; otherwise
					// the scroll runs by -currX back to 0.
					if (velocityX1 < -SNAP_VELOCITY) {
						mScroller.startScroll(mScroller.getCurrX(), 0, getWidth() - offsetX
								- Math.abs(mScroller.getCurrX()), 0, DURINGTIME);
					} else {
						mScreenIndex = PAGE_POSITION_CENTER;
						mScroller.startScroll(mScroller.getCurrX(), 0, -currX, 0, DURINGTIME);
					}
					break;
				}
				// Lets computeScroll's end-position check issue the callback.
				mChangePage = true;
			} else if (!isSlidingy && Math.abs(event.getX() - downX) < mTouchSlop) {
				if (mScreenIndex == PAGE_POSITION_LEFT && event.getX() > getWidth() - offsetX) {
					ret = true;
					switchToCenterPage(PAGE_POSITION_LEFT);
				} else if (mScreenIndex == PAGE_POSITION_RIGHT && event.getX() < offsetX) {
					ret = true;
					switchToCenterPage(PAGE_POSITION_RIGHT);
				}
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			isSlidingx = false;
			isSlidingy = false;
			postInvalidate();
			break;
		}
		// Unconsumed events follow the normal dispatch to the children.
		if (!ret) {
			ret = super.dispatchTouchEvent(event);
		}
		return ret;
	}

	/**
	 * Only a move from the center page animates a side page. Any other request just updates the
	 * index, and mChangePage is set only if the index differs.
	 */
	public void setCurrentPage(int pageIndex) {
		mPreScreenIndex = mScreenIndex;
		switch (pageIndex) {
		case PAGE_POSITION_LEFT:
			if (mScreenIndex == PAGE_POSITION_CENTER) {
				switchToLeftPage();
			}
			break;
		case PAGE_POSITION_CENTER:
			if (mScreenIndex == PAGE_POSITION_LEFT) {
				mMoveLinLayout.setRightShade(null);
				mMoveLinLayout.setLeftShade(mLeftShade);
				// Moves the front layer to 0 on the next computeScroll with the current scroller;
				// no new animation is created.
				mScroller.setFinalX(0);
			} else if (mScreenIndex == PAGE_POSITION_RIGHT) {
				mMoveLinLayout.setLeftShade(null);
				mMoveLinLayout.setRightShade(mRightShade);
				mScroller.setFinalX(0);
			}
			break;
		case PAGE_POSITION_RIGHT:
			if (mScreenIndex == PAGE_POSITION_CENTER) {
				switchToRightPage();
			}
			break;
		}
		mScreenIndex = pageIndex;
		mChangePage = (mPreScreenIndex != mScreenIndex);
	}

	/**
	 * 设置当前显示页面
	 * 
	 * @param defaultScreen
	 *            默认页
	 * @param screen
	 *            显示页
	 */
	public void setCurrentPage(int defaultScreen, int screen) {
		// Rebuilds only the back layer and never scrolls. A left default always attaches the left
		// page, while a right default attaches the right page only when screen is also right.
		mDefaultScreen = defaultScreen;
		mScreenIndex = screen;
		if (mBottomLayout.getChildCount() > 0) {
			mBottomLayout.removeAllViews();
		}
		if (mDefaultScreen == PAGE_POSITION_LEFT) {
			mBottomLayout.addView(mLeftScreen, FILL_FILL_LAYOUTPARAMS);
		} else if (mDefaultScreen == PAGE_POSITION_RIGHT) {
			if (mScreenIndex == PAGE_POSITION_RIGHT) {
				mBottomLayout.addView(mRightScreen, FILL_FILL_LAYOUTPARAMS);
			}
		}
	}

	/**
	 * A side page is attached right away only if it is the page showing now; otherwise it is
	 * stored until a slide reaches it.
	 */
	public void addView(int index, ViewGroup view) {
		if (index == PAGE_POSITION_LEFT) {
			mLeftScreen = view;
			if (mScreenIndex == PAGE_POSITION_LEFT) {
				mBottomLayout.addView(mLeftScreen, FILL_FILL_LAYOUTPARAMS);
			}
		} else if (index == PAGE_POSITION_CENTER) {
			mMoveLinLayout.addView(view, FILL_FILL_LAYOUTPARAMS);
		} else if (index == PAGE_POSITION_RIGHT) {
			mRightScreen = view;
			if (mScreenIndex == PAGE_POSITION_RIGHT) {
				mBottomLayout.addView(mRightScreen, FILL_FILL_LAYOUTPARAMS);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 移除指定界面
	 * 
	 * @param index
	 *            需要移除的界面
	 */
	public void removeView(int index) {
		// A side page is detached from the back layer only if it is showing, but its reference is
		// always dropped, so later slides toward it do nothing.
		switch (index) {
		case PAGE_POSITION_LEFT:
			if (mScreenIndex == PAGE_POSITION_LEFT) {
				mBottomLayout.removeView(mLeftScreen);
			}
			mLeftScreen = null;
			break;
		case PAGE_POSITION_CENTER:
			mMoveLinLayout.removeAllViews();
			break;
		case PAGE_POSITION_RIGHT:
			if (mScreenIndex == PAGE_POSITION_RIGHT) {
				mBottomLayout.removeView(mRightScreen);
			}
			mRightScreen = null;
			break;
		}
	}

	/**
	 * 移除所有界面
	 */
	public void removeAllViews() {
		// Empties both layers but keeps them as children and keeps the stored side-page
		// references.
		if (mBottomLayout.getChildCount() > 0) {
			mBottomLayout.removeAllViews();
		}
		if (mMoveLinLayout.getChildCount() > 0) {
			mMoveLinLayout.removeAllViews();
		}
	}

	/**
	 * Assumes the front layer is at 0. With width 1080 it animates from 0 by -990 in 350 ms with
	 * overshoot.
	 */
	public void switchToLeftPage() {
		mPreScreenIndex = mScreenIndex;
		mScreenIndex = PAGE_POSITION_LEFT;
		mChangePage = true;
		if (mBottomLayout.getChildCount() > 0) {
			mBottomLayout.removeAllViews();
		}
		mBottomLayout.addView(mLeftScreen, FILL_FILL_LAYOUTPARAMS);
		mMoveLinLayout.setRightShade(null);
		mMoveLinLayout.setLeftShade(mLeftShade);
		mScroller = new Scroller(getContext(), mOvershootInterPolator);
		mScroller.startScroll(0, 0, offsetX - getWidth(), 0, DURINGTIME);
		postInvalidate();
	}

	/**
	 * Mirror of switchToLeftPage, running from 0 to width - offsetX.
	 */
	public void switchToRightPage() {
		mPreScreenIndex = mScreenIndex;
		mScreenIndex = PAGE_POSITION_RIGHT;
		mChangePage = true;
		if (mBottomLayout.getChildCount() > 0) {
			mBottomLayout.removeAllViews();
		}
		mMoveLinLayout.setLeftShade(null);
		mMoveLinLayout.setRightShade(mRightShade);
		mBottomLayout.addView(mRightScreen, FILL_FILL_LAYOUTPARAMS);
		mScroller = new Scroller(getContext(), mOvershootInterPolator);
		mScroller.startScroll(0, 0, (getWidth() - offsetX), 0, DURINGTIME);
		postInvalidate();
	}

	/**
	 * Sets mNeedToReload from needtoreload so the next callback reports it. On the center page nothing
	 * animates and the flag waits for a later message.
	 */
	public void switchToCenterPage(boolean needtoreload) {
		mNeedToReload = needtoreload;
		if (mScreenIndex == PAGE_POSITION_LEFT) {
			switchToCenterPage(PAGE_POSITION_LEFT);
		} else if (mScreenIndex == PAGE_POSITION_RIGHT) {
			switchToCenterPage(PAGE_POSITION_RIGHT);
		}
	}

	/**
	 * Runs from the side page's resting position to 0 with an accelerate interpolator over 300 ms;
	 * any index other than left is treated as the right page.
	 */
	public void switchToCenterPage(int fromIndex) {
		mPreScreenIndex = mScreenIndex;
		mScreenIndex = PAGE_POSITION_CENTER;
		mChangePage = true;
		mScroller = new Scroller(getContext(), mLinearInterPolator);
		if (fromIndex == PAGE_POSITION_LEFT) {
			mMoveLinLayout.setRightShade(null);
			mMoveLinLayout.setLeftShade(mLeftShade);
			mScroller.startScroll(offsetX - getWidth(), 0, getWidth() - offsetX, 0,
					LINEAR_ANIMATION_DURATION);
		} else {
			mMoveLinLayout.setLeftShade(null);
			mMoveLinLayout.setRightShade(mRightShade);
			mScroller.startScroll((getWidth() - offsetX), 0, offsetX - getWidth(), 0,
					LINEAR_ANIMATION_DURATION);
		}
		postInvalidate();
	}

	public int getCurrentPage() {
		// During a drag this is the target page, which can differ from what is fully on screen.
		return mScreenIndex;
	}

	/**
	 * 带回弹效果的插值器
	 */
	public class WuliOvershootInterpolator extends OvershootInterpolator {

		public WuliOvershootInterpolator() {
			super();
		}

		public WuliOvershootInterpolator(float tension) {
			super(tension);
		}

		/**
		 * Returns the parent value unchanged, so it behaves exactly as an OvershootInterpolator
		 * with the tension it was given.
		 */
		public float getInterpolation(float t) {
			float ret = super.getInterpolation(t);
			return ret;
		}
	}
}
