/*
 * Copies one topic JSON object into a Topic bean using the key constants above, setting each field
 * only when its key is present. The result is returned typed as Object, so callers must cast it.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Topic;

public class TopicParser extends DataParser {

	public static final String TOPIC_ID = "topic_id";
	public static final String GROUP_ID = "group_id";
	public static final String TITLE = "title";
	public static final String CREATE_TIME = "create_time";
	public static final String CONTENT = "content";
	public static final String TOPIC_TYPE = "topic_type";
	public static final String REPLY_COUNT = "reply_count";
	public static final String PIC_URL = "pic_url";
	public static final String USRE = "user";
	public static final String IS_LIKE = "is_like";
	public static final String GROUP_NAME = "group_name";
	public static final String USER_ID = "user_id";
	public static final String TOPIC_USER_ID = "topic_user_id";

	@Override
	public Object parser(JSONObject jsonObj) throws JSONException {

		Topic topic = new Topic();

		if (jsonObj.containsKey(TOPIC_ID)) {
			topic.setTopicId(jsonObj.getLongValue(TOPIC_ID));
		}
		if (jsonObj.containsKey(GROUP_ID)) {
			topic.setGroupId(jsonObj.getLongValue(GROUP_ID));
		}
		if (jsonObj.containsKey(TITLE)) {
			topic.setTitle(jsonObj.getString(TITLE));
		}
		if (jsonObj.containsKey(CONTENT)) {
			topic.setContent(jsonObj.getString(CONTENT));
		}
		if (jsonObj.containsKey(CREATE_TIME)) {
			topic.setCreateTime(jsonObj.getLongValue(CREATE_TIME));
		}
		if (jsonObj.containsKey(TOPIC_TYPE)) {
			topic.setType(jsonObj.getIntValue(TOPIC_TYPE));
		}
		if (jsonObj.containsKey(REPLY_COUNT)) {
			topic.setReplyCount(jsonObj.getIntValue(REPLY_COUNT));
		}
		if (jsonObj.containsKey(PIC_URL)) {
			// pic_url is stored with setPageUrl, so the picture address ends up in the topic's
			// page URL field.
			topic.setPageUrl(jsonObj.getString(PIC_URL));
		}
		if (jsonObj.containsKey(USRE)) {
			topic.setUser(parserUser(jsonObj.getJSONObject(USRE)));
		}
		if (jsonObj.containsKey(IS_LIKE)) {
			// Unlike the integer flags in the other parsers, is_like is read with getBoolean, so
			// the JSON value is converted to a Boolean rather than compared with 1.
			topic.setFavorite(jsonObj.getBoolean(IS_LIKE));
		}
		
		if(jsonObj.containsKey(GROUP_NAME)){
			topic.setGroupName(jsonObj.getString(GROUP_NAME));
		}
		
		if(jsonObj.containsKey(USER_ID)){
			// user_id and topic_user_id are read into two separate fields, and neither is taken
			// from the nested user object.
			topic.setUserid(jsonObj.getLongValue(USER_ID));
		}
		
		if(jsonObj.containsKey(TOPIC_USER_ID)){
			topic.setTopicUserId(jsonObj.getLongValue(TOPIC_USER_ID));
		}
		return topic;
	}

}
