/*
 * Orders Area objects by the string PingYinUtil.getPingYin returns for each one's pinyin, in plain
 * String order; anything else throws ClassCastException.
 */
package com.dorsarix.util;

import com.dorsarix.bean.area.Area;

import java.util.Comparator;

/**
 * 类描述：按拼音比较地区
 */
public class PinyinComparator  implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		String py1 = PingYinUtil.getPingYin(((Area)o1).getPinyin());
		String py2 = PingYinUtil.getPingYin(((Area)o2).getPinyin());

		return py1.compareTo(py2);
	}

}
