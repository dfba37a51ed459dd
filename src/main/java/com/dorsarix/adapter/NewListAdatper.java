/*
 * Feeds a ListView with feed records shown as word, picture, activity, group or topic rows. Each
 * layout is inflated and sized once per recycled view, and a row is rebound only when its ViewTag
 * points at a different record or the record is flagged for refresh. This adapter owns the record
 * list and changes it through addRecord, addRecords, removeRecord and onChanged; the caller must
 * then notify the list. Every row binder hands off to shared helpers for the header, footer,
 * fast-reply strip and up to three comments. Click listeners read records, users, groups or topics
 * from view tags to open screens, the reply popup or the share and delete menu, and reply()
 * updates reply arrays and counters on the record itself.
 */
package com.dorsarix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.ReplyPopupWindow;
import com.dorsarix.bean.AudioReply;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.task.DeleteRecordTask;
import com.dorsarix.task.PlayRecordFeedbackTask;
import com.dorsarix.task.ViewTask;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AgeDateView;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.PlayerBtnView;
import com.dorsarix.widget.PortraitAsyncImageView;
import com.dorsarix.widget._PictureWall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class NewListAdatper extends WuliBaseAdapter implements ReplyPopupWindow.ReplyListener {

	/**
	 * HTML template for text comments: the first %s takes the nickname and the second the reply
	 * text. initNormalReply turns the result into styled text through Html.fromHtml.
	 */
	private final String TEXT_FORMAT = "<font color='#000000'>%s</font>：<font color='#999999'><b>%s</b></font>";

	/**
	 * Stored as each row view's tag so a recycled row remembers which record it last showed. The
	 * bind methods compare this reference to skip rebinding, and mViewClickListener reads it to
	 * find the tapped record.
	 */
	private class ViewTag {
		_Record record;
	}

	/**
	 * Row kinds returned by getItemViewType. Each must be a distinct value below TYPE_COUNT,
	 * because ListView keeps a separate recycle pool per type and hands back only views of the
	 * same kind.
	 */
	private static final int TYPE_WORD_RECORD = 0;

	private static final int TYPE_REGEIST_RECORD = 1;

	private static final int TYPE_PICTURE_RECORD = 2;

	private static final int TYPE_ACTIVITY_RECORD = 3;

	private static final int TYPE_GROUP_RECORD = 4;

	private static final int TYPE_TOPIC_RECORD = 5;

	/**
	 * getViewTypeCount reports this value, and ListView sizes its recycle pools from it, so it
	 * must cover every row kind constant.
	 */
	private static final int TYPE_COUNT = 6;

	/**
	 * Records in display order: ListView position n is index n here. Callers must call
	 * notifyDataSetChanged after adding, removing or replacing records.
	 */
	private List<_Record> mRecords;

	/**
	 * Passed to ReplyPopupWindow so the popup can place itself relative to the list.
	 */
	private ListView mListView;
	
	private LayoutInflater mInflater;

	private Context mContext;

	/**
	 * Used as the activity key for every image view and player, and as the prefix of every image
	 * cache label. Images loaded for this list are therefore grouped under one owner.
	 */
	private String mTag;
	
	/**
	 * Receives the share choice made in the publish menu.
	 */
	protected ShareRecordListener mShareListener;

	public NewListAdatper(Context context, ListView listview, String tag, ShareRecordListener shareListener) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mTag = tag;
		mRecords = new ArrayList<_Record>();
		mListView = listview;
		mShareListener = shareListener;
	}

	// 获取最新的记录
	public _Record[] getTopRecords(int size) {
		// Copies the first size records in list order. The add comes before the size check, so a
		// non-empty list always yields at least one record, even for size 0. Example: five records
		// and size 3 give indices 0 to 2.
		List<_Record> records = new ArrayList<_Record>(size);
		for (_Record record : mRecords) {
			records.add(record);
			if (records.size() >= size) {
				break;
			}
		}
		_Record[] result = new _Record[records.size()];
		records.toArray(result);

		return result;
	}

	public void addRecord(_Record record, int index) {
		// Inserts the record without the type filter that addRecords applies. The index must be
		// between 0 and the current size, or ArrayList throws IndexOutOfBoundsException.
		mRecords.add(index, record);
	}

	public void addRecords(_Record[] records) {
		for (_Record record : records) {
			int type = record.getRecordType();
			// Keeps only types 1, 2, 4, 10, 13 and 14, which are the ones getItemViewType maps to
			// a row kind. Records added here therefore always have a layout, and any other type is
			// dropped silently.
			if (type == 2 || type == 10 || type == 1 || type == 4 || type == 13 || type == 14) {
				mRecords.add(record);
			}
		}
	}

	public boolean removeRecord(_Record delRecord) {
		boolean flag = false;
		_Record r = null;
		// Records are matched by ID, so a different instance with the same ID is also removed. The
		// loop runs over the whole list and flags every record, so on the next getView every
		// visible row passes the ViewTag identity check and fully rebinds.
		for (_Record record : mRecords) {
			if (record.getRecordID() == delRecord.getRecordID()) {
				r = record;
				flag = true;
			}
			record.setNeedToRefresh(true);
		}
		// The removal happens after the loop because removing inside the for-each would make its
		// iterator throw ConcurrentModificationException.
		if (r != null) {
			mRecords.remove(r);
		}
		return flag;
	}

	/**
	 * Puts newRecord at the position of the record with the same ID and flags it so its row
	 * rebinds. If no ID matches, the list is left unchanged.
	 */
	public void onChanged(_Record newRecord) {
		for (_Record record : mRecords) {
			if (newRecord.getRecordID() == record.getRecordID()) {
				int i = mRecords.indexOf(record);
				mRecords.remove(i);
				newRecord.setNeedToRefresh(true);
				// The break right after the remove and add is required: continuing the for-each
				// over the modified list would throw ConcurrentModificationException.
				mRecords.add(i, newRecord);
				break;
			}
		}
	}

	/**
	 * Hides every image view registered through addImageView, empties that list and then requests
	 * garbage collection so the released bitmaps can be reclaimed. clear() relies on this to
	 * release images before the records go.
	 */
	public void hide() {
		for (AsyncImageView imageView : mImageViews) {
			imageView.hide();
		}
		mImageViews.clear();
		System.gc();
	}

	public void hideUseless() {

		// Trims the registered image views to the two most recently added, hiding the oldest
		// first. For each view hidden, the records are scanned from the end for the one whose
		// image URL matches, and that record is flagged so its picture reloads when its row is
		// bound again. Example: five registered views take three hide-and-scan rounds and leave
		// the last two.
		while (mImageViews.size() > 2) {
			AsyncImageView imageview = mImageViews.get(0);
			imageview.hide();
			mImageViews.remove(0);
			for (int i = mRecords.size() - 1; i >= 0; i--) {
				_Record record = mRecords.get(i);
				String url = record.getRecordImageUrl();
				if (url != null && url.equals(imageview.getUrl())) {
					record.setNeedToRefresh(true);
					break;
				}
			}
		}
	}

	@Override
	public void clear() {
		// Images are hidden first, then the base adapter state is cleared, then the records.
		hide();
		super.clear();
		mRecords.clear();
	}

	@Override
	public int getCount() {
		return mRecords.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mRecords.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Types 1 and 4 are text records and types 2 and 10 are picture records. When isActivity()
		// is true, both groups use the activity layout instead. Types 13 and 14 always map to
		// group and topic rows.
		int type = mRecords.get(position).getRecordType();
		switch (type) {
		case 1:
		case 4:
			return mRecords.get(position).isActivity() ? TYPE_ACTIVITY_RECORD
					: TYPE_WORD_RECORD;
		case 2:
		case 10:
			return mRecords.get(position).isActivity() ? TYPE_ACTIVITY_RECORD
					: TYPE_PICTURE_RECORD;
		case 13:
			return TYPE_GROUP_RECORD;
		case 14:
			return TYPE_TOPIC_RECORD;
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_WORD_RECORD:
			convertView = getWordRecordView(position, convertView);
			break;
		case TYPE_PICTURE_RECORD:
			convertView = getPictureRecordView(position, convertView);
			break;
		case TYPE_ACTIVITY_RECORD:
			convertView = getActivityRecord(position, convertView);
			break;
		case TYPE_GROUP_RECORD:
			convertView = getGroupView(position, convertView);
			break;
		case TYPE_TOPIC_RECORD:
			convertView = getTopicView(position, convertView);
			break;
		default:
			break;
		}
		// Every row, whatever its kind, opens the record detail screen when tapped. The listener
		// finds the record through the ViewTag that each bind method sets.
		convertView.setOnClickListener(mViewClickListener);
		return convertView;
	}

	/**
	 * Binds a text-only row. The pane width is set only when the view is first inflated; recycled
	 * views keep their params and only have their data rebound.
	 */
	private View getWordRecordView(int position, View convertView) {
		final _Record record = mRecords.get(position);

		ViewTag viewTag = null;
		boolean isUpdate = false;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.word_record, null);

			viewTag = new ViewTag();
			convertView.setTag(viewTag);

			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_padding);

			View parent = convertView.findViewById(R.id.record_pane);
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			// The pane width is the screen width minus record_padding. For example, a 720 px
			// display with 40 px padding gives 680 px.
			params.width = display.getWidth() - padding;

			parent.setLayoutParams(params);
		} else {
			viewTag = (ViewTag) convertView.getTag();
		}

		// Rebinds when the view shows another record, or the same record flagged for refresh.
		// isUpdate is true only in the second case, which lets initFastReplies patch the existing
		// strip instead of rebuilding it.
		if (viewTag.record != record || record.isNeedToRefresh()) {
			if (viewTag.record == record) {
				isUpdate = true;
			}
			viewTag.record = record;

			TextView content = (TextView) convertView.findViewById(R.id.content);
			content.setText(record.getRecordContent());

			initRecordTitle(record, convertView);

			initRecordBottom(record, convertView);

			initFastReplies(record, convertView, isUpdate);

			initNormalReplies(record, convertView);
		}

		return convertView;
	}

	/**
	 * Binds a picture row: a square image, optional text, and an audio player block when the
	 * record has audio. Sizes are fixed when the view is inflated; data is rebound under the same
	 * ViewTag rule as word rows.
	 */
	private View getPictureRecordView(int position, View convertView) {
		final _Record record = mRecords.get(position);
		PlayerBtnView playerpane = null;
		AsyncImageView picture = null;
		ViewTag viewTag = null;
		boolean isUpdate = false;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.picture_record, null);

			viewTag = new ViewTag();
			convertView.setTag(viewTag);

			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_padding);

			View parent = convertView.findViewById(R.id.record_pane);
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			params.width = display.getWidth() - padding;

			parent.setLayoutParams(params);

			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			params.width = display.getWidth() - padding;
			// The picture is a square whose side equals the pane width, so a 720 px screen with 40
			// px padding gives a 680 by 680 picture.
			params.height = display.getWidth() - padding;
			picture.setLayoutParams(params);

			playerpane = (PlayerBtnView) convertView.findViewById(R.id.record_player_pane);
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) playerpane
					.getLayoutParams();
			// Puts the player button below the square picture: its top margin is the picture
			// height plus playerbtn_margintop. For example, 680 plus a 20 px dimension gives 700
			// px.
			mp.topMargin = params.height
					+ (int) mContext.getResources().getDimension(R.dimen.playerbtn_margintop);
			playerpane.setLayoutParams(mp);

		} else {
			viewTag = (ViewTag) convertView.getTag();
			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			playerpane = (PlayerBtnView) convertView.findViewById(R.id.record_player_pane);
		}

		if (viewTag.record != record || record.isNeedToRefresh()) {
			if (viewTag.record == record)
				isUpdate = true;
			viewTag.record = record;

			// The processor and ImageOptions take their size from the params set at inflation, so
			// they always match the laid-out square.
			ViewGroup.LayoutParams params = picture.getLayoutParams();
			picture.setImageProcessor(ImageProcessorFactory.getPictureImageProcessor(params.width,
					params.height, 0));

			picture.setActivity(mTag);
			// When big-picture caching is allowed, the view gets a cache label and is hidden
			// without recycling its bitmap. Otherwise plain hide() runs. Either way this happens
			// before the new URL is set and shown.
			if (ImageCache.mCanCacheBigPicture) {
				picture.setImageCacheLabel(mTag + "big_picture");
				picture.hideNoRecycle();
			} else {
				picture.hide();
			}

			ImageOptions options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			options.setShape("rect");
			picture.setImageOptions(options);

			String url = record.getRecordImageUrl();
			picture.setUrl(url);
			picture.show();

			// Registers the view with the base adapter so hide() and hideUseless() can release it
			// later.
			addImageView(picture);

			TextView content = (TextView) convertView.findViewById(R.id.content);
			content.setVisibility(TextUtils.isEmpty(record.getRecordContent()) ? View.GONE
					: View.VISIBLE);
			content.setText(record.getRecordContent());

			final TextView times = (TextView) convertView.findViewById(R.id.playtimes);

			final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);

			// Audio records show the player, progress bar and play counter. Other records hide all
			// three, so a recycled row that last showed audio does not keep its player visible.
			if (record.isAudioRecord()) {
				playerpane.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				times.setVisibility(View.VISIBLE);
				times.setText("播放" + record.getmPlayCount() + "次");

				// The listener captures this record and this row's progress and counter views.
				// Playback moves the bar, each finished play raises the local count and relabels
				// it, and starting playback sends a PlayRecordFeedbackTask with the record ID.
				playerpane.init(mTag, record.getDuration(), record.getAudioUrl(), new int[] {
						R.drawable.audio_large_1, R.drawable.audio_large_2,
						R.drawable.audio_large_3 }, new PlayerBtnView.UpdateListener() {

					@Override
					public void updatePlayTime(int playtime) {
						progress.setProgress(playtime);
					}

					@Override
					public void updatePlayedTimes() {
						record.setPlayCount(record.getmPlayCount() + 1);
						times.setText("播放" + record.getmPlayCount() + "次");
					}

					@Override
					public void playrecord() {
						new PlayRecordFeedbackTask(record.getRecordID()).execute();
					}
				});
			} else {
				playerpane.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				times.setVisibility(View.GONE);
			}

			initRecordTitle(record, convertView);

			initRecordBottom(record, convertView);

			initFastReplies(record, convertView, isUpdate);

			initNormalReplies(record, convertView);
		}
		return convertView;
	}

	/**
	 * Activity rows share one layout: type 1 records show their text in a square text box, and all
	 * other types show a square rounded picture. Unlike the other row kinds, the image processor
	 * is reset on every call, outside the rebind check.
	 */
	private View getActivityRecord(int position, View convertView) {
		final _Record record = mRecords.get(position);
		AsyncImageView picture = null;
		TextView content = null;
		ViewTag viewTag = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.picture_activity_record, null);

			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_padding);

			viewTag = new ViewTag();
			convertView.setTag(viewTag);

			View parent = convertView.findViewById(R.id.record_pane);
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			params.width = display.getWidth() - padding;

			parent.setLayoutParams(params);

			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			params.width = display.getWidth() - padding;
			params.height = display.getWidth() - padding;
			picture.setLayoutParams(params);

			content = (TextView) convertView.findViewById(R.id.content);
			params = content.getLayoutParams();
			params.width = display.getWidth() - padding;
			params.height = display.getWidth() - padding;
			content.setLayoutParams(params);

		} else {
			viewTag = (ViewTag) convertView.getTag();
			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			content = (TextView) convertView.findViewById(R.id.content);
		}

		ViewGroup.LayoutParams params = picture.getLayoutParams();
		picture.setImageProcessor(ImageProcessorFactory.getActivityImageProcessor(params.width,
				params.height, 8));

		if (viewTag.record != record || record.isNeedToRefresh()) {
			viewTag.record = record;

			// Type 1 is a text kind in getItemViewType, so only text is shown here; the picture is
			// hidden and not loaded.
			if (record.getRecordType() == 1) {
				picture.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				content.setText(record.getRecordContent());
			} else {
				picture.setVisibility(View.VISIBLE);
				content.setVisibility(View.GONE);

				picture.setActivity(mTag);
				if (ImageCache.mCanCacheBigPicture) {
					picture.setImageCacheLabel(mTag + "big_picture");
					picture.hideNoRecycle();
				} else {
					picture.hide();
				}

				ImageOptions options = new ImageOptions();
				options.setWidth(params.width);
				options.setHeight(params.height);
				options.setShape("round_rect");
				picture.setImageOptions(options);

				String url = record.getRecordImageUrl();
				picture.setUrl(url);
				picture.show();
			}

			// The picture is registered even when it is hidden for a text record.
			addImageView(picture);

			TextView fastreplyLabel = (TextView) convertView.findViewById(R.id.count);
			// The fast reply count is shown only when it is positive. At zero the label becomes
			// INVISIBLE, so it keeps its space, and the icon switches to the empty variant.
			fastreplyLabel.setText(String.valueOf(record.getFastreplysCount()));

			ImageView fastreplyicon = (ImageView) convertView.findViewById(R.id.fastreply_icon);
			if (record.getFastreplysCount() > 0) {
				fastreplyicon.setImageResource(R.drawable.fastreply_icon);
				fastreplyLabel.setVisibility(View.VISIBLE);
			} else {
				fastreplyicon.setImageResource(R.drawable.fastreply_icon_);
				fastreplyLabel.setVisibility(View.INVISIBLE);
			}

			TextView name = (TextView) convertView.findViewById(R.id.participant);
			name.setText(record.getUser().getNickname() + "  参加了此次活动");

			TextView title = (TextView) convertView.findViewById(R.id.activity_title);
			title.setText(record.getActivity().getmHeadline());

			initRecordTitle(record, convertView);

			// Tapping the bottom area opens the activity screen from the application's current
			// activity, passing the activity ID under cur_activity_id.
			convertView.findViewById(R.id.activity_bottom_parent).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = WuliApplication.getInstance().switchActivity(11);
							Bundle bundle = new Bundle();
							bundle.putLong("cur_activity_id", record.getActivity().getmId());
							intent.putExtras(bundle);
							WuliApplication.mActivateActivity.startActivity(intent);
							WuliApplication.mActivateActivity.overridePendingTransition(
									R.anim.right_in, R.anim.left_out);
						}
					});
		}
		return convertView;
	}

	private View getGroupView(int position, View convertView) {
		final _Record record = mRecords.get(position);
		AsyncImageView picture = null;
		ViewTag viewTag = null;
		boolean isUpdate = false;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_record, null);

			viewTag = new ViewTag();
			convertView.setTag(viewTag);

			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_padding);

			View parent = convertView.findViewById(R.id.record_pane);
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			params.width = display.getWidth() - padding;

			parent.setLayoutParams(params);

			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			// The group cover is a square a quarter of the pane width; for example, a 680 px pane
			// gives a 170 by 170 cover. Options and processor are set only at inflation because
			// this size never changes for the view.
			params.width = (display.getWidth() - padding) / 4;
			params.height = params.width;
			picture.setLayoutParams(params);

			ImageOptions options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			options.setShape("rect");
			picture.setImageOptions(options);
			picture.setImageProcessor(ImageProcessorFactory.getPictureImageProcessor(params.width,
					params.height, 0));
		} else {
			viewTag = (ViewTag) convertView.getTag();
			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
		}

		if (viewTag.record != record || record.isNeedToRefresh()) {
			if (viewTag.record == record)
				isUpdate = true;
			viewTag.record = record;

			final Group group = record.getGroup();

			picture.setActivity(mTag);
			if (ImageCache.mCanCacheBigPicture) {
				picture.setImageCacheLabel(mTag + "big_picture");
				picture.hideNoRecycle();
			} else {
				picture.hide();
			}

			String url = group.getCoverImageUrl();

			// An empty cover URL collapses the picture, and only a shown cover is registered for
			// later hiding.
			if (!TextUtils.isEmpty(url)) {
				picture.setVisibility(View.VISIBLE);
				picture.setUrl(url);
				picture.show(); // 把他显示在view上
				addImageView(picture);
			} else {
				picture.setVisibility(View.GONE);
			}

			// The Group is stored on the info item so the shared groupClickListener can read it
			// when the item is tapped.
			convertView.findViewById(R.id.group_info_item).setTag(group);
			convertView.findViewById(R.id.group_info_item).setOnClickListener(groupClickListener);

			TextView groupTitle = (TextView) convertView.findViewById(R.id.groupTitle);
			groupTitle.setText(group.getGroupName());

			initRecordTitle(record, convertView);

			initRecordBottom(record, convertView);

			initFastReplies(record, convertView, isUpdate);

			initNormalReplies(record, convertView);

		}

		return convertView;
	}

	/**
	 * Same structure as the group row, but the thumbnail is the topic's page URL and taps go to
	 * topicClickListener.
	 */
	private View getTopicView(int position, View convertView) {
		final _Record record = mRecords.get(position);
		AsyncImageView picture = null;
		ViewTag viewTag = null;
		boolean isUpdate = false;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.topic_record, null);

			viewTag = new ViewTag();
			convertView.setTag(viewTag);

			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_padding);

			View parent = convertView.findViewById(R.id.record_pane);
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			params.width = display.getWidth() - padding;

			parent.setLayoutParams(params);

			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			params.width = (display.getWidth() - padding) / 4;
			params.height = params.width;
			picture.setLayoutParams(params);

			ImageOptions options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			options.setShape("rect");
			picture.setImageOptions(options);
			picture.setImageProcessor(ImageProcessorFactory.getPictureImageProcessor(params.width,
					params.height, 0));
		} else {
			viewTag = (ViewTag) convertView.getTag();
			picture = (AsyncImageView) convertView.findViewById(R.id.picture);
		}

		if (viewTag.record != record || record.isNeedToRefresh()) {
			if (viewTag.record == record)
				isUpdate = true;
			viewTag.record = record;

			// The Topic is stored on topic_info_item below, so the same object is handed to the
			// topic screen.
			final Topic topic = record.getTopic();

			picture.setActivity(mTag);
			if (ImageCache.mCanCacheBigPicture) {
				picture.setImageCacheLabel(mTag + "big_picture");
				picture.hideNoRecycle();
			} else {
				picture.hide();
			}

			String url = topic.getPageUrl();

			if (!TextUtils.isEmpty(url)) {
				picture.setVisibility(View.VISIBLE);
				picture.setUrl(url);
				picture.show(); // 把他显示在view上
				addImageView(picture);
			} else {
				picture.setVisibility(View.GONE);
			}

			convertView.findViewById(R.id.topic_info_item).setTag(topic);
			convertView.findViewById(R.id.topic_info_item).setOnClickListener(topicClickListener);

			TextView groupTitle = (TextView) convertView.findViewById(R.id.topicTitle);
			groupTitle.setText(topic.getTitle());

			initRecordTitle(record, convertView);

			initRecordBottom(record, convertView);

			initFastReplies(record, convertView, isUpdate);

			initNormalReplies(record, convertView);

		}

		return convertView;
	}

	/**
	 * Fills the header shared by every row kind: circular portrait, nickname, relative publish
	 * time and tag-dependent colours. Every row layout must therefore contain userphoto, username
	 * and time views.
	 */
	private void initRecordTitle(final _Record record, View convertView) {
		PortraitAsyncImageView p = (PortraitAsyncImageView) convertView.findViewById(R.id.userphoto);

		p.hideNoRecycle();
		p.setActivity(mTag);
		User user = record.getUser();
		p.setUrl(user.getProfileImageUrl());
		p.setImageProcessor(ImageProcessorFactory.getBigPortraitProcessor());
		int width = (int) mContext.getResources().getDimension(R.dimen.RecordTitle_Portrait_Size_Big);
		int height = width;

		ImageOptions options = new ImageOptions();
		options.setWidth(width);
		options.setHeight(height);
		options.setShape("circle");
		p.setImageOptions(options);
		p.setImageCacheLabel(mTag + "medium_picture");

		p.show();

		TextView name = (TextView) convertView.findViewById(R.id.username);
		name.setText(user.getNickname());

		TextView pubTime = (TextView) convertView.findViewById(R.id.time);

		// Relative time buckets: under a minute shows the just-now label, under an hour whole
		// minutes, and under a day whole hours. Integer division truncates, so 150,000 ms gives 2
		// minutes and 7,199,999 ms gives 1 hour. Older ages come from TimeUtil.getNeturalAge,
		// whose indices 0, 1 and 2 are labelled as years, months and days; the first non-zero of
		// years or months wins, else days.
		long now = System.currentTimeMillis();
		long time = now - record.getRecordTime();
		String timeValue = null;

		if (time >= 0) {
			if (time < 60 * 1000) {
				timeValue = "刚刚";
			} else if (time < 60 * 60 * 1000) {
				timeValue = time / (60 * 1000) + "分钟前";
			} else if (time < 24 * 60 * 60 * 1000) {
				timeValue = time / (60 * 60 * 1000) + "小时前";
			} else {
				Calendar that = Calendar.getInstance();
				that.setTimeInMillis(record.getRecordTime());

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

		// Reached only when the record time is later than now, giving a negative difference. An
		// absolute date is then shown, including the year only when it differs from the current
		// year.
		if (timeValue == null) {
			Date date1 = new Date(now);
			Date date2 = new Date(record.getRecordTime());

			String pattern;
			if (date1.getYear() == date2.getYear()) {
				pattern = "MM-dd HH:mm";
			} else {
				pattern = "yyyy-MM-dd HH:mm";
			}

			timeValue = new SimpleDateFormat(pattern).format(new Date(record.getRecordTime()));
		}

		pubTime.setText(timeValue);

		// 设置记录TAG和背景图
		View recordTag = convertView.findViewById(R.id.tag);
		View record_header = convertView.findViewById(R.id.record_header);
		// Only layouts with a tag view get this styling. A tag resource of -1 means no tag: the
		// tag is made INVISIBLE, and dark text with the normal clock icon is used. Otherwise the
		// tag image is shown with white text and the alternate clock icon. Both branches take the
		// header and portrait backgrounds from the record.
		if (recordTag != null) {
			int resourceid = record.getTagResourceId(false);
			int recordheaderbackground = record.getRecordHeaderBackGround();
			if (resourceid != -1) {
				recordTag.setVisibility(View.VISIBLE);
				((ImageView) recordTag).setImageResource(resourceid);
				record_header.setBackgroundResource(recordheaderbackground);
				p.setBackgroundResource(record.getPortraitBackGround());
				((ImageView) convertView.findViewById(R.id.clock_icon))
						.setImageResource(R.drawable.clock_icon_);
				pubTime.setTextColor(0xffffffff);
				name.setTextColor(0xffffffff);
			} else {
				recordTag.setVisibility(View.INVISIBLE);
				record_header.setBackgroundResource(recordheaderbackground);
				p.setBackgroundResource(record.getPortraitBackGround());
				((ImageView) convertView.findViewById(R.id.clock_icon))
						.setImageResource(R.drawable.clock_icon);
				pubTime.setTextColor(mContext.getResources().getColor(R.color.auxiliaryContent));
				name.setTextColor(0xff000000);
			}

		}

	}

	/**
	 * Fills the footer: the owner-only publish button, the milestone, the reply counters, the fast
	 * reply tap target, the baby icon, the age and the location. Views that some layouts lack are
	 * null-checked before use.
	 */
	private void initRecordBottom(final _Record record, View convertView) {
		ImageView pub_btn = (ImageView) convertView.findViewById(R.id.btn_pub);

		// The publish button, which opens the share and delete menu, appears only on the current
		// user's own records. The record travels on the button's tag to mPubOnClick.
		if (record.getUser().getId() == WuliApplication.getInstance().getCurrentUser().getId()) {
			pub_btn.setVisibility(View.VISIBLE);
			pub_btn.setTag(record);
			pub_btn.setOnClickListener(mPubOnClick);

		} else {
			pub_btn.setVisibility(View.GONE);
		}

		AsyncImageView icon = (AsyncImageView) convertView.findViewById(R.id.footprint_icon);
		TextView knowledge = (TextView) convertView.findViewById(R.id.knowledge);

		// With a milestone, its icon is loaded as a small circle over the footprint default
		// drawable and its title is shown. Without one, both views are gone.
		if (record.getMs() != null) {
			Milestone ms = record.getMs();

			icon.setActivity(mTag);
			icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.icon_footprint));
			icon.setUrl(ms.getIcon());
			icon.setActivity(mTag);
			icon.setImageCacheLabel(mTag + "small_picture");
			int small_portrait = (int) mContext.getResources().getDimension(
					R.dimen.Portrait_Size_Small);

			// 设定显示的尺寸
			ImageOptions options = new ImageOptions();
			options.setWidth(small_portrait);
			options.setHeight(small_portrait);
			options.setShape("circle");
			icon.setImageOptions(options);

			icon.show();

			knowledge.setVisibility(View.VISIBLE);
			knowledge.setText(ms.getTitle());
		} else {
			knowledge.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
		}

		TextView fastreplyLabel = (TextView) convertView.findViewById(R.id.fastreply_label);
		TextView normalreplyLabel = (TextView) convertView.findViewById(R.id.normalreply_label);

		fastreplyLabel.setText("赞" + record.getFastreplysCount());
		normalreplyLabel.setText("评论" + record.getReplysCount());

		ImageView fastreplyicon = (ImageView) convertView.findViewById(R.id.fastreply_icon);
		ImageView normalreplyicon = (ImageView) convertView.findViewById(R.id.commentreply_icon);

		// Tapping the fast reply pane opens ReplyPopupWindow for the record stored in the pane's
		// tag.
		convertView.findViewById(R.id.fastreply_pane).setTag(record);
		convertView.findViewById(R.id.fastreply_pane).setOnClickListener(mOnReplyClickListener);

		if (record.getFastreplysCount() > 0) {
			fastreplyicon.setImageResource(R.drawable.fastreply_icon);
		} else {
			fastreplyicon.setImageResource(R.drawable.fastreply_icon_);
		}

		if (record.getReplysCount() > 0) {
			normalreplyicon.setImageResource(R.drawable.commentreply_icon);
		} else {
			normalreplyicon.setImageResource(R.drawable.commentreply_icon_);
		}

		// When the record's author is the current user, the current user object is used instead,
		// so the type, birthday and baby name shown below reflect that object.
		User curUser = WuliApplication.getInstance().getCurrentUser();
		User user = record.getUser();
		if (curUser != null && user != null && curUser.getId() == user.getId()) {
			user = curUser;// 更新最新的资料
		}

		View icon_Baby = convertView.findViewById(R.id.icon_baby);
		if (icon_Baby != null) {
			// The baby icon shows only for users of type 1 or 2, and is gone when the user is
			// missing.
			icon_Baby.setVisibility(user == null
					|| (user.getType() != 1 && user.getType() != 2) ? View.GONE : View.VISIBLE);
		}

		AgeDateView age = (AgeDateView) convertView.findViewById(R.id.age);
		if (age != null) {
			age.setDate(record.getUserTime());
			// A birthday of 0 and an empty baby name are passed when the user or the birthday is
			// missing.
			age.setBirthday(user == null || user.getBirthday() == null ? 0 : user.getBirthday()
					.getDate());
			age.setBabyName(user == null ? "" : user.getBabyName());
		}

		View location_Icon = convertView.findViewById(R.id.location_icon);
		View location_Value = convertView.findViewById(R.id.location);
		if (location_Icon != null && location_Value != null) {
			String location = record.getPoiTag();
			// The location icon and text both appear only when the POI tag is non-empty.
			if (!TextUtils.isEmpty(location)) {
				location_Icon.setVisibility(View.VISIBLE);
				location_Value.setVisibility(View.VISIBLE);
				((TextView) location_Value).setText(location);
			} else {
				location_Icon.setVisibility(View.GONE);
				location_Value.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Keeps the horizontal strip of fast replies in step with the record, reusing picture wall
	 * children by index. Only replies with an expression of 1 or more are shown, so the view-only
	 * entries that reply() adds with expression 0 stay hidden.
	 */
	private void initFastReplies(_Record record, View convertView, boolean isUpdate) {
		View replies_parent = convertView.findViewById(R.id.fastreplie_parent);
		FastReply[] replies = record.getFastReplys();
		_PictureWall picturewall = (_PictureWall) convertView.findViewById(R.id.picturewall);
		if (replies == null || replies.length == 0) {
			picturewall.removeAllViews();
		} else {
			Vector<FastReply> repliesv = new Vector<FastReply>();
			for (int i = 0; replies != null && i < replies.length; i++) {
				FastReply reply = replies[i];

				if (reply.getReplyExp() >= 1) {
					repliesv.add(reply);
				}
			}

			FastReply[] _replies = new FastReply[repliesv.size()];

			repliesv.toArray(_replies);

			// Incremental path for a flagged rebind of the same record. If the wall already has at
			// least as many children as visible replies, only the current user's entry is
			// repainted: the expression icon at that child index is set, and the loop stops at the
			// first match. Otherwise a single view for the first reply, which is the newest
			// because reply() prepends, is inserted at the front.
			if (isUpdate) {
				// 更新当前用户已有回复的表情
				if (_replies.length <= picturewall.getChildCount()) {
					User user = WuliApplication.getInstance().getCurrentUser();
					for (int i = 0; i < _replies.length; i++) {
						FastReply reply = _replies[i];

						if (user.getId() == reply.getReplyUser().getId()) {
							int exp = reply.getReplyExp();
							int expImage = -1;
							switch (exp) {
							case 1:
								expImage = R.drawable.smile;
								break;
							case 2:
								expImage = R.drawable.praise;
								break;
							case 3:
								expImage = R.drawable.kiss;
								break;
							case 4:
								expImage = R.drawable.sympathy;
								break;
							case 5:
								expImage = R.drawable.surprised;
								break;
							}

							ImageView v = (ImageView) picturewall.getChildAt(i).findViewById(
									R.id.exp);
							if (expImage != -1) {
								v.setVisibility(View.VISIBLE);
								v.setBackgroundResource(expImage);
							} else {
								v.setVisibility(View.GONE);
								break;
							}
							break;
						}
					}
				} else {
					// 更新最新一个
					FastReply reply = _replies[0];
					View view = LayoutInflater.from(mContext).inflate(R.layout.home_visit_item, null);
					picturewall.addView(view, 0);
					// 处理这个View
					initFastReply(reply, view);

				}

			} else {
				// Full rebuild: child i is reused when it exists and inflated otherwise, then
				// filled from reply i. For example, four replies on a wall with two children reuse
				// children 0 and 1 and append two new ones.
				for (int i = 0; i < _replies.length; i++) {
					FastReply reply = _replies[i];

					User user = reply.getReplyUser();

					View view;
					if (i > picturewall.getChildCount() - 1) {
						view = LayoutInflater.from(mContext).inflate(R.layout.home_visit_item,
								null);
						picturewall.addView(view);
					} else {
						view = picturewall.getChildAt(i);
						view.invalidate();
					}
					// 处理这个View
					initFastReply(reply, view);
				}
			}

			// Removes surplus children from the end so the wall never holds more entries than
			// visible replies; for example, two replies on a wall of five children remove three.
			while (_replies.length < picturewall.getChildCount()) {
				picturewall.removeViewAt(picturewall.getChildCount() - 1);
			}
		}

		// The section is shown only when the wall has children, and is scrolled back to the start
		// so a recycled row does not keep an old scroll offset.
		if (picturewall.getChildCount() > 0) {
			replies_parent.setVisibility(View.VISIBLE);
			((HorizontalScrollView) convertView.findViewById(R.id.hscroll)).scrollTo(0, 0);
		} else {
			replies_parent.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows up to three comments in fixed slots. All slots and the more link are hidden first, so
	 * a recycled row starts clean whatever it showed before.
	 */
	private void initNormalReplies(_Record record, View convertView) {
		int count = record.getReplysCount();

		NormalReply[] replies = record.getNormalReplys();

		View reply_view_1 = convertView.findViewById(R.id.comment_reply_1);
		View reply_view_2 = convertView.findViewById(R.id.comment_reply_2);
		View reply_view_3 = convertView.findViewById(R.id.comment_reply_3);

		View more_reply_view = convertView.findViewById(R.id.more_comment_replies);

		reply_view_1.setVisibility(View.GONE);
		reply_view_2.setVisibility(View.GONE);
		reply_view_3.setVisibility(View.GONE);
		more_reply_view.setVisibility(View.GONE);
		if (replies == null || replies.length == 0) {

		} else if (count > 3) {

			// When the record's total reply count is above three, the first array entry and the
			// last two fill the slots and the more link appears. For example, with five loaded
			// replies, indices 0, 3 and 4 are shown. This branch is chosen on getReplysCount, not
			// on the array length.
			reply_view_1.setVisibility(View.VISIBLE);
			reply_view_2.setVisibility(View.VISIBLE);
			reply_view_3.setVisibility(View.VISIBLE);
			more_reply_view.setVisibility(View.VISIBLE);

			initNormalReply(replies[0], reply_view_1);
			initNormalReply(replies[replies.length - 2], reply_view_2);
			initNormalReply(replies[replies.length - 1], reply_view_3);

		} else {
			// Otherwise the array entries fill slots one, two and three in order.
			for (int i = 0; i < replies.length; i++) {
				if (i == 0) {
					reply_view_1.setVisibility(View.VISIBLE);
					initNormalReply(replies[i], reply_view_1);
				} else if (i == 1) {
					reply_view_2.setVisibility(View.VISIBLE);
					initNormalReply(replies[i], reply_view_2);
				} else {
					reply_view_3.setVisibility(View.VISIBLE);
					initNormalReply(replies[i], reply_view_3);
				}
			}
		}
	}

	/**
	 * 普通回复
	 */
	private void initNormalReply(NormalReply reply, View convertView) {
		// Binds one comment row: a small circular portrait that opens the user's profile, a
		// relative time using the same buckets as the record header, and then either an audio
		// player or a formatted text line.
		PortraitAsyncImageView portrait = (PortraitAsyncImageView) convertView
				.findViewById(R.id.portrait);
		PlayerBtnView playerbtn = (PlayerBtnView) convertView.findViewById(R.id.playerbtn);
		portrait.hideNoRecycle();

		User user = reply.getReplyUser();
		portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		int small_portrait = (int) mContext.getResources().getDimension(
				R.dimen.Portrait_Size_Small);

		// 设定显示的尺寸
		ImageOptions options = new ImageOptions();
		options.setWidth(small_portrait);
		options.setHeight(small_portrait);
		options.setShape("circle");
		portrait.setImageOptions(options);

		portrait.setActivity(mTag);
		portrait.setImageCacheLabel(mTag + "small_picture");
		// A missing user gives an empty portrait URL, and a missing nickname later becomes an
		// empty string.
		portrait.setUrl(user == null ? "" : user.getProfileImageUrl());
		portrait.show();
		portrait.setTag(user);
		portrait.setOnClickListener(mPortraitOnClickListener);

		long now = System.currentTimeMillis();
		long time = now - reply.getReplyTime();
		String timeValue = null;

		if (time >= 0) {
			if (time < 60 * 1000) {
				timeValue = "刚刚";
			} else if (time < 60 * 60 * 1000) {
				timeValue = time / (60 * 1000) + "分钟前";
			} else if (time < 24 * 60 * 60 * 1000) {
				timeValue = time / (60 * 60 * 1000) + "小时前";
			} else {
				Calendar that = Calendar.getInstance();
				that.setTimeInMillis(reply.getReplyTime());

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
		if (timeValue == null) {
			Date date1 = new Date(now);
			Date date2 = new Date(reply.getReplyTime());

			String pattern;
			if (date1.getYear() == date2.getYear()) {
				pattern = "MM-dd HH:mm";
			} else {
				pattern = "yyyy-MM-dd HH:mm";
			}

			timeValue = new SimpleDateFormat(pattern).format(new Date(reply.getReplyTime()));
		}
		((TextView) convertView.findViewById(R.id.time)).setText(timeValue);

		TextView content = (TextView) convertView.findViewById(R.id.content);

		View playerpane = convertView.findViewById(R.id.player_pane);

		String nickName = user == null ? "" : user.getNickname();
		nickName = nickName == null ? "" : nickName;
		// Audio replies keep the text hidden and pass the reply content to the player as its audio
		// source, with callbacks that do nothing. The nickname goes into a separate label.
		if (reply instanceof AudioReply) {
			content.setVisibility(View.GONE);
			playerpane.setVisibility(View.VISIBLE);

			TextView username = (TextView) convertView.findViewById(R.id.username);
			username.setText(nickName + " : ");

			playerbtn.init(mTag, (int) ((AudioReply) reply).getDurtion(),
					reply.getReplyContent(),
					new int[] { R.drawable.audio_1, R.drawable.audio_2, R.drawable.audio_3 },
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

			// Text replies put the nickname and content into TEXT_FORMAT, and the result is parsed
			// into styled text.
			String txtstr = String.format(TEXT_FORMAT, TextUtils.htmlEncode(nickName), reply.getReplyContent());
			Spanned spt = Html.fromHtml(txtstr);
			content.setText(spt);
		}
	}

	/**
	 * Passing true flags every record, so each visible row passes the ViewTag identity check and
	 * fully rebinds. Passing false only asks the ListView to redraw, and unchanged rows skip
	 * rebinding.
	 */
	public void notifyDataSetChanged(boolean refresh) {
		if (refresh) {
			for (_Record record : mRecords) {
				record.setNeedToRefresh(true);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Portrait tap. Another user who is not a friend of the current user opens one screen, with
	 * the user under friend. The current user or a friend opens a different screen, with the user
	 * under user. The User comes from the tag set by initNormalReply or initFastReply.
	 */
	private View.OnClickListener mPortraitOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			User my = WuliApplication.getInstance().getCurrentUser();
			User user = (User) v.getTag();

			if (my.getId() != user.getId()
					&& !WuliApplication.getInstance().getCurrentUser().isFriend(user.getId())) {
				Intent intent = WuliApplication.getInstance().switchActivity(26);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("friend", user);
				intent.putExtras(mBundle);
				WuliApplication.mActivateActivity.startActivity(intent);
				WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in,
						R.anim.no_anim);
			} else {
				Intent intent = WuliApplication.getInstance().switchActivity(3);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("user", user);
				intent.putExtras(mBundle);
				WuliApplication.mActivateActivity.startActivity(intent);
				WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in,
						R.anim.no_anim);
			}
		}
	};

	/**
	 * Passes this adapter as the ReplyListener, so choosing an expression in the popup calls
	 * onReply here.
	 */
	private View.OnClickListener mOnReplyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			_Record record = (_Record) v.getTag();
			ReplyPopupWindow.getInstance().showAtLocation(mContext, record, NewListAdatper.this,
					mListView, v);
		}
	};

	/**
	 * 点击发布记录
	 */
	View.OnClickListener mPubOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The record comes from the button's tag, which initRecordBottom sets only on the
			// current user's own records.
			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("记录共享");
			final _Record record = (_Record) v.getTag();
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setItems(new String[] { "QZone", "新浪微博", "微信", "微信朋友圈", "删除" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Menu positions 0 to 3 forward the record to mShareListener with
							// share codes 2, 1, 3 and 4. Position 4 opens a second dialog that
							// starts DeleteRecordTask once confirmed. The menu dialog is dismissed
							// after every choice.
							switch (which) {
							case 0:
								mShareListener.shareRecord(record, 2);
								break;
							case 1:
								mShareListener.shareRecord(record, 1);
								break;
							case 2:
								mShareListener.shareRecord(record, 3);
								break;
							case 3:
								mShareListener.shareRecord(record, 4);
								break;
							case 4:
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("删除记录");
								builder.setMessage("确定要删除这条记录吗？");
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new DeleteRecordTask(record, null).execute();
										dialog.dismiss();
									}
								});
								builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
								break;
							default:
								break;
							}
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	};

	private View.OnClickListener groupClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The Group comes from the tag set in getGroupView and is passed serialized under
			// cur_group.
			Group group = (Group) v.getTag();

			Intent intent = WuliApplication.getInstance().switchActivity(31);
			Bundle bundle = new Bundle();
			bundle.putSerializable("cur_group", group);
			intent.putExtras(bundle);
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
		}
	};

	private View.OnClickListener topicClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The Topic comes from the tag set in getTopicView and is passed serialized under
			// topic.
			Topic topic = (Topic) v.getTag();

			Intent intent = WuliApplication.getInstance().switchActivity(36);
			Bundle bundle = new Bundle();
			bundle.putSerializable("topic", topic);
			intent.putExtras(bundle);
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
		}
	};

	/**
	 * 点击浏览记录
	 */
	View.OnClickListener mViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Row tap. It first records a view through onReply with expression -1, which reply()
			// turns into 0: the current user is added as a hidden fast reply, and the view count
			// grows only on the first such entry. A ViewTask is posted to the handler to run after
			// this click handler finishes, and the detail screen opens with the record.
			final ViewTag tag = (ViewTag) v.getTag();
			final _Record record = tag.record;
			if (record != null) {
				onReply(record, -1);
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						new ViewTask(record, null, -1).execute();
					}
				});
			}
			Intent intent = WuliApplication.getInstance().switchActivity(10);
			Bundle bundle = new Bundle();
			bundle.putSerializable("record", record);
			intent.putExtras(bundle);
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in,
					R.anim.no_anim);
		}
	};

	// 最快速的回复
	@Override
	public void onReply(_Record record, int expression) {
		// 更新一下当前对象,并通知一下办法更新状态
		reply(record, expression, null);
	}

	/**
	 * Applies a reply to the record object in memory. Negative expressions are turned into 0,
	 * which marks a view without an emotion.
	 */
	private void reply(_Record record, int expression, String content) {
		User curUser = WuliApplication.getInstance().getCurrentUser();
		if (curUser != null) {
			if (expression < 1) {
				expression = 0;
			}

			// 添加这个快速一个回复
			FastReply reply = new FastReply();
			reply.setReplyExp(expression);
			reply.setReplyTime(System.currentTimeMillis());
			reply.setReplyUser(curUser);
			boolean adda = false;
			boolean addb = false;

			// Looks for an existing fast reply by the current user. If one exists, a positive
			// expression replaces its value, and the fast reply count grows only when the old
			// value was below 1, meaning a view upgraded to an emotion; the view count is left
			// alone. If none exists, the new reply is prepended, the view count grows, and the
			// fast reply count grows only for a positive expression.
			FastReply[] replys = record.getFastReplys();
			if (replys != null) {
				int index = -1;
				for (int i = 0; i < replys.length; i++) {
					User user = replys[i].getReplyUser();
					if (user != null && user.getId() == curUser.getId()) {
						index = i;
						break;
					}
				}

				FastReply temp = null;

				if (index != -1) {
					// 找到了
					if (index > 0) {
						temp = replys[index];
					} else if (index == 0) {
						temp = replys[0];
					}
					if (expression > 0) {
						if (temp.getReplyExp() < 1)
							addb = true;
						temp.setReplyExp(expression);
					}
					adda = false;
				} else {
					adda = true;

					FastReply[] newReplys = new FastReply[replys.length + 1];
					newReplys[0] = reply;
					System.arraycopy(replys, 0, newReplys, 1, replys.length);
					// 把reply添加到Records
					record.setmFastReplys(newReplys);

					if (expression > 0) {
						addb = true;
					} else {
						addb = false;
					}
				}

			} else {
				adda = true;
				replys = new FastReply[] { reply };
				record.setmFastReplys(replys);
				if (expression > 0) {
					addb = true;
				} else {
					addb = false;
				}
			}

			// Example: a first tap with expression 2 on a record without replies sets adda and
			// addb, so views and fast replies each rise by one. A later tap with 3 changes the
			// stored expression but neither counter.
			if (adda || addb) {
				if (adda) {
					record.setmViewsCount(record.getViewsCount() + 1);
				}

				if (addb) {
					record.setmFastreplysCount(record.getFastreplysCount() + 1);
				}
			}

			// When content is given, a comment by the current user is prepended to the normal
			// replies and the reply count rises by one.
			if (content != null) {
				NormalReply comment = new NormalReply();
				comment.setReplyContent(content);
				comment.setReplyTime(System.currentTimeMillis());
				comment.setReplyUser(curUser);

				NormalReply[] comments = record.getNormalReplys();
				if (comments == null) {
					comments = new NormalReply[] { comment };
				} else {
					NormalReply[] newComments = new NormalReply[comments.length + 1];
					newComments[0] = comment;
					System.arraycopy(comments, 0, newComments, 1, comments.length);
					comments = newComments;
				}
				record.setmNormalReplys(comments);
				record.setmReplysCount(record.getReplysCount() + 1);
			}

			// Only emotion replies flag the record and redraw the list. A view-only reply
			// (expression 0) changes the data without a refresh.
			if (expression > 0) {
				// 刷一下
				record.setNeedToRefresh(true);
				notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onReplySuccess(_Record record, int expression) {

	}

	/**
	 * Fills one picture wall entry: a small circular portrait that opens the profile when tapped,
	 * and an overlay for expressions 1 to 5. Any other value hides the overlay. The same mapping
	 * is repeated in the update path of initFastReplies.
	 */
	private void initFastReply(FastReply reply, View view) {
		User user = reply.getReplyUser();

		PortraitAsyncImageView userphoto = (PortraitAsyncImageView) view.findViewById(R.id.portrait);
		userphoto.hideNoRecycle();
		userphoto.setUrl(user.getProfileImageUrl());
		userphoto.setActivity(mTag);
		userphoto.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		int small_portrait = (int) mContext.getResources().getDimension(
				R.dimen.Portrait_Size_Small);

		// 设定显示的尺寸
		ImageOptions options = new ImageOptions();
		options.setWidth(small_portrait);
		options.setHeight(small_portrait);
		options.setShape("circle");
		userphoto.setImageOptions(options);

		userphoto.setTag(user);
		userphoto.setImageCacheLabel(mTag + "small_picture");
		userphoto.setOnClickListener(mPortraitOnClickListener);

		int exp = reply.getReplyExp();
		int expImage = -1;
		switch (exp) {
		case 1:
			expImage = R.drawable.smile;
			break;
		case 2:
			expImage = R.drawable.praise;
			break;
		case 3:
			expImage = R.drawable.kiss;
			break;
		case 4:
			expImage = R.drawable.sympathy;
			break;
		case 5:
			expImage = R.drawable.surprised;
			break;
		}

		ImageView v = (ImageView) view.findViewById(R.id.exp);
		if (expImage != -1) {
			v.setVisibility(View.VISIBLE);
			v.setBackgroundResource(expImage);
		} else {
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Callback for the publish menu; where is the share code, 1 to 4, chosen in mPubOnClick.
	 */
	public interface ShareRecordListener {
		public void shareRecord(_Record record, int where);
	}
}
