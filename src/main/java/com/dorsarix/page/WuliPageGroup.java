/*
 * Manages a stack of page layers, each holding up to three pages shown in a WuliSlideViewGroup at
 * view indices 0, 1 and 2 for the left, center and right slots. createLayer pauses and pushes the
 * current layer, clears the views and builds a new layer from page intents. pop and popToTop
 * restore a stacked layer, re-add its pages' views and destroy the layer being left. pageChanged
 * resumes the newly shown page and pauses the previous one only after a view was removed.
 * createLayer must run first, since addPage, getPage and the lifecycle calls all use
 * mCurrentLayer.
 */
package com.dorsarix.page;

import android.app.Activity;

import com.dorsarix.activity.WuliActivity;
import com.dorsarix.widget.WuliSlideViewGroup;

import java.util.Stack;

public class WuliPageGroup implements WuliSlideViewGroup.PageChangedListener{
	private Activity mActivity;
	private WuliSlideViewGroup mSlideViewGroup;
	
	private Stack<WuliPageLayer> mLayerStack;
	
	private WuliPageLayer mCurrentLayer;
	private boolean needToReleaseResource;
	
	public static final int PAGE_TYPE_HOME = 0;
	public static final int PAGE_TYPE_MENU = 1;
	public static final int PAGE_TYPE_FRIEND = 2;
	
	public WuliPageGroup(Activity activity,WuliSlideViewGroup viewGroup){
		this.mActivity = activity;
		this.mSlideViewGroup = viewGroup;
		
		mSlideViewGroup.setPageChandedListener(this);
		
		mLayerStack = new Stack<WuliPageLayer>();
	}
	
	public void addPage(int position,WuliPage page){
		if (position == WuliPage.POSITION_LEFT){
			// Adds the view first, then registers the page with the current layer; an unknown
			// position does neither.
			mSlideViewGroup.addView(0,page.mDecorView);
			mCurrentLayer.addPage(WuliPage.POSITION_LEFT ,page);
		}else if (position == WuliPage.POSITION_CENTER){
			mSlideViewGroup.addView(1,page.mDecorView);
			mCurrentLayer.addPage(WuliPage.POSITION_CENTER,page);
		}else if (position == WuliPage.POSITION_RIGHT){
			mSlideViewGroup.addView(2,page.mDecorView);
			mCurrentLayer.addPage(WuliPage.POSITION_RIGHT,page);
		}
	}
	
	public WuliPage getPage(int position){
		// Any position other than LEFT or CENTER reads the right slot.
		return position == WuliPage.POSITION_LEFT ? mCurrentLayer.getPage(WuliPage.POSITION_LEFT) : 
			position == WuliPage.POSITION_CENTER ? mCurrentLayer.getPage(WuliPage.POSITION_CENTER) 
					: mCurrentLayer.getPage(WuliPage.POSITION_RIGHT);
	}
	
	public void removeView(int position){
		switch(position){
			case WuliPage.POSITION_LEFT:
				mSlideViewGroup.removeView(0);
				break;
			case WuliPage.POSITION_CENTER:
				mSlideViewGroup.removeView(1);
				break;
			case WuliPage.POSITION_RIGHT:
				mSlideViewGroup.removeView(2);
				break;
		}
		
		// Makes the next pageChanged pause the page that was shown before.
		needToReleaseResource = true;
		mCurrentLayer.removePage(position);
	}
	
	public void replace(int position,WuliPage page){
		// The old view and page are removed before the new ones are added at the same index.
		removeView(position);
		
		addPage(position,page);
	}
	
	public void switchToLeftPage(){
		mSlideViewGroup.switchToLeftPage();
	}
	
	public void switchToRightPage(){
		mSlideViewGroup.switchToRightPage();
	}
	
	public void switchToCenterPage(boolean needtoreload){
		mSlideViewGroup.switchToCenterPage(needtoreload);
	}
	
	public void switchToCenterPage(int from){
		mSlideViewGroup.switchToCenterPage(from);
	}
	
	public void setCurrentPage(int cur){
		mSlideViewGroup.setCurrentPage(cur);
	}
	
	public WuliPage createPage(WuliActivity activity,PageIntent intent,PageGroupListener lisetner,WuliPage.PageRefreshListener refreshListener) {
		Class<?> cls = intent.getCls();
		try {
			// Needs an accessible no-argument constructor; the page then gets onCreate and
			// onStart, so it begins with showing true.
			WuliPage newPage = (WuliPage) cls.newInstance();
		    newPage.onCreate(activity,intent.getExtras(), lisetner,refreshListener);
		    newPage.onStart();
		    
		    return newPage;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a class that is not a WuliPage, is rethrown unchecked with
			// the class name in front of the cause text.
			throw new RuntimeException(cls.getName() + e.toString());
		}
	}
	
