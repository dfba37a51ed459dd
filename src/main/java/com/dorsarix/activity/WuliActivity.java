/*
 * Base of every screen. It is a Baidu MapActivity, because NearbyAdapter hosts its map in whatever
 * screen shows NearbyPage. ACTIVITY_TAG, the screen's simple class name, is the key the image and
 * media loaders use: the screen becomes their current activity on resume, is paused on pause and
 * has its pending loads cancelled on finish. onCreate and onResume make the screen
 * WuliApplication.mActivateActivity, the one switchActivity and the credit popup act on.
 * isPaused is true from onPause until the next onResume. mAsyncTask takes the publish a screen
 * hands over just before it closes and runs it in the background, outliving the screen. The page
 * group listener methods do nothing here; HomeActivity, which hosts a page group, overrides them.
 */
package com.dorsarix.activity;

import android.os.Bundle;

import com.baidu.mapapi.MapActivity;
import com.dorsarix.WuliApplication;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.page.PageIntent;
import com.dorsarix.page.WuliPage;
import com.dorsarix.page.WuliPageGroup;
import com.dorsarix.task.PublishTask;
import com.dorsarix.util.SysUtil;

/**
 * 所有界面的基类
 *
 */
public class WuliActivity extends MapActivity implements WuliPageGroup.PageGroupListener {
	/**
	 * 界面标识，图片与音频加载按它区分界面
	 */
	public final String ACTIVITY_TAG = getClass().getSimpleName();

	/**
	 * 正在分享到微信：置上后 onPause 不暂停当前页，onResume 时由界面清掉
	 */
	public boolean isShareToWeixin;

	/**
	 * 后台任务队列，界面关闭后照常执行
	 */
	protected static final TaskQueue mAsyncTask = new TaskQueue();

	private boolean mPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WuliApplication.mActivateActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		WuliApplication.mActivateActivity = this;
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		MediaLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		MediaLoader.getInstance().pause(ACTIVITY_TAG);
	}

	@Override
	public void finish() {
		super.finish();
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		MediaLoader.getInstance().cancel(ACTIVITY_TAG);
	}

	/**
	 * 请求失败时提示（界面暂停时不提示）：断网是固定的话，其余是服务器的提示
	 */
	protected void alertError(NetworkResult result) {
		if (isPaused()) {
			return;
		}
		if ("1".equals(result.getCode())) {
			SysUtil.alert(this, "网断了，和宝贝玩一会儿再来");
		} else {
			SysUtil.alert(this, result.getMessage() != null ? result.getMessage() : "");
		}
	}

	public boolean isPaused() {
		return mPaused;
	}

	public void setShareToWeixin(boolean isShareToWeixin) {
		this.isShareToWeixin = isShareToWeixin;
	}

	// 没有页面组的界面不处理页面切换

	@Override
	public void changePage(int pageType, int position) {
	}

	@Override
	public void popLayer(int cur) {
	}

	@Override
	public void popToTop(int cur) {
	}

	@Override
	public void createLayer(PageIntent left, PageIntent center, PageIntent right,
			WuliPage.PageRefreshListener refreshListener, int def, int cur) {
	}

	@Override
	public void replace(int type, int from, int cur, PageIntent intent) {
	}

	@Override
	public void setCurrentPage(int cur) {
	}

	@Override
	public void removePage(int i, boolean remove) {
	}

	@Override
	public WuliPage createPage(PageIntent intent, WuliPage.PageRefreshListener refreshListener) {
		return null;
	}

	/**
	 * 后台任务队列：交来的任务按先后依次在后台执行（AsyncTask 默认的串行执行器）
	 */
	public static class TaskQueue {
		public void add(PublishTask task) {
			task.execute();
		}
	}
}
