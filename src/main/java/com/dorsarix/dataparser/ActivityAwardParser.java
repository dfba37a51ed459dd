/*
 * Builds an ActivityAward bean from one JSON object. It copies the user, record id, experience
 * count and award text only when each key is present, so absent keys leave the bean's defaults.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.ActivityAward;

public class ActivityAwardParser extends DataParser{

	public static final String USER = "user";
	public static final String RECORD_ID = "record_id";
	public static final String EXP_COUNT = "exp_count";
	public static final String AWARD = "awards";

	@Override
	public ActivityAward parser(JSONObject jsonObj) throws JSONException {

		ActivityAward award = new ActivityAward();
		if(jsonObj.containsKey(USER)){
			// The nested user object goes through the shared static user parser in DataParser.
			award.setUser(DataParser.parserUser(jsonObj.getJSONObject(USER)));
		}
		if(jsonObj.containsKey(RECORD_ID)){
			award.setRecordID(jsonObj.getLongValue(RECORD_ID));
		}
		if(jsonObj.containsKey(EXP_COUNT)){
			award.setExpCount(jsonObj.getIntValue(EXP_COUNT));
		}
		
		if(jsonObj.containsKey(AWARD)){
			award.setAward(jsonObj.getString(AWARD));
		}
		return award;
	}

}
