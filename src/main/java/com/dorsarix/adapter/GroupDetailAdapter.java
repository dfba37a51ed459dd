/*
 * Backs a list screen that shows one group header row followed by the group's topics, building and
 * refreshing each row's views. Callers install the group with setGroup and feed topics through the
 * add, change and remove methods. Every position is mapped to either the header or a topic by
 * whether mGroup is set. Rows are only re-bound when the model's refresh flag is set or the
 * recycled row held another topic, which keeps scrolling cheap. Taps on header controls go through
 * one shared listener that runs join or leave tasks, updates mGroup and broadcasts the change.
 */
package com.dorsarix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.User;
import com.dorsarix.event.GroupEventDispatch;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.task.JoinGroupTask;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.PortraitAsyncImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GroupDetailAdapter extends WuliBaseAdapter {

	/**
	 * Used for inflating layouts, reading dimensions and window metrics, and as the owner of
	 * alerts and dialogs.
	 */
	private Context mContext;

	/**
	 * Topic rows in display order; list index i appears at adapter position i + 1 while a group is
	 * set.
	 */
	private List<Topic> mTopics;

	/**
	 * Optional header model; while null there is no header row and topics start at position 0.
	 */
	private Group mGroup;

	private final String TEXT_FORMAT = "<font color='#333333'>%s</font><font color='#999999'><b>%s</b></font>";

	private final int TYPE_GROUP_INFO = 1;
	private final int TYPE_TOPIC_ITEM = 2;

	/**
	 * Screen tag handed to every image view and prefixed onto its cache label, so each screen's
	 * images are grouped under their own labels.
	 */
	private String mTag;

	public GroupDetailAdapter(Context context, String tag) {
		mContext = context;
		mTag = tag;
		mTopics = new ArrayList<Topic>();
	}

	/**
	 * Flags the group so the next header bind rewrites all header views, even on a recycled row.
	 */
	public void setGroup(Group group) {
		mGroup = group;
		mGroup.setNeedToRefresh(true);
	}

	/**
	 * Appends in the given order and flags each topic, so recycled rows cannot keep stale content
	 * for them.
	 */
	public void addTopics(List<Topic> topics) {
		for (Topic topic : topics) {
			topic.setNeedtorefresh(true);
			mTopics.add(topic);
		}
	}

	/**
	 * Inserts at a list index, not an adapter position; with a header, index 0 shows at position
	 * 1.
	 */
	public void addTopic(Topic topic, int index) {
		topic.setNeedtorefresh(true);
		mTopics.add(index, topic);
	}

	/**
	 * Matches on topic id and removes only the first match. Topics before the match are flagged
	 * because they are visited on the way, while topics after it are left as they are.
	 */
	public void removeTopic(Topic newTopic) {
		for (int i = 0; i < mTopics.size(); i++) {
			Topic topic = mTopics.get(i);
			if (topic.getTopicId() == newTopic.getTopicId()) {
				mTopics.remove(i);
				break;
			} else {
				topic.setNeedtorefresh(true);
			}
		}
	}

	/**
	 * Puts the new object in the old topic's slot so its position is kept, and flags it for
	 * rebinding; nothing happens when no id matches.
	 */
	public void changeTopic(Topic newTopic) {
		for (int i = 0; i < mTopics.size(); i++) {
			Topic topic = mTopics.get(i);
			if (topic.getTopicId() == newTopic.getTopicId()) {
				mTopics.remove(i);
				mTopics.add(i, newTopic);
				newTopic.setNeedtorefresh(true);
				break;
			}
		}
	}

	/**
	 * Clears only the topics; mGroup stays, so the header row still counts after a clear.
	 */
	public void clear() {
		super.clear();
		mTopics.clear();
	}

	/**
	 * The header adds one row: a group with 5 topics gives 6, and no group with 5 topics gives 5.
	 */
	public int getCount() {
		int size = mTopics.size();
		return (mGroup != null ? 1 : 0) + size;

	}

	/**
	 * Returns the Group for the header and a Topic otherwise; with a group, position 3 maps to
	 * mTopics.get(2).
	 */
	public Object getItem(int position) {
		return mGroup != null && position == 0 ? mGroup
				: mTopics.get(mGroup != null ? position - 1 : position);
	}

	/**
	 * Positions stand in for ids, so ids are not stable across inserts or removals.
	 */
	public long getItemId(int position) {
		return position;
	}

	private static final int TYPE_COUNT = 3;

	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Only the first row is the header, and only while a group is set, so header and topic layouts
	 * are never recycled into each other.
	 */
	public int getItemViewType(int position) {
		return mGroup != null && position == 0 ? TYPE_GROUP_INFO
				: TYPE_TOPIC_ITEM;
	}

	/**
	 * Sends each position to the builder for its row type; the switch has no other branch that
	 * does work.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		switch (type) {
		case TYPE_GROUP_INFO:
			convertView = getGroupInfoView(position, convertView, parent);
			break;
		case TYPE_TOPIC_ITEM:
			convertView = getTopicView(position, convertView, parent);
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Inflating and sizing happen once per new row. Filling in the text and buttons happens only
	 * when the group's refresh flag is set, so after changing mGroup the flag must be set again
	 * for the header to change.
	 */
	public View getGroupInfoView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.group_detail_header, null);

			// Sizes derive from screen width: on a 1080 px screen with 20 px padding the header is
			// 1060 by 353, the picture frame 353 square and the picture 353 - 60 = 293 square.
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int padding = (int) mContext.getResources().getDimension(
					R.dimen.anohot_record_padding);

			View group_parent = convertView.findViewById(R.id.group_parent);
			ViewGroup.LayoutParams params = group_parent.getLayoutParams();
			params.width = display.getWidth() - padding;
			params.height = params.width / 3;
			group_parent.setLayoutParams(params);

			View picture_parent = convertView.findViewById(R.id.picture_parent);
			params = picture_parent.getLayoutParams();
			params.height = (display.getWidth() - padding) / 3;
			params.width = params.height;
			picture_parent.setLayoutParams(params);

			AsyncImageView picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			params.width = (display.getWidth() - padding) / 3 - padding * 3;
			params.height = params.width;
			picture.setLayoutParams(params);

			// The decode size and the processor match the laid-out picture size, so images are
			// prepared at the size they are drawn.
			ImageOptions options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			options.setShape("rect");

			picture.setImageOptions(options);
			picture.setImageProcessor(ImageProcessorFactory
					.getActivityImageProcessor(params.width, params.height, 0));
			picture.setActivity(mTag);
			picture.setImageCacheLabel(mTag + "medium_picture");
		}

		// The flag is cleared before binding, so later calls reuse this row as is until something
		// sets it again.
		if (mGroup.isNeedToRefresh()) {
			mGroup.setNeedToRefresh(false);
			AsyncImageView picture = (AsyncImageView) convertView
					.findViewById(R.id.picture);
			picture.hideNoRecycle();
			picture.setUrl(mGroup.getCoverImageUrl());
			picture.show();

			TextView description = (TextView) convertView
					.findViewById(R.id.descn);
			description.setText(mGroup.getDescription());

			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(mGroup.getGroupName());

			TextView userCount = (TextView) convertView
					.findViewById(R.id.usercount);
			// A user type of 1 (creator) also sees the pending apply count, for example 12 + 3,
			// but only when that count is above zero.
			if (mGroup.getUserType() == 1) {
				if (mGroup.getApplyCount() > 0)
					userCount.setText("成员：" + mGroup.getUserCount() + " + "
							+ mGroup.getApplyCount());
				else
					userCount.setText("成员：" + mGroup.getUserCount());
			} else {
				userCount.setText("成员：" + mGroup.getUserCount());
			}

			TextView topicCount = (TextView) convertView
					.findViewById(R.id.topiccount);
			topicCount.setText("话题：" + mGroup.getTopicCount());

			TextView replyCount = (TextView) convertView
					.findViewById(R.id.replycount);
			replyCount.setText("回帖：" + String.valueOf(mGroup.getReplyCount()));

			View recmdParentView = convertView.findViewById(R.id.recmd_parent);
			
			Button joinGroupView = (Button) convertView
					.findViewById(R.id.btn_join);
			View recmdBtnView = convertView.findViewById(R.id.btn_recmd);
			TextView exitBtnView = (TextView) convertView.findViewById(R.id.btn_exit);

			View groupMoreInfoView = convertView
					.findViewById(R.id.more_info_parent);
			ImageView btnmoreInfo = (ImageView) convertView
					.findViewById(R.id.btn_more);

			// Branches are checked in order, so the audit state wins over user type, and user type
			// 1 wins over status 2 or 1. Any other status shows the join button with the details
			// panel open.
			if (mGroup.isAudit()) {
				// 审批中
				joinGroupView.setVisibility(View.VISIBLE);
				recmdParentView.setVisibility(View.GONE);

				joinGroupView.setText("审批中...");
				btnmoreInfo.setImageResource(R.drawable.activity_moreinfo_icon);
			} else if (mGroup.getUserType() == 1) {
				// 创建者
				joinGroupView.setVisibility(View.GONE);
				recmdParentView.setVisibility(View.VISIBLE);
				exitBtnView.setText("设置");
				btnmoreInfo.setImageResource(R.drawable.activity_moreinfo_icon);
				groupMoreInfoView.setVisibility(View.GONE);
			} else if (mGroup.getStatus() == 2) {
				// 待审批
				joinGroupView.setVisibility(View.VISIBLE);
				recmdParentView.setVisibility(View.GONE);

				joinGroupView.setText("批准中...");
				btnmoreInfo
						.setImageResource(R.drawable.activity_moreinfo_icon_);
				groupMoreInfoView.setVisibility(View.VISIBLE);
			} else if (mGroup.getStatus() == 1) {
				// 通过审批
				joinGroupView.setVisibility(View.GONE);
				recmdParentView.setVisibility(View.VISIBLE);
				exitBtnView.setText("退出社群");
				btnmoreInfo.setImageResource(R.drawable.activity_moreinfo_icon);
				groupMoreInfoView.setVisibility(View.GONE);
			} else {
				joinGroupView.setVisibility(View.VISIBLE);
				recmdParentView.setVisibility(View.GONE);
				joinGroupView.setText("加入圈子");
				btnmoreInfo
						.setImageResource(R.drawable.activity_moreinfo_icon_);
				groupMoreInfoView.setVisibility(View.VISIBLE);
			}

			// Each tappable view carries the row root as its tag, so the shared listener can find
			// that row's sibling views.
			btnmoreInfo.setTag(convertView);
			btnmoreInfo.setOnClickListener(groupInfoViewClickLitener);

			joinGroupView.setTag(convertView);
			joinGroupView.setOnClickListener(groupInfoViewClickLitener);
			
			recmdParentView.setTag(convertView);
			recmdParentView.setOnClickListener(groupInfoViewClickLitener);
			
			recmdBtnView.setTag(convertView);
			recmdBtnView.setOnClickListener(groupInfoViewClickLitener);

			exitBtnView.setTag(convertView);
			exitBtnView.setOnClickListener(groupInfoViewClickLitener);
			
			userCount.setTag(convertView);
			userCount.setOnClickListener(groupInfoViewClickLitener);
		}

		return convertView;
	}

	/**
	 * One listener serves every header control and branches on the tapped view's id. It reads and
	 * writes mGroup directly, so it always acts on the adapter's current group.
	 */
	private View.OnClickListener groupInfoViewClickLitener = new View.OnClickListener() {

		public void onClick(View v) {
			final View convertView = (View) v.getTag();
			
			
			final View recmdParentView = convertView.findViewById(R.id.recmd_parent);
			final TextView joinGroupView = (TextView) convertView.findViewById(R.id.btn_join);
			
			View groupMoreInfoView = convertView
					.findViewById(R.id.more_info_parent);
			ImageView btnmoreInfo = (ImageView) convertView
					.findViewById(R.id.btn_more);
			
			switch (v.getId()) {
			case R.id.btn_more:
				// Toggles the details panel and swaps the arrow icon to match; isShown also needs
				// the view's parents to be visible.
				if (groupMoreInfoView.isShown()) {
					btnmoreInfo.setImageResource(R.drawable.activity_moreinfo_icon);
					groupMoreInfoView.setVisibility(View.GONE);
				} else {
					btnmoreInfo.setImageResource(R.drawable.activity_moreinfo_icon_);
					groupMoreInfoView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.usercount:
				// The member screen opens only for a public group or one with status 1; otherwise
				// the tap does nothing.
				if(mGroup.isPublic() || mGroup.getStatus()==1){
					Intent intent = WuliApplication.getInstance().switchActivity(35);
					Bundle bundle = new Bundle();
					bundle.putSerializable("group", mGroup);
					intent.putExtras(bundle);
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(
							R.anim.right_in, R.anim.left_out);
				}
				break;
			case R.id.btn_join:
				// Guarded so that nothing is sent while the group is in audit or status 2, which
				// stops repeated join requests.
				if (!mGroup.isAudit() && mGroup.getStatus() != 2) {
					// 加入圈子
					new JoinGroupTask(mGroup.getGroupId(),
							1,mGroup.getRecmdUserId(), new JoinGroupTask.JoinGroupListener() {
								public void success(int action, String msg) {
									// The task ends with an action code, and 1 is the branch that
									// records the membership change. Group type 3 also sets the
									// my-group flag.
									if (action == 1) {
										if (mGroup.getGroupType() == 3) {
											// 加入群组
											mGroup.setIsMyGroup(true);
										}
										// A public group is joined straight away: status becomes 1
										// and the recommend panel replaces the join button on this
										// row.
										if (mGroup.isPublic()) {
											if(!TextUtils.isEmpty(msg)){
												SysUtil.alert(mContext, msg);
											}
											// 直接公开
											mGroup.setStatus(1);
											recmdParentView.setVisibility(View.VISIBLE);
											joinGroupView.setVisibility(View.GONE);
										} else {
											// 需要申请
											mGroup.setStatus(2);
											mGroup.setApplyCount(mGroup.getApplyCount() + 1);
											mGroup.setNeedToRefresh(true);
											
											if(!TextUtils.isEmpty(msg)){
												AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
												builder.setCancelable(false);
												builder.setMessage(msg);
												builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

													// Relabels the button and removes its listener once
													// the dialog is confirmed, so no more taps reach
													// this row's join button.
													public void onClick(DialogInterface dialog, int arg1) {
														dialog.dismiss();
														joinGroupView.setText("批准中...");
														joinGroupView.setOnClickListener(null);
													}
												});
												builder.create().show();
											}
										}
									} else {
										recmdParentView.setVisibility(View.GONE);
										joinGroupView.setVisibility(View.VISIBLE);
										if (mGroup.getGroupType() == 3)
											mGroup.setIsMyGroup(false);
									}
									// Both branches broadcast the updated group so other screens
									// can react to the same object.
									GroupEventDispatch.getInstance()
											.changeGroup(mGroup);
								}
							}).execute();
				}
				break;
				case R.id.btn_exit:
					// A creator gets the group settings screen with is_update set instead of
					// leaving; everyone else sends the task with action 2.
					if (mGroup.getUserType() == 1) {
						Intent intent = WuliApplication.getInstance().switchActivity(32);
						Bundle bundle = new Bundle();
						bundle.putSerializable("group", mGroup);
						bundle.putBoolean("is_update", true);
						intent.putExtras(bundle);
						WuliApplication.mActivateActivity.startActivity(intent);
						WuliApplication.mActivateActivity.overridePendingTransition(
								R.anim.right_in, R.anim.left_out);
					} else {
						// 退出圈子
						new JoinGroupTask(mGroup.getGroupId(),
								2,mGroup.getRecmdUserId(), new JoinGroupTask.JoinGroupListener() {
									public void success(int action, String msg) {
										// Action 1 keeps the member layout. Any other result
										// resets status to 0 and shows the join button, so the
										// header binds as a non-member next time.
										if (action == 1) {
											recmdParentView.setVisibility(View.VISIBLE);
											joinGroupView.setVisibility(View.GONE);
										} else {
											recmdParentView.setVisibility(View.GONE);
											joinGroupView.setVisibility(View.VISIBLE);
											mGroup.setStatus(0);
											if (mGroup.getGroupType() == 3)
												mGroup.setIsMyGroup(false);
										}
										GroupEventDispatch.getInstance()
												.changeGroup(mGroup);
									}
								}).execute();
					}
					break;
				case R.id.btn_recmd:
					// Passed under the key recom_group, unlike the group key used by the other
					// screens.
					Intent intent = WuliApplication.getInstance().switchActivity(25);
					Bundle bundle = new Bundle();
					bundle.putSerializable("recom_group", mGroup);
					intent.putExtras(bundle);
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(
							R.anim.right_in, R.anim.left_out);
					break;
				}
			}
	};

	/**
	 * New rows are sized once and given a ViewTag. A row is re-bound only when its topic is
	 * flagged or the row last showed a different topic object.
	 */
	public View getTopicView(int position, View convertView, ViewGroup parent) {
		Topic topic = (Topic) getItem(position);

		ViewTag tag = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.topic_item, null);
			PortraitAsyncImageView portrait = (PortraitAsyncImageView) convertView
					.findViewById(R.id.portrait);
			portrait.hideNoRecycle();
			portrait.setActivity(mTag);

			int width = (int) mContext.getResources().getDimension(R.dimen.Topic_Portrait_Size);
			int height = width;

			// The portrait is square and drawn as a circle; the processor gets half the width, the
			// circle's radius.
			ViewGroup.LayoutParams params = portrait.getLayoutParams();
			params.width = width;
			params.height = height;
			portrait.setLayoutParams(params);

			ImageOptions options = new ImageOptions();
			options.setWidth(width);
			options.setHeight(height);
			options.setShape("circle");
			portrait.setImageOptions(options);
			portrait.setImageCacheLabel(mTag + "small_picture");
			portrait.setImageProcessor(ImageProcessorFactory
					.getSuperPortraitProcessor(params.width / 2));

			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int padding = (int) mContext.getResources().getDimension(
					R.dimen.anohot_record_padding);

			View picture_parent = convertView.findViewById(R.id.picture_parent);
			params = picture_parent.getLayoutParams();
			// On a 1080 px screen with 20 px padding the frame is 360 - 20 = 340 square and the
			// picture inside is 340 - 40 = 300 square.
			params.height = display.getWidth() / 3 - padding;
			params.width = params.height;
			picture_parent.setLayoutParams(params);

			AsyncImageView picture = (AsyncImageView) convertView
					.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			params.width = display.getWidth() / 3 - padding - padding * 2;
			params.height = params.width;
			picture.setLayoutParams(params);

			options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			options.setShape("rect");

			picture.setImageOptions(options);
			picture.setImageProcessor(ImageProcessorFactory
					.getActivityImageProcessor(params.width, params.height, 0));
			picture.setActivity(mTag);
			picture.setImageCacheLabel(mTag + "medium_picture");

			tag = new ViewTag();
			convertView.setTag(tag);
		} else {
			tag = (ViewTag) convertView.getTag();

		}

		PortraitAsyncImageView portrait = (PortraitAsyncImageView) convertView
				.findViewById(R.id.portrait);
		AsyncImageView picture = (AsyncImageView) convertView
				.findViewById(R.id.picture);

		// The identity check catches recycled rows even when the topic's flag is off. The flag is
		// not cleared here, so a flagged topic is re-bound every time it is shown.
		if (topic.isNeedtorefresh() || tag.mTopic != topic) {

			User user = topic.getUser();

			tag.mTopic = topic;

			View picture_parent = convertView.findViewById(R.id.picture_parent);

			portrait.hideNoRecycle();
			portrait.setUrl(user.getProfileImageUrl());
			portrait.show();

			picture.hideNoRecycle();

			// Topics with no page URL hide the whole picture frame, so the row shrinks rather than
			// leaving an empty square.
			if (!TextUtils.isEmpty(topic.getPageUrl())) {
				picture.setUrl(topic.getPageUrl());
				picture.show();
				picture_parent.setVisibility(View.VISIBLE);
			} else {
				picture_parent.setVisibility(View.GONE);
			}

			TextView name = (TextView) convertView.findViewById(R.id.username);
			name.setText(user.getNickname());

			TextView pubTime = (TextView) convertView.findViewById(R.id.time);
			long now = System.currentTimeMillis();
			long time = now - topic.getCreateTime();
			String timeValue = null;
			// Ages under a minute, an hour and a day are shown in whole minutes or hours, rounded
			// down: 90 minutes is 5,400,000 ms and gives 1 hour. A negative age, meaning a create
			// time in the future, skips this chain and keeps timeValue null.
			if (time >= 0)
				if (time < 60 * 1000L) {
					timeValue = "刚刚";
				} else if (time < 60 * 60 * 1000L) {
					timeValue = (time / (60 * 1000L)) + "分钟前";
				} else if (time < 24 * 60 * 60 * 1000L) {
					timeValue = (time / (60 * 60 * 1000L)) + "小时前";
				} else {
					// 超过一天按自然年、月、日计算
					Calendar createCal = Calendar.getInstance();
					createCal.setTimeInMillis(topic.getCreateTime());
					Calendar nowCal = Calendar.getInstance();
					nowCal.setTimeInMillis(System.currentTimeMillis());
					// Past a day, the age is taken as calendar years, months and days from the two
					// dates; the largest non-zero part is shown, or else the day count.
					int[] age = TimeUtil.getNeturalAge(createCal, nowCal);
					if (age[0] > 0) {
						timeValue = age[0] + "年前";
					} else if (age[1] > 0) {
						timeValue = age[1] + "个月前";
					} else {
						timeValue = age[2] + "天前";
					}
				}

			// Reached only for future create times: it shows a formatted date, leaving out the
			// year when both dates fall in the same year.
			if (timeValue == null) {
				Date date1 = new Date(now);
				Date date2 = new Date(topic.getCreateTime());

				String pattern = "yyyy-MM-dd HH:mm";
				if (date1.getYear() == date2.getYear())
					pattern = "MM-dd HH:mm";

				timeValue = new SimpleDateFormat(pattern).format(new Date(
						topic.getCreateTime()));
			}

			pubTime.setText(timeValue);

			TextView topic_title = (TextView) convertView
					.findViewById(R.id.topic_title);

			topic_title.setText(topic.getTitle());

			TextView topic_replycount = (TextView) convertView
					.findViewById(R.id.replycount);
			topic_replycount.setText("回帖："
					+ String.valueOf(topic.getReplyCount()));

			ImageView urgentIcon = (ImageView) convertView
					.findViewById(R.id.urgent_icon);

			// Type 1 shows the urgent marker; any other type hides it, so a recycled row never
			// keeps the icon from a previous topic.
			if (topic.getType() == 1) {
				// 急招
				urgentIcon.setVisibility(View.VISIBLE);
			} else {
				urgentIcon.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Remembers which topic object the row last showed, which is what the identity check in
	 * getTopicView compares against.
	 */
	private class ViewTag {
		Topic mTopic;
	}

}
