/*
 * Binds a message row for a record that may carry a picture, with the sender's bold nickname, the
 * record text, a relative time label and the sender's small circular portrait. An 80 by 80
 * thumbnail opens a full-size image screen when tapped. The thumbnail appears only when the record
 * has an image URL and is collapsed otherwise. The filled view is passed to MessageItem.getView
 * and its result returned.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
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

public	class	TopicMessageItem	extends MessageItem
{
	public	TopicMessageItem(Context	context, MessageAdapter adapter,_Record	record,	Reply	reply){
		super(context, adapter, record, reply);
	}
	
	@Override
	public	View createView()
	{
		return LayoutInflater.from(mContext).inflate(R.layout.picture_message, null);
	}
        
	@Override
	public	View	getView(View	convertView)
	{

		if(convertView == null){
			convertView = this.createView();
		}
		
		AsyncImageView	picture	=	((AsyncImageView)convertView.findViewById(R.id.picture));
		// The 80 by 80 values are raw pixels, since LayoutParams takes pixels. The same width and
		// height feed the crop processor and the ImageOptions below, so changing them here changes
		// all three.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(80, 80);
		picture.setImageProcessor(ImageProcessorFactory._getMessageImageProcessor(params.width, params.height, 0));//图片裁剪
		params.setMargins(2, 2, 2, 2);
		picture.setLayoutParams(params); 
		
		picture.hideNoRecycle();
		// An empty or null URL sets the thumbnail to GONE so it takes no space; a recycled row
		// that used to show a picture is collapsed the same way.
		if(!TextUtils.isEmpty(mRecord.getRecordImageUrl())){
			picture.setUrl(mRecord.getRecordImageUrl());
			picture.setActivity(mAdatper.getActivity());
			picture.setImageCacheLabel(mAdatper.getActivity()+"big_picture");
			ImageOptions	imageOptions	=	new ImageOptions();
			imageOptions.setWidth(params.width);
			imageOptions.setHeight(params.height);
			picture.setImageOptions(imageOptions);
			picture.show();
            mAdatper.addImageView(picture);
            
            if(mRecord.getRecordImageUrl() != null){
            	picture.setOnClickListener(new View.OnClickListener(){
            		@Override
            		public void onClick(View v) {
                        // The intent comes from switchActivity(27), and a null intent makes the
                        // tap do nothing. The URL is read from mRecord at tap time and passed
                        // under the extra key imageUrl.
                        Intent intent = WuliApplication.getInstance().switchActivity(27);
                        if (intent != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("imageUrl", mRecord.getRecordImageUrl());
                            intent.putExtras(bundle);

                            mContext.startActivity(intent);
                            // The transition is applied on the application's mActivateActivity,
                            // not on mContext.
                            WuliApplication.getInstance().mActivateActivity.overridePendingTransition(R.anim.scale_in, R.anim.no_anim);
                        }
            		}
            		
            	});
            }
			picture.setVisibility(View.VISIBLE);
		}else{
			picture.setVisibility(View.GONE);
		}
		
		// INVISIBLE hides the exp view but keeps its space in the layout, unlike the GONE used for
		// the picture.
		convertView.findViewById(R.id.exp).setVisibility(View.INVISIBLE);
		//具体字段赋值
		//设置姓名
		TextView name = ((TextView)convertView.findViewById(R.id.username));
		try{
			TextPaint tp = name.getPaint();
			tp.setFakeBoldText(true);
		}catch(Throwable e){
			
		}
		name.setText(mRecord.getUser().getNickname());

		//设置回复时间
		String timeValue = null;
		// Elapsed time from getUserTime uses the same buckets as the other message rows. Example:
		// 5400000 ms gives 5400000/3600000 = 1 hour, because the division truncates. A future time
		// leaves timeValue null, which falls back to the yyyy-MM-dd date.
		long time = System.currentTimeMillis()-mRecord.getUserTime();
		if(time>=0){
			if(time < 60000){
				timeValue = "刚刚";  //1分钟内
			}else if(time < 3600000){//1个小时内
				timeValue = String.valueOf((long)(time/60000))+"分钟前";
			}else if(time < 86400000){//24小时
				timeValue = String.valueOf((long)(time/3600000))+"小时前";
			}else{
				Calendar	created_at	=	Calendar.getInstance();
				created_at.setTimeInMillis(mRecord.getUserTime());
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
		if(timeValue == null){
			timeValue = new SimpleDateFormat("yyyy-MM-dd").format(new Date(mRecord.getUserTime()));	
		}
		
		//设置回复内容
		TextView reply = ((TextView)convertView.findViewById(R.id.replycontent));
		reply.setText(mRecord.getRecordContent());
		((TextView)convertView.findViewById(R.id.replytime)).setText(timeValue);
		
		User user = mRecord.getUser();
		AsyncImageView p = ((AsyncImageView)convertView.findViewById(R.id.userphoto));
		p.hideNoRecycle();
		p.setUrl(user.getProfileImageUrl());
        p.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
        p.setActivity(mAdatper.getActivity());
        p.setImageCacheLabel(mAdatper.getActivity()+"small_picture");
		int size = (int)mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
		
		ImageOptions	imageOptions	=	new ImageOptions();
		imageOptions.setWidth(size);
		imageOptions.setHeight(size);
		imageOptions.setShape("circle");
		p.setImageOptions(imageOptions);
        p.setTag(mRecord.getUser());
		p.show();
		
		return	super.getView(convertView);

	}
	@Override
	public  int	getType(){
		return 9;
	}
}
