/*
 * Shows a milestone's knowledge content in a pull-to-refresh list and lets the user share it or
 * publish a record for it. The milestone arrives as a serialized intent extra and feeds both the
 * adapter and every share and publish action. Sina and QZone sharing first send the user to an
 * OAuth activity when the account is not synced, then retry from onActivityResult and run
 * ShareRecordTask in the background. Weixin sharing sets isShareToWeixin, which onPause checks
 * before clearing the adapter and onResume resets. Publishing picks a type from a dialog, then
 * either requests a picture through the parent class and continues in onGetPicture, or opens the
 * editor directly.
 */
package com.dorsarix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.im20.open.Weixin;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.KnowledgeDetailAdapter;
import com.dorsarix.bean.Knowledge;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ListHeaderView;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

public class KnowledgeDetailActivity extends GetPictureActivity implements View.OnClickListener, RecordEventDispatch.RecordListener{
	
	public static final String KEY_KNOWLEDGE = "knowledge";
	
	private Milestone mileStone;
	
	/**
	 * Cleared 500 ms after each pause unless a Weixin share is underway.
	 */
	private KnowledgeDetailAdapter mAdapter;
	
	private _AnoHotPullToRefreshListView mListView;
	private ListHeaderView mHeaderView;
	
	private Weixin mWeixin;

