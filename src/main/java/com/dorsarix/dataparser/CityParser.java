/*
 * Copies a city's id, name and province id from JSON into a City bean, each only when its key is
 * present.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.area.City;

public class CityParser extends DataParser {

	/**
	 * The keys here are "id", "name" and camelCase "provinceId", not the underscore style that the
	 * province parser reads.
	 */
	public static final String PROVINCE_ID = "provinceId";
	public static final String CITY_ID = "id";
	public static final String CITY_NAME = "name";

	@Override
	public City parser(JSONObject jsonObj) throws JSONException {

		City city = new City();
		if(jsonObj.containsKey(CITY_ID)){
			city.setAreaId(jsonObj.getIntValue(CITY_ID));
		}
		if(jsonObj.containsKey(CITY_NAME)){
			city.setAreaName(jsonObj.getString(CITY_NAME));
		}
		if(jsonObj.containsKey(PROVINCE_ID)){
			city.setProvinceId(jsonObj.getIntValue(PROVINCE_ID));
		}
		return city;
	}
}
