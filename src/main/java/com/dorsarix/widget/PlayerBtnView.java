/*
 * Audio play button that shows a duration label and an icon, swapping to a progress spinner while
 * the clip downloads. init must run before any tap or callback because it installs the three click
 * listeners and the UpdateListener. A first tap asks MediaLoader to fetch the clip, and onSuccess
 * then installs a play/pause listener and starts MediaUtil. Completion, release or error sends the
 * view back to the fetching listener. A Timer cycles icon frames through one Handler, while
 * another Handler polls the playback time every 100 ms and reports a percentage.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.media.MediaUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerBtnView extends LinearLayout implements MediaUtil.StatusChangeListener,
		MediaPlayer.OnCompletionListener, MediaLoader.MediaLoaderListener {

	private LinearLayout mPlayerView;
	private TextView mDurationView;
	private ImageView mPlayerBtn;
	private ProgressBar mLoadView;
	private String mTag;
	private String mAudioUrl;
	private int[] mAudioResids;
	private int mPlayTime;
	private int mDuration;
	private UpdateListener mListener;
	private Timer mTimer;
	private boolean mStarted;
	private boolean mLoading;
	private String mPath;
	private boolean mResumeAnimation;

	/**
	 * Message codes for showOrHideLoadViewHandler, choosing whether the spinner or the
	 * label-and-icon row is visible.
	 */
	private final int SHOW_LOADVIEW = 1;
	private final int SHOW_PLAYERBTN = 2;

	public PlayerBtnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.Player);
		// Styleable index 3 is the text size (default 20), 2 the text colour and 1 the icon
		// drawable. The icon and spinner are 1.5 times the text size, so 20 gives 30.
		int textsize = (int) array.getDimension(3, 20);
		int playersize = textsize + textsize / 2;
		mLoadView = new ProgressBar(context);
		LayoutParams layoutParams = new LayoutParams(playersize, playersize);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.weight = 1;
		mLoadView.setLayoutParams(layoutParams);
		mLoadView.setVisibility(View.GONE);

		mPlayerView = new LinearLayout(context);
		LayoutParams playerLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		mDurationView = new TextView(context);
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		layoutParams.leftMargin = 5;
		layoutParams.gravity = Gravity.CENTER;
		mDurationView.setLayoutParams(layoutParams);
		mDurationView.setTextColor(array.getColor(2, 0xFF000000));
		mDurationView.setTextSize(textsize);
		mPlayerView.addView(mDurationView);

		mPlayerBtn = new ImageView(context);
		layoutParams = new LayoutParams(playersize, playersize);
		layoutParams.gravity = Gravity.CENTER;
		mPlayerBtn.setScaleType(ImageView.ScaleType.CENTER);
		mPlayerBtn.setLayoutParams(layoutParams);
		Drawable drawable = array.getDrawable(1);
		array.recycle();
		mPlayerBtn.setBackgroundDrawable(drawable);
		mPlayerView.addView(mPlayerBtn);

		addView(mLoadView);
		addView(mPlayerView);
	}

	/**
	 * Created on the view's thread, so timer-thread frames posted here are applied on that thread.
	 * The message's what field carries the drawable resource id.
	 */
	private Handler updateImage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mPlayerBtn.setBackgroundResource(msg.what);
		}
	};

	/**
	 * Returns to idle and reinstalls the fetching listener so the next tap downloads again.
	 */
	private void complete() {
		mPlayTime = 0;
		mLoading = false;
		mStarted = false;
		stopAnimation();
		updatePlayTime.removeCallbacks(updateThread);
		setOnClickListener(clickListenerDurationLoading);
	}

	public void init(String tag, int duration, String audioUrl,
			int[] audio_player_animation_play, UpdateListener listener) {
		mDuration = duration;
		// Zero is raised to 1 because mDuration divides the percentage here and in updateThread.
		if (mDuration == 0) {
			mDuration = 1;
		}
		mDurationView.setText(String.valueOf(mDuration) + "\"");
		mAudioUrl = audioUrl;
		mAudioResids = audio_player_animation_play;
		mListener = listener;
		mPlayTime = 0;
		mTag = tag;
		this.mListener.updatePlayTime(mPlayTime * 100 / mDuration);
		mLoading = false;
		mStarted = false;
		stopAnimation();
		updatePlayTime.removeCallbacks(updateThread);

		
		clickListenerLoading = new OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaLoader.getInstance().cancel(mTag, mAudioUrl, PlayerBtnView.this);
				mLoading = false;
				stopAnimation();
				showOrHideLoadViewHandler.sendEmptyMessage(SHOW_PLAYERBTN);
			}
		};
		mLoadView.setOnClickListener(clickListenerLoading);
		// The idle tap releases any current playback before fetching. A second tap while still
		// loading cancels the fetch and stops the animation.
		clickListenerDurationLoading = new OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaUtil.getInstance().release();
				if (!mLoading) {
					mLoading = true;
					startAnimation();
					mListener.playrecord();
					mListener.updatePlayedTimes();
					MediaLoader.getInstance().asyncLoadMedia(mTag, mAudioUrl, PlayerBtnView.this, v);
				} else {
					mLoading = false;
					stopAnimation();
					MediaLoader.getInstance().cancel(mTag, mAudioUrl, PlayerBtnView.this);
				}
			}
		};
		// Pausing keeps mPlayTime. Resuming first tries MediaUtil.resume, and if that returns
		// false it restarts mPath at mPlayTime * 1000, so 7 becomes 7000.
		clickListenerDurationPlaying = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStarted) {
					mStarted = false;
					stopAnimation();
					updatePlayTime.removeCallbacks(updateThread);
					MediaUtil.getInstance().paused();
				} else {
					mStarted = true;
					startAnimation();
					updatePlayTime.post(updateThread);
					if(!MediaUtil.getInstance().resume()){
						MediaUtil.getInstance().start(mPath, mPlayTime * 1000, PlayerBtnView.this, PlayerBtnView.this);
					}
				}
			}
		};
		setOnClickListener(clickListenerDurationLoading);
	}

	/**
	 * After a 100 ms delay, a frame is shown every 300 ms. The index cycles 0, 1, 2, so
	 * mAudioResids needs at least three ids.
	 */
	private synchronized void startAnimation() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		TimerTask task = new TimerTask() {
			int index = 0;

			@Override
			public void run() {
				int resourceid = mAudioResids[index++];
				if (index > 2) {
					index = 0;
				}
				updateImage.sendEmptyMessage(resourceid);
			}
		};
		mTimer.schedule(task, 100, 300);
	}

	/**
	 * Resets the icon to the pause drawable, restores the duration label, shows the button row and
	 * clears mStarted.
	 */
	private synchronized void stopAnimation() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mResumeAnimation = false;
		int resourceid = R.drawable.pause_large_icon;
		updateImage.sendEmptyMessage(resourceid);
		mDurationView.setText(String.valueOf(mDuration) + "\"");
		showOrHideLoadViewHandler.sendEmptyMessage(SHOW_PLAYERBTN);
		mStarted = false;
	}

	Handler showOrHideLoadViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The isShown checks avoid setting a visibility that is already in place.
			if (msg.what == SHOW_LOADVIEW) {
				if (!mLoadView.isShown()) {
					mLoadView.setVisibility(View.VISIBLE);
				}
				if (mPlayerView.isShown()) {
					mPlayerView.setVisibility(View.GONE);
				}
			} else if (msg.what == SHOW_PLAYERBTN) {
				if (mLoadView.isShown()) {
					mLoadView.setVisibility(View.GONE);
				}
				if (!mPlayerView.isShown()) {
					mPlayerView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	public void setAudioResids(int[] mAudioResids) {
		this.mAudioResids = mAudioResids;
	}

	Handler updatePlayTime = new Handler();
	/**
	 * The runnable reposts itself every 100 ms until removeCallbacks is called. A playback time of
	 * 3 with a duration of 10 reports 30. A throw skips the repost, which ends the polling.
	 */
	Runnable updateThread = new Runnable() {

		@Override
		public void run() {
			try {
				mPlayTime = MediaUtil.getInstance().getTime();
				mListener.updatePlayTime(mPlayTime * 100 / mDuration);
				mDurationView.setText(String.valueOf(mPlayTime));
				updatePlayTime.postDelayed(updateThread, 100);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	};

	private OnClickListener clickListenerLoading;
	private OnClickListener clickListenerDurationLoading;
	private OnClickListener clickListenerDurationPlaying;

	public interface UpdateListener {
		void updatePlayTime(int percent);
		void playrecord();
		void updatePlayedTimes();
	}

	@Override
	public void released() {
		complete();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		complete();
		mListener.updatePlayTime(100);
	}

	@Override
	public void onCancel(String activity, String url, Object tag) {
		
	}

	@Override
	public void onDownloading(String activity, String url, Object tag) {
		showOrHideLoadViewHandler.sendEmptyMessage(SHOW_LOADVIEW);
	}

	@Override
	public void onError(String activity, String url, Object tag) {
		((View) tag).setOnClickListener(clickListenerDurationLoading);
		complete();
	}

	@Override
	public void onSuccess(String activity, String path, Object tag) {
		showOrHideLoadViewHandler.sendEmptyMessage(SHOW_PLAYERBTN);
		((View) tag).setOnClickListener(clickListenerDurationPlaying);
		mPath = path;
		MediaUtil.getInstance().start(path, mPlayTime * 1000, this, this);
	}

	@Override
	public void start() {
		mStarted = true;
		updatePlayTime.post(updateThread);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mResumeAnimation) {
			mResumeAnimation = false;
			startAnimation();
		}
		updatePlayTime.removeCallbacks(updateThread);
		if (mStarted) {
			updatePlayTime.post(updateThread);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		synchronized (this) {
			mResumeAnimation = mTimer != null;
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
		updatePlayTime.removeCallbacks(updateThread);
		super.onDetachedFromWindow();
	}
}
