/*
 * Shows the members of the group passed in by the launching intent and lets the user search among
 * them. GroupUsersTask loads members from the server one page at a time, keyed by the id of the
 * last user loaded, and fills mAdapter; this happens on open and on every pull refresh. The search
 * bar's text watcher sends the first typed character to the server through SearchUsersTask and
 * keeps the returned users in mUsers. As more characters are typed it narrows that set locally,
 * comparing each typed character with the same position in each nickname by the first letter that
 * Name derives. Tapping a member opens one of two screens, depending on whether that member is the
 * current user or a friend.
 */
package com.dorsarix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.GroupUsersAdapter;
import com.dorsarix.adapter.SearchGroupUserAdapter;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.sort.Char;
import com.dorsarix.util.PinYinTool;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget.ProgressDialog;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class GroupUsersActivity extends WuliActivity implements View.OnClickListener, _AnoHotPullToRefreshListView.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * Extras key under which the launching intent passes the Serializable Group; without it no
	 * load task starts in onCreate and mGroup stays null.
	 */
	public static final String TAG_KEY_GROUP = "group";
	Group mGroup;
	/**
	 * Paging cursor for the member list: it is sent with each GroupUsersTask, replaced by the
	 * server's last_user_id on success, and reset to 0 by a refresh that is not isUp, so the next
	 * result clears the adapter.
	 */
	long mLastUserId;
	View mHeaderView;

	GroupUsersAdapter mAdapter;
	_AnoHotPullToRefreshListView mListView;
	LastRecordItem mLastRecordItem;

	_AnoHotPullToRefreshListView mResultListView;
	SearchGroupUserAdapter mSearchResultAdapter;
	/**
	 * Users returned by the last server search; the text watcher filters this list locally for
	 * longer keywords instead of querying again.
	 */
	List<User> mUsers;
	long mLastUserid;
	/**
	 * Keyword of the last server search; its first character decides whether new text can be
	 * filtered locally or needs a fresh query.
	 */
	String mKeyword;
	/**
	 * The one-character branch of the watcher starts a server search only while this is null.
	 */
	String session;
	View mListParent, searchResultFooter;

	View mTitleBar, mSearchBar;
	ImageView mBtnClear, mBtnSearch;
	Button mBtnCancel;
	EditText mEditView;

	InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_user_layout);

		mUsers = new ArrayList<User>();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Bundle bundle = getIntent().getExtras();

		mListView = (_AnoHotPullToRefreshListView) findViewById(R.id.list);

		mListView.setOnItemClickListener(this);

		mListView.setDragDownToRefresh(true);
		mListView.setOnRefreshListener(GroupUsersActivity.this);

		// Forwards the scroll direction reported by the list to this activity's four ImageCache
		// instances, keyed by ACTIVITY_TAG and its size suffixes; the show and hide callbacks do
		// nothing.
		mListView.setScrollIDLEListener(new _AnoHotPullToRefreshListView.ScrollIDLELListener() {

			@Override
			public void showImages() {

			}

			@Override
			public void hideImages() {

			}

			@Override
			public void setIsUp(boolean isUp) {
				ImageCache.getInstance(ACTIVITY_TAG).setUp(isUp);
				ImageCache.getInstance(ACTIVITY_TAG + "big_picture").setUp(isUp);
				ImageCache.getInstance(ACTIVITY_TAG + "medium_picture").setUp(
						isUp);
				ImageCache.getInstance(ACTIVITY_TAG + "small_picture").setUp(
						isUp);

			}
		});

		mLastRecordItem = new LastRecordItem(GroupUsersActivity.this,
				new User());

		// Members load only when a group was passed in; the first load sends cursor 0 and shows a
		// progress dialog.
		if (bundle != null && bundle.containsKey(TAG_KEY_GROUP)) {
			mGroup = (Group) bundle.getSerializable(TAG_KEY_GROUP);
			new GroupUsersTask(mLastUserId, true).execute();
		}

		findViewById(R.id.back).setOnClickListener(this);

		mAdapter = new GroupUsersAdapter(GroupUsersActivity.this, mGroup,
				ACTIVITY_TAG);

		mSearchResultAdapter = new SearchGroupUserAdapter(this, ACTIVITY_TAG);
		mLastRecordItem = new LastRecordItem(this, new User());
		mListParent = findViewById(R.id.list_parent);
		searchResultFooter = LayoutInflater.from(this).inflate(
				R.layout.search_friend_header, null);

		findViewById(R.id.clear).setOnClickListener(this);
		mResultListView = (_AnoHotPullToRefreshListView) findViewById(R.id.resultlist);

		// search
		mTitleBar = findViewById(R.id.titlebar);
		mSearchBar = findViewById(R.id.searchBar);
		mBtnSearch = (ImageView) findViewById(R.id.search_btn);
		mBtnCancel = (Button) findViewById(R.id.cancel);

		mEditView = (EditText) findViewById(R.id.edit);

		mBtnSearch.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mEditView.addTextChangedListener(watcher);

		// On older Android releases addFooterView only works if it is called before setAdapter, so
		// the footer is attached once here and then removed, which lets the search code add it
		// again later to mark an empty result.
		mResultListView.addFooterView(searchResultFooter);
		mResultListView.setAdapter(mSearchResultAdapter);
		mResultListView.removeFooterView(searchResultFooter);

	}

	@Override
	protected void onResume() {
		// The ImageLoader is told which activity is current on resume, paused on pause and
		// cancelled in finish, all keyed by ACTIVITY_TAG.
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		super.onPause();
	}

	@Override
	public void finish() {
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		super.finish();
		// Plays the slide-out transition after finish so the screen leaves to the right.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Drops both the server search results and what the search adapter shows, so the next keyword
	 * starts from nothing.
	 */
	private void clearListData() {
		mUsers.clear();
		mSearchResultAdapter.clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Swaps the title bar for the search bar with a 150 ms slide-in, then focuses the edit
		// field and opens the soft keyboard.
		case R.id.search_btn: {
			mTitleBar.setVisibility(View.GONE);
			mSearchBar.setVisibility(View.VISIBLE);
			Animation mAnimation = AnimationUtils.loadAnimation(this,
					R.anim.right_in);
			mAnimation.setDuration(150);
			mSearchBar.startAnimation(mAnimation);
			mEditView.requestFocus();

			showKeyboard();
		}
			break;
		case R.id.cancel: {
			mSearchBar.setVisibility(View.VISIBLE);
			Animation mAnimation = AnimationUtils.loadAnimation(this,
					R.anim.right_out);
			mAnimation.setDuration(150);
			mAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				// The bars are swapped only after the slide-out ends, so the animation plays on a
				// visible search bar; emptying the text also fires the watcher's empty branch.
				@Override
				public void onAnimationEnd(Animation animation) {
					mTitleBar.setVisibility(View.VISIBLE);
					mSearchBar.setVisibility(View.GONE);

					mListParent.setVisibility(View.VISIBLE);
					mResultListView.setVisibility(View.GONE);
					
					clearListData();
					mEditView.setText("");
					hideKeyboard();
				}
			});
			mSearchBar.startAnimation(mAnimation);
		}
			break;
		// Setting the text to null leaves the field empty and fires the watcher with a zero-length
		// string, which also clears the loaded search results.
		case R.id.clear:

			mEditView.setText(null);
			mListParent.setVisibility(View.VISIBLE);
			mResultListView.setVisibility(View.GONE);
			hideKeyboard();
			break;
		}
	}

	private void searchUsers(String keyword) {
		SearchUsersTask task = new SearchUsersTask(keyword);
		task.execute();
	}

	private void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(mEditView.getWindowToken(),
				0);
	}

	private void showKeyboard() {
		inputMethodManager.showSoftInput(mEditView, 0);
	}

	/**
	 * Decides on each change whether to query the server or to filter locally. Empty text returns
	 * to the member list. A single character queries the server. Longer text filters mUsers
	 * locally when its first character matches the last keyword's first character; otherwise the
	 * whole text is sent to the server.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				if (s.length() == 0) {
					mListParent.setVisibility(View.VISIBLE);
					mResultListView.setVisibility(View.GONE);
					clearListData();
				} else if (s.length() == 1) {

					// Example: after searching "a", replacing the text with "b" resets session and
					// mLastUserid so that "b" is sent to the server.
					if (mKeyword != null) {
						if (!s.toString().startsWith(
								mKeyword.substring(0, 1))) {
							session = null;
							mLastUserid = 0;
						}
					}

					if (session == null) {
						mKeyword = s.toString();
						searchUsers(mKeyword);
					}
				} else if (s.length() > 1) {
					if (mKeyword == null
							|| s.toString().startsWith(mKeyword.substring(0, 1))) {
						// filter the loaded results locally by the first letter of each character
						List<User> users = mUsers;
						// Narrows the list once per typed character. Pass i keeps users whose
						// nickname is at least as long as the text and whose character at position
						// i gives the same upper-cased first letter. Example: typing "ab" keeps
						// the nickname "Abc" (A, then B) but drops "Ac". A Chinese character
						// matches by the first letter of its pinyin.
						for (int i = 0; i < s.length(); i++) {
							String keyString = s.toString().substring(i,
									i + 1);
							Name name = new Name(keyString);
							char key = Character.toUpperCase(name
									.getFistChar());
							List<User> tUsers = new ArrayList<User>();
							for (int m = 0; m < users.size(); m++) {
								User user = users.get(m);
								try{
								// Nicknames shorter than the text are skipped, which keeps
								// substring(i, i + 1) in range; any failure, such as a null
								// nickname, only drops that user.
								if (user.getNickname().length() >= s.length()) {
									name = new Name(user.getNickname()
											.substring(i, i + 1));
									if (Character.toUpperCase(name
											.getFistChar()) == key) {
										tUsers.add(user);
									}
								}
								}catch(Throwable e){
									e.printStackTrace();
								}
							}
							users = tUsers;
						}
						// The footer marks an empty result: it is removed when users remain and
						// added at most once when none do.
						if (mSearchResultAdapter != null) {
							if (users.size() > 0) {
								mResultListView
										.removeFooterView(searchResultFooter);
							} else {
								if (mResultListView.getFooterViewsCount() == 0)
									mResultListView
											.addFooterView(searchResultFooter);
							}
							mSearchResultAdapter.setUsers(users);
							mSearchResultAdapter.notifyDataSetChanged();
						}
					} else {
						session = null;
						mLastUserid = 0;
						mKeyword = s.toString();
						searchUsers(mKeyword);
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
	public void onRefresh(boolean isUp) {
		// A refresh that is not isUp starts over from cursor 0, which makes onPostExecute replace
		// the list; otherwise the page after mLastUserId is requested.
		if (!isUp) {
			mLastUserId = 0;
		}
		new GroupUsersTask(mLastUserId, false).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		User user = (User) mAdapter.getItem(position);
		User my = WuliApplication.getInstance().getCurrentUser();
		// A member who is neither the current user nor a friend opens one screen, with the user
		// stored under "friend"; the current user or a friend opens another screen, with the user
		// stored under "user".
		if (my.getId() != user.getId()
				&& !WuliApplication.getInstance().getCurrentUser()
						.isFriend(user.getId())) {
			Intent intent = WuliApplication.getInstance().switchActivity(26);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("friend", user);
			intent.putExtras(mBundle);
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(
					R.anim.right_in, R.anim.no_anim);
		} else {
			Intent intent = WuliApplication.getInstance().switchActivity(3);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("user", user);
			intent.putExtras(mBundle);
			WuliApplication.mActivateActivity.startActivity(intent);
			WuliApplication.mActivateActivity.overridePendingTransition(
					R.anim.right_in, R.anim.no_anim);
		}
	}

	/**
	 * Loads one page of group members after lastuserid and merges it into mAdapter; the progress
	 * dialog appears only when showProgress is set.
	 */
	public class GroupUsersTask extends AsyncTask<Void, Void, NetworkResult> {
		ProgressDialog mProgress;
		long lastuserid;
		boolean showProgress;

		public GroupUsersTask(long lastuserid, boolean showProgress) {
			this.lastuserid = lastuserid;
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			if (showProgress) {
				if (mProgress == null) {
					mProgress = new ProgressDialog(
							WuliApplication.mActivateActivity);

				}
				mProgress.show();
			}
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mListView.hideHeader();
			mListView.onRefreshComplete();
			// Code "0" is success; code "1" shows a fixed network-error alert, and any other code
			// shows the server's message.
			if ("0".equals(result.getCode())) {
				Hashtable<String, Object> hash = DataParser
						.parserGroupUsers((JSONObject) result.getData());
				boolean isFinal = false;
				// An isFinal value of 1 means there are no more pages: the list stops offering
				// more and the last-record footer is attached.
				if (hash.containsKey("isFinal")) {
					isFinal = ((Integer) hash.get("isFinal")) == 1 ? true
							: false;
				}
				if (hash.containsKey("last_user_id")) {
					mLastUserId = (Long) hash.get("last_user_id");
				}
				mListView.setHasMore(isFinal ? false : true);// 是否还有更多
				if (hash.containsKey("user_list")) {

					List<User> users = (List<User>) hash.get("user_list");
					// A page requested with cursor 0 replaces the list instead of appending to it.
					if (lastuserid == 0) {
						mAdapter.clear();
					}
					mAdapter.addUsers(users);
					// The adapter is attached on the first successful result.
					if (mListView.getAdapter() == null) {
						mListView.setAdapter(mAdapter);
					}
					if (isFinal) {
						mListView.setFooter(mLastRecordItem);
						mLastRecordItem.setSplitVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
				}
			} else {
				if ("1".equals(result.getCode())) {// 网络错误
					SysUtil.alert(WuliApplication.mActivateActivity,
							"网络网断了，和宝贝玩一会儿再来");
				} else {
					SysUtil.alert(WuliApplication.mActivateActivity,
							result.getMessage());
				}
			}
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().groupusers(userid,
					mGroup.getGroupId(), lastuserid, null);
		}
	}

	/**
	 * Searches the group for the keyword on the server. On success it shows the result list in
	 * place of the member list and copies the users into mUsers for later local filtering.
	 */
	private class SearchUsersTask extends AsyncTask<Void, Void, NetworkResult> {

		private String keyword;

		public SearchUsersTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().querygroupuser(userid,
					mGroup.getGroupId(), keyword, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			String text = mEditView.getText().toString();
			// A result for a keyword that is no longer current, or arriving after the text was
			// emptied, is dropped.
			if (!keyword.equals(mKeyword) || text.length() == 0) {
				return;
			}
			if ("0".equals(result.getCode())) {
				Hashtable<String, Object> hash = DataParser
						.parserSearchGroupUser((JSONObject) result.getData());
				if (hash.containsKey("list")) {
					List<User> users = (List<User>) hash.get("list");
					mUsers.clear();
					for (User user : users) {
						mUsers.add(user);
					}
					mListParent.setVisibility(View.GONE);
					mResultListView.setVisibility(View.VISIBLE);
					// Text typed since the query was sent is applied to the new results locally.
					if (!text.equals(keyword)) {
						watcher.onTextChanged(text, 0, 0, text.length());
						return;
					}
					// The footer is removed first so that it is added at most once, and only for
					// an empty result.
					mResultListView.removeFooterView(searchResultFooter);
					mSearchResultAdapter.setUsers(users);
					if (mUsers.size() > 0) {
					} else {
						mResultListView.addFooterView(searchResultFooter);
					}
					mSearchResultAdapter.notifyDataSetChanged();
					return;
				}
			} else {
				// On failure the empty-result footer is shown (at most once), together with the
				// server's message.
				if (mResultListView.getFooterViewsCount() == 0)
					mResultListView.addFooterView(searchResultFooter);
				SysUtil.alert(GroupUsersActivity.this, result.getMessage());
			}
		}

	}

	/**
	 * Orders users by nickname using the collator for Locale.CHINA.
	 */
	public class AlphabetComparator implements Comparator<User> {

		private RuleBasedCollator collator;

		public AlphabetComparator() {
			this.collator = (RuleBasedCollator) Collator
					.getInstance(Locale.CHINA);
		}

		@Override
		public int compare(User p1, User p2) {
			CollationKey c1 = this.collator.getCollationKey(p1.getNickname());
			CollationKey c2 = this.collator.getCollationKey(p2.getNickname());
			return this.collator.compare(c1.getSourceString(),
					c2.getSourceString());
		}
	}

	/**
	 * A string whose Char classifications are computed lazily and cached: charAt fills chars up to
	 * the requested index on first use.
	 */
	private static class Name {
		private int length;
		private String name;
		private Char[] chars;
		private int charCount;

		public Name(String name) {
			this.name = name;
			length = name == null ? 0 : name.length();
			chars = new Char[length];
			charCount = 0;
		}

		public char getFistChar() {
			Char ch = charAt(0);
			// Returns char 0 for an empty or null name, since charAt(0) then gives null.
			return ch == null ? ((char) 0) : ch.toChar();
		}

		public Char charAt(int index) {
			if (index < this.length) {
				while (index >= charCount) {
					char c = name.charAt(charCount);
					int type;
					Object value;
					// Characters above 255 are looked up in PinYinTool; a null or empty pinyin
					// makes the character TYPE_UNKNOWN.
					if (c < 0 || c > 255) {
						String str = PinYinTool
								.getPingyinStr(c);
						if (str == null || str.equals("")) {
							type = Char.TYPE_UNKNOWN;
							value = Character.valueOf(c);
						} else {
							type = Char.TYPE_CHINESE;
							value = str;
						}
					} else {
						type = Char.TYPE_ASCII;
						value = Character.valueOf(c);
					}
					Char ch = new Char(type, value);
					chars[charCount++] = ch;
				}
				return chars[index];
			} else {
				return null;
			}
		}

		/**
		 * Compares the shared prefix Char by Char, and then the shorter name sorts first; two
		 * empty names are equal.
		 */
		public static int compareTo(Name a, Name b) {
			if (a.length == 0 && b.length == 0) {
				return 0;
			}

			int iLength = a.length;
			if (iLength > b.length) {
				iLength = b.length;
			}
			for (int i = 0; i < iLength; i++) {
				Char a1 = a.charAt(i);
				Char b1 = b.charAt(i);
				int p = Char.compareTo(a1, b1);
				if (p != 0) {
					return p;
				}
			}
			return a.length - b.length;
		}

	}
}
