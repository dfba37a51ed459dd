/*
 * Runs the "find friends" page, which has two lists. One is a recommendation list, filled in the
 * background: first Sina Weibo friends from the server, then users matched against the device's
 * contacts. The other is a result list, fed by a server user search and by local filtering as the
 * user types. Work always starts with GetSinaFriendsTask in onCreate. Only if that call succeeds
 * does RefreshContactListTask run, and it reads the contacts through ReadContactTask the first
 * time. Each of these ends on the UI thread by appending items to mSearchFriendAdatper. On the
 * search side, the text watcher, searchUsers, SearchUsersTask and updateList share mUsers,
 * mKeyword, mLastUserid and session.
 */
package com.dorsarix.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.SearchFriendAdapter;
import com.dorsarix.adapter.UsersSearchResultAdapter;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageCache;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.sort.Char;
import com.dorsarix.util.MD5;
import com.dorsarix.util.PinYinTool;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.LastRecordItem;
import com.dorsarix.widget._AnoHotPullToRefreshListView;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Acts as click listener for the title and search bar buttons and as item listener for the
 * recommendation list. UsersSearchResultAdapter calls back into sendRequest when a friend request
 * is tapped in a result row.
 */
public class SearchFriendsPage extends WuliPage implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener, UsersSearchResultAdapter.SendRequestListener {
	/**
	 * Request code for the startActivityForResult call made when recommendation row 0 is tapped;
	 * setForResult matches on it.
	 */
	private static final int REQUEST_SINA = 10001;
	private InputMethodManager inputMethodManager;
	private final String TAG = "search_friend_page";
	_AnoHotPullToRefreshListView mResultListView;
	Button mBtnCancel;
	ImageView mBtnSearch, mBtnClear;
	View mTitleBar, mSearchBar, searchResultFooter;
	ListView mListView;
	View mListParent, noRecmdUserView;

	EditText mEditView;
	/**
	 * Holds the users returned by the most recent server search. It is rebuilt in updateList and
	 * emptied in clearListData, and it is the only source the watcher filters locally for inputs
	 * longer than one character.
	 */
	List<UserItem> mUsers;
	/**
	 * mKeyword is the text that triggered the last server search. Only its first character is
	 * compared with later input, to decide between reusing mUsers and searching again.
	 */
	String session, mKeyword;
	/**
	 * Id of the first user in the last search page. It is passed to the next search as lastuserid
	 * and reset to 0 whenever the search starts over.
	 */
	long mLastUserid;

	Vector<User> mWeiboFriends, mContactFriends;
	/**
	 * Device contacts read once by ReadContactTask; while it is non-null, later contact refreshes
	 * skip reading the address book.
	 */
	Vector<Contact> mContacts;
	UsersSearchResultAdapter mSearchResultAdapter;
	SearchFriendAdapter mSearchFriendAdatper;
	/**
	 * Footer row shown under the recommendation list; onItemClick ignores its position.
	 */
	LastRecordItem mLastRecordItem;

	@Override
	public void onCreate(WuliActivity activity, Bundle bundle, WuliPageGroup.PageGroupListener listener, WuliPage.PageRefreshListener refreshListener) {
		super.onCreate(activity, bundle, listener, refreshListener);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		PAGE_NAME = TAG;
		mDecorView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.search_friends_page, null);
		mLastRecordItem = new LastRecordItem(mActivity, new User());
		mListParent = (View) findViewById(R.id.list_parent);

		mWeiboFriends = new Vector<User>();
		mContactFriends = new Vector<User>();

		searchResultFooter = LayoutInflater.from(mActivity).inflate(R.layout.search_friend_header, null);
		noRecmdUserView = (View) findViewById(R.id.no_recmd_user);

		// items are matched by user id
		mUsers = new ArrayList<UserItem>() {
			// Matching is linear and returns the first hit. Null or any object that is not a
			// UserItem gives -1, so sendRequest only finds items whose id is already in the list.
			public int indexOf(Object object) {
				if (object == null) {
					return -1;
				}

				if (object instanceof UserItem) {
					for (int i = 0; i < this.size(); i++) {
						UserItem u = this.get(i);
						if (u.getUser().getId() == ((UserItem) object).getUser().getId()) {
							return i;
						}
					}
					return -1;
				} else {
					return -1;
				}
			}
		};

