/*
 * Serializable bean pairing an award string with its user, an experience count and a record id,
 * exposed through plain setters and getters.
 */
package com.dorsarix.bean;

import java.io.Serializable;

public class ActivityAward implements Serializable {

	/**
	 * Fixed version id so that earlier serialized awards stay readable.
	 */
	private static final long serialVersionUID = 7230205660822134567L;

	private int mExpCount;
	private String award;
	private User user;
    private long mRecordID;
	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public int getExpCount() {
		return mExpCount;
	}

	public void setExpCount(int mExpCount) {
		this.mExpCount = mExpCount;
	}

	public long getRecordID() {
		return mRecordID;
	}

	public void setRecordID(long mRecordID) {
		this.mRecordID = mRecordID;
	}
	public String getAward() {
		return award;
	}

	public void setAward(String award) {
		this.award = award;
	}
	
	
}
