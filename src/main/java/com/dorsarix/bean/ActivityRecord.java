/*
 * Serializable bean with an id, a headline and an int tag, accessed through m-prefixed setters and
 * getters.
 */
package com.dorsarix.bean;

import java.io.Serializable;

public class ActivityRecord implements Serializable {

	private static final long serialVersionUID = 7230205660822112345L;

	/**
	 * Reads -1 until setmId is called, so an unset record does not read as 0.
	 */
	private long mId = -1;
	private String mHeadline;
	private int mTag;

	public void setmTag(int mTag) {
		this.mTag = mTag;
	}

	public void setmHeadline(String mHeadline) {
		this.mHeadline = mHeadline;
	}

	public void setmId(long mId) {
		this.mId = mId;
	}

	public long getmId() {
		return mId;
	}

	public String getmHeadline() {
		return mHeadline;
	}

	public int getmTag() {
		return mTag;
	}
}
