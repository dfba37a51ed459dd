/*
 * Row for a reply to a picture record in the message list, with type code TYPE_PICTURE_MESSAGE.
 * getView fills an inflated or recycled view in a fixed order: the record thumbnail, the reply
 * body chosen by reply subclass, the bold sender name, a relative reply time and the round
 * portrait. It finishes by calling the base getView, which attaches the profile-opening listener
 * to the portrait tagged here.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.MessageAdapter;
import com.dorsarix.bean.AudioReply;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.Reply;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.PlayerBtnView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PictureMessageItem extends MessageItem {

	public PictureMessageItem(Context context, MessageAdapter adapter,_Record mRecord, Reply mReply) {
		super(context, adapter, mRecord, mReply);
	}
	
	@Override
	public View createView()
	{
		return LayoutInflater.from(mContext).inflate(R.layout.picture_message, null);
	}
	
	@Override
	public int getType() {
		return TYPE_PICTURE_MESSAGE;
	}
	
	@Override
	public View getView(View convertView)
	{
		if (convertView == null) {
			convertView = createView();
		}
		// Reset on every bind, because a recycled row may still show an expression icon; the reply
		// branches below set it again.
		convertView.findViewById(R.id.exp).setVisibility(View.INVISIBLE);
		
		AsyncImageView picture = (AsyncImageView)convertView.findViewById(R.id.picture);
		// Values in pixels; the same 80 by 80 size feeds the image processor and the ImageOptions
		// so the decoded thumbnail matches its view.
		LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(80, 80);
		picture.setImageProcessor(ImageProcessorFactory._getMessageImageProcessor(rParams.width, rParams.height, 0));
		rParams.setMargins(2, 2, 2, 2);
		picture.setLayoutParams(rParams);
		picture.hideNoRecycle();
		
		// With an image URL the thumbnail loads, registers with the adapter and opens screen code
		// 27 on tap; without one it is set GONE so the row takes no space for it.
		if (!TextUtils.isEmpty(mRecord.getRecordImageUrl())) {
			picture.setVisibility(View.VISIBLE);
			picture.setUrl(mRecord.getRecordImageUrl());
			picture.setActivity(mAdatper.getActivity());
			picture.setImageCacheLabel(mAdatper.getActivity() + "big_picture");
			ImageOptions options = new ImageOptions();
			options.setWidth(rParams.width);
			options.setHeight(rParams.height);
			picture.setImageOptions(options);
			
			picture.show();
			mAdatper.addImageView(picture);
			
			picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = WuliApplication.getInstance().switchActivity(27);
					// switchActivity can return null here, in which case the tap does nothing.
					if (intent != null) {
						Bundle bundle = new Bundle();
						bundle.putString("imageUrl", mRecord.getRecordImageUrl());
						intent.putExtras(bundle);
						mContext.startActivity(intent);
						WuliApplication.getInstance();
						WuliApplication.mActivateActivity.overridePendingTransition(R.anim.scale_in, R.anim.no_anim);
					}
				}
			});
		} else {
			picture.hideNoRecycle();
			picture.setVisibility(View.GONE);
		}
		
		// AudioReply is checked only inside this branch, so an audio reply reaches the player only
		// if it is also a NormalReply.
		if (mReply instanceof NormalReply) {
			convertView.findViewById(R.id.exp).setVisibility(View.GONE);
			TextView replycontent = (TextView)convertView.findViewById(R.id.replycontent);
			PlayerBtnView playerbtn = (PlayerBtnView)convertView.findViewById(R.id.playerbtn);
			
			if (mReply instanceof AudioReply) {
				replycontent.setVisibility(View.GONE);
				playerbtn.setVisibility(View.VISIBLE);
				// The duration is truncated to an int, and the callbacks passed here have empty
				// bodies, so playback in a message row updates no counter or progress.
				playerbtn.init(mAdatper.getActivity(), 
						(int)(((AudioReply)mReply).getDurtion()), 
						((AudioReply)mReply).getReplyContent(), 
						new int[] {R.drawable.audio_1, R.drawable.audio_2, R.drawable.audio_3}, 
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
				replycontent.setVisibility(View.VISIBLE);
				playerbtn.setVisibility(View.GONE);
				replycontent.setText("评论:" + ((NormalReply)mReply).getReplyContent());
			}
		} else if (mReply instanceof FastReply) {
			convertView.findViewById(R.id.exp).setVisibility(View.VISIBLE);
			TextView replycontent = (TextView)convertView.findViewById(R.id.replycontent);
			replycontent.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.playerbtn).setVisibility(View.GONE);
			
			// Only a positive expression value sets the label and icon; for example value 3
			// selects position 2 in both mFastPictureReplys and mFastReplysResources.
			if (((FastReply)mReply).getReplyExp() > 0) {
				String replytext = mFastPictureReplys[((FastReply)mReply).getReplyExp() - 1];
				replycontent.setText(replytext);
				
				ImageView exp = (ImageView)convertView.findViewById(R.id.exp);
				exp.setVisibility(View.VISIBLE);
				exp.setBackgroundResource(mFastReplysResources[((FastReply)mReply).getReplyExp() - 1]);
			} else {
				replycontent.setText("");
				convertView.findViewById(R.id.exp).setVisibility(View.INVISIBLE);
			}
		}
		
		TextView username = (TextView)convertView.findViewById(R.id.username);
		// Any Throwable from the paint is ignored so the nickname is still set.
		try {
			TextPaint tp = username.getPaint(); 
			tp.setFakeBoldText(true); 
		} catch(Throwable e) {
			
		}
		username.setText(mReply.getReplyUser().getNickname());
		
		String replyTime = null;
		// Elapsed milliseconds pick the label: 150000 ms gives 2 minutes and 7200000 ms gives 2
		// hours. A negative difference, a reply time in the future, leaves replyTime null so it
		// falls back to a yyyy-MM-dd date.
		long time_dl = System.currentTimeMillis() - mReply.getReplyTime();
		if (time_dl >= 0) {
			if (time_dl < 60 * 1000) { // 小于1分钟
				replyTime = "刚刚";
			} else if (time_dl < 60 * 60 * 1000) { // 1分钟 < x < 1小时
				replyTime = ""+ (time_dl / (60 * 1000)) + "分钟前";
			} else if (time_dl < 24 * 60 * 60 * 1000) { // 小于24个小时
				replyTime = ""+ (time_dl / (60 * 60 * 1000)) + "小时前";
			} else { //大于24个小时
				Calendar bTime = Calendar.getInstance();
				bTime.setTimeInMillis(mReply.getReplyTime());
				Calendar cTime = Calendar.getInstance();
				cTime.setTimeInMillis(System.currentTimeMillis());
				// Positions 0, 1 and 2 of the result are used as years, months and days; a nonzero
				// year count wins, then months, else days.
				int[] result = TimeUtil.getNeturalAge(bTime, cTime);
				if (result[0] > 0) {
					replyTime = "" + result[0] + "年前";
				} else {
					if (result[1] > 0) {
						replyTime = "" + result[1] + "个月前";
					} else {
						replyTime = "" + (result[2]) + "天前";
						
					}
				}
			}
		}
		if (replyTime == null) {
			replyTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(mReply.getReplyTime()));
		}
		TextView replyTimeView = ((TextView)convertView.findViewById(R.id.replytime));
		replyTimeView.setText(replyTime);
		User user = mReply.getReplyUser();
		
		AsyncImageView p = (AsyncImageView)convertView.findViewById(R.id.userphoto);
		p.hideNoRecycle();
		p.setUrl(user.getProfileImageUrl());
		p.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
        p.setActivity(mAdatper.getActivity());
        p.setImageCacheLabel(mAdatper.getActivity() + "small_picture");
        int small_portrait = (int)mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
        ImageOptions options = new ImageOptions();
        options.setWidth(small_portrait);
        options.setHeight(small_portrait);
		options.setShape("circle");
		p.setImageOptions(options);
		// The base portrait listener casts this tag to User, so it must be set before
		// super.getView is called.
		p.setTag(mReply.getReplyUser());
		p.show();
		return super.getView(convertView);
	}
	
}
