/*
 * Turns a ListView into a pull-to-refresh list. It watches every touch in dispatchTouchEvent. When
 * the list rests on its first row with drag-down enabled, or shows its last data row while more
 * data is flagged, it attaches an inflated refresh bar and stretches its padding as the finger
 * moves. One shared mRefreshState steps from TAP_TO_REFRESH to PULL_TO_REFRESH, and to
 * RELEASE_TO_REFRESH once the padding reaches 70. Lifting the finger in that last state sets
 * REFRESHING and calls the OnRefreshListener. onScroll supplies the first and last row numbers
 * these checks rely on. The caller ends a refresh with onRefreshComplete or hideHeader.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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

public class _AnoHotPullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = "PullToRefreshListView";
    /**
     * Values of mRefreshState. Both refresh bars share this one state, so the top and bottom bars
     * are never tracked separately.
     */
    private static final int TAP_TO_REFRESH = 1;
    private static final int PULL_TO_REFRESH = 2;
    private static final int RELEASE_TO_REFRESH = 3;
    private static final int REFRESHING = 4;

    /**
     * Resetting either bar through resetHeader or resetBottom puts this back to TAP_TO_REFRESH. A
     * finger lift in any state other than RELEASE_TO_REFRESH does the same.
     */
    private int mRefreshState;

    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;
    private ImageView mHeadRefreshViewImage;
    private ProgressBar mHeadRefreshViewProgress;
    private TextView mHeadRefreshViewText;
    private ImageView mBottomRefreshViewImage;
    private ProgressBar mBottomRefreshViewProgress;
    private TextView mBottomRefreshViewText;
    /**
     * Both values are read from the bottom bar. They serve as the resting padding for the header's
     * top edge as well as the footer's bottom edge, and as the lower clamp in applyPadding.
     */
    private int mRefreshOriginalTopPadding;
    private int mRefreshOriginalBottomPadding;
    private float mTopPaddingRemainder;
    private float mBottomPaddingRemainder;
    /**
     * Y of the previous handled event. Move deltas are measured from it, and it is rebased at the
     * end of every move that runs to the end of the switch.
     */
    private int mLastMotionY;

    protected boolean mEventCancelled;
    /**
     * True while the ListHeaderView set with setHeader is being resized. While it is true, touch
     * events are not passed on to the ListView.
     */
    private boolean pulling = false;
    private int mLastHeight;

    private LayoutInflater mInflater;
    private RelativeLayout mHeadRefreshView;
    private RelativeLayout mBottomRefreshView;

    private TextView mRefreshViewLastUpdated;

    private ListHeaderView mHeaderView;
    private View mLastItemFooterView;
    private OnRefreshListener mOnRefreshListener;
    private OnScrollListener mOnScrollListener;

    /**
     * Set by onScroll and onScrollStateChanged; the dispatch logic compares mFirstItem and
     * mLastItem to decide which bar a drag belongs to.
     */
    private int mCurrentScrollState;
    private boolean mTouchDown = false;
    private boolean mDragDownToRefresh;
    private boolean mHasMore;
    /**
     * SHOW_HEADER or SHOW_FOOTER for the bar the current drag is driving; it is cleared to 0 on
     * every finger lift.
     */
    private int mCurShowType;
    private int mFirstItem;
    private int mLastItem;
    /**
     * Platform distance in pixels a finger must travel before a move counts as a drag.
     */
    private int mTouchSlop;
    private ScrollIDLELListener mScrollIDLEListener;

    private static final int SHOW_HEADER = 1;
    private static final int SHOW_FOOTER = 2;

    public _AnoHotPullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public _AnoHotPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public _AnoHotPullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Load all of the animations we need in code rather than through XML
        mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Linear 250 ms half turns. fillAfter keeps the arrow in its turned pose until
        // clearAnimation is called.
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);
        mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against this list for layout params but not attached. The bar is added as a
        // header only when a downward drag begins.
        mHeadRefreshView = (RelativeLayout) mInflater.inflate(R.layout.pull_to_refresh_header, this, false);
        mHeadRefreshViewText = (TextView) mHeadRefreshView.findViewById(R.id.head_pull_to_refresh_text);
        mHeadRefreshViewImage = (ImageView) mHeadRefreshView.findViewById(R.id.head_pull_to_refresh_image);
        mHeadRefreshViewProgress = (ProgressBar) mHeadRefreshView.findViewById(R.id.head_pull_to_refresh_progress);
        mBottomRefreshView = (RelativeLayout) mInflater.inflate(R.layout.pull_to_refresh_bottom, this, false);
        mBottomRefreshViewText = (TextView) mBottomRefreshView.findViewById(R.id.pull_to_refresh_text);
        mBottomRefreshViewImage = (ImageView) mBottomRefreshView.findViewById(R.id.pull_to_refresh_image);
        mBottomRefreshViewProgress = (ProgressBar) mBottomRefreshView.findViewById(R.id.pull_to_refresh_progress);
        mRefreshViewLastUpdated = (TextView) mBottomRefreshView.findViewById(R.id.pull_to_refresh_updated_at);

        mBottomRefreshViewImage.setMinimumHeight(50);
        mRefreshOriginalTopPadding = mBottomRefreshView.getPaddingTop();
        mRefreshOriginalBottomPadding = mBottomRefreshView.getPaddingBottom();
        mRefreshState = TAP_TO_REFRESH;
        // The list's own setOnScrollListener is overridden to store an outside listener, so the
        // super call is the only way to register this class for scroll callbacks.
        super.setOnScrollListener(this);
        // Measured up front so the bars have a size before they are ever attached.
        measureView(mBottomRefreshView);
        measureView(mHeadRefreshView);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Replaces any previous ListHeaderView. Passing null removes the current one, and hasHead then
     * reports false.
     */
    public final void setHeader(ListHeaderView header) {
        if (mHeaderView != null) {
            removeHeaderView(mHeaderView);
        }
        mHeaderView = header;
        if (mHeaderView != null) {
            addHeaderView(mHeaderView);
        }
    }

    /**
     * Removes the bottom refresh bar and any earlier footer before adding the new one. While this
     * footer is present, getFooterViewsCount is above zero, so the move logic never attaches the
     * bottom bar.
     */
    public final void setFooter(View Footer) {
        if (mBottomRefreshView != null) {
            removeFooterView(mBottomRefreshView);
        }
        if (mLastItemFooterView != null) {
            removeFooterView(mLastItemFooterView);
        }
        mLastItemFooterView = Footer;
        addFooterView(mLastItemFooterView);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A temporary footer is added while the adapter is set when the list
        // has no header or footer views, and removed again afterwards.
        View footer = new View(getContext());
        // With at least one header or footer present during super.setAdapter, the list wraps the
        // adapter in a HeaderViewListAdapter. On older platform versions, the header and footer
        // bars added later during drags need that wrapper.
        if (getHeaderViewsCount() == 0 && getFooterViewsCount() == 0) {
            addFooterView(footer);
        }
        super.setAdapter(adapter);
        removeFooterView(footer);
        System.out.println(getFirstVisiblePosition() + "    " + getLastVisiblePosition());
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stored. It receives onScrollStateChanged and onScroll through forwarding.
        mOnScrollListener = l;
    }

    /**
     * Sets the listener that will be notified when the list should be
     * refreshed.
     * 
     * @param onRefreshListener The listener to receive refresh notifications.
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void setLastUpdated(CharSequence lastUpdated) {
        // A null value hides the timestamp row entirely rather than showing empty text.
        if (lastUpdated != null) {
            mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
            mRefreshViewLastUpdated.setText(lastUpdated);
        } else {
            mRefreshViewLastUpdated.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites the given event in place, so any handler that sees it afterwards sees
     * ACTION_CANCEL. The flag is cleared again on the next ACTION_DOWN.
     */
    public void cancelEvent(MotionEvent event) {
        mEventCancelled = true;
        event.setAction(MotionEvent.ACTION_CANCEL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int y = (int) event.getY();
        switch (event.getAction()) {
            // A new gesture records its start Y and stops any header resize left over from a
            // previous gesture.
            case MotionEvent.ACTION_DOWN:
                mTouchDown = true;
                mLastMotionY = y;
                if (hasHead()) {
                    pulling = false;
                    mLastHeight = mHeaderView.getHeight();
                }
                mEventCancelled = false;
                break;
            case MotionEvent.ACTION_UP:
                if (!isVerticalScrollBarEnabled()) {
                    setVerticalScrollBarEnabled(true);
                }
                mTouchDown = false;
                // If the finger lifts while the ListHeaderView was being resized, that header is
                // reset and no refresh starts.
                if (hasHead() && pulling) {
                    mHeaderView.reset();
                } else {
                    if (mRefreshState == RELEASE_TO_REFRESH) {
                        // The last data row is on screen when mLastItem equals the row count minus
                        // header and footer views. For example, 20 data rows plus one header:
                        // getCount is 21, and onScroll with first 13 and 8 visible gives mLastItem
                        // 13 + 8 - 1 = 20, which matches 21 - 1 - 0.
                        if (mCurShowType == SHOW_FOOTER
                                && mLastItem == getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
                            // 底部的刷新图标
                            mBottomRefreshView.setPadding(mBottomRefreshView.getPaddingLeft(), mBottomRefreshView
                                    .getPaddingTop(), mBottomRefreshView.getPaddingRight(), mRefreshOriginalBottomPadding);
                            mBottomRefreshViewImage.setVisibility(View.GONE);
                            // Clear the full rotation animation
                            mBottomRefreshViewImage.clearAnimation();
                            // Show the progress spinner
                            mBottomRefreshViewProgress.setVisibility(View.VISIBLE);
                            mBottomRefreshViewText.setText("加载中...");
                            mRefreshState = REFRESHING;
                            // Releasing the bottom bar reports isUp as true.
                            onRefresh(true);
                        } else if (mDragDownToRefresh && mFirstItem == 0) {
                            // 顶部的刷新图标
                            mHeadRefreshView.setPadding(mHeadRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
                                    mHeadRefreshView.getPaddingRight(), mHeadRefreshView.getPaddingBottom());
                            mHeadRefreshViewImage.setVisibility(View.GONE);
                            // Clear the full rotation animation
                            mHeadRefreshViewImage.clearAnimation();
                            // Show the progress spinner
                            mHeadRefreshViewProgress.setVisibility(View.VISIBLE);
                            mHeadRefreshViewText.setText("加载中...");
                            mRefreshState = REFRESHING;
                            onRefresh(false);
                        }
                    } else {
                        // This also runs while REFRESHING, so a later tap drops the state back to
                        // TAP_TO_REFRESH before the refresh completes.
                        mRefreshState = TAP_TO_REFRESH;
                    }
                }
                mCurShowType = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no recorded down seeds the start Y from the oldest historical
                // sample, so the first delta is not lost.
                if (!mTouchDown) {
                    if (event.getHistorySize() > 0) {
                        mLastMotionY = (int) event.getHistoricalY(0);
                    } else {
                        mLastMotionY = y;
                    }
                    mTouchDown = true;
                }
                if (mScrollIDLEListener != null) {
                    // setIsUp(true) is passed when y grew, meaning the finger moved down the
                    // screen.
                    if (y > mLastMotionY) {
                        mScrollIDLEListener.setIsUp(true);
                    } else {
                        mScrollIDLEListener.setIsUp(false);
                    }
                }
                // The list has a header and its first item is at the top of
                // the list.
                int firstVisiblePostion = getFirstVisiblePosition();
                if (hasHead() && getChildCount() > 0 && firstVisiblePostion == 0
                        && getChildAt(0).getTop() == 0) {// 如果检测到显示在顶部项，则代表用户下滑,需要显示下拉刷新图标
                    // Jitter within the touch slop is swallowed before pulling starts. Returning
                    // here skips the rebase at the end of the switch, so the slop is measured from
                    // the down point and accumulates across small moves.
                    if (!pulling && Math.abs(y - mLastMotionY) < mTouchSlop) {
                        return false;
                    }
                    if (!pulling) {
                        // A header that already has height is resized no matter which way the
                        // finger moves.
                        pulling = mHeaderView.getHeight() > 0 ? true : false;
                    }
                    if (y - mLastMotionY > 0 || pulling) {
                        int height = y - mLastMotionY;
                        if (height > 0 && !pulling) {
                            pulling = true;
                        }
                        if (pulling) {
                            // The new height is the current height plus the move delta. For
                            // example, a 40 px header and a 60 px upward move give -20. That is
                            // clamped to 0, ends the pull, snaps to row 0 and rebases the start Y.
                            height += mHeaderView.getHeight();
                            if (height < 0) {// cancel
                                height = 0;
                                pulling = false;
                                setSelection(0);
                                mLastMotionY = y;
                                if (mLastMotionY < 0)
                                    mLastMotionY = 0;
                            }
                            mHeaderView.setHeight(height);
                        }
                    }
                } else {
                    // Bars react only while no refresh is in progress.
                    if (mRefreshState != REFRESHING) {
                        if (mFirstItem == 0) {
                            if (mDragDownToRefresh) {
                                mCurShowType = SHOW_HEADER;
                                if (getHeaderViewsCount() == 0) {
                                    // The top bar is attached only after a downward move beyond
                                    // the slop. Breaking out skips the rebase, so the distance
                                    // keeps adding up from the last rebased point.
                                    if (y < mLastMotionY || Math.abs(y - mLastMotionY) < mTouchSlop)
                                        break;
                                    // Resetting first makes the fresh bar start from
                                    // TAP_TO_REFRESH with its resting padding and hidden arrow.
                                    resetHeader();
                                    addHeaderView(mHeadRefreshView);
                                }
                                mCurShowType = SHOW_HEADER;
                                // The first move shows the arrow and enters PULL_TO_REFRESH. Top
                                // padding of 70 or more flips the arrow and arms release, and
                                // dropping below 70 flips it back.
                                if (mRefreshState == TAP_TO_REFRESH) {
                                    mHeadRefreshViewImage.setVisibility(View.VISIBLE);
                                    mHeadRefreshViewText.setText("下拉查看更多");
                                    // Ensure that the image is displayed
                                    mHeadRefreshViewImage.clearAnimation();
                                    mRefreshState = PULL_TO_REFRESH;
                                } else if (mRefreshState == PULL_TO_REFRESH) {
                                    int pTop = mHeadRefreshView.getPaddingTop();
                                    if (pTop >= 70) {
                                        mHeadRefreshViewImage.clearAnimation();
                                        mHeadRefreshViewImage.startAnimation(mFlipAnimation);
                                        mHeadRefreshViewText.setText("松开立即请求");
                                        mRefreshState = RELEASE_TO_REFRESH;
                                    }
                                } else if (mRefreshState == RELEASE_TO_REFRESH) {
                                    int pTop = mHeadRefreshView.getPaddingTop();
                                    if (pTop < 70) {
                                        mHeadRefreshViewText.setText("下拉查看更多");
                                        mHeadRefreshViewImage.clearAnimation();
                                        mHeadRefreshViewImage.startAnimation(mReverseFlipAnimation);
                                        mRefreshState = PULL_TO_REFRESH;
                                    }
                                }

                                // Both branches pass the same raw delta. applyPadding decides the
                                // direction from its sign.
                                if (y < mLastMotionY) {
                                    applyPadding(y - mLastMotionY, true);
                                } else {
                                    applyPadding(y - mLastMotionY, false);
                                }
                            }
                        } else if (mLastItem == getCount() - getFooterViewsCount() - getHeaderViewsCount()
                                && mHasMore) {
                            // If this gesture had been driving the top bar, the shared state is
                            // reset before the bottom bar takes over.
                            if (mCurShowType == SHOW_HEADER) {
                                resetBottom();
                            }
                            mCurShowType = SHOW_FOOTER;
                            if (getFooterViewsCount() == 0) {
                                addFooterView(mBottomRefreshView);
                            }
                            if (mRefreshState == TAP_TO_REFRESH) {
                                mBottomRefreshViewImage.setVisibility(View.VISIBLE);
                                mBottomRefreshViewProgress.setVisibility(View.GONE);
                                mBottomRefreshViewText.setText("上拉查看更多");
                                // Ensure that the image is displayed
                                mBottomRefreshViewImage.clearAnimation();
                                mRefreshState = PULL_TO_REFRESH;
                            } else if (mRefreshState == PULL_TO_REFRESH) {
                                int pBottom = mBottomRefreshView.getPaddingBottom();
                                // The bottom arrow uses the reverse flip to arm release and the
                                // forward flip to disarm. This is the opposite pairing from the
                                // top arrow.
                                if (pBottom >= 70) {
                                    mBottomRefreshViewImage.clearAnimation();
                                    mBottomRefreshViewImage.startAnimation(mReverseFlipAnimation);
                                    mBottomRefreshViewText.setText("松开立即请求");
                                    mRefreshState = RELEASE_TO_REFRESH;
                                }
                            } else if (mRefreshState == RELEASE_TO_REFRESH) {
                                int pBottom = mBottomRefreshView.getPaddingBottom();
                                if (pBottom < 70) {
                                    mBottomRefreshViewText.setText("上拉查看更多");
                                    mBottomRefreshViewImage.clearAnimation();
                                    mBottomRefreshViewImage.startAnimation(mFlipAnimation);
                                    mRefreshState = PULL_TO_REFRESH;
                                }
                            }
                            if (y < mLastMotionY) {
                                applyPadding(y - mLastMotionY, true);
                            } else {
                                applyPadding(y - mLastMotionY, false);
                            }
                        }
                    }
                }
                // Rebasing after each handled move makes every delta relative to the previous
                // event, not to the down point.
                mLastMotionY = y;
                break;
        }
        // During a header resize the ListView sees only a cancel, so the list does not scroll
        // underneath. Every event is reported as consumed.
        if (!pulling) {
            super.dispatchTouchEvent(event);
        } else {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        return true;
    }

    /**
     * Turns the finger delta into bar padding at one pixel per 2.5 and clamps it between the
     * resting padding and 100. Starting from padding 10, reaching the 70 threshold takes (70 - 10)
     * × 2.5 = 150 px of drag. Each bar carries the fraction dropped by the int cast into the
     * next move, so moves of one or two pixels per event still add up. If both the first and last
     * rows are visible, both bars are adjusted.
     */
    private void applyPadding(int distancey, boolean isUp) {
        if (mRefreshState == PULL_TO_REFRESH || mRefreshState == RELEASE_TO_REFRESH) {
            if (mFirstItem == 0) {
                int pTop = mHeadRefreshView.getPaddingTop();
                float nextTop = pTop + mTopPaddingRemainder + distancey / 2.5f;
                pTop = (int) nextTop;
                mTopPaddingRemainder = nextTop - pTop;
                if (pTop > 100) {
                    pTop = 100;
                } else if (pTop < mRefreshOriginalTopPadding) {
                    pTop = mRefreshOriginalTopPadding;
                }

                mHeadRefreshView.setPadding(mHeadRefreshView.getPaddingLeft(), pTop, mHeadRefreshView.getPaddingRight(),
                        mHeadRefreshView.getPaddingBottom());
            }
            if (mLastItem == getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
                int pBottom = mBottomRefreshView.getPaddingBottom();
                // Subtracting makes upward (negative) moves grow the bottom padding. For example,
                // 10 - (-50 / 2.5) = 30.
                float nextBottom = pBottom + mBottomPaddingRemainder - distancey / 2.5f;
                pBottom = (int) nextBottom;
                mBottomPaddingRemainder = nextBottom - pBottom;

                if (pBottom > 100) {
                    pBottom = 100;
                } else if (pBottom < mRefreshOriginalBottomPadding) {
                    pBottom = mRefreshOriginalBottomPadding;
                }

                mBottomRefreshView.setPadding(mBottomRefreshView.getPaddingLeft(), mBottomRefreshView.getPaddingTop(),
                        mBottomRefreshView.getPaddingRight(), pBottom);
            }
        }
    }

    private void resetBottomPadding() {
        mBottomRefreshView.setPadding(mBottomRefreshView.getPaddingLeft(), mBottomRefreshView.getPaddingTop(),
                mBottomRefreshView.getPaddingRight(), mRefreshOriginalBottomPadding);
    }

    /**
     * Puts the shared state back to TAP_TO_REFRESH and hides the arrow and spinner. The arrow is
     * made visible again on the next qualifying drag.
     */
    private void resetBottom() {
        mRefreshState = TAP_TO_REFRESH;
        resetBottomPadding();
        // Set refresh view text to the pull label
        mBottomRefreshViewText.setText("上拉查看更多");
        // Replace refresh drawable with arrow drawable
        mBottomRefreshViewImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
        // Clear the full rotation animation
        mBottomRefreshViewImage.clearAnimation();
        // Hide refresh views
        mBottomRefreshViewImage.setVisibility(View.GONE);
        mBottomRefreshViewProgress.setVisibility(View.GONE);
    }

    private void resetHeaderPadding() {
        mHeadRefreshView.setPadding(mHeadRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
                mHeadRefreshView.getPaddingRight(), mHeadRefreshView.getPaddingBottom());
    }

    /**
     * Same as resetBottom for the top bar, also resetting the shared state.
     */
    private void resetHeader() {
        mRefreshState = TAP_TO_REFRESH;
        resetHeaderPadding();
        // Set refresh view text to the pull label
        mHeadRefreshViewText.setText("下拉查看更多");
        // Replace refresh drawable with arrow drawable
        mHeadRefreshViewImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
        // Clear the full rotation animation
        mHeadRefreshViewImage.clearAnimation();
        // Hide refresh views
        mHeadRefreshViewImage.setVisibility(View.GONE);
        mHeadRefreshViewProgress.setVisibility(View.GONE);
    }

    /**
     * Measures a detached view. Missing layout params are treated as full width and wrapped
     * height. A positive fixed height is measured exactly, and any other height is unconstrained.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstItem = firstVisibleItem;
        // Counts visible rows minus header and footer views, using the current counts. It equals
        // the data row count exactly when the last data row is shown.
        mLastItem = firstVisibleItem + visibleItemCount - getHeaderViewsCount() - getFooterViewsCount();
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public View getLoadBarView() {
        return mBottomRefreshView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
        if (mCurrentScrollState == SCROLL_STATE_IDLE) {
            // When scrolling settles with no refresh pending or armed, both refresh bars are taken
            // down and the list snaps back to row 0 when the top bar was attached.
            if (mRefreshState != REFRESHING && mRefreshState != RELEASE_TO_REFRESH) {
                if (mHasMore && getFooterViewsCount() > 0) {
                    removeFooterView(mBottomRefreshView);
                }
                if (mDragDownToRefresh && getHeaderViewsCount() > 0) {
                    if (removeHeaderView(mHeadRefreshView)) {
                        setSelection(0);
                    }
                }
            }
            // Posting a message lets showImages run on a later pass of the message loop, after
            // this callback returns.
            showImageHander.sendEmptyMessage(0);
        }
        if (mCurrentScrollState == SCROLL_STATE_FLING && mScrollIDLEListener != null) {
            mScrollIDLEListener.hideImages();
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view.
     */
    private Handler showImageHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mScrollIDLEListener != null)
                mScrollIDLEListener.showImages();
        };
    };

    /**
     * isUp is true when triggered from the bottom bar and false from the top bar.
     */
    public void onRefresh(boolean isUp) {
        Log.d(TAG, "onRefresh");
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(isUp);
        }
    }

    /**
     * Resets the list to a normal state after a refresh.
     * 
     * @param lastUpdated Last updated at.
     */
    public void onRefreshComplete(CharSequence lastUpdated) {
        setLastUpdated(lastUpdated);
        onRefreshComplete();
    }

    /**
     * Only the bottom bar is removed here. The top bar is cleared through hideHeader.
     */
    public void onRefreshComplete() {
        if (getFooterViewsCount() > 0) {
            removeFooterView(mBottomRefreshView);
        }
        resetBottom();
    }

    /**
     * Resets the shared state, detaches the top bar and returns the list to its first row.
     */
    public void hideHeader() {
        if (mDragDownToRefresh && getHeaderViewsCount() > 0) {
            resetHeader();
            removeHeaderView(mHeadRefreshView);
            setSelection(0);
        }
    }

    private class OnClickRefreshListener implements OnClickListener {

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Interface definition for a callback to be invoked when list should be
     * refreshed.
     */
    public interface OnRefreshListener {
        public void onRefresh(boolean isUp);
    }

    /**
     * Enabling more data drops the end-of-list footer, because the bottom bar is attached only
     * when no footer exists.
     */
    public void setHasMore(boolean mHasMore) {
        this.mHasMore = mHasMore;
        if (mHasMore && mLastItemFooterView != null) {
            removeFooterView(mLastItemFooterView);
            mLastItemFooterView = null;
        }
    }

    public interface ScrollIDLELListener {

        /**
         * Called when a fling starts. showImages follows once scrolling goes idle, and setIsUp is
         * called on every move with the finger direction.
         */
        public void hideImages();

        public void showImages();

        public void setIsUp(boolean isUp);
    }

    public void setScrollIDLEListener(ScrollIDLELListener listener) {
        this.mScrollIDLEListener = listener;
    }

    /**
     * True only for a ListHeaderView given to setHeader, not for the refresh bar.
     */
    private boolean hasHead() {
        return mHeaderView != null;
    }

    public boolean isDragDownToRefresh() {
        return mDragDownToRefresh;
    }

    /**
     * Read at move time, so changing it affects the next drag.
     */
    public void setDragDownToRefresh(boolean mDragDownToRefresh) {
        this.mDragDownToRefresh = mDragDownToRefresh;
    }
}
