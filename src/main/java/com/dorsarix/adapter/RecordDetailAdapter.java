/*
 * Feeds a list view with the detail screen of one _Record. Row 0 is the record header, row 1 the
 * fast-reply count label, row 2 a picture wall of fast replies, row 3 the comment count label, and
 * each row from 4 on is one comment. Comments are held in mReplies as DetailNormalReply wrappers,
 * so each can carry a selected flag that the state icon passes to the StateChangedListener. The
 * mutators only change data: getCount reads mCount, which only notifyDataSetChanged recomputes, so
 * callers must call it after any change. As the ReplyListener, onReply updates the record's fast
 * replies and counters locally and then redraws.
 */
package com.dorsarix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.ReplyPopupWindow;
import com.dorsarix.bean.AudioReply;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.task.PlayRecordFeedbackTask;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.Picture;
import com.dorsarix.widget.PlayerBtnView;
import com.dorsarix.widget.PortraitAsyncImageView;
import com.dorsarix.widget._PictureWall;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The header row is built by one of several record-type-specific builders, and the shared user
 * fields are then bound on top of it. Image views handed to addImageView are tracked by the base
 * class so that hide, show and clear can act on all of them at once.
 */
public class RecordDetailAdapter extends WuliBaseAdapter implements
		ReplyPopupWindow.ReplyListener {
	/**
	 * The nickname is shown in black, followed by a full-width colon, and the content in bold
	 * grey. Both %s values are HTML-escaped before formatting, so only this template's tags are
	 * rendered as markup.
	 */
	private final String TEXT_FORMAT= "<font color='#000000'>%s</font>："
			+ "<font color='#999999'><b>%s</b></font>";
	
	/**
	 * Both constants hold 1, so getTimeFormat matches TIME_FORMAT_BY_USER_TIME either way, and the
	 * age line uses the record's user time while mTimeFormat keeps its default.
	 */
	public static final int TIME_FORMAT_BY_USER_TIME = 1;
	public static final int TIME_FORMAT_BY_RECORD_TIME = 1;
	
	/**
	 * View type ids returned by getItemViewType and used as switch labels in getView. They are
	 * fixed by row position, not by data.
	 */
	private final int RECORD_INFO = 0;
	private final int FASTREPLY_LABEL = 1;
	private final int FASTREPLY = 2;
	private final int NORMALREPLY_LABEL = 3;
	private final int NORMALREPLY = 4;
	private final int TYPE_COUNT = 6;
	
	private int mTimeFormat = TIME_FORMAT_BY_USER_TIME;

	private Context mContext;
	private String mActivity;
	private _Record mRecord;
	private int mViewsCount;
	private FastReply[] mFastReplies;
	private int mCount = 0;
	private int hSpacing = 10;
	
	/**
	 * Comments wrapped with a selection flag, in display order. Row position p shows element p -
	 * 4.
	 */
	private Vector<DetailNormalReply> mReplies;
	/**
	 * Cached mReplies.size(), which every mutator refreshes. It drives both the row count and the
	 * comment label.
	 */
	private int mNormalReplyCount;
	private View mParent;
	private ImageView mAudioIcon;
	private Timer mTimer;
	private boolean mStarted;
	private StateChangedListener mListener;
    
	/**
	 * The tag is the image URL that was set when the picture was bound. A click opens the activity
	 * returned by switchActivity(27) with that URL under "imageUrl". A view without a tag is
	 * ignored.
	 */
	View.OnClickListener mOnPictureClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				String url = v.getTag().toString();

				Intent intent = WuliApplication.getInstance().switchActivity(27);

				Bundle bundle = new Bundle();
				bundle.putString("imageUrl", url);

				intent.putExtras(bundle);

				WuliApplication.mActivateActivity.startActivity(intent);
				WuliApplication.mActivateActivity.overridePendingTransition(
						R.anim.right_in, R.anim.left_out);
			}
		}
	};

	/**
	 * The tag is the User set on the portrait. A logged-out viewer only gets a dismissable notice.
	 * Otherwise, a viewer looking at their own portrait or a friend's opens switchActivity(3) with
	 * the user under "user", and anyone else opens switchActivity(26) with the user under
	 * "friend".
	 */
	View.OnClickListener mPortraitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean hasLogin = WuliApplication.getInstance().getCurrentUser() != null;
			User user = (User) v.getTag();

			if (hasLogin) {
				User my = WuliApplication.getInstance().getCurrentUser();
				if (user == null) {
					return;
				}
				// The same branch is taken whether the ids match or the current user lists this id
				// as a friend.
				if (my.getId() == user.getId()
						|| WuliApplication.getInstance().getCurrentUser()
								.isFriend(user.getId())) {
					Intent intent = WuliApplication.getInstance()
							.switchActivity(3);

					Bundle mBundle = new Bundle();
					mBundle.putSerializable("user", user);
					intent.putExtras(mBundle);

					WuliApplication.mActivateActivity
							.startActivity(intent);
					WuliApplication.mActivateActivity
							.overridePendingTransition(R.anim.right_in,
									R.anim.no_anim);
				} else {
					Intent intent = WuliApplication.getInstance()
							.switchActivity(26);

					Bundle mBundle = new Bundle();
					mBundle.putSerializable("friend", user);
					intent.putExtras(mBundle);
					WuliApplication.mActivateActivity
							.startActivity(intent);
					WuliApplication.mActivateActivity
							.overridePendingTransition(R.anim.right_in,
									R.anim.no_anim);
				}
			} else {
				// With no current user, a dialog is shown with the login notice and a single
				// button that only dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getResources().getString(
						R.string.login_notice1));
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		}
	};

	/**
	 * Copies the view and fast-reply counts from the record and wraps each normal reply as
	 * unselected. A null reply array gives an empty list. mCount stays 0 until the first
	 * notifyDataSetChanged.
	 */
	public RecordDetailAdapter(Context context, String activity,
			_Record record, View parent,StateChangedListener listener) {
		mContext = context;
		mActivity = activity;
		mRecord = record;
		mViewsCount = mRecord.getViewsCount();
		mFastReplies = mRecord.getFastReplys();

		mReplies = new Vector<DetailNormalReply>();

		NormalReply[] replies = mRecord.getNormalReplys();
		if (replies != null) {
			for (int i = 0; i < replies.length; i++) {
				DetailNormalReply dReply = new DetailNormalReply();
				dReply.reply = replies[i];
				dReply.selected = false;
				mReplies.addElement(dReply);
			}
		}
		// For example, a record with 3 normal replies gives mNormalReplyCount 3 here. After
		// notifyDataSetChanged, getCount is then 7.
		mNormalReplyCount = mReplies.size();
		mParent = parent;
		this.mListener  = listener;
	}

	/**
	 * Unwraps mReplies into a new array in display order. Selection flags are dropped.
	 */
	public NormalReply[] getNormalReplies(){
		NormalReply[] replies = new NormalReply[mReplies.size()];
		for(int i=0;i<mReplies.size();i++){
			replies[i] = mReplies.get(i).reply;
		}
		return replies;
	}
	
	/**
	 * Clears every selection flag. It does not redraw, so the icons change only when their rows
	 * are next bound.
	 */
	public void resetState(){
		for(int i=0;i<mReplies.size();i++){
			mReplies.get(i).selected = false;
		}
	}
	
	/**
	 * Swaps in a new record and rebuilds all comment wrappers from it, so any previous selection
	 * is lost. The list is cleared even when the new record has no replies.
	 */
	public void setRecord(_Record record) {
		mRecord = record;
		mViewsCount = mRecord.getViewsCount();
		mFastReplies = mRecord.getFastReplys();

		NormalReply[] replies = mRecord.getNormalReplys();
		mReplies.removeAllElements();

		if (replies != null) {
			for (int i = 0; i < replies.length; i++) {
				DetailNormalReply dReply = new DetailNormalReply();
				dReply.reply = replies[i];
				dReply.selected = false;
				mReplies.addElement(dReply);
			}
		}
		mNormalReplyCount = mReplies.size();
	}

	/**
	 * Replaces the comment list with the given vector. Unlike addNormalReply, it discards the
	 * existing entries first.
	 */
	public void setNormalReply(Vector<NormalReply> replies) {

		mReplies.removeAllElements();
		for (int i = 0; i < replies.size(); i++) {
			DetailNormalReply dReply = new DetailNormalReply();
			dReply.reply = replies.get(i);
			dReply.selected = false;
			mReplies.addElement(dReply);
		}
		mNormalReplyCount = mReplies.size();
	}

	/**
	 * Appends the given replies after the current ones, with no duplicate check, and refreshes the
	 * cached count.
	 */
	public void addNormalReply(Vector<NormalReply> replies) {

		for (int i = 0; i < replies.size(); i++) {
			DetailNormalReply dReply = new DetailNormalReply();
			dReply.reply = replies.get(i);
			dReply.selected = false;
			mReplies.addElement(dReply);
		}
		mNormalReplyCount = mReplies.size();
	}

	/**
	 * Appends a reply only if no existing comment has the same reply id. For example, inserting id
	 * 42 twice leaves a single entry. The count is refreshed in both cases.
	 */
	public void insertNormalReply(NormalReply reply) {
		boolean same = false;
		for (int i = 0; i < mReplies.size(); i++) {
			DetailNormalReply dReply = mReplies.elementAt(i);
			if (reply.getReplyID() == dReply.reply.getReplyID()) {
				same = true;
				break;
			}
		}

		if (!same) {
			DetailNormalReply dReply = new DetailNormalReply();
			dReply.reply = reply;
			dReply.selected = false;
			mReplies.add(dReply);
		}
		mNormalReplyCount = mReplies.size();
	}

	/**
	 * Removes the first comment whose reply id matches, if any. An unknown id leaves the list
	 * unchanged.
	 */
	public void deleteNormalReply(NormalReply reply) {

		for (int i = 0; i < mReplies.size(); i++) {
			DetailNormalReply dReply = mReplies.elementAt(i);
			if (reply.getReplyID() == dReply.reply.getReplyID()) {
				mReplies.remove(i);
				break;
			}
		}
		mNormalReplyCount = mReplies.size();
	}

	/**
	 * Returns the value last computed by notifyDataSetChanged, or 0 after clear.
	 */
	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * Rows are identified by position alone, so the item is just the boxed position.
	 */
	@Override
	public Object getItem(int position) {
		return new Integer(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Positions 0 to 3 always map to the four fixed row types, whatever the data holds. Every
	 * later position is a comment row.
	 */
	@Override
	public int getItemViewType(int position) {

		int type;
		switch (position) {
		case 0:
			type = RECORD_INFO;
			break;
		case 1:
			type = FASTREPLY_LABEL;
			break;
		case 2:
			type = FASTREPLY;
			break;
		case 3:
			type = NORMALREPLY_LABEL;
			break;
		default:
			type = NORMALREPLY;
			break;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	/**
	 * Hides and drops the tracked image views, zeroes the row count and empties the comment list.
	 * Only a later notifyDataSetChanged recomputes the row count.
	 */
	@Override
	public void clear(){
		hide();
		mImageViews.clear();
		mCount = 0;
		mReplies.clear();
		mNormalReplyCount = 0;
	}
	
	/**
	 * Hides every tracked image view. They stay tracked so that show can restore them.
	 */
	public void hide(){
		for(AsyncImageView imageView:mImageViews){
			imageView.hide();
		}
	}
	
	/**
	 * Re-shows the tracked image views, then redraws, which also recomputes mCount.
	 */
	public void show(){
		for(AsyncImageView imageView:mImageViews){
			imageView.show();
		}
		
		notifyDataSetChanged();
	}

	/**
	 * mCount is refreshed here before the list is told to redraw, so getCount agrees with the
	 * data.
	 */
	@Override
	public void notifyDataSetChanged(){
		// There are four fixed rows (header, fast-reply label, fast-reply wall, comment label)
		// plus one per comment. For example, 2 comments give 6 rows, and 0 comments give 4.
		int count = 3 + 1;

		if (mNormalReplyCount > 0) {
			count += mNormalReplyCount;
		}

		mCount = count;
		super.notifyDataSetChanged();
	}
	
	public int getTimeFormat() {
		return mTimeFormat;
	}
	
	/**
	 * Dispatches each row to its builder by type. The convertView that comes in is recycled for
	 * the same type, since types depend only on position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case RECORD_INFO:
			convertView = getRecordInfoView(position, convertView);
			break;
		case FASTREPLY_LABEL:
			convertView = getFastReplylabelView(position, convertView);
			break;
		case FASTREPLY:
			convertView = getFastReplyView(position, convertView);
			break;
		case NORMALREPLY_LABEL:
			convertView = getNormalReplyLabelView(position, convertView);
			break;
		case NORMALREPLY:
			convertView = getNormalReplyView(position, convertView);
			break;
		}
		return convertView;
	}

	/**
	 * First picks the header layout by record type: 0 or 2 give the picture layout, 1 or 4 the
	 * word layout, 10 audio, 13 group, 14 topic. It then rebinds the fields every header layout
	 * shares on every call, while the type builders fill their own content only when they inflate.
	 */
	private View getRecordInfoView(int position, View convertView) {
		switch (mRecord.getRecordType()) {
		case 0:
		case 2:
			convertView = getPictureRecordInfoView(position, convertView);
			break;
		case 1:
		case 4:
			convertView = getWordRecordInfoView(position, convertView);
			break;
		case 10:
			convertView = getAudioRecordInfoView(position, convertView);
			break;
		case 13:
			convertView = getGroupRecordInfoView(position,convertView);
			break;
		case 14:
			convertView = getTopicRecordInfoView(position,convertView);
			break;
		}

		// The portrait is hidden, then given its URL, cache activity and the user as its tag
		// before being shown again. It is registered so that hide and show reach it.
		AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
		userphoto.hide();
		User user = mRecord.getUser();
		userphoto.setUrl(user.getProfileImageUrl());
		userphoto.setActivity(mActivity);
		userphoto.setTag(user);
		userphoto.setOnClickListener(mPortraitClickListener);
		userphoto.show();
		addImageView(userphoto);
		TextView count = (TextView) convertView.findViewById(R.id.count);
		// Shows the larger of the fast-reply count and the expression count. For example, 5 and 7
		// give "7".
		count.setText(String.valueOf(Math.max(mRecord.getFastreplysCount(),mRecord.getExpCount())));

		TextView name = (TextView) convertView.findViewById(R.id.username);
		name.setText(user.getNickname());

		// Group and topic headers have no content text, so this step is skipped for types 13 and
		// 14. Empty content hides the view instead of showing a blank line.
		if (mRecord.getRecordType() != 13 && mRecord.getRecordType() != 14){
			TextView contentView = (TextView) convertView.findViewById(R.id.content);
			String content = mRecord.getRecordContent();
			contentView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
			contentView.setText(content);
		}

		// Tapping the icon while logged in first records a view-only fast reply (-1 becomes
		// expression 0 in onReply) and then opens the reply popup with this adapter as its
		// listener. A logged-out tap only shows a notice.
		ImageView fastreply_icon = (ImageView) convertView.findViewById(R.id.fastreply_icon);
		fastreply_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean hasLogin = WuliApplication.getInstance().getCurrentUser() != null;
				// 判断登录
				if (hasLogin) {

					onReply(mRecord, -1);
					ReplyPopupWindow.getInstance().showAtLocation_(mContext, mRecord, RecordDetailAdapter.this, mParent, v);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(mContext.getResources().getString(R.string.login_notice3));
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		});

		TextView pubTime = (TextView) convertView.findViewById(R.id.time);
		long now = System.currentTimeMillis();
		// A record time of 0 or less hides the time label.
		if(mRecord.getRecordTime() > 0){
			long time = now - mRecord.getRecordTime();
			String timeValue = null;
			// Relative labels are used for elapsed times in [0, 1 day): under a minute shows "just
			// now", under an hour shows whole minutes, and under a day shows whole hours. For
			// example, 150000 ms gives 2 minutes, and 7200000 ms gives 2 hours.
			if(time >= 0){
				if(time < 60000L){
					timeValue = "刚刚";
				}
				else if(time < 3600000L){
					timeValue = (time / 60000L) + "分钟前";
				}
				else if(time < 86400000L){
					timeValue = (time / 3600000L) + "小时前";
				}
				else{
					// For a day or more, TimeUtil.getNeturalAge is read as years, months and days.
					// The first nonzero unit among years and months is shown, otherwise the day
					// count.
					Calendar that = Calendar.getInstance();
					that.setTimeInMillis(mRecord.getRecordTime());
					Calendar cnow = Calendar.getInstance();
					cnow.setTimeInMillis(System.currentTimeMillis());
					int[] values = TimeUtil.getNeturalAge(that,cnow);
					if(values[0] > 0){
						timeValue = values[0]+"年前";
					}
					else if(values[1] > 0){
						timeValue = values[1]+"个月前";
					}
					else{
						timeValue = values[2]+"天前";
					}
				}
			}
			// Only a future time, where elapsed is negative, reaches this point. It is printed as
			// an absolute date, with the year included only when it differs from the current year.
			if(timeValue == null){
				Date date1 = new Date(now);
				Date date2 = new Date(mRecord.getRecordTime());
				String pattern;
				if(date1.getYear() == date2.getYear()){
					pattern = "MM-dd HH:mm";
				}
				else{
					pattern  = "yyyy-MM-dd HH:mm";
				}
				
				timeValue = new SimpleDateFormat(pattern).format(new Date(mRecord.getRecordTime()));
			}
			pubTime.setText(timeValue);
			pubTime.setVisibility(View.VISIBLE);
		} else {
			pubTime.setVisibility(View.GONE);
		}

		// Baby icon and name appear only for users of type 1 or 2. Layouts without these views
		// skip the step.
		View icon_Baby = convertView.findViewById(R.id.icon_baby);
		 if(icon_Baby != null){
			 icon_Baby.setVisibility(user != null && (user.getType() == 1 || user.getType() == 2) ? View.VISIBLE : View.GONE);
		 }
		 
		 TextView baby_name = (TextView) convertView.findViewById(R.id.babyname);
		 if(baby_name != null){
			 baby_name.setVisibility(user != null && (user.getType() == 1 || user.getType() == 2) ? View.VISIBLE : View.GONE);
			 baby_name.setText(user.getBabyName());
		 }
		 
		 TextView age = (TextView) convertView.findViewById(R.id.age);
		 if(age != null){
			 // When a positive birthday is known and is not after the chosen date, an age computed
			 // from the two is shown. Otherwise the date itself is formatted with the date_format
			 // string, and a non-positive date hides the view.
			 SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getString(R.string.date_format));
			 long date = getTimeFormat() == TIME_FORMAT_BY_USER_TIME 
					 ? mRecord.getUserTime() :mRecord.getRecordTime();
			 if(date > 0){
				 long birthday = 0;
				 age.setVisibility(View.VISIBLE);
				 if(user != null && user.getBirthday() != null) birthday = user.getBirthday().getDate();
				 if(birthday > 0 && birthday <= date){
					 age.setText(TimeUtil.formatAge(date,birthday));
				 } else{
					 age.setText(dateFormat.format(date));
				 }
			 } else{
				 age.setVisibility(View.GONE);
			 }
			 
		 }
		return convertView;
	}

	/**
	 * Inflates the word layout once and sizes the portrait to a quarter of the screen width, for
	 * example 270 px on a 1080 px display. The play-count view ends up hidden on every call.
	 */
	private  View getWordRecordInfoView(int position, View convertView) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.word_record_detail, null);
			//设置高度
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
			
			android.view.ViewGroup.LayoutParams params = userphoto.getLayoutParams();
			params.width = display.getWidth() / 4;
			params.height = params.width;
			userphoto.setLayoutParams(params);
		}
		
		if(mRecord.isAudioRecord()){
			TextView playtimes = (TextView) convertView.findViewById(R.id.playtimes);
			playtimes.setVisibility(View.VISIBLE);
			playtimes.setText(String.valueOf(mRecord.getmPlayCount()));
		}
		TextView playtimes = (TextView) convertView.findViewById(R.id.playtimes);
		playtimes.setVisibility(View.GONE);
		
		return convertView;
	}

	/**
	 * Inflates the picture layout and binds everything inside the null check, so a recycled view
	 * keeps the picture it was first given. Types 0 and 2 are the only ones routed here.
	 */
	private View getPictureRecordInfoView(int position, View convertView) {
		if (convertView == null) {
			int layoutid = -1;
			switch (mRecord.getRecordType()) {
			case 0:
			case 2:
				layoutid = R.layout.picture_recorddetail_recordinfo;
				break;
			default:
				break;
			}
			convertView = LayoutInflater.from(mContext).inflate(layoutid, null);
			//设置高度
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Picture picture = (Picture) convertView.findViewById(R.id.picture);
			android.view.ViewGroup.LayoutParams params = picture.getLayoutParams();
			// The picture is a square as wide as the screen.
			params.width = display.getWidth();
			params.height = display.getWidth();
			picture.setLayoutParams(params);
			
			View portrait_parent = convertView.findViewById(R.id.portrait_parent);
			params = portrait_parent.getLayoutParams();
			params.width = display.getWidth() / 4;
			portrait_parent.setLayoutParams(params);
			// The top padding pushes the portrait down to overlap the picture's lower edge. For
			// example, on 1080 px the width is 270, and the top padding is 1080 - 67 - 15 = 998.
			portrait_parent.setPadding(
					portrait_parent.getPaddingLeft(), 
					display.getWidth() - params.width / 4 - 15,
					portrait_parent.getPaddingRight(),
					portrait_parent.getPaddingBottom());
			AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
			
			params = userphoto.getLayoutParams();
			params.width = display.getWidth() / 4;
			params.height = params.width;
			userphoto.setLayoutParams(params);
			// The URL is also stored as the tag, because mOnPictureClickListener reads it back
			// from there.
			String url = mRecord.getRecordImageUrl();
			picture.setUrl(url);
			picture.setTag(url);
			picture.setOnClickListener(mOnPictureClickListener);
			picture.setActivity(mActivity);
			picture.show();
			addImageView(picture);

			// 录音
			if(mRecord.isAudioRecord()){
				TextView playtimes = (TextView) convertView
						.findViewById(R.id.playtimes);
				playtimes.setVisibility(View.VISIBLE);
				playtimes.setText(String.valueOf(mRecord
						.getmPlayCount()));
			}
			TextView playtimes = (TextView) convertView
					.findViewById(R.id.playtimes);
			playtimes.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Builds the audio header once: a full-width square picture, the portrait overlapping its
	 * lower edge, and a player pane placed near the picture's bottom. It also wires play progress,
	 * the play counter and the play feedback task through the player's listener.
	 */
	private View getAudioRecordInfoView(int position, View convertView) {
		if (convertView == null) {
			int layoutid = R.layout.audio_recorddetail_recordinfo;
			convertView = LayoutInflater.from(mContext).inflate(layoutid, null);
			//设置高度
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Picture picture = (Picture) convertView.findViewById(R.id.picture);
			android.view.ViewGroup.LayoutParams params = picture.getLayoutParams();
			params.width = display.getWidth();
			params.height = display.getWidth();
			picture.setLayoutParams(params);
			
			View portrait_parent = convertView.findViewById(R.id.portrait_parent);
			params = portrait_parent.getLayoutParams();
			params.width = display.getWidth() / 4;
			portrait_parent.setLayoutParams(params);
			portrait_parent.setPadding(
					portrait_parent.getPaddingLeft(), 
					display.getWidth() - params.width / 4,
					portrait_parent.getPaddingRight(),
					portrait_parent.getPaddingBottom());	
			AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
			
			params = userphoto.getLayoutParams();
			params.width = display.getWidth()/4;
			params.height = params.width;
			userphoto.setLayoutParams(params);
			
			PlayerBtnView playerpane = (PlayerBtnView) convertView.findViewById(R.id.player_pane);
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) playerpane.getLayoutParams();
			// The top margin is the screen width minus the record_detail_playerbtn_marginTop
			// dimension minus 10 px, so the player sits inside the bottom of the square picture.
			marginParams.topMargin = display.getWidth() 
					- (int)(mContext.getResources().getDimension(R.dimen.record_detail_playerbtn_marginTop)) 
					- 10;
			playerpane.setLayoutParams(marginParams);
			
			picture.setActivity(mActivity);
			String url = mRecord.getRecordImageUrl();
			picture.setUrl(url);
			picture.setTag(url);
			picture.setOnClickListener(mOnPictureClickListener);
			picture.show();
			addImageView(picture);
			
			
			
			final TextView playtimes = (TextView) convertView
					.findViewById(R.id.playtimes);
			playtimes.setVisibility(View.VISIBLE);
			playtimes.setText(String.valueOf("播放" + mRecord.getmPlayCount() + "次"));
			
			final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);
         
			// The player receives the record's duration and audio URL, plus three large frames for
			// its animation.
			playerpane.init(mActivity, mRecord.getDuration(), mRecord.getAudioUrl(), new int[]{R.drawable.audio_large_1,R.drawable.audio_large_2,R.drawable.audio_large_3}, new PlayerBtnView.UpdateListener() {
				
				public void updatePlayTime(int playtime) {
					progress.setProgress(playtime);
				}

				// Each completed play bumps the record's play count, refreshes the label, stores
				// the record in both the home and personal record databases, and broadcasts the
				// change through RecordEventDispatch.
				public void updatePlayedTimes() {
					mRecord.setPlayCount(mRecord.getmPlayCount() + 1);
					playtimes.setText(String.valueOf("播放"
							+ mRecord.getmPlayCount() + "次"));

					RecordDatabase.getHomeRecordDatabase().updateRecord(
							mRecord);
					RecordDatabase.getPersonalHomeRecordDatabase()
							.updateRecord(mRecord);

					RecordEventDispatch.getInstance().changeRecord(mRecord);
				}

				// Runs a PlayRecordFeedbackTask carrying this record's id.
				public void playrecord() {
					PlayRecordFeedbackTask task = new PlayRecordFeedbackTask(
							mRecord.getRecordID());
					task.execute(new Void[0]);
				} 
			});
		}
		return convertView;
	}

	/**
	 * Inflates the group layout once, with a quarter-width portrait and a square cover thumbnail
	 * one fifth of the screen width after record_padding. The group is stored as the tag of the
	 * info block, so mGroupClickListener can open it.
	 */
	private View getGroupRecordInfoView(int position,View convertView){
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.group_record_detail,null);
			//设置高度
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
			
			android.view.ViewGroup.LayoutParams params = userphoto.getLayoutParams();
			params.width = display.getWidth() / 4;
			params.height = params.width;
			userphoto.setLayoutParams(params);
			
			int padding =  (int) mContext.getResources().getDimension(R.dimen.record_padding);
			AsyncImageView picture = (AsyncImageView)convertView.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			// For example, a 1080 px screen with 30 px padding gives a 210 px square. The same
			// size is passed to the image options and the processor.
			params.width = (display.getWidth() - padding) / 5;
			params.height = params.width;
			picture.setLayoutParams(params);
			ImageOptions options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			options.setShape("rect");
			picture.setImageOptions(options);
			picture.setImageProcessor(ImageProcessorFactory.getPictureImageProcessor(params.width,params.height,0));
			
			Group group = mRecord.getGroup();
			
			 
			picture.setActivity(mActivity);
			picture.setImageCacheLabel(mActivity + "big_picture");
			picture.hideNoRecycle();
			String url = group.getCoverImageUrl();
			// An empty cover URL hides the thumbnail entirely instead of loading it.
			if(!TextUtils.isEmpty(url)){
				picture.setVisibility(View.VISIBLE);
				picture.setUrl(url);
				picture.show();
				addImageView(picture);
			} else{
				picture.setVisibility(View.GONE);
			}
			
			TextView groupTitle = (TextView)convertView.findViewById(R.id.groupTitle);
			groupTitle.setText(group.getGroupName());
			
			
			
			convertView.findViewById(R.id.group_info_item).setTag(group);
			convertView.findViewById(R.id.group_info_item).setOnClickListener(mGroupClickListener);
		}
		return convertView;
	}

	/**
	 * Same construction as the group header, but it shows the topic's page URL as the thumbnail
	 * and its title. The topic is stored as the tag read by mTopicClickListener.
	 */
	private View getTopicRecordInfoView(int position,View convertView){
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.topic_record_detail,null);
			//设置高度
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
			
			android.view.ViewGroup.LayoutParams params = userphoto.getLayoutParams();
			params.width = display.getWidth() / 4;
			params.height = params.width;
			userphoto.setLayoutParams(params);
			
			int padding =  (int) mContext.getResources().getDimension(R.dimen.record_padding);
			AsyncImageView picture = (AsyncImageView)convertView.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			params.width = (display.getWidth() - padding) / 5;
			params.height = params.width;
			picture.setLayoutParams(params);
			ImageOptions options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			options.setShape("rect");
			picture.setImageOptions(options);
			picture.setImageProcessor(ImageProcessorFactory.getPictureImageProcessor(params.width,params.height, 0));
			
			Topic topic = mRecord.getTopic();
			
			 
			picture.setActivity(mActivity);
			picture.setImageCacheLabel(mActivity + "big_picture");
			picture.hideNoRecycle();
			String url = topic.getPageUrl();
			if(!TextUtils.isEmpty(url)){
				picture.setVisibility(View.VISIBLE);
				picture.setUrl(url);
				picture.show();
				addImageView(picture);
			} else{
				picture.setVisibility(View.GONE);
			}
			
			TextView topicTitle = (TextView)convertView.findViewById(R.id.topicTitle);
			topicTitle.setText(topic.getTitle());
			
			
			
			convertView.findViewById(R.id.topic_info_item).setTag(topic);
			convertView.findViewById(R.id.topic_info_item).setOnClickListener(mTopicClickListener);
		}
		return convertView;
	}
	
	/**
	 * Opens switchActivity(31) with the group taken from the clicked view's tag under "cur_group".
	 */
	private View.OnClickListener mGroupClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Group group = (Group)v.getTag();
			Intent intent = WuliApplication.getInstance().switchActivity(31);
			Bundle bundle = new Bundle();
			bundle.putSerializable("cur_group", group);
			intent.putExtras(bundle);
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(
					R.anim.right_in, R.anim.left_out);
		}
	};
	
	/**
	 * Opens switchActivity(36) with the topic taken from the clicked view's tag under "topic".
	 */
	private View.OnClickListener mTopicClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Topic topic = (Topic)v.getTag();
			Intent intent = WuliApplication.getInstance().switchActivity(36);
			Bundle bundle = new Bundle();
			bundle.putSerializable("topic", topic);
			intent.putExtras(bundle);
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(
					R.anim.right_in, R.anim.left_out);
		}
	};

	/**
	 * Uses the same max of the fast-reply and expression counts as the header. The filled icon
	 * appears only when that count is positive.
	 */
	private View getFastReplylabelView(int position, View convertView) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.fastreply_label, null);
		}
		int count = Math.max(mRecord.getFastreplysCount(),mRecord.getExpCount());
		TextView fastreplyLabel = (TextView) convertView
				.findViewById(R.id.fastreply_label);
		ImageView fastreplyicon = (ImageView) convertView
				.findViewById(R.id.fastreply_icon);
		if (count > 0) {
			fastreplyicon.setImageResource(R.drawable.fastreply_icon);
		} else {
			fastreplyicon.setImageResource(R.drawable.fastreply_icon_);
		}
		fastreplyLabel.setText("赞 " + count);
		return convertView;
	}

	/**
	 * Orders the fast replies with an expression first and the others after, then either fills a
	 * fresh picture wall or patches the recycled one. Any exception yields an empty wall layout,
	 * so a bad entry never breaks the list.
	 */
	private View getFastReplyView(int position, View convertView) {
		try {
			FastReply[] replies = mRecord.getFastReplys();
			if(replies != null){
				// The sorted array keeps the source length. Entries without a reply user are
				// dropped, which leaves trailing nulls that the loops below skip.
				FastReply[] sortedReplies = new FastReply[replies.length];
				Vector<FastReply> views = new Vector<FastReply>();
				int m = 0;
				// For example, [A exp 2, B exp 0, C no user, D exp 1] becomes [A, D, B, null].
				// Order within each group is kept.
				for (int i = 0, size = replies.length; i < size; i++) {
					if (replies[i].getReplyUser() != null) {
						if(replies[i].getReplyExp() > 0){
							sortedReplies[m] = replies[i];
							m++;
						} else{
							views.add(replies[i]);
						}
					}
				}
				
				if(views.size() > 0){
					// 没有表情的回复排在有表情的之后
					replies =new FastReply[views.size()];
					views.toArray(replies);
					// The expression-less replies are copied in right after the m replies that
					// have an expression.
					System.arraycopy(replies, 0, sortedReplies, m, replies.length);
				}
				replies = sortedReplies;
			} else{
				replies = new FastReply[0];
			}
			
			// A new view gets one inflated item per non-null reply, in sorted order.
			if(convertView == null){
				//1、新的view
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_visit, null);
				_PictureWall picturewall = (_PictureWall) convertView
						.findViewById(R.id.picturewall);
				View itemView;
				for (int i = 0; i < replies.length; i++) {
					itemView = LayoutInflater.from(mContext).inflate(R.layout.home_visit_item,null);
					if (replies[i] != null) {
						initFastReply(replies[i], itemView);
						picturewall.addView(itemView);
			   }
				}
			} else{
				//2、新增图片或者更新现有图片
				_PictureWall picturewall = (_PictureWall) convertView.findViewById(R.id.picturewall);
				// Only non-null entries are counted. When they exceed the child count,
				// exactly one item is built, from replies[0], and inserted at the front, so the
				// wall grows by one child per call.
				int filled = 0;
				for (FastReply r : replies) {
					if (r != null) {
						filled++;
					}
				}
				if(filled > picturewall.getChildCount()){
					//2.1、新增图片
					View itemView = LayoutInflater.from(mContext).inflate(R.layout.home_visit_item,null);
					if (replies[0] != null) {
							initFastReply(replies[0], itemView);
							picturewall.addView(itemView,0);
				   }
				} else{
					//2.2、更新现有图片
					for(int i=0;i<replies.length;i++) {
						// When the child at slot i already shows the same portrait URL, only its
						// expression badge changes. Otherwise the whole item is rebound with
						// initFastReply.
						FastReply reply = replies[i];
						if(reply != null){
							View itemView = picturewall.getChildAt(i);
							PortraitAsyncImageView portrait = (PortraitAsyncImageView)itemView.findViewById(R.id.portrait);
							String url_1 = portrait.getUrl();
							User user =  reply.getReplyUser();
							String url_2 = user.getProfileImageUrl();
							if(url_2.equals(url_1)){
								//图像相同时只更新表情
								int exp = reply.getReplyExp();
								int expImage = -1;
								switch(exp){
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
								
									// Expression 1 to 5 selects a badge drawable. Any other value,
									// including 0, hides the badge.
									ImageView v = (ImageView)picturewall.getChildAt(i).findViewById(R.id.exp);
									if(expImage != -1){
										v.setVisibility(View.VISIBLE);
										v.setBackgroundResource(expImage);
									} else{
										v.setVisibility(View.GONE);
									}
							} else{
								//图象不相同时只需更新同一位置的图像，并且还要更新表情
								initFastReply(reply, itemView);
							}
							
						}
					}
				}
			}

		} 
		catch(Throwable e){
			// On failure the partly built or recycled view is replaced with an empty wall.
			e.printStackTrace();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_visit, null);
		}

		return convertView;
	}

	/**
	 * With no comments, the label shows zero plus an invitation to write the first comment, and
	 * the icon switches to its empty variant.
	 */
	private View getNormalReplyLabelView(int position, View convertView) {

		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.normalreply_label,null);
		}

		TextView normalreplyLabel = (TextView) convertView.findViewById(R.id.normalreply_label);
		ImageView normalreplyicon = (ImageView)convertView.findViewById(R.id.commentreply_icon);
		if(mNormalReplyCount > 0){
			normalreplyLabel.setText("评论 "+ mNormalReplyCount);
			normalreplyicon.setImageResource(R.drawable.commentreply_icon);
		}
		else{
			normalreplyLabel.setText("评论 0     还没有评论。你来发第一条评论哦");
			normalreplyicon.setImageResource(R.drawable.commentreply_icon_);
		}
     
		return convertView;

	}

	/**
	 * Binds one comment row: portrait, relative time, either an audio player or formatted text,
	 * the state icon, and the reply-to line.
	 */
	private View getNormalReplyView(int position, View convertView) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.record_detail_item_comment, null);
		}
		// 0,1,2是其他的，3是normalReplyLabel
		DetailNormalReply dReply = mReplies.elementAt(position - 3 - 1);
		NormalReply reply = dReply.reply;
		
		User user = reply.getReplyUser();
		PortraitAsyncImageView portrait = (PortraitAsyncImageView) convertView.findViewById(R.id.portrait);
		portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		portrait.setActivity(mActivity);
		portrait.setImageCacheLabel(mActivity + "small_picture");
		// A reply without a user gets an empty URL and a null tag on its portrait.
		portrait.setUrl(user == null ? "" : user.getProfileImageUrl());

		int small_portrait = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
		new ImageOptions();
		ImageOptions options = new ImageOptions();
		options.setWidth(small_portrait);
		options.setHeight(small_portrait);
		options.setShape("circle");
		portrait.setImageOptions(options);
		portrait.setTag(user);
		portrait.setOnClickListener(mPortraitClickListener);
		portrait.show();

		// 此处添加评论时间标签
		long now = System.currentTimeMillis();
		// Uses the same relative-time rules as the header, applied to the reply time. A future
		// reply time falls through to an absolute date.
		long time = now - reply.getReplyTime();
		String timeValue = null;
		if(time >= 0){
			if(time < 60000L){
				timeValue = "刚刚";
			}
			else if(time < 3600000L){
				
				timeValue = (time / 60000L) + "分钟前";
			}
			else if(time < 86400000L){
				timeValue = (time / 3600000L) + "小时前";
			}
			else{
				Calendar that = Calendar.getInstance();
				that.setTimeInMillis(reply.getReplyTime());
				Calendar cnow = Calendar.getInstance();
				cnow.setTimeInMillis(System.currentTimeMillis());
				int[] values = TimeUtil.getNeturalAge(that,cnow);
				if(values[0] > 0){
					timeValue = values[0]+"年前";
				}
				else if(values[1] > 0){
					timeValue = values[1]+"个月前";
				}
				else{
					timeValue = values[2]+"天前";
				}
			}
		}
		if(timeValue == null){
			Date date1 = new Date(now);
			Date date2 = new Date(reply.getReplyTime());
			String pattern;
			if(date1.getYear() == date2.getYear()){
				pattern = "MM-dd HH:mm";
			}
			else{
				pattern  = "yyyy-MM-dd HH:mm";
			}
			
			timeValue = new SimpleDateFormat(pattern).format(new Date(reply.getReplyTime()));
		}
		((TextView)convertView.findViewById(R.id.time)).setText(timeValue);
		
	
		TextView content = (TextView) convertView.findViewById(R.id.content);
		
		View playerpane = convertView.findViewById(R.id.player_pane);

		final PlayerBtnView playerBtn = (PlayerBtnView) convertView
				.findViewById(R.id.playerbtn);

		// Both a missing user and a missing nickname become an empty name.
		String nickName = user == null ? "" : user.getNickname();
		nickName = nickName == null ? "" : nickName;
		// Audio replies hide the text and show a player for the reply content, with the duration
		// cast to int. Their listener callbacks do nothing here.
		if (reply instanceof AudioReply) {
			content.setVisibility(View.GONE);
			playerpane.setVisibility(View.VISIBLE);
			
			TextView username = (TextView) convertView
					.findViewById(R.id.username);
			username.setText(nickName + " : ");

			playerBtn
	.init(mActivity, (int) ((AudioReply) reply).getDurtion(),
							reply.getReplyContent(), new int[] {
									R.drawable.audio_1,
									R.drawable.audio_2,
									R.drawable.audio_3
									},
		new PlayerBtnView.UpdateListener() {
		public void updatePlayTime(int playtime) {
								
		}	
							
		public void updatePlayedTimes() {
								
		}
        public void playrecord() {
								
		}
		});

		} else {
			playerpane.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		
			// String.valueOf turns a null reply content into the text "null" before it is escaped.
			String txtstr = String.format(TEXT_FORMAT, TextUtils.htmlEncode(nickName),
					TextUtils.htmlEncode(String.valueOf(reply.getReplyContent())));
			Spanned spt = Html.fromHtml(txtstr);
			content.setText(spt);
		}

		
		
		// The state icon exists only for a logged-in viewer. It carries the wrapper as its tag,
		// and its image is a delete icon on the viewer's own comments and a reply icon on others,
		// with an alternate drawable when the wrapper is selected.
		ImageView state = (ImageView)convertView.findViewById(R.id.state_icon);
		if(WuliApplication.getInstance().getCurrentUser() != null){
			state.setOnClickListener(mStateIconClickListener);
			state.setTag(dReply);
			state.setVisibility(View.VISIBLE);
			boolean isSelf = user != null && WuliApplication.getInstance().getCurrentUser().getId() == user.getId();
			if(isSelf){
				if(dReply.selected){
					state.setImageResource(R.drawable.del_reply_);
				}else{
					state.setImageResource(R.drawable.del_reply);
				}
				
			}else{
				if(dReply.selected){
					state.setImageResource(R.drawable.reply_to_);
				}else{
					state.setImageResource(R.drawable.reply_to);
				}
			}
		}else{
			state.setVisibility(View.GONE);
		}
		
		TextView replytouser = (TextView)convertView.findViewById(R.id.replytouser);
		// An empty or null reply-to name hides the "reply to" line.
		if(TextUtils.isEmpty(reply.getReplyToUser())){
			replytouser.setVisibility(View.GONE);
		}else{
			replytouser.setVisibility(View.VISIBLE);
			replytouser.setText("回复给：" + reply.getReplyToUser());
		}
		return convertView;
	}

	
	private void startAnimation() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		
		mTimer = new Timer();

		java.util.TimerTask task = new TimerTask() {
			int index;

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

		mTimer.schedule(task, 0, 300);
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
		public void handleMessage(Message msg) {
			mAudioIcon.setBackgroundResource(msg.what);
		};
	};

	/**
	 * Applies a fast reply by the current user to the shown record without waiting for the server.
	 * Expressions below 1 become 0, meaning a view with no expression. Another record's id or a
	 * logged-out user changes nothing.
	 */
	@Override
	public void onReply(_Record record, int expression) {

		if(record.getRecordID() == mRecord.getRecordID() ){
			
			User curUser = WuliApplication.getInstance().getCurrentUser();
			if(curUser != null){
				if(expression < 1){
					expression = 0;
				}
				
				boolean addViewCount = false;
				boolean addExpCount = false;
				
				FastReply reply = new FastReply();
				reply.setReplyExp(expression);
				reply.setReplyTime(System.currentTimeMillis());
				reply.setReplyUser(curUser);
				
				// Looks for an existing fast reply from the current user, matched by user id.
				FastReply[] replys = mRecord.getFastReplys();
				if(replys != null){
					
					int index = -1;
					for (int i = 0; i < replys.length; i++) {
						User user = replys[i].getReplyUser();
						if (user != null && user.getId() == curUser.getId()) {
							index = i;
							break;
						}
					}
					
					FastReply temp = null;
					// For a first-time visitor, the new reply is prepended, the view count grows
					// by one, and the expression counts grow only if an expression was given. For
					// example, a tap on [X, Y] gives [me exp 0, X, Y] with views +1.
					if(index == -1){
						addViewCount = true;
						
						int length = replys.length;
						FastReply[] newReplys = new FastReply[length + 1];
						newReplys[0] = reply;
						System.arraycopy(replys, 0, newReplys, 1, length);
						
						mRecord.setmFastReplys(newReplys);
						
						if(expression > 0){
							addExpCount = true;
						}
					}
					else{
						// For a returning user, the existing entry is reused. A positive
						// expression overwrites its expression, and the counts grow only if it had
						// none before. For example, choosing 3 after the earlier tap raises both
						// counts by 1, while choosing again later does not.
						if(index > 0){
							temp= replys[index];
						}
						else if(index == 0){
							temp= replys[0];
						}
						if(expression > 0){
							if(temp.getReplyExp() < 1){
								addExpCount = true;
							}
							temp.setReplyExp(expression);
						}
					}
				}
				else{
					// With no fast-reply array yet, a one-element array holding this reply is
					// created, following the first-time rules.
					addViewCount = true;
					
					replys = new FastReply[1];
					replys[0] = reply;
					mRecord.setmFastReplys(replys);
					
					if(expression > 0){
						addExpCount = true;
					}
				}
				
				if(addViewCount || addExpCount){
					if(addViewCount){
						mRecord.setmViewsCount(mRecord.getViewsCount() + 1);
					}
					if(addExpCount){
						mRecord.setmFastreplysCount(mRecord.getFastreplysCount() + 1);
						mRecord.setExpCount(mRecord.getExpCount() + 1);
					}
				}
				
				// The redraw happens even when no counter changed, so an updated expression still
				// shows.
				notifyDataSetChanged();
				
			}
		}

	}

	/**
	 * Broadcasts the record the popup reports, so other screens can refresh it.
	 */
	@Override
	public void onReplySuccess(_Record record,int expression) {
	    RecordEventDispatch.getInstance().changeRecord(record);
	}

	/**
	 * Fills a fast-reply item: a circular small portrait tagged with the user and wired to the
	 * portrait listener, plus a badge for expressions 1 to 5. The reply must have a non-null user.
	 */
	private void initFastReply(FastReply reply,View view) {
		User user = reply.getReplyUser();
		PortraitAsyncImageView userphoto = (PortraitAsyncImageView) view.findViewById(R.id.portrait);
		userphoto.hideNoRecycle();
		userphoto.setUrl(user.getProfileImageUrl());
		userphoto.setActivity(mActivity);
		userphoto.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());

		int small_portrait = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
		new ImageOptions();
		ImageOptions options = new ImageOptions();
		options.setWidth(small_portrait);
		options.setHeight(small_portrait);
		options.setShape("circle");
		userphoto.setImageOptions(options);
		userphoto.setTag(user);
		userphoto.setImageCacheLabel(mActivity + "small_picture");
		userphoto.setOnClickListener(mPortraitClickListener);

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
	 * Receives the wrapper of a comment whose state icon was tapped. The wrapper object is the
	 * same one held in mReplies, so setting selected on it changes the icon at the next bind.
	 */
	public interface StateChangedListener{
		public void stateChanged(DetailNormalReply reply);
	}
	

    /**
     * Pairs a comment with the selection flag that picks the alternate state icon. resetState and
     * the rebuild methods set the flag back to false.
     */
    public class DetailNormalReply{
    	public NormalReply reply;
    	public boolean selected;
    }
	
	/**
	 * Forwards the tapped row's wrapper to the listener from the constructor. The icon is only
	 * visible, and so only clickable, for a logged-in viewer.
	 */
	private View.OnClickListener mStateIconClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			DetailNormalReply dReply = (DetailNormalReply)v.getTag();
			mListener.stateChanged(dReply);
		}
	};

}
