/*
 * Backs a list of a user's topics, where each row shows a square picture when the topic has a page
 * URL, plus the title, group name and reply count. Topics live in mTopics, and each one carries a
 * refresh flag that the mutators set. getTopicView rebinds a row only when that flag is set or the
 * recycled row last showed a different topic object, and it clears the flag afterwards. None of
 * the mutators call notifyDataSetChanged, so the caller must do that after changing the list.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.Topic;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class UserTopicAdapter extends WuliBaseAdapter {
	
	private Context mContext;
	private int mCount;
	
	private List<Topic> mTopics;
	/**
	 * HTML template for the count header: a grey label and an orange bold number, filled in by
	 * String.format from mCount.
	 */
	private final String TEXT_FORMAT = "<font color='#999999'>话题总数：</font><font color='#FF6c00'><b>%s</b>个</font>";
	/**
	 * Given to every picture as its activity and as the prefix of its image cache label.
	 */
	private String mTag;
	
	private final int TYPE_TOPIC_COUNT = 0;
	private final int TYPE_TOPIC = 1;
	private final int TYPE_COUNT = 2;
	
	public UserTopicAdapter(Context context,String tag) {
		super();
		
		mContext = context;
		mTag = tag;
		mTopics = new ArrayList<Topic>();

	}

	public void setTotalCount(int count){
		mCount = count;
	}
	
	/**
	 * Appends in order and flags each topic, so its row is bound on first display even if a
	 * recycled row already holds the same object.
	 */
	public void addTopics(List<Topic> topics){
		for(Topic topic:topics){
			topic.setNeedtorefresh(true);
			mTopics.add(topic);
		}
	}
	
	/**
	 * index follows List.add rules: 0 up to size inclusive, otherwise an
	 * IndexOutOfBoundsException.
	 */
	public void addTopic(Topic topic,int index){
		topic.setNeedtorefresh(true);
		mTopics.add(index,topic);
	}

	/**
	 * Removes the first topic with the same id, and every topic scanned before it gets its refresh
	 * flag set while those after it are left alone. With no match, every topic is flagged and
	 * nothing is removed.
	 */
	public void removeTopic(Topic newTopic) {
		for(int i=0;i!=mTopics.size();i++){
			Topic topic = mTopics.get(i);
			if(topic.getTopicId() == newTopic.getTopicId()){
				mTopics.remove(i);
				break;
			}else{
				topic.setNeedtorefresh(true);
			}
		}
	}
	
	/**
	 * Puts newTopic at the index of the stored topic with the same id, keeping list order, and
	 * flags it so its row is rebound. With no match the list is unchanged.
	 */
	public void changeTopic(Topic newTopic){
		for(int i=0;i!=mTopics.size();i++){
			Topic topic = mTopics.get(i);
			if(topic.getTopicId() == newTopic.getTopicId()){
				mTopics.remove(i);
				mTopics.add(i, newTopic);
				newTopic.setNeedtorefresh(true);
				break;
			}
		}
	}
	
	@Override
	public int getCount() {
		return mTopics.size();
	}

	@Override
	public Object getItem(int position) {
		return mTopics.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it shifts when topics are inserted or removed ahead of
		// it.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Every position maps to TYPE_TOPIC, so each row goes through getTopicView.
		return TYPE_TOPIC;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		
		switch(type){
		case TYPE_TOPIC_COUNT:
			convertView = getTopicCountView(position, convertView);
			break;
		case TYPE_TOPIC:
			convertView = getTopicView(position, convertView);
			break;
		}
		
		return convertView;
	}
	
	/**
	 * The count text is written only when the header is first inflated, so a recycled header keeps
	 * the count from that moment.
	 */
	private View getTopicCountView(int position, View convertView){
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.user_topics_count_item, null);
			TextView count = (TextView) convertView.findViewById(R.id.count);
			String txtstr = String.format(TEXT_FORMAT, String.valueOf(mCount));
			Spanned spt = Html.fromHtml(txtstr);
			count.setText(spt);
		}
		
		return convertView;
	}
	
	private View getTopicView(int position, View convertView){
		View view;
		AsyncImageView picture;
		ViewTag tag;
		Topic topic = (Topic) getItem(position); 
		
		if(convertView == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.user_topic_item, null);
			
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			int padding = (int) mContext.getResources().getDimension(R.dimen.anohot_record_padding);
			
			View group_parent = view.findViewById(R.id.group_parent);
			ViewGroup.LayoutParams params = group_parent.getLayoutParams();
			// Row width is the screen width minus the padding, and the height is a third of that;
			// for example, a 1080 px screen with 30 px padding gives 1050 x 350.
			params.width = display.getWidth() - padding;
			params.height = params.width / 3;
			
			group_parent.setLayoutParams(params);
			
			View picture_parent = view.findViewById(R.id.picture_parent);
			params = picture_parent.getLayoutParams();
			// The picture frame is a square of that same third, 350 x 350 in the example.
			params.height = (display.getWidth() - padding) / 3;
			params.width = params.height;
			picture_parent.setLayoutParams(params);

			
			picture = (AsyncImageView) view.findViewById(R.id.picture);
			params = picture.getLayoutParams();
			// The image is three paddings smaller per side, 350 - 90 = 260 px square in the
			// example, and the same size goes to the image options and the processor.
			params.width = (display.getWidth() - padding) / 3 - padding * 3;
			
			params.height = params.width;
			picture.setLayoutParams(params);
			ImageOptions options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			options.setShape("rect");
			picture.setImageOptions(options);
			picture.setImageProcessor(ImageProcessorFactory.getActivityImageProcessor(params.width, params.height, 0));
			picture.setActivity(mTag);
			picture.setImageCacheLabel(mTag + "medium_picture");
			
			// Sizing and image setup happen only on inflation; recycled rows keep them and are
			// only rebound below.
			tag = new ViewTag();
			view.setTag(tag);
		}else{
			view = convertView;
			picture = (AsyncImageView) view.findViewById(R.id.picture);
			tag = (ViewTag) view.getTag();
		}
		
		// Rebinds only when the topic is flagged or this row last showed another topic object;
		// otherwise the row already shows this topic.
		if(topic.isNeedtorefresh() || tag.mTopic != topic){  
			
			tag.mTopic = topic;
			topic.setNeedtorefresh(false);
			
	        // Runs on every rebind, before the picture's URL is changed or its frame hidden.
	        picture.hideNoRecycle();
			
			// Title
			View picture_parent = view.findViewById(R.id.picture_parent);
			TextView title = (TextView) view.findViewById(R.id.title);
			
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_reply_padding);
			
			// With a page URL the picture frame is shown and the title sits flush against it;
			// without one the frame is gone and the title gets record_reply_padding on the left.
			if(!TextUtils.isEmpty(topic.getPageUrl())){
				picture_parent.setVisibility(View.VISIBLE);
				picture.setUrl(topic.getPageUrl());
				picture.show();
				title.setPadding(0, 0, 0, 0);
			}else{
				picture_parent.setVisibility(View.GONE);
				title.setPadding(padding, 0, 0, 0);
			}
			
			title.setText(topic.getTitle());
			
			// Description
			TextView descn = (TextView) view.findViewById(R.id.descn);
			descn.setText(topic.getGroupName());

			// Reply Count
			TextView replycount = (TextView) view.findViewById(R.id.replycount);
			replycount.setText("评论：" + String.valueOf(topic.getReplyCount()));
			
		}
		

		return view;
	}
	
	/**
	 * Row holder that remembers which topic object the row was last bound to, used by the rebind
	 * check in getTopicView.
	 */
	private class ViewTag{
		Topic mTopic;
	}
}
