/*
 * Shows a pull-to-refresh list of activities with a banner, loaded page by page from the network,
 * and lets the user publish into a chosen activity. Paging state lives in mCursor, which each
 * successful normal fetch replaces with the server's last_active_id so the next pull continues
 * from there. Publishing starts in pubActivity, which stores the target activity and a type code.
 * Picture types go through getPicture and come back through onGetPicture or setForResult, which
 * launch the next screen. When a record is published, onPublish from the record event dispatcher
 * updates the current activity's thumbnails and count in place.
 */
package com.dorsarix.page;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.HistoryRecordActivity;
import com.dorsarix.activity.WordPublishActivity;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.ActivityListAdapter;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.Activities;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.util.Hashtable;

public class ActivityPage extends GetPicturePage3 implements View.OnClickListener,
		_AnoHotPullToRefreshListView.OnRefreshListener,
		ActivityListAdapter.PubActivityListener, RecordEventDispatch.RecordListener {

	private static final String TAG = "activity_page";
	
    private _AnoHotPullToRefreshListView mListView; 
    private ActivityListAdapter mAdapter; 
    private LastRecordItem mLastRecordItem;
    private ImageView mRefreshIcon;
    public static int REQUEST_PUB_ACTIVITY = 20001;
    
    private RotateAnimation animation;
    /**
     * Paging cursor sent to the server by pull-to-refresh. It stays 0 until the first successful
     * normal fetch returns last_active_id, and the refresh button reads it to choose between a
     * full reload and a new-record fetch.
     */
    private long mCursor;
    /**
     * Holds the cursor value from before the latest advance; the shown code only writes it.
     */
    private long mPreCursor;
    /**
     * Target of the current publish flow, set by pubActivity or setActivity; onGetPicture,
     * setForResult and onPublish all read from it.
     */
    private Activity mCurActivity;
    private boolean mChanged;
    private TabListener mTabListener;
	/**
	 * Holds one of the TYPE_PUB_* codes while a publish is under way, and doubles as the request
	 * code when the audio editor is started; onPublish resets it to 0 for audio, picture and
	 * history publishes.
	 */
	private int mPubType;
	private final Handler mHideHandler = new Handler();
	
	/**
	 * The codes are consecutive, so pubActivity can add the adapter's index 0 to 3 to the first
	 * one.
	 */
	private final int TYPE_PUB_ACTIVITY_WITH_AUDIO = 20002;
	private final int TYPE_PUB_ACTIVITY = 20003;
	private final int TYPE_PUB_TEXT_ACTIVITY = 20004;
	private final int TYPE_PUB_HISTORY_RECORD_ACTIVITY = 20005;
	
	
	@Override
	public void onCreate(WuliActivity activity_, Bundle bundle_,
			WuliPageGroup.PageGroupListener listener_, WuliPage.PageRefreshListener refreshListener) {
		super.onCreate(activity_, bundle_, listener_, refreshListener);
		mDecorView = (ViewGroup)LayoutInflater.from(activity_).inflate(R.layout.activity_page, null);
		PAGE_NAME = "activity_page";
	}
	
	@Override
	public void onStart() {
    	ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		 RecordEventDispatch.getInstance().addRecordListener(this);
		 findViewById(R.id.btn_menu).setOnClickListener(this);
		 
	     // Footer that is added once the server reports the final page; it is built with an empty
	     // User.
	     mLastRecordItem = new LastRecordItem(mActivity, new User());
	     
	     mRefreshIcon = (ImageView)findViewById(R.id.refresh_btn);
	     mRefreshIcon.setOnClickListener(this);
	     
	     // Spins the refresh icon about its centre, one turn per second, repeating until
	     // RefreshTask clears it.
	     animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		 animation.setDuration(1000);
		 animation.setRepeatCount(Animation.INFINITE);
		 animation.setInterpolator(new LinearInterpolator());
		 
		 
		 mListView = (_AnoHotPullToRefreshListView)findViewById(R.id.activity_list);
		 
	     mListView.setOnRefreshListener(this);
	     // Only setIsUp does work here: it passes the scroll direction to this page's image cache
	     // and to its big, medium and small picture caches, all keyed by PAGE_NAME plus a suffix.
	     mListView.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {
				
				@Override
				public void showImages() {
				}
				
				@Override
				public void hideImages() {
					
				}

				@Override
				public void setIsUp(boolean isUp) {
					ImageCache.getInstance(PAGE_NAME).setUp(isUp);
					ImageCache.getInstance(PAGE_NAME + "big_picture").setUp(isUp);
					ImageCache.getInstance(PAGE_NAME + "medium_picture").setUp(isUp);
					ImageCache.getInstance(PAGE_NAME + "small_picture").setUp(isUp);
					
				}
			});
	     
	     // The adapter is created here but attached to the list only after the first successful
	     // fetch.
	     mAdapter = new ActivityListAdapter(mActivity, this, "activity_page");
	     // Initial load uses cursor 0 in normal mode, so the banner is set and the list scrolls to
	     // the top.
	     new RefreshTask(0, false).execute();
		super.onStart();
	}
	
	@Override
	public void onPause() {
		ImageLoader.getInstance().pause(PAGE_NAME);
		super.onPause();
	}
	
	@Override
	public void onDestory() {
		ImageLoader.getInstance().cancel(PAGE_NAME);
		RecordEventDispatch.getInstance().removeRecordListener(this);
		if(mAdapter != null){
			// The clear runs 500 ms later through a Handler bound to the calling thread, so
			// teardown goes on first; that thread needs a Looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
	                mAdapter.clear();
				}
			}, 500);
		}
		super.onDestory();
	}
	
	@Override
	public void onResume() {
    	ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		mChanged = false;
	    super.onResume();
	}
	
	@Override
	public void activityOnPause() {
		onPause();
		if(mAdapter != null){
			// Hiding the adapter is likewise delayed by 500 ms after the page's own pause work.
			mHideHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
	                mAdapter.hide();
				}
			}, 500);
		}
		super.activityOnPause();
	}
	
	@Override
	public void activityOnResume() {
		onResume();
		mHideHandler.removeCallbacksAndMessages(null);
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged(true);
		}
		super.activityOnResume();
	}
	
	@Override
	protected void onGetPicture() {
		
	}
	
    @Override
    protected void onGetPicture(Uri uri_) {
        // Resolves the picked content URI to a file path. That path, the target activity id and
        // the camera flag go to the editor chosen by mPubType: switchActivity(14) for audio, 13
        // for picture. Text and history types start no screen here.
        mPictureUri = SysUtil.getRealPathFromURI(mActivity.getContentResolver(), uri_);
        setPicture(mPictureUri);
        Intent intent = null;
		Bundle bundle = new Bundle();
		bundle.putString("pictureUri", mPictureUri);
		bundle.putLong("activityid", mCurActivity.getAactivityId());
		bundle.putBoolean("from_camera", isfromCamrea);
		
		if(mPubType == TYPE_PUB_ACTIVITY_WITH_AUDIO){
			intent = WuliApplication.getInstance().switchActivity(14);
		}else if(mPubType == TYPE_PUB_ACTIVITY){
			intent = WuliApplication.getInstance().switchActivity(13);
		}
		
		if(intent != null){
		    intent.putExtras(bundle);
		    // mPubType is used as the request code, so the result comes back to setForResult's
		    // second branch.
		    mActivity.startActivityForResult(intent, mPubType);
		    mActivity.overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
		}
        
    }
    
    @Override
	public boolean setForResult(int requestCode, int resultCode, Intent data) {
    	boolean ret = true;
		// Request 2002 resolves mTempPictureUri to a path and then deletes that content entry.
		// Both carry the activity id; audio publishes use mPubType as the request code, while
		// picture publishes are launched with request 2003.
		if(requestCode == 2002){
			if(resultCode == android.app.Activity.RESULT_OK){
				mPictureUri = SysUtil.getRealPathFromURI(mActivity.getContentResolver(), mTempPictureUri);
		        setPicture(mPictureUri);
				mActivity.getContentResolver().delete(mTempPictureUri, null, null);
				Bundle bundle = new Bundle();
				bundle.putString("pictureUri", mPictureUri);
				if(mPubType == TYPE_PUB_ACTIVITY_WITH_AUDIO){
					Intent intent = WuliApplication.getInstance().switchActivity(14);
					bundle.putLong("activityid", mCurActivity.getAactivityId());
					bundle.putBoolean("from_camera", isfromCamrea);

				    intent.putExtras(bundle);
				    mActivity.startActivityForResult(intent, mPubType);
				    mActivity.overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
				}else if(mPubType == TYPE_PUB_ACTIVITY){
					Intent intent = WuliApplication.getInstance().switchActivity(13);
					bundle.putLong("activityid", mCurActivity.getAactivityId());
					bundle.putBoolean("from_camera", isfromCamrea);
					intent.putExtras(bundle);
					mActivity.startActivityForResult(intent, 2003);
					mActivity.overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
				}
			}
			
		}else if(TYPE_PUB_ACTIVITY_WITH_AUDIO == requestCode || TYPE_PUB_ACTIVITY == requestCode 
						|| requestCode == 2003){
			ret = true;
		}else {
			ret = super.setForResult(requestCode, resultCode, data);
		}
		return ret;
	}
    
	@Override
	public void onClick(android.view.View v) {
		switch(v.getId()){
		// While mCursor is still 0, the button repeats the initial full load. Once paging has
		// begun, for example with mCursor 57, it runs RefreshTask(0, true), which fetches from the
		// top but skips the banner, footer, has-more and cursor updates.
		case  R.id.refresh_btn : new RefreshTask(0, (mCursor == 0)? false : true).execute();
				break;
		case  R.id.btn_menu : mListener.changePage(2, 1);
				break;
		}
	}
	
	@Override
	public void onRefresh(boolean is) {
		// Pull-to-refresh continues from mCursor as a normal fetch, so a success moves the cursor
		// on to the next last_active_id.
		new RefreshTask(mCursor, false).execute();
	}
	
	@Override
	public void updateMessage() {
		RefreshMessage message = RefreshMessage.getInstance();
		// The menu badge shows while app message 1 or any important message is pending.
		if(!message.hasAppMessage(1) && !message.hasImportantMessages()){
			((ImageView)findViewById(R.id.menu_msg_icon)).setVisibility(View.INVISIBLE);
		}else{
			((ImageView)findViewById(R.id.menu_msg_icon)).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fetches one page of activities for the current user, starting from cursor; isGetNewRecord
	 * marks a top-of-list fetch that must leave the paging state alone.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, NetworkResult> { 
		
		private long cursor = 0;
		private boolean isGetNewRecord;
		
		public RefreshTask(long cursor, boolean is) {
			super();
			this.cursor = cursor;
			this.isGetNewRecord = is;
		}
		
		@Override
		protected void onPreExecute() {
			// Starts the spinner and tells the page listener a refresh began; the finally block in
			// onPostExecute undoes both, whatever happens.
			mRefreshIcon.startAnimation(animation);
			mRefreshListener.refreshPage();
		}
		
		@Override
		protected NetworkResult doInBackground(Void... arg0) {
			return WuliNetwork.getInstance().activities(WuliApplication.getInstance().getCurrentUser().getId(), cursor, null);
		}
		
		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				mChanged = false;
				if("0".equals(result.getCode())){
					Hashtable<String, Object>  hash = DataParser.parserActivities((JSONObject)result.getData());
					boolean isFinal = false;
					if(hash.containsKey("isFinal")){
						// isFinal is true only when the parsed value is the Integer 1. For
						// example, 0 keeps hasMore on, while 1 turns it off and, on a normal
						// fetch, adds the footer.
						isFinal = ((Integer)hash.get("isFinal") == 1) ? true : false;
					}
					Activities activities = (Activities)hash.get("activities");
					if(!isGetNewRecord && cursor == 0){
						mAdapter.setBannerList(activities.getBannerList());
					}
					// Items are appended to the adapter in both modes.
					mAdapter.addActivity(activities.getActivityList());
					if(!isGetNewRecord){
						mListView.setHasMore(isFinal == true ? false : true);
					}
					
					// The adapter is attached only once, on the first successful response.
					if(mListView.getAdapter() == null)
						mListView.setAdapter(mAdapter);
					
					if(!isGetNewRecord && isFinal){
						mListView.setFooter(mLastRecordItem);
						mLastRecordItem.setSplitVisibility(View.GONE);
					}
					
					// Only normal fetches move the cursor: with mCursor 40 and last_active_id 60,
					// mPreCursor becomes 40 and mCursor becomes 60.
					if(!isGetNewRecord && hash.containsKey("last_active_id")){
						mPreCursor = mCursor;
						mCursor = (Long)hash.get("last_active_id");
					}
					
					mAdapter.notifyDataSetChanged(false);
					// Any fetch from cursor 0 scrolls back to the first row.
					if(cursor == 0){
						mListView.setSelection(0);
					}
					mTabListener.clearMessage(1);
					
				}else if(showing){
					if("1".equals(result.getCode())){
						SysUtil.alert(mActivity, "网断了，和宝贝玩一会儿再来");
					}else{
						SysUtil.alert(mActivity, result.getMessage() != null ? result.getMessage() : "");
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}finally{
				if(!isGetNewRecord){
					mListView.onRefreshComplete();
				}
				mRefreshIcon.clearAnimation();
				mRefreshListener.refreshComplete();
			}
		}
	 }

	@Override
	public void pubActivity(com.dorsarix.bean.Activity activity_, int type_) {
		mCurActivity = activity_;
		
		// the adapter's choice index maps onto the TYPE_PUB_* codes
		mPubType = type_ + TYPE_PUB_ACTIVITY_WITH_AUDIO;
		
		// Audio and picture types both fetch a picture first. Text opens WordPublishActivity with
		// the activity id, and history opens HistoryRecordActivity with the whole activity as a
		// Serializable under "activityd". For example, type_ 2 gives 20004, the text case; any sum
		// outside 20002 to 20005 matches no case and does nothing.
		switch(mPubType){
		case TYPE_PUB_ACTIVITY_WITH_AUDIO : 
		case TYPE_PUB_ACTIVITY : getPicture();
						break;
		case TYPE_PUB_TEXT_ACTIVITY : {
			Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putLong("activityid", mCurActivity.getAactivityId());
		    intent.setClass(mActivity, WordPublishActivity.class);
		    intent.putExtras(bundle);
		    mActivity.startActivity(intent);
		    mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
		                break;
		case TYPE_PUB_HISTORY_RECORD_ACTIVITY : {
			Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("activityd", mCurActivity);
		    intent.setClass(mActivity, HistoryRecordActivity.class);
		    intent.putExtras(bundle);
		    mActivity.startActivity(intent);
		    mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
		                     break;
		}
		
	}
	

	@Override
	public void onPublish(_Record record) {
		// Records of type 1, or any record while no publish target or publish is under way, leave
		// the activity untouched. For other records the image URL is put
		// at the front of the thumbnail list, so ["a","b"] becomes [new,"a","b"], and the count
		// goes up by one.
		if(record.getRecordType() != 1 && mCurActivity != null && mPubType != 0){
			mChanged = true;
			String[] ori_array = mCurActivity.getRecordUrlArray();
			String[] new_array = null;
			if(ori_array != null){
				new_array = new String[ori_array.length+1];
				new_array[0] = record.getRecordImageUrl();
				System.arraycopy(ori_array, 0, new_array, 1, ori_array.length);
			}else{
				new_array = new String[1];
				new_array[0] = record.getRecordImageUrl();
			}
			mCurActivity.setRecordUrlArray(new_array);
			mCurActivity.setNeedToRefresh(true);
			mCurActivity.setCount(mCurActivity.getCount()+1);
			mChanged = false;
			// Only audio, picture and history publishes redraw the list and reset mPubType to 0,
			// so a later event does not redraw again until another publish starts.
			if(mPubType == TYPE_PUB_ACTIVITY_WITH_AUDIO || mPubType == TYPE_PUB_ACTIVITY || mPubType == TYPE_PUB_HISTORY_RECORD_ACTIVITY){
				mPubType = 0;
				mAdapter.notifyDataSetChanged(); 
			}
			
		}
		
		// The tab's publish notice is cleared only while this page is showing; mTabListener must
		// have been set through setTabListener first.
		if(showing){
			mTabListener.clearPubNotice();
		}
	}

	@Override
	public void onRemove(_Record record) {
	}
	
	public void setTabListener(TabListener tabListener_) {
		mTabListener = tabListener_;
	}

	@Override
	public void onChanged(_Record record) {
		
	}

	@Override
	public void setActivity(com.dorsarix.bean.Activity activity_) {
		// Changes the publish target without touching mPubType.
		mCurActivity = activity_;
	}
}
