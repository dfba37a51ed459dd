/*
 * Holds one record as a serializable bean: its id, type, content, media URLs, counts, reply
 * arrays, author, and optional links to an activity, group, topic, milestone or related users.
 * Fields are filled through setters and read back through getters with no checks. The one
 * exception is setImageSize, which parses a size string. The tag stored by setmRecordTag drives
 * three lookups that pick drawable resource ids for the portrait background, the header background
 * and the tag icon. As a Footprint it reports its record id and its user time.
 */
package com.dorsarix.bean;

import com.dorsarix.R;

import java.io.Serializable;

public class _Record implements Footprint ,Serializable{
	/**
	 * Fixed stream id; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -3507260088936427566L;
	
	/**
	 * Values for mRecordType; they are not contiguous, and nothing in this class checks that a
	 * stored type is one of them.
	 */
	public static final int TYPE_ANOHOT= 0;
	public static final int TYPE_WORD = 1;
	public static final int TYPE_PICTURE  = 2;
	public static final int TYPE_RELATION = 3;
	public static final int TYPE_REGISTER = 4;
	public static final int TYPE_SET_COVER = 5;
	public static final int TYPE_ACTIVITY_RECORD = 20;
	public static final int TYPE_GROUP_RECORD = 13;
	public static final int TYPE_TOPIC_RECORD = 14;
	public static final int TYPE_PICTURE_WITH_AUDIO = 10;
	
	
	public static final int TYPE_RECMD_GROUP_MESSAGE = 55;
	
	
	public static final int TYPE_ACTIVITY_AWARD = 50;
	
	public static final int TYPE_URGENT_TOPIC_MESSAGE = 56;
	public static final int TYPE_MESSAGE_ACTIVITY_NOTICE = 51;
	public static final int TYPE_MESSAGE_SYSTEM_NOTICE = 52;
	public static final int TYPE_MESSAGE_RECOM_RECORD = 53;
	

	
	public static final int TYPE_MESSAGE_SAYHI_TEXT = 7;
	public static final int TYPE_MESSAGE_SAYHI_ADUIO = 8;
	public static final int TYPE_MESSAGE_RECMD_FRIEND_RECORD = 9;
	
	/**
	 * Expression kinds numbered 1 to 5; no field or method in this class refers to these values.
	 */
	public static final int EXP_TYPE_SMILE = 1;
	public static final int EXP_TYPE_PRAISE = 2;	
	public static final int EXP_TYPE_KISS = 3;
	public static final int EXP_TYPE_SYMPATHY = 4;
	public static final int EXP_TYPE_SURPISE = 5;
	
	private long mActiveid;
	
	public long getActiveid() {
		return mActiveid;
	}
	public void setActiveid(long activeid) {
		mActiveid = activeid;
	}
	
	/**
	 * Counts are stored as given and are not derived from the lengths of mFastReplys or
	 * mNormalReplys, so a count and its array can disagree.
	 */
	private int mFastreplysCount;
	
	public int getFastreplysCount() {
		return mFastreplysCount;
	}
	public void setmFastreplysCount(int fastreplysCount) {
		mFastreplysCount = fastreplysCount;
	}
	
	private int mViewsCount;
	
	public int getViewsCount() {
		return mViewsCount;
	}
	public void setmViewsCount(int viewsCount) {
		mViewsCount = viewsCount;
	}
	


	private int mReplysCount;
	
	public int getReplysCount() {
		return mReplysCount;
	}
	public void setmReplysCount(int totalReplys) {
		mReplysCount = totalReplys;
	}
	/**
	 * Arrays are kept by reference, so later changes to the passed array, or to the one returned
	 * by the getter, show up in this record.
	 */
	private FastReply[] mFastReplys;
	
	public FastReply[] getFastReplys() {
		return mFastReplys;
	}
	public void setmFastReplys(FastReply[] mFastReplys) {
		this.mFastReplys = mFastReplys;
	}
	private NormalReply[] mNormalReplys;

	public NormalReply[] getNormalReplys() {
		return mNormalReplys;
	}
	public void setmNormalReplys(NormalReply[] mNormalReplys) {
		this.mNormalReplys = mNormalReplys;
	}
	
	private long mRecordID;
	private int mRecordType;
	private String mRecordImageUrl;
	/**
	 * mRecordTime and mUserTime are separate timestamps; getTime, used as the Footprint time,
	 * returns mUserTime.
	 */
	private long mRecordTime;
	private String mRecordContent;
	private String mAudioUrl;
	/**
	 * Kept apart from mAudioUrl; isAudioRecord does not look at it.
	 */
	private String record_sound;
	private int mDuration;
	private int mPlayCount;
	private int mRecordTag;
	private int mRecordStatus;
	private User mUser;
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Holds height first, then width, as filled by setImageSize; stays null until that setter
	 * runs.
	 */
	private int[] mImageSize;
	private String mPoiTag;
	private long mUserTime;
	private Milestone ms;
	private User[] relation;
	
