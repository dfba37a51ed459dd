/*
 * Groups footprints with an index and three long times: last update, first and last. Values are
 * only stored and returned. Nothing here checks that firstTime precedes lastTime or that the times
 * match the footprints, and the list is kept by reference.
 */
package com.dorsarix.bean;

import java.util.List;

public class MilestoneBlock {
	private long index;
	private long lastUpdateTime;
	private long firstTime;
	private long lastTime;
	private List<Footprint> footprints;

	public void setIndex(long index) {
		this.index = index;
	}

	public long getIndex() {
		return index;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setFirstTime(long firstTime) {
		this.firstTime = firstTime;
	}

	public long getFirstTime() {
		return firstTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setFootprints(List<Footprint> footprints) {
		this.footprints = footprints;
	}

	public List<Footprint> getFootprints() {
		return this.footprints;
	}
}
