/*
 * Converts one group JSON object into a Group bean. The public constants name the JSON keys, and
 * parser copies each matching value into the bean only when its key is present, leaving defaults
 * otherwise. Two flags are turned into booleans, and several keys go to setters whose names differ
 * from the key, as noted below.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Group;

public class GroupParser extends DataParser {

	/**
	 * Changing a constant's value changes which JSON key parser reads for that field.
	 */
	public static final String GROUP_ID = "group_id";
	public static final String GROUP_NAME = "name";
	public static final String GROUP_DESCN = "descn";
	public static final String GROUP_PAGE_URL = "page_url";
	public static final String GROUP_USER_COUNT = "user_count";
	public static final String GROUP_TOPIC_COUNT = "topic_count";
	public static final String GROUP_REPLY_COUNT = "reply_count";
	public static final String GROUP_APPLY_COUNT = "apply_count";
	public static final String GROUP_TYPE = "group_type";
	public static final String IS_MY_GROUP = "my_group";
	public static final String IS_AUDIT = "audit";
	public static final String IS_AUTH = "auth";
	public static final String GROUP_USER_STATUS = "status";
	public static final String GROUP_HIT = "group_hit";
	public static final String JOIN_WAY = "join_way";
	public static final String TOPIC_NEW = "topic_new";
	public static final String REPLY_NEW = "reply_new";

	@Override
	public Group parser(JSONObject jsonObj) throws JSONException {

		Group group = new Group();
		if(jsonObj.containsKey(GROUP_ID)){
			group.setGroupId(jsonObj.getLongValue(GROUP_ID));
		}
		if(jsonObj.containsKey(GROUP_NAME)){
			group.setGroupName(jsonObj.getString(GROUP_NAME));
		}
		if(jsonObj.containsKey(GROUP_DESCN)){
			group.setDescription(jsonObj.getString(GROUP_DESCN));
		}
		// page_url is stored as the cover image URL.
		if(jsonObj.containsKey(GROUP_PAGE_URL)){
			group.setCoverImageUrl(jsonObj.getString(GROUP_PAGE_URL));
		}
		if(jsonObj.containsKey(GROUP_USER_COUNT)){
			group.setUserCount(jsonObj.getIntValue(GROUP_USER_COUNT));
		}
		if(jsonObj.containsKey(GROUP_TOPIC_COUNT)){
			group.setTopicCount(jsonObj.getIntValue(GROUP_TOPIC_COUNT));
		}
		if(jsonObj.containsKey(GROUP_REPLY_COUNT)){
			group.setReplyCount(jsonObj.getIntValue(GROUP_REPLY_COUNT));
		}
		if(jsonObj.containsKey(GROUP_APPLY_COUNT)){
			group.setApplyCount(jsonObj.getIntValue(GROUP_APPLY_COUNT));
		}
		if(jsonObj.containsKey(GROUP_TYPE)){
			group.setGroupType(jsonObj.getIntValue(GROUP_TYPE));
		}
		if(jsonObj.containsKey(IS_MY_GROUP)){
			// Only the value 1 means true. A value of 0 or 2, or a null value (which reads as 0),
			// gives false.
			if(jsonObj.getIntValue(IS_MY_GROUP) == 1){
				group.setIsMyGroup(true);
			}else{
				group.setIsMyGroup(false);
			}
		}
		if(jsonObj.containsKey(IS_AUDIT)){
			// Same rule as my_group: an audit value of 1 gives true, and anything else gives
			// false.
			group.setIsAudit(jsonObj.getIntValue(IS_AUDIT) == 1 ? true : false);
		}
		if(jsonObj.containsKey(IS_AUTH)){
			// The auth value goes into the user type rather than into a boolean flag, so values
			// other than 0 and 1 are kept unchanged.
			group.setUserType(jsonObj.getIntValue(IS_AUTH));
		}
		if(jsonObj.containsKey(GROUP_USER_STATUS)){
			group.setStatus(jsonObj.getIntValue(GROUP_USER_STATUS));
		}
		if(jsonObj.containsKey(GROUP_HIT)){
			group.setGroupHit(jsonObj.getIntValue(GROUP_HIT));
		}
		if(jsonObj.containsKey(JOIN_WAY)){
			group.setJoinWay(jsonObj.getIntValue(JOIN_WAY));
		}
		if(jsonObj.containsKey(TOPIC_NEW)){
			group.setTopicNew(jsonObj.getIntValue(TOPIC_NEW));
		}
		if(jsonObj.containsKey(REPLY_NEW)){
			group.setReplyNew(jsonObj.getIntValue(REPLY_NEW));
		}
		return group;
	}

}
