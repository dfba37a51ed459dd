/*
 * Binds a greeting message row with the bold record text, a relative time label, the sender's
 * small circular portrait and a type icon chosen from the record type. It then hands the view to
 * MessageItem.getView and returns that result. The label's time base prefers the record time over
 * the user time.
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

public class SayhiMessageItem extends MessageItem {

	public SayhiMessageItem(Context context, MessageAdapter adapter,_Record record, Reply reply) {
		super(context, adapter,record, reply);
	}
	
	@Override
	public	View createView()
	{
		return LayoutInflater.from(mContext).inflate(R.layout.sayhi_message, null);
	}

	@Override
	public View getView(View convertView) {
		if(convertView == null){
			convertView = this.createView();
		}
		
		TextView reply = ((TextView)convertView.findViewById(R.id.replycontent));
		try{
			TextPaint tp = reply.getPaint();
			tp.setFakeBoldText(true);
		}catch(Throwable e){
			
		}
		reply.setText(mRecord.getRecordContent());		
		// A record time of zero or less counts as unset, so the user time becomes the base for
		// both the label and the fallback date.
		long record_time=0;
		if(mRecord.getRecordTime() >0)
			record_time = mRecord.getRecordTime();
		else
			record_time = mRecord.getUserTime();
		// Under 60000 ms is shown as just now and under 3600000 as whole minutes (300000 gives 5).
		// Under 86400000 is shown as whole hours; anything older uses calendar years, months or
		// days from TimeUtil.getNeturalAge. A future base leaves timeValue null.
		long time = System.currentTimeMillis()-record_time;	//每次取值的时候更新时间
		String timeValue = null;
		if(time>=0){
			if(time < 60000){
				timeValue = "刚刚";  //1分钟内
			}else if(time < 3600000){//1个小时内
				timeValue = String.valueOf((long)(time/60000))+"分钟前";
			}else if(time < 86400000){//24小时
				timeValue = String.valueOf((long)(time/3600000))+"小时前";
			}else{
				Calendar	created_at	=	Calendar.getInstance();
				created_at.setTimeInMillis(record_time);
				Calendar	now	=	Calendar.getInstance();
				now.setTimeInMillis(System.currentTimeMillis());
				int[]	pass_time	=	TimeUtil.getNeturalAge(created_at, now);
				if(pass_time[0]	>	0){
					timeValue	=	(String.valueOf(pass_time[0])+"年前");
				}else	if(pass_time[1]	>	0){
					timeValue	=	(String.valueOf(pass_time[1])+"个月前");
				}else{
					timeValue	=	(String.valueOf(pass_time[2])+"天前");
				}
			}
		}
		// Only a negative elapsed time reaches here, so the yyyy-MM-dd date of the base time is
		// shown.
		if(timeValue == null){
			timeValue = new SimpleDateFormat("yyyy-MM-dd").format(new Date(record_time));	
		}
		((TextView)convertView.findViewById(R.id.replytime)).setText(timeValue);
		
		User user	=	mRecord.getUser();
		AsyncImageView	p = ((AsyncImageView)convertView.findViewById(R.id.userphoto));
		p.hideNoRecycle();
		p.setUrl(user.getProfileImageUrl());
		p.setActivity(mAdatper.getActivity());
		p.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		p.setActivity(mAdatper.getActivity());
		p.setImageCacheLabel(mAdatper.getActivity()+"small_picture");
		int	size = (int)mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
		ImageOptions	imageOptions	=	new ImageOptions();
		imageOptions	=	new ImageOptions();
		imageOptions.setWidth(size);
		imageOptions.setHeight(size);
		imageOptions.setShape("circle");
		p.setImageOptions(imageOptions);
		p.setTag(mRecord.getUser());
		p.show();
		ImageView icon = (ImageView)convertView.findViewById(R.id.type_icon);
		// Record type 7 gets fb_pic_wz; every other type, including unset ones, gets fb_pic_pzyy.
		if(mRecord.getRecordType() == 7){
			icon.setBackgroundResource(R.drawable.fb_pic_wz);
		}else{
			icon.setBackgroundResource(R.drawable.fb_pic_pzyy);
		}
        return super.getView(convertView);
	}
	
	@Override
	public  int	getType(){
		return 7;
	}
}
