/*
 * Builds a Milestone from JSON. Id, title, hint, icon and time are copied directly, two integer
 * flags become booleans, and a nested "knowledge" object is parsed by the parser that
 * parserFactory(5) returns. Missing keys leave the bean unchanged.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Knowledge;
import com.dorsarix.bean.Milestone;

public class MileStoneParser extends DataParser{

	@Override
	public Milestone parser(JSONObject jsonObj) throws JSONException {
		Milestone ms = new Milestone();
		if(jsonObj.get("ms_id") != null)
		{
			long ms_id = jsonObj.getLong("ms_id");
			ms.setID(ms_id);
		}
		if(jsonObj.containsKey("ms_title"))
		{
			String ms_title = jsonObj.getString("ms_title");
			ms.setTitle(ms_title);
		}
		if(jsonObj.containsKey("ms_hint"))
		{
			String ms_hint = jsonObj.getString("ms_hint");
			ms.setHint(ms_hint);
		}
		if(jsonObj.containsKey("ms_icon"))
		{
			String ms_icon = jsonObj.getString("ms_icon");
			ms.setIcon(ms_icon);
		}
		if(jsonObj.get("ms_time") != null)
		{
			long ms_time = jsonObj.getLong("ms_time");
			ms.setTime(ms_time);
		}
		if(jsonObj.containsKey("recorded"))
		{
			// Only a value of 1 counts as recorded; 0 or any other number gives false.
			ms.setIsRecorded(jsonObj.getIntValue("recorded")==1?true:false);
		}
		if(jsonObj.containsKey("readed"))
		{
			// readed follows the same rule, with 1 as the only value that gives true.
			ms.setisReaded(jsonObj.getIntValue("readed")==1?true:false);
		}
		if(jsonObj.containsKey("knowledge"))
		{
			JSONObject knowledgeJson = jsonObj.getJSONObject("knowledge");
			// parser type 5 handles knowledge entries
			Knowledge knowledge = (Knowledge)parserFactory(5).parser(knowledgeJson);
			ms.setKnowledge(knowledge);
		}
		return ms;
	}

}
