/*
 * Common view of the items a MilestoneBlock stores: a time and an id.
 */
package com.dorsarix.bean;

public interface Footprint {

	public long getTime();

	public long getID();
}
