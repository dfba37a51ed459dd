/*
 * Renders one record in a grouped list as a header view followed by sub-rows: visit rows built
 * from fast replies that carry an expression, comment rows built from normal replies, and a
 * trailing divider. The counters mVisitCount and mCommentCount decide how many sub-rows
 * getSubItemsCount and getSubItem expose. changeStatus moves between collapsed and expanded,
 * either animating those counters with ItemAnimation or first fetching the full record through
 * getRecordTask. Replying edits the record's reply arrays and counters locally, rebuilds the row
 * lists and notifies the adapter. setRecord must run before the count helpers, because they read
 * mVisitItems and mComments.
 */
package com.dorsarix.adapter.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.ReplyPopupWindow;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.task.DeleteRecordTask;
import com.dorsarix.util.TimeUtil;
import com.dorsarix.widget.AgeDateView;
import com.dorsarix.widget.AnoHotAsyncImageView;
import com.dorsarix.widget.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public abstract class RecordItem extends ListItem implements GroupListItem, ReplyPopupWindow.ReplyListener {
	/**
	 * Values for mStatus. changeStatus acts only from CLOSE or OPEN, so LOADING ignores further
	 * taps while a fetch runs. CLOSING and OPENNING only make the count helpers keep the current
	 * counts.
	 */
	public static final int STATUS_CLOSE = 0;
	public static final int STATUS_LOADING = 1;		
	public static final int STATUS_OPEN = 2;	
	public static final int STATUS_CLOSING = 3;
	public static final int STATUS_OPENNING = 4;

	/**
	 * Holds at most one row, built by resetItems, and is always empty for footprint items.
	 */
	List<VisitItem> mVisitItems;
	
	/**
	 * With more than three comments this holds four rows: the first comment, a "more" row, the
	 * second-to-last comment and the last comment.
	 */
	List<CommentItem> mComments;
	
	/**
	 * Number of visit and comment rows currently exposed to the list; ItemAnimation rewrites these
	 * on every frame.
	 */
	int mVisitCount = 0;
	int mCommentCount = 0;
	
	/**
	 * Fractional part of the animated counts, that is, how much of the partly shown row is
	 * visible.
	 */
	float mLastVisitHeight = 0;
	float mLastCommentHeight = 0;
	
	/**
	 * True from onPreExecute until onPostExecute of getRecordTask.
	 */
	boolean mLoading = false;
	
	int mStatus = 0;
	
	/* 分割线 */
	ListDividerItem mDividerItem;
	
	/**
	 * Set to null by clear(), after which both count helpers return 0.
	 */
	_Record mRecord;
	
	/**
	 * Registers a plain view (expression -1, normalized to 0 in reply) before opening the reply
	 * popup anchored to the tapped view.
	 */
	private View.OnClickListener mOnReplyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onReply(mRecord, -1);
			ReplyPopupWindow win = ReplyPopupWindow.getInstance();
			win.showAtLocation(mContext, mRecord, RecordItem.this, mAdapter.mListView, v);
		}
	};
	
	/**
	 * True when this item is a FootprintItem; such items expose no sub-rows.
	 */
	boolean isFootPrint;
	
	boolean mIsLastRecord;
	
	/**
	 * Set at construction and after every reply; outside code clears it through
	 * setNeedToRefreshFastReply.
	 */
	boolean needToRefreshFastReply;
	
	/**
	 * isFootPrint and isHomeRecord are set before setRecord, which branches on isFootPrint, and
	 * setRecord runs before the counts are read. Starting in CLOSE gives at most one visit row and
	 * all comment rows.
	 */
	public RecordItem(Context context, ListAdapter adapter, _Record item, boolean isHomeRecord, boolean isLastRecord) {
		super(context, adapter, item);
		if (this instanceof FootprintItem) {
			isFootPrint = true;
		}
		
		mStatus = STATUS_CLOSE;
		this.isHomeRecord = isHomeRecord;
		setRecord(item);
		mVisitCount = getVisitCount(mStatus);
		mCommentCount = getCommentCount(mStatus);
		mDividerItem = new ListDividerItem(context, adapter, item);
		mLastVisitHeight = 0;
		mLastCommentHeight = 0;
		mIsLastRecord = isLastRecord;
		needToRefreshFastReply = true; 
	}
	
	/* 是否需要显示 “展开更多” 按钮 */
	boolean showOpenStatus() {
		boolean ret = false;
		// Compares loaded array lengths with the server counts, for example 2 fast replies loaded
		// against a views count of 5 means more can be shown.
		int n1 = mRecord.getFastReplys() == null ? 0 : mRecord.getFastReplys().length;
		int n2 = mRecord.getNormalReplys() == null ? 0 : mRecord.getNormalReplys().length;
		
		if (mVisitItems.size() > 1 || mComments.size() > 3 || n1 < mRecord.getViewsCount() || n2 < mRecord.getReplysCount()) {
			ret = true;
		}
		
		return ret;
	}

	/**
	 * Left empty, so the item does not react to adapter data changes itself.
	 */
	@Override
	public void notifyDataSetChanged() {
	}
	
	VisitItem mAnimationVisit;
	CommentItem mAnimationComment;
	
	VisitItem getLastVisitItem() {
		// With one visible visit row this returns the first element, with more it returns the
		// last, and with none it returns null.
		return mVisitCount == 1 ? mVisitItems.get(0) : mVisitCount > 1 ? mVisitItems.get(mVisitItems.size() - 1) : null;
	}
	
	CommentItem getLastCommentItem() {
		// With three or fewer visible comment rows this returns the row at index count-1; beyond
		// that it returns the list's last row.
		return mCommentCount <= 0 ? null : mCommentCount <= 3 ? mComments.get(mCommentCount - 1) : mComments.get(mComments.size() - 1);
	}
	
	CommentItem getFirstCommentItem() {
		return mCommentCount <= 0 ? null : mComments.get(0);
	}
	
	@Override
	public void clear() {
		// Stops any running ItemAnimation first, so no further frame reads the lists emptied
		// below.
		mAdapter.mListView.clearAnimation();
		mVisitItems.clear();
		mComments.clear();
		mVisitCount = 0;
		mCommentCount = 0;
		mAnimationVisit = null;
		mAnimationComment = null;
		mRecord = null;
	}
	
	boolean isHomeRecord;
	
	void changeStatus() {
		// From CLOSE, if the loaded arrays are shorter than the server counts (e.g. 3 comments
		// loaded of 8), the full record is fetched and the result lands in
		// getRecordTask.onPostExecute. Otherwise the item only opens when there are more than 6
		// visits or 3 comments, and returns early because the animation notifies the adapter on
		// each frame.
		if (mStatus == STATUS_CLOSE) {			
			int visits = mRecord.getFastReplys() == null ? 0 : mRecord.getFastReplys().length;
			int comments = mRecord.getNormalReplys() == null ? 0 : mRecord.getNormalReplys().length;
			if (visits < mRecord.getFastreplysCount() || comments < mRecord.getReplysCount()) {
				mStatus = STATUS_LOADING;
				new getRecordTask().execute();
			} else if (visits > 6 || comments > 3) {
				mStatus = STATUS_OPEN;
				ItemAnimation a = new ItemAnimation(mVisitCount, getVisitCount(STATUS_OPEN), 
						mCommentCount, getCommentCount(STATUS_OPEN));
				a.setDuration(300);
				mAdapter.mListView.startAnimation(a);
				return;
			} else {
				return;
			}
		} else if (mStatus == STATUS_OPEN) {
			// Collapsing animates from the current counts to the CLOSE counts, then falls through
			// to notify the adapter.
			mStatus = STATUS_CLOSE;
			ItemAnimation a = new ItemAnimation(mVisitCount, getVisitCount(STATUS_CLOSE), 
					mCommentCount, getCommentCount(STATUS_CLOSE));
			a.setDuration(300);
			mAdapter.mListView.startAnimation(a);
		} else {
			return;
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onReplySuccess(_Record record, int expression) {
		// Only forwards the updated record to the adapter.
		mAdapter.onRecordChanged(record);
	}

	@Override
	public void onReply(_Record record, int expression) {
		reply(record, expression, null);
	}
	
	private void reply(_Record record, int expression, String contents) {
		// Ignores replies meant for another record, and does nothing without a logged-in user.
		if (record.getRecordID() != mRecord.getRecordID()) {
			return;
		}
		
		final User currentUser = WuliApplication.getInstance().getCurrentUser();
		if (currentUser == null) {
			return;
		}

		// Any expression below 1 becomes 0, which records a view without an expression.
		if (expression < 1)
			expression = 0;
		
		/* 快浏 */
		FastReply reply = new FastReply();
		reply.setReplyExp(expression);
		reply.setReplyTime(System.currentTimeMillis());
		reply.setReplyUser(currentUser);
		
		FastReply[] replies = mRecord.getFastReplys();
		boolean addView = false, addReply = false;
		if (replies != null) {
			int replyIndex = -1;
			
			// Looks for the current user's existing fast reply by user id.
			for (int i = 0; i < replies.length; i++) {
				User user = replies[i].getReplyUser();
				if (user != null && user.getId() == currentUser.getId()) {
					replyIndex = i;
					break;
				}
			}
			
			FastReply newReply = null;
			if (replyIndex != -1) {
				// Moves the user's entry to the front by shifting earlier entries right by one,
				// e.g. [A, B, U, C] becomes [U, A, B, C].
				if (replyIndex > 0) {
					newReply = replies[replyIndex];
					for (int i = replyIndex - 1; i >= 0; i--) {
						replies[i+1] = replies[i];
					}
					replies[0] = newReply;
				} else if (replyIndex == 0) {
					newReply = replies[0];
				}
				
				if (expression > 0) {
					// The fast-reply counter grows only when a previous view without an expression
					// now receives one.
					addReply = newReply.getReplyExp() < 1;
					
					newReply.setReplyExp(expression);
				}
			} else {
				// A new visitor is prepended to a copied array, which raises the views count and,
				// with an expression, the fast-reply count.
				addView = true;
				
				FastReply[] newReplies = new FastReply[replies.length + 1];
				newReplies[0] = reply;
				System.arraycopy(replies, 0, newReplies, 1, replies.length);
				mRecord.setmFastReplys(newReplies);
				if (expression > 0) {
					addReply = true;
				}
			}
		} else {
			replies = new FastReply[1];
			replies[0] = reply;
			
			mRecord.setmFastReplys(replies);
			addView = true;
			if (expression > 0)
				addReply = true;
		}

		// Visit rows are rebuilt only when a counter changed.
		if (addView || addReply) {
			if (addView) {
				mRecord.setmViewsCount(mRecord.getViewsCount() + 1);
			}
			
			if (addReply) {
				mRecord.setmFastreplysCount(mRecord.getFastreplysCount() + 1);
			}

			resetItems();
			mVisitCount = getVisitCount(mStatus);
		}
		
		/* 评论 */
		if (contents != null) {
			// The new comment is placed at index 0, ahead of the existing comments, and the reply
			// counter grows by one.
			NormalReply temp = new NormalReply();
			temp.setReplyContent(contents);
			temp.setReplyTime(System.currentTimeMillis());
			temp.setReplyUser(currentUser);
			
			NormalReply[] comments = mRecord.getNormalReplys();
			if (comments == null) {
				comments = new NormalReply[1];
				comments[0] = temp;
			} else {
				NormalReply[] newComments = new NormalReply[comments.length + 1];
				newComments[0] = temp;
				System.arraycopy(comments, 0, newComments, 1, comments.length);
				comments = newComments;
			}
			
			mRecord.setmNormalReplys(comments);
			mRecord.setmReplysCount(mRecord.getReplysCount() + 1);
			
			resetComments();
			mCommentCount = getCommentCount(mStatus);
			
			// When comments exceed three while no visit row is shown, the visit rows are rebuilt
			// as well.
			if (mRecord.getReplysCount() > 3 && mVisitCount == 0) {
				resetItems();
				mVisitCount = getVisitCount(mStatus);
			}
		}
		
		// Marks fast replies as stale, then notifies both the list and the adapter of the changed
		// record.
		needToRefreshFastReply = true;
		mAdapter.notifyDataSetChanged();
		mAdapter.onRecordChanged(record);
	}
	
	private void resetItems() {
		// Keeps only fast replies with an expression above 0, e.g. expressions [0, 2, 1] leave two
		// entries, and treats an empty result as null.
		FastReply[] replies2 = mRecord == null ? null : mRecord.getFastReplys();
		Vector<FastReply> vFastReplies = new Vector<FastReply>();
		NormalReply[] replies = mRecord == null ? null : mRecord.getNormalReplys();
		int commentsCount = replies == null ? 0 : mRecord.getReplysCount();
		List<CommentItem> comments = new ArrayList<CommentItem>(commentsCount);
		
		if (replies2 != null && replies2.length > 0) {
			for (int i = 0; i < replies2.length; i++) {
				if (replies2[i].getReplyExp() > 0) {
					vFastReplies.add(replies2[i]);
				}
			}
			
			if (vFastReplies.size() > 0) {
				FastReply[] fastReplies = new FastReply[vFastReplies.size()];
				replies2 = vFastReplies.toArray(fastReplies);
			} else {
				replies2 = null;
			}
		}
		mVisitItems = new ArrayList<VisitItem>();
		// One VisitItem wraps all kept replies; when there are no comments a BottomVisitItem is
		// used instead, because that row ends the record.
		if (replies2 != null && replies2.length > 0) {
			if (replies != null && replies.length > 0) {
				mVisitItems.add(new VisitItem(mContext, mAdapter, replies2, 0, 0, this));
			} else {
				mVisitItems.add(new BottomVisitItem(mContext, mAdapter, replies2, 0, 0, this));
			}
		}
		
		// The layout choice uses the server reply count and the loaded array length, while the
		// rows are taken from the loaded array.
		if (commentsCount > 3 && replies.length > 2) {
			comments.add(new CommentItem(mContext, mAdapter, replies[0], this));
			comments.add(new MoreCommentItem(mContext, mAdapter, null, this));
			comments.add(new CommentItem(mContext, mAdapter, replies[replies.length-2], this));
			comments.add(new BottomCommentItem(mContext, mAdapter, replies[replies.length-1], this));			
		} else if (commentsCount > 0) {
			for (int i = 0; i < replies.length; i++) {
				if (i == replies.length - 1)
					comments.add(new BottomCommentItem(mContext, mAdapter, replies[i], this));
				else
					comments.add(new CommentItem(mContext, mAdapter, replies[i], this));
			}
		}
		
		mComments = comments;
	}
	
	private void resetComments() {
		// Rebuilds only the comment rows, e.g. 5 comments give comment 0, a "more" row, comment 3
		// and a bottom row for comment 4.
		NormalReply[] replies = mRecord == null ? null : mRecord.getNormalReplys();
		int commentsCount = replies == null ? 0 : mRecord.getReplysCount();
		List<CommentItem> comments = new ArrayList<CommentItem>(commentsCount);
		
		
		if (commentsCount > 3 && replies.length > 2) {
			comments.add(new CommentItem(mContext, mAdapter, replies[0], this));
			comments.add(new MoreCommentItem(mContext, mAdapter, null, this));
			comments.add(new CommentItem(mContext, mAdapter, replies[replies.length-2], this));
			comments.add(new BottomCommentItem(mContext, mAdapter, replies[replies.length-1], this));			
		} else if (commentsCount > 0) {
			for (int i = 0; i < replies.length; i++) {
				if (i == replies.length - 1)
					comments.add(new BottomCommentItem(mContext, mAdapter, replies[i], this));
				else
					comments.add(new CommentItem(mContext, mAdapter, replies[i], this));
			}
		}
		
		mComments = comments;
	}
	
	private void setRecord(_Record record) {
		mRecord = record;
		// Footprint items get empty lists, so they never build rows.
		if (isFootPrint) {
			mVisitItems = new ArrayList<VisitItem>();
			mComments = new ArrayList<CommentItem>(0);
		} else {
			resetItems();
		}
	}
	
	/**
	 * Interpolates both row counts over time. Each frame splits the value into a whole count and a
	 * fraction; a non-zero fraction adds one partly visible row, e.g. going from 1 to 4 comments
	 * at time 0.5 gives 2.5, that is a count of 3 with height 0.5.
	 */
	private class ItemAnimation extends Animation {

		private int fromVisit = 0;
		private int toVisit = 0;
		private int fromComment = 0;
		private int toComment = 1;
		private float lastVisit = -1;
		private float lastComment = -1;
		
		public ItemAnimation(int fromVisit, int toVisit, int fromComment, int toComment) {
			this.fromVisit = fromVisit;
			this.fromComment = fromComment;
			this.toVisit = toVisit;
			this.toComment = toComment;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			float visit = fromVisit + (toVisit - fromVisit) * interpolatedTime;
			float comment = fromComment + (toComment - fromComment) * interpolatedTime;
			// Frames that produce the same values as the previous one skip the adapter refresh.
			if (visit != lastVisit || comment != lastComment) {
				lastVisit = visit;
				lastComment = comment;
				
				mVisitCount = (int)visit;
				mLastVisitHeight = visit - mVisitCount;
				if (mLastVisitHeight > 0) {
					mVisitCount++;
					mAnimationVisit = mVisitCount == 1 ? mVisitItems.get(0) : mVisitItems.get(mVisitItems.size() - mVisitCount + 1);
				} else {
					mAnimationVisit = null;
				}
				
				mCommentCount = (int)comment;
				mLastCommentHeight = comment - mCommentCount;
				if (mLastCommentHeight > 0) {
					mCommentCount++;
					mAnimationComment = getLastCommentItem();
				} else {
					mAnimationComment = null;
				}
				
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private int getVisitCount(int status) {
		// Returns 0 for footprint items, a null record or activity records. OPEN shows every row,
		// OPENNING and CLOSING keep the current count, and CLOSE shows at most one row.
		return isFootPrint || mRecord == null || mRecord.isActivity() ? 0 : status == STATUS_OPEN ? mVisitItems.size() :
			status == STATUS_OPENNING ? mVisitCount : status == STATUS_CLOSING ? mVisitCount : (mVisitItems.size() > 1 ? 1 : mVisitItems.size());
	}
	
	protected boolean isPictureRecord() {
		return false;
	}
	
	private int getCommentCount(int status) {
		// Same rule as for visits, except that CLOSE also shows every comment row, which
		// resetComments limits to four.
		return mRecord == null  || mRecord.isActivity() ? 0 : status == STATUS_OPEN ? mComments.size() :
			status == STATUS_OPENNING ? mCommentCount : status == STATUS_CLOSING ? mCommentCount : mComments.size();
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	@Override
	public final int getSubItemsCount() {
		// Visit rows plus comment rows plus a divider unless this is the last record, e.g. 1 + 4 +
		// 1 = 6.
		return !isFootPrint ? mVisitCount + mCommentCount + (mIsLastRecord ? 0 : 1) : 0;
	}

	@Override
	public final ListItem getSubItem(int position) {
		// Position 0 always maps to the first visit row. The next mCommentCount positions map to
		// comment rows in order, and anything after them is the divider; with counts 1 and 4,
		// position 3 gives mComments.get(2) and position 5 gives the divider.
		return position < mVisitCount ? (position == 0 ? mVisitItems.get(0) : 
			(mVisitItems.get(mVisitItems.size() - mVisitCount + position))) :
			position - mVisitCount < mCommentCount ? mComments.get(position - mVisitCount) :
			mDividerItem;
	}

	@Override
	public final boolean showGroupHeader() {
		return true;
	}
	
	@Override
	public int getType() {
		// Maps the record type and its flags to a view-type number. A null record has its own
		// value and unknown types fall back to 3.
		if (mRecord == null) {
			return 8;
		}
		switch (mRecord.getRecordType()) {
		case 1 :
			return mRecord.isIsms() ? 1 : 0;
		case 2 :
			return mRecord.isActivity() ? 30 : mRecord.isIsms() ? 27 : 2;
		case 3 :
			return 5;
		case 4 :
			return 5;
		case 5 :
			return 23;
		case 10 :
			return mRecord.isActivity() ? 30 : mRecord.isIsms() ? 32 : 31;
		}
		
		return 3;
	}
	
	@Override
	public View getView(final int position, View convertView) {
		// The split line is hidden for the first position only. Everything else below binds only
		// when both the view and the record exist.
		if (convertView != null) {
			View v = convertView.findViewById(R.id.split);
			if(v!=null)
			{
				v.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			}
			
		}
		if (convertView != null && mRecord != null) {
			ImageView pub_btn=(ImageView)convertView.findViewById(R.id.btn_pub);
			// The share and delete button appears only on the owner's records, and its tag carries
			// the record for mPubOnClick.
			if(WuliApplication.getInstance().getCurrentUser()!=null && mRecord.getUser().getId()==WuliApplication.getInstance().getCurrentUser().getId()){
				pub_btn.setVisibility(View.VISIBLE);
				pub_btn.setTag(mRecord);
				pub_btn.setOnClickListener(mPubOnClick);
  		    }else{
  		    	pub_btn.setVisibility(View.GONE);
  		    }
			
			AnoHotAsyncImageView icon = (AnoHotAsyncImageView)convertView.findViewById(R.id.footprint_icon);
			if (icon != null) {
				TextView knowledge=(TextView)convertView.findViewById(R.id.knowledge);
				icon.setVisibility(View.VISIBLE);
				Milestone ms=mRecord.getMs();
				// Without a milestone the icon is hidden with a default drawable and the knowledge
				// label is hidden too.
				if(ms==null){
					icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.footprint));
					icon.setUrl(null);
					icon.hide();
					knowledge.setVisibility(View.GONE);
				}else{
					 icon.setActivity(mAdapter.getActivity());
					 icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.icon_footprint));
					 icon.setUrl(ms.getIcon());
					 icon.setActivity(mAdapter.mActivity);
					 icon.setImageCacheLabel(mAdapter.mActivity + "small_picture");
					 icon.show();					 
					 mAdapter.addImageView(icon);	
					 knowledge.setVisibility(View.VISIBLE);
					 knowledge.setText(ms.getTitle());
				}
			}

			AsyncImageView p = (AsyncImageView) convertView.findViewById(R.id.userphoto);
			// The portrait is hidden while its URL and processor change, then shown and registered
			// with the adapter.
			p.hide();
			p.setImageCacheLabel(mAdapter.mActivity + "medium_picture");
			User user = mRecord.getUser();
			p.setUrl(user.getProfileImageUrl());
			p.setActivity(mAdapter.getActivity());
			p.setImageProcessor(ImageProcessorFactory.getBigPortraitProcessor());
			p.show();
			mAdapter.addImageView(p);

			TextView name = (TextView) convertView.findViewById(R.id.username);
			name.setText(user.getNickname());

			TextView pubTime = (TextView) convertView.findViewById(R.id.time);
			long time = System.currentTimeMillis();
			// Relative time: under a minute, minutes, then hours, e.g. 7,500,000 ms gives
			// 7,500,000 / 3,600,000 = 2 hours. Past a day, the first non-zero year, month or day
			// value from TimeUtil.getNeturalAge is used.
			long difference = time - mRecord.getRecordTime();
			String value=null;
			if(difference>=0){
				if (difference < 60000) {
					value = "刚刚";
				} else if (difference < 60 * 60000) {
					value = difference / 60000 + "分钟前";
				} else if (difference < 60 * 60 * 1000 * 24) {
					value = difference / 60 / 60000 + "小时前";
				} else {		
					Calendar that = Calendar.getInstance();
					that.setTimeInMillis(mRecord.getRecordTime());
					Calendar cnow = Calendar.getInstance();
					cnow.setTimeInMillis(System.currentTimeMillis());
					int[] values = TimeUtil.getNeturalAge(that, cnow);
					if (values[0] > 0) {
						value = values[0] + "年前";
					} else if (values[1] > 0) {
						value = values[1] + "个月前";
					} else {
						value = values[2] + "天前";
					}
				}
			}
			// A negative difference (record time later than now) leaves value null, so an absolute
			// date is shown, without the year when both dates fall in the same year.
			if(value==null){
				Date date1 = new Date(time);
				Date date2 = new Date(mRecord.getRecordTime());
				SimpleDateFormat dateFormat;
				if (date1.getYear() == date2.getYear()) {
					dateFormat = new SimpleDateFormat("MM-dd HH:mm");
				} else {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				}
				value = dateFormat.format(new Date(mRecord.getRecordTime()));
			}
			pubTime.setText(value);
			
			TextView fastReply = (TextView) convertView.findViewById(R.id.fastreply_label);
			TextView reply = (TextView) convertView.findViewById(R.id.normalreply_label);
			fastReply.setText("赞"+mRecord.getFastreplysCount());
			reply.setText("评论"+mRecord.getReplysCount());
			ImageView fastReplyIcon=(ImageView)convertView.findViewById(R.id.fastreply_icon);
			ImageView normalReplyIcon=(ImageView)convertView.findViewById(R.id.commentreply_icon);
			convertView.findViewById(R.id.fastreply_pane).setOnClickListener(mOnReplyClickListener);
			// Each icon switches to its alternate drawable when its counter is zero.
			if(mRecord.getFastreplysCount()>0){
				fastReplyIcon.setImageResource(R.drawable.fastreply_icon);
			}else{
				fastReplyIcon.setImageResource(R.drawable.fastreply_icon_);
			}
			if(mRecord.getReplysCount()>0){
				normalReplyIcon.setImageResource(R.drawable.commentreply_icon);
			}else{
			    normalReplyIcon.setImageResource(R.drawable.commentreply_icon_);
			}           
			
			{
				// 设置标签，设置标题栏背景
				View recordTag = convertView.findViewById(R.id.tag);
				View record_header = convertView.findViewById(R.id.record_header);
				// With a tag resource (not -1) the tag is shown, and the time text turns white
				// with the alternate clock icon. Otherwise the tag is made invisible so it keeps
				// its space. Header and portrait backgrounds are set in both branches.
				if (recordTag != null) {
					int resourceid=mRecord.getTagResourceId(false);
					int recordheaderbackground=mRecord.getRecordHeaderBackGround();	
					if (resourceid != -1) {
						recordTag.setVisibility(View.VISIBLE);
						((ImageView)recordTag).setImageResource(resourceid);
						record_header.setBackgroundResource(recordheaderbackground);
						p.setBackgroundResource(mRecord.getPortraitBackGround());
						
						ImageView clock_icon=(ImageView)convertView.findViewById(R.id.clock_icon);
						clock_icon.setImageResource(R.drawable.clock_icon_);
						pubTime.setTextColor(0xffffffff);
					}	
					else {
						recordTag.setVisibility(View.INVISIBLE);
						record_header.setBackgroundResource(recordheaderbackground);
						p.setBackgroundResource(mRecord.getPortraitBackGround());
						ImageView clock_icon=(ImageView)convertView.findViewById(R.id.clock_icon);
						clock_icon.setImageResource(R.drawable.clock_icon);
						pubTime.setTextColor(mContext.getResources().getColor(R.color.auxiliaryContent));
					}
				}		
				
			}

			User currentUser = WuliApplication.getInstance().getCurrentUser();
			// When the record's owner is the current user, the current user's object is used for
			// the baby badge and the age fields.
			if(currentUser != null && user != null && currentUser.getId() == user.getId()){
				user = currentUser;
			}
			
			View icon_baby = convertView.findViewById(R.id.icon_baby);		//宝宝标志
			if (icon_baby != null) {
				icon_baby.setVisibility(user != null && (user.getType() == 1 || user.getType() == 2) ? 
						View.VISIBLE : View.GONE);
			}
			AgeDateView age = (AgeDateView)convertView.findViewById(R.id.age);
			if(age!=null){
				// The adapter's time format chooses between user time and record time. A missing
				// birthday passes 0.
				age.setDate(mAdapter.getTimeFormat() == 1 ? mRecord.getUserTime() : mRecord.getRecordTime());
				age.setBirthday(user != null && user.getBirthday() != null ? user.getBirthday().getDate() : 0);
				age.setBabyName(user == null ? "" : user.getBabyName());
			}
		
			View location_Icon = convertView.findViewById(R.id.location_icon);			//地理位置标志
			View location_Value = convertView.findViewById(R.id.location);
			if (location_Icon != null && location_Value != null) {
				String location = mRecord.getPoiTag();
				// The location icon and text are hidden together when the POI tag is null or
				// empty.
				if (TextUtils.isEmpty(location)) {
					location_Icon.setVisibility(View.GONE);
					location_Value.setVisibility(View.GONE);
				} else {
					location_Icon.setVisibility(View.VISIBLE);
					location_Value.setVisibility(View.VISIBLE);
					((TextView)location_Value).setText(location);
				}
			}
			int resId = R.drawable.picture_bg;
			int paddingBottom = 0;
			// With no sub-rows the header is the record's last row, so it gets the bottom
			// background and 15 bottom padding; otherwise padding is 0 so the sub-rows follow on.
			if (mCommentCount + mVisitCount == 0) {
				resId = R.drawable.record_bottom_bg;
				paddingBottom = 15;
			}
			
			convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(),paddingBottom);
			View bottom = convertView.findViewById(R.id.record_bottom_parent);
			bottom.setBackgroundResource(resId);
		}
		
		// The tag pairs this item with its view, so the adapter's shared click listener can find
		// the item.
		convertView.setTag(new Object[] { this, convertView });
		convertView.setOnClickListener(((ListAdapter) mAdapter).mOnPictureClickListener);
		return convertView;
	}
	
	/**
	 * Opens a menu of four share targets, each passing its own code to shareRecord, plus a delete
	 * entry. Sharing uses mRecord, while deleting uses the record taken from the button's tag.
	 */
	View.OnClickListener mPubOnClick=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
		  final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
		  builder.setTitle("记录共享");
		  final _Record record=(_Record)v.getTag();
		  builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		  });
		  builder.setItems(new String[]{"QZone","新浪微博","微信","微信朋友圈","删除"}, new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which ) {
				  switch(which){
				   case 0:
					  mAdapter.mShareListener.shareRecord(mRecord,2);
					  break;
				   case 1:
					  mAdapter.mShareListener.shareRecord(mRecord,1);
					  break;
				   case 2:
					  mAdapter.mShareListener.shareRecord(mRecord,3);
					  break;
				   case 3:
					  mAdapter.mShareListener.shareRecord(mRecord,4);
					  break;
				   case 4:
					  AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					  builder.setTitle("删除记录"); 
					  builder.setMessage("确定要删除这条记录吗？");
					  builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Deletion is started only after this confirmation.
										DeleteRecordTask task = new DeleteRecordTask(record, null);
										task.execute();
										arg0.dismiss();
									}
					  });
					  builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						  });
						AlertDialog ad=builder.create();
						ad.show();
					  break;
				  }
				  // Runs after every choice, so the menu closes even when the delete confirmation
				  // has just been shown.
				  dialog.dismiss();
			   }
			});
		  AlertDialog ad=builder.create();
		  ad.show();
		}
		
	};
	

	/**
	 * The user id (-1 when logged out) and the record id are captured on the UI thread at
	 * construction, and only the network call runs in the background.
	 */
	private class getRecordTask extends AsyncTask<Void, Void, NetworkResult> {
		private long userId = -1;
		private long recordId = -1;

		public getRecordTask() {
			User thisUser = WuliApplication.getInstance()
					.getCurrentUser();
			userId = (null == thisUser) ? -1 : thisUser.getId();
			
			recordId = mRecord.getRecordID();
		}

		@Override
		protected void onPreExecute() {
			mLoading = true;
			super.onPreExecute();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().recordinfo(userId, recordId, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			mLoading = false;
			// A result code of "0" counts as success. Before the record is replaced, onReply
			// registers a view on the old record, then the fetched record rebuilds the rows and
			// the counts animate to their OPEN values.
			if ("0".equals(result.getCode())) {
				if (mRecord != null) {
					onReply(mRecord, -1);
				}
				_Record record = (_Record)result.getData();
				mStatus = STATUS_OPEN;
				RecordItem.this.setRecord(record);
				ItemAnimation a = new ItemAnimation(mVisitCount, getVisitCount(STATUS_OPEN), 
						mCommentCount, getCommentCount(STATUS_OPEN));
				a.setDuration(300);
				mAdapter.mListView.startAnimation(a);
				mAdapter.onUpdateRecordInfo(record);
			} else {
				// On failure the status returns to CLOSE, so a later tap can try again.
				mStatus = STATUS_CLOSE;
			}	

			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lets callers read and clear the flag that reply and the constructor set.
	 */
	public boolean ifNeedToRefreshFastReply() {
		return needToRefreshFastReply;
	}

	public void setNeedToRefreshFastReply(boolean needtorefresh) {
		needToRefreshFastReply=needtorefresh;
	}
}
