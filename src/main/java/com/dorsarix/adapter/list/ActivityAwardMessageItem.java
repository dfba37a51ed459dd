/*
 * Binds an award message row: an optional 80x80 record thumbnail that opens a full image when
 * tapped, the poster's bold nickname, a relative posting time taken from the record's user time, a
 * circular small portrait and the record text. getView inflates award_message only when no
 * recycled view is passed in, then rewrites every child on each call, so a recycled row never
 * keeps data from its earlier record. Both image views go to the adapter through addImageView
 * after show(), and getType returns the row kind for this layout.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.MessageAdapter;
import com.dorsarix.bean.Reply;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityAwardMessageItem extends MessageItem {

	public ActivityAwardMessageItem(Context context, MessageAdapter adatper,
			_Record mRecord, Reply reply) {
		super(context, adatper, mRecord, reply);

	}

	/**
	 * Inflated with a null parent, so the root layout params are not resolved against the list
	 * here.
	 */
	public View createView() {
		return LayoutInflater.from(mContext).inflate(
				R.layout.award_message, null);
	}

	public View getView(View convertView) {
		if (convertView == null) {
			convertView = createView();
		}

		AsyncImageView picture = (AsyncImageView) convertView
				.findViewById(R.id.picture);
		// Fixed 80x80 pixels, not dp; the same width and height feed the image processor and the
		// ImageOptions below so the decoded bitmap matches the view.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(80, 80);
		picture.setImageProcessor(ImageProcessorFactory
				._getMessageImageProcessor(params.width, params.height, 0));
		params.setMargins(2, 2, 2, 2);
		picture.setLayoutParams(params);
		// Cleared before visibility is decided so a recycled view does not show the previous
		// record's thumbnail while the new one loads.
		picture.hideNoRecycle();
		if (!TextUtils.isEmpty(mRecord.getRecordImageUrl())) {
			picture.setUrl(mRecord.getRecordImageUrl());
			picture.setActivity(mAdatper.getActivity());
			// The label is the activity's string form plus "big_picture", which keeps these
			// thumbnails apart in the cache from the portraits labelled "small_picture" below.
			picture.setImageCacheLabel(new StringBuilder()
					.append(mAdatper.getActivity()).append("big_picture")
					.toString());
			ImageOptions params1 = new ImageOptions();
			params1.setWidth(params.width);
			params1.setHeight(params.height);
			picture.setImageOptions(params1);
			picture.show();
			mAdatper.addImageView(picture);
			// Inside this branch the URL is already non-empty, so the listener is always attached;
			// a tap passes the URL under "imageUrl" and starts the screen only when switchActivity
			// returns an intent.
			if (mRecord.getRecordImageUrl() != null) {
				picture.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = WuliApplication.getInstance()
								.switchActivity(27);
						if (intent != null) {
							Bundle bundle = new Bundle();
							bundle.putString("imageUrl", mRecord
									.getRecordImageUrl());
							intent.putExtras(bundle);
							mContext.startActivity(intent);
							WuliApplication.mActivateActivity
									.overridePendingTransition(R.anim.scale_in,
											R.anim.no_anim);
						}

					}
				});
			}
			picture.setVisibility(View.VISIBLE);
		} else {
			picture.setVisibility(View.GONE);
		}
		
		// 昵称
		TextView name = (TextView) convertView.findViewById(R.id.username);
		// Bold is applied through the paint; any Throwable from it is ignored so the nickname is
		// still set.
		try {
			TextPaint tp = name.getPaint();
			tp.setFakeBoldText(true);
		} catch (Throwable e) {
		}
		name.setText(mRecord.getUser().getNickname());
		// 发布时间
		long time = System.currentTimeMillis() - mRecord.getUserTime();
		String timeValue = null;
		if (time >= 0) {
			if (time < 1000 * 60) {
				timeValue = "刚刚";
			} else if (time < 1000 * 60 * 60) {
				timeValue = new StringBuilder().append(time / (1000 * 60))
						.append("分钟前").toString();
			} else if (time < 1000 * 60 * 60 * 24) {
				timeValue = new StringBuilder().append(time / (1000 * 60 * 60))
						.append("小时前").toString();
			} else {
				// For a day or more, whole calendar years, months and days come from
				// TimeUtil.getNeturalAge; the first non-zero of years, then months, is shown, and
				// otherwise the day count.
				Calendar that = Calendar.getInstance();
				that.setTimeInMillis(mRecord.getUserTime());
				Calendar now = Calendar.getInstance();
				now.setTimeInMillis(System.currentTimeMillis());

				int[] values = TimeUtil.getNeturalAge(that, now);
				if (values[0] > 0) {
					timeValue = new StringBuilder()
							.append(values[0])
							.append("年前").toString();
				} else if (values[1] > 0) {
					timeValue = new StringBuilder()
							.append(values[1])
							.append("个月前").toString();
				} else {
					timeValue = new StringBuilder()
							.append(values[2])
							.append("天前").toString();
				}

			}
		}

		// Reached only when time is negative, meaning the user time lies after the current clock;
		// the date is then printed as yyyy-MM-dd.
		if (timeValue == null) {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			timeValue = dateformat.format(new Date(mRecord.getUserTime()));
		}
		TextView timeText = (TextView) convertView.findViewById(R.id.replytime);
		timeText.setText(timeValue);

		// 头像
		User user = mRecord.getUser();
		AsyncImageView p = (AsyncImageView) convertView
				.findViewById(R.id.notice_icon);
		p.hideNoRecycle();
		p.setUrl(user.getProfileImageUrl());
		p.setActivity(mAdatper.getActivity());
		p.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		// The author User is stored as the portrait's tag, so code holding this view can read the
		// record's author from it.
		p.setTag(mRecord.getUser());
		p.setImageCacheLabel(new StringBuilder().append(mAdatper.getActivity())
				.append("small_picture").toString());
		int small_portrait = (int) mContext.getResources().getDimension(
				R.dimen.Portrait_Size_Small);
		ImageOptions params1 = new ImageOptions();
		params1.setWidth(small_portrait);
		params1.setHeight(small_portrait);
		// The portrait is requested at the small portrait dimension in both sides and cropped to a
		// circle.
		params1.setShape("circle");
		p.setImageOptions(params1);
		p.show();
		mAdatper.addImageView(p);

		TextView reply = (TextView) convertView.findViewById(R.id.replycontent);
		reply.setText(mRecord.getRecordContent());

		return convertView;
	}

	@Override
	public int getType() {
		// Row type 6 for this layout, distinct from the 5 and 4 returned by the other message
		// items here.
		return 6;
	}
}
