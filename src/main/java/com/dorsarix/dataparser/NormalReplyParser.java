/*
 * Parses one reply and picks its class from reply_type before filling the shared fields, so
 * callers may receive an AudioReply through the NormalReply return type.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.AudioReply;
import com.dorsarix.bean.NormalReply;

public class NormalReplyParser extends DataParser {

	private static final String REPLY_USERS = "reply_users";

	@Override
	public NormalReply parser(JSONObject jsonObj) throws JSONException {

		NormalReply reply = null;
		if (jsonObj.containsKey("reply_type")) {
			int type = jsonObj.getIntValue("reply_type");
			// Type 0 gives a plain reply. Every other value, such as 1 or 2, gives an audio reply,
			// and only that branch reads "duration".
			if (type == 0) {
				reply = new NormalReply();
			} else {
				reply = new AudioReply();
				if(jsonObj.containsKey("duration")){
					((AudioReply) reply).setDurtion(jsonObj.getIntValue("duration"));
				}
			}
			reply.setReplyType(type);
		} else {
			// Without reply_type the object is a NormalReply and setReplyType is never called, so
			// its type stays at the bean's default.
			reply = new NormalReply();
		}
		
		if (jsonObj.containsKey("reply_id")) {
			reply.setReplyID(jsonObj.getLongValue("reply_id"));
		}

		if (jsonObj.containsKey("reply_time")) {
			reply.setReplyTime(jsonObj.getLongValue("reply_time"));
		}

		if (jsonObj.containsKey("reply_content")) {
			reply.setReplyContent(jsonObj.getString("reply_content"));
		}

		if (jsonObj.containsKey("user")) {
			reply.setReplyUser(DataParser.parserUser(jsonObj
					.getJSONObject("user")));
		}
		
		if(jsonObj.containsKey(REPLY_USERS)){
			reply.setReplyToUser(jsonObj.getString(REPLY_USERS));
		}
		
		return reply;
	}

}
