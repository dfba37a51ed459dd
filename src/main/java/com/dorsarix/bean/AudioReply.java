/*
 * Reply that extends NormalReply with a long duration stored in durtion.
 */
package com.dorsarix.bean;

public class AudioReply extends NormalReply {

	private static final long serialVersionUID = 3686567896240924987L;

	private long durtion;

	public long getDurtion() {
		return durtion;
	}

	public void setDurtion(long durtion) {
		this.durtion = durtion;
	}

}
