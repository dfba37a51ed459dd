/*
 * Shows the side menu: a header with the current user's portrait and nickname, and a list of five
 * entries with "新" badges driven by RefreshMessage. onCreate builds the views once, onStart and
 * loadMenuList fill the list and attach a fresh MenuAdapter, and onResume either rebuilds
 * everything when the current user has changed or only refreshes the badges. A tap or back press
 * goes through mListener, which swaps in the page for that entry; mCurSelectedIndex remembers the
 * last list position so that tapping the same entry again calls only changePage.
 */
package com.dorsarix.page;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.adapter.MenuAdapter;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.milestone.MilestoneManager;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MenuPage extends WuliPage implements AdapterView.OnItemClickListener {

	private static final String TAG = "menu_page";
	
	private ListView mListView;
	private TextView mNickNameView;
	private AsyncImageView mPortrait;
	
	private MenuAdapter mAdapter;
	
	private List<Hashtable<String, Object>> mMenuItems;
	
	private User mUser;
	
	/**
	 * A ListView position, so 0 is the header view and 1 to 5 are the menu entries.
	 */
	private int mCurSelectedIndex;
	
	@Override
	public void onCreate(WuliActivity activity, Bundle savedInstanceState, WuliPageGroup.PageGroupListener listener, WuliPage.PageRefreshListener refreshListener) {
		super.onCreate(activity, savedInstanceState, listener, refreshListener);
		PAGE_NAME = TAG;
		mDecorView = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.menu_page, null);
		mUser = WuliApplication.getInstance().getCurrentUser();
		mListView = (ListView)mDecorView.findViewById(R.id.menuitems);
		View header = LayoutInflater.from(activity).inflate(R.layout.menu_header, null);
		Display display = ((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mPortrait = (AsyncImageView)header.findViewById(R.id.portrait);
		ViewGroup.LayoutParams params = mPortrait.getLayoutParams();
		// Sizes the portrait as a square a quarter of the screen wide; on a 1080 px wide display
		// that is 270 by 270, and the processor below gets (270 - 20) / 2 = 125.
		params.width = display.getWidth() / 4;
		params.height = params.width;
		mPortrait.setLayoutParams(params);
		mPortrait.setImageProcessor(ImageProcessorFactory.getSuperPortraitProcessor((params.width - 20) /2));
        mPortrait.setActivity(PAGE_NAME);
        ImageOptions options = new ImageOptions();
        options.setWidth(params.width);
        options.setHeight(params.height);
        options.setShape("circle");
        mPortrait.setImageOptions(options);
        mPortrait.setImageCacheLabel(PAGE_NAME + "medium_picture");
        
		mNickNameView = (TextView)header.findViewById(R.id.username);
		
		if (mUser != null) {
		    String txtstr = String.format(TEXT_FORMAT,
	                mUser.getNickname());
	        Spanned spt = Html.fromHtml(txtstr);
	        mNickNameView.setText(spt);
		}
        
        if (mUser != null) {
        	mPortrait.setUrl(mUser.getProfileImageUrl());
        }
        // The header is added before any adapter is set, and it shifts every entry's click
        // position up by one.
        mListView.addHeaderView(header);
		mCurSelectedIndex = 0; // set default selected item
	}

	@Override
	public void onStart() {
		// A fresh list on every start; loadMenuList appends to it and does not clear it.
		mMenuItems = new ArrayList<Hashtable<String, Object>>();
        mMenuItems.clear();
        mPortrait.show();
        // With no user, no adapter is created here.
        if (mUser != null) {
        	loadMenuList();
        }
	}

	@Override
	public boolean onBackPressed() {
		// From the header position this only calls changePage; from any other position it also
		// replaces with index 0 and no intent, and resets the selection to the header.
		if(mCurSelectedIndex == 0) {
			mListener.changePage(1, 2);
		}else {
			mListener.replace(0, 1, 2, null);
			mCurSelectedIndex = 0;
		}
		return true;
	}

	@Override
	public void activityOnPause() {
		onPause();
		super.activityOnPause();
	}

	@Override
	public void activityOnResume() {
		onResume();
		super.activityOnResume();
	}

	@Override
	public void onResume() {
		// Comparison uses User.equals against the application's current user; on a change the list
		// is cleared before loadMenuList, because loadMenuList appends and would otherwise
		// duplicate all five entries.
		if (mUser == null || !mUser.equals(WuliApplication.getInstance().getCurrentUser())) {
			mUser = WuliApplication.getInstance().getCurrentUser();
			mMenuItems.clear();
			mPortrait.hide();
			if (mUser != null) {
				mPortrait.setUrl(mUser.getProfileImageUrl());
				String txtstr = String.format(TEXT_FORMAT, mUser.getNickname());
		        Spanned spt = Html.fromHtml(txtstr);
		        mNickNameView.setText(spt);
		        mPortrait.show();
				loadMenuList();
			}
		} else { // only update message
			updateMessage();
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	/**
	 * Each entry is a Hashtable with an "icon" drawable, a "label" and a "type"; the first two may
	 * also get a "state" badge. updateMessage relies on the first two entries staying in this
	 * order. This method builds a new MenuAdapter on every call.
	 */
	private void loadMenuList() {
		RefreshMessage message = RefreshMessage.getInstance();
		Hashtable<String, Object> item;
		
		item = new Hashtable<String, Object>();
		item.put("icon", R.drawable.menu_konwledge);
		item.put("label", "知识");
		item.put("type", 0);
		if(message.hasImportantMessages()) {
			item.put("state", "新");
		}
		mMenuItems.add(item);

		item = new Hashtable<String, Object>();
		item.put("icon", R.drawable.menu_activity);
		item.put("label", "唔哩精选");
		item.put("type", 0);
		if(message.hasAppMessage(1)) {
			item.put("state", "新");
		}
		mMenuItems.add(item);
		
		item = new Hashtable<String, Object>();
		item.put("icon", R.drawable.menu_nearby);
		item.put("label", "附近好友");
		item.put("type", 1);
		mMenuItems.add(item);
		
		item = new Hashtable<String, Object>();
		item.put("icon", R.drawable.menu_friend);
		item.put("label", "寻找好友");
		item.put("type", 1);
		mMenuItems.add(item);
		
		item = new Hashtable<String, Object>();
		item.put("icon", R.drawable.menu_setup);
		item.put("label", "设置");
		item.put("type", 1);
		mMenuItems.add(item);
		
		mListView.setOnItemClickListener(this);
		mAdapter = new MenuAdapter(mActivity, mMenuItems);
		mAdapter.setSelectedIndex(mCurSelectedIndex);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the already-selected position only calls changePage and does not replace the
		// page again.
		if(position == mCurSelectedIndex) {
			mListener.changePage(1, 2);
			return;
		}
		mCurSelectedIndex = position;
		PageIntent pageIntent;
		// Positions are one ahead of mMenuItems indices because of the header, so position 1 is
		// entry 0, whose badge comes from hasImportantMessages.
		switch (position) {
			case 0:
				mListener.replace(0, 1, 2, null);
				break;
			case 1:
				// Opening this entry clears the important messages after starting
				// MilestoneManager's asyncUpdate(true), so the next updateMessage drops its badge.
				if(RefreshMessage.getInstance().hasImportantMessages()) {
					MilestoneManager.getInstance().asyncUpdate(true);
					RefreshMessage.getInstance().removeImportantMessages();
				}
				pageIntent = new PageIntent(2, FootprintPage.class, null);
				mListener.replace(1, 1, 2, pageIntent);
				break;
			case 2:
				pageIntent = new PageIntent(2, AnohotPage.class, null);
				mListener.replace(2, 1, 2, pageIntent);
				break;
			case 3:
				pageIntent = new PageIntent(2, NearbyPage.class, null);
				mListener.replace(3, 1, 2, pageIntent);
				break;
			case 4:
				pageIntent = new PageIntent(2, SearchFriendsPage.class, null);
				mListener.replace(4, 1, 2, pageIntent);
				break;
			case 5:
				pageIntent = new PageIntent(2, SettingPage.class, null);
				mListener.replace(5, 1, 2, pageIntent);
				break;
			default:
				break;
		}
	}
	
	@Override
	public synchronized void updateMessage() {
		// Removes and then re-adds the "state" badge on entries 0 and 1 from RefreshMessage. It
		// does not notify the adapter; onResume calls notifyDataSetChanged after this.
		if(mMenuItems.size() > 0) {
			RefreshMessage message = RefreshMessage.getInstance();
			Hashtable<String, Object> item = mMenuItems.get(0);
			if(item.containsKey("state")) {
				item.remove("state");
			}
			if(message.hasImportantMessages()) {
				item.put("state", "新");
			}
			item = mMenuItems.get(1);
			if(item.containsKey("state")) {
				item.remove("state");
			}
			if(message.hasAppMessage(1)) {
				item.put("state", "新");
			}
		}
	}
	
	/**
	 * The nickname is inserted at %s in white, followed by a grey bold suffix; the result is
	 * rendered with Html.fromHtml.
	 */
	private final String TEXT_FORMAT = "<font color='#FFFFFF'>%s</font><font color='#999999'><b>\t的首页</b></font>";
}
