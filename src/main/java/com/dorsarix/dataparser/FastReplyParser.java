/*
 * Maps one fast-reply JSON object to a FastReply: id, time, experience value and the replying
 * user, each set only when its key exists.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.FastReply;

public class FastReplyParser extends DataParser {

	@Override
	public FastReply parser(JSONObject jsonObj) throws JSONException {

		FastReply reply = new FastReply();
		// The id is read from the key "fastrely_id", exactly as spelled here, so a "fastreply_id"
		// key would be ignored.
		if(jsonObj.containsKey("fastrely_id")){
			reply.setReplyID(jsonObj.getLongValue("fastrely_id"));
		}
		if(jsonObj.containsKey("fastreply_time")){
			reply.setReplyTime(jsonObj.getLongValue("fastreply_time"));
		}
		if(jsonObj.containsKey("exp")){
			reply.setReplyExp(jsonObj.getIntValue("exp"));
		}
		if(jsonObj.containsKey("user")){
			reply.setReplyUser(DataParser.parserUser(jsonObj.getJSONObject("user")));
		}
		return reply;
	}

}
