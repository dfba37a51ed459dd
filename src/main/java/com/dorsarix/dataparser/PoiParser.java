/*
 * Reads a point of interest's id and tag into a Poi bean; either key may be absent, which leaves
 * that field at its default.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Poi;

public class PoiParser extends DataParser {

	@Override
	public Poi parser(JSONObject jsonObj) throws JSONException {
		
		Poi poi=new Poi();
		if(jsonObj.containsKey("poi_id"))
			poi.setPoiId(jsonObj.getLongValue("poi_id"));
		if(jsonObj.containsKey("poi_tag"))
			poi.setPoiTag(jsonObj.getString("poi_tag"));
		
		return poi;
	}

}