	private ActivityRecord mActivity;
	/**
	 * groupid and topicid are plain ids kept apart from the mGroup and mTopic objects; setting one
	 * never updates the other.
	 */
	private long groupid;
	private long topicid;
	
	public long getRecordID(){
		return mRecordID;
	}
	public void setmRecordID(long mRecordID) {
		this.mRecordID = mRecordID;
	}
	public int getRecordType(){
		return mRecordType;
	}
	public void setmRecordType(int mRecordType) {
		this.mRecordType = mRecordType;
	}
	public String getRecordImageUrl(){
		return mRecordImageUrl;
	}
	public void setmRecordImageUrl(String mRecordImageUrl) {
		this.mRecordImageUrl = mRecordImageUrl;
	}
	
	public long getRecordTime(){
		return mRecordTime;
	}
	public void setmRecordTime(long recordTime){
		mRecordTime = recordTime;
	}
	public long getUserTime(){
		return mUserTime;
	}
	public void setmUserTime(long mUserTime) {
		this.mUserTime=mUserTime;
	}
	
	public String getRecordContent(){
		return mRecordContent;
	}
	public void setmRecordContent(String mRecordContent) {
		this.mRecordContent = mRecordContent;
	}
	
	public String getAudioUrl(){
		return mAudioUrl;
	}
	public void setmAudioUrl(String mAudioUrl) {
		this.mAudioUrl = mAudioUrl;
	}
	public String getRecord_sound() {
		return record_sound;
	}
	public void setRecord_sound(String record_sound) {
		this.record_sound = record_sound;
	}
	public int getDuration(){
		return mDuration;
	}
	public void setDuration(int duration) {
		this.mDuration = duration;
	}
	public int getmPlayCount(){
		return mPlayCount;
	}
	public void setPlayCount(int mPlayCount) {
		this.mPlayCount = mPlayCount;
	}
	
	private boolean mNeedToRefresh;
	/**
	 * nickname and profileImageUrl are stored independently of mUser and are not read from it.
	 */
	private String profileImageUrl;
	private String nickname;

	private boolean isFastReplied;
	private User recommendUser;

	private boolean isms;
	/**
	 * 
	 * @return 记录的标签，内置的有 1,2,3,4,5,6六种标签
	 */
	public int getRecordTag() {
		return mRecordTag;
	}
	public void setmRecordTag(int mRecordTag) {
		this.mRecordTag = mRecordTag;
	}
	public int getRecordStatus() {
		return mRecordStatus;
	}
	public void setRecordStatus(int mRecordStatus) {
		this.mRecordStatus = mRecordStatus;
	}
	public boolean isIsms() {
		return isms;
	}
	public void setIsms(boolean isms) {
		this.isms = isms;
	}
	public User getUser() {
		return mUser;
	}
	public void setUser(User mUser) {
		this.mUser = mUser;
	}
	public int[] getImageSize() {
		return mImageSize;
	}
	/**
	 * Parses a size such as 480*320 or 480_320, where the part before the separator is read as
	 * width and the part after it as height, and stores them as {height, width}: 480*320 gives
	 * {320, 480}. Null or empty input stores {640, 640}.
	 */
	public void setImageSize(String imageSize) {
		if(imageSize==null||imageSize.equals("")){
			mImageSize = new int[]{640,640};
			return;
		}
		
		// '*' is tried first, so a string holding both separators splits at its first '*'.
		int index = imageSize.indexOf('*');
		if(index == -1)
			index = imageSize.indexOf('_');
		// With neither separator, index stays -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException. Non-numeric parts throw NumberFormatException. In both
		// cases mImageSize keeps its old value.
		int width=Integer.parseInt(imageSize.substring(0,index));
		int height=Integer.parseInt(imageSize.substring(index+1));
		mImageSize = new int[]{height,width};
	}
	public void setPoiTag(String poiTag) {
		mPoiTag = poiTag;
	}
	public String getPoiTag() {
		return mPoiTag;
	}
	public void setMs(Milestone ms) {
		this.ms = ms;
	}
	
	public void setRelation(User[] relation) {
		this.relation = relation;
	}
	public void setActivityBean(ActivityRecord bean) {
		mActivity = bean;
		
	}
	public Milestone getMs() {
		return ms;
	}
	public User[] getRelation() {
		return relation;
	}
	/**
	 * The Footprint id is the record id, the same value getRecordID returns.
	 */
	@Override
	public long getID() {
		return mRecordID;
	}
	/**
	 * The Footprint time is mUserTime, not mRecordTime.
	 */
	@Override
	public long getTime() {
		return mUserTime;
	}
	public ActivityRecord getActivity() {
		return mActivity;
	}
	
