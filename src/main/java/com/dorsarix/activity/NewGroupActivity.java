/*
 * Screen for creating a new group, or editing one passed in through the intent, and sending it to
 * the server. It reads the launch extras, locks the title field when editing, and runs
 * NewGroupCheckTask, whose sucess callback can close the screen. As the title is typed,
 * QueryGroupTask fetches similar groups into mGroups, which a slide-down list shows with a count
 * line. The next button checks the fields, starts NewGroupTask through publish and closes at once;
 * the task's success callback does nothing.
 */
package com.dorsarix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.task.NewGroupCheckTask;
import com.dorsarix.task.NewGroupTask;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TextUtils;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class NewGroupActivity extends GetPictureActivity implements
		View.OnClickListener, NewGroupTask.NewGroupListener,
		NewGroupCheckTask.CheckResultListener, AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys read in onCreate. The group extra turns the screen into edit mode, and the
	 * group-type extra is applied after it, so it overrides the group's own type.
	 */
	public static final String TAG_KEY_PICTURE_URI = "pictureUri";
	public static final String TAG_KEY_GROUP = "group";
	public static final String TAG_KEY_GROUP_TYPE = "group_type";
	public static final String TAG_KEY_IS_UPDATE = "is_update";

	private AsyncImageView mPicture;
	private EditText mGroupDescriptionEdit;
	private EditText mGroupTitleEdit;
	private Group mGroup;
	private View mLoadingView;
	private boolean mIsUpdate;
	/**
	 * Group type sent with publish. It defaults to 3, then is set from an edited group, then from
	 * the group-type extra if one is present.
	 */
	private int mGroupType;
	private ListView mQueryResult;
	private boolean mEnable;
	private Animation mAnimTopin;
	private Animation mAnimTopOut;
	private View mBtnQueryView;
	private View mQueryResultView;
	private TextView mQueryResutlCountView;
	private String mKeyword;
	/**
	 * Latest similar-group results. QueryGroupTask may replace the whole list object, so an open
	 * adapter can still show an older list.
	 */
	private List<Group> mGroups;
	/**
	 * HTML template with one %s slot for the result count, rendered through Html.fromHtml into the
	 * count view.
	 */
	private final String TEXT_FORMAT = "<font color='#999999'>已有的类似圈子</font><font color='#FF6c00'><b>%s</b>个</font>";
	private ImageView mIsPublicView;
	private ImageView mIsPrivateView;
	/**
	 * Chosen join mode; publish sends 1 when true and 2 when false.
	 */
	private boolean isPublic;
	private ImageView mArrowView;
	private Animation mRoateAnim;
	private Animation mAntiRoateAnim;
	private View mGroupContentPane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_group_layout);
		mGroups = new ArrayList<Group>();

		isPublic = true;
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);

		mBtnQueryView = findViewById(R.id.querygroup);
		mArrowView = (ImageView) findViewById(R.id.arrow);
		mIsPrivateView = (ImageView) findViewById(R.id.isPrivate);
		mIsPublicView = (ImageView) findViewById(R.id.isPublic);
		mQueryResultView = findViewById(R.id.queryresult_pane);
		mGroupContentPane = findViewById(R.id.content_parent);
		mQueryResutlCountView = (TextView) findViewById(R.id.count);
		mQueryResult = (ListView) findViewById(R.id.queryresult);
		mQueryResult.setOnItemClickListener(this);

		mLoadingView = findViewById(R.id.loading);

		View content_parent = findViewById(R.id.content_parent);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Both the result pane and the content pane get half the screen height minus a padding
		// dimension, e.g. a 1280-pixel display with 20 pixels of padding gives 620. Only the
		// content pane's params are set back explicitly.
		ViewGroup.LayoutParams params = mQueryResultView.getLayoutParams();
		int padding = (int) getResources().getDimension(
				R.dimen.anohot_record_padding);
		params.height = display.getHeight() / 2 - padding;

		params = content_parent.getLayoutParams();
		params.height = display.getHeight() / 2 - padding;
		content_parent.setLayoutParams(params);

		mPicture = (AsyncImageView) findViewById(R.id.picture);
		mPicture.setOnClickListener(this);
		mGroupDescriptionEdit = (EditText) findViewById(R.id.content);
		mGroupTitleEdit = (EditText) findViewById(R.id.edit_title);
		// The watcher is attached before the group title is filled in below, so setText on an
		// edited group's name also reaches onTextChanged.
		mGroupTitleEdit.addTextChangedListener(watcher);
		ImageOptions options = new ImageOptions();
		int size = (int) getResources().getDimension(
				R.dimen.Portrait_Size_Big);
		options.setWidth(size);
		options.setHeight(size);
		options.setShape("rect");// 圈子封面
		mPicture.setImageOptions(options);
		mPicture.setActivity(ACTIVITY_TAG);
		// Default type, kept unless an edited group or the group-type extra changes it.
		mGroupType = 3;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey(TAG_KEY_PICTURE_URI)) {
				mPictureUri = bundle.getString(TAG_KEY_PICTURE_URI);
				mPicture.setUrl(mPictureUri);
				mPicture.show();
			}

			if (bundle.containsKey(TAG_KEY_GROUP)) {
				mGroup = (Group) bundle.getSerializable(TAG_KEY_GROUP);
				mGroupTitleEdit.setText(mGroup.getGroupName());
				if (!TextUtils.isEmpty(mGroup.getDescription()))
					mGroupDescriptionEdit.setText(mGroup.getDescription());
				// Only the watcher removal depends on type 1 or 2. The title is made unfocusable
				// and disabled for every edited group, and the query button is hidden.
				if (mGroup.getGroupType() == 1
						|| mGroup.getGroupType() == 2)
					mGroupTitleEdit.removeTextChangedListener(watcher);
				mGroupTitleEdit.setFocusable(false);
				mGroupTitleEdit.setEnabled(false);

				mBtnQueryView.setVisibility(View.GONE);
				mGroupType = mGroup.getGroupType();
				// The two icons swap drawables to mark the chosen option: public_icon sits on the
				// selected one. Join way 1 or below marks public, anything higher marks private.
				if (mGroup.getJoinWay() <= 1) {
					mIsPublicView.setImageResource(R.drawable.public_icon);
					mIsPrivateView.setImageResource(R.drawable.private_icon);
				} else {
					isPublic = false;
					mIsPublicView.setImageResource(R.drawable.private_icon);
					mIsPrivateView.setImageResource(R.drawable.public_icon);
				}

				if (!TextUtils.isEmpty(mGroup.getCoverImageUrl())) {
					mPictureUri = mGroup.getCoverImageUrl();
					mPicture.setUrl(mPictureUri);
					mPicture.setUrlType(1);
					mPicture.show();
				}
			}

			if (bundle.containsKey(TAG_KEY_GROUP_TYPE)) {
				mGroupType = bundle.getInt(TAG_KEY_GROUP_TYPE, 3);
			}

			if (bundle.containsKey(TAG_KEY_IS_UPDATE)) {
				mIsUpdate = bundle.getBoolean(TAG_KEY_IS_UPDATE, false);
			}
		}
		// Choosing public or private and opening the result list are only wired up for new groups;
		// in edit mode those views get no click listener.
		if (mGroup == null) {
			mIsPublicView.setOnClickListener(this);
			mIsPrivateView.setOnClickListener(this);
			mBtnQueryView.setOnClickListener(this);
			mGroupTitleEdit.requestFocus();
		} else {
			mGroupDescriptionEdit.requestFocus();
		}

		mAnimTopin = AnimationUtils.loadAnimation(this, R.anim.top_in);
		mAnimTopin.setDuration(300);
		mAnimTopOut = AnimationUtils.loadAnimation(this, R.anim.top_out);
		mAnimTopOut.setDuration(300);

		// Rotates the arrow to -180 degrees around its centre to show the list is open. fillAfter
		// keeps that angle until mAntiRoateAnim turns it back to 0.
		mRoateAnim = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF , 0.5f, RotateAnimation.RELATIVE_TO_SELF , 0.5f);
		mRoateAnim.setDuration(300);
		mRoateAnim.setFillAfter(true);
		mAntiRoateAnim = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF , 0.5f, RotateAnimation.RELATIVE_TO_SELF , 0.5f);
		mAntiRoateAnim.setFillAfter(true);
		mAntiRoateAnim.setDuration(300);
		
		// The check task runs for new groups and for edited groups of any type other than 2.
		if (mGroup == null
				|| (mGroup != null && mGroup.getGroupType() != 2)) {
			new NewGroupCheckTask(this).execute();
		}
	}

	/**
	 * Starts a similar-group query when the first character is typed, or when a longer text no
	 * longer begins with the stored keyword's first character. Typing a queries a, then ab queries
	 * nothing, and pasting bc over it queries bc. If the field first gets a long text while
	 * mKeyword is still null, as when setText fills an edited name, no query starts.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				if (s.length() != 0) {
					if (s.length() == 1) {
						mKeyword = s.toString();
						new QueryGroupTask(mKeyword).execute();
					} else if (s.length() > 1 && mKeyword != null
							&& !s.toString().startsWith(
									mKeyword.substring(0, 1))) {
						// 首字变了才重新查询
						mKeyword = s.toString();
						new QueryGroupTask(mKeyword).execute();
					}
				}
			} catch (Throwable e) {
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

	@Override
	public void onBackPressed() {
		// Back first hides a visible loading view and only closes the screen when none is shown.
		if (mLoadingView.isShown()) {
			mLoadingView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * userid is not forwarded to the task. The group id is -1 when creating and the edited group's
	 * id when updating; mIsUpdate comes only from the launch extra.
	 */
	public void publish(long userid, String name, String descn, int joinway,
			int type, String imageurl) {
		new NewGroupTask(this, name, descn, joinway, type,
				mGroup == null ? -1 : mGroup.getGroupId(), mIsUpdate, imageurl)
				.execute();
	}

	@Override
	protected void onGetPicture(Uri uri) {
		// Converts the picked content URI into a file path. The path is shown with url type 2,
		// where a remote cover set in onCreate uses type 1.
		mPictureUri = SysUtil.getRealPathFromURI(getContentResolver(), uri);
		setPicture(mPictureUri);
		mPicture.hide();
		mPicture.setUrl(mPictureUri);
		mPicture.setUrlType(2);
		mPicture.show();
	}

	@Override
	public void finish() {
		super.finish();
		mPicture.hide();
		// The exit transition is set after super.finish so that it applies to this closing.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.picture:
			getPicture();
			break;

		// Both the name and the description must be non-empty, otherwise an alert is shown and
		// nothing is sent.
		case R.id.btn_next:
			long userid = WuliApplication.getInstance().getCurrentUser()
					.getId();
			String name = mGroupTitleEdit.getText().toString();
			if (TextUtils.isEmpty(name)) {
				SysUtil.alert(this, "请填写圈子名称");
				break;
			}
			String descn = mGroupDescriptionEdit.getText().toString();
			if (TextUtils.isEmpty(descn)) {
				SysUtil.alert(this, "请填写圈子描述");
				break;
			}
			int joinWay = 1;
			if (!isPublic) {
				joinWay = 2;
			}
			String url = null;
			if (!TextUtils.isEmpty(mPictureUri)
					&& !mPictureUri.toLowerCase().startsWith("http://")) {
				url = mPictureUri;
			}
			publish(userid, name, descn, joinWay, mGroupType, url);
			// The screen closes right after the task starts; the task's result goes to the empty
			// success callback.
			finish();
			break;
		case R.id.isPublic:
			if (!isPublic) {
				isPublic = true;
				mIsPrivateView.setImageResource(R.drawable.private_icon);
				mIsPublicView.setImageResource(R.drawable.public_icon);
			}
			break;
		case R.id.isPrivate:
			if (isPublic) {
				isPublic = false;
				mIsPrivateView.setImageResource(R.drawable.public_icon);
				mIsPublicView.setImageResource(R.drawable.private_icon);
			}
			break;
		// Toggles the result pane. Closing rotates the arrow back and hides the pane only when the
		// slide-out ends; opening fills the list and count once the slide-in ends.
		case R.id.querygroup:
			if (mGroup != null
					&& (mGroup.getGroupType() == 1 || mGroup
							.getGroupType() == 2))
				return;
			if (mQueryResultView.isShown()) {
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
			} else {
				Animation anim = mArrowView.getAnimation();
				// The rotation restarts only if the arrow is not already turned. Clearing its
				// listener stops the flick-back set by QueryGroupTask, so the arrow stays turned
				// while the pane is open.
				if (anim == null || !anim.equals(mRoateAnim)) {
					mRoateAnim.setAnimationListener(null);
					mArrowView.startAnimation(mRoateAnim);
				}
				mBtnQueryView
						.setBackgroundResource(R.drawable.query_btn_selected_bg);
				mAnimTopin.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// An empty result still writes the count line, with 0, and empties the
						// list.
						if (mGroups.size() > 0) {
							mQueryResult
									.setAdapter(getSimpleadAdapter(mGroups));
							String txtstr = String.format(TEXT_FORMAT,
									String.valueOf(mGroups.size()));
							Spanned spt = Html.fromHtml(txtstr);
							mQueryResutlCountView.setText(spt);
						} else {
							mQueryResult
									.setAdapter(getSimpleadAdapter(mGroups));
							String txtstr = String.format(TEXT_FORMAT,
									String.valueOf(0));
							Spanned spt = Html.fromHtml(txtstr);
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

	@Override
	public void success(Group group) {
	}

	/**
	 * Maps each group's name to the name view of query_result_item, one row per group in list
	 * order.
	 */
	private SimpleAdapter getSimpleadAdapter(List<Group> groups) {
		List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
		for (Group group : groups) {
			Map<String, String> map = new Hashtable<String, String>();
			map.put("name", group.getGroupName());
			maps.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, maps,
				R.layout.query_result_item, new String[] { "name" },
				new int[] { R.id.name });
		return adapter;
	}

	@Override
	public void sucess(boolean enable, String message) {
		// A disabled result shows a dialog that cannot be cancelled and closes the screen when its
		// button is pressed.
		mEnable = enable;
		if (!mEnable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		}
	}

	/**
	 * Fetches groups similar to a keyword for the current user in the background and handles the
	 * reply on the UI thread.
	 */
	public class QueryGroupTask extends AsyncTask<Void, Void, NetworkResult> {

		String mGroupName;

		public QueryGroupTask(String name) {
			mGroupName = name;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			// Code 0 is success; code 1 shows a fixed connection message and any other code shows
			// the server's message, both on the application's active activity.
			if ("0".equals(result.getCode())) {
				Hashtable<String, Object> hash = DataParser.parserQueryGroup((JSONObject) result
						.getData());
				if (hash.containsKey("list")) {
					mGroups = (List<Group>) hash.get("list");
					// New results make the arrow turn and then turn back, but only when it is not
					// already turned, so an open pane keeps its arrow.
					Animation anim = mArrowView.getAnimation();
					if (anim == null || !anim.equals(mRoateAnim)) {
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
				} else
					mGroups.clear();
				// An open pane is refreshed at once; a closed one picks up mGroups the next time
				// it slides in.
				if (mQueryResultView.isShown()) {
					mQueryResult.setAdapter(getSimpleadAdapter(mGroups));
					String txtstr = String.format(TEXT_FORMAT,
							String.valueOf(mGroups.size()));
					Spanned spt = Html.fromHtml(txtstr);
					mQueryResutlCountView.setText(spt);
				}
			} else if ("1".equals(result.getCode())) {
				SysUtil.alert(WuliApplication.mActivateActivity,
						"网络网断了，和宝贝玩一会儿再来");
			} else {
				SysUtil.alert(WuliApplication.mActivateActivity,
						result.getMessage());
			}
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser()
					.getId();
			return WuliNetwork.getInstance().querygroup(userid, mGroupName,
					null);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The bound check guards against a click on a row from an older adapter after mGroups has
		// been replaced by a shorter list.
		if (position < mGroups.size()) {
			Group group = mGroups.get(position);
			// Gets an intent for screen 31 from the application and passes the clicked group under
			// cur_group.
			Intent intent = WuliApplication.getInstance().switchActivity(31);
			Bundle bundle = new Bundle();
			bundle.putSerializable("cur_group", group);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}
}
