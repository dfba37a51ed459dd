/*
 * Builds an Areas bean by passing each element of "area_list" to the parser that parserFactory(10)
 * returns and adding the resulting Province.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Areas;
import com.dorsarix.bean.area.Province;

public class AreasParser extends DataParser {

	public static final String AREA_LIST  = "area_list";

	@Override
	public Areas parser(JSONObject jsonObj) throws JSONException {
		Areas areas = new Areas();
		if(jsonObj.containsKey(AREA_LIST)){
			JSONArray array = jsonObj.getJSONArray(AREA_LIST);
			// The null check in the loop condition means an area_list that is present but null
			// yields an empty Areas instead of throwing.
			for(int i =0; array != null && i < array.size(); i++){
				// parser type 10 handles provinces
				Province province = (Province) parserFactory(10).parser(array.getJSONObject(i));
				areas.addProvice(province);
			}
		}
		return areas;
	}

}
