/*
 * Reply subtype carrying an experience value; replyExp stays -1 until it is set.
 */
package com.dorsarix.bean;

public class FastReply extends Reply {

	private static final long serialVersionUID = 3576323480240924298L;

	private int replyExp = -1;

	public int getReplyExp() {
		return replyExp;
	}

	public void setReplyExp(int replyExp) {
		this.replyExp = replyExp;
	}
	
	
}
