/*
 * Turns one activity JSON object into an Activity bean. Scalar fields are copied key by key, and
 * three optional arrays become User and String arrays. Every field is guarded by containsKey, so a
 * partial response yields a partly filled bean rather than an error. The friends and high_users
 * lists both use parserUser but have different shapes, as noted below.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.User;

public class ActivityParser extends DataParser {

	@Override
	public Activity parser(JSONObject jsonObj) throws JSONException {

		Activity activity = new Activity();
		if(jsonObj.containsKey("active_id")){
			// fastjson's getLongValue and getIntValue return 0 when the key maps to null, so an id
			// or count that is present but null becomes 0 here.
			activity.setAactivityId(jsonObj.getLongValue("active_id"));
		}
		
		if(jsonObj.containsKey("title")){
			activity.setTitle(jsonObj.getString("title"));
		}
		
		if(jsonObj.containsKey("create_time")){
			activity.setCreateTime(jsonObj.getLongValue("create_time"));
		}
		
		if(jsonObj.containsKey("profile_img")){
			activity.setImageUrl(jsonObj.getString("profile_img"));
		}
		
		if(jsonObj.containsKey("record_count")){
			activity.setCount(jsonObj.getIntValue("record_count"));
		}
		if (jsonObj.containsKey("status")) {
			activity.setStatus(jsonObj.getIntValue("status"));
		}
		if (jsonObj.containsKey("descn")) {
			activity.setDescription(jsonObj.getString("descn"));
		}
		if (jsonObj.containsKey("start_time")) {
			activity.setStartTime(jsonObj.getString("start_time"));
		}
		if (jsonObj.containsKey("end_time")) {
			activity.setEndTime(jsonObj.getString("end_time"));
		}
		if (jsonObj.containsKey("place")) {
			activity.setPlace(jsonObj.getString("place"));
		}
		if(jsonObj.containsKey("award_status")){
			activity.setAwardStatus(jsonObj.getIntValue("award_status"));
		}

		if(jsonObj.containsKey("friends")){
			JSONArray array = jsonObj.getJSONArray("friends");
			User[] friends = null;
			// When "friends" holds null, the array stays null and setFriends is never called, so
			// the bean keeps whatever it already had.
			if(array != null){
			    friends = new User[array.size()];
				for(int i =0; i < array.size(); i++){
					JSONObject jsonObject = array.getJSONObject(i);
					// Each friend entry wraps its user under a "user" key, unlike high_users
					// below, whose entries are user objects themselves.
					User user = parserUser(jsonObject.getJSONObject("user"));
					friends[i] = user;
				}
				activity.setFriends(friends);
			}
		}
		if(jsonObj.containsKey("high_users")){
			JSONArray array = jsonObj.getJSONArray("high_users");
			User[] highUsers = null;
			if(array != null){
			    highUsers = new User[array.size()];
				for(int i =0; i < array.size(); i++){
					JSONObject jsonObject = array.getJSONObject(i);
					User highUser = parserUser(jsonObject);
					highUsers[i] = highUser;
				}
				activity.setTopUsers(highUsers);
			}
		}
		if(jsonObj.containsKey("favorite")){
			activity.setFavorite(jsonObj.getIntValue("favorite"));
		}
		if(jsonObj.containsKey("favorite_count")){
			activity.setFavoriteCount(jsonObj.getIntValue("favorite_count"));
		}
		if(jsonObj.containsKey("active_share_msg")){
			activity.setActivityMessage(jsonObj.getString("active_share_msg"));
		}
		if(jsonObj.containsKey("record_share_msg")){
			activity.setRecordMessage(jsonObj.getString("record_share_msg"));
		}
		if(jsonObj.containsKey("record_imgs")){
			JSONArray array = jsonObj.getJSONArray("record_imgs");
			String[] images = null;
			if(array != null){
				images = new String[array.size()];
				for(int i =0; i < array.size(); i++){
					// Image entries are read as strings one by one, in the same order as the JSON
					// array.
					images[i] = array.getString(i);
				}
				activity.setRecordUrlArray(images);
			}
		}
		return activity;
	}
	

}
