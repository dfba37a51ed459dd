/*
 * Serializable place entry with an id, a display name and a pinyin key; getPinyin falls back to
 * the name whenever no pinyin is set.
 */
package com.dorsarix.bean.area;

import android.text.TextUtils;

import java.io.Serializable;

public class Area implements Serializable{
	private static final long serialVersionUID = -3907260088936427566L;

	public int mAreaId;
    public String mAreaName;
    public String mPinyin;
	public int getAreaId() {
		return mAreaId;
	}
	public void setAreaId(int areaId) {
		this.mAreaId = areaId;
	}
	public String getAreaName() {
		return mAreaName;
	}
	public void setAreaName(String areaName) {
		this.mAreaName = areaName;
		// For this one name the pinyin is forced to cq, which a later setPinyin call can replace.
		if("重庆".equals(areaName)){
			mPinyin = "cq";
		}
	}
	public String getPinyin() {
		return !TextUtils.isEmpty(mPinyin)?mPinyin:mAreaName;
	}
	public void setPinyin(String pinyin) {
		this.mPinyin = pinyin;
	}
	
	
    
}