		findViewById(R.id.btn_menu).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setFooterDividersEnabled(false);
		mResultListView = (_AnoHotPullToRefreshListView) findViewById(R.id.resultlist);
		mTitleBar = (View) findViewById(R.id.titlebar);
		mSearchBar = (View) findViewById(R.id.searchBar);
		mBtnSearch = (ImageView) findViewById(R.id.search_btn);
		mBtnCancel = (Button) findViewById(R.id.cancel);
		mEditView = (EditText) findViewById(R.id.edit);
		mBtnSearch.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mEditView.addTextChangedListener(watcher);
		mListView.setOnItemClickListener(this);
		mResultListView.setOnItemClickListener(searchResultItemClickListener);
		mSearchResultAdapter = new UsersSearchResultAdapter(mActivity, this, PAGE_NAME);

		// On older Android versions, a ListView accepts footers added after setAdapter only if it
		// already had one when setAdapter ran. Adding and then removing the footer here lets later
		// addFooterView calls work.
		mResultListView.addFooterView(searchResultFooter);
		mResultListView.setAdapter(mSearchResultAdapter);
		mResultListView.removeFooterView(searchResultFooter);

		mSearchFriendAdatper = new SearchFriendAdapter(mActivity, this, PAGE_NAME);
		// Same add-then-remove step as for the result list, so mLastRecordItem can be attached
		// once recommendations arrive.
		mListView.addFooterView(mLastRecordItem);
		mListView.setAdapter(mSearchFriendAdatper);
		mListView.removeFooterView(mLastRecordItem);

