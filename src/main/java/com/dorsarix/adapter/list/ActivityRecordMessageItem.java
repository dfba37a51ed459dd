/*
 * Binds a picture-message row for an activity record: the optional thumbnail that opens a full
 * image when tapped, the record text, the bold nickname, a relative time and a circular small
 * portrait, then hands the view to MessageItem.getView for its last step. The time source falls
 * back from the record time to the user time, and the exp view is always hidden. picture_message
 * is inflated only when no recycled view is supplied, and every call rebinds all children so
 * nothing from an earlier record remains.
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

public class ActivityRecordMessageItem extends MessageItem {

	public ActivityRecordMessageItem(Context context,
			MessageAdapter adatper, _Record mRecord, Reply reply) {
		super(context, adatper, mRecord, reply);
	}

	public View createView() {
		return LayoutInflater.from(mContext).inflate(
				R.layout.picture_message, null);
	}

	public View getView(View convertView) {
		if (convertView == null) {
			convertView = createView();
		}

		View exp = convertView.findViewById(R.id.exp);
		// INVISIBLE rather than GONE, so the exp view still takes up its space in the layout.
		exp.setVisibility(View.INVISIBLE);

		AsyncImageView picture = (AsyncImageView) convertView
				.findViewById(R.id.picture);
		// An 80x80 pixel box; its width and height also size the processor and the ImageOptions so
		// the decoded image fits the view.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(80, 80);
		picture.setImageProcessor(ImageProcessorFactory
				._getMessageImageProcessor(params.width, params.height, 0));
		params.setMargins(2, 2, 2, 2);
		picture.setLayoutParams(params);
		// Hidden first so a recycled row does not keep the previous thumbnail while the new one
		// loads.
		picture.hideNoRecycle();

		// An empty or null URL hides the picture with GONE, removing its space; a non-empty one
		// shows it, registers it with the adapter and attaches a tap listener.
		if (!TextUtils.isEmpty(mRecord.getRecordImageUrl())) {
			picture.setVisibility(View.VISIBLE);
			picture.setUrl(mRecord.getRecordImageUrl());
			picture.setActivity(mAdatper.getActivity());
			picture.setImageCacheLabel(new StringBuilder()
					.append(mAdatper.getActivity()).append("big_picture")
					.toString());
			ImageOptions params1 = new ImageOptions();
			params1.setWidth(params.width);
			params1.setHeight(params.height);
			picture.setImageOptions(params1);
			picture.show();
			mAdatper.addImageView(picture);
			// A tap passes the record's image URL under "imageUrl" and starts the screen only if
			// switchActivity returns a non-null intent, then applies a scale-in transition.
			picture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = WuliApplication.getInstance()
							.switchActivity(27);
					if (intent != null) {
						Bundle bundle = new Bundle();
						bundle.putString("imageUrl",
								mRecord.getRecordImageUrl());
						intent.putExtras(bundle);
						mContext.startActivity(intent);
						WuliApplication.mActivateActivity
								.overridePendingTransition(R.anim.scale_in,
										R.anim.no_anim);
					}

				}
			});
		} else {
			picture.setVisibility(View.GONE);
		}

		TextView reply = (TextView) convertView.findViewById(R.id.replycontent);
		reply.setText(mRecord.getRecordContent());

		TextView name = (TextView) convertView.findViewById(R.id.username);
		try {
			TextPaint tp = name.getPaint();
			tp.setFakeBoldText(true);
		} catch (Throwable e) {
		}
		name.setText(mRecord.getUser().getNickname());

		long record_time = 0;

		// A record time of 0 or less is treated as unset, so the user time is used instead.
		// Example: record time 0 and user time T give record_time = T.
		if (mRecord.getRecordTime() > 0) {
			record_time = mRecord.getRecordTime();
		} else {
			record_time = mRecord.getUserTime();
		}

		// Example: 45,000 ms is under one minute and shows "刚刚"; 90,000 ms gives 90,000 / 60,000 =
		// 1 and "1分钟前"; a day or more switches to calendar years, months or days from
		// TimeUtil.getNeturalAge.
		long time = System.currentTimeMillis() - record_time;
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
				Calendar that = Calendar.getInstance();
				that.setTimeInMillis(record_time);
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

		// Null only when record_time lies after the current clock; that case prints the plain date
		// as yyyy-MM-dd.
		if (timeValue == null) {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			timeValue = dateformat.format(new Date(record_time));
		}
		TextView timeText = (TextView) convertView.findViewById(R.id.replytime);
		timeText.setText(timeValue);

		// 头像
		User user = mRecord.getUser();
		AsyncImageView p = (AsyncImageView) convertView
				.findViewById(R.id.userphoto);
		p.hideNoRecycle();
		p.setUrl(user.getProfileImageUrl());
		p.setActivity(mAdatper.getActivity());
		p.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		p.setImageCacheLabel(new StringBuilder().append(mAdatper.getActivity())
				.append("small_picture").toString());
		int small_portrait = (int) mContext.getResources().getDimension(
				R.dimen.Portrait_Size_Small);
		ImageOptions params1 = new ImageOptions();
		params1.setWidth(small_portrait);
		params1.setHeight(small_portrait);
		params1.setShape("circle");
		p.setImageOptions(params1);
		// The author User is kept as the portrait's tag for code that reads it from the view.
		p.setTag(mRecord.getUser());
		p.show();
		mAdatper.addImageView(p);

		// The row is finished by MessageItem.getView, so its binding runs after all the fields
		// above are set.
		return super.getView(convertView);
	}

	@Override
	public int getType() {
		// Type 5 marks this layout and differs from the 6 and 4 returned by the other message
		// items.
		return 5;
	}
}
