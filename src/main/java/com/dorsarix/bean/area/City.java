/*
 * An Area that also keeps the id of the province it belongs to.
 */
package com.dorsarix.bean.area;

public class City extends Area {
	int mProvinceId;

	public int getProvinceId() {
		return mProvinceId;
	}

	public void setProvinceId(int parentId) {
		this.mProvinceId = parentId;
	}
}
