/*
 * Wraps another drawable and turns it around its bounds' center in fixed steps, driving frames
 * through the Drawable scheduling callbacks rather than a thread. start posts the first frame, and
 * each run advances the angle, invalidates and reposts itself while running. stop and hiding
 * remove the pending frame. Size, alpha, color filter and opacity are delegated to the wrapped
 * drawable, whose invalidate and schedule requests are forwarded to this drawable's own callback.
 */
package com.dorsarix.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;

/**
 * 逐帧转动的图片（加载中的转圈）：每 frameDuration 毫秒绕中心转 360/framesCount 度
 */
public class AnimatedRotateDrawable extends Drawable implements Drawable.Callback, Runnable, Animatable {

	private static final int FRAMES_COUNT = 12;
	private static final int FRAME_DURATION = 100;

	private Drawable mDrawable;

	private float mCurrentDegrees;
	/**
	 * 360 / 12 = 30 degrees per step, so at 100 ms a frame one full turn takes 1.2 s.
	 */
	private float mIncrement = 360.0f / FRAMES_COUNT;

	private boolean mRunning;

	/**
	 * 默认的加载图片
	 */
	public AnimatedRotateDrawable() {
		this(R.drawable.jiazai);
	}

	public AnimatedRotateDrawable(int drawableResId) {
		mDrawable = WuliApplication.getInstance().getResources().getDrawable(drawableResId);
		// The wrapped drawable reports to this object, which passes the requests on to its host
		// through the Callback methods below.
		mDrawable.setCallback(this);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = mDrawable.getBounds();
		int saveCount = canvas.save();
		canvas.rotate(mCurrentDegrees, bounds.exactCenterX(), bounds.exactCenterY());
		mDrawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void start() {
		// The guard keeps a second start from queueing an extra chain of frames.
		if (!mRunning) {
			mRunning = true;
			nextFrame();
		}
	}

	@Override
	public void stop() {
		mRunning = false;
		unscheduleSelf(this);
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	private void nextFrame() {
		// Any pending frame is removed before scheduling, so only one frame is queued at a time.
		unscheduleSelf(this);
		scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION);
	}

	@Override
	public void run() {
		mCurrentDegrees += mIncrement;
		// Wraps after the last step: angles go 30, 60 … 330, then 360 exceeds 330 and resets to 0,
		// which is the same position.
		if (mCurrentDegrees > 360.0f - mIncrement) {
			mCurrentDegrees = 0.0f;
		}
		invalidateSelf();
		if (mRunning) {
			nextFrame();
		}
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		mDrawable.setVisible(visible, restart);
		boolean changed = super.setVisible(visible, restart);
		if (visible) {
			if ((changed || restart) && mRunning) {
				mCurrentDegrees = 0.0f;
				nextFrame();
			}
		} else {
			// Hiding only drops the queued frame; mRunning stays set, so showing again with a
			// visibility change restarts from 0 degrees.
			unscheduleSelf(this);
		}
		return changed;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// The wrapped drawable fills the same bounds, so the rotation center in draw is its
		// center.
		mDrawable.setBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth() {
		return mDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return mDrawable.getOpacity();
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		Callback callback = getCallback();
		if (callback != null) {
			// Passes this drawable rather than the wrapped one, because the host view knows only
			// this drawable and accepts requests for it.
			callback.invalidateDrawable(this);
		}
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		Callback callback = getCallback();
		if (callback != null) {
			callback.scheduleDrawable(this, what, when);
		}
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		Callback callback = getCallback();
		if (callback != null) {
			callback.unscheduleDrawable(this, what);
		}
	}
}
