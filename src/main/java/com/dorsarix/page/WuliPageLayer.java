/*
 * Holds up to three pages in fixed left, center and right slots, and passes activity lifecycle
 * events to whichever slots are filled. Callers address the slots as 1, 2 and 3 through addPage,
 * removePage, replace and getPage, but as 0, 1 and 2 through getCurrentPage. mCurIndex is only
 * stored and returned for the caller, and onDestroy destroys every held page and resets the count.
 */
package com.dorsarix.page;

/**
 * 管理Page栈
 *
 */
public class WuliPageLayer {
	private WuliPage mLeftPage;
	private WuliPage mCenterPage;
	private WuliPage mRightPage;
	private int mCurIndex;
	/**
	 * Number of pages added minus pages removed; addPage raises it for every valid position,
	 * replace leaves it alone, and onDestroy sets it to zero.
	 */
	private int pageSize;
	
	public void addPage(int pos,WuliPage page){
		if(pos == 1){
			pageSize++;
			mLeftPage = page;
		}else if(pos == 2){
			pageSize++;
			mCenterPage = page;
		}else if(pos == 3){
			pageSize++;
			mRightPage = page;
		}
	}
	
	/**
	 * Only a filled slot lowers pageSize, so removing the same slot twice cannot push the count
	 * below zero. The page is dropped without its onDestory being called.
	 */
	public void removePage(int pos){
		if(pos == 1){
			if(mLeftPage != null){
				mLeftPage = null;
				pageSize--;
			}
		}else if(pos == 2){
			if(mCenterPage != null){
				mCenterPage = null;
				pageSize--;
			}
		}else if(pos == 3){
			if(mRightPage != null){
				mRightPage = null;
				pageSize--;
			}
		}
	}
	
	/**
	 * The old page is destroyed before the new one is stored; pageSize is not changed, even when
	 * the slot was empty.
	 */
	public void replace(int pos,WuliPage page){
		if(pos == 1){
			if(mLeftPage != null)
				mLeftPage.onDestory();
			mLeftPage = page;
		}else if(pos == 2){
			if(mCenterPage != null)
				mCenterPage.onDestory();
			mCenterPage = page;
		}else if(pos == 3){
			if(mRightPage != null)
				mRightPage.onDestory();
			mRightPage = page;
		}
	}
	
	public void onPause() {
		if (mLeftPage != null) {
			mLeftPage.activityOnPause();
		}
		if (mCenterPage != null) {
			mCenterPage.activityOnPause();
		}
		if (mRightPage != null) {
			mRightPage.activityOnPause();
		}
	}

	/**
	 * Resumes the center page last, after the left and right pages, while onPause goes left,
	 * center, right.
	 */
	public void onResume() {
		if (mLeftPage != null) {
			mLeftPage.activityOnResume();
		}
		if (mRightPage != null) {
			mRightPage.activityOnResume();
		}
		if (mCenterPage != null) {
			mCenterPage.activityOnResume();
		}
	}
	
	public void onDestroy(){
		if(mLeftPage != null){
			mLeftPage.onDestory();
			mLeftPage = null;
		}
		if(mCenterPage != null){
			mCenterPage.onDestory();
			mCenterPage = null;
		}
		if(mRightPage != null){
			mRightPage.onDestory();
			mRightPage = null;
		}
		pageSize = 0;
	}

	public WuliPage getPage(int pos) {
		if (pos == 1) {
			return mLeftPage;
		} else if (pos == 2) {
			return mCenterPage;
		} else if (pos == 3) {
			return mRightPage;
		}
		return null;
	}
	
	//0 左1中2右
	public WuliPage getCurrentPage(int index){
		switch(index){
		case 0:return mLeftPage;
		case 1:return mCenterPage;
		case 2:return mRightPage;
		}
		return null;
	}

	public int getCurIndex() {
		return mCurIndex;
	}

	public void setCurIndex(int mCurIndex) {
		this.mCurIndex = mCurIndex;
	}
	
}