	public WuliPageLayer createLayer(WuliActivity activity,PageIntent left,PageIntent center,PageIntent right,PageGroupListener listener,WuliPage.PageRefreshListener refreshListener, int def, int cur){
		if(mCurrentLayer != null){
			mLayerStack.push(mCurrentLayer);
			mCurrentLayer.onPause();
			
			// Saves the visible slide index so pop can restore it later.
			int i = mSlideViewGroup.getCurrentPage();
			mCurrentLayer.setCurIndex(i);
			
			mSlideViewGroup.removeAllViews();
		}
		// Set before the pages are created; the center page is created and added first, then left,
		// then right.
		mSlideViewGroup.setCurrentPage(def, cur);
		mCurrentLayer = new WuliPageLayer();
		
		if (center != null){
		    WuliPage centerPage = createPage(activity,center,listener,refreshListener);
		    addPage(WuliPage.POSITION_CENTER,centerPage);
		}
		if (left != null){
		    WuliPage leftPage = createPage(activity,left,listener,refreshListener);
		    addPage(WuliPage.POSITION_LEFT,leftPage);
		}
	    if (right != null){
	    	WuliPage rightPage = createPage(activity,right,listener,refreshListener);
			addPage(WuliPage.POSITION_RIGHT,rightPage);
		}
	    
	    
	    return mCurrentLayer;
	}
	
	public void popToTop(int cur){
		if (mLayerStack.size() > 0){
			// Destroys every stacked layer above the bottom one; e.g. with stack [A, B] and
			// current C, B is destroyed here, A becomes current and C is destroyed at the end.
			while(mLayerStack.size() > 1){
				WuliPageLayer back = mLayerStack.pop();
				back.onDestroy();
			}
			WuliPageLayer back = mCurrentLayer;
			mCurrentLayer = mLayerStack.pop();
			mCurrentLayer.onResume();
			
			mSlideViewGroup.removeAllViews();
			
			WuliPage page = mCurrentLayer.getPage(WuliPage.POSITION_LEFT);
			if (page != null){
				mSlideViewGroup.addView(0, page.getDecorView());
				
			}
			page = mCurrentLayer.getPage(WuliPage.POSITION_CENTER);
			if (page != null){
				mSlideViewGroup.addView(1, page.getDecorView());
			}
			page = mCurrentLayer.getPage(WuliPage.POSITION_RIGHT);
			if (page != null){
				mSlideViewGroup.addView(2, page.getDecorView());
			}
			// Always shows the fixed pair (0, 1), not an index saved with the layer.
			mSlideViewGroup.setCurrentPage(0, 1);
			
			// The layer being left is destroyed only after its views are detached.
			back.onDestroy();
		}
	}
	
	public int pop(int cur){
		// Returns the stack size before popping; 0 means nothing was popped and nothing changed.
		int i = mLayerStack.size();
		if (mLayerStack.size() > 0){
			WuliPageLayer back = mCurrentLayer;
			mCurrentLayer = mLayerStack.pop();
			mCurrentLayer.onResume();
			
			int pre  = mCurrentLayer.getCurIndex();
			mSlideViewGroup.removeAllViews();
			
			WuliPage page = mCurrentLayer.getPage(WuliPage.POSITION_LEFT);
			if (page != null){
				mSlideViewGroup.addView(0, page.getDecorView());
			}
			page = mCurrentLayer.getPage(WuliPage.POSITION_CENTER);
			if (page != null){
				mSlideViewGroup.addView(1, page.getDecorView());
			}
			page = mCurrentLayer.getPage(WuliPage.POSITION_RIGHT);
			if (page != null){
				mSlideViewGroup.addView(2, page.getDecorView());
			}
			// pre is the index saved when this layer was pushed in createLayer.
			mSlideViewGroup.setCurrentPage(pre, cur);
			
			back.onDestroy();
		}
		return i;
	}
	
	public WuliPage getCurrentPage(){
		int i = mSlideViewGroup.getCurrentPage();
		return mCurrentLayer.getCurrentPage(i);
	}
	
	public boolean onBackPressed(){
		// Back handling goes to the page at the visible slide index.
		return getCurrentPage().onBackPressed();
	}
	
	public void onPause(){
		mCurrentLayer.onPause();
	}
	
	public void onDestroy(){
		mCurrentLayer.onDestroy();
	}
	
	public void onResume(){
		mCurrentLayer.onResume();
	}
	
	public static interface PageGroupListener {
		public void changePage(int pageType,int position);
		public void popLayer(int cur);
		public void popToTop(int cur);
		public void createLayer(final PageIntent left,final PageIntent center,final PageIntent right,final WuliPage.PageRefreshListener refreshListener, int def,int cur);
		public void replace(int type, int from, int cur, PageIntent intent);
		public void setCurrentPage(int cur);
		public void removePage(int i,boolean remove);
		public WuliPage createPage(PageIntent intent, WuliPage.PageRefreshListener refreshListener);
	}

	@Override
	public void pageChanged(int preScreen, int newScreen,boolean needtoreload) {
		// Indices come from the slide view; if a page is missing, the calls below throw and are
		// only logged.
		WuliPage pre = mCurrentLayer.getCurrentPage(preScreen);
		WuliPage cur = mCurrentLayer.getCurrentPage(newScreen);
		
		try{
			// The previous page is paused only after removeView; otherwise it keeps showing true.
			if (needToReleaseResource){
				pre.onPause();
				
				needToReleaseResource = false;
			}
			
			// A page flagged as activity-paused only has the flag cleared and skips onResume;
			// otherwise onResume runs and sets showing.
			if (cur.activityPaused){
				cur.activityOnResume();
			}else{
				cur.onResume();
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
}
