/*
 * Serializable circle topic made of ids, poster, title, text, image address, time, reply count,
 * type and two flags. Each is a plain field behind accessors, with no validation or derived
 * values.
 */
package com.dorsarix.bean;

import java.io.Serializable;

/**
 * 圈子里的话题：标题、内容、配图、发帖人、回帖数、类型和是否已收藏
 */
public class Topic implements Serializable {

	private static final long serialVersionUID = -3958301460374261745L;

	private long topicId;
	private long groupId;
	private String groupName;
	/**
	 * userid and topicUserId have setters only; nothing in this class reads them back.
	 */
	private long userid;
	private long topicUserId;
	/** 发帖人 */
	private User user;
	private String title;
	private String content;
	/** 配图地址 */
	private String pageUrl;
	/** 发帖时间（毫秒） */
	private long createTime;
	/**
	 * The count is stored as given; nothing here keeps it in step with actual replies.
	 */
	private int replyCount;
	/** 0 普通，1 紧急 */
	private int type;
	private boolean favorite;
	/** 列表项需要重画 */
	private boolean needtorefresh;

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public void setTopicUserId(long topicUserId) {
		this.topicUserId = topicUserId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isNeedtorefresh() {
		return needtorefresh;
	}

	public void setNeedtorefresh(boolean needtorefresh) {
		this.needtorefresh = needtorefresh;
	}
}
