/*
 * Serializable parenting-knowledge entry with a text and an image address, both null until set.
 */
package com.dorsarix.bean;

import java.io.Serializable;

/**
 * 育儿知识：附在历程上的一段文字和配图
 */
public class Knowledge implements Serializable {

	private static final long serialVersionUID = -6305947268318127904L;

	private String content;
	private String imageUrl;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
