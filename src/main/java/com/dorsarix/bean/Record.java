/*
 * A serializable footprint entry built up through setters: an id, a type code, text, image data,
 * timestamps, counters, the posting user and reply arrays. Its identity is its record id alone,
 * and its Footprint time is the user-supplied time. The display helpers use the user time and fall
 * back to the record time when the user time is zero. computeBBOld also reads the user's birthday
 * and turns the difference into an age label, using getDays for month lengths.
 */
package com.dorsarix.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Record implements Footprint,Serializable{

	private static final long serialVersionUID = -3507260088936427566L;
	
	public static final int TYPE_WORD = 1;
	public static final int TYPE_PICTURE = 2;
	public static final int TYPE_RELATION = 3;
	public static final int TYPE_REGISTER = 4;
	public static final int TYPE_SET_COVER = 5;
	public static final int TYPE_FOOTER = 6;
	public static final int TYPE_MAILSTONE = 7;
	
	public static final int EXP_TYPE_SMILE = 1;
	public static final int EXP_TYPE_PRAISE = 2;
	public static final int EXP_TYPE_KISS = 3;
	public static final int EXP_TYPE_SYMPATHY = 4;
	public static final int EXP_TYPE_SURPISE = 5;
	
	private boolean mIsms;
	private long mRecordID;
	private int mRecordType;
	private String mRecordImageUrl;
	private String mRecordContent;
	private String mPoiTag;
	private long mRecordTime;
	private long mUserTime;
	private int mRecordCountReplys;
	private int mRecordCountFastReplays;
	private int mRecordCountViews;
	private User mUser;
	private User []relation;
	private Milestone ms;
	private FastReply[] mFastReplys;
	private NormalReply[] mNormalReplys;
	private boolean moreReplys;
	/**
	 * Starts true, so a new record counts as needing an update until setNeedToUpdate(false) is
	 * called.
	 */
	private boolean needToUpdate = true;
	private int[] mImageSize;
	private int mImageHeight;
	private int mImageWidth;
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Record) {
			return  ((Record)o).getID() == getID();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return (int) (mRecordID ^ (mRecordID >>> 32));
	}

	@Override
	public long getID() {
		return mRecordID;
	}

	@Override
	public long getTime() {
		return mUserTime;
	}

	public boolean isIsms() {
		return mIsms;
	}

	public void setIsms(boolean mIsms) {
		this.mIsms = mIsms;
	}

	public long getRecordID() {
		return mRecordID;
	}

	public int getRecordType() {
		return mRecordType;
	}

	public String getRecordImageUrl() {
		return mRecordImageUrl;
	}
	
	public int[] getImageSize() {
		return mImageSize;
	}

	public String getRecordContent() {
		return mRecordContent;
	}

	public String getPoiTag() {
		return mPoiTag;
	}

	public long getRecordTime() {
		return mRecordTime;
	}

	public long getUserTime() {
		return mUserTime;
	}

	public int getRecordCountReplys() {
		return mRecordCountReplys;
	}

	public int getRecordCountFastReplays() {
		return mRecordCountFastReplays;
	}

	public int getRecordCountViews() {
		return mRecordCountViews;
	}

	public Milestone getMs() {
		return ms;
	}

	public User[] getRelation() {
		return relation;
	}

	public User getUser() {
		return mUser;
	}

	public FastReply[] getFastReplys() {
		return mFastReplys;
	}

	public NormalReply[] getNormalReplys() {
		return mNormalReplys;
	}

	public void setRecordID(long mRecordID) {
		this.mRecordID = mRecordID;
	}

	public void setRecordType(int mRecordType) {
		this.mRecordType = mRecordType;
	}

	public void setRecordImageUrl(String mRecordImageUrl) {
		this.mRecordImageUrl = mRecordImageUrl;
	}
	
	//e.g. 380*380
	public void setImageSize(String mImageSize) {
		//先试*，不行再试_
		int pos = mImageSize.indexOf('*');
		// With no '*' it falls back to '_'; if neither is present, pos stays -1 and the substring
		// below throws StringIndexOutOfBoundsException.
		if(pos ==-1){
			pos = mImageSize.indexOf('_');
		}
		// For "640_480": no '*', '_' at 3, width 640, height 480; a non-numeric side throws
		// NumberFormatException.
		int width = Integer.parseInt(mImageSize.substring(0, pos));

		int height =Integer.parseInt(mImageSize.substring(pos+1));
		
		// Height comes first, so getImageSize()[0] is the height and [1] the width, giving {480,
		// 640} for the example above.
		this.mImageSize= new int[]{height, width};
	}

	public void setRecordContent(String mRecordContent) {
		this.mRecordContent = mRecordContent;
	}

	public void setPoiTag(String mPoiTag) {
		this.mPoiTag = mPoiTag;
	}

	public void setRecordTime(long mRecordTime) {
		this.mRecordTime = mRecordTime;
	}

	public void setUserTime(long mUserTime) {
		this.mUserTime = mUserTime;
	}

	public void setRecordCountReplys(int mRecordCountReplys) {
		this.mRecordCountReplys = mRecordCountReplys;
	}

	public void setRecordCountFastReplays(int mRecordCountFastReplays) {
		this.mRecordCountFastReplays = mRecordCountFastReplays;
	}

	public void setRecordCountViews(int mRecordCountViews) {
		this.mRecordCountViews = mRecordCountViews;
	}

	public void setMs(Milestone ms) {
		this.ms = ms;
	}

	public void setRelation(User[] relation) {
		this.relation = relation;
	}

	public void setUser(User mUser) {
		this.mUser = mUser;
	}

	public void setFastReplys(FastReply[] mFastReplys) {
		this.mFastReplys = mFastReplys;
	}

	public void setNormalReplys(NormalReply[] mNormalReplys) {
		this.mNormalReplys = mNormalReplys;
	}

	public boolean isMoreReplys() {
		return moreReplys;
	}

	public void setMoreReplys(boolean moreReplys) {
		this.moreReplys = moreReplys;
	}

	public boolean isNeedToUpdate() {
		return needToUpdate;
	}

	public void setNeedToUpdate(boolean needToUpdate) {
		this.needToUpdate = needToUpdate;
	}

	public String formatRecordTime() {
		SimpleDateFormat df;
		long now;
		// A zero user time means none was set, so the record time is formatted instead.
		if (mUserTime == 0L) {
			now = mRecordTime;
		} else {
			now = mUserTime;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		Date date = cal.getTime();
		df = new SimpleDateFormat("yyyy-MM-dd"); 
		String t = df.format(date);
		return t;
	}

	/**
	 * Builds an age label from the chosen time and the user's birthday, so mUser and its birthday
	 * must be non-null. The year, month and day parts are appended in that order, each only when
	 * positive, with the suffixes 岁, 月 and 天; a year difference of 2, month 0 and day 3 gives
	 * "2岁3天". When no part is positive the result is null.
	 */
	public String computeBBOld() {
		String bbOld = null;
		Birthday d = mUser.getBirthday();
		Calendar cal = Calendar.getInstance();
		long now;
		if (mUserTime == 0L) {
			now = mRecordTime;
		} else {
			now = mUserTime;
		}
		cal.setTimeInMillis(now);
		Date date = cal.getTime();
		int year = date.getYear() - d.getYear();
		int month = date.getMonth() - d.getMonth();
		// A negative month difference borrows one year before the parts are assembled.
		if (month < 0) {
			year--;
			month += 12;
		}
		int day = date.getDate() - d.getDay();
		// A negative day difference borrows one month, with getDays called on the month before the
		// date's month.
		if (day < 0) {
			month--;
			int prevMonth = date.getMonth() == 0 ? 12 : date.getMonth();
			int prevYear = date.getMonth() == 0 ? date.getYear() - 1 : date.getYear();
			day += getDays(prevYear + 1900, prevMonth);
			if (month < 0) {
				year--;
				month += 12;
			}
		}
		if (year > 0) {
			bbOld = year + "岁";
		}
		if (month > 0) {
			bbOld = (bbOld == null ? "" : bbOld) + month + "月";
		}
		if (day > 0) {
			bbOld = (bbOld == null ? "" : bbOld) + day + "天";
		}
		return bbOld;
	}

	/**
	 * Returns 31, 30, or 28 or 29 for months 1 to 12. February has 29 when the year is divisible
	 * by 4 and not by 100, so year 8 gives 29 and year 100 gives 28. Any other month value matches
	 * no case and returns 0.
	 */
	public int getDays(int year, int month) {
		int days = 0;
		switch(month){
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				days = 31;
				break;
			case 2:
				if ((year%4==0) && (year%100!=0)) {
					days = 29;
				} else {
					days = 28;
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				days = 30;
				break;
		} 
		return days;
	}

}
