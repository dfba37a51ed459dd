/*
 * Serializable reply in a topic thread that records who replied and when, the floor, the content
 * type, the text or picture address, the voice duration and the raw replied-to user string.
 */
package com.dorsarix.bean;

import java.io.Serializable;

/**
 * 话题的回帖：楼层、内容（文字、图片或语音）、回帖人和被回复的人
 */
public class TopicReply implements Serializable {

	private static final long serialVersionUID = 7721540396164913508L;

	private long replyId;
	/**
	 * topicId, groupId and replyType have setters only; this class never reads them back.
	 */
	private long topicId;
	private long groupId;
	/** 回帖人 */
	private User user;
	/** 回帖时间（毫秒） */
	private long createTime;
	/** 楼层 */
	private int floor;
	/**
	 * content, pictureUrl and duration are stored independently, and the class does not check them
	 * against contentType.
	 */
	private int contentType;
	private int replyType;
	private String content;
	private String pictureUrl;
	/** 语音时长 */
	private int duration;
	/** 被回复的人，原样保存服务器的 reply_users */
	private String replyToUser;
	/** 列表项需要重画 */
	private boolean needtorefresh;

	public long getReplyId() {
		return replyId;
	}

	public void setReplyId(long replyId) {
		this.replyId = replyId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public void setReplyType(int replyType) {
		this.replyType = replyType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getReplyToUser() {
		return replyToUser;
	}

	public void setReplyToUser(String replyToUser) {
		this.replyToUser = replyToUser;
	}

	public boolean isNeedtorefresh() {
		return needtorefresh;
	}

	public void setNeedtorefresh(boolean needtorefresh) {
		this.needtorefresh = needtorefresh;
	}
}
