/*
 * Two-state toggle drawn by hand: a background drawable across the whole view, a thumb covering
 * one half, and the label shown in the other half. A click offers the opposite state to the
 * OnSwitchListener, which may veto it. setSwitch changes the state without asking and redraws only
 * on a change.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dorsarix.R;

/**
 * 开关：点一下切换开/关，监听器可以否决切换。打开时滑块在右侧，露出左侧文字；关闭时滑块在左侧，露出右侧文字
 */
public class Switcher extends View {

	/**
	 * 开关监听器
	 */
	public static interface OnSwitchListener {
		/**
		 * 用户点了开关
		 * 
		 * @param s		开关
		 * @param on	要切换到的状态
		 * @return		true 时开关切换到 on，false 时保持原状
		 */
		boolean onSwitchChanged(Switcher s, boolean on);
	}

	private boolean mSwitch = false;

	private String mLeftSide;
	private String mRightSide;

	private Drawable mBackground;
	private Drawable mThumb;

	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private OnSwitchListener mListener;

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switcher);
		mLeftSide = a.getString(R.styleable.Switcher_leftSide);
		mRightSide = a.getString(R.styleable.Switcher_rightSide);
		a.recycle();
		// Missing labels become empty strings, so measureText and drawText never receive null.
		if (mLeftSide == null) {
			mLeftSide = "";
		}
		if (mRightSide == null) {
			mRightSide = "";
		}
		mBackground = context.getResources().getDrawable(R.drawable.switcher_bg);
		mThumb = context.getResources().getDrawable(R.drawable.switcher);
		float density = context.getResources().getDisplayMetrics().density;
		// A 14 dp text size converted to pixels.
		mTextPaint.setTextSize(14 * density);
		mTextPaint.setColor(0xff666666);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		setOnClickListener(mOnClickListener);
	}

	public boolean isSwitch() {
		return mSwitch;
	}

	/**
	 * 直接设置状态，不通知监听器
	 */
	public void setSwitch(boolean on) {
		if (mSwitch != on) {
			mSwitch = on;
			invalidate();
		}
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		mListener = listener;
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean on = !mSwitch;
			// With no listener the toggle always flips.
			if (mListener == null || mListener.onSwitchChanged(Switcher.this, on)) {
				setSwitch(on);
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		float textWidth = Math.max(mTextPaint.measureText(mLeftSide), mTextPaint.measureText(mRightSide));
		// Wide enough for two halves that each hold the wider label plus 12 dp, and at least 60
		// dp: density 2 and a 40 px label give max(120, 80 + 48) = 128 px plus padding. Height is
		// a fixed 28 dp plus padding.
		int width = Math.max((int) (60 * density), (int) (2 * textWidth + 24 * density)) + getPaddingLeft() + getPaddingRight();
		int height = (int) (28 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth() - getPaddingRight();
		int bottom = getHeight() - getPaddingBottom();
		int middle = (left + right) / 2;
		mBackground.setBounds(left, top, right, bottom);
		mBackground.draw(canvas);

		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Centers the text vertically; ascent is negative, so this puts the midpoint between
		// ascent and descent at the box center.
		float baseline = (top + bottom - fm.ascent - fm.descent) / 2;
		if (mSwitch) {
			// When on, the label sits in the left half's center and the thumb covers the right
			// half; when off, the layout is mirrored.
			canvas.drawText(mLeftSide, (left + middle) / 2f, baseline, mTextPaint);
			mThumb.setBounds(middle, top, right, bottom);
		} else {
			canvas.drawText(mRightSide, (middle + right) / 2f, baseline, mTextPaint);
			mThumb.setBounds(left, top, middle, bottom);
		}
		mThumb.draw(canvas);
	}
}
