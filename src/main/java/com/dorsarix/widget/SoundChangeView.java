/*
 * Level meter that polls MediaUtil's microphone volume every 100 ms on the UI thread and draws it
 * as stacked bars. Polling starts when the view is both shown and attached. It stops through
 * updatePolling, through onDetachedFromWindow, or by itself once the view is no longer shown.
 * mPolling keeps a single poll chain alive.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorsarix.media.MediaUtil;

/**
 * 录音音量指示：显示期间每 100 毫秒读一次麦克风音量，画成由下而上的一排音量条
 */
public class SoundChangeView extends View {

	private static final int BAR_COUNT = 7;

	/**
	 * 每格对应的分贝数：MediaUtil 的音量最大约 35
	 */
	private static final int DB_PER_BAR = 5;

	private static final long INTERVAL = 100;

	private int mVolume = 0;

	private Paint mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private boolean mPolling = false;

	private Runnable mPoll = new Runnable() {

		@Override
		public void run() {
			// The poll stops itself once hidden and clears the flag, so the next updatePolling can
			// start it again.
			if (!isShown()) {
				mPolling = false;
				return;
			}
			int volume = MediaUtil.getInstance().getMicVolume();
			// Redraws only when the value changed.
			if (volume != mVolume) {
				mVolume = volume;
				invalidate();
			}
			postDelayed(this, INTERVAL);
		}
	};

	public SoundChangeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOnPaint.setColor(0xffffffff);
		mOffPaint.setColor(0x55ffffff);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updatePolling();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mPoll);
		mPolling = false;
		super.onDetachedFromWindow();
	}

	/**
	 * 自身或上层的可见性变了（录音面板显示或隐藏）
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updatePolling();
	}

	/**
	 * 只在显示时读取音量
	 */
	private void updatePolling() {
		if (isShown() && getWindowToken() != null) {
			if (!mPolling) {
				mPolling = true;
				// Resets to zero so the meter starts empty until the first reading.
				mVolume = 0;
				post(mPoll);
			}
		} else if (mPolling) {
			mPolling = false;
			removeCallbacks(mPoll);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		// The inner height is split into 7 equal slots, and the top quarter of each is left as a
		// gap.
		float slot = (float) (bottom - top) / BAR_COUNT;
		float gap = slot / 4;
		// Rounds up: volume 0 lights no bar, 12 lights (12 + 4) / 5 = 3, and 35 lights all 7;
		// values above 35 also light all 7.
		int lit = (mVolume + DB_PER_BAR - 1) / DB_PER_BAR;
		for (int i = 0; i < BAR_COUNT; i++) {
			// 第 i 格从下往上数，越高越宽
			float barBottom = bottom - i * slot;
			// Integer arithmetic makes bar i (i + 1)/7 of the inner width, and the next line
			// centers it.
			float barWidth = (right - left) * (i + 1) / BAR_COUNT;
			float barLeft = left + ((right - left) - barWidth) / 2;
			canvas.drawRect(barLeft, barBottom - slot + gap, barLeft + barWidth, barBottom, i < lit ? mOnPaint : mOffPaint);
		}
	}
}
