/*
 * Serializable milestone entry that implements Footprint, so it can sit in a MilestoneBlock's
 * footprint list. Equality compares only the id, so two milestones with the same id but different
 * titles or times are equal.
 */
package com.dorsarix.bean;

import java.io.Serializable;

public class Milestone implements Serializable, Footprint {

	/**
	 * Fixed version id so that earlier serialized milestones stay readable.
	 */
	private static final long serialVersionUID = -4788644045130090127L;

	/*
	 * milestone id
	 */
	private long ms_id;

	/*
	 * milestone title
	 */
	private String ms_title;

	private String ms_icon;

	private String ms_hint;

	private boolean ms_recorded;

	private boolean ms_readed;

	private long ms_time;

	/**
	 * Package-visible, so classes in com.dorsarix.bean can read it directly as well as through
	 * getKnowledge.
	 */
	Knowledge ms_knowledge;

	/**
	 * Set and read only through its own accessors; it defaults to 0.
	 */
	private long blockIndex;

	public Milestone() {
	}

	/**
	 * A null or non-Milestone argument gives false, and a subclass instance with a matching id
	 * counts as equal.
	 */
	public boolean equals(Object object) {
		if (object instanceof Milestone) {
			return ((Milestone) object).getID() == this.getID();
		}
		return false;
	}

	@Override
	public int hashCode() {
		long id = this.getID();
		return (int) (id ^ (id >>> 32));
	}

	public void setID(long msId) {
		this.ms_id = msId;
	}

	@Override
	public long getID() {
		return this.ms_id;
	}

	public void setTitle(String msTitle) {
		this.ms_title = msTitle;
	}

	public String getTitle() {
		return this.ms_title;
	}

    public void setIcon(String msIcon) {
        this.ms_icon = msIcon;
    }
    
    public String getIcon() {
        return this.ms_icon;
    } 
    
	public void setKnowledge(Knowledge kData) {
		this.ms_knowledge = kData;
	}

	public Knowledge getKnowledge() {
		return this.ms_knowledge;
	}

	public void setTime(long time) {
		this.ms_time = time;
	}

	public long getTime() {
		return this.ms_time;
	}

	public String getHint() {
		return ms_hint;
	}

	public void setHint(String msHint) {
		this.ms_hint = msHint;
	}

	public boolean isRecorded() {
		return ms_recorded;
	}

	public void setIsRecorded(boolean msRecorded) {
		this.ms_recorded = msRecorded;
	}
	
	public boolean isReaded() {
		return ms_readed;
	}
	
	public void setisReaded(boolean msReaded) {
		this.ms_readed = msReaded;
	}

	public void setBlockIndex(long blockIndex) {
		this.blockIndex = blockIndex;
	}

	public long getBlockIndex() {
		return blockIndex;
	}
}
