/*
 * Builds a User bean from a user JSON object, copying each recognised key onto the bean only when
 * it is present. Scalar fields go straight to setters, and arrays of ids are unpacked into
 * primitive arrays. Nested points of interest are parsed one by one through parserFactory(6) and
 * cast to Poi. Some keys share a target: mobile and phone both fill the mobile number, and
 * weibo_name and opname both fill the weibo name, so the order of the checks decides which value
 * wins. A null input yields an empty User instead of an error.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Birthday;
import com.dorsarix.bean.Poi;
import com.dorsarix.bean.User;

public class UserInfoParser extends DataParser {

  public static final String OPENID = "openid";
  public static final String WEIBONAME = "weibo_name";
  public static final String WAKEUP = "wakeup";
  public static final String OPNAME = "opname";
  public static final String LONGITUDE = "longitude";
  public static final String LATITUDE = "latitude";
  public static final String DISTANCE = "distance";
  public static final String REPLY_COUNT = "reply_count";
  public static final String TOPIC_COUNT = "topic_count";
  public static final String GROUP_USER_AUTH = "group_user_auth";
  public static final String GROUP_USER_STATUS = "group_user_status";
  public static final String LOGINNAME = "loginname";
  public static final String OPEN_TYPE = "open_type";
  public static final String CITY_ID = "city_id";
  public static final String CITY_NAME = "city_name";
  public static final String CREDIT = "credit";
  public static final String CREDIT_CHANGE = "credit_change";

  @Override
  public User parser(JSONObject jsonObj) throws JSONException {
    User user = new User();
    // Declared outside the ops block but only assigned inside it.
    int[] opts = null;
    if (null != jsonObj) {
      if (jsonObj.containsKey("user_id")) {
        user.setId(jsonObj.getLongValue("user_id"));
      }

      // phone is read only when mobile is absent, so a payload with both keeps mobile; e.g.
      // {"mobile":"a","phone":"b"} sets the mobile number to a.
      if (jsonObj.containsKey("mobile")) {

        user.setMobile(jsonObj.getString("mobile"));

      } else if (jsonObj.containsKey("phone")) {
        user.setMobile(jsonObj.getString("phone"));
      }

      if (jsonObj.containsKey("email")) {

        user.setEmail(jsonObj.getString("email"));

      }

      if (jsonObj.containsKey("profile_img")) {

        user.setProfileImageUrl(jsonObj.getString("profile_img"));

      }

      if (jsonObj.containsKey("page_img")) {
        user.setCoverImageUrl(jsonObj.getString("page_img"));
      }

      if (jsonObj.containsKey("bb_page_img")) {
        user.setBbCoverImageUrl(jsonObj.getString("bb_page_img"));
      }

      if (jsonObj.containsKey("nickname")) {
        String nickName = jsonObj.getString("nickname");
        user.setNickname(nickName);

      }

      if (jsonObj.containsKey("user_state")) {

        user.setType(jsonObj.getIntValue("user_state"));

      }

      if (jsonObj.containsKey("bb_birthday")) {

        // The long from bb_birthday is wrapped in a Birthday bean rather than stored as a bare
        // number.
        user.setBirthday(new Birthday(jsonObj.getLongValue("bb_birthday")));

      }

      if (jsonObj.containsKey("bb_name")) {

        user.setBabyName(jsonObj.getString("bb_name"));

      }

      if (jsonObj.containsKey("bb_sexual")) {

        user.setBabySexual(jsonObj.getIntValue("bb_sexual"));

      }

      // A null or empty friends array leaves the friends field untouched, so callers see the
      // bean's default rather than a zero-length array; e.g. [7, 9] becomes long[]{7, 9}.
      if (jsonObj.containsKey("friends")) {
        long[] friends = null;
        JSONArray friendsArray = jsonObj.getJSONArray("friends");
        if (null != friendsArray) {
          int length = friendsArray.size();
          if (length > 0) {
            friends = new long[length];
            for (int i = 0; i < length; i++) {
              friends[i] = friendsArray.getLongValue(i);
            }
            user.setFriends(friends);
          }
        }
      }

      if (jsonObj.containsKey("notify")) {
        int[] notifys = null;

        JSONArray notifysArray = jsonObj.getJSONArray("notify");
        // A null array is treated as length 0, which skips the copy exactly as an empty array
        // does.
        int length = null != notifysArray ? notifysArray.size() : 0;
        if (length > 0) {
          notifys = new int[length];
          for (int i = 0; i < length; i++) {
            notifys[i] = notifysArray.getIntValue(i);
          }
          user.setNotifies(notifys);
        }
      }

      if (jsonObj.containsKey("ops")) {
        JSONArray opsArray = jsonObj.getJSONArray("ops");
        int length = null != opsArray ? opsArray.size() : 0;
        if (length > 0) {
          opts = new int[length];
          for (int i = 0; i < length; i++) {
            opts[i] = opsArray.getIntValue(i);
          }
          user.setOpts(opts);
        }
      }

      if (jsonObj.containsKey("pois")) {

        // Each element must be a JSON object; it is parsed by the factory parser for 6, and the
        // cast requires that parser to return a Poi.
        JSONArray locationsArray = jsonObj.getJSONArray("pois");
        if (null != locationsArray) {
          int length = locationsArray.size();
          if (length > 0) {
            Poi[] locations = new Poi[length];
            for (int i = 0; i < length; i++) {
              locations[i] =
                  (Poi) parserFactory(6).parser(
                      locationsArray.getJSONObject(i));
            }
            user.setPois(locations);
          }
        }
      }
      if (jsonObj.containsKey("logintype")) {
        int loginType = jsonObj.getIntValue("logintype");
        user.setLoginType(loginType);
      }
      if (jsonObj.containsKey("exp_count")) {
        int expCount = jsonObj.getIntValue("exp_count");
        user.setExpCount(expCount);
      }

      // Distance is read as an int, while the two coordinates below are read as floats.
      if (jsonObj.containsKey(DISTANCE)) {
        int distance = jsonObj.getIntValue(DISTANCE);
        user.setDistance(distance);
      }
      if (jsonObj.containsKey(LATITUDE)) {
        float latitude = jsonObj.getFloatValue(LATITUDE);
        user.setLatitude(latitude);
      }
      if (jsonObj.containsKey(LONGITUDE)) {
        float longtitude = jsonObj.getFloatValue(LONGITUDE);
        user.setLongitude(longtitude);
      }

      if (jsonObj.containsKey(LOGINNAME)) {
        String loginName = jsonObj.getString(LOGINNAME);
        user.setLoginName(loginName);
      }

      if (jsonObj.containsKey(WEIBONAME)) {
        user.setWeiboName(jsonObj.getString(WEIBONAME));
      }

      if (jsonObj.containsKey(WAKEUP)) {
        // Only the value week, in any letter case, sets the flag; any other string, such as day,
        // leaves it false.
        boolean weekUp = (jsonObj.getString(WAKEUP).equalsIgnoreCase("week"));
        user.setNeedToWakeup(weekUp);
      }

      // Writes the same weibo name field as weibo_name above; because this check runs later,
      // opname wins when both keys are present.
      if (jsonObj.containsKey(OPNAME)) {
        user.setWeiboName(jsonObj.getString(OPNAME));
      }

      if (jsonObj.containsKey(OPENID)) {
        user.setOpenid(jsonObj.getLongValue(OPENID));
      }
      if (jsonObj.containsKey(GROUP_USER_STATUS)) {
        user.setGroupUserStatus(jsonObj.getIntValue(GROUP_USER_STATUS));
      }
      if (jsonObj.containsKey(GROUP_USER_AUTH)) {
        user.setGroupUserAuth(jsonObj.getIntValue(GROUP_USER_AUTH));
      }
      
      if (jsonObj.containsKey(TOPIC_COUNT)) {
          user.setTopicCount(jsonObj.getIntValue(TOPIC_COUNT));
        }
      if (jsonObj.containsKey(REPLY_COUNT)) {
          user.setReplyCount(jsonObj.getIntValue(REPLY_COUNT));
        }
      if (jsonObj.containsKey(CITY_ID)) {
          user.setCityId(jsonObj.getIntValue(CITY_ID));
        }
      if (jsonObj.containsKey(CITY_NAME)) {
          user.setCityName(jsonObj.getString(CITY_NAME));
        }
      if (jsonObj.containsKey(CREDIT)) {
          user.setCredit(jsonObj.getIntValue(CREDIT));
        }
      if (jsonObj.containsKey(CREDIT_CHANGE)) {
          // The whole jsonObj is passed to parserCreditChange, not just the value stored under
          // credit_change.
          user.setCreateChange(DataParser.parserCreditChange(jsonObj));
        }
      if (jsonObj.containsKey(OPEN_TYPE)) {
          user.setOpenType(jsonObj.getIntValue(OPEN_TYPE));
        }

    }
    return user;
  }
}
