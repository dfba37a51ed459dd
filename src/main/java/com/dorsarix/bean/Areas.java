/*
 * Holds the list of provinces and finds the province that contains a given city. The backing list
 * overrides indexOf to match provinces by areaId rather than by equals.
 */
package com.dorsarix.bean;

import com.dorsarix.bean.area.City;
import com.dorsarix.bean.area.Province;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Areas {
	public List<Province> getProvices() {
		return mProvices;
	}

	public void addProvice(Province provice) {
		mProvices.add(provice);
	}

	// 按 areaId 比较省份
	List<Province> mProvices = new ArrayList<Province>() {
		@Override
		public int indexOf(Object object) {
			// A null or non-Province argument returns -1 without scanning.
			int i = -1;
			if (object == null)
				return i;
			if (!(object instanceof Province))
				return i;

			for (i = 0; i < size(); i++) {
				Province province = get(i);
				Province temp = (Province) object;
				if (temp.getAreaId() == province.getAreaId())
					return i;
			}
			return -1;
		}
	};

	/**
	 * Scans the provinces in order and returns the first one whose city list finds the city
	 * through indexOf; returns null when no province has it.
	 */
	public Province getProvince(City city) {
		Province provice = null;
		Iterator<Province> it = mProvices.iterator();
		while (it.hasNext()) {
			provice = it.next();
			if (provice.getCities().indexOf(city) != -1)
				return provice;
		}
		return null;
	}
}
