/*
 * A serializable user profile holding identity, login and account data, baby details, location,
 * group role and counters, plus the constant codes those int fields take. Friends, bound open
 * platforms, notification codes and places are kept as arrays. The add and remove helpers never
 * resize an array in place; they build a new one and swap it in, so an array fetched earlier
 * through a getter keeps its old contents. Lookups over these arrays are linear scans that stop at
 * the first match.
 */
package com.dorsarix.bean;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 7230205660822148049L;
	
	public static final int OP_SINA = 1;
	public static final int OP_QZone = 2;
	
	public static final int LOGINTYPE_EMAIL = 1;
	public static final int LOGINTYPE_PHONE = 2;
	public static final int LOGINTYPE_SINAWEIBO = 3;
	public static final int LOGINTYPE_OZONE = 4;
	
	public static final int TYPE_HASBABY = 1;
	public static final int TYPE_PREGNANT = 2;
	public static final int TYPE_PLANNED = 3;
	public static final int TYPE_OTHER = 4;

	public static final int SEXUAL_MALE = 1;
	public static final int SEXUAL_FEMALE = 2;
	public static final int SEXUAL_UNKNOWN = 3;

	// 新建群组中用户的权限(下为整型)
	public static final int USER_AUTH_MASTER = 1; // 群主
	public static final int USER_AUTH_ADMINISTRATOR = 2; // 管理员
	public static final int USER_AUTH_MEMBER = 3; // 用户

	// 新建群组中用户的状态(下为整型)
	public static final int USER_STATUS_VERIFIED = 1; // 已经审核通过可以添加脚印
	public static final int USER_STATUS_VERIFYING = 2; // 没通过审核，不能提交脚印
	
	public static final int NOTIFY_FOOTPRINT = 1;
	public static final int NOTIFY_FRIEND_REQUEST = 2;
	public static final int NOTIFY_COMMENT = 3;
	public static final int NOTIFY_REPLY = 4;
	public static final int NOTIFY_WAKEUP = 7;
	public static final int NOTIFY_WAKEUP_TAKEPHOEO = 8;
	public static final int NOTIFY_RECMD_FIRIEN = 9;

	
	private long id;
	private String nickname;
	private String profileImageUrl;
	private String coverImageUrl;
	private String email;
	private int type;
	/**
	 * Defaults to unknown until setSexual is called, unlike the other int fields, which start at
	 * 0.
	 */
	private int sexual = SEXUAL_UNKNOWN;
	private String babyName;
	private Birthday birthday;
	private String mobile;
	private long []friends;
	private int []opts;                  //数组一个是否存在，存在的就是已经绑定了的平台
	private int []notifies;
	private Poi []pois;
	private int babySexual;
	private String bbCoverImageUrl;
	private int loginType;
	private int mExpCount;
	private float mLatitude;
	private float mLongitude;
	private String mLoginName;
	private String mWeiboName;
	private boolean mNeedToWakeup;
	private int mDistance;
	private long openid;
	private String mContactName;
	private int mCredit;	
	private int mGroupUserStatus;
	private int mGroupUserAuth;
	private int mTopicCount;
	private int mReplyCount;
	private boolean needtorefresh;
	private int mCreateChange;
	private int mCityId;
	private String mCityName;
	private int openType;
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public void setSexual(int s) {
		this.sexual = s;
	}
	
	public int getSexual() {
		return sexual;
	}
	
	public void setEmail(String e) {
		this.email = e;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setProfileImageUrl(String p) {
		this.profileImageUrl = p;
	}
	
	public String getProfileImageUrl() {
		return profileImageUrl;
	}
	
	public void setCoverImageUrl(String c) {
		this.coverImageUrl = c;
	}
	
	public String getCoverImageUrl() {
		return coverImageUrl;
	}
	
	public void setMobile(String m) {
		this.mobile = m;
	}

	public String getMobile() {
		return mobile;
	}

	public void setBabyName(String name) {
		this.babyName = name;
	}
	
	public String getBabyName() {
		// Never returns null: a missing name reads as an empty string.
		return babyName != null ? babyName : "";
	}
	
	public void setBirthday(Birthday b) {
		this.birthday = b;
	}
	
	public Birthday getBirthday() {
		return birthday;
	}

	public void setBabySexual(int s) {
		this.babySexual = s;
	}

	public int getBabySexual() {
		return babySexual;
	}

	public void setFriends(long []friends)
	{
		this.friends = friends;
	}
	public long[] getFriends()
	{
		return friends;
	}
	public void setOpts(int []opts)
	{
		this.opts = opts;
	}
	public int[] getOpts()
	{
		return opts;
	}
	public void setNotifies(int []notifies)
	{
		this.notifies = notifies;
	}
	public int []getNotifies()
	{
		return notifies;
	}
	public boolean hasNotify(int notify)
	{
		// A null or empty list means no notification is enabled; otherwise any element equal to
		// the code returns true.
		if (notifies != null && notifies.length != 0)
		{			
			for (int i =0;i<notifies.length;i++)
			{
				if (notifies[i] == notify)
					return true;
			}
		}
		
		return false;
	}
	public void setPois(Poi []pois)
	{
		this.pois = pois;
	}
	public Poi[] getPois()
	{
		return pois;
	}
	public void addPoi(Poi poi)
	{
		// Matching is by poi id: an existing entry keeps its object and only takes the new tag,
		// which also rebuilds its Sortable, so this method never adds a second entry with the same
		// id.
		if (pois != null)
		{
			for (Poi p : pois)
			{
				if (p.getPoiId() == poi.getPoiId())
				{
					p.setPoiTag(poi.getPoiTag());
					return;
				}
			}
			
			// With no match, the new poi is appended in a copy one slot longer, and the caller's
			// object itself is stored there.
			int count = pois.length;
			Poi []newPois = new Poi[count +1];
			System.arraycopy(pois, 0, newPois, 0, count);
			newPois[count] = poi;
			pois = newPois;
		}
		else
		{
			// A null list becomes a single-element array holding this poi.
			pois = new Poi[]{poi};
		}
	}

	public void removePoi(Poi poi)
	{
		// Only the first entry with the same poi_id is removed; an unknown id leaves the array
		// untouched.
		if (pois != null && pois.length != 0)
		{
			int index = -1;
			for (int i = 0; i < pois.length; i ++)
			{
				// Reads the package-visible poi_id field directly, the same value getPoiId
				// returns.
				if (pois[i].poi_id == poi.poi_id)
				{
					index = i;
					break;
				}
			}
			
			if (index != -1)
			{
				// Two copies skip the matched slot: for ids [5, 7, 9], removing 7 gives index 1,
				// copies [5] and then the one element after it, leaving [5, 9]. Removing the only
				// entry leaves an empty array rather than null.
				int count = pois.length; 
				Poi []newPois = new Poi[count -1];
				System.arraycopy(pois, 0, newPois, 0, index);
				System.arraycopy(pois, index + 1, newPois, index, count - index - 1);
				pois = newPois;
			}
		}
	}
	
	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
	
	public String getNickname()
	{
		return nickname;
	}
	
	/**
	 * Reports whether op is among the bound platform codes; a null list means none is bound.
	 */
	public boolean isSyncedOpenPlatform(int op) {
		if (opts != null) {
			for (int o : opts) {
				if (o == op) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public void addOpenPlatform(int op) {
		if (opts == null) {
			// A null list becomes a one-element array; an empty array takes the copying branch
			// below instead.
			opts = new int[]{op};
		} else {
			// Codes already present are not added again, so this method never creates duplicates.
			if (!isSyncedOpenPlatform(op)) {
				int length = opts.length;
				int []newOps = new int[length + 1];
				System.arraycopy(opts, 0, newOps, 0, length);
				newOps[length] = op;
				opts = newOps;
			}
		}
	}

	public void removeOpenPlatform(int op) {
		// Drops the first matching code by copying around it. An absent code leaves opts
		// unchanged, and removing the only code leaves an empty array.
		if (opts != null) {
			int index = -1;
			for (int i = 0; i < opts.length; i++) {
				if (opts[i] == op) {
					index = i;
					break;
				}
			}
			
			if (index != -1) {
				int length = opts.length;
				int []newOps = new int[length - 1];
				System.arraycopy(opts, 0, newOps, 0, index);
				System.arraycopy(opts, index + 1, newOps, index, length - index - 1);
				opts = newOps;
			}
		}
	}
	
	/**
	 * Scans the friend ids in order; a null list counts as having no friends.
	 */
	public boolean isFriend(long userid){
		if(friends !=null)
			for(int i=0;i<friends.length;i++){
				if(userid==friends[i])
					return true;
			}
		return false;
	}
	
	/**
	 * Returns true only when the id was found and removed; just its first occurrence is dropped. A
	 * null or empty list returns false and changes nothing.
	 */
	public boolean removeFriend(long userid) {
		if (friends != null && friends.length != 0) {
			int index = -1;
			for (int i = 0; i < friends.length; i++) {
				if (friends[i] == userid) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				long []newFriends = new long[friends.length -1];
				System.arraycopy(friends, 0, newFriends, 0, index);
				System.arraycopy(friends, index + 1, newFriends, index, friends.length - index - 1);
				friends = newFriends;
				return true;
			}
		}
		return false;
	}

	public String getBbCoverImageUrl() {
		return bbCoverImageUrl;
	}

	public void setBbCoverImageUrl(String bbCoverImageUrl) {
		this.bbCoverImageUrl = bbCoverImageUrl;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public int getExpCount() {
		return mExpCount;
	}

	public void setExpCount(int mExpCount) {
		this.mExpCount = mExpCount;
	}

	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int mDistance) {
		this.mDistance = mDistance;
	}

	public float getLatitude() {
		return mLatitude;
	}

	public void setLatitude(float mLatitude) {
		this.mLatitude = mLatitude;
	}

	public float getLongitude() {
		return mLongitude;
	}

	public void setLongitude(float mLongitude) {
		this.mLongitude = mLongitude;
	}

	public String getLoginName() {
		return mLoginName;
	}

	public void setLoginName(String mLoginName) {
		this.mLoginName = mLoginName;
	}

	public String getWeiboName() {
		return mWeiboName;
	}

	public void setWeiboName(String mWeiboName) {
		this.mWeiboName = mWeiboName;
	}

	public boolean isNeedToWakeup() {
		return mNeedToWakeup;
	}

	public void setNeedToWakeup(boolean mNeedToWakeup) {
		this.mNeedToWakeup = mNeedToWakeup;
	}

	public long getOpenid() {
		return openid;
	}

	public void setOpenid(long openid) {
		this.openid = openid;
	}

	public String getContactName() {
		return mContactName;
	}

	public void setContactName(String mContactName) {
		this.mContactName = mContactName;
	}

	public int getCredit() {
		return mCredit;
	}

	public void setCredit(int mCredit) {
		this.mCredit = mCredit;
	}

	public int getGroupUserAuth() {
		return mGroupUserAuth;
	}

	public void setGroupUserAuth(int mGroupUserAuth) {
		this.mGroupUserAuth = mGroupUserAuth;
	}

	public int getGroupUserStatus() {
		return mGroupUserStatus;
	}

	public void setGroupUserStatus(int mGroupUserStatus) {
		this.mGroupUserStatus = mGroupUserStatus;
	}

	public boolean isNeedtorefresh() {
		return needtorefresh;
	}

	public void setNeedtorefresh(boolean needtorefresh) {
		this.needtorefresh = needtorefresh;
	}

	public int getTopicCount() {
		return mTopicCount;
	}

	public void setTopicCount(int topicCount) {
		this.mTopicCount = topicCount;
	}

	public int getReplyCount() {
		return mReplyCount;
	}

	public void setReplyCount(int replyCount) {
		this.mReplyCount = replyCount;
	}

	public int getCreateChange() {
		return mCreateChange;
	}

	public void setCreateChange(int mCreateChange) {
		this.mCreateChange = mCreateChange;
	}

	public int getCityId() {
		return mCityId;
	}

	public void setCityId(int mCityId) {
		this.mCityId = mCityId;
	}

	public String getCityName() {
		return mCityName;
	}

	public void setCityName(String mCityName) {
		this.mCityName = mCityName;
	}

	public int getOpenType() {
		return openType;
	}

	public void setOpenType(int openType) {
		this.openType = openType;
	}
}
