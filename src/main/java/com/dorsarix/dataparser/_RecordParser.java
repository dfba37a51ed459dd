/*
 * Builds a _Record bean from a record JSON object, copying each present key onto its setter and
 * delegating nested parts. The author goes through parserUser, milestones through parserMilestone,
 * and fast replies, normal replies, topic and group through parserFactory with casts. A User is
 * attached before any key is read, and that same User later receives the top-level user_id,
 * nickname, profile_img, credit and friends. Those top-level keys therefore override matching
 * values from a nested user object. Some keys are written twice, and the later check wins.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.ActivityRecord;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;

public class _RecordParser extends DataParser {

  public static final String PROFILE_IMG = "profile_img";
  public static final String NICKNAME = "nickname";
  public static final String USER_ID = "user_id";
  public static final String RECOMMEND_FRIEND = "recommendUser";
  public static final String GROUP_ID = "group_id";
  public static final String TOPIC_ID = "topic_id";
  public static final String TOPIC = "topic";
  public static final String GROUP = "group";
  public static final String CREDIT = "credit";
  public static final String FRIENDS = "friends";

  @Override
  public _Record parser(JSONObject jsonObj) throws JSONException {
    _Record _record = new _Record();
    // This placeholder User is what the top-level user fields at the end write into when no nested
    // user key is present.
    User user = new User();
    _record.setUser(user);
    if (jsonObj.containsKey("record_id")) {
      _record.setmRecordID(jsonObj.getLongValue("record_id"));
    }
    if (jsonObj.containsKey("record_type")) {
      _record.setmRecordType(jsonObj.getIntValue("record_type"));
    }

    if (jsonObj.containsKey("poi_tag")) {

      _record.setPoiTag(jsonObj.getString("poi_tag"));
    }

    if (jsonObj.containsKey("record_time")) {
      _record.setmRecordTime(jsonObj.getLongValue("record_time"));
    }

    if (jsonObj.containsKey("user_time")) {
      _record.setmUserTime(jsonObj.getLongValue("user_time"));
    }

    if (jsonObj.containsKey("record_img")) {
      _record.setmRecordImageUrl(jsonObj.getString("record_img"));
    }

    if (jsonObj.containsKey("record_content")) {
      _record.setmRecordContent(jsonObj.getString("record_content"));
    }
    if (jsonObj.containsKey("record_count_fastreplys")) {
      _record.setmFastreplysCount(jsonObj
          .getIntValue("record_count_fastreplys"));
    }
    // Checked after record_count_fastreplys, so when both keys are present fast_reply_count
    // decides the count.
    if (jsonObj.containsKey("fast_reply_count")) {
      _record.setmFastreplysCount(jsonObj.getIntValue("fast_reply_count"));

    }

    if (jsonObj.containsKey("record_count_views")) {
      _record.setmViewsCount(jsonObj.getIntValue("record_count_views"));
    }

    if (jsonObj.containsKey("user")) {
      // Reassigns the local user as well as the record's, so the later top-level fields update
      // this parsed User and not the discarded placeholder.
      user = DataParser.parserUser(jsonObj.getJSONObject("user"));
      _record.setUser(user);
    }

    if (jsonObj.containsKey("views")) {
      JSONArray viewsArray = jsonObj.getJSONArray("views");
      // The result array has exactly one slot per JSON element, each parsed by the factory parser
      // for 3 and cast to FastReply.
      FastReply[] fastReplys = new FastReply[viewsArray.size()];

      for (int i = 0; i < fastReplys.length; i++) {
        fastReplys[i] =
            (FastReply) parserFactory(3).parser(viewsArray.getJSONObject(i));
      }

      _record.setmFastReplys(fastReplys);

    }
    if (jsonObj.containsKey("replys")) {
      JSONArray replysArray = jsonObj.getJSONArray("replys");
      // Same pattern as views, using the factory parser for 4 and a NormalReply cast.
      NormalReply[] normalReplys = new NormalReply[replysArray.size()];

      for (int i = 0; i < normalReplys.length; i++) {
        normalReplys[i] =
            (NormalReply) parserFactory(4).parser(replysArray.getJSONObject(i));
      }

      _record.setmNormalReplys(normalReplys);

    }

    if (jsonObj.containsKey("record_count_replys")) {
      _record.setmReplysCount(jsonObj.getIntValue("record_count_replys"));
    }

    if (jsonObj.containsKey("is_fast_reply")) {
      // Only the integer 1 counts as true; 0 or 2 both give false.
      _record.setFastReplied(jsonObj.getIntValue("is_fast_reply") == 1);
    }

    if (jsonObj.containsKey("record_sound")) {
      _record.setmAudioUrl(jsonObj.getString("record_sound"));
    }

    if (jsonObj.containsKey("sound_duration")) {
      _record.setDuration(jsonObj.getIntValue("sound_duration"));
    }

    if (jsonObj.containsKey("play_count")) {
      _record.setPlayCount(jsonObj.getIntValue("play_count"));
    }

    if (jsonObj.containsKey("record_tag")) {
      _record.setmRecordTag(jsonObj.getIntValue("record_tag"));
    }
    if (jsonObj.containsKey("status")) {
      _record.setRecordStatus(jsonObj.getIntValue("status"));
    }
    if (jsonObj.containsKey("isms")) {
      _record.setIsms(1 == jsonObj.getIntValue("isms"));
    }
    if (jsonObj.containsKey("img_size")) {
      _record.setImageSize(jsonObj.getString("img_size"));
    }
    if (jsonObj.containsKey("ms")) {
      _record.setMs(
          DataParser.parserMilestone(jsonObj.getJSONObject("ms")));
    }
    if (jsonObj.containsKey("relation")) {
      JSONArray usersArray = jsonObj.getJSONArray("relation");
      // Each relation entry is a full user object, parsed independently of the record's own
      // author.
      User[] relation = new User[usersArray.size()];

      for (int i = 0; i < relation.length; i++) {
        relation[i] = DataParser.parserUser(usersArray.getJSONObject(i));
      }
      _record.setRelation(relation);
    }

    if (jsonObj.containsKey("active")) {
      JSONObject active = jsonObj.getJSONObject("active");
      // The active object is parsed inline rather than through the factory, and each of its three
      // keys is optional.
      ActivityRecord bean = new ActivityRecord();
      if (active.containsKey("active_id")) {
        bean.setmId(active.getLongValue("active_id"));
      }
      if (active.containsKey("active_name")) {
        bean.setmHeadline(active.getString("active_name"));
      }
      if (active.containsKey("active_tag")) {
        bean.setmTag(active.getIntValue("active_tag"));
      }
      _record.setActivityBean(bean);
    }
    if (jsonObj.containsKey("active_id")) {
      // The top-level active_id is stored on the record apart from the ActivityRecord id, and
      // neither overrides the other.
      _record.setActiveid(jsonObj.getLongValue("active_id"));
    }
    if (jsonObj.containsKey("exp_count")) {
      int expCount = jsonObj.getIntValue("exp_count");
      _record.setExpCount(expCount);
    }
    // profile_img and nickname go onto the record here and again onto the User further down.
    if (jsonObj.containsKey(PROFILE_IMG)) {

      _record.setProfileImageUrl(jsonObj.getString(PROFILE_IMG));

    }

    if (jsonObj.containsKey(NICKNAME)) {
      String nickName = jsonObj.getString(NICKNAME);
      _record.setNickname(nickName);

    }
    if (jsonObj.containsKey(RECOMMEND_FRIEND)) {

      _record.setRecommendUser(DataParser.parserUser(jsonObj
          .getJSONObject(RECOMMEND_FRIEND)));

    }
    
    if(jsonObj.containsKey(GROUP_ID)){
      _record.setGroupid(jsonObj.getLongValue(GROUP_ID));
    }
    
    if(jsonObj.containsKey(TOPIC_ID)){
      _record.setTopicid(jsonObj.getLongValue(TOPIC_ID));
    }
    if (jsonObj.containsKey(TOPIC)) {
      // The cast requires the factory parser for 14 to return a Topic, and the one for 13 below to
      // return a Group.
      Topic topic = (Topic) parserFactory(14).parser(jsonObj.getJSONObject(TOPIC));
      _record.setTopic(topic);

    }
    if (jsonObj.containsKey(GROUP)) {
      Group group = (Group) parserFactory(13).parser(jsonObj.getJSONObject(GROUP));
      _record.setGroup(group);

    }
    
    // These writes go into whichever User is attached now, the nested one or the placeholder, and
    // replace whatever the nested object set for the same field.
    if (jsonObj.containsKey(USER_ID)) {
      user.setId(jsonObj.getLongValue(USER_ID));
    }
    if (jsonObj.containsKey(NICKNAME)) {
      user.setNickname(jsonObj.getString(NICKNAME));
    }
    if (jsonObj.containsKey(PROFILE_IMG)) {
      user.setProfileImageUrl(jsonObj.getString(PROFILE_IMG));
    }
    if (jsonObj.containsKey(CREDIT)) {
      user.setCredit(jsonObj.getIntValue(CREDIT));
    }
    if (jsonObj.containsKey(FRIENDS)) {
      long[] friends = null;
      JSONArray friendsArray = jsonObj.getJSONArray(FRIENDS);
      if (null != friendsArray) {
        int length = friendsArray.size();
        if (length > 0) {
          friends = new long[length];
          for (int i = 0; i < length; i++) {
            friends[i] = friendsArray.getLongValue(i);
          }
        } else {
          // An empty friends array returns early without calling setFriends, so the User keeps its
          // default. This matches falling through only because this block is the last step; any
          // step added after it would be skipped for empty arrays.
          return _record;
        }
        user.setFriends(friends);
      }
    }
    return _record;
  }
}
