/*
 * Binds one activity-participation record in a list: a full-width square picture, the author's
 * portrait and nickname, a relative publish time, an AgeDateView, a fast-reply counter, the
 * activity headline and a tag that restyles the header. On first use getView inflates
 * picture_activity_record, sizes the pane and picture from the display width and stores a ViewTag
 * on the picture; recycled views skip that sizing and reuse the tag. The picture's processor is
 * built from those sized layout params, so sizing must come before binding. The row click goes to
 * the adapter's shared mOnPictureClickListener, while the activity footer opens a separate screen
 * with the activity id.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AgeDateView;
import com.dorsarix.widget.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityItem extends RecordItem {

	/**
	 * Per-row state kept as the picture's tag; it records which list position the recycled view
	 * last showed.
	 */
	private class ViewTag {
		int position = -1;
	}

	public ActivityItem(Context context, ListAdapter adapter, _Record record,
			boolean collectionMode, boolean showTopic) {
		super(context, adapter, record, collectionMode, showTopic);
	}

	@Override
	public View getView(int position, View convertView) {
		AsyncImageView picture;
		ViewTag viewTag;

		// Sizing runs only for a new view, since a recycled view already carries these params.
		if (convertView == null) {
			convertView = createView(R.layout.picture_activity_record);
			final Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			/*
			 * Set the width of the root view.
			 */
			int padding = (int) mContext.getResources().getDimension(
					R.dimen.record_padding);
			viewTag = new ViewTag();

			View parent = convertView.findViewById(R.id.record_pane);
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			// Example: a 720-pixel-wide display with a record_padding of 20 gives a 700-pixel pane
			// and a 700x700 picture, because the height also uses the width.
			params.width = display.getWidth() - padding;
			parent.setLayoutParams(params);

			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			params.width = display.getWidth() - padding;
			params.height = display.getWidth() - padding;
			picture.setLayoutParams(params);
			picture.setTag(viewTag);

			// The same width and height go into ImageOptions so the bitmap is requested at the
			// view's size.
			ImageOptions options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			picture.setImageOptions(options);
		} else {
			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			// The cast holds only because every view built by the branch above has a ViewTag set
			// on its picture.
			viewTag = (ViewTag) picture.getTag();
		}

		if (viewTag.position != position) {
			viewTag.position = position;
		}

		boolean hide = true;

		picture.setActivity(mAdapter.mActivity);
		// The cache label here is the adapter's activity itself, unlike the portrait below, which
		// appends "medium_picture".
		picture.setImageCacheLabel(mAdapter.mActivity);
		if (hide) {
			// The old image is hidden before the new URL is set so a recycled row does not flash
			// the previous picture.
			picture.hide();
		}

		// The tag pairs this item with its row view so the adapter's shared click listener can
		// reach both from the clicked view.
		convertView.setTag(new Object[] { this, convertView });
		convertView
				.setOnClickListener(((ListAdapter) mAdapter).mOnPictureClickListener);

		ViewGroup.LayoutParams params = picture.getLayoutParams();
		// Processor size is read back from the picture's params, which were set when the view was
		// first inflated.
		picture.setImageProcessor(ImageProcessorFactory
				.getActivityImageProcessor(params.width, params.height, 8));
		picture.setActivity(mAdapter.getActivity());
		String url = mRecord.getRecordImageUrl();
		picture.setUrl(url);

		// The picture loads right away only when the adapter allows images or the cache already
		// holds this URL; otherwise it stays hidden after setUrl.
		if (mAdapter.mShowImge
				|| (AnohotImageCache.getInstance(mAdapter.mActivity)
						.getImage(picture.getUrl()) != null)) {
			picture.show();
		}

		mAdapter.addImageView(picture);

		AsyncImageView p = (AsyncImageView) convertView
				.findViewById(R.id.userphoto);
		if (hide) {
			p.hide();
		}
		User user = mRecord.getUser();
		p.setUrl(user.getProfileImageUrl());
		p.setActivity(mAdapter.mActivity);
		p.setImageCacheLabel(new StringBuilder().append(mAdapter.mActivity)
				.append("medium_picture").toString());
		p.setImageProcessor(ImageProcessorFactory.getBigPortraitProcessor());
		p.show();
		mAdapter.addImageView(p);

		if (!hide) {
			return convertView;
		}

		TextView username = (TextView) convertView.findViewById(R.id.username);
		username.setText(user.getNickname());

		// 发布时间
		TextView pubTime = (TextView) convertView.findViewById(R.id.time);
		// now is captured once and reused for the year comparison below, so both checks see the
		// same instant.
		long now = System.currentTimeMillis();
		long time = now - mRecord.getRecordTime();
		String timeValue = null;
		// The buckets are under a minute, minutes, hours, then calendar years, months or days from
		// TimeUtil.getNeturalAge. Example: 7,200,000 ms is under 86,400,000, so 7,200,000 /
		// 3,600,000 = 2 gives "2小时前".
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
				that.setTimeInMillis(mRecord.getRecordTime());
				Calendar cnow = Calendar.getInstance();
				cnow.setTimeInMillis(System.currentTimeMillis());
				int[] values = TimeUtil.getNeturalAge(that, cnow);
				if (values[0] > 0) {
					timeValue = new StringBuilder().append(values[0])
							.append("年前").toString();
				} else if (values[1] > 0) {
					timeValue = new StringBuilder().append(values[1])
							.append("个月前").toString();
				} else {
					timeValue = new StringBuilder().append(values[2])
							.append("天前").toString();
				}
			}
		}
		// Reached only when the record time is after now; the year is dropped when both dates fall
		// in the same year, e.g. "05-03 14:20", otherwise the full "yyyy-MM-dd HH:mm" is used.
		if (timeValue == null) {
			String formateTemplate = null;
			Date date1 = new Date(now);
			Date date2 = new Date(mRecord.getRecordTime());
			if (date1.getYear() == date2.getYear()) {
				formateTemplate = "MM-dd HH:mm";
			} else {
				formateTemplate = "yyyy-MM-dd HH:mm";
			}
			SimpleDateFormat dateformat = new SimpleDateFormat(formateTemplate);
			timeValue = dateformat.format(new Date(mRecord.getRecordTime()));
		}
		pubTime.setText(timeValue);

		// The age view is optional in the layout; its date is the user time when the adapter's
		// time format is 1 and the record time otherwise, and a missing user or birthday becomes
		// 0.
		AgeDateView age = (AgeDateView) convertView.findViewById(R.id.age);
		if (age != null) {
			age.setDate(mAdapter.getTimeFormat() == 1 ? mRecord.getUserTime()
					: mRecord.getRecordTime());
			age.setBirthday((user == null || user.getBirthday() == null) ? 0
					: user.getBirthday().getDate());
			age.setBabyName(user == null ? "" : user.getBabyName());
		}

		TextView fastreplyLabel = (TextView) convertView
				.findViewById(R.id.count);
		fastreplyLabel.setText(String.valueOf(mRecord.getFastreplysCount()));
		ImageView fastreplyicon = (ImageView) convertView
				.findViewById(R.id.fastreply_icon);
		// With no fast replies the count label turns INVISIBLE rather than GONE, so the icon keeps
		// its place in the row.
		if (mRecord.getFastreplysCount() > 0) {
			fastreplyicon.setImageResource(R.drawable.fastreply_icon);
			fastreplyLabel.setVisibility(View.VISIBLE);
		} else {
			fastreplyicon.setImageResource(R.drawable.fastreply_icon_);
			fastreplyLabel.setVisibility(View.INVISIBLE);
		}

		TextView name = (TextView) convertView.findViewById(R.id.participant);
		name.setText(new StringBuilder().append(user.getNickname())
				.append("  参加了此次活动").toString());

		TextView title = (TextView) convertView
				.findViewById(R.id.activity_title);
		title.setText(mRecord.getActivity().getmHeadline());

		View tag = convertView.findViewById(R.id.tag);
		View record_header = convertView.findViewById(R.id.record_header);
		// The tag view exists only in some layouts; when it is absent, the header, portrait
		// background and clock styling are left untouched.
		if (tag != null) {
			int resourceid = mRecord.getTagResourceId(false);
			int recordheaderbackground = mRecord.getRecordHeaderBackGround();
			// A value of -1 from getTagResourceId means no tag: the tag is hidden and the plain
			// clock icon and time color are used; a tag switches to the alternate clock icon and
			// white time text.
			if (resourceid != -1) {
				tag.setVisibility(View.VISIBLE);
				((ImageView) tag).setImageResource(resourceid);

				record_header.setBackgroundResource(recordheaderbackground);
				p.setBackgroundResource(mRecord.getPortraitBackGround());

				((ImageView) convertView.findViewById(R.id.clock_icon))
						.setImageResource(R.drawable.clock_icon_);
				pubTime.setTextColor(Color.WHITE);

			} else {
				tag.setVisibility(View.INVISIBLE);
				record_header.setBackgroundResource(recordheaderbackground);

				p.setBackgroundResource(mRecord.getPortraitBackGround());

				((ImageView) convertView.findViewById(R.id.clock_icon))
						.setImageResource(R.drawable.clock_icon);
				pubTime.setTextColor(mContext.getResources().getColor(
						R.color.auxiliaryContent));
			}
		}

		// A new listener is attached on each bind, so a tap always reads the current mRecord's
		// activity id.
		convertView.findViewById(R.id.activity_bottom_parent)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = WuliApplication.getInstance()
								.switchActivity(11);
						Bundle bundle = new Bundle();
						// The activity id travels under "cur_activity_id", and the transition
						// slides the new screen in from the right.
						bundle.putLong("cur_activity_id", mRecord
								.getActivity().getmId());
						intent.putExtras(bundle);
						WuliApplication.mActivateActivity
								.startActivity(intent);
						WuliApplication.mActivateActivity
								.overridePendingTransition(R.anim.right_in,
										R.anim.left_out);
					}
				});
		return convertView;
	}
}
