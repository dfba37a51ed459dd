/*
 * Binds one visit entry in a message list: the visitor's bold nickname, the record's text, a
 * relative age such as just now or days ago, and a small round avatar loaded asynchronously.
 * getView reuses a passed view or inflates visit_message when none is passed, fills it, then hands
 * it to MessageItem.getView last.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorsarix.R;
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

public class VisitMessageItem extends MessageItem{
	
	public VisitMessageItem(Context context, MessageAdapter adapter, _Record r, Reply reply) {
		super(context, adapter, r, reply);
	}
	
	@Override
	public View createView(){
		return LayoutInflater.from(mContext).inflate(R.layout.visit_message, null);
	}

	@Override
	public View getView(View convertView) {
		if (convertView == null) {
			convertView = createView();
			// The exp view is hidden only on first inflation, so it stays invisible but still
			// takes its space.
			convertView.findViewById(R.id.exp).setVisibility(View.INVISIBLE);
		}
		TextView nick_ = (TextView) convertView.findViewById(R.id.username);
		try {
			// Faux bold via the paint; any failure is swallowed so the nickname is still set.
			TextPaint tp = nick_.getPaint();
			tp.setFakeBoldText(true);
		} catch (Throwable e) {
		}
		User user = mRecord.getUser();
		nick_.setText(user.getNickname());

		TextView replyContent = (TextView) convertView.findViewById(R.id.replycontent);
		replyContent.setText(mRecord.getRecordContent());

		// Age is measured from the record time, or from the user time when the record time is zero
		// or negative. Example: 90 minutes is 5,400,000 ms, which falls in the hour band and gives
		// 5,400,000/3,600,000 = 1 hour.
		long miseconds = System.currentTimeMillis() - (mRecord.getRecordTime()>0 ? mRecord.getRecordTime() : mRecord.getUserTime());
		String timeStr = null;
		// A negative age, meaning a timestamp after now, skips every band and leaves timeStr null.
		if (miseconds >= 0){
			try{
			if (miseconds < 60*1000)
				timeStr = "刚刚";
			else if (miseconds < 60*60*1000)
				timeStr = miseconds/(60*1000) + "分钟前";
			else if (miseconds < 24*60*60*1000)
				timeStr = miseconds/(60*60*1000) + "小时前";
			else{
				Calendar then = Calendar.getInstance();
				then.setTimeInMillis(mRecord.getRecordTime()>0 ? mRecord.getRecordTime() : mRecord.getUserTime());

				Calendar sysdate = Calendar.getInstance();
				sysdate.setTimeInMillis(System.currentTimeMillis());

				// Past one day, calendar differences are used: index 0 gets the year suffix, index
				// 1 the month suffix, and index 2 the day suffix when both are zero.
				int ages[] = TimeUtil.getNeturalAge(then, sysdate);
				if (ages[0] > 0)
					timeStr = ages[0] + "年前";
				else if (ages[1] > 0)
					timeStr = ages[1] + "个月前";
				else
					timeStr = ages[2] + "天前";
			}
			}catch(Throwable e){
				System.err.println(miseconds);
			}
		}
		// Fallback when the age was negative or the banding threw: an absolute yyyy-MM-dd date
		// from the same timestamp.
		if (timeStr == null){
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			timeStr = sdf.format(new Date(mRecord.getRecordTime()>0 ? mRecord.getRecordTime() : mRecord.getUserTime()));
		}
		TextView replyTime = (TextView) convertView.findViewById(R.id.replytime);
		replyTime.setText(timeStr);
		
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
		
		mHeaderLoader.show();
		
		return super.getView(convertView);
	}

	@Override
	public int getType() {
		return 3;
	}

}
