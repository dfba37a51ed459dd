/*
 * Shows a horizontally scrolling strip of portraits for a record's quick replies, each with an
 * optional expression icon. A ViewTag kept on the picture wall remembers the position the view
 * last showed. A view rebound to that same position is returned untouched unless the RecordItem
 * asks for a refresh. Tapping the row goes to the adapter's mOnPictureClickListener, with the
 * record item and the view stored as the row's tag.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.dorsarix.R;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.SlidePortraitAsyncImageView;
import com.dorsarix.widget._PictureWall;

public	class	VisitItem	extends	ListItem
{
	private	RecordItem	mRecordItem;
	private FastReply[]	mReplys;
	
	/**
	 * Holds the last bound position; -1 means nothing is bound yet, so the first bind always
	 * rebuilds.
	 */
	private class ViewTag
	{
		int position = -1;
	}

	public VisitItem(Context	context,ListAdapter adapter, FastReply[] replys,int offset, int length ,RecordItem recordItem){
		super(context, adapter,replys);
		mReplys = replys;
		mRecordItem = recordItem;
	}

	@Override
	public  int	getType(){
		return 6;
	}
	
	/**
	 * Acts only when the tag is a RecordItem; a null tag or any other type is ignored.
	 */
	private static View.OnClickListener mStatusClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
        	Object object = v.getTag();
        	if(object!=null&&object instanceof RecordItem){
        		RecordItem recorditem = (RecordItem)object;
        		recorditem.changeStatus();
        	}
		}
	};
	@Override 
	public	View getView(int position, View convertView)
	{
		_PictureWall	picturewall	= null;
		ViewTag vt = null;
		if(convertView	== null){
			LayoutInflater	inflater	=	(LayoutInflater)	mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView	=	inflater.inflate(R.layout.item_visit, null);
			
			vt = new ViewTag();
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int padding = (int)mContext.getResources().getDimension(R.dimen.record_reply_padding);//父布局的总padding
			View parent = convertView.findViewById(R.id.reply_pane);						
			ViewGroup.LayoutParams param = parent.getLayoutParams();			
			param.width = display.getWidth()-padding;
			parent.setLayoutParams(param);
			
			picturewall	=	(_PictureWall)convertView.findViewById(R.id.picturewall);
			picturewall.setTag(vt);
		}else{
			picturewall	=	(_PictureWall)convertView.findViewById(R.id.picturewall);
			// A recycled view without a tag gets a fresh ViewTag, which forces a rebuild.
			if(picturewall.getTag() == null){
				vt = new ViewTag();
				picturewall.setTag(vt);
			}else{
				vt = (ViewTag)picturewall.getTag();
			}
		}
		// Rebuilds when the position changed or the record item flagged a refresh, and clears the
		// flag so the next bind at the same position is skipped. Example: a view last shown at
		// position 3 and rebound at 3 with no flag is returned as is.
		boolean needRefresh = (vt.position != position || mRecordItem.ifNeedToRefreshFastReply());
		if(needRefresh){
			mRecordItem.setNeedToRefreshFastReply(false);
			vt.position = position;
		}else{
			return convertView;
		}

		
		picturewall.hide();
		// Old portrait views are removed before mReplys is walked, so the wall ends with one child
		// per reply.
		picturewall.removeAllViews();
		for(int i=0;i<mReplys.length;i++){
			User user	=	mReplys[i].getReplyUser();
			LayoutInflater inflater	=	LayoutInflater.from(mContext);
			View	v	= inflater.inflate(R.layout.home_visit_item, null);
			SlidePortraitAsyncImageView	userphoto	=	(SlidePortraitAsyncImageView)v.findViewById(R.id.portrait);
			userphoto.setUrl(user.getProfileImageUrl());
			userphoto.setActivity(mAdapter.mActivity);
			userphoto.setImageCacheLabel(mAdapter.mActivity+"small_picture");
			userphoto.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
			//为个人头像增加单击事件的监听器，使之可以点击跳入对应的个人页面。
			userphoto.setTag(user);
			userphoto.setOnClickListener(mPortraitClickListener);
			int resource = -1;
			// Expression codes 1 to 5 map to drawables; 0 and any other code leave resource at -1,
			// which hides the icon.
			switch(mReplys[i].getReplyExp()){
			case 0:resource=-1;break;
    		case 1:resource=R.drawable.smile;break;
    		case 2:resource=R.drawable.praise;break;
    		case 3:resource=R.drawable.kiss;break;
    		case 4:resource=R.drawable.sympathy;break;
    		case 5:resource=R.drawable.surprised;break;
    		}
			ImageView v_exp = (ImageView)v.findViewById(R.id.exp);
			if(resource !=-1){
				v_exp.setVisibility(View.VISIBLE);
				v_exp.setBackgroundResource(resource);
			}else{
				v_exp.setVisibility(View.GONE);
			}
			picturewall.addView(v);
            mAdapter.addImageView(userphoto);
		}
		
        HorizontalScrollView	scrollview = (HorizontalScrollView)convertView.findViewById(R.id.hscroll);
		//横向滚动条复位
		scrollview.scrollTo(0, 0);
		int resid	=	R.drawable.reply_bg;
		// With no comments the pane uses reply_bottom_bg instead of reply_bg.
		if(mRecordItem.mCommentCount	==	0)
			resid	=	R.drawable.reply_bottom_bg;
		convertView.findViewById(R.id.reply_pane).setBackgroundResource(resid);
		convertView.setTag(new Object[]{mRecordItem,convertView});
		convertView.setOnClickListener(((ListAdapter)mAdapter).mOnPictureClickListener);
		return convertView;
	}

}
