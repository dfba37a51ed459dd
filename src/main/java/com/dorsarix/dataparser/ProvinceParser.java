/*
 * Builds a Province from its id, its name and the "citys" array, adding each city produced by
 * parserFactory(11) in array order.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.area.City;
import com.dorsarix.bean.area.Province;

public class ProvinceParser extends DataParser {

	public static final String PROVINCE_ID = "province_id";
	public static final String PROVINCE_NAME = "province_name";
	/**
	 * The key string is "citys", so a "cities" key would be ignored.
	 */
	public static final String CITIES = "citys";

	@Override
	public Province parser(JSONObject jsonObj) throws JSONException {
		Province province = new Province();
		if(jsonObj.containsKey(PROVINCE_ID)){
			province.setAreaId(jsonObj.getIntValue(PROVINCE_ID));
		}
		if(jsonObj.containsKey(PROVINCE_NAME)){
			province.setAreaName(jsonObj.getString(PROVINCE_NAME));
		}
		if(jsonObj.containsKey(CITIES)){
			JSONArray array = jsonObj.getJSONArray(CITIES);
			// A citys value that is present but null is caught by the null check in the loop
			// condition, and the province gets no cities.
			for(int i =0;array!=null && i<array.size();i++){
				// parser type 11 handles cities
				City city = (City)parserFactory(11).parser(array.getJSONObject(i));
				province.addCity(city);
			}
		}
		return province;
	}

}
