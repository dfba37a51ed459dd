/*
 * Renders the replies to a topic in a ListView, wrapping each TopicReply in a DetailTopicReply
 * that carries a per-row selected flag. getItemViewType maps the content type to one of three row
 * layouts. Each row builder configures its image widgets once at inflation and rebinds content
 * only when the row's ViewTag points at another reply or the reply is flagged for refresh. It then
 * finishes in initReplyInfo, which fills the shared header: portrait, age, relative time, state
 * icon, floor and reply target. Taps on a state icon go to the caller's StateChangedListener. The
 * list-changing methods never call notifyDataSetChanged, so the caller must refresh the view after
 * them.
 */
package com.dorsarix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.TopicReply;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AgeDateView;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.PlayerBtnView;
import com.dorsarix.widget.PortraitAsyncImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TopicListAdapter extends WuliBaseAdapter {
	/**
	 * Filled with the nickname and then the content, and parsed by Html.fromHtml into a Spanned;
	 * the nickname is drawn in black and the content in bold grey.
	 */
	private final String TEXT_FORMAT = "<font color='#000000'>%s</font>："
			+ "<font color='#999999'><b>%s</b></font>";

	private final int TYPE_REPLY_WORD = 1;
	private final int TYPE_REPLY_ADUIO = 2;
	private final int TYPE_REPLY_PICTURE = 3;

	/**
	 * ListView requires each view type to be below getViewTypeCount; the highest type here is 3,
	 * so 4 keeps all three types valid.
	 */
	private final int TYPE_COUNT = 4;

	private Context mContext;
	
	private String mTag;

	List<DetailTopicReply> mTopicReplies;

	/**
	 * <p>
	 * 方法功能：状态图标点击时的回调
	 * </p>
	 */
	private StateChangedListener mListener;

	public TopicListAdapter(Context context, StateChangedListener listener, String tag) {
		super();
		this.mContext = context;
		this.mTag = tag;
		mListener = listener;
		mTopicReplies = new ArrayList<TopicListAdapter.DetailTopicReply>();
	}
	
	/**
	 * Only clears the flags; the state icons change after the caller refreshes the list.
	 */
	public void resetState(){
		DetailTopicReply reply;
		for(int i=0;i<mTopicReplies.size();i++){
			reply = mTopicReplies.get(i);
			reply.selected = false;
		}
	}

	/**
	 * Appends without any duplicate check and leaves needtorefresh untouched, unlike
	 * insertTopicReply.
	 */
	public void addTopicReplies(List<TopicReply> replies) {
		for (TopicReply reply : replies) {
			DetailTopicReply dReply = new DetailTopicReply();
			dReply.reply = reply;
			mTopicReplies.add(dReply);
		}
	}
	
	/**
	 * Skips a reply whose id is already listed. A new reply is flagged needtorefresh, so getView
	 * rebinds its row even when the ViewTag already points at it.
	 */
	public void insertTopicReply(TopicReply reply){
		boolean same = false;
		for(int i=0;i<mTopicReplies.size();i++){
			DetailTopicReply dReply = mTopicReplies.get(i);
			if(reply.getReplyId() == dReply.reply.getReplyId()){
				same = true;
				break;
			}
		}
		if (!same) {
			DetailTopicReply dReply = new DetailTopicReply();
			dReply.reply = reply;
			reply.setNeedtorefresh(true);
			dReply.selected = false;
			mTopicReplies.add(dReply);
		}
	}
	
	/**
	 * Removes only the first entry with a matching reply id; nothing happens when no entry
	 * matches.
	 */
	public void deleteTopicReply(TopicReply reply){
		for(int i=0;i<mTopicReplies.size();i++){
			DetailTopicReply dReply = mTopicReplies.get(i);
			if(reply.getReplyId() == dReply.reply.getReplyId()){
				mTopicReplies.remove(i);
				break;
			}
		}
	}

	@Override
	public Object getItem(int position) {
		return mTopicReplies.get(position);
	}

	@Override
	public int getCount() {
		return mTopicReplies.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		TopicReply reply = mTopicReplies.get(position).reply;
		// 回复内容类型：1 文字，2 图片，3 语音
		switch (reply.getContentType()) {
		// The server codes and the view-type constants are numbered differently: picture code 2
		// maps to type 3, and audio code 3 maps to type 2.
		case 1:
			return TYPE_REPLY_WORD;
		case 2:
			return TYPE_REPLY_PICTURE;
		case 3:
			return TYPE_REPLY_ADUIO;
		}
		// Any other code yields -1, which equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so such rows
		// are left out of recycling.
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, android.view.ViewGroup parent) {
		int type = getItemViewType(position);
		DetailTopicReply dReply = mTopicReplies.get(position);
		switch (type) {
		case TYPE_REPLY_WORD:
			convertView = getWordReplyView(position, convertView, dReply);
			break;
		case TYPE_REPLY_ADUIO:
			convertView = getAudioReplyView(position, convertView, dReply);
			break;
		case TYPE_REPLY_PICTURE:
			convertView = getPictureReplyView(position, convertView, dReply);
			break;
		default:
			convertView = getWordReplyView(position, null, dReply);
			break;
		}

		return convertView;
	}
	
	View.OnClickListener mPortraitClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			boolean hasLogin = false;
			if (WuliApplication.getInstance().getCurrentUser() != null) {
				hasLogin = true;
			}
			User user = (User)v.getTag();
			if (hasLogin) {
				User my = WuliApplication.getInstance().getCurrentUser();
				// Your own profile or a friend's opens switchActivity(3) with the user under
				// "user"; anyone else opens switchActivity(26) with the user under "friend".
				if (my.getId() == user.getId() || WuliApplication.getInstance().getCurrentUser().isFriend(user.getId())) {
					Intent intent = WuliApplication.getInstance().switchActivity(3);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("user", user);
					intent.putExtras(mBundle);
					// The activity is started from the static mActivateActivity rather than
					// mContext, so overridePendingTransition applies to that activity.
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(
							R.anim.right_in,R.anim.no_anim);	
				}else {
					Intent intent = WuliApplication.getInstance().switchActivity(26);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("friend", user);
					intent.putExtras(mBundle);
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(
							R.anim.right_in,R.anim.no_anim);
				}
			}else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getResources().getString(R.string.login_notice1));
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		}
	};

	/**
	 * Records which reply a row was last bound to, so a row handed back for the same reply can
	 * skip rebinding.
	 */
	private class ViewTag {
		TopicReply reply;
	}
	
	public interface StateChangedListener {
		public void stateChanged(DetailTopicReply reply);
	}
	
	/**
	 * Each state icon's tag is set to its DetailTopicReply in initReplyInfo.
	 */
	private View.OnClickListener mStateIconClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DetailTopicReply dReply = (DetailTopicReply) v.getTag();
			mListener.stateChanged(dReply);
			
		}
	};

	private View getWordReplyView(int position, View convertView,
			DetailTopicReply dReply) {
		ViewTag tag;
		TopicReply reply = dReply.reply;
		// Runs only when a row is inflated; the portrait's processor, cache label and circular
		// options persist across reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.topic_reply_word, null);
			PortraitAsyncImageView pView = (PortraitAsyncImageView) convertView
					.findViewById(R.id.portrait);

			pView.setImageProcessor(ImageProcessorFactory
					.getSmallPortraitProcessor());
			pView.setActivity(mTag);
			pView.setImageCacheLabel(mTag + "small_picture");

			int imageWidth = (int) mContext.getResources().getDimension(
					R.dimen.Portrait_Size_Small);

			ImageOptions imageOptions = new ImageOptions();
			imageOptions = new ImageOptions();
			imageOptions.setWidth(imageWidth);
			imageOptions.setHeight(imageWidth);
			imageOptions.setShape("circle");
			pView.setImageOptions(imageOptions);

			tag = new ViewTag();
			convertView.setTag(tag);
		} else {
			PortraitAsyncImageView pView = (PortraitAsyncImageView) convertView
					.findViewById(R.id.portrait);
			tag = (ViewTag) convertView.getTag();
		}

		// Compares references, not ids, so a fresh TopicReply object with the same id still
		// rebinds.
		if (reply.isNeedtorefresh() || tag.reply != reply) {
			tag.reply = reply;
			TextView content = (TextView) convertView
					.findViewById(R.id.content);

			String nickName = "";
			User user = reply.getUser();
			if (user == null) {
				nickName = "";
			} else {
				nickName = user.getNickname();
			}

			// A null nickname becomes an empty string so the text does not read "null".
			String txtstr = String.format(TEXT_FORMAT, TextUtils.htmlEncode(nickName == null ? ""
					: nickName), reply.getContent());
			Spanned spt = Html.fromHtml(txtstr);

			content.setText(spt);
		}
		initReplyInfo(dReply, convertView);
		return convertView;
	}

	private View getAudioReplyView(int position, View convertView,
			DetailTopicReply dReply) {
		ViewTag tag;
		TopicReply reply = dReply.reply;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.topic_reply_audio, null);
			PortraitAsyncImageView pView = (PortraitAsyncImageView) convertView
					.findViewById(R.id.portrait);

			pView.setImageProcessor(ImageProcessorFactory
					.getSmallPortraitProcessor());
			pView.setActivity(mTag);
			pView.setImageCacheLabel(mTag + "small_picture");

			int imageWidth = (int) mContext.getResources().getDimension(
					R.dimen.Portrait_Size_Small);

			ImageOptions imageOptions = new ImageOptions();
			imageOptions = new ImageOptions();
			imageOptions.setWidth(imageWidth);
			imageOptions.setHeight(imageWidth);
			imageOptions.setShape("circle");
			pView.setImageOptions(imageOptions);
			tag = new ViewTag();
			convertView.setTag(tag);
		} else {
			PortraitAsyncImageView pView = (PortraitAsyncImageView) convertView
					.findViewById(R.id.portrait);
			tag = (ViewTag) convertView.getTag();
		}

		if (reply.isNeedtorefresh() || tag.reply != reply) {
			tag.reply = reply;
			User user = reply.getUser();
			String nickName = "";
			if (user == null) {
				nickName = "";
			} else {
				nickName = user.getNickname();
			}

			nickName = nickName == null ? "" : nickName;

			TextView username = (TextView) convertView
					.findViewById(R.id.username);
			username.setText(nickName + " : ");

			PlayerBtnView playerBtn = (PlayerBtnView) convertView .findViewById(R.id.playerbtn);
			// The three drawables are passed as the button's animation frames; all the update
			// callbacks are left empty.
			playerBtn.init(mTag, reply.getDuration(), reply.getContent(), 
					new int[]{R.drawable.audio_1,R.drawable.audio_2,R.drawable.audio_3}, new PlayerBtnView.UpdateListener() {

						@Override
						public void updatePlayedTimes() {
							
						}

						@Override
						public void updatePlayTime(int seconds) {
							
						}

						@Override
						public void playrecord() {
							
						}
					});
		}
		initReplyInfo(dReply, convertView);
		return convertView;
	}

	private View getPictureReplyView(int position, View convertView,
			DetailTopicReply dReply) {
		ViewTag tag;
		TopicReply reply = dReply.reply;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.topic_reply_picture, null);

			WindowManager manager = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();

			int padding = (int) mContext.getResources().getDimension(
					R.dimen.record_state_icon_width);

			AsyncImageView pView = (AsyncImageView) convertView
					.findViewById(R.id.picture);
			ViewGroup.LayoutParams layoutParams = pView.getLayoutParams();
			// Makes the picture square and inset by padding on each side; for example, a 720 px
			// wide display with 40 px padding gives 640 x 640.
			layoutParams.width = display.getWidth() - 2 * padding;
			layoutParams.height = layoutParams.width;
			pView.setLayoutParams(layoutParams);
			ImageOptions options = new ImageOptions();
			options.setWidth(layoutParams.width);
			options.setHeight(layoutParams.height);
			options.setShape("rect");
			pView.setImageOptions(options);
			pView.setImageProcessor(ImageProcessorFactory.getPictureImageProcessor(layoutParams.width,layoutParams.height,0));
			pView.setActivity(mTag);
			// The picture gets a cache label only when big pictures may be cached; without one it
			// is not stored under this tag.
			if(ImageCache.mCanCacheBigPicture){
				pView.setImageCacheLabel(mTag + "big_picture");
			}

			PortraitAsyncImageView portrait = (PortraitAsyncImageView) convertView
					.findViewById(R.id.portrait);

			portrait.setImageProcessor(ImageProcessorFactory
					.getSmallPortraitProcessor());
			portrait.setActivity(mTag);
			portrait.setImageCacheLabel(mTag + "small_picture");

			int imageWidth = (int) mContext.getResources().getDimension(
					R.dimen.Portrait_Size_Small);

			ImageOptions imageOptions = new ImageOptions();
			imageOptions = new ImageOptions();
			imageOptions.setWidth(imageWidth);
			imageOptions.setHeight(imageWidth);
			imageOptions.setShape("circle");
			portrait.setImageOptions(imageOptions);

			tag = new ViewTag();
			convertView.setTag(tag);
		} else {
			// Unlike the other builders, this branch does not look up the portrait, since
			// initReplyInfo fetches it anyway.
			tag = (ViewTag) convertView.getTag();
		}

		if (reply.isNeedtorefresh() || tag.reply != reply) {
			tag.reply = reply;
			TextView content = (TextView) convertView
					.findViewById(R.id.content);

			String nickName = "";
			User user = reply.getUser();
			if (user == null) {
				nickName = "";
			} else {
				nickName = user.getNickname();
			}

			nickName = nickName == null ? "" : nickName;

			String txtstr = String.format(TEXT_FORMAT, TextUtils.htmlEncode(nickName), reply.getContent());
			Spanned spt = Html.fromHtml(txtstr);

			content.setText(spt);

			AsyncImageView picture = (AsyncImageView) convertView
					.findViewById(R.id.picture);
			// 根据是否缓存大图选择隐藏方式
			if(ImageCache.mCanCacheBigPicture){
				// The choice follows the same flag that decided above whether the picture has a
				// cache label.
				picture.hide();
			} else {
				picture.hideNoRecycle();
			}
			picture.setUrl(reply.getPictureUrl());
			picture.show();
		}
		initReplyInfo(dReply, convertView);
		return convertView;
	}

	private void initReplyInfo(DetailTopicReply dReply, View convertView) {
		TopicReply reply = dReply.reply;
		User user = reply.getUser();
		PortraitAsyncImageView portrait = (PortraitAsyncImageView) convertView
				.findViewById(R.id.portrait);

		AgeDateView ageView = (AgeDateView) convertView
				.findViewById(R.id.age);
		// Only some layouts contain an age view, so its absence is tolerated.
		if (ageView != null) {
			// The age view is reset before setting new values because a recycled row may still
			// carry the previous user's date, birthday and name.
			ageView.setDate(0);
			ageView.setBabyName(null);
			ageView.setBirthday(0);
			// User type 1 shows a baby age computed from the birthday against now; type 2 shows a
			// pregnancy text; any other type shows a no-baby text.
			if (user != null && user.getType() == 1) {
				ageView.setDate(System.currentTimeMillis());
				ageView.setBirthday(user != null && user.getBirthday() != null ? user.getBirthday().getDate() : 0L);
				ageView.setBabyName(user == null ? "" : user.getBabyName());
			} else if (user != null && user.getType() == 2){
				ageView.setDefaultText("怀孕中");
			} else {
				ageView.setDefaultText("无宝宝");
			}
		}
		
		// The old portrait is hidden before the new URL is set and shown, so a reused row never
		// flashes the previous user's face.
		portrait.hideNoRecycle();
		if (user != null) {
			portrait.setUrl(user.getProfileImageUrl());
			portrait.show();
		}
		portrait.setTag(user);
		portrait.setOnClickListener(user == null ? null : mPortraitClickListener);

		// Ages under a day use minutes or hours; for example, 150000 ms gives 150000 / 60000 = 2,
		// shown as "2分钟前", and anything under 60000 ms reads "刚刚".
		long now = System.currentTimeMillis();
		long time = now - reply.getCreateTime();
		String timeValue = null;
		if (time >= 0) {
			if (time < 60000L) {
				timeValue = "刚刚";
			} else if (time < 3600000L) {
				timeValue = time / 60000L + "分钟前";
			} else if (time < 86400000L) {
				timeValue = time / 3600000L + "小时前";
			} else {
				Calendar c_date = Calendar.getInstance();
				c_date.setTimeInMillis(reply.getCreateTime());
				Calendar c_now = Calendar.getInstance();
				c_now.setTimeInMillis(System.currentTimeMillis());
				// Older replies use TimeUtil.getNeturalAge, whose first, second and third entries
				// are shown as years, months and days, with the largest non-zero unit winning.
				int[] ages = TimeUtil.getNeturalAge(c_date, c_now);
				if (ages[0] > 0) {
					timeValue = ages[0] + "年前";
				} else if (ages[1] > 0) {
					timeValue = ages[1] + "个月前";
				} else {
					timeValue = ages[2] + "天前";
				}
			}
		}

		// Only reached when the creation time is later than now; the timestamp is shown in full,
		// without the year when it matches the current year.
		if (timeValue == null) {
			Date date = new Date(now);
			Date date1 = new Date(reply.getCreateTime());
			String pattern;
			if (date.getYear() == date1.getYear()) {
				pattern = "MM-dd HH:mm";
			} else {
				pattern = "yyyy-MM-dd HH:mm";
			}
			timeValue = new SimpleDateFormat(pattern).format(new Date(reply
					.getCreateTime()));
		}

		TextView timeView = (TextView) convertView.findViewById(R.id.time);
		timeView.setText(timeValue);

		ImageView state = (ImageView) convertView
				.findViewById(R.id.state_icon);
		state.setOnClickListener(mStateIconClickListener);
		state.setTag(dReply);
		state.setVisibility(View.VISIBLE);
		User currentUser = WuliApplication.getInstance().getCurrentUser();
		// The state icon is a delete icon on your own replies and a reply icon on others; the
		// drawable ending in an underscore marks the selected state.
		boolean isSelf = currentUser != null && user != null && currentUser.getId() == user.getId();
		if (isSelf) {
			if (dReply.selected) {
				state.setImageResource(R.drawable.del_reply_);
			} else {
				state.setImageResource(R.drawable.del_reply);
			}
		} else {
			if (dReply.selected) {
				state.setImageResource(R.drawable.reply_to_);
			} else {
				state.setImageResource(R.drawable.reply_to);
			}
		}
		
		TextView floor = (TextView) convertView.findViewById(R.id.floor);
		// Appends F to the floor number, so floor 12 reads "12F".
		floor.setText(reply.getFloor() + "F");
		
		TextView replytouser = (TextView) convertView.findViewById(R.id.replytouser);
		// Hidden when the reply target is null or empty, so reused rows do not keep an old target.
		if(!TextUtils.isEmpty(reply.getReplyToUser())){
			replytouser.setVisibility(View.VISIBLE);
			replytouser.setText("回复给：" + reply.getReplyToUser());
		}else{
			replytouser.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the selection flag beside the reply instead of inside TopicReply, so selection belongs
	 * to this adapter only.
	 */
	public class DetailTopicReply {
		public TopicReply reply;
		public boolean selected;
	}
}
