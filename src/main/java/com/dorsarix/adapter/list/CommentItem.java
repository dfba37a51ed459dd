/*
 * Renders one reply under a record as a list row: the replier's portrait, a relative or absolute
 * timestamp, and either formatted text or an audio player button. getView reuses a recycled view
 * when one is given, keeps a ViewTag on the portrait to note the position last bound, and always
 * rebinds every field. The owning RecordItem decides the background, because only its last comment
 * gets the bottom-edge drawable. The RecordItem is also stored in the row tag for the adapter's
 * shared click listener. Subclasses can pass in a view they inflated to get their own layout.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.AudioReply;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AnoHotAsyncImageView;
import com.dorsarix.widget.PlayerBtnView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CommentItem extends ListItem {

	/**
	 * Shows the nickname in black, then the reply content in bold grey, joined by a full-width
	 * colon; it is filled with String.format and parsed by Html.fromHtml.
	 */
	private final String TEXT_FORMAT = "<font color='#000000'>%s</font>："
			+ "<font color='#999999'><b>%s</b></font>";

	private NormalReply mReply;
	protected RecordItem mRecordItem;

	private Timer mTimer;
	private ImageView mAudioIcon;
	private boolean mStarted;

	public CommentItem(Context context, ListAdapter adapter, NormalReply reply,
			RecordItem recordItem) {
		super(context, adapter, reply);

		mRecordItem = recordItem;
		mReply = reply;
	}

	@Override
	public int getType() {
		return 7;
	}

	@Override
	public View getView(int position, View convertView) {
		final ViewTag viewTag;
		AnoHotAsyncImageView portrait = null;
		PlayerBtnView playerbtn = null;

		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.item_comment, null);

			viewTag = new ViewTag();

			WindowManager manage = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = manage.getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_reply_padding);
			View parent = convertView.findViewById(R.id.reply_pane);
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			// Same width rule as the bottom variants: display width minus the reply padding.
			params.width = display.getWidth() - padding;
			parent.setLayoutParams(params);

			portrait = (AnoHotAsyncImageView) convertView
					.findViewById(R.id.portrait);
			portrait.setTag(viewTag);

			playerbtn = (PlayerBtnView) convertView
					.findViewById(R.id.playerbtn);
		} else {
			portrait = (AnoHotAsyncImageView) convertView
					.findViewById(R.id.portrait);
			// A view inflated elsewhere, such as by a subclass, arrives without a ViewTag, so one
			// is attached here.
			if (portrait.getTag() == null) {
				viewTag = new ViewTag();
				portrait.setTag(viewTag);
			} else {
				viewTag = (ViewTag) portrait.getTag();
			}
			playerbtn = (PlayerBtnView) convertView
					.findViewById(R.id.playerbtn);
		}

		portrait.setImageCacheLabel(String.valueOf(mAdapter.mActivity)
				+ "small_picture");

		// The view is always refreshed, whether or not it is recycled for the same position
		boolean hide = true;
		if (hide) {
			viewTag.position = position;
			portrait.hide();
		}

		final User user = mReply.getReplyUser();

		portrait.setImageProcessor(ImageProcessorFactory
				.getSmallPortraitProcessor());
		portrait.setActivity(mAdapter.getActivity());
		// A missing user gives an empty URL rather than null.
		portrait.setUrl(user == null ? "" : user.getProfileImageUrl());

		portrait.show();

		portrait.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (user == null) {
					return;
				}
				// The current user or a friend opens one screen with the user under the "user"
				// key; anyone else opens another screen with the user under "friend". A missing
				// user does nothing.
				User my = WuliApplication.getInstance().getCurrentUser();
				if(my.getId() == user.getId() ||
						WuliApplication.getInstance().getCurrentUser().isFriend(user.getId())){
					Intent intent = WuliApplication.getInstance().switchActivity(3);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("user", user);
					intent.putExtras(mBundle);
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in,
							R.anim.no_anim);
				}else{
					Intent intent = WuliApplication.getInstance().switchActivity(26);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("friend", user);
					intent.putExtras(mBundle);
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in,
							R.anim.no_anim);
				}
			}
		});
		mAdapter.addImageView(portrait);

		if (hide) {
			long now = System.currentTimeMillis();
			long time = now - mReply.getReplyTime();

			String timeValue = null;
			// Picks a relative label from the elapsed milliseconds: under 60000 gives the just-now
			// label, under 3600000 gives whole minutes (150000 ms gives 2), and under 86400000
			// gives whole hours. Beyond a day, the entries of TimeUtil.getNeturalAge are shown
			// with year, month and day suffixes: the first nonzero of the first two entries,
			// otherwise the third.
			if (time >= 0) {
				if (time < 60000) {
					timeValue = "刚刚";
				} else if (time < 3600000) {
					timeValue = time / 60000 + "分钟前";
				} else if (time < 86400000) {
					timeValue = time / 3600000 + "小时前";
				} else {
					Calendar that = Calendar.getInstance();
					that.setTimeInMillis(mReply.getReplyTime());
					Calendar cnow = Calendar.getInstance();
					cnow.setTimeInMillis(System.currentTimeMillis());
					int[] values = TimeUtil.getNeturalAge(that, cnow);
					if (values[0] > 0) {
						timeValue = values[0] + "年前";
					} else if (values[1] > 0) {
						timeValue = values[1] + "个月前";
					} else {
						timeValue = values[2] + "天前";
					}
				}
			}

			// Only a reply time in the future leaves timeValue null. It is then shown as an
			// absolute date, with the year added when it differs from the current year.
			if (timeValue == null) {
				Date date1 = new Date(now);
				Date date2 = new Date(mReply.getReplyTime());
				String pattern = "MM-dd HH:mm";
				if (date1.getYear() != date2.getYear()) {
					pattern = "yyyy-MM-dd HH:mm";
				}
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				timeValue = format.format(new Date(mReply.getReplyTime()));
			}

			((TextView) convertView.findViewById(R.id.time)).setText(timeValue);

			int resid = R.drawable.reply_bg;
			// Only the RecordItem's last comment gets the bottom-edge background. The check
			// compares identity, so this must be the same instance the RecordItem holds.
			if (mRecordItem.getLastCommentItem() == this) {
				resid = R.drawable.reply_bottom_bg;
			}
			convertView.findViewById(R.id.reply_pane).setBackgroundResource(
					resid);

			TextView content = (TextView) convertView
					.findViewById(R.id.content);
			View playerpane = convertView.findViewById(R.id.player_pane);

			String nickName = user == null ? "" : user.getNickname();
			// getNickname may return null, which String.format would print as the text "null".
			if (nickName == null) {
				nickName = "";
			}

			// Audio replies hide the text and show the player with a nickname prefix. The reply
			// content goes to the player button, with the duration cast to int and three drawables
			// supplied; the update callbacks are left empty.
			if (mReply instanceof AudioReply) {
				content.setVisibility(View.GONE);
				playerpane.setVisibility(View.VISIBLE);

				TextView username = (TextView) convertView
						.findViewById(R.id.username);
				username.setText(nickName + " : ");

				playerbtn
						.init(mAdapter.mActivity,
								(int) ((AudioReply) mReply).getDurtion(),
								mReply.getReplyContent(),
								new int[] { R.drawable.audio_1,
										R.drawable.audio_2, R.drawable.audio_3 },
								new PlayerBtnView.UpdateListener() {

									@Override
									public void updatePlayTime(int playtime) {
									}

									@Override
									public void updatePlayedTimes() {
									}

									@Override
									public void playrecord() {
									}
								});
			} else {
				playerpane.setVisibility(View.GONE);

				content.setVisibility(View.VISIBLE);
				Spanned spt = Html.fromHtml(String.format(TEXT_FORMAT,
						android.text.TextUtils.htmlEncode(nickName), mReply.getReplyContent()));

				content.setText(spt);
			}

			// The shared picture click listener receives the view with this tag, holding the
			// owning RecordItem and the row view itself.
			convertView.setTag(new Object[] { mRecordItem, convertView });

			convertView
					.setOnClickListener(((ListAdapter) mAdapter).mOnPictureClickListener);
		}
		return convertView;
	}

	private class ViewTag {
		/**
		 * Position the view was last bound for; -1 until first bound.
		 */
		int position = -1;
	}

	private void startAnimation() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();

		TimerTask t = new TimerTask() {

			int index;

			@Override
			public void run() {
				int resourceid = -1;
				switch (index++) {
				case 0:
					resourceid = R.drawable.audio_1;
					break;
				case 1:
					resourceid = R.drawable.audio_2;
					break;
				case 2:
					resourceid = R.drawable.audio_3;
					break;
				}

				if (index > 2) {
					index = 0;
				}

				updateImage.sendEmptyMessage(resourceid);
			}
		};

		mTimer.schedule(t, 0, 300);
	}

	private void stopAnimation() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		int resourceid = R.drawable.pause_icon;

		updateImage.sendEmptyMessage(resourceid);
	}

	private Handler updateImage = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mAudioIcon.setBackgroundResource(msg.what);

		};
	};
}
