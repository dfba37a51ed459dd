/*
 * Record row with a square picture and an audio player, built on _PictureRecordItem. On first
 * inflation it picks the footprint layout when the record is a milestone record, then sizes the
 * pane and picture from the display width and positions the player below the picture. Every bind
 * shows the play count and re-initialises the player with the record's audio, wiring callbacks
 * that move the progress bar, bump the count and send play feedback.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean._Record;
import com.dorsarix.task.PlayRecordFeedbackTask;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.PlayerBtnView;

public class PictureWithAudioRecord extends _PictureRecordItem {

	public PictureWithAudioRecord(Context mContext, ListAdapter mAdapter,
			_Record mRecord, boolean isGrownup, boolean isThin) {
		super(mContext, mAdapter, mRecord, isGrownup, isThin);
	}
	
	@Override
	public View getView(final int position, View convertView) {
		PlayerBtnView playerbtn;
		if (convertView == null) {
			// isIsms selects picture_audio_footprint_record; otherwise picture_audio_record is
			// used.
			if (mRecord.isIsms()) {
				convertView = createView(R.layout.picture_audio_footprint_record);
			} else {
				convertView = createView(R.layout.picture_audio_record);
			}
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			int padding = (int)mContext.getResources().getDimension(R.dimen.record_padding);
			View record_pane = convertView.findViewById(R.id.record_pane);
			ViewGroup.LayoutParams params = record_pane.getLayoutParams();
			params.width = display.getWidth() - padding;
			record_pane.setLayoutParams(params);
			
			AsyncImageView picture = (AsyncImageView)convertView.findViewById(R.id.picture);
			picture.setImageCacheLabel(mAdapter.mActivity);
			params = picture.getLayoutParams();
			
			// The picture is square and as wide as the pane; a 1080-pixel display with 40 pixels
			// of padding gives 1040 by 1040.
			params.width = display.getWidth() - padding;
			params.height = display.getWidth() - padding;
			picture.setLayoutParams(params);
			
			playerbtn = (PlayerBtnView)convertView.findViewById(R.id.player_pane);
			ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams)playerbtn.getLayoutParams();
			// The player's top margin is the picture height plus playerbtn_margintop, e.g. 1040
			// plus the margin dimension, which places it below the square image.
			mParams.topMargin = params.height + (int)mContext.getResources().getDimension(R.dimen.playerbtn_margintop);
			playerbtn.setLayoutParams(mParams);
		} else {
			playerbtn = (PlayerBtnView)convertView.findViewById(R.id.player_pane);
		}
		// Final so the player callbacks can update these views; the player is re-initialised on
		// each bind so a recycled row plays this record.
		final ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progress);
		final TextView times = (TextView)convertView.findViewById(R.id.playtimes);
		times.setText("播放" + mRecord.getmPlayCount() + "次");
		
		playerbtn.init(mAdapter.mActivity, mRecord.getDuration(), mRecord.getAudioUrl(), 
				new int[] {R.drawable.audio_large_1, R.drawable.audio_large_2, R.drawable.audio_large_3}, 
				new PlayerBtnView.UpdateListener() {
					
					@Override
					public void updatePlayTime(int playtime) {
						progress.setProgress(playtime);
					}
					
					@Override
					public void updatePlayedTimes() {
						// Only the local count is incremented here and the label redrawn.
						mRecord.setPlayCount(mRecord.getmPlayCount() + 1); 
						times.setText("播放" + mRecord.getmPlayCount() + "次");
					}

					@Override
					public void playrecord() {
						// Each play start sends a feedback task carrying this record's ID.
						new PlayRecordFeedbackTask(mRecord.getRecordID()).execute();
					}
				});
		
		return super.getView(position, convertView);
	}

}
