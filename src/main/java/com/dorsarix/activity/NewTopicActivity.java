/*
 * Lets the user write a new topic for a group, with a title, a description, an optional picture
 * and a public/private flag, then hands it to NewTopicTask and closes. While the title is typed, a
 * background QueryTopicTask asks the server for similar topics, keyed on the title's first
 * character. The results go into mTopics, which the slide-down result pane, its count label and
 * the item-click handler all read. The group and an optional picture path come from the launching
 * intent's extras in onCreate, and every later query and publish call depends on that mGroup.
 * Picture choice goes through the inherited getPicture/onGetPicture flow.
 */
package com.dorsarix.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.Topic;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.task.NewTopicTask;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TextUtils;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class NewTopicActivity extends GetPictureActivity implements
		View.OnClickListener , NewTopicTask.NewTopicListener , AdapterView.OnItemClickListener{

	private EditText mTopicTitleEdit, mTopicDescriptionEdit;
	private View mBtnQueryView;
	private View mQueryResultView;
	private View mTopicContentPane;
	private ImageView mArrowView, mIsUrgentView;
	private AsyncImageView mPicture;

	private Animation mAnimTopin;
	private Animation mAnimTopOut;
	private Animation mRoateAnim;
	private Animation mAntiRoateAnim;

	private TextView mQueryResutlCountView;
	private ListView mQueryResult;
	
	private Group mGroup;
	private String mKeyword;
	
	/**
	 * HTML template that goes through String.format and then Html.fromHtml; %s receives the topic
	 * count as a string, so a count of 3 renders "3" bold in the second colour after the grey
	 * label.
	 */
	private final String TEXT_FORMAT = "<font color='#999999'>已有的类似话题</font><font color='#FF6c00'><b>%s</b>个</font>";

	public static final String TAG_KEY_GROUP = "group";
	public static final String TAG_KEY_PICTURE_URI = "pictureUri";
	
	/**
	 * Toggled by the isUrgent view; true shows public_icon and publishes with type 1, while false
	 * shows private_icon and publishes with type 0.
	 */
	private boolean isUrgent;	
	/**
	 * Holds the latest query result. Each new QueryTopicTask clears it, and a successful response
	 * replaces it, so list positions in the result pane must be read as indices into this list.
	 */
	private List<Topic> mTopics;
	private InputMethodManager inputMethodManager;
	
	private View mLoadingView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.new_topic_layout);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		isUrgent = false;
		mTopics = new ArrayList<Topic>();
		this.findViewById(R.id.back).setOnClickListener(this);
		this.findViewById(R.id.btn_next).setOnClickListener(this);
		mBtnQueryView = this.findViewById(R.id.queryTopic);
		this.mArrowView = (ImageView) findViewById(R.id.arrow);
		this.mIsUrgentView = (ImageView) findViewById(R.id.isUrgent);
		mIsUrgentView.setOnClickListener(this);
		this.mBtnQueryView.setOnClickListener(this);
		mQueryResultView = this.findViewById(R.id.queryresult_pane);
		mTopicContentPane = this.findViewById(R.id.content_parent);
		mQueryResutlCountView = (TextView) this.findViewById(R.id.count);
		mQueryResult = (ListView)this.findViewById(R.id.queryresult);
		
		mQueryResult.setOnItemClickListener(this);
		mLoadingView = this.findViewById(R.id.loading);
		View content_parent = this.findViewById(R.id.content_parent);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		ViewGroup.LayoutParams params = mQueryResultView.getLayoutParams();
		// Both panes are sized to half the display height less this padding; for example, a 1280
		// px display with 20 px padding gives 620 px each, so the result pane and the editor share
		// the screen.
		int padding = (int) getResources().getDimension(R.dimen.anohot_record_padding);
		params.height = display.getHeight()/2 - padding;
		params = content_parent.getLayoutParams();
		params.height = display.getHeight()/2 - padding;
		content_parent.setLayoutParams(params);
		mPicture = (AsyncImageView) this.findViewById(R.id.picture);
		mPicture.setOnClickListener(this);
		mTopicDescriptionEdit = (EditText) findViewById(R.id.content);
		mTopicTitleEdit = (EditText) this.findViewById(R.id.edit_title);
		mTopicTitleEdit.addTextChangedListener(watcher);
		ImageOptions options = new ImageOptions();
		float radius = getResources().getDimension(R.dimen.Portrait_Size_Big);
		options.setWidth((int) radius);
		options.setHeight((int) radius);
		options.setShape("rect");
		mPicture.setImageOptions(options);
		mPicture.setActivity(ACTIVITY_TAG);
		// Extras are optional; without pictureUri the picture view stays empty. Without group,
		// mGroup stays null, and both the query and the publish step read it.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			if (bundle.containsKey(TAG_KEY_PICTURE_URI)) {
				mPictureUri = bundle.getString(TAG_KEY_PICTURE_URI);
				mPicture.setUrl(mPictureUri);
				mPicture.show();
			}
			if(bundle.containsKey(TAG_KEY_GROUP)){
				mGroup = (Group) bundle.getSerializable(TAG_KEY_GROUP);
			}
		}

		this.mAnimTopin = AnimationUtils.loadAnimation(this, R.anim.top_in);
		this.mAnimTopin.setDuration(300);
		this.mAnimTopOut = AnimationUtils.loadAnimation(this, R.anim.top_out);
		this.mAnimTopOut.setDuration(300);
		// Turns the arrow 180 degrees about its centre. fillAfter keeps the final angle, so the
		// arrow stays flipped until mAntiRoateAnim turns it back.
		this.mRoateAnim = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);		
		mRoateAnim.setDuration(300);
		mRoateAnim.setFillAfter(true);
		this.mAntiRoateAnim = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mAntiRoateAnim.setFillAfter(true);
		mAntiRoateAnim.setDuration(300);
		mTopicTitleEdit.requestFocus();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// Every time the window regains focus, for example after returning from the picture
			// picker, the title keyboard is reopened 500 ms later.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showKeyboard();
				}
			}, 500);
		}
	}
	
	@Override
	public void onBackPressed() {
		// A visible loading overlay takes the first back press and is dismissed; only a later
		// press leaves the screen.
		if(mLoadingView.isShown()){
			mLoadingView.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * NewTopicListener callback; the credit change it receives is ignored here.
	 */
	@Override
	public void success(int credit_change) {
	}

	/**
	 * userid is accepted but not passed to NewTopicTask, which gets only the group, text, type and
	 * image path.
	 */
	public void publish(long userid, long groupid, String title, String content,
			int type, String imageurl) {
		NewTopicTask newTopicTask = new NewTopicTask(this, groupid, title, content,
				type, imageurl);
		newTopicTask.execute();
	}

	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try{
				// An empty title does nothing and keeps the previous results. A single character
				// becomes the keyword and starts a query.
				if (s.length() == 0){
					return;
				}else if(s.length() == 1){
					mKeyword = s.toString();
					new QueryTopicTask(mKeyword).execute();
				}else if(s.length() > 1){
					// Longer text re-queries only when its first character differs from the stored
					// keyword's. For example, after "a", typing "ab" sends nothing, but replacing
					// the text with "cb" queries "cb". If no keyword has been stored yet, as with
					// pasted text, no query runs.
					if(mKeyword != null){
						String exp = mKeyword.substring(0, 1);
						if(!s.toString().startsWith(exp)){
							mKeyword = s.toString();
							new QueryTopicTask(mKeyword).execute();
						}
					}
				}	
			}catch (Throwable e) {
				e.printStackTrace();
			}

		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	

	
	public class QueryTopicTask extends AsyncTask<Void, Void, NetworkResult>{
		
		String mTopicName;
		ProgressDialog mProgress;
		public QueryTopicTask(String name){
			mTopicName = name;
			// Clearing happens at construction on the UI thread, so the old list is empty before
			// the request even starts.
			mTopics.clear();
		}
		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected void onPostExecute(NetworkResult result) {
			// Code "0" is success, "1" shows a fixed network alert, and any other code shows the
			// server's message on the currently active activity.
			if("0".equals(result.getCode())) {
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> hash = DataParser.parserQueryTopic((JSONObject)result.getData());
				if(hash.containsKey("list")){
					mTopics = (List<Topic>) hash.get("list");
					// When results arrive and the arrow is not already in its rotated state, it
					// flips and then flips back through the listener, as a brief cue; if the pane
					// is open, the arrow is left as it is.
					Animation anim = mArrowView.getAnimation();
					if(anim == null || !anim.equals(mRoateAnim)){
						mRoateAnim.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mArrowView.startAnimation(mAntiRoateAnim);
							}
						});
						mArrowView.startAnimation(mRoateAnim);
					}
				}else{
					mTopics.clear();
				}
				// The list and count are refreshed here only while the pane is open; otherwise the
				// pane's slide-in end listener fills them from mTopics when it opens.
				if(mQueryResultView.isShown()){
					mQueryResult.setAdapter(getSimpleadAdapter(mTopics));
					String text = String.format(TEXT_FORMAT, String.valueOf(mTopics.size()));
					Spanned spt=Html.fromHtml(text);  
					mQueryResutlCountView.setText(spt);
				}	
			} else if ("1".equals(result.getCode())){
				SysUtil.alert(WuliApplication.mActivateActivity, "网络网断了，和宝贝玩一会儿再来");
			}else{
				SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
			}

		}
		 
		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			// Runs off the UI thread, sending the current user's id, the group id and the keyword
			// captured at construction, with null as the last argument.
			return WuliNetwork.getInstance().querytopic(userid, mGroup.getGroupId(), mTopicName, null);
		}
		
	}

	@Override
	protected void onGetPicture(Uri uri) {
		// Turns the picked content URI into a file path. mPictureUri is what publish later sends
		// as the image url; the view is hidden before the new url is set so that it shows the new
		// image.
		mPictureUri = SysUtil.getRealPathFromURI(getContentResolver(), uri);
		setPicture(mPictureUri);
		mPicture.hide();
		mPicture.setUrl(mPictureUri);
		mPicture.show();
	}

	@Override
	public void finish() {
		// The keyboard is hidden through the title field's window token before the activity goes
		// away.
		this.hideKeyboard();
		super.finish();
		mPicture.hide();
		this.overridePendingTransition(R.anim.left_in,
				R.anim.right_out);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				this.finish();
				break;
			case R.id.picture:
				getPicture();
				break;
			case R.id.btn_next:
				// The title is checked before the content, and each empty field stops the flow
				// with its own alert. Publish starts the task and the screen closes at once,
				// without waiting for the task's result.
				long userid = WuliApplication.getInstance().getCurrentUser().getId();
				String title = this.mTopicTitleEdit.getText().toString();
				if(TextUtils.isEmpty(title)){
					SysUtil.alert(this, "请填写话题名称");
					return;
				}
				String content = this.mTopicDescriptionEdit.getText().toString();
				if(TextUtils.isEmpty(content)){
					SysUtil.alert(this, "请填写话题描述");
					return;
				}
				int type = isUrgent ? 1 : 0;
				publish(userid, mGroup.getGroupId(), title,content, type, this.mPictureUri);
				this.finish();
				break;
			case R.id.isUrgent:
				if(!isUrgent){
					isUrgent = true;
					mIsUrgentView.setImageResource(R.drawable.public_icon);
				}else{
					isUrgent = false;
					mIsUrgentView.setImageResource(R.drawable.private_icon);
				}
				break;
			case R.id.queryTopic:
				if(mQueryResultView.isShown()){
					// Closing: the highlight is cleared and the arrow turns back. The pane is set
					// to GONE only when the slide-out ends, so the animation stays visible.
					mBtnQueryView.setBackgroundDrawable(null);
					mArrowView.startAnimation(mAntiRoateAnim);
					mAnimTopOut.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							mQueryResultView.setVisibility(View.GONE);
						}
					});
					mQueryResultView.startAnimation(mAnimTopOut);
				}else{
					// Opening: the arrow flips unless it already holds the rotated state, and its
					// listener is cleared so it does not bounce back. The pane becomes visible
					// before sliding in, and the list and count are filled once the slide ends,
					// showing 0 when nothing was found.
					Animation anim = mArrowView.getAnimation();
					if(anim == null || !anim.equals(mRoateAnim)){
						mRoateAnim.setAnimationListener(null);
						mArrowView.startAnimation(mRoateAnim);
					}				
					mBtnQueryView.setBackgroundResource(R.drawable.query_btn_selected_bg);
					mAnimTopin.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							if(mTopics.size() >0){
								mQueryResult.setAdapter(getSimpleadAdapter(mTopics));
								String text = String.format(TEXT_FORMAT, String.valueOf(mTopics.size()));
								Spanned spt=Html.fromHtml(text);  
								mQueryResutlCountView.setText(spt);
							}else{
								mQueryResult.setAdapter(getSimpleadAdapter(mTopics));
								String text = String.format(TEXT_FORMAT, String.valueOf(0));
								Spanned spt=Html.fromHtml(text);  
								mQueryResutlCountView.setText(spt);
							}
							
						}
					});

					mQueryResultView.setVisibility(View.VISIBLE);
					mQueryResultView.startAnimation(mAnimTopin);
				}
				break;
		}
		
	}
	
	/**
	 * Builds one map per topic, with its title under "name", bound to R.id.name in each row; order
	 * follows the list passed in, so row positions match mTopics.
	 */
	private SimpleAdapter getSimpleadAdapter(List<Topic> topics){
		List<Map<String, String>> maps = new ArrayList<Map<String,String>>();
		for(Topic topic : topics){
			Map<String, String> map = new Hashtable<String, String>();
			map.put("name", topic.getTitle());
			maps.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, maps, R.layout.query_result_item, new String[]{"name"}, new int[]{R.id.name});
		return adapter;
	};
	
	private void hideKeyboard(){
		inputMethodManager.hideSoftInputFromWindow(this.mTopicTitleEdit.getWindowToken(), 0);
	}
	
	private void showKeyboard(){
		inputMethodManager.showSoftInput(mTopicTitleEdit, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list may have been cleared by a newer query after the adapter was set, so a position
		// past its end is ignored.
		if(position < mTopics.size()){
			Topic topic = mTopics.get(position);
			// The target intent comes from the application's switchActivity(36); the tapped topic
			// goes along as a serializable extra under "topic".
			Intent intent = WuliApplication.getInstance().switchActivity(36);
			Bundle bundle = new Bundle();
			bundle.putSerializable("topic", topic);
			intent.putExtras(bundle);
			startActivity(intent);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}

	}

	
}