	/**
	 * Chosen in the publish dialog as 10001 plus the item index, so the three constants must stay
	 * consecutive and in the dialog's order.
	 */
	private int mCurPubType;
	public static final int PUB_RECORD_PICTURE_WITH_AUDIO = 10001;
	public static final int PUB_RECORD_PICTURE = 10002;
	public static final int PUB_RECORD_WORD = 10003;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knowledge_detail_layout);
		mWeixin = Weixin.getInstance(this);
		
		findViewById(R.id.back).setOnClickListener(this);
		
		mileStone = (Milestone)getIntent().getExtras().getSerializable(KEY_KNOWLEDGE);
		
		mListView = (_AnoHotPullToRefreshListView)findViewById(R.id.list);
		
		mHeaderView = (ListHeaderView)LayoutInflater.from(this).inflate(R.layout.anohot_list_header, null);
		mListView.setHeader(mHeaderView);
		mAdapter = new KnowledgeDetailAdapter(this, mileStone, ACTIVITY_TAG);
		mListView.setAdapter(mAdapter);
		
		mHeaderView.findViewById(R.id.weibo).setOnClickListener(this);
		mHeaderView.findViewById(R.id.qzone).setOnClickListener(this);
		mHeaderView.findViewById(R.id.weixin).setOnClickListener(this);
		mHeaderView.findViewById(R.id.pengyouquan).setOnClickListener(this);
		// An already recorded milestone hides the publish button; onPublish hides it after a new
		// record is published.
		if (mileStone.isRecorded()) {
			findViewById(R.id.pub_parent).setVisibility(View.INVISIBLE);
		}else{
			findViewById(R.id.pub_parent).setOnClickListener(this);
		}
		// Unregistered in onDestroy.
		RecordEventDispatch.getInstance().addRecordListener(this);
	}
	
	@Override
	public void finish() {
		// Cancels image loads tagged with this activity before leaving.
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		if (!isShareToWeixin) {
			new Handler().postDelayed(new Runnable() {  
				public void run() {
					mAdapter.clear();
				}  
			}, 500);
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		RecordEventDispatch.getInstance().removeRecordListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		isShareToWeixin = false;
		super.onResume();
	}

	private void shareToSina(){
		// The same number is given to isSyncedOpenPlatform and ShareRecordTask; an unsynced
		// account goes to OAuth with REQUEST_SINA's value, and onActivityResult calls this method
		// again on success.
		if(!WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(1)){
			startActivityForResult(new Intent(this,WeiboOAuthActivity.class),
					10004);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}else{
			new ShareRecordTask("1").execute();
		}
	}
	
	private void shareToQZone(){
		// Same flow as shareToSina with platform 2 and REQUEST_QZONE's value.
		if(!WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(2)){
			startActivityForResult(new Intent(this,QZoneOAuthActivity.class),
					10005);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}else{
			new ShareRecordTask("2").execute();
		}
	}
	
	/**
	 * These must equal the literals used in shareToSina and shareToQZone for the OAuth retry to
	 * match.
	 */
	private static final int REQUEST_SINA = 10004;
	private static final int REQUEST_QZONE = 10005;
	@Override
	protected void onGetPicture(Uri imageUri) {
		// Turns the content URI into a file path before storing and passing it on.
		mPictureUri = SysUtil.getRealPathFromURI(getContentResolver(),
				imageUri);
		setPicture(mPictureUri);
		Intent intent = null;
		Bundle bundle = new Bundle();
		bundle.putString("pictureUri", mPictureUri);
		if (mCurPubType == PUB_RECORD_PICTURE_WITH_AUDIO) { // 声音+照片
			intent = WuliApplication.getInstance().switchActivity(14);
			bundle.putSerializable("footprintid", mileStone);
			bundle.putBoolean("from_camera", isfromCamera);
			intent.putExtras(bundle);
			// The publish type doubles as the request code; no branch in onActivityResult handles
			// it.
			startActivityForResult(intent, mCurPubType);
			overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
		} else if (mCurPubType == PUB_RECORD_PICTURE) { // 照片
			intent = WuliApplication.getInstance().switchActivity(13);
			bundle.putBoolean("from_camera", isfromCamera);
			bundle.putSerializable("footprintid", mileStone);
			intent.putExtras(bundle);
			startActivityForResult(intent, mCurPubType);
			overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful OAuth results retry a share; cancelled logins do nothing.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_SINA){
				if(resultCode == RESULT_OK){
					shareToSina();
				}
			}else if(requestCode == REQUEST_QZONE){
				if (resultCode == RESULT_OK) {
					shareToQZone();
				}
			}
		}
	}
	

	public class ShareRecordTask extends AsyncTask<Void, Void, NetworkResult> {
		
		ProgressDialog progress;
		private String shareType;
		public ShareRecordTask(String shareType){
			this.shareType = shareType;
		}

		@Override
		protected void onPreExecute() {
			// Non-cancelable, so the user waits for the request to finish.
			progress = new ProgressDialog(KnowledgeDetailActivity.this);
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected NetworkResult doInBackground(Void... p) {
			long user_id = WuliApplication.getInstance().getCurrentUser().getId();
			// Runs the blocking network call off the main thread with the current user's id and
			// the milestone's id.
			return WuliNetwork.getInstance().sharerecord(user_id, mileStone.getID(), shareType, 1, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			progress.dismiss();
			progress = null;
			// Code "0" means the request succeeded; success or failure then depends on whether
			// parsing the data returns non-null, and this alert shows even when paused.
			if ("0".equals(result.getCode())) {
				JSONObject jsonObj = (JSONObject) result.getData();
				Object[][] objs = DataParser
						.parserOpsShareResult(jsonObj);
				if (objs != null) {
					SysUtil.alert(KnowledgeDetailActivity.this, "分享成功");
				} else {
					SysUtil.alert(KnowledgeDetailActivity.this, "分享失败");
				}
			} else if (!isPaused()) {
				if ("1".equals(result.getCode()))
					SysUtil.alert(KnowledgeDetailActivity.this,
							"网断了，和宝贝玩一会儿再来");
				else
					SysUtil.alert(KnowledgeDetailActivity.this,
							result.getMessage() != null ? result.getMessage()
									: "");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.qzone:
			shareToQZone();
			break;
		case R.id.weibo:
			shareToSina();
			break;
		case R.id.weixin:
			Knowledge knowledge = mileStone.getKnowledge();
			// With knowledge, an image URL wins over text content; without it, only the title is
			// sent.
			if(knowledge != null){
				if(knowledge.getImageUrl() != null){
					mWeixin.setImage(mileStone.getTitle(), knowledge.getImageUrl());
				}else{
					mWeixin.sendText(knowledge.getContent());
				}
			}else{
				mWeixin.sendText(mileStone.getTitle());
			}
			isShareToWeixin = true;
			break;
		case R.id.pengyouquan:
			// Timeline sharing happens only when the Weixin client supports it, and only then is
			// the pause-time clearing suppressed.
			if (mWeixin.isSupportTimeline()) {
				Knowledge knowledges = mileStone.getKnowledge();
				if(knowledges != null){
					if(knowledges.getImageUrl() != null){
						mWeixin.setImage(mileStone.getTitle(), knowledges.getImageUrl(), true);
					}else{
						mWeixin.sendText(knowledges.getContent(), true);
					}
				}else{
					mWeixin.sendText(mileStone.getTitle(), true);
				}
				isShareToWeixin = true;
			}
			break;
		case R.id.pub_parent:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("发布记录");
			builder.setItems(new String[]{"声音+照片","照片","随想"}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Example: the second item, index 1, gives 10002, PUB_RECORD_PICTURE.
					mCurPubType = PUB_RECORD_PICTURE_WITH_AUDIO+which;
					switch (mCurPubType) {
					case PUB_RECORD_PICTURE_WITH_AUDIO:
					case PUB_RECORD_PICTURE:
						getPicture();
						break;
					case PUB_RECORD_WORD:
						// The text-only type skips picture selection and starts without expecting
						// a result.
						Intent intent = WuliApplication.getInstance().switchActivity(13);
						Bundle bundle = new Bundle();
						bundle.putSerializable("footprintid", mileStone);
						intent.putExtras(bundle);
						startActivity(intent);
						overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
						break;
					}
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.dorsarix.event.RecordEventDispatch.RecordListener#onRemove(com.dorsarix.bean._Record)
	 */
	@Override
	public void onRemove(_Record record) {}

	/* (non-Javadoc)
	 * @see com.dorsarix.event.RecordEventDispatch.RecordListener#onPublish(com.dorsarix.bean._Record)
	 */
	@Override
	public void onPublish(_Record record) {
		findViewById(R.id.pub_parent).setVisibility(View.INVISIBLE);
		// Toast takes one of its duration constants.
		Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show();
	}

	/* (non-Javadoc)
	 * @see com.dorsarix.event.RecordEventDispatch.RecordListener#onChanged(com.dorsarix.bean._Record)
	 */
	@Override
	public void onChanged(_Record record) {}
}
