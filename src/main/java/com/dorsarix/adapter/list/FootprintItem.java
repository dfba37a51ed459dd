/*
 * One milestone row in the growth footprint list, with two modes on one layout. With a record,
 * getView shows the record header and bottom and defers to RecordItem. Without one, it hides them
 * and shows the milestone icon and title, and a row click opens a word-or-picture publish popup.
 * The choice goes to FootprintListAdapter.onPublishClick with the milestone. In both modes,
 * tapping the title opens KnowledgeDetailActivity with the milestone as the knowledge extra.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.KnowledgeDetailActivity;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean._Record;
import com.dorsarix.widget.AsyncImageView;

/**
 * 成长足迹中的一个里程碑行：已有记录时显示该记录（记录的内容由 WordFootprintItem、PictureFootprintItem 填入），
 * 还没有记录时显示里程碑，点击可选择发布文字或照片；点击里程碑标题打开它的育儿知识
 */
public class FootprintItem extends RecordItem {

	/**
	 * 发布方式：文字、照片（与记录类型一致）
	 */
	public static final int PUBLISH_WORD = 1;
	public static final int PUBLISH_PICTURE = 2;

	/**
	 * 发布足迹的弹出菜单，全部足迹共用一个；返回键由 FootprintListAdapter.onKeyback 关闭它
	 */
	public static PopupWindow mPopup;

	Milestone mMilestone;

	public FootprintItem(Context context, ListAdapter adapter, Milestone milestone, _Record record, boolean isSelf) {
		// mMilestone feeds the empty-row mode and both click handlers.
		super(context, adapter, record, isSelf, false);
		mMilestone = milestone;
	}

	@Override
	public int getType() {
		return ListItemFactory.TYPE_MILEPOST;
	}

	protected View createView() {
		return createView(R.layout.item_milepost);
	}

	/**
	 * 有记录时整行按记录显示（RecordItem 绑定），点击打开记录；只有里程碑时收起记录的头部和底栏，
	 * 只显示里程碑的图标和标题，点击弹出发布菜单。两种行上点击标题都打开育儿知识
	 */
	@Override
	public View getView(int position, View convertView) {
		if (convertView == null) {
			convertView = createView();
		}
		View header = convertView.findViewById(R.id.record_header);
		View bottom = convertView.findViewById(R.id.record_bottom_parent);
		TextView title = (TextView) convertView.findViewById(R.id.knowledge);
		// The listener is set before the branch so the title opens knowledge in either mode.
		title.setOnClickListener(mKnowledgeClickListener);
		if (mRecord != null) {
			// Views are recycled between modes, so visibility hidden by an empty row must be
			// restored here.
			header.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			return super.getView(position, convertView);
		}
		header.setVisibility(View.GONE);
		bottom.setVisibility(View.GONE);

		AsyncImageView icon = (AsyncImageView) convertView.findViewById(R.id.footprint_icon);
		// The icon is hidden, reconfigured with the screen's tag and cache label, and shown again.
		// Registering it lets the adapter hide and show it with the rest.
		icon.hide();
		icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.icon_footprint));
		icon.setActivity(mAdapter.getActivity());
		icon.setImageCacheLabel(mAdapter.getActivity() + "small_picture");
		icon.setUrl(mMilestone.getIcon());
		icon.show();
		mAdapter.addImageView(icon);

		title.setVisibility(View.VISIBLE);
		title.setText(mMilestone.getTitle());

		// A view reused from record mode gets a null tag and the publish click in place of what it
		// had.
		convertView.setTag(null);
		convertView.setOnClickListener(mPublishClickListener);
		return convertView;
	}

	private View.OnClickListener mKnowledgeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = WuliApplication.getInstance().switchActivity(WuliApplication.KNOWLEDGE_DETAIL_ACTIVITY);
			Bundle bundle = new Bundle();
			bundle.putSerializable(KnowledgeDetailActivity.KEY_KNOWLEDGE, mMilestone);
			intent.putExtras(bundle);
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	};

	private View.OnClickListener mPublishClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPublishPopup(v);
		}
	};

	private void showPublishPopup(View anchor) {
		// Only one popup is shown at a time, because an open one from any row is closed before the
		// shared field is replaced.
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
		View content = createView(R.layout.popup_publish_footprint);
		content.findViewById(R.id.publish_word).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				publish(PUBLISH_WORD);
			}
		});
		content.findViewById(R.id.publish_picture).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				publish(PUBLISH_PICTURE);
			}
		});
		// Focusable, outside-touchable and given a transparent background, so a touch outside
		// dismisses it.
		mPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setBackgroundDrawable(new ColorDrawable(0));
		mPopup.setOutsideTouchable(true);
		mPopup.showAsDropDown(anchor);
	}

	private void publish(int type) {
		// The popup closes first. The cast requires this row to belong to a FootprintListAdapter.
		mPopup.dismiss();
		((FootprintListAdapter) mAdapter).onPublishClick(mMilestone, type);
	}
}
