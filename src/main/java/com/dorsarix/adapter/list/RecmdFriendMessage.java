/*
 * Binds a friend-suggestion row: the record's user portrait is shown in a medium rounded square
 * and the recommended user's portrait in a small circle, followed by a relative time label, the
 * bold record text and an add button. Pressing the button sets the per-item added flag and
 * relabels the button. It then starts FriendRequestTask, which sends the request off the main
 * thread and shows an alert chosen from the result code. getView returns the filled view directly
 * instead of passing it to MessageItem.getView.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.MessageAdapter;
import com.dorsarix.bean.Reply;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RecmdFriendMessage extends MessageItem {

	/**
	 * Kept on the item, not the view, so a recycled row rebound to this item still shows the
	 * pending label; it starts false for every new item, addListener sets it and a failed
	 * request clears it.
	 */
	private boolean added = false;
	
	public RecmdFriendMessage(Context context, MessageAdapter adapter,_Record record, Reply reply) {
		super(context, adapter,record, reply);
	}
	
	@Override
	public	View createView()
	{
		return LayoutInflater.from(mContext).inflate(R.layout.recmd_friend_message, null);
	}

	@Override
	public View getView(View convertView) {
		if(convertView == null){
			convertView = this.createView();
		}
		AsyncImageView myfriend = ((AsyncImageView)convertView.findViewById(R.id.myfriend));
		//recycle之后,control还是会变成可见的
		myfriend.hideNoRecycle();
		myfriend.setUrl(mRecord.getUser().getProfileImageUrl());
		myfriend.setActivity(mAdatper.getActivity());
		myfriend.setImageCacheLabel(mAdatper+"medium_picture");
		myfriend.setImageProcessor(ImageProcessorFactory.getMediumPortraitProcessor());
		int size = (int)mContext.getResources().getDimension(R.dimen.Portrait_Size_Medium);
		ImageOptions	imageOptions	=	new ImageOptions();
		imageOptions	=	new ImageOptions();
		imageOptions.setWidth(size);
		imageOptions.setHeight(size);
		imageOptions.setShape("round_rect");
		myfriend.setImageOptions(imageOptions);
		myfriend.setTag(mRecord.getRecommendUser());
		myfriend.setTag(mRecord.getUser());
		myfriend.setOnClickListener(mPortraitClickListener);
		myfriend.show();
		
		
		AsyncImageView recmduser = ((AsyncImageView)convertView.findViewById(R.id.recmdfriend));
		//recycle之后,control还是会变成可见的
		recmduser.hideNoRecycle();
		recmduser.setUrl(mRecord.getRecommendUser().getProfileImageUrl());
		recmduser.setActivity(mAdatper.getActivity());
		recmduser.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
		recmduser.setActivity(mAdatper.getActivity());
		recmduser.setImageCacheLabel(mAdatper.getActivity()+"small_picture");
		size = (int)mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
		imageOptions	=	new ImageOptions();
		imageOptions	=	new ImageOptions();
		imageOptions.setWidth(size);
		imageOptions.setHeight(size);
		imageOptions.setShape("circle");
		recmduser.setImageOptions(imageOptions);
		recmduser.setTag(mRecord.getRecommendUser());
		recmduser.show();

		//按钮添加
		Button btnAdd = ((Button)convertView.findViewById(R.id.btnadd));
		// The label shows whether the request was sent; the recommended user is always stored as
		// the button's tag so addListener can read the friend id from the clicked view.
		btnAdd.setTag(mRecord.getRecommendUser());	
		btnAdd.setOnClickListener(addListener);
		if(added)
			btnAdd.setText("待确定");
		else{
			btnAdd.setText("添加");
		}
		
		String timeValue = null;
		// Elapsed milliseconds since getUserTime. Example: 150000 gives 150000/60000 = 2 minutes,
		// and 7200000 gives 2 hours; 86400000 and above go to calendar years, months or days. A
		// negative value (a future time) leaves timeValue null.
		long time = System.currentTimeMillis()-mRecord.getUserTime();	//每次取值的时候更新时间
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
				// The code reads index 0 as years, 1 as months and 2 as days, and shows days only
				// when the first two are zero.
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
		// Reached only when the elapsed time was negative, so the absolute date is shown instead.
		if(timeValue == null){
			timeValue = new SimpleDateFormat("yyyy-MM-dd").format(new Date(mRecord.getUserTime()));	
		}
		((TextView)convertView.findViewById(R.id.replytime)).setText(timeValue);
		
		TextView reply = ((TextView)convertView.findViewById(R.id.replycontent));
		try{
			TextPaint tp = reply.getPaint();
			tp.setFakeBoldText(true);
		}catch(Throwable e){
			
		}
		reply.setText(mRecord.getRecordContent());
		
		return convertView;
	}
	
	@Override
	public  int	getType(){
		return 8;
	}

	private View.OnClickListener addListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The first tap sets added before the request starts, so later taps on the same item
			// send nothing unless the request fails.
			if(!added){
				added = true;
				User u = (User)v.getTag();
				FriendRequestTask frt = new FriendRequestTask(u.getId());
				frt.mButton = (Button)v;
				frt.execute();
				((Button)v).setText("待确定");
			}
		}
	};
	
	private class FriendRequestTask extends AsyncTask<Void, Void, NetworkResult>{

		long mFriendid;
		Button mButton;
		public FriendRequestTask(long friendid){
			mFriendid = friendid;
		}
    	@Override
    	protected	NetworkResult	doInBackground(Void...	params){
    		NetworkResult result = null;
    		long myid = WuliApplication.getInstance().getCurrentUser().getId();
    		WuliNetwork network = WuliNetwork.getInstance();
    		result = network.addFriend(myid, mFriendid, null);
    		return result;
    	}
		
    	@Override
    	protected	void	onPostExecute(NetworkResult result){
    		// Result codes are compared as strings: "0" is reported as sent and "1" as a network
    		// failure. Any other code shows the server message, or an empty alert when that
    		// message is null.
    		if(!"0".equals(result.getCode())){
    			added = false;
    			if(mButton != null && ((User)mButton.getTag()).getId() == mFriendid){
    				mButton.setText("添加");
    			}
    		}
    		if("0".equals(result.getCode())){
    			SysUtil.alert(mContext, "好友请求发出去啦");    			
    		}else if("1".equals(result.getCode())){
    			SysUtil.alert(mContext, "网断了，和宝贝玩一会儿再来");
    		}else{
    			SysUtil.alert(mContext, (result.getMessage() != null)?result.getMessage():"");
    		}
    	}
	}

}