	private int mExpCount;
	public int getExpCount() {
		return mExpCount;
	}
	public void setExpCount(int expCount) {
		mExpCount = expCount;
	}
	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}
	public String getProfileImageUrl() {
		return profileImageUrl;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getNickname() {
		return nickname;
	}
	
	public boolean isFastReplied() {
		return isFastReplied;
	}
	public void setFastReplied(boolean isFastReplied) {
		this.isFastReplied = isFastReplied;
	}
	public User getRecommendUser() {
		return recommendUser;
	}
	public void setRecommendUser(User recommendUser) {
		this.recommendUser = recommendUser;
	}
	public boolean isNeedToRefresh() {
		return mNeedToRefresh;
	}
	
	public void setNeedToRefresh(boolean isChange) {
		this.mNeedToRefresh = isChange;
	}
	/**
	 * Maps tags 1 to 6 to the matching big_portrait_bg drawable; any other tag, including the
	 * default 0, yields big_portrait_bg_0.
	 */
	public int getPortraitBackGround() {
		int resId=R.drawable.big_portrait_bg_0;
		switch(mRecordTag){
		case 1:
			resId=R.drawable.big_portrait_bg_1;
			break;
		case 2:
			resId=R.drawable.big_portrait_bg_2;
			break;
		case 3:
			resId=R.drawable.big_portrait_bg_3;
			break;
		case 4:
			resId=R.drawable.big_portrait_bg_4;
			break;
		case 5:
			resId=R.drawable.big_portrait_bg_5;
			break;
		case 6:
			resId=R.drawable.big_portrait_bg_6;
			break;
		default:
			break;
		}
		return resId;
	}
	
	/**
	 * Same mapping onto the record_header_bg drawables, with record_header_bg_0 for any tag
	 * outside 1 to 6.
	 */
	public int getRecordHeaderBackGround() {
		int resId = R.drawable.record_header_bg_0;
		switch (mRecordTag) {
		case 1:
			resId = R.drawable.record_header_bg_1;
			break;
		case 2:
			resId = R.drawable.record_header_bg_2;
			break;
		case 3:
			resId = R.drawable.record_header_bg_3;
			break;
		case 4:
			resId = R.drawable.record_header_bg_4;
			break;
		case 5:
			resId = R.drawable.record_header_bg_5;
			break;
		case 6:
			resId = R.drawable.record_header_bg_6;
			break;
		default:
			break;
		}
		return resId;
	}
	
	
	/**
	 * Picks tag_icon_small_N when isSmall is true and tag_N otherwise, for tags 1 to 6. For any
	 * other tag it returns -1 instead of a drawable, so a caller has to test for that value before
	 * using it.
	 */
	public int getTagResourceId(boolean isSmall) {
		int resId = -1;
		if (isSmall) {
			switch (mRecordTag) {
			case 1:
				resId = R.drawable.tag_icon_small_1;
				break;
			case 2:
				resId = R.drawable.tag_icon_small_2;
				break;
			case 3:
				resId = R.drawable.tag_icon_small_3;
				break;
			case 4:
				resId = R.drawable.tag_icon_small_4;
				break;
			case 5:
				resId = R.drawable.tag_icon_small_5;
				break;
			case 6:
				resId = R.drawable.tag_icon_small_6;
				break;
			default:
				
				break;
			}
		} else {
			switch (mRecordTag) {
			case 1:
				resId = R.drawable.tag_1;
				break;
			case 2:
				resId = R.drawable.tag_2;
				break;
			case 3:
				resId = R.drawable.tag_3;
				break;
			case 4:
				resId = R.drawable.tag_4;
				break;
			case 5:
				resId = R.drawable.tag_5;
				break;
			case 6:
				resId = R.drawable.tag_6;
				break;
			default:
				
				
				break;
			}
		}

		return resId;
	}
	/**
	 * True once setActivityBean has stored a non-null ActivityRecord; passing null makes it false
	 * again.
	 */
	public boolean isActivity() {
		return mActivity!=null;
	}
	
	/**
	 * A record counts as audio when mAudioUrl is non-empty or mDuration is positive, so a duration
	 * alone is enough: a null URL with a duration of 5 returns true.
	 */
	public boolean isAudioRecord(){
		return (mAudioUrl != null && !mAudioUrl.equals("")) || mDuration > 0;
	}
	public long getGroupid() {
		return groupid;
	}
	public void setGroupid(long groupid) {
		this.groupid = groupid;
	}
	public long getTopicid() {
		return topicid;
	}
	public void setTopicid(long topicid) {
		this.topicid = topicid;
	}
	
	private Group mGroup;

	public Group getGroup() {
		return mGroup;
	}
	public void setGroup(Group group) {
		this.mGroup = group;
	}
	
	private Topic mTopic;

	public Topic getTopic() {
		return mTopic;
	}
	public void setTopic(Topic topic) {
		this.mTopic = topic;
	}
	
	
	
	
}
