/*
 * Serializable bean for one activity, filled through setters and read by callers. Besides plain
 * accessors it derives flags from raw ints and strings. The status int maps to not started (0),
 * started (1) or ended (2). The award and favorite ints count as true only at 1. The description,
 * start time and place count as present only when they are non-null and non-empty.
 */
package com.dorsarix.bean;

import java.io.Serializable;

public class Activity implements Serializable {


	/**
	 * Fixed version id; changing it makes previously serialized activities fail to deserialize.
	 */
	private static final long serialVersionUID = 3507260088936423929L;
	private final int ACTIVITY_STATUS_STARTED=1;
   private final int ACTIVITY_STATUS_OUTDATED =2;
   
   /**
    * Read and written only through its own accessors and serialized with the other fields; nothing
    * in this class changes it.
    */
   private boolean mNeedToRefresh;
	private long mAactivityId;//活动ID
	private String mTitle;//活动标题
	private long mCreateTime;//Activity创建时间
	private String mImageUrl;//活动标题图片
	private int mCount;//参与者人数
	private int mAwardStatus;//1:已经发放过奖励 0:没有发放过奖励
   /**
    * Arrays are stored and returned as the same reference, so a caller's changes show up in this
    * bean.
    */
   private User[] mFriends;
   private User[] mTopUsers;
   private int mFavoriteStatus;//收藏状态
   private int mFavoriteCount;//收藏数
	private String mRecordMessage;//记录信息
   private String[] mRecordUrlArray;//记录对应的作者头像
	private String mActivityMessage;//活动的介绍（topic）;
	private String mDescription;// 活动的简介
   private int mStatus;//0：未开始  ACTIVITY_STATUS_STARTED:已经开始  ACTIVITY_STATUS_OUTDATED:已经结束
   private String mStartTime;//活动开始时间
   private String mEndTime;//活动结束时间
   private String mPlace;//活动地点，
	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public void setStartTime(String mStartTime) {
		this.mStartTime = mStartTime;
	}

	public String getEndTime() {
		return mEndTime;
	}

	public void setEndTime(String mEndTime) {
		this.mEndTime = mEndTime;
	}

	public String getPlace() {
		return mPlace;
	}

	public void setPlace(String mPlace) {
		this.mPlace = mPlace;
	}

	public int getAwardStatus() {
		return mAwardStatus;
	}

	public void setAwardStatus(int mAwardStatus) {
		this.mAwardStatus = mAwardStatus;
	}

	public User[] getFriends() {
		return mFriends;
	}

	public void setFriends(User[] mFriends) {
		this.mFriends = mFriends;
	}
	
	public User[] getTopUsers() {
		return mTopUsers;
	}

	public void setTopUsers(User[] mTopUsers) {
		this.mTopUsers = mTopUsers;
	}

	/**
	 * Same test as hasFavorited. setFavorite stores the raw int, so setting 0 or 2 makes both
	 * methods return false.
	 */
	public boolean isFavorite() {
		return mFavoriteStatus == 1;
	}

	public void setFavorite(int mFavorite) {
		this.mFavoriteStatus = mFavorite;
	}

	public int getFavoriteCount() {
		return mFavoriteCount;
	}

	public void setFavoriteCount(int mFavoriteCount) {
		this.mFavoriteCount = mFavoriteCount;
	}

	public String getActivityMessage() {
		return mActivityMessage;
	}

	public void setActivityMessage(String mActivityMessage) {
		this.mActivityMessage = mActivityMessage;
	}

	public String getRecordMessage() {
		return mRecordMessage;
	}

	public void setRecordMessage(String mRecordMessage) {
		this.mRecordMessage = mRecordMessage;
	}

	public long getAactivityId() {
		return mAactivityId;
	}

	public void setAactivityId(long mAactivityId) {
		this.mAactivityId = mAactivityId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public long getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(long mCreateTime) {
		this.mCreateTime = mCreateTime;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int mCount) {
		this.mCount = mCount;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}


	public String[] getRecordUrlArray() {
		return mRecordUrlArray;
	}

	public void setRecordUrlArray(String[] mRecordUrlArray) {
		this.mRecordUrlArray = mRecordUrlArray;
	}
	public boolean hasDescription() {
		return mDescription != null && !mDescription.equals("");
	}
	
	/**
	 * Checks only the start time, so an activity with an end time but no start time reports false.
	 */
	public boolean hasTime() {
		return mStartTime != null && !mStartTime.equals("");
	}
	public boolean hasPlace() {
		return mPlace != null && !mPlace.equals("");
	}

	/**
	 * Any value other than 1, including unknown codes, reads as not awarded.
	 */
	public boolean isAwarded(){
		return mAwardStatus == 1;
	}
	
	/**
	 * A status outside 0, 1 and 2 makes noStart, hasStarted and isOutDated all return false.
	 */
	public boolean hasStarted() {
		return mStatus == ACTIVITY_STATUS_STARTED;
	}

	public boolean isOutDated() {
		return mStatus == ACTIVITY_STATUS_OUTDATED;
	}

	public boolean noStart() {
		return mStatus == 0;
	}

	public boolean hasFavorited() {
		return mFavoriteStatus == 1;
	}
	public boolean isNeedToRefresh() {
		return mNeedToRefresh;
	}

	public void setNeedToRefresh(boolean mNeedToRefresh) {
		this.mNeedToRefresh = mNeedToRefresh;
	}


	
}
