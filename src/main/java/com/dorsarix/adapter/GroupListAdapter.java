/*
 * Builds a sectioned Android list of groups: an optional activity banner row, then a labelled
 * section of the user's groups, then a labelled section of recommended groups. addGroups and
 * addGroup sort incoming groups into three holders, and the count-adjusting methods edit stored
 * groups in place by id. notifyDataSetChanged must run after any change, because it recomputes the
 * label positions and row count that getCount, getItem and getItemViewType read. getView
 * dispatches by row type to builders that inflate and size a row once, then rebind only when the
 * group is flagged for refresh or the recycled row last showed a different group.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.Group;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends WuliBaseAdapter {
	/**
	 * TYPE_COUNT must stay equal to the number of distinct values getItemViewType can return,
	 * since getViewTypeCount reports it to the list for view recycling.
	 */
	private final int GROUP_TYPE_ACTIVITY = 0, GROUP_TYPE_MY_GROUP_LABEL = 1,
			GROUP_TYPE_MY_GROUP = 2, GROUP_TYPE_RECMD_GROUP_LABEL = 3,
			GROUP_TYPE_RECMD_GROUP = 4, TYPE_COUNT = 5;

	private Context mContext;
	private LayoutInflater mInflater;
	private Group mActivityGroup;
	private List<Group> mMyGroups, mRecmdGroups;
	/**
	 * Positions of the two label rows, set by notifyDataSetChanged; Integer.MIN_VALUE marks an
	 * empty section so no real position ever matches it.
	 */
	private int myGroupIndex, recmdGroupIndex;
	/**
	 * Cached row count; stale until notifyDataSetChanged recomputes it.
	 */
	private int mCount;
	/**
	 * Passed to image views through setActivity and used as the prefix of their image cache
	 * labels.
	 */
	private String mTag;

	public GroupListAdapter(Context context, String tag) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mTag = tag;
		mMyGroups = new ArrayList<Group>();
		mRecmdGroups = new ArrayList<Group>();
	}

	/**
	 * Every group is flagged for refresh so its next bind redraws it. Type 0 takes the single
	 * activity slot, so a later one replaces an earlier one; members' groups and types 1 and 2 go
	 * to the user's section; all others are recommended. Ids are not checked, so duplicates are
	 * kept.
	 */
	public void addGroups(List<Group> groups) {
		for (Group group : groups) {
			group.setNeedToRefresh(true);
			if (group.getGroupType() == 0) {
				mActivityGroup = group;
			} else if (group.isMyGroup()
					|| group.getGroupType() == 1
					|| group.getGroupType() == 2) {
				mMyGroups.add(group);
			} else {
				mRecmdGroups.add(group);
			}
		}
	}

	/**
	 * Same sorting rule as addGroups, for one group.
	 */
	public void addGroup(Group group) {
		group.setNeedToRefresh(true);
		if (group.getGroupType() == 0) {
			mActivityGroup = group;
		} else if (group.isMyGroup()
				|| group.getGroupType() == 1
				|| group.getGroupType() == 2) {
			mMyGroups.add(group);
		} else {
			mRecmdGroups.add(group);
		}
	}

	/**
	 * Finds the stored group with the same id, removes it and re-adds the new one through
	 * addGroup, so it moves to the end of whichever section its current type and membership
	 * select. The activity group is not searched, and an unknown id changes nothing.
	 */
	public void onChanged(Group group) {
		for (int i = 0; i < mMyGroups.size(); i++) {
			Group g = mMyGroups.get(i);
			if (group.getGroupId() == g.getGroupId()) {
				mMyGroups.remove(i);
				addGroup(group);
				return;
			}
		}
		for (int i = 0; i < mRecmdGroups.size(); i++) {
			Group g = mRecmdGroups.get(i);
			if (group.getGroupId() == g.getGroupId()) {
				mRecmdGroups.remove(i);
				addGroup(group);
				return;
			}
		}
	}

	/**
	 * Only the stored instance with the matching id is changed; the argument just supplies the id.
	 * An accepted applicant lowers the apply count by one and raises the user count by one, with
	 * no floor at zero.
	 */
	public void addFriend(Group group) {
		for (int i = 0; i < mMyGroups.size(); i++) {
			Group g = mMyGroups.get(i);
			if (group.getGroupId() == g.getGroupId()) {
				g.setApplyCount(g.getApplyCount() - 1);
				g.setUserCount(g.getUserCount() + 1);
				g.setNeedToRefresh(true);
				return;
			}
		}
		for (int i = 0; i < mRecmdGroups.size(); i++) {
			Group g = mRecmdGroups.get(i);
			if (group.getGroupId() == g.getGroupId()) {
				g.setApplyCount(g.getApplyCount() - 1);
				g.setUserCount(g.getUserCount() + 1);
				g.setNeedToRefresh(true);
				return;
			}
		}
	}
	/**
	 * A removed member lowers the stored group's user count by one and flags it for redraw.
	 */
	public void delFriend(Group group){
		for (int i = 0; i < mMyGroups.size(); i++) {
			Group g = mMyGroups.get(i);
			if (group.getGroupId() == g.getGroupId()) {
				g.setUserCount(g.getUserCount() - 1);
				g.setNeedToRefresh(true);
				return;
			}
		}
		for (int i = 0; i < mRecmdGroups.size(); i++) {
			Group g = mRecmdGroups.get(i);
			if (group.getGroupId() == g.getGroupId()) {
				g.setUserCount(g.getUserCount() - 1);
				g.setNeedToRefresh(true);
				return;
			}
		}
	}
	/**
	 * A rejected applicant lowers only the apply count.
	 */
	public void rejectRequest(Group group){
		for (int i = 0; i < mMyGroups.size(); i++) {
			Group g = mMyGroups.get(i);
			if (group.getGroupId() == g.getGroupId()) {
				g.setApplyCount(g.getApplyCount() - 1);
				g.setNeedToRefresh(true);
				return;
			}
		}
		for (int i = 0; i < mRecmdGroups.size(); i++) {
			Group g = mRecmdGroups.get(i);
			if (group.getGroupId() == g.getGroupId()) {
				g.setApplyCount(g.getApplyCount() - 1);
				g.setNeedToRefresh(true);
				return;
			}
		}
	}

	public int getCount() {
		return mCount;
	}

	/**
	 * Example: activity present, two own groups, three recommended gives myGroupIndex 1 and
	 * recmdGroupIndex 4. Position 0 is the activity, 1 a label (null), 2 and 3 map to own groups 0
	 * and 1, 4 is a label, 5 to 7 map to recommended 0 to 2. With no own groups, MIN_VALUE plus
	 * zero makes the range test fail for every position.
	 */
	public Object getItem(int position) {
		Group group = null;
		if (position == 0 && mActivityGroup != null) {
			group = mActivityGroup;
		} else if (position == myGroupIndex) {
			// label row, no item
		} else if (position <= myGroupIndex + mMyGroups.size()) {
			group = mMyGroups.get(position - myGroupIndex - 1);
		} else if (position == recmdGroupIndex) {
			// label row, no item
		} else {
			group = mRecmdGroups.get(position - recmdGroupIndex - 1);
		}
		return group;
	}
	/**
	 * Only the holders are emptied; mCount and the label positions keep their old values until
	 * notifyDataSetChanged runs.
	 */
	public void clear() {
		mActivityGroup=null;
		mRecmdGroups.clear();
		mMyGroups.clear();
		super.clear();
	}

	/**
	 * The position doubles as the id, so ids are not stable when rows move.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Tests run in the same order as getItem so each row's type always agrees with the item it
	 * maps to.
	 */
	public int getItemViewType(int position) {
		return position == 0 && mActivityGroup != null ? GROUP_TYPE_ACTIVITY
				: position == myGroupIndex ? GROUP_TYPE_MY_GROUP_LABEL
						: position <= myGroupIndex + mMyGroups.size() ? GROUP_TYPE_MY_GROUP
								: position == recmdGroupIndex ? GROUP_TYPE_RECMD_GROUP_LABEL
										: GROUP_TYPE_RECMD_GROUP;
	}

	/**
	 * Each non-empty section takes one label row plus its items. Example: no activity, no own
	 * groups and three recommended gives myGroupIndex MIN_VALUE, recmdGroupIndex 0 and a count of
	 * 4.
	 */
	public void notifyDataSetChanged() {
		int i = 0;
		if (mActivityGroup != null) {
			i++;
		}
		if (mMyGroups.size() > 0) {
			myGroupIndex = i;
			i += mMyGroups.size() + 1;
		} else {
			myGroupIndex = Integer.MIN_VALUE;
		}
		if (mRecmdGroups.size() > 0) {
			recmdGroupIndex = i;
			i += mRecmdGroups.size() + 1;
		} else {
			recmdGroupIndex = Integer.MIN_VALUE;
		}
		mCount = i;
		super.notifyDataSetChanged();
	}

	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Label rows have a null item, so only the activity and group types cast getItem.
		int type = getItemViewType(position);
		switch (type) {
		case GROUP_TYPE_ACTIVITY:
			Group activityGroup = (Group) getItem(position);
			view = getActivityGroupView(position, convertView, activityGroup);
			break;
		case GROUP_TYPE_MY_GROUP_LABEL:
			view = getMyGroupLabel(position, convertView);
			break;
		case GROUP_TYPE_MY_GROUP:
		// Both group sections share one row layout and binding.
		case GROUP_TYPE_RECMD_GROUP:
			Group group = (Group) getItem(position);
			view = getMyGroupView(position, convertView, group);
			break;
		case GROUP_TYPE_RECMD_GROUP_LABEL:
			view = getRecmdGroupLabel(position, convertView);
			break;
		}
		return view;
	}

	/**
	 * On inflation the picture spans the display width at a third of it in height, e.g. 1080 wide
	 * gives 1080 by 360. On rebind the processor set here is replaced by a picture processor of
	 * the same size, and the cache label gets the big-picture suffix.
	 */
	private View getActivityGroupView(int position, View convertView,
			Group group) {
		AsyncImageView picture;
		ViewTag tag;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_item_active, null);
			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			ViewGroup.LayoutParams params = picture.getLayoutParams();
			params.width = display.getWidth();
			params.height = params.width / 3;
			picture.setLayoutParams(params);
			ImageOptions imgOptions = new ImageOptions();
			imgOptions.setWidth(params.width);
			imgOptions.setHeight(params.height);
			imgOptions.setShape("rect");
			picture.setImageOptions(imgOptions);
			picture.setImageProcessor(ImageProcessorFactory
					.getActivityImageProcessor(params.width, params.height, 0));
			tag = new ViewTag();
			convertView.setTag(tag);
		} else {
			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			tag = (ViewTag) convertView.getTag();
		}
		// Compares by reference: a recycled row already showing this instance is left alone unless
		// flagged, and clearing the flag lets later binds skip the work.
		if (group.isNeedToRefresh() || tag.group != group) {
			tag.group = group;
			group.setNeedToRefresh(false);
			picture.hideNoRecycle();
			picture.setUrl(group.getCoverImageUrl());
			picture.setActivity(mTag);
			picture.setImageCacheLabel(mTag + "big_picture");
			ViewGroup.LayoutParams params = picture.getLayoutParams();
			picture.setImageProcessor(ImageProcessorFactory
					.getPictureImageProcessor(params.width, params.height, 0));
			picture.show();
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(group.getGroupName());
		}
		return convertView;
	}

	/**
	 * The label text is set only when inflating; a recycled view already carries it because the
	 * list reuses only views of the same type.
	 */
	private View getMyGroupLabel(int position, View convertView) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_item_label, null);
			TextView label = (TextView) convertView.findViewById(R.id.label);
			label.setText("我的圈子");
		}
		return convertView;
	}

	private View getRecmdGroupLabel(int position, View convertView) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.recmd_group_item_label,
					null);
			TextView label = (TextView) convertView.findViewById(R.id.label);
			label.setText("推荐圈子");
		}
		return convertView;
	}

	/**
	 * With W as display width minus the padding dimension, the row is W by W/3, the picture holder
	 * a W/3 square and the picture that square less the padding. Example: 1080 and 40 give W 1040,
	 * row 1040 by 346, holder 346 square, picture 306 square.
	 */
	private View getMyGroupView(int position, View convertView, Group group) {
		AsyncImageView picture;
		ViewTag tag;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_item, null);
			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			int dimen = (int) mContext.getResources().getDimension(
					R.dimen.record_padding);
			View group_parent = convertView.findViewById(R.id.group_parent);
			ViewGroup.LayoutParams params = group_parent.getLayoutParams();
			params.width = display.getWidth() - dimen;
			params.height = params.width / 3;
			group_parent.setLayoutParams(params);

			View picture_parent = convertView
					.findViewById(R.id.picture_parent);
			params = picture_parent.getLayoutParams();
			params.height = (display.getWidth() - dimen) / 3;
			params.width = params.height;
			picture_parent.setLayoutParams(params);

			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			params.width = (display.getWidth() - dimen) / 3 - dimen;
			params.height = params.width;
			picture.setLayoutParams(params);
			ImageOptions imgOptions = new ImageOptions();
			imgOptions.setWidth(params.width);
			imgOptions.setHeight(params.height);
			imgOptions.setShape("rect");
			picture.setImageOptions(imgOptions);
			picture.setActivity(mTag);
			picture.setImageCacheLabel(mTag + "medium_picture");
			View state_parent = convertView.findViewById(R.id.state_parent);
			ViewGroup.MarginLayoutParams state_params = (ViewGroup.MarginLayoutParams) state_parent
					.getLayoutParams();
			// With a padding of 40 this gives a right margin of 8.
			state_params.rightMargin = dimen / 4 - 2;
			state_parent.setLayoutParams(state_params);
			tag = new ViewTag();
			convertView.setTag(tag);
		} else {
			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			tag = (ViewTag) convertView.getTag();
		}
		if (group.isNeedToRefresh() || tag.group != group) {
			tag.group = group;
			group.setNeedToRefresh(false);
			ViewGroup.LayoutParams params = picture.getLayoutParams();
			picture.setImageProcessor(ImageProcessorFactory
					.getActivityImageProcessor(params.width, params.height, 0));
			picture.hideNoRecycle();
			// An empty cover URL leaves the picture hidden.
			if (!TextUtils.isEmpty(group.getCoverImageUrl())) {
				picture.setUrl(group.getCoverImageUrl());
				picture.show();
			}
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(group.getGroupName());
			TextView descn = (TextView) convertView
					.findViewById(R.id.descripiton);
			descn.setText(group.getDescription());
			TextView usercount = (TextView) convertView
					.findViewById(R.id.usercount);
			usercount.setText("成员\t" + group.getUserCount());
			TextView topiccount = (TextView) convertView
					.findViewById(R.id.topiccount);
			topiccount.setText("话题\t" + group.getTopicCount());
			TextView replycount = (TextView) convertView
					.findViewById(R.id.replycount);
			// New topic counts above 99 show as 99+; zero or less hides the badge while INVISIBLE
			// keeps its space.
			if (group.getTopicNew() > 0) {
				replycount.setVisibility(View.VISIBLE);
				if (group.getTopicNew() > 99) {
					replycount.setText("99+");
				} else {
					replycount.setText(String.valueOf(group.getTopicNew()));
				}
			} else {
				replycount.setVisibility(View.INVISIBLE);
			}
			View state_parent = convertView.findViewById(R.id.state_parent);
			ImageView stateIcon = (ImageView) convertView
					.findViewById(R.id.state_icon);
			TextView stateLabel = (TextView) convertView
					.findViewById(R.id.state_label);
			// First match wins: a positive hit value hides the state badge, then audit text, then
			// pending text for a non-public group with status 2, then the applicant count with its
			// icon, else hidden.
			if (group.getGroupHit()>0) {
				state_parent.setVisibility(View.GONE);
			} else if (group.isAudit()) {
				state_parent.setVisibility(View.VISIBLE);
				stateIcon.setVisibility(View.GONE);
				stateLabel.setText("审核中...");
			} else if (!group.isPublic() && group.getStatus() == 2) {
				state_parent.setVisibility(View.VISIBLE);
				stateIcon.setVisibility(View.GONE);
				stateLabel.setText("批准中...");
			} else if (group.getApplyCount() > 0) {
				state_parent.setVisibility(View.VISIBLE);
				stateIcon.setVisibility(View.VISIBLE);
				stateLabel.setText(String.valueOf(group.getApplyCount()));
			} else {
				state_parent.setVisibility(View.GONE);
			}
			ImageView private_icon = (ImageView) convertView
					.findViewById(R.id.private_icon);
			// The private icon shows only for non-public groups whose type is neither 1 nor 2.
			if (!group.isPublic()&&group.getGroupType()!=1&&group.getGroupType()!=2) {
				private_icon.setVisibility(View.VISIBLE);
			} else {
				private_icon.setVisibility(View.GONE);
			}
			ImageView qipao = (ImageView) convertView
					.findViewById(R.id.huatiqipao);
			if (group.hasNewReply()) {
				qipao.setVisibility(View.VISIBLE);
			} else {
				qipao.setVisibility(View.INVISIBLE);
			}

		}
		return convertView;
	}

	/**
	 * Stored as the row's view tag so a later bind can tell which Group instance the row last
	 * showed.
	 */
	private class ViewTag {
		Group group;
	}

}
