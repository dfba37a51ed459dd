/*
 * MilestoneBlock that also carries its entries as raw fastjson JSONObjects, stored and returned as
 * the same array.
 */
package com.dorsarix.bean;

import com.alibaba.fastjson.JSONObject;

public class JSONMilestoneBlock extends MilestoneBlock {
	private JSONObject[] milepostsAndRecords;

	public void setMilepostsAndRecords(JSONObject[] milepostsAndRecords) {
		this.milepostsAndRecords = milepostsAndRecords;
	}

	public JSONObject[] getMilepostsAndRecords() {
		return milepostsAndRecords;
	}
}
