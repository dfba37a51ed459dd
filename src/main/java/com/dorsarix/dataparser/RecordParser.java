/*
 * Turns one record JSON object into a Record bean. Scalar fields are copied when present, and
 * nested structures are handed to other parsers: the milestone to parserMilestone, users to
 * parserUser, and the reply lists to parserFactory types 3 and 4. Each array is sized from its
 * JSON array, so the result arrays match the response order one to one.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.Record;
import com.dorsarix.bean.User;

public class RecordParser extends DataParser {

	@Override
	public Record parser(JSONObject jsonObj) throws JSONException {

		Record record = new Record();

		if (jsonObj.containsKey("record_id")) {
			record.setRecordID(jsonObj.getLongValue("record_id"));
		}

		if (jsonObj.containsKey("record_type")) {
			record.setRecordType(jsonObj.getIntValue("record_type"));
		}

		if (jsonObj.containsKey("poi_tag")) {
			record.setPoiTag(jsonObj.getString("poi_tag"));
		}

		if (jsonObj.containsKey("record_time")) {
			record.setRecordTime(jsonObj.getLongValue("record_time"));
		}

		if (jsonObj.containsKey("user_time")) {
			record.setUserTime(jsonObj.getLongValue("user_time"));
		}

		if (jsonObj.containsKey("record_img")) {
			record.setRecordImageUrl(jsonObj.getString("record_img"));
		}

		if (jsonObj.containsKey("record_content")) {
			record.setRecordContent(jsonObj.getString("record_content"));
		}

		if (jsonObj.containsKey("img_size")) {
			// img_size is kept as a string, so interpreting its format is left to callers.
			record.setImageSize(jsonObj.getString("img_size"));
		}
		
		if (jsonObj.containsKey("record_count_replys")) {
			record.setRecordCountReplys(jsonObj.getIntValue("record_count_replys"));
		}
		if (jsonObj.containsKey("record_count_fastreplys")) {
			record.setRecordCountFastReplays(jsonObj.getIntValue("record_count_fastreplys"));
		}
		if (jsonObj.containsKey("record_count_views")) {
			record.setRecordCountViews(jsonObj.getIntValue("record_count_views"));
		}
		
		if (jsonObj.containsKey("isms")) {
			// Only an isms value of 1 gives true; 0 or anything else gives false.
			record.setIsms((1==jsonObj.getIntValue("isms"))?true:false);
		}
		if (jsonObj.containsKey("ms")) {
			record.setMs(parserMilestone(jsonObj.getJSONObject("ms")));
		}
		if (jsonObj.containsKey("relation")) {
			JSONArray jsonArray = jsonObj.getJSONArray("relation");
			User relationArray[] =new User[jsonArray.size()];
			for (int i = 0; i < relationArray.length; i++) {
				// Each relation entry is a user object itself, not wrapped under a "user" key.
				relationArray[i]=parserUser(jsonArray.getJSONObject(i));
			}
			record.setRelation(relationArray);
		}
		
		if (jsonObj.containsKey("user")) {
			record.setUser(parserUser(jsonObj.getJSONObject("user")));
		}
		if(jsonObj.containsKey("views")){
			// The "views" array is parsed as fast replies and stored with setFastReplys;
			// record_count_views above is a separate count.
			JSONArray jsonarray = jsonObj.getJSONArray("views");
			FastReply viewArray[] = new FastReply[jsonarray.size()];
			for(int i=0;i<viewArray.length;i++){
				// parser type 3 handles fast replies
				viewArray[i]=(FastReply)parserFactory(3).parser(jsonarray.getJSONObject(i));
			}
			record.setFastReplys(viewArray);
		}
		if(jsonObj.containsKey("replys"))
		{
			JSONArray jsonArray = jsonObj.getJSONArray("replys");
			NormalReply replyArray []= new NormalReply[jsonArray.size()];
			// The cast assumes parserFactory(4) returns NormalReply instances; any other type
			// would throw ClassCastException here.
			for(int i=0;i<replyArray.length;i++){
				// parser type 4 handles normal replies
				replyArray[i]=(NormalReply)parserFactory(4).parser(jsonArray.getJSONObject(i));
			}
			record.setNormalReplys(replyArray);
		}
		return record;
	}
}
