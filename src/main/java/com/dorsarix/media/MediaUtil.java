/*
 * Plays audio files through one MediaPlayer and records microphone audio through one
 * MediaRecorder, held in a lazily created singleton. Starting a new playback releases the previous
 * player and tells the previous StatusChangeListener it was released before the new listener hears
 * that playback started. The constructor registers a proximity listener that switches the audio
 * mode between normal and in-call. mCurStatus records the state set by these methods, not the
 * player's own state.
 */
package com.dorsarix.media;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.dorsarix.WuliApplication;
import com.dorsarix.util.SysUtil;

public class MediaUtil {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	public static MediaUtil instance;
	private Context mContext;

	private MediaPlayer mPlayer;
	private MediaRecorder mediaRecorder;

	private AudioManager audiomanager;
	private StatusChangeListener mStatusChangeListener;
	private int mCurStatus;
	private final int STATUS_PLAYING = 1;
	private final int STATUS_PAUSED = 2;
	private final int STATUS_COMPLETED = 3;
	private final int STATUS_RELEASED = 4;
	/**
	 * Divisor applied to the recorder's maximum amplitude in getMicVolume.
	 */
	private final int BASE = 600;
	private final int SPACE = 300;

	private MediaUtil() {
		WuliApplication.getInstance();
		// The context is the application context of the activity held in
		// WuliApplication.mActivateActivity when the singleton is first built.
		mContext = WuliApplication.mActivateActivity.getApplicationContext();
		audiomanager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		SensorEventListener mSensorListener;
		SensorManager mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor mSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
					// A reading of exactly 0 switches normal mode to in-call, and a positive
					// reading switches in-call back to normal; other modes are left untouched.
					if (event.values[0] == 0.0) {
						if (audiomanager.getMode() == AudioManager.MODE_NORMAL) {
							audiomanager
									.setMode(AudioManager.MODE_IN_CALL);
						}
					} else {
						if (event.values[0] > 0.0
								&& audiomanager.getMode() == AudioManager.MODE_IN_CALL) {
							audiomanager.setMode(AudioManager.MODE_NORMAL);
						}
					}

				}
			}
		};
		if (mSensor != null) {
			mSensorManager.registerListener(mSensorListener, mSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Always begins in normal mode, whatever mode was set before.
		audiomanager.setMode(AudioManager.MODE_NORMAL);
	}

	public static MediaUtil getInstance() {
		if (instance == null) {
			instance = new MediaUtil();
		}
		return instance;
	}

	public interface StatusChangeListener {

		/**
		 * 开始播放
		 */
		void start();

		/**
		 * 释放
		 */
		void released();

	}

	/**
	 * Notifies the old listener, releases the old player, prepares the file synchronously, seeks
	 * to startTime in milliseconds, starts playback, then notifies the new listener. Any failure
	 * is swallowed after the new player is released, and mCurStatus is left unchanged.
	 */
	public synchronized void start(String path, int startTime,
			StatusChangeListener statusListener,
			MediaPlayer.OnCompletionListener completionListener) {
		try {
			if (mStatusChangeListener != null) {
				mStatusChangeListener.released();
			}
			mStatusChangeListener = statusListener;
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}

			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(completionListener);
			mPlayer.prepare();
			mPlayer.seekTo(startTime);
			mPlayer.start();
			mStatusChangeListener.start();
			mCurStatus = STATUS_PLAYING;
		} catch (Throwable t) {

			mPlayer.release();
		}
	}

	public synchronized void release() {
		try {
			if (mStatusChangeListener != null) {
				mStatusChangeListener.released();
				mStatusChangeListener = null;
			}

			if (mPlayer != null) {
				mPlayer.release();
				mCurStatus = STATUS_RELEASED;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * 是否暂停了
	 */
	public boolean isPaused() {
		// Reads only the recorded status: true after paused until resume, start or release changes
		// it.
		return mCurStatus == STATUS_PAUSED;
	}

	/**
	 * 是否正在播放
	 */
	public synchronized boolean isPlaying() {
		try {
			if (mPlayer != null) {
				return mPlayer.isPlaying();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * 暂停播放
	 */
	public synchronized void paused() {
		try {
			if (mPlayer != null) {
				mPlayer.pause();
				mCurStatus = STATUS_PAUSED;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * 继续播放
	 */
	public synchronized boolean resume() {
		try {
			if (mPlayer != null) {
				mPlayer.start();
				mCurStatus = STATUS_PLAYING;
				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取播放时长
	 */
	public synchronized int getDuration() {
		// Truncates milliseconds to whole seconds; 90500 ms gives 90, and getTime converts the
		// same way.
		return mPlayer.getDuration() / 1000;
	}

	/**
	 * 获取播放进度
	 */
	public synchronized int getTime() {
		return mPlayer.getCurrentPosition() / 1000;
	}

	// 录音部分

	/**
	 * 开始录音
	 */

	public String record() {
		// Stops and releases any earlier recorder, then records mono 8000 Hz AMR-NB from the
		// microphone into a temp file. Returns the path, or null if setup or start throws; a
		// failed prepare is only printed.
		try {
			if (mediaRecorder != null) {
				releaseRecord();
			}
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setAudioSamplingRate(8000);
			mediaRecorder.setAudioChannels(1);
			String path = SysUtil
					.createTempFile("public_amr.amr");
			mediaRecorder.setOutputFile(path);

			try {
				mediaRecorder.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaRecorder.start();

			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				public void onInfo(MediaRecorder _mr, int _what, int _extra) {
					// The info listener only logs amplitude and event codes.
					Log.d("Test", "Amplitude:" + _mr.getMaxAmplitude());
					Log.d("Test", "SourceMax:"
							+ MediaRecorder.getAudioSourceMax());
					Log.d("Test", "onInfo what:" + _what);
					Log.d("Test", "onInfo extra:" + _extra);
				}
			});
			return path;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}

	}

	/**
	 * 取消录音
	 */
	public synchronized void releaseRecord() {

		try {
			if (mediaRecorder != null) {
				try {
					mediaRecorder.stop();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				mediaRecorder.release();
				// Clearing the field makes getMicVolume return 0 until the next record.
				mediaRecorder = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	public synchronized int getMicVolume() {
		int volume = 0;
		if (mediaRecorder != null) {
			// Integer division by BASE, then 20·log10. For example, amplitude 6000 gives ratio 10
			// and volume 20, 1200 gives ratio 2 and volume 6, and anything below 1200 gives volume
			// 0.
			int ratio = mediaRecorder.getMaxAmplitude() / BASE;
			if (ratio > 1) {
				volume = (int) (20 * Math.log10(ratio));
			}
		}
		return volume;
	}

}
