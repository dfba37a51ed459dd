/*
 * Shows one record and its replies, and lets a logged-in user reply by typed text or by audio
 * recorded while a button is held, address a reply to chosen users, delete their own replies or
 * the record, and share it. onCreate takes either a whole serialized record or only a record id
 * from the intent extras, then always starts GetRepliesTask; pulling up at the list's end starts it
 * again from last_reply_id for the next page of replies. That task's result replaces mRecord,
 * runs init() when only an id was given, and creates or updates the RecordDetailAdapter. Tapping
 * another user's reply goes through stateChanged, which keeps a per-user selection count in
 * mReplyToUsers; getReplyUserIds turns that list into the comma-separated ids sent with every
 * ReplyTask. ReplyTask and DeleteRecordTask report back through success and onDeleted, and changed
 * records are broadcast through RecordEventDispatch.
 */
package com.dorsarix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.im20.open.Weixin;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.RecordDetailAdapter;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.media.MediaUtil;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.task.DeleteRecordTask;
import com.dorsarix.task.ReplyTask;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TextUtils;
import com.dorsarix.widget.ListHeaderView;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget.SoundChangeView;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as its own click, touch, refresh, reply-result, delete-result and adapter-selection listener,
 * so the list, the tasks and the adapter call back into this instance.
 */
