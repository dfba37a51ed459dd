/*
 * Reads a paged record list into a Hashtable under the keys "last_record_id", "records" and
 * "isFinal", parsing each entry with the inherited parserRecord. Callers look values up by these
 * string keys and must cast them.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean._Record;

import java.util.Hashtable;
import java.util.Vector;

public class AnoHotParser extends DataParser {

	@Override
	public Hashtable<String, Object> parser(JSONObject jsonObj) throws JSONException {

		Hashtable<String, Object>table = new Hashtable<String, Object>();
		if(jsonObj.containsKey("last_record_id")){
			table.put("last_record_id", jsonObj.getLong("last_record_id"));
		}
		if(jsonObj.containsKey("record_list")){
			JSONArray recordArray = jsonObj.getJSONArray("record_list");
			// An empty list adds no "records" entry at all, so callers must treat a missing key as
			// meaning no records.
			if(recordArray != null && recordArray.size()>0){
				Vector<_Record>records = new Vector<_Record>();
				for(int i = 0;i < recordArray.size() ;i++){
					JSONObject json = recordArray.getJSONObject(i);
					_Record r = parserRecord(json);
					records.addElement(r);
				}
				table.put("records", records);
				
			}
		}
		if(jsonObj.containsKey("isFinal")){
			table.put("isFinal", jsonObj.get("isFinal"));
		}
		return table;
	}

}
