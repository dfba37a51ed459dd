/*
 * Serializable bean describing one group and the current user's relation to it, filled through
 * setters. The public constants name int codes that callers compare against, including group type,
 * join status, join way and user role. The class itself derives only two flags, hasNewReply and
 * isPublic, and each is true only when its field is exactly 1.
 */
package com.dorsarix.bean;

import java.io.Serializable;

public class Group  implements Serializable{


   /**
    * Codes for mGroupType, matching that field's comment: 0 for recommended groups and 1 for the
    * user's own.
    */
   public static final int TYPE_RECMD_GROUP = 0;
   public static final int TYPE_MY_GROUP = 1;

   /**
    * Several code sets reuse the same numbers, and 1 appears in seven of them. Read a value
    * against the field it came from.
    */
   public static final int TYPE_STATUS_JOINED = 1;
   public static final int TYPE_STATUS_VERIFYING = 2;
   
   public static final int TYPE_GROUP_VERIFYING = 1;
   public static final int TYPE_GROUP_NORMAL = 3;
   
   public static final int TYPE_GROUP_ACTIVE = 0;
   public static final int TYPE_GROUP_AGE  = 1;
   public static final int TYPE_GROUP_CITY = 2;
   
   public static final int TYPE_JOIN_WAY_PUBLIC = 1;
   public static final int TYPE_JOIN_WAY_PRIVATE = 2;
   
   /**
    * Role codes skip 2; only 1 and 3 are named.
    */
   public static final int TYPE_USER_MASTER = 1;
   public static final int TYPE_USER_MEMBER = 3;
   
   public static final int TYPE_GROUP_HIT_NO_GROUP=1;
   public static final int TYPE_GROUP_HIT_SETTING_INFO=2;
/**
 * Fixed version id so that earlier serialized groups stay readable.
 */
private static final long serialVersionUID = -1237260088936654321L;



/**
 * mIsAudit and mIsMyGroup are set separately from the int codes; nothing here keeps mIsMyGroup in
 * step with mGroupType.
 */
private boolean mIsAudit;
   private boolean mIsMyGroup;
   /**
    * Read and written only through its own accessors; nothing in this class changes it.
    */
   private boolean needToRefresh;
	private long mGroupId;
	private String mGroupName;
	private String mDescription;    //小组描述
	private String mCoverImageUrl;
   private int mUserType;
   private int mGroupType;//0为推荐小组，1为我的修通
   private int mUserCount;
   private int mTopicCount;
   private int mReplyCount;
   private int mApplyCount;
   private int mStatus;
   private int mGroupHit;
   private int mJoinWay;
   /**
    * Both are stored as ints, but only mReplyNew is interpreted, through hasNewReply.
    */
   private int mTopicNew;
   private int mReplyNew;
   private long mRecmdUserId;
   
   	public long getGroupId() {
		return mGroupId;
	}

	public void setGroupId(long mGroupId) {
		this.mGroupId = mGroupId;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupName(String mGroupName) {
		this.mGroupName = mGroupName;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getCoverImageUrl() {
		return mCoverImageUrl;
	}

	public void setCoverImageUrl(String mCoverImageUrl) {
		this.mCoverImageUrl = mCoverImageUrl;
	}

	public int getUserCount() {
		return mUserCount;
	}

	public void setUserCount(int mUserCount) {
		this.mUserCount = mUserCount;
	}

	public int getTopicCount() {
		return mTopicCount;
	}

	public void setTopicCount(int mRecordCount) {
		this.mTopicCount = mRecordCount;
	}

	public int getReplyCount() {
		return mReplyCount;
	}

	public void setReplyCount(int mReplyCount) {
		this.mReplyCount = mReplyCount;
	}

	public int getApplyCount() {
		return mApplyCount;
	}

	public void setApplyCount(int mApplyCount) {
		this.mApplyCount = mApplyCount;
	}
   
   public int getGroupType() {
		return mGroupType;
	}

	public void setGroupType(int mGroupType) {
		this.mGroupType = mGroupType;
	}


	public boolean isMyGroup() {
		return mIsMyGroup;
	}

	public void setIsMyGroup(boolean isMyGroup) {
		this.mIsMyGroup = isMyGroup;
	}

   public boolean isAudit() {
		return mIsAudit;
	}

	public void setIsAudit(boolean isAudit) {
		this.mIsAudit = isAudit;
	}


	public int getUserType() {
		return mUserType;
	}

	public void setUserType(int mUserType) {
		this.mUserType = mUserType;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}


	public boolean isNeedToRefresh() {
		return needToRefresh;
	}

	public void setNeedToRefresh(boolean needToRefresh) {
		this.needToRefresh = needToRefresh;
	}

	public int getGroupHit() {
		return mGroupHit;
	}

	public void setGroupHit(int mGroupHit) {
		this.mGroupHit = mGroupHit;
	}

	public long getRecmdUserId() {
		return mRecmdUserId;
	}

	public void setRecmdUserId(long mRecmdUserId) {
		this.mRecmdUserId = mRecmdUserId;
	}
	
	public int getJoinWay() {
		return mJoinWay;
	}

	public void setJoinWay(int mJoinWay) {
		this.mJoinWay = mJoinWay;
	}

	public int getTopicNew() {
		return mTopicNew;
	}

	public void setTopicNew(int mRecordNew) {
		this.mTopicNew = mRecordNew;
	}

	public int getReplyNew() {
		return mReplyNew;
	}

	public void setReplyNew(int mReplyNew) {
		this.mReplyNew = mReplyNew;
	}
	
	/**
	 * Any value other than 1, such as 0 or 2, gives false.
	 */
	public boolean hasNewReply() {
		return mReplyNew == 1;
	}
	
	/**
	 * Compares with the literal 1, which equals TYPE_JOIN_WAY_PUBLIC; private (2) and unset (0)
	 * both give false.
	 */
	public boolean isPublic() {
		return mJoinWay == 1;
	}



}