		// Starts the recommendation chain; the contact-based recommendations are requested only
		// from this task's success branch.
		new GetSinaFriendsTask().execute();
	}

	/**
	 * Returning true consumes the back key and navigates the same way as the menu button.
	 */
	public boolean onBackPressed() {
		mListener.changePage(2, 1);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses image loading for this page right away. The adapters are hidden 500 ms later on a
		// Handler bound to the calling thread's looper.
		ImageLoader.getInstance().pause(PAGE_NAME);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mSearchFriendAdatper != null) {
					mSearchFriendAdatper.hide();
				}
				if (mSearchResultAdapter != null) {
					mSearchResultAdapter.hide();
				}
			}
		}, 500);
	}

	@Override
	public void activityOnPause() {
		// Routes the activity's pause through the page's own onPause so image loading is paused in
		// both cases.
		onPause();
		super.activityOnPause();
	}

	@Override
	public void onDestory() {
		super.onDestory();
		// Loading is cancelled at once. Clearing the adapters and the cache named PAGE_NAME +
		// "small_picture" waits 500 ms on a new Handler.
		ImageLoader.getInstance().cancel(PAGE_NAME);

		// 删除图片缓存
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mSearchFriendAdatper != null) {
					mSearchFriendAdatper.clear();
				}
				if (mSearchResultAdapter != null) {
					mSearchResultAdapter.clear();
				}
				ImageCache.getInstance(PAGE_NAME + "small_picture").clearAll();
			}
		}, 500);
	}

	public void onResume() {
		// Registers this page as the loader's current owner before the base resume runs.
		ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
		super.onResume();
	}

	@Override
	public void activityOnResume() {
		onResume();
		super.activityOnResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_menu:
				mListener.changePage(2, 1);
				 break;
			case R.id.search_btn:
				// Swaps the title bar for the search bar with a 150 ms slide-in, then focuses the
				// field so the soft keyboard has a target.
				mTitleBar.setVisibility(View.GONE);
				mSearchBar.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.right_in);
				animation.setDuration(150);
				mSearchBar.startAnimation(animation);
				mEditView.requestFocus();
				showKeyboard();
				break;
			case R.id.cancel:
				// The bar stays visible while the 150 ms slide-out plays; all resetting waits for
				// onAnimationEnd.
				mSearchBar.setVisibility(View.VISIBLE);
				Animation outAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.right_out);
				outAnimation.setDuration(150);
				outAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Restores the recommendation list and discards search state. Setting
						// empty text also fires the watcher's zero-length branch, which clears the
						// list data once more.
						mTitleBar.setVisibility(View.VISIBLE);
						mSearchBar.setVisibility(View.GONE);
						mListParent.setVisibility(View.VISIBLE);
						mResultListView.setVisibility(View.GONE);
						clearListData();
						mEditView.setText("");
						hideKeyboard();
					}
				});
				mSearchBar.startAnimation(outAnimation);
				break;
			case R.id.clear:
				// Null text leaves the field empty, so the watcher's zero-length branch resets the
				// search state as well.
				mEditView.setText(null);
				mListParent.setVisibility(View.VISIBLE);
				mResultListView.setVisibility(View.GONE);
				hideKeyboard();
			default:
				break;
		}
	}

	@Override
	public boolean setForResult(int requestCode, int resultCode, Intent data) {
		super.setForResult(requestCode, resultCode, data);
		// Only a successful return for REQUEST_SINA continues to the screen that position 0 opens
		// for already synced users. Returning false happens in every case.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_SINA) {
				Intent intent = (Intent) WuliApplication.getInstance().switchActivity(20);
				mActivity.startActivity(intent);
			}
		}
		return false;
	}

	private void searchUsers(String keyword) {
		// Asks the server for up to 100 matches, carrying the current paging state (mLastUserid
		// and session) into the task.
		long myid = WuliApplication.getInstance().getCurrentUser().getId();
		SearchUsersTask task = new SearchUsersTask(myid, mLastUserid, 100, session, keyword);
		task.execute();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		// Positions 0 to 2 are fixed entries that each open their own activity. Position 3 opens
		// nothing. Higher positions are recommended users.
		switch (position) {
			case 0:
				// Without sync on platform 1, the user is sent to the activity for REQUEST_SINA
				// and the method returns early. Once that comes back with RESULT_OK, setForResult
				// opens switchActivity(20).
				if (!WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(1)) {
					intent = (Intent) WuliApplication.getInstance().switchActivity(9);
					mActivity.startActivityForResult(intent, REQUEST_SINA);
					mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
					return;
				} else {
					intent = (Intent) WuliApplication.getInstance().switchActivity(20);
				}
				break;
			case 1:
				intent = (Intent) WuliApplication.getInstance().switchActivity(19);
				break;
			case 2:
				intent = (Intent) WuliApplication.getInstance().switchActivity(21);
				break;
			case 3:

				break;
			default:
				// A position equal to the adapter count is the mLastRecordItem footer row, so it
				// opens nothing.
				if ((position) == mSearchFriendAdatper.getCount()) {
					return;
				}
				User cUser = ((UserItem) mSearchFriendAdatper.getItem(position)).getUser();
				User my = WuliApplication.getInstance().getCurrentUser();

				// The user's own entry or a friend opens switchActivity(3) with the user under
				// "user". Anyone else opens switchActivity(26) with the user under "friend".
				if (my.getId() == cUser.getId() || WuliApplication.getInstance().getCurrentUser().isFriend(cUser.getId())) {
					intent = (Intent) WuliApplication.getInstance().switchActivity(3);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("user", cUser);
					intent.putExtras(mBundle);
				} else {
					intent = (Intent) WuliApplication.getInstance().switchActivity(26);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("friend", cUser);
					intent.putExtras(mBundle);
				}

				break;
		}

		if (intent != null) {
			mActivity.startActivity(intent);
			mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);// NOTE:在startActivity调用后对页面转场动画进行配置
		}
	}

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Any failure in the watcher is printed and swallowed, so a bad nickname or parse
				// never breaks typing.
				if (s.length() == 0) {
					mListParent.setVisibility(View.VISIBLE);
					mResultListView.setVisibility(View.GONE);

					clearListData();
				} else if (s.length() == 1) {
					// A first character that differs from the last keyword's first character
					// starts paging over. For example, if mKeyword is "li" and the new input is
					// "w", then session and mLastUserid reset.
					if (mKeyword != null && !s.toString().startsWith(mKeyword.substring(0, 1))) {
						session = null;
						mLastUserid = 0;
					}
					// A server search only runs while session is null. Otherwise the already
					// loaded mUsers is reused for later characters.
					if (session == null) {
						mKeyword = s.toString();
						searchUsers(mKeyword);
					}
				} else if (s.length() > 1) {
					// If the first character still matches the keyword, the input is narrowed
					// locally instead of searched again.
					if (mKeyword != null && s.toString().startsWith(mKeyword.substring(0, 1))) {
						// filter the loaded results locally, char by char
						List<UserItem> users = mUsers;
						// Each pass keeps only users whose nickname character at position i has
						// the same upper-cased first character as the typed character at i. For
						// Chinese characters, that is the first letter of the string PinYinTool
						// gives. For example, input "ab" keeps "Abc" ('A'=='A', then 'B'=='B') but
						// drops "Acd".
						for (int i = 0; i < s.length(); i++) {
							Name name1 = new Name(s.toString().substring(i, i + 1));
							char c = Character.toUpperCase(name1.getFistChar());

							List<UserItem> tUsers = new ArrayList<UserItem>();
							for (int m = 0; m < users.size(); m++) {
								User user = users.get(m).getUser();
								try {
									// A nickname shorter than the input can't match every position
									// and is skipped. This also keeps the substring below in
									// range.
									if (user.getNickname().length() < s.length()) {
										continue;
									}
									Name name2 = new Name(user.getNickname().substring(i, i + 1));
									if (Character.toUpperCase(name2.getFistChar()) == c) {
										UserItem cUser = new UserItem(user);
										cUser.setType(users.get(m).getType());
										tUsers.add(cUser);
									}
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}

							// The next pass narrows this pass's survivors. Each survivor is a new
							// UserItem that copies the type, so the items in mUsers are left
							// unchanged.
							users = tUsers;
						}

						if (mSearchResultAdapter != null) {
							// An empty match shows the search footer row with no dividers. A
							// non-empty one shows the list with 2-pixel dividers.
							if (users.size() > 0) {
								mResultListView.setDivider(getContxt().getResources().getDrawable(R.drawable.xian));
								mResultListView.setDividerHeight(2);
								mResultListView.removeFooterView(searchResultFooter);
							} else {
								mResultListView.setDivider(null);
								mResultListView.setDividerHeight(0);
								mResultListView.removeFooterView(searchResultFooter);
								mResultListView.addFooterView(searchResultFooter);
							}
							mSearchResultAdapter.setItems(users);
							mSearchResultAdapter.notifyDataSetChanged();
						}

					} else {
						// The first character changed, so the loaded results no longer apply and a
						// fresh server search starts from the whole new text.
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
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Resetting session and mLastUserid means the next one-character input triggers a new server
	 * search.
	 */
	private void clearListData() {
		mLastUserid = 0;
		session = null;

		mUsers.clear();
		mSearchResultAdapter.hide();
	}

	@Override
	public void sendRequest(UserItem item) {
		// Marks the matching loaded result as waiting, found by user id, before the request is
		// sent. The request goes out even when no item matches.
		int pos = mUsers.indexOf(item);
		if (pos != -1) {
			mUsers.get(pos).setType(UserItem.TYPE_WAITTING);
		}
		new FriendRequestTask(item.getUser().getId()).execute();
	}

	/**
	 * Wraps a display name and converts its characters to Char objects only as far as they are
	 * asked for.
	 */
	private static class Name {
		private String name;
		private int length;
		private Char[] chars;
		private int charCount;

		public Name(String name) {
			this.name = name;
			// A null name is treated as length 0, so charAt always returns null and getFistChar
			// returns '\0'.
			length = name == null ? 0 : name.length();
			chars = new Char[length];
			charCount = 0;
		}

		public char getFistChar() {
			// Returns '\0' for an empty name; otherwise the first character or the first pinyin
			// letter.
			Char c = charAt(0);
			return c != null ? c.toChar() : '\0';
		}

		// chars are converted lazily, non-Latin-1 chars to pinyin where possible
		public Char charAt(int index) {
			// Fills the cache up to the requested index and then serves later calls from it.
			// Indexes at or past the length return null.
			if (index < length) {
				while (index >= charCount) {
					char c = name.charAt(charCount);
					Object o;
					int type = 0;
					// Characters from '\0' to 'ÿ' (codes 0 to 255) stay as they are, typed ASCII.
					// Only characters above that range go to PinYinTool.
					if (c >= '\0' && c <= 'ÿ') {
						o = Character.valueOf(c);
					} else {
						String pinyin = PinYinTool.getPingyinStr(c);
						if (pinyin != null && !pinyin.equals("")) {
							o = pinyin;
							type = Char.TYPE_CHINESE;
						} else {
							o = c;
							type = Char.TYPE_UNKNOWN;
						}
					}
					Char nameChar = new Char(type, o);
					chars[charCount] = nameChar;
					charCount++;
				}
				return chars[index];
			}
			return null;
		}

		public static int compareTo(Name name1, Name name2) {
			// Names compare character by character with Char.compareTo. If one name is a prefix of
			// the other, the shorter one sorts first.
			if (name1.length == 0 && name2.length == 0) {
				return 0;
			}

			int temp;
			int minCount = name1.length;
			if (minCount > name2.length) minCount = name2.length;
			for (int i = 0; i < minCount; i++) {
				Char c1 = name1.charAt(i);
				Char c2 = name2.charAt(i);
				temp = Char.compareTo(c1, c2);
				if (temp != 0) {
					return temp;
				}
			}
			temp = name1.length - name2.length;
			return temp;
		}
	}

	private class Contact {
		Name name;
		String phone;
		String email;

		public Contact(Name name, String phone, String email) {
			this.name = name;
			this.phone = phone;
			this.email = email;
		}
	}

	private class SearchUsersTask extends AsyncTask<Void, Void, NetworkResult> {

		/**
		 * Copies of the search parameters taken at creation, so later changes to the page fields
		 * don't affect a running request.
		 */
		private long userid, lastuserid;
		private int length;
		private String session, keyword;

		public SearchUsersTask(long id, long lastid, int length, String session, String keyword) {
			userid = id;
			lastuserid = lastid;
			this.length = length;
			this.session = session;
			this.keyword = keyword;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().searchUser(userid, keyword, session, lastuserid, length, null);
		}

		protected void onPostExecute(NetworkResult result) {
			// Code "0" is success. Any other code empties the display and shows the server's
			// message.
			if ("0".equals(result.getCode())) {
				Object[] objs = DataParser.parserSearchUser(JSON.parseObject(result.getData().toString()));

				// the last element holds the session
				if (objs != null && objs.length > 0) {
					List<User> users = new ArrayList<User>();
					// The parsed array holds users followed by one trailing element; only the
					// elements before it are treated as users.
					for (int i = 0; i < objs.length - 1; i++) {
						users.add((User) objs[i]);
					}
					SearchFriendsPage.this.session = objs[objs.length - 1].toString();
					// The first returned user's id becomes the paging marker for the next call to
					// searchUsers.
					mLastUserid = users.get(0).getId();

					Message msg = new Message();
					msg.obj = users;
					updateList.sendMessage(msg);
				} else {
					// DataParser gives null when no user matches; the empty list shows the footer.
					Message msg = new Message();
					msg.obj = new ArrayList<User>();
					updateList.sendMessage(msg);
				}
			} else {
				// On failure, the divider-free footer row is shown, just as for an empty local
				// match.
				mResultListView.setDivider(null);
				mResultListView.setDividerHeight(0);

				mResultListView.removeFooterView(searchResultFooter);
				mResultListView.addFooterView(searchResultFooter);

				SysUtil.alert(mActivity, result.getMessage());
			}
		}

	}

	private void filterSearchFriends(List<User> users, List<User> friends, List<User> wuliUsers) {
		long myid = WuliApplication.getInstance().getCurrentUser().getId();
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			if (user.isFriend(myid)) {
				friends.add(user);
			} else if (!(user.getId() == myid)) {
				wuliUsers.add(user);
			}
		}
	}

	/**
	 * Runs on the UI thread with the users from SearchUsersTask and replaces the result list
	 * contents.
	 */
	private Handler updateList = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			List<User> users = (List<User>) msg.obj;

			mListParent.setVisibility(View.GONE);
			mResultListView.setVisibility(View.VISIBLE);

			long myid = WuliApplication.getInstance().getCurrentUser().getId();
			// Each user becomes TYPE_MY_FRIEND if user.isFriend(myid) holds for the current user's
			// id; otherwise it becomes TYPE_WULI_USER.
			mUsers.clear();
			mSearchResultAdapter.hide();
			for (int i = 0; i < users.size(); i++) {
				User user = users.get(i);
				UserItem item = new UserItem(user);
				if (user.isFriend(myid)) {
					// 已经是好友
					item.setType(UserItem.TYPE_MY_FRIEND);
				} else {
					item.setType(UserItem.TYPE_WULI_USER);
				}
				mUsers.add(item);
			} // end for
			// The footer is removed first, so the empty branch adds it exactly once.
			mResultListView.removeFooterView(searchResultFooter);
			if (mUsers.size() > 0) {
				mResultListView.setDivider(getContxt().getResources().getDrawable(R.drawable.xian));
				mResultListView.setDividerHeight(2);
			} else {
				mResultListView.setDivider(null);
				mResultListView.setDividerHeight(0);

				mResultListView.addFooterView(searchResultFooter);
			}
			mSearchResultAdapter.setItems(mUsers);

			mSearchResultAdapter.notifyDataSetChanged();
		}

	};

	private void hideKeyboard() {
		// Any view's window token works here; the edit field's token is used for both hiding and
		// showing.
		inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.edit).getWindowToken(), 0);
	}

	private void showKeyboard() {
		inputMethodManager.showSoftInput(findViewById(R.id.edit), 0);
	}

	/**
	 * Handles taps on the result list and opens profiles with the same self/friend rule as the
	 * recommendation list. Errors are printed rather than thrown.
	 */
	private AdapterView.OnItemClickListener searchResultItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				User cUser = ((UserItem) mSearchResultAdapter.getItem(position)).getUser();
				User my = WuliApplication.getInstance().getCurrentUser();

				Intent intent=null;
				if (my.getId() == cUser.getId() || WuliApplication.getInstance().getCurrentUser().isFriend(cUser.getId())) {
					intent = (Intent) WuliApplication.getInstance().switchActivity(3);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("user", cUser);
					intent.putExtras(mBundle);
				} else {
					intent = (Intent) WuliApplication.getInstance().switchActivity(26);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("friend", cUser);
					intent.putExtras(mBundle);
				}
				if(intent!=null){
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);// NOTE:在startActivity调用后对页面转场动画进行配置
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	private class FriendRequestTask extends AsyncTask<Void, Void, NetworkResult> {
		long mFriendid;

		public FriendRequestTask(long friendid) {
			mFriendid = friendid;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long myid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().addFriend(myid, mFriendid, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			// Success always shows a confirmation toast. Failures are reported only while the page
			// is showing, with code "1" given a fixed network message.
			if ("0".equals(result.getCode())) {
				SysUtil.alert(mActivity, "好友请求发出去啦");
			} else {
				if (showing) {
					if ("1".equals(result.getCode())) {
						SysUtil.alert(mActivity, "网断了，和宝贝玩一会儿再来");
					} else {
						SysUtil.alert(mActivity, result.getMessage() != null ? result.getMessage() : "");
					}
				}
			}
		}
	}

	/**
	 * Wraps a User with display state for the adapters.
	 */
	public class UserItem {
		public static final int TYPE_MY_FRIEND = 0;
		public static final int TYPE_WULI_USER = 1;
		public static final int TYPE_CONTACT_USER = 2;
		public static final int TYPE_WAITTING = 3;

		public static final int WULI_USER_SUBTYPE_SINA = 1;
		public static final int WULI_USER_SUBTYPE_CONTACT = 2;

		/**
		 * These fields start at 0, so an item whose type was never set reads as TYPE_MY_FRIEND. An
		 * item whose subtype was never set matches neither subtype constant.
		 */
		int mType;
		int mSubType;
		User mUser;

		public UserItem(User user) {
			mUser = user;
		}

		public User getUser() {
			return mUser;
		}

		public void setType(int type) {
			this.mType = type;
		}

		public int getType() {
			return mType;
		}

		public void setSubType(int subType) {
			this.mSubType = subType;
		}

		public int getSubType() {
			return mSubType;
		}
	}

	/**
	 * First step of the recommendation chain, started from onCreate.
	 */
	private class GetSinaFriendsTask extends AsyncTask<Void, Void, NetworkResult> {

		public GetSinaFriendsTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().getsinafriend(userid, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			if ("0".equals(result.getCode())) {
				// The parsed table is keyed by name, and only "sinaUsers" is read; mWeiboFriends
				// is replaced by the parsed vector.
				Hashtable<String, Object> hash = DataParser.parserSinaFriends(JSON.parseObject(result.getData().toString()));
				if (hash.containsKey("sinaUsers")) {
					mWeiboFriends = (Vector<User>) hash.get("sinaUsers");
					List<UserItem> items = new ArrayList<UserItem>();
					for (int i = 0; i < mWeiboFriends.size(); i++) {
						UserItem item = new UserItem(mWeiboFriends.elementAt(i));
						item.setType(UserItem.TYPE_WULI_USER);
						item.setSubType(UserItem.WULI_USER_SUBTYPE_SINA);
						items.add(item);
					}
					// Each Sina friend becomes a TYPE_WULI_USER item with subtype SINA, appended
					// after the adapter's existing rows.
					mSearchFriendAdatper.addItems(items);

					// Removing first keeps the footer from being attached twice when more items
					// arrive later.
					mListView.removeFooterView(mLastRecordItem);
					mListView.addFooterView(mLastRecordItem);
					mLastRecordItem.setSplitVisibility(View.VISIBLE);
					mSearchFriendAdatper.notifyDataSetChanged();
				}

				// Contact recommendations are requested only after this call succeeds, whether or
				// not "sinaUsers" was present.
				new RefreshContactListTask().execute();

			} else {
				// On failure, the empty-recommendation view is updated and the contact step never
				// runs.
				SearchFriendsPage.this.showNoRecmdFriendFooter();
				SysUtil.alert(mActivity, result.getMessage());
			}
		}

	}

	/**
	 * Reads every device contact with the last mobile-type phone number and the last email found
	 * for it. Either can stay null.
	 */
	private Vector<Contact> _getContacts() {
		Vector<Contact> result = new Vector<Contact>();
		Cursor cursor = mActivity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			try {
				String phone = null, email = null;
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// 获取电话
				String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				// The phone query runs only for contacts the provider flags as having a number,
				// and it is limited to mobile numbers.
				if (Integer.parseInt(hasPhone) > 0) {
					Cursor phones = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
														ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId + " AND " +
														ContactsContract.CommonDataKinds.Phone.TYPE + "=" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null);
					while (phones.moveToNext()) {
						phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					}
					phones.close();
				}

				// 获取Email
				Cursor emails = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
														ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
				while (emails.moveToNext()) {
					email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				}
				emails.close();
				result.add(new Contact(new Name(name), phone, email));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		cursor.close();
		return result;
	}

	private Vector<Contact> getContacts() {
		Vector<Contact> result = new Vector<Contact>();

		String[] projection = new String[] {
											ContactsContract.Contacts.DISPLAY_NAME,
											ContactsContract.CommonDataKinds.Email.DATA, };
		Cursor cursor = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, // Which columns to return.
															null, // Which rows to return (all rows).
															null, // Selection arguments (none).
															null);
		int i;
		for (i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			String name = cursor.getString(nameFieldColumnIndex);

			int phoneColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			String email = cursor.getString(phoneColumnIndex);

			Contact c = new Contact(new Name(name), null, email);
			if (!result.contains(c)) {
				result.add(c);
			}
		}
		cursor.close();

		String[] projection1 = new String[] {
											ContactsContract.Contacts.DISPLAY_NAME,
											ContactsContract.CommonDataKinds.Phone.DATA, };
		cursor = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection1, // Which columns to return.
															null, // Which rows to return (all rows).
															null, // Selection arguments (none).
															null);

		for (i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			String name = cursor.getString(nameFieldColumnIndex);

			int phoneColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
			String phone = cursor.getString(phoneColumnIndex);

			Contact c = new Contact(new Name(name), phone, null);
			if (!result.contains(c)) {
				result.add(c);
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Reads device contacts off the UI thread and then hands over the server rows it was built
	 * with, so the matching runs with mContacts filled.
	 */
	private class ReadContactTask extends AsyncTask<Void, Void, Vector> {
		private Object[][] objs;

		private ReadContactTask(Object[][] objs) {
			this.objs = objs;
		}

		@Override
		protected Vector doInBackground(Void... params) {
			// Any failure while reading leaves the result null.
			Vector vector = null;
			try {
				vector = _getContacts();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return vector;
		}

		@Override
		protected void onPostExecute(Vector result) {
			// A null result ends the chain here, so no contact recommendations are added and
			// mContacts stays null for the next refresh.
			if (result == null) {
				showNoRecmdFriendFooter();
				return;
			}
			mContacts = (Vector<Contact>) result;
			List<Object[]> users = new ArrayList<Object[]>();
			for (int i = 0; i < objs.length; i++) {
				users.add(objs[i]);
			}
			Message msg = new Message();
			msg.obj = users;
			updateContactList.sendMessage(msg);
		}
	}

	/**
	 * Matches the server rows against mContacts and appends only the matched users who are not
	 * friends, sorted by nickname, with subtype CONTACT.
	 */
	private Handler updateContactList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<Object[]> allUsers = (List<Object[]>) msg.obj;
			List<User> friends = new ArrayList<User>();
			List<User> wuliUsers = new ArrayList<User>();
			List<User> others = new ArrayList<User>();
			// filterContactFriends removes matched rows from allUsers, which is the list carried
			// in the message.
			filterContactFriends(allUsers, friends, wuliUsers, others, mContacts);

			AlphabetComparator cfc = new AlphabetComparator();
			Collections.sort(wuliUsers, cfc);

			List<UserItem> items = new ArrayList<UserItem>();
			for (int i = 0; i < wuliUsers.size(); i++) {
				UserItem cUser = new UserItem(wuliUsers.get(i));
				cUser.setType(UserItem.TYPE_WULI_USER);
				cUser.setSubType(UserItem.WULI_USER_SUBTYPE_CONTACT);
				items.add(cUser);
			}
			mSearchFriendAdatper.addItems(items);

			// The footer is re-attached below the new rows, and the empty view is then
			// re-evaluated with the new adapter count.
			mListView.removeFooterView(mLastRecordItem);
			mListView.addFooterView(mLastRecordItem);
			mLastRecordItem.setSplitVisibility(View.VISIBLE);
			showNoRecmdFriendFooter();
			mSearchFriendAdatper.notifyDataSetChanged();
		}
	};

	// matches contacts against server ids built from hashed phone ("P") or e-mail ("E")
	private void filterContactFriends(List<Object[]> allUsers, List<User> friends, List<User> wuliUsers, List<User> others, Vector<Contact> contacts) {
		// For each contact, scans the remaining server rows, each a [User, id string] pair, and
		// stops at the first match.
		long myid = WuliApplication.getInstance().getCurrentUser().getId();
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = contacts.elementAt(i);
			boolean flag = false;
			for (int j = 0; j < allUsers.size(); j++) {
				Object[] objs = allUsers.get(j);
				User user = (User) objs[0];
				String sid = objs[1].toString();
				String cphone = "", cemail = "";
				// Phone and email are lower-cased before hashing, and the comparison ignores case,
				// so hex case from either side doesn't matter.
				if (contact.phone != null) {
					cphone = "P" + MD5.Md5(contact.phone.toLowerCase());
				}
				if (contact.email != null) {
					cemail = "E" + MD5.Md5(contact.email.toLowerCase());
				}

				if (cphone.equalsIgnoreCase(sid) || cemail.equalsIgnoreCase(sid)) {
					if (user.isFriend(myid)) {
						friends.add(user);
					} else if (!(user.getId() == myid)) {
						user.setContactName(contact.name.name);
						wuliUsers.add(user);
					}
					flag = true;
					// A matched server row is removed, so each server user can match at most one
					// contact.
					allUsers.remove(j);
					break;
				}
			}

			if (!flag) {
				User cUser = new User();
				// Unmatched contacts get placeholder ids from the current size of others: 0 for
				// the first, then -1, -2 and so on.
				cUser.setId(others.size() * -1);
				cUser.setNickname(contact.name.name);
				cUser.setEmail(contact.email);
				cUser.setMobile(contact.phone);
				others.add(cUser);
			}
		}
	}

	/**
	 * Fetches the server's contact-match data for the current user and decides whether the device
	 * contacts must be read first.
	 */
	private class RefreshContactListTask extends AsyncTask<Void, Void, NetworkResult> {

		public RefreshContactListTask() {
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().contactinfo(userid, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			// The result is dropped entirely when the page isn't showing, including the error
			// alerts below.
			if (!showing) return;

			if ("0".equals(result.getCode())) {
				Object[][] objs = DataParser.parserContactInfo((JSONObject) result.getData());
				if (objs != null) {
					// Once contacts are cached, matching runs directly. Otherwise ReadContactTask
					// loads them and then posts the same message.
					if (mContacts != null) {
						List<Object[]> users = new ArrayList<Object[]>();
						for (int i = 0; i < objs.length; i++) {
							users.add(objs[i]);
						}
						Message msg = new Message();
						msg.obj = users;
						updateContactList.sendMessage(msg);
					} else {
						try {
							ReadContactTask task = new ReadContactTask(objs);
							task.execute();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				} else {
					// 列表无数据
					showNoRecmdFriendFooter();
				}
			} else {
				// Any failure updates the empty-recommendation view; code "1" gets a fixed network
				// message, other codes the server text.
				showNoRecmdFriendFooter();
				if ("1".equals(result.getCode())) {
					SysUtil.alert(mActivity, "网断了，和宝贝玩一会儿再来");
				} else {
					SysUtil.alert(mActivity, result.getMessage() != null ? result.getMessage() : "");
				}
			}

		}
	}

	/**
	 * Orders users by nickname with the collator for Locale.CHINA.
	 */
	public class AlphabetComparator implements Comparator<User> {
		private RuleBasedCollator collator;

		public AlphabetComparator() {
			collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
		}

		@Override
		public int compare(User p1, User p2) {
			CollationKey c1 = collator.getCollationKey(p1.getNickname());

			CollationKey c2 = collator.getCollationKey(p2.getNickname());

			return collator.compare(c1.getSourceString(), c2.getSourceString());

		}
	}

	/**
	 * The "no recommended users" view shows while the recommendation adapter has 4 or fewer rows.
	 * For example, a count of 4 shows it and a count of 5 hides it.
	 */
	private void showNoRecmdFriendFooter() {
		if(mSearchFriendAdatper.getCount()>4){
			noRecmdUserView.setVisibility(View.GONE);
		}else{
			noRecmdUserView.setVisibility(View.VISIBLE);
		}
	}
}
