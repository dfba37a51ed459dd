/*
 * A serializable base for a reply: its id, time and author, kept in protected fields so subclasses
 * can reach them directly, with plain getters and setters.
 */
package com.dorsarix.bean;

import java.io.Serializable;

public class Reply implements Serializable{
	
	private static final long serialVersionUID = -2779342795453904209L;
	protected long replyID;
	protected long replyTime;
	protected User replyUser;

	public long getReplyID() {
		return replyID;
	}
	public void setReplyID(long replyID) {
		this.replyID = replyID;
	}
	public long getReplyTime() {
		return replyTime;
	}
	public void setReplyTime(long replyTime) {
		this.replyTime = replyTime;
	}
	public User getReplyUser() {
		return replyUser;
	}
	public void setReplyUser(User replyUser) {
		this.replyUser = replyUser;
	}
}
