/*
 * Reply subclass that adds the reply text, a numeric reply type and the replied-to user, all plain
 * fields with accessors and no checks.
 */
package com.dorsarix.bean;

/**
 * 阅迹的回复：回复内容、回复类型和被回复的人
 */
public class NormalReply extends Reply {

	private static final long serialVersionUID = 5208712432915263671L;

	private String replyContent;
	private int replyType;
	/** 被回复的人，原样保存服务器的 reply_users */
	private String replyToUser;

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public int getReplyType() {
		return replyType;
	}

	public void setReplyType(int replyType) {
		this.replyType = replyType;
	}

	public String getReplyToUser() {
		return replyToUser;
	}

	public void setReplyToUser(String replyToUser) {
		this.replyToUser = replyToUser;
	}
}
