/*
 * Binds a reply to a record in a message list: a normal reply shows its text or, for audio, a
 * player button, while a fast reply shows a canned message and icon picked by its exp number. It
 * then sets the replier's bold nickname, a relative age and a round avatar, and passes the view to
 * MessageItem.getView. Each binding resets the exp view first, so recycled views start from the
 * same state.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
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

public class WordMessageItem extends MessageItem{
	public WordMessageItem(Context context, MessageAdapter adapter, _Record record, Reply reply) {
		super(context, adapter, record, reply);
	}
	
	@Override
	public View createView(){
		return LayoutInflater.from(mContext).inflate(R.layout.word_message, null);
	}

	@Override
	public View getView(View convertView) {
		if (convertView == null){
			convertView = createView();
		}
		
		// exp is reset to invisible on every binding, before the reply kind decides its final
		// visibility.
		convertView.findViewById(R.id.exp).setVisibility(View.INVISIBLE);
		if (mReply instanceof NormalReply){
			convertView.findViewById(R.id.exp).setVisibility(View.GONE);
			
			TextView replyContent = (TextView) convertView.findViewById(R.id.replycontent);
			PlayerBtnView playerButton = (PlayerBtnView) convertView.findViewById(R.id.playerbtn);
			// AudioReply is tested only inside the NormalReply branch, so it is reached only when
			// the audio reply is also a NormalReply; it swaps the text for the player button.
			if (mReply instanceof AudioReply){
				replyContent.setVisibility(View.GONE);
				playerButton.setVisibility(View.VISIBLE);
				
				// Three frame drawables go to the player, along with the duration truncated to int
				// and the reply content; all three listener callbacks do nothing.
				int[] data = {R.drawable.audio_1, R.drawable.audio_2, R.drawable.audio_3};
				playerButton.init(this.mAdatper.getActivity(), (int)(((AudioReply)mReply).getDurtion()), ((AudioReply)mReply).getReplyContent(), data, new PlayerBtnView.UpdateListener() {
					@Override
					public void updatePlayedTimes() {
					}
					@Override
					public void playrecord() {
					}
					
					@Override
					public void updatePlayTime(int time) {
						
					}
				});
			}else {
				replyContent.setVisibility(View.VISIBLE);
				playerButton.setVisibility(View.GONE);
				replyContent.setText("评论:"+((NormalReply)mReply).getReplyContent());
			}
		}else if (mReply instanceof FastReply){
			convertView.findViewById(R.id.exp).setVisibility(View.VISIBLE);
			TextView replyContent = (TextView) convertView.findViewById(R.id.replycontent);
			replyContent.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.playerbtn).setVisibility(View.GONE);
			
			// replyExp is a 1-based index shared by the message tables and mFastReplysResources,
			// so an exp of 2 reads index 1. Record type 5 selects mFastCoverReplys, type 1
			// mFastWordReplys, any other type mDefaultFastWordReplys. An exp of zero or less clears
			// the text and hides the icon.
			if(((FastReply)mReply).getReplyExp() > 0){
				String commMsg;
				if (this.mRecord.getRecordType() == 5){
					commMsg = mFastCoverReplys[((FastReply)mReply).getReplyExp()-1];
				}else if (mRecord.getRecordType() == 1){
					commMsg = mFastWordReplys[((FastReply)mReply).getReplyExp()-1];
				}else {
					commMsg = mDefaultFastWordReplys[((FastReply)mReply).getReplyExp()-1];
				}
				replyContent.setText(commMsg);
				
				ImageView exp = (ImageView) convertView.findViewById(R.id.exp);
				exp.setVisibility(View.VISIBLE);
				exp.setBackgroundResource(mFastReplysResources[((FastReply)mReply).getReplyExp()-1]);
			} else {
				replyContent.setText("");
				convertView.findViewById(R.id.exp).setVisibility(View.INVISIBLE);
			}
		}

		TextView nick_ = (TextView) convertView.findViewById(R.id.username);
		try {
			TextPaint tp = nick_.getPaint();
			tp.setFakeBoldText(true);
		} catch (Throwable e) {
		}
		nick_.setText(mReply.getReplyUser().getNickname());

		
		// Same bands as for visits but measured from the reply time: 30 seconds gives just now, 45
		// minutes gives 45 minutes ago, and a negative age falls through to the dated form below.
		long miseconds = System.currentTimeMillis() - mReply.getReplyTime();
		String timeStr = null;
		if (miseconds >= 0){
			if (miseconds < 60*1000)
				timeStr = "刚刚";
			else if (miseconds < 60*60*1000)
				timeStr = miseconds/(60*1000) + "分钟前";
			else if (miseconds < 24*60*60*1000)
				timeStr = miseconds/(60*60*1000) + "小时前";
			else{
				Calendar then = Calendar.getInstance();
				then.setTimeInMillis(mReply.getReplyTime());

				Calendar sysdate = Calendar.getInstance();
				sysdate.setTimeInMillis(System.currentTimeMillis());

				// After a day, the first nonzero of years or months from TimeUtil is shown,
				// otherwise days.
				int ages[] = TimeUtil.getNeturalAge(then, sysdate);
				if (ages[0] > 0)
					timeStr = ages[0] + "年前";
				else if (ages[1] > 0)
					timeStr = ages[1] + "个月前";
				else
					timeStr = ages[2] + "天前";
			}
		}
		if (timeStr == null){
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			timeStr = sdf.format(new Date(mReply.getReplyTime()));
		}
		TextView replyTime = (TextView) convertView.findViewById(R.id.replytime);
		replyTime.setText(timeStr);
		
		User user = mReply.getReplyUser();
		AsyncImageView mHeaderLoader = (AsyncImageView) convertView.findViewById(R.id.userphoto);
		
		mHeaderLoader.hideNoRecycle();
		mHeaderLoader.setUrl(user.getProfileImageUrl());
		
		mHeaderLoader.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		mHeaderLoader.setActivity(this.mAdatper.getActivity());
		mHeaderLoader.setImageCacheLabel(this.mAdatper.getActivity()+"small_picture");
		int wh = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
		ImageOptions imageOptions = new ImageOptions();
		imageOptions.setWidth(wh);
		imageOptions.setHeight(wh);
		imageOptions.setShape("circle");
		mHeaderLoader.setImageOptions(imageOptions);
		
		// The reply's author is stored on the avatar as its tag.
		mHeaderLoader.setTag(mReply.getReplyUser());
		
		mHeaderLoader.show();
		
		return super.getView(convertView);
	}

	@Override
	public int getType() {
		return 1;
	}
}
