/*
 * Hosts the main screen as a slide view whose pages are managed by WuliPageGroup, with a menu page
 * on the left layer and a tab page in the center. Other pages are put into a slot by replace.
 * Lifecycle, focus and result events go to the group's current page, and the RefreshMessage poller
 * runs only while this screen is resumed. onCreate sizes the image caches, builds the first layer,
 * closes leftover login-flow screens, sends a startup call on a background thread and loads areas
 * if none are cached. Leaving the screen kills the process unless a download is running, in which
 * case the app goes to the home screen instead.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.Areas;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.page.MenuPage;
import com.dorsarix.page.NearbyPage;
import com.dorsarix.page.PageIntent;
import com.dorsarix.page.TabPage;
import com.dorsarix.page.WuliPage;
import com.dorsarix.page.WuliPageGroup;
import com.dorsarix.task.GetAreasTask;
import com.dorsarix.widget.WuliSlideViewGroup;

public class HomeActivity extends WuliActivity implements View.OnClickListener {
	private WuliSlideViewGroup mSlideViewGroup;
	/**
	 * Page types used by replace to choose which page goes into a slot.
	 */
	public static final int PAGE_TYPE_MAIN = 0;
	public static final int PAGE_TYPE_KNOWLEDGE = 1;
	public static final int PAGE_TYPE_ANOHOT = 2;
	public static final int PAGE_TYPE_NEARBY = 3;
	public static final int PAGE_TYPE_SEARCHFRIEND = 4;
	public static final int PAGE_TYPE_SETUP = 5;
	private TabPage mTabPage;
	private MenuPage mMenuPage;
	private NearbyPage mNearbyPage;
	
	private WuliPageGroup pageGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);
		// The small-picture cache is sized four times larger than the medium one.
		AnohotImageCache.getInstance("small_picture").setSize(200);
		AnohotImageCache.getInstance("medium_picture").setSize(50);
		mSlideViewGroup = (WuliSlideViewGroup) findViewById(R.id.slide);
		pageGroup = new WuliPageGroup(this, mSlideViewGroup);
		// Page IDs 1 (menu) and 2 (tab) are the same keys getPage uses just below.
		PageIntent mMenuIntent = new PageIntent(1, MenuPage.class, null);
		PageIntent mMainIntent = new PageIntent(2, TabPage.class, null);
		// The last two arguments are defaultscreen and showPageIndex, both 1.
		pageGroup.createLayer(this, mMenuIntent, mMainIntent, null, this, null, 1, 1);
		mTabPage = (TabPage) pageGroup.getPage(2);
		mMenuPage = (MenuPage) pageGroup.getPage(1);
		// The tab page gets refresh notifications; changePage and replace clear the listener and set
		// it again when the tab page comes back to the centre.
		RefreshMessage.getInstance().setListener(mTabPage);
		CheckNewInfoService.stopCheckService(this);
		CheckNewInfoService.startCheckService(this);
		WuliApplication.getInstance().startVersionUpdate();
		// Leftover static instances are finished and nulled so they are not finished twice.
		if(AnohotRecordActivity.instance != null) {
			AnohotRecordActivity.instance.finish();
			AnohotRecordActivity.instance = null;
		}
		if(LoginTypeActivity.instance != null) {
			LoginTypeActivity.instance.finish();
			LoginTypeActivity.instance = null;
		}
		// The startup call runs on a plain thread, and failures there are only printed.
		new Thread() {
			public void run() {
				try {
					WuliNetwork.getInstance().startup(WuliApplication.getInstance().getCurrentUser().getId(), null);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			};
		}.start();
		
		Areas area = WuliApplication.getInstance().getAreas();
		if(area == null){
			new GetAreasTask(null).execute();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// First, so that the current page, not this screen, stays the image and media loaders'
		// current activity.
		super.onResume();
		// isShareToWeixin is reset on every resume, so the next pause pauses the page unless a
		// share sets the flag again.
		isShareToWeixin = false;
		setCurrentPage(1);
		// A page that was paused together with the activity gets activityOnResume; any other page
		// gets its normal onResume.
		if(pageGroup.getCurrentPage().activityIsPaused()){
			pageGroup.getCurrentPage().activityOnResume();
		}else{
			pageGroup.getCurrentPage().onResume();
		}
		RefreshMessage.getInstance().start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		RefreshMessage.getInstance().stop();
		// While sharing, the current page is left running.
		if(!isShareToWeixin){
			pageGroup.getCurrentPage().activityOnPause();
		}
	}

	@Override
	public void finish() {
		// super.finish is never called; the whole process ends instead, so this exits the app.
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			pageGroup.getCurrentPage().onWindowFocusChanged(hasFocus);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The page group handles back first, and the app is left only when the group does not
		// handle it.
		if(!pageGroup.onBackPressed()){
			// A running download keeps the process alive by sending the user to the home screen;
			// if that launch throws, the process is killed after all.
			boolean killprocerss = !WuliApplication.getInstance().isDownloading();
			if (killprocerss) {
				finish();
			}else{
				try {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				} catch (Throwable e) {
					finish();
					e.printStackTrace();
				}
			}
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		pageGroup.getCurrentPage().setForResult(requestCode, resultCode, data);	
	}


	@Override
	public void onClick(View v) {
	}

	@Override
	public void popLayer(int cur) {
		pageGroup.pop(cur);
	}

	@Override
	public void popToTop(int cur) {
		pageGroup.popToTop(cur);
	}

	@Override
	public void setCurrentPage(int cur) {
		pageGroup.setCurrentPage(cur);
	}

	@Override
	public WuliPage createPage(PageIntent intent,
			WuliPage.PageRefreshListener pageRefreshListener) {
		return pageGroup.createPage(this, intent, this, pageRefreshListener);
	}

	@Override
	public void createLayer(PageIntent left, PageIntent center,
			PageIntent right, WuliPage.PageRefreshListener pageRefreshListener,
			int defaultscreen, int showPageIndex) {
		pageGroup.createLayer(this, left, center, right, this, pageRefreshListener, defaultscreen, showPageIndex);	
	}

	@Override
	public void changePage(int cur, int to) {
		// Refresh notifications stop before any page switch, and go on once the tab page is back.
		RefreshMessage.getInstance().setListener(null);
		switch (to) {
		case 1:
			pageGroup.switchToLeftPage();
			break;
		case 2:
			RefreshMessage.getInstance().setListener(mTabPage);
			// Moving to the center from page 1 passes 0, and from any other page passes 1.
			if(cur==1){
				pageGroup.switchToCenterPage(0);
			}else{
				pageGroup.switchToCenterPage(1);
			}
			break;
		case 3:
			pageGroup.switchToRightPage();
			break;

		default:
			break;
		}
	}

	@Override
	public void replace(int type, int cur, int to, PageIntent intent) {
		WuliPage page = null;
		// The page currently in slot `to` is captured before it is replaced.
		WuliPage prePage = pageGroup.getPage(to);
		WuliPage.PageRefreshListener pageRefreshListener = null;
		RefreshMessage.getInstance().setListener(null);
		switch (type) {
		case PAGE_TYPE_MAIN:
			page = mTabPage;
			RefreshMessage.getInstance().setListener(mTabPage);
			break;
		case PAGE_TYPE_KNOWLEDGE:
			page = pageGroup.createPage(this, intent, this, pageRefreshListener);
			break;
		case PAGE_TYPE_ANOHOT:
			page = pageGroup.createPage(this, intent, this, pageRefreshListener);
			break;
		case PAGE_TYPE_NEARBY:
			// The nearby page is created once and reused, as is the tab page; all other types get
			// a new page each time.
			if (mNearbyPage == null) {
				mNearbyPage = (NearbyPage) pageGroup.createPage(this, intent, this, pageRefreshListener);
			}
			page = mNearbyPage;
			break;
		case PAGE_TYPE_SETUP:
			page = pageGroup.createPage(this, intent, this, pageRefreshListener);
			break;
		case PAGE_TYPE_SEARCHFRIEND:
			page = pageGroup.createPage(this, intent, this, pageRefreshListener);
			break;
		default:
			break;
		}
		pageGroup.replace(to, page);
		// Reused pages are resumed once they are back in a slot.
		if(page.equals(mTabPage) || page.equals(mNearbyPage)){
			page.activityOnResume();
		}
		if (cur != to) {
			pageGroup.switchToCenterPage(true);
		}
		// A replaced tab or nearby page is only paused so it can come back later; any other
		// replaced page is destroyed.
		if(!prePage.equals(mTabPage) && !prePage.equals(mNearbyPage)){
			prePage.onDestory();
		}else{
			prePage.activityOnPause();
		}
	}

}
