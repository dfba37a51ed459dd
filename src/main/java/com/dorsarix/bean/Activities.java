/*
 * Holds two Vectors of Activity beans, the banners and the main list; callers set and read them
 * directly, and each is null until set.
 */
package com.dorsarix.bean;

import java.util.Vector;

public class Activities {
	
	private Vector<Activity> mBannerList;
	private Vector<Activity> mActivityList;
	public Vector<Activity> getBannerList() {
		return mBannerList;
	}
	public void setBannerList(Vector<Activity> mBannerList) {
		this.mBannerList = mBannerList;
	}
	public Vector<Activity> getActivityList() {
		return mActivityList;
	}
	public void setActivityList(Vector<Activity> mActivityList) {
		this.mActivityList = mActivityList;
	}

}
