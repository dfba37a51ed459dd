/*
 * Holds request parameters in a map, plus a list that keeps keys in the order they were first
 * added, so callers can walk them by index with size, getKey and getValue.
 */
package com.im20.open;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Http请求参数封装类
 *
 */
public class Parameters {
	private Map<String, String> values;
	private List<String> keys;
	
	public Parameters() {
		values = new HashMap<String, String>();
		keys = new ArrayList<String>();
	}
	
	public void addParameter(String key, String value) {
		values.put(key, value);
		// Adding an existing key again overwrites its value but keeps its original position.
		if(!keys.contains(key)) keys.add(key);
	}
	
	public void removeParameter(String key) {
		if(keys.contains(key)) {
			keys.remove(key);
			values.remove(key);
		}
	}
	
	public int size() {
		return keys.size();
	}
	
	public String getKey(int index) {
		return keys.get(index);
	}
	
	public String getValue(String key) {
		return values.get(key);
	}
}
