/*
 * Turns one topic-reply JSON object into a TopicReply bean by copying each known key onto its
 * matching setter. Every key is optional and guarded by containsKey, so a missing key leaves the
 * bean's own default in place. The nested user object is handed to the inherited parserUser, so a
 * reply carries a fully parsed User rather than just an id.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.TopicReply;

public class TopicReplyParser extends DataParser {

  public static final String REPLY_ID = "reply_id";
  public static final String USER = "user";
  public static final String CREATE_TIME = "create_time";
  public static final String CONTENT = "content";
  public static final String FLOOR = "floor";
  public static final String CONTENT_TYPE = "content_type";
  public static final String PIC_IMG = "pic_img";
  public static final String DURATION = "duration";
  public static final String REPLY_TYPE = "reply_type";
  public static final String GROUP_ID = "group_id";
  public static final String TOPIC_ID = "topic_id";
  public static final String REPLY_USERS = "reply_users";

  @Override
  public TopicReply parser(JSONObject jsonObj) throws JSONException {
    TopicReply reply = new TopicReply();
    if (jsonObj.containsKey(REPLY_ID)) {
      reply.setReplyId(jsonObj.getLongValue(REPLY_ID));
    }

    if (jsonObj.containsKey(TOPIC_ID)) {
      reply.setTopicId(jsonObj.getLongValue(TOPIC_ID));
    }

    if (jsonObj.containsKey(GROUP_ID)) {
      reply.setGroupId(jsonObj.getLongValue(GROUP_ID));
    }
    if (jsonObj.containsKey(CREATE_TIME)) {
      reply.setCreateTime(jsonObj.getLongValue(CREATE_TIME));
    }
    if (jsonObj.containsKey(CONTENT)) {
      reply.setContent(jsonObj.getString(CONTENT));
    }
    if (jsonObj.containsKey(PIC_IMG)) {
      reply.setPictureUrl(jsonObj.getString(PIC_IMG));
    }
    if (jsonObj.containsKey(CONTENT_TYPE)) {
      reply.setContentType(jsonObj.getIntValue(CONTENT_TYPE));
    }
    if (jsonObj.containsKey(REPLY_TYPE)) {
        reply.setReplyType(jsonObj.getIntValue(REPLY_TYPE));
      }
    if (jsonObj.containsKey(FLOOR)) {
      reply.setFloor(jsonObj.getIntValue(FLOOR));
    }
    if (jsonObj.containsKey(USER)) {
      // The value under user must be a JSON object; parserUser builds the User from it, and this
      // method reads none of its fields itself.
      reply.setUser(parserUser(jsonObj.getJSONObject(USER)));
    }
    if (jsonObj.containsKey(DURATION)) {

      reply.setDuration(jsonObj.getIntValue(DURATION));
    }
    if (jsonObj.containsKey(REPLY_USERS)) {
      // reply_users is kept as one raw string and is not split or parsed into User beans.
      reply.setReplyToUser(jsonObj.getString(REPLY_USERS));
    }
    return reply;
  }

}