public class RecordDetailActivity extends WuliActivity 
					   implements View.OnClickListener,
					   View.OnTouchListener,
					   _AnoHotPullToRefreshListView.OnRefreshListener,
					   ReplyTask.ReplyListener,
					   DeleteRecordTask.DeleteRecordListener,
					   RecordDetailAdapter.StateChangedListener
{
	
	/**
	 * Request codes for the two authorization screens; onActivityResult matches them to retry the
	 * same share once the screen returns RESULT_OK.
	 */
	private static final int REQUEST_SINA = 10001,
			 REQUEST_QZONE = 10002;
	
	/**
	 * Extra holding a serializable _Record; when present the UI is set up at once from it.
	 */
	public static final String CUR_RECORD = "record";
	/**
	 * Extra holding only a long record id; user and content are then filled in from the server.
	 */
	public static final String CUR_RECORD_ID = "record_id"; 
	
	/**
	 * Optional boolean extra; when true, onCreate does not build the adapter from the passed
	 * record and waits for the server data instead.
	 */
	public static final String NEEDTOREFRESH_RECORD_INFO = "need_to_refresh_record";
	
	/**
	 * Set only when the activity starts from an id; it makes the reply task call init() once real
	 * record data arrives, then it is cleared so later pages don't repeat init().
	 */
	private boolean needtoreload;
	
	/**
	 * HTML template for the reply-to bar; %s receives the comma-joined nicknames built in
	 * stateChanged.
	 */
	private final String TEXT_FORMAT = "<font color='#999999'>回复给：</font><font color='#FF6c00'><b>%s</b></font>";
	
	private  InputMethodManager inputMethodManager;
	
	private User mUser;
	private View mBtnDel;
	
	private Button mReplyButton,
	 			   mSendButton;
	
	private Weixin mWeixin;

	private _Record mRecord;
	private RecordDetailAdapter mAdapter;
	private _AnoHotPullToRefreshListView mListView;
	/**
	 * True only when a user is logged in and owns the record; controls the delete button and the
	 * share header.
	 */
	private boolean isSelf;
	private ListHeaderView mHeaderView;

	TextView mTitleView;
	private ProgressDialog mProgress;

	private ImageView mReplyAudio,
					  mReplyWord;
	
	private View 	  mReplyEditParent,
					  mMicroPhoneParent;
	
	private EditText  mReplyEdit;
	
	/**
	 * Path returned by MediaUtil.record() on touch down; sent with the audio reply and cleared in
	 * success.
	 */
	private String mRecordFilePath;
	
	private SoundChangeView mSoundChangeView;
	
	/**
	 * Wall-clock milliseconds at touch down and touch up; replyAudio turns their difference into
	 * whole seconds.
	 */
	private long mStartTime,
				 mEndTime;
	
	TextView mReplyToView;
	View mReplyToViewParent;
	
	/**
	 * Paging cursor taken from the server response; still null for the first request, which makes
	 * GetRepliesTask replace rather than append.
	 */
	private String last_reply_id;
	
	/**
	 * Set to true in init() when a current user exists; nothing here sets it back to false.
	 */
	private boolean mHasLogin = false;
	
	//回复给列表
	private Vector<UserCount> mReplyToUsers = new Vector<RecordDetailActivity.UserCount>(){
		// Matches entries by user id rather than by UserCount identity, so a freshly built
		// UserCount for the same user finds the stored entry; stateChanged relies on this. Null or
		// a non-UserCount gives -1.
		public int indexOf(Object t) {
			if(t == null)
			{
				return -1;
			}
			else if(t instanceof UserCount)
			{
				for(int i = 0;i < this.size();i ++)
				{
					User user = ((UserCount)this.get(i)).user;
					//如果元素中有相同的，则返回相同元素的位置
					if(user.getId() == ((UserCount)t).user.getId())
					{	
						return i;
					}
				}
				return -1;
			}
			else
				return -1;
		};
		// Same id-based equality as indexOf, returning false for null or a non-UserCount argument.
		public boolean contains(Object t) {
			if(t == null)
			{
				return false;
			}
			else if(t instanceof UserCount)
			{
				for(int i = 0;i < this.size();i ++)
				{
					User user = ((UserCount)this.get(i)).user;
					//如果元素中有相同的，则返回true
					if(user.getId() == ((UserCount)t).user.getId())
					{
						return true;
					}
				}
				return false;
			}
			else
				return false;
		};
	};
	
    /**
     * Builds the view, sets up listeners and image caches, then reads the extras: a whole record
     * runs init() immediately, while an id alone creates an empty _Record with that id and defers
     * init(). Both paths end by loading the first page of replies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_detail_layout);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.close_reply_to).setOnClickListener(this);
        mReplyEditParent = findViewById(R.id.reply_edit_parent);
        mWeixin = Weixin.getInstance(this);
        ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
        // Two caches keyed by the activity tag: up to 10 entries for the main one and 30 for the
        // tag with the small_picture suffix.
        AnohotImageCache.getInstance(ACTIVITY_TAG).setSize(10);
        AnohotImageCache.getInstance(ACTIVITY_TAG + "small_picture").setSize(30);
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);       	
        //回复给视图
        mReplyToViewParent = findViewById(R.id.reply_to_parent);
        mReplyToView = (TextView) findViewById(R.id.reply_to_user);
        mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.list);
        mListView.setOnRefreshListener(this);
        //标题
        mTitleView = (TextView) findViewById(R.id.title);
        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mBtnDel = findViewById(R.id.btn_delete);
        mBtnDel.setOnClickListener(this);
        
        mSendButton = (Button) findViewById(R.id.btnSend);
        mSendButton.setOnClickListener(this);
        //语音回复
        mReplyAudio = (ImageView) findViewById(R.id.reply_audio);
        //文字回复
        mReplyWord = (ImageView) findViewById(R.id.reply_word);
        //文字回复输入框
        mReplyEdit = (EditText) findViewById(R.id.reply_edit);
        //点击输入框时切换为最多三行的多行输入
        mReplyEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mReplyEdit.setSingleLine(false);
				mReplyEdit.setMaxLines(3);
			}
		});
        // Caps a text reply at 140 characters.
        mReplyEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        //语音回复按钮
        mReplyButton = (Button) findViewById(R.id.reply_record);
        //麦克风控件
        mMicroPhoneParent = (RelativeLayout) findViewById(R.id.microphone_parent);
        mSoundChangeView = (SoundChangeView) findViewById(R.id.SoundChange);        
        
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey(CUR_RECORD)) {

			mRecord = (_Record) bundle.getSerializable(CUR_RECORD);
			
			boolean needtorefresh = false;
			
			if(bundle.containsKey(NEEDTOREFRESH_RECORD_INFO))
			{
				needtorefresh = bundle.getBoolean(NEEDTOREFRESH_RECORD_INFO);
			}
			
			init();
			
			// The adapter is built early only when no refresh was asked for, the record has a
			// user, and the fast replies are either already loaded or there are none to load (both
			// counts at most 0); otherwise it waits for GetRepliesTask.
			if(!needtorefresh && mUser != null)
			{			
				if(mRecord.getFastReplys() != null || (mRecord.getFastreplysCount() <= 0 && mRecord.getExpCount() <= 0))
				{
				    mAdapter = new RecordDetailAdapter(this,
													   ACTIVITY_TAG,
													   mRecord,
													   mListView,
													   this);
				    mListView.setAdapter(mAdapter);
				    mAdapter.notifyDataSetChanged();
				}
			}
		}
		else if (bundle.containsKey(CUR_RECORD_ID)) {

			// Only the id is known here, so init() cannot run yet; GetRepliesTask calls it because
			// needtoreload is set.
			mRecord = new _Record();

			mRecord.setmRecordID(bundle.getLong(CUR_RECORD_ID));

			needtoreload = true;
		}
		
		// Runs on both paths with last_reply_id still null, so it is always a first-page load.
		new GetRepliesTask(last_reply_id).execute();
    }

	/**
	 * Derives mUser, isSelf and mHasLogin from mRecord and the current user, shows the reply bar
	 * only after login (starting in text mode), and for the owner shows delete and adds the share
	 * header. mRecord must already hold its user, so it runs either in onCreate or after the
	 * server data arrives.
	 */
	private void init()
	{
		mUser = mRecord.getUser();
		
		if(WuliApplication.getInstance().getCurrentUser() != null)
		{
			// A record without a user is never treated as the viewer's own, even when logged in.
			isSelf = mUser != null && mUser.getId() == WuliApplication.getInstance().getCurrentUser().getId();
			mHasLogin = true;
		}
		else
		{
			isSelf = false;
		}
		
		//用户昵称	
		mTitleView.setText(mUser != null ? mUser.getNickname() : "");
		
		//登陆后才显示回复按钮
		if(mHasLogin)
		{
			mReplyAudio.setOnClickListener(this);
	        mReplyWord.setOnClickListener(this);
	        // The record button's touch events drive audio recording in onTouch.
	        mReplyButton.setOnTouchListener(this);
	        mReplyAudio.setVisibility(View.VISIBLE);
	        mReplyWord.setVisibility(View.GONE);
	        mReplyEditParent.setVisibility(View.VISIBLE);
	        mReplyButton.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.reply_parent).setVisibility(View.GONE);
		}
		
		if(isSelf)
		{
			mBtnDel.setVisibility(View.VISIBLE);
			mHeaderView = (ListHeaderView) LayoutInflater.from(this)
														  .inflate(R.layout.anohot_list_header,
														  null);
			// The share header exists only for the owner, so the share buttons are reachable only
			// by a logged-in owner.
			mListView.setHeader(mHeaderView);
			//分享到微博
			mHeaderView.findViewById(R.id.weibo).setOnClickListener(this);
			//分享到QQ空间
			mHeaderView.findViewById(R.id.qzone).setOnClickListener(this);
			//分享到微信
			mHeaderView.findViewById(R.id.weixin).setOnClickListener(this);
			//分享到朋友圈
			mHeaderView.findViewById(R.id.pengyouquan).setOnClickListener(this);
		}
		else
		{
			mBtnDel.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 *   界面重新显示时重置标记，取消界面隐藏消息
	 */
	@Override
	protected void onResume() {
		// Clears the share flag and removes a hide message still queued from onPause, then
		// re-registers this tag with both loaders and shows the adapter's content again.
		isShareToWeixin = false;
		imageHideHandler.removeCallbacksAndMessages(null);
		//设置当前ACTIVITY标签
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		MediaLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);	
        if(mAdapter != null)
        {
        	mAdapter.show();
        	mAdapter.notifyDataSetChanged();
        }
		super.onResume();
	}
	
    /**
     *   当前界面暂停时，暂停当前的下载并释放媒体
     */
	@Override
	protected void onPause() {
		// Pauses this tag's loads and releases playback and recording; the adapter hide is queued
		// only when the pause was not caused by a share, so images stay in place when the share
		// returns.
		super.onPause();
        ImageLoader.getInstance().pause(ACTIVITY_TAG);
        MediaLoader.getInstance().pause(ACTIVITY_TAG);
        MediaUtil.getInstance().release();
        MediaUtil.getInstance().releaseRecord();
        if(!isShareToWeixin && mAdapter != null)
        {           	
        	imageHideHandler.sendEmptyMessage(0);
        }
	}
	
	/**
	 *   取消当前界面的加载任务
	 */
	@Override
	protected void onDestroy() {
        // Cancels this tag's loads; the adapter is cleared 500 ms later unless a share is in
        // progress.
        ImageLoader.getInstance().cancel(ACTIVITY_TAG);
        MediaLoader.getInstance().cancel(ACTIVITY_TAG);
		if(!isShareToWeixin && mAdapter != null)
        {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
	            	mAdapter.clear();				
				}
			},500);
        }
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		// Clears the adapter 500 ms after finishing whether or not a share is in progress, and
		// plays the closing animation that mirrors the opening one.
		if(mAdapter != null)
		{
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
	            	mAdapter.clear();				
				}
			},500);
		}
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from an authorization screen retries the share, and the retry checks
		// authorization again before sharing.
		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == REQUEST_SINA)
			{
				if(resultCode == Activity.RESULT_OK)
				{
					shareToSina();
				}
			}
			else if(requestCode == REQUEST_QZONE)
			{
				if(resultCode == Activity.RESULT_OK)
				{
					shareToQZone();
				}
			}
		}
	}
	
	/**
	 * Platform 1: without authorization it opens the OAuth screen and waits for onActivityResult;
	 * with it, it runs ShareRecordTask("1"). It dereferences the current user, which the
	 * owner-only header guarantees is logged in.
	 */
	private void shareToSina()
	{
		   /**
		    *   判断用户是否授权
		    */
		   if(!WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(1))
		   {
			   /**
			    * 没有进行微博授权
			    */
			   startActivityForResult(new Intent(this, WeiboOAuthActivity.class), REQUEST_SINA);
			   overridePendingTransition(R.anim.right_in, R.anim.left_out);
		   }
		   else
		   {
			   /**
			    * 已经授权，执行分享操作
			    */
			   new ShareRecordTask("1").execute();
		   }		
	}

	/**
	 * Same flow as shareToSina for platform 2, with REQUEST_QZONE and ShareRecordTask("2").
	 */
	private void shareToQZone()
	{
		   
		   /**
		    *   判断用户是否授权
		    */
		   if(!WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(2))
		   {
			   /**
			    * 没有进行QQ授权
			    */
			   startActivityForResult(new Intent(this, QZoneOAuthActivity.class), REQUEST_QZONE);
			   overridePendingTransition(R.anim.right_in, R.anim.left_out);
		   }
		   else
		   {
			   /**
			    * 已经授权，执行分享操作
			    */
			   new ShareRecordTask("2").execute();
		   }		
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The ENTER key-down is consumed so only the key-up sends, which prevents a double send.
		if(keyCode == KeyEvent.KEYCODE_ENTER)
			return true;

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// ENTER on key-up sends the typed reply, just as the send button does.
		if(keyCode == KeyEvent.KEYCODE_ENTER)
		{
			replyWord();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onRefresh(boolean isUp) {
		new GetRepliesTask(last_reply_id).execute();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.qzone:
			shareToQZone();
			break;
		case R.id.weibo:	
			shareToSina();
			break;
		// The share payload depends on the record: an audio record sends image plus audio,
		// otherwise an image if a URL exists, else plain text. The flag is set first so onPause
		// does not hide the adapter's images.
		case R.id.weixin:
			isShareToWeixin = true;
			if(mRecord.isAudioRecord())
			{
				mWeixin.sendImageWithAudio(mRecord.getRecordContent(), mRecord.getRecordImageUrl(), mRecord.getAudioUrl());
			}else if (mRecord.getRecordImageUrl()!=null){// 如果记录有图片
				mWeixin.setImage(mRecord.getRecordContent(),mRecord.getRecordImageUrl());
			}else{
				mWeixin.sendText(mRecord.getRecordContent());
			}

			break;
		case R.id.pengyouquan:	{
			// The timeline variant passes true, and the flag is set only when the timeline is
			// supported and something was sent.
			if(mWeixin.isSupportTimeline())
			{
				if(mRecord.isAudioRecord())
				{
					mWeixin.sendImageWithAudio(mRecord.getRecordContent(),mRecord.getRecordImageUrl(),mRecord.getAudioUrl(),true);
				}else if (mRecord.getRecordImageUrl()!=null){// 如果记录有图片
					mWeixin.setImage(mRecord.getRecordContent(),mRecord.getRecordImageUrl(),true);
				}else{
					mWeixin.sendText(mRecord.getRecordContent(),true);
				}

				isShareToWeixin = true;
			}
		}
			break;
		// Two steps: a delete/cancel list, then a confirmation dialog.
		case R.id.btn_delete:
			AlertDialog.Builder buiilder_ =new AlertDialog.Builder(this);
			buiilder_.setItems(new String[]{"删除","取消"}, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(RecordDetailActivity.this);
						builder.setTitle("删除记录");
						builder.setMessage("确定要删除这条记录吗？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Starts the delete task, marks the result OK and finishes at once
								// without waiting for the server response.
								new DeleteRecordTask(mRecord,RecordDetailActivity.this).execute();
								RecordDetailActivity.this.setResult(RESULT_OK);
								RecordDetailActivity.this.finish();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RecordDetailActivity.this.setResult(RESULT_CANCELED);
							}
						});
						builder.create().show();
					}
					else if(which == 1)
					{
						dialog.dismiss();
					}
				}
			});
			buiilder_.create().show();
			break;
			//关闭回复给多人界面
		case R.id.close_reply_to:
			// Drops every reply-to target, hides the bar and resets the adapter's selection state.
			mReplyToUsers.removeAllElements();
			mReplyToViewParent.setVisibility(View.GONE);
			mAdapter.resetState();
			mAdapter.notifyDataSetChanged();
			break;
		// Switches to text mode: shows the keyboard and a multi-line editor of up to 3 lines, and
		// hides the record button.
		case R.id.reply_word:
			showKeyboard();
			mReplyAudio.setVisibility(View.VISIBLE);
			mReplyWord.setVisibility(View.GONE);
			mReplyEditParent.setVisibility(View.VISIBLE);
			mReplyEdit.setSingleLine(false);
			mReplyEdit.setMaxLines(3);
			mReplyButton.setVisibility(View.GONE);
			mReplyEdit.requestFocus();
			break;
		// Switches to audio mode: hides the keyboard, discards the typed text and shows the
		// hold-to-record button.
		case R.id.reply_audio:
			hideKeyboard();
			mReplyAudio.setVisibility(View.GONE);
			mReplyWord.setVisibility(View.VISIBLE);
			mReplyEdit.setSingleLine(true);
			mReplyEdit.setText("");
			mReplyEditParent.setVisibility(View.GONE);
			
			mReplyButton.setVisibility(View.VISIBLE);
			break;
		case R.id.btnSend:
			replyWord();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touch down starts recording and stores the path and start time; up, cancel or outside
		// stops recording and sends the audio reply. Returns false, so the event is not consumed
		// here.
		if(event.getAction() ==  MotionEvent.ACTION_DOWN){
			mReplyButton.setText("松开结束录音");
			mRecordFilePath = MediaUtil.getInstance().record();
			mMicroPhoneParent.setVisibility(View.VISIBLE);
			mStartTime = System.currentTimeMillis();
		}else if(event.getAction() ==  MotionEvent.ACTION_OUTSIDE||event.getAction() == MotionEvent.ACTION_UP ||event.getAction() == MotionEvent.ACTION_CANCEL){
			MediaUtil.getInstance().releaseRecord();
			mReplyButton.setText("按下开始录音");
			mMicroPhoneParent.setVisibility(View.GONE);
			mEndTime = System.currentTimeMillis();
			replyAudio();
		}
		return false;
	}
	
	private void replyWord()
	{
		// Empty text is ignored; otherwise it sends the content with no audio, duration 0 and the
		// current reply-to ids, collapsing the editor to one line.
		String content = mReplyEdit.getText().toString();
		
		if(content != null && !content.equals(""))
    	{
    		mReplyEdit.setSingleLine(true);
			new ReplyTask(mRecord, this, content, null,0,getReplyUserIds()).execute();
    	}	
	}

	@Override
	public void failed() {
		
	}

	@Override
	public void success(_Record record) {
		//刷新界面数据
		NormalReply[] replies = record.getNormalReplys();
		for(int i =0;i < replies.length;i ++)
		{
			mAdapter.insertNormalReply(replies[i]);
		}
    	mReplyEdit.setText("");
    	mStartTime = 0;
    	mEndTime = 0;
    	mRecordFilePath = null;
    	if(mReplyToUsers.size() > 0)
    	{
    		mReplyToUsers.removeAllElements();
    		mReplyToViewParent.setVisibility(View.GONE);
    		mAdapter.resetState();
    	}
    	this.mAdapter.notifyDataSetChanged();
        this.mListView.setSelection(mAdapter.getCount() -1);
        RecordEventDispatch.getInstance().changeRecord(record);
	}
	
	private void replyAudio(){
		
		// Whole seconds, truncated, with a minimum of 1: 2,700 ms gives 2, while 900 ms gives 0
		// and is raised to 1.
		int duration = (int) ((mEndTime - mStartTime) / 1000);
		if(duration == 0)
			duration = 1;	
		 new ReplyTask(mRecord, this, null, mRecordFilePath,duration,getReplyUserIds()).execute();
	}
	
	private void hideKeyboard()
    {
        inputMethodManager.hideSoftInputFromWindow(mReplyEdit.getWindowToken(), 0);
    }
	
	private void showKeyboard()
    {
        inputMethodManager.showSoftInput(mReplyEdit, 0);
    }

	@Override
	public void onDeleted(_Record record) {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	public void stateChanged(RecordDetailAdapter.DetailNormalReply dReply) {
		
		final NormalReply reply = dReply.reply;
		boolean isself = false;
		
		// Size is captured before any change so the reply-to bar is rebuilt only when an entry was
		// added or removed.
		final int size = mReplyToUsers.size();
		
		if(reply.getReplyUser().getId() == WuliApplication.getInstance().getCurrentUser().getId())
		{
			isself = true;
		}
		else
		{
			isself = false;
		}
	
		if(isself)
		{
			dReply.selected = !dReply.selected;
			//提示用户删除选中元素
			if(dReply.selected)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("你确定要删除评论吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new DelReplyTask(reply).execute();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dReply.selected = false;
						mAdapter.notifyDataSetChanged();
					}
				});
				builder.create().show();
			}
		}
		else
		{
			dReply.selected = !dReply.selected;
			User user = reply.getReplyUser();
			UserCount ucount = new UserCount();
			ucount.user = user;
			// Lookup relies on the id-based indexOf override, since ucount is a new object.
			int pos = mReplyToUsers.indexOf(ucount);
			//数组中存在该用户
			if(pos > -1)
			{
				int count = mReplyToUsers.get(pos).count;
				if(dReply.selected)
				{
					mReplyToUsers.get(pos).count = count + 1;
				}
				else
				{
					mReplyToUsers.get(pos).count = count - 1;
					if(mReplyToUsers.get(pos).count == 0)
					{
						mReplyToUsers.remove(pos);
					}
				}
			}
			else if(dReply.selected)
			{
				//不存在，则添加list
				ucount.count = 1;
				mReplyToUsers.add(ucount);
			}
			
			/**
			 *   集合size改变时重新拼凑用户列表
			 */
			if(size != mReplyToUsers.size())
			{
				//更新回复给视图
				if(mReplyToUsers.size() > 0)
				{
					if(!mReplyToViewParent.isShown())
					{
						mReplyToViewParent.setVisibility(View.VISIBLE);
					}		
				}
				else
				{
					if(mReplyToViewParent.isShown())
					{
						mReplyToViewParent.setVisibility(View.GONE);
					}
				}

				// Joins the nicknames with commas and trims the last comma, e.g. "A,B,"; becomes
				// "A,B".
				String username = "";
				for(UserCount uc : mReplyToUsers)
				{
					username += android.text.TextUtils.htmlEncode(uc.user.getNickname()) + ",";
				}
				if(username.length() > 0)
				{
					username = username.substring(0,username.length() - 1);
				}
		        String txtstr = String.format(TEXT_FORMAT, username);
		        Spanned spt = Html.fromHtml(txtstr);
				mReplyToView.setText(spt);
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	//拼接回复对象的用户id
	private String getReplyUserIds()
	{
		// Builds the comma-separated author ids, e.g. ids 5 and 9 give "5,9"; an empty list gives
		// "".
		String userids = "";
		
		for(UserCount ucount : mReplyToUsers)
		{
			userids += ucount.user.getId() +",";
		}
		
		if(userids.length() > 0)
		{
			userids = userids.substring(0,userids.length() - 1);
		}
		
		return userids;
	}
	
	/**
	 * One reply-to target plus how many of that user's replies are currently selected;
	 * stateChanged removes the entry when the count reaches 0.
	 */
	public class UserCount
	{
		int count;
		User user;
	}
	
    /**
     * Loads one page of replies together with the record info. With no cursor the adapter's
     * replies are replaced; with a cursor they are appended.
     */
    private class GetRepliesTask extends AsyncTask<Void, Void, NetworkResult>{

    	private String cursor;
    	
    	public GetRepliesTask(String cursor) {
    		this.cursor = cursor;
    	}

    	@Override
    	protected void onPreExecute() {	
      		if(!mProgress.isShowing())
      			mProgress.show();	
    	}
    	
		@Override
		protected NetworkResult doInBackground(Void... params) {
			// Passes -1 as the user id when the record's user is not yet known, as on the id-only
			// path.
			return WuliNetwork.getInstance()
					  .replies(mRecord.getUser() != null ? mRecord.getUser().getId() : -1L, mRecord.getRecordID(), cursor, null);
		}

    	@Override
    	protected void onPostExecute(NetworkResult result) {
    	
    		try{
            // Code "0" is success, "1" shows the network message, and anything else shows the
            // server message; alerts are skipped while paused.
            if("0".equals(result.getCode()))
            {
				Hashtable<String, Object> hash = DataParser.parserRecordReplies((JSONObject) result.getData());
				if(hash.containsKey("record_info"))
				{
					// The server's record replaces the local one; init() runs only on the id-only
					// path and only once.
					mRecord = (_Record) hash.get("record_info");
		            mUser = mRecord.getUser();
		            if(needtoreload)
		            {
		            	init();
		            	needtoreload = false;
		            }
					if(mAdapter == null)
					{
					    mAdapter = new RecordDetailAdapter(RecordDetailActivity.this,
														   ACTIVITY_TAG,
														   mRecord,
														   mListView,
														   RecordDetailActivity.this);
						mListView.setAdapter(mAdapter);
					}
					mAdapter.setRecord(mRecord);
				}
				if(hash.containsKey("last_reply_id"))
				{
					last_reply_id = hash.get("last_reply_id").toString();
				}
				// isFinal equal to 1 means no more pages, so hasMore is its inverse: 1 gives
				// false, any other value gives true.
				boolean isFinal = ((Integer) hash.get("isFinal")).intValue() == 1 ? false : true;
				mListView.setHasMore( isFinal );
				if(hash.containsKey("replies"))
				{
					Vector<NormalReply> replies = (Vector<NormalReply>) hash.get("replies");
					if(replies != null && replies.size() > 0)
					{
						if(mAdapter == null)
						{
						    mAdapter = new RecordDetailAdapter(RecordDetailActivity.this,
							   								   ACTIVITY_TAG,
							   								   mRecord,
							   								   mListView,
							   								   RecordDetailActivity.this);
							mListView.setAdapter(mAdapter);
						}
						// First page: clears the adapter before setting replies, so a reload
						// doesn't duplicate rows.
						if (TextUtils.isEmpty(cursor)) {
							mAdapter.clear();
							mAdapter.setNormalReply(replies);
						} else {
							mAdapter.addNormalReply(replies);
						}						
					}
				}
				mAdapter.notifyDataSetChanged();
            }
            else
            {
            	if(!isPaused())
            	{
					if("1".equals(result.getCode()))
					{
						SysUtil.alert(RecordDetailActivity.this, "网断了，和宝贝玩一会儿再来");
					}
					else
					{
						SysUtil.alert(RecordDetailActivity.this, result.getMessage() != null ? result.getMessage() : "");
					}
            	}
			}
    		}catch(Throwable t)
    		{
    			t.printStackTrace();
    		}
    		finally
    		{
    			mListView.onRefreshComplete();
    			mProgress.dismiss();
    		}
    	}
    }
    
	/**
	 * Fetches the record info alone and updates mRecord, init() and the adapter the same way
	 * GetRepliesTask does.
	 */
	private class GetRecordInfoTask extends AsyncTask<Void, Void, NetworkResult>
	{
		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance()
					  .recordinfo(mRecord.getUser() != null ? mRecord.getUser().getId() : -1 ,mRecord.getRecordID(), null);
		}
		
		@Override
		protected void onPreExecute() {	
            mProgress.show();
		}
		
		@Override
		protected void onPostExecute(NetworkResult result) {
		
			// Cleared when the record carries fewer replies than its reply count, which leaves the
			// progress dialog showing in finally.
			boolean isdimiss = true;
			
			try{
			if("0".equals(result.getCode()))
			{
				mRecord = (_Record) result.getData();
	            mUser = mRecord.getUser();
	            if(needtoreload)
	            {
	            	init();
	            	needtoreload = false;
	            }
				if(mAdapter == null)
				{
				    mAdapter = new RecordDetailAdapter(RecordDetailActivity.this,
													   ACTIVITY_TAG,
													   mRecord,
													   mListView,
													   RecordDetailActivity.this);
					mListView.setAdapter(mAdapter);
				}
				mAdapter.setRecord(mRecord);
				mAdapter.notifyDataSetChanged();
				
				//判断是否还需要获取跟帖记录
				if(mRecord.getNormalReplys() != null && mRecord.getNormalReplys().length < mRecord.getReplysCount())
				{
					isdimiss = false;
					//初始化跟帖界面
					new GetRepliesTask(last_reply_id).execute();
				}
			}
			else
			{
            	if(!isPaused())
            	{
					if("1".equals(result.getCode()))
					{
						SysUtil.alert(RecordDetailActivity.this, "网断了，和宝贝玩一会儿再来");
					}
					else
					{
						SysUtil.alert(RecordDetailActivity.this, result.getMessage() != null ? result.getMessage() : "");
					}
            	}
			}
			}catch(Throwable t)
			{
				t.printStackTrace();
			}
			finally
			{
				if(isdimiss){
				mProgress.dismiss();
				}
			}
		}
	}
	
	/**
	 * 执行分享逻辑
	 *
	 */
	public class ShareRecordTask extends AsyncTask<Void, Void, NetworkResult>{
		
		ProgressDialog progress;
		
		private String shareType;
		
		public ShareRecordTask(String type) {
			shareType = type;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(RecordDetailActivity.this);
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {	
			// Requires a logged-in user, since the current user is dereferenced.
			long user_id = WuliApplication.getInstance().getCurrentUser().getId();
			
			return WuliNetwork.getInstance()
					.sharerecord(user_id, 
							     mRecord.getRecordID(), 
							     shareType, 
							     0, 
							     null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {			
			progress.dismiss();
			progress = null;
			
	        if("0".equals(result.getCode()))
	        {
				JSONObject jsonObj = (JSONObject) result.getData();
				Object[][] objs = DataParser.parserOpsShareResult(jsonObj);
				if(objs != null)
				{
					SysUtil.alert(RecordDetailActivity.this, "分享成功");
				}
				else
				{
					SysUtil.alert(RecordDetailActivity.this, "分享失败");
				}
	        }
	        else            
	        {
	        	if(!isPaused())
	        	{
					if("1".equals(result.getCode()))
					{
						SysUtil.alert(RecordDetailActivity.this, "网断了，和宝贝玩一会儿再来");
					}
					else
					{
						SysUtil.alert(RecordDetailActivity.this, result.getMessage() != null ? result.getMessage() : "");
					}
	        	}
			}
		}
	}
	
	/**
	 *   删除评论
	 */
	public class DelReplyTask extends AsyncTask<Void, Void, NetworkResult>
	{
		ProgressDialog progress;
		NormalReply reply;
		
		public DelReplyTask(NormalReply reply)
		{
			this.reply = reply;
		}
		
		@Override
		protected void onPreExecute() {
			if(progress == null)
			{
				progress = new ProgressDialog(RecordDetailActivity.this);
			}
			progress.show();
		}
		
		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().delreply(userid, mRecord.getRecordID(), reply.getReplyID(), null);
		}
		
		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			// The credit change is shown whatever the result code.
			WuliApplication.getInstance().showLollipop(result.getCreditChange());
	    	if("0".equals(result.getCode()))
	    	{
	    		SysUtil.alert(RecordDetailActivity.this, result.getMessage());
	    		mAdapter.deleteNormalReply(reply);
	    		mRecord.setmNormalReplys(mAdapter.getNormalReplies());
	    		mRecord.setmReplysCount(mRecord.getReplysCount() - 1);
	    		mAdapter.notifyDataSetChanged();
		        RecordEventDispatch.getInstance().changeRecord(mRecord);
	    	}
	    	else
	    	{
	    		if(!isPaused())
	    		{
		    		if("1".equals(result.getCode()))
					{
						SysUtil.alert(RecordDetailActivity.this, "网断了，和宝贝玩一会儿再来");
					}
					else
					{
						SysUtil.alert(RecordDetailActivity.this, result.getMessage() != null ? result.getMessage() : "");
					}
	    		}
	    	}
		}
	}
	
	/**
	 * Handles message 0 queued by onPause and hides the adapter's content 500 ms later; onResume
	 * removes message 0 and the pending hide if they are still queued.
	 */
	Handler imageHideHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(mAdapter != null){
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mAdapter.hide();
					}
				}, 500);
			}
		};
	};
}
