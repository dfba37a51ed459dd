/*
 * Converts the app's bean objects (users, areas, replies, milestones, records, groups, topics,
 * activities) into fastjson JSONObject trees with snake_case keys. Every method is static and
 * keeps no state, so each call builds and returns a fresh object. formatRecord is the widest entry
 * point: it nests milestone, user, reply, activity, group and topic objects by calling the other
 * formatters, and formatUser is reused wherever a user appears. Optional text fields are written
 * only when non-empty, while most numeric fields are always written, so readers of the output must
 * tolerate absent keys.
 */
package com.dorsarix.dataformat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.ActivityRecord;
import com.dorsarix.bean.Areas;
import com.dorsarix.bean.AudioReply;
import com.dorsarix.bean.FastReply;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.Knowledge;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.NormalReply;
import com.dorsarix.bean.Poi;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.bean.area.City;
import com.dorsarix.bean.area.Province;

public class DataFormat {

    /**
     * The user must be non-null. Empty or null strings and empty arrays leave their keys out
     * entirely rather than writing "" or [], so a user with no friends has no "friends" key at
     * all.
     */
    public static JSONObject formatUser(User user) {
        JSONObject data = new JSONObject();
        data.put("user_id", user.getId());

        String email = user.getEmail();
        if (!TextUtils.isEmpty(email)) {
            data.put("email", email);
        }

        String mobile = user.getMobile();
        if (!TextUtils.isEmpty(mobile)) {
            data.put("mobile", mobile);
        }

        String profileImg = user.getProfileImageUrl();
        if (!TextUtils.isEmpty(profileImg)) {
            data.put("profile_img", profileImg);
        }

        String pageImg = user.getCoverImageUrl();
        if (!TextUtils.isEmpty(pageImg)) {
            data.put("page_img", pageImg);
        }

        String nickname = user.getNickname();
        if (!TextUtils.isEmpty(nickname)) {
            data.put("nickname", nickname);
        }

        // user_state comes from getType and is always written, even when it is zero.
        int userState = user.getType();
        data.put("user_state", userState);

        if (user.getBirthday() != null) {
            data.put("bb_birthday", user.getBirthday().getDate());
        }

        String bbName = user.getBabyName();
        if (!TextUtils.isEmpty(bbName)) {
            data.put("bb_name", bbName);
        }
        int bbSexual = user.getBabySexual();
        data.put("bb_sexual", bbSexual);

        // friends
        long[] friends = user.getFriends();
        // jsFriends stays null and the key is never put when the array is null or empty; otherwise
        // each long is added one by one in array order.
        JSONArray jsFriends = null;
        if (friends != null && friends.length > 0) {
            jsFriends = new JSONArray(friends.length);
            for (int i = 0; i < friends.length; i++) {
                jsFriends.add(friends[i]);
            }

            data.put("friends", jsFriends);
        }

        // notify
        int[] notify = user.getNotifies();
        JSONArray jsNotify = null;
        if (notify != null && notify.length > 0) {
            jsNotify = new JSONArray(notify.length);
            for (int i = 0; i < notify.length; i++) {
                jsNotify.add(notify[i]);
            }

            data.put("notify", jsNotify);
        }

        // ops
        int[] admin = user.getOpts();
        JSONArray jsAdmin = null;
        if (admin != null && admin.length > 0) {
            jsAdmin = new JSONArray(admin.length);
            for (int i = 0; i < admin.length; i++) {
                jsAdmin.add(admin[i]);
            }

            data.put("ops", jsAdmin);
        }

        // pois
        Poi[] pois = user.getPois();
        // Each Poi becomes a two-key object {poi_id, poi_tag}, so every element of the array must
        // be non-null.
        JSONArray jsPoi = null;
        if (pois != null && pois.length > 0) {
            jsPoi = new JSONArray(pois.length);
            JSONObject poiObj = null;
            for (Poi poi : pois) {
                poiObj = new JSONObject();
                poiObj.put("poi_id", poi.getPoiId());
                poiObj.put("poi_tag", poi.getPoiTag());
                jsPoi.add(poiObj);
            }
            data.put("pois", jsPoi);
        }

        // Only a true flag writes anything, and always the fixed string "week"; false leaves the
        // "wakeup" key absent.
        if (user.isNeedToWakeup()) {
            data.put("wakeup", "week");
        }

        // Only a positive id is written, so 0 or a negative value reads as no city on the output
        // side.
        if(user.getCityId() > 0){
        	data.put("city_id", user.getCityId());
        }
        
        if(!TextUtils.isEmpty(user.getCityName())){
        	data.put("city_name", user.getCityName());
        }
        
        // Both credit values are always written; credit_change is taken from getCreateChange.
        data.put("credit", user.getCredit());
        data.put("credit_change", user.getCreateChange());
        
        return data;
    }

    /**
     * Builds two levels: area_list holds one object per province, each with a "citys" array of
     * {id, name, provinceId}. The enhanced for loops need getProvices and getCities to return
     * non-null collections; an empty province list yields "area_list": [].
     */
    public static JSONObject formatAreas(Areas areas) {
    	JSONObject data = new JSONObject();
    	
    	JSONArray provice_lists = new JSONArray();
    	for(Province province : areas.getProvices()){
    		JSONObject province_obj = new JSONObject();
    		province_obj.put("province_id", province.getAreaId());
    		province_obj.put("province_name", province.getAreaName());
    		
    		JSONArray city_lists = new JSONArray();
    		for(City city : province.getCities()){
    			JSONObject city_obj = new JSONObject();
    			city_obj.put("id", city.getAreaId());
    			city_obj.put("name", city.getAreaName());
    			city_obj.put("provinceId", city.getProvinceId());
    			city_lists.add(city_obj);
    		}
    		province_obj.put("citys", city_lists);
    		provice_lists.add(province_obj);
    	}
    	data.put("area_list", provice_lists);
    	return data;
    }
    
    public static JSONObject formatFastReply(FastReply fastReply) {
        // The 4 passed to the constructor only sizes the map and does not limit how many keys can
        // be added.
        JSONObject data = new JSONObject(4);
        
        // Keys must match what the reader of this JSON expects, so each spelling is kept exactly
        // as written here.
        data.put("fastrely_id", fastReply.getReplyID());
        data.put("fastreply_time", fastReply.getReplyTime());
        data.put("exp", fastReply.getReplyExp());
        if (fastReply.getReplyUser() != null) {
            data.put("user", formatUser(fastReply.getReplyUser()));            
        }
        
        return data;
    }

    public static JSONObject formatNormalReply(NormalReply normalReply) {
        JSONObject data = new JSONObject(4);
        data.put("reply_id", normalReply.getReplyID());
        data.put("reply_time", normalReply.getReplyTime());

        data.put("reply_type", normalReply.getReplyType());
        // Duration is added only for AudioReply instances, read through getDurtion; plain replies
        // have no "duration" key.
        if(normalReply instanceof AudioReply){
        	data.put("duration", ((AudioReply)normalReply).getDurtion());
        }
        
        if (!TextUtils.isEmpty(normalReply.getReplyContent())) {
        	data.put("reply_content", normalReply.getReplyContent());
        }
        // The reply's author is nested through formatUser and omitted when the reply has no user.
        if (normalReply.getReplyUser() != null) {
            data.put("user", formatUser(normalReply.getReplyUser()));            
        }
        
        return data;
    }
    
    public static JSONObject formatMilestone(Milestone ms){
    	JSONObject data = new JSONObject(8);
    	data.put("ms_id", ms.getID());
    	if(!TextUtils.isEmpty(ms.getTitle())){
    		data.put("ms_title", ms.getTitle());
    	}
    	if(!TextUtils.isEmpty(ms.getHint())){
    		data.put("ms_hint", ms.getHint());
    	}
    	if(!TextUtils.isEmpty(ms.getIcon())){
    		data.put("ms_icon", ms.getIcon());
    	}
    	data.put("ms_time", ms.getTime());
    	data.put("recorded", ms.isRecorded()? 1 : 0);
    	data.put("readed", ms.isReaded() ? 1 : 0);
    	// Knowledge is nested only when present; formatKnowledge itself does no null check on its
    	// argument.
    	if(ms.getKnowledge() != null){
    		data.put("knowledge", formatKnowledge(ms.getKnowledge()));
    	}
    	return data;
    }

    /**
     * Content and image URL are put without any emptiness check, unlike the optional fields in the
     * other formatters.
     */
    private static JSONObject formatKnowledge(Knowledge kn){
    	JSONObject data = new JSONObject(2);
    	data.put("k_content",kn.getContent());
    	data.put("k_img", kn.getImageUrl());
    	
    	return data;
    }
    
    public static JSONObject formatRecord(_Record record) {
        // 17 is only an initial capacity hint for the backing map.
        JSONObject data = new JSONObject(17);
        data.put("record_id", record.getRecordID());
        data.put("record_type", record.getRecordType());
        if (!TextUtils.isEmpty(record.getPoiTag())) {
            data.put("poi_tag", record.getPoiTag());

        }
        data.put("record_time", record.getRecordTime());
        data.put("user_time", record.getUserTime());
        if (!TextUtils.isEmpty(record.getRecordImageUrl())) {
            data.put("record_img", record.getRecordImageUrl());
        }
        if (!TextUtils.isEmpty(record.getRecordContent())) {
            data.put("record_content", record.getRecordContent());
        }

        // written as "<[1]>*<[0]>"
        int[] imageSize = record.getImageSize();
        if (imageSize != null) {
            // Example: an imageSize of {640, 480} writes "480*640". The array must hold at least
            // two elements or indexing throws.
            data.put("img_size", imageSize[1] + "*" + imageSize[0]);
        }

        // Counters are written only when positive, so a zero or negative count leaves its key
        // absent.
        if (record.getReplysCount() > 0) {
            data.put("record_count_replys", record.getReplysCount());
        }
        if (record.getFastreplysCount() > 0) {
            data.put("record_count_fastreplys", record.getFastreplysCount());
        }
        if (record.getViewsCount() > 0) {
            data.put("record_count_views", record.getViewsCount());
        }

        // The milestone flag is always written as 1 or 0, and the milestone itself is nested only
        // when present.
        data.put("isms", record.isIsms() ? 1 : 0);
        if(record.getMs() != null){
        	data.put("ms", formatMilestone(record.getMs()));
        }
        
        // Each related user is formatted in full through formatUser, so every element must be
        // non-null.
        User[] relatons = record.getRelation();
        if (relatons != null && relatons.length > 0) {
            JSONArray jsRel = new JSONArray(relatons.length);
            for (User rel : relatons) {
                jsRel.add(formatUser(rel));
            }

            data.put("relation", jsRel);
        }

        if (record.getUser() != null) {
            data.put("user", formatUser(record.getUser()));
        }

        FastReply[] fastReply = record.getFastReplys();        
        if (fastReply != null && fastReply.length > 0) {
            JSONArray jsFastReplys = new JSONArray(fastReply.length);
            for (FastReply r : fastReply) {
                jsFastReplys.add(formatFastReply(r));
            }

            // Fast replies are stored under the key "views", while normal replies below go under
            // "replys".
            data.put("views", jsFastReplys);
        }

        NormalReply[] normalReplys = record.getNormalReplys();
        if (normalReplys != null && normalReplys.length > 0) {
        	JSONArray jsNormalReplys = new JSONArray(normalReplys.length);
            for (NormalReply r : normalReplys) {
            	jsNormalReplys.add(formatNormalReply(r));
            }
            data.put("replys", jsNormalReplys);
        }
        
        // When isActivity is true, getActivity must return non-null, because formatActivity reads
        // its fields directly.
        if(record.isActivity()){
        	data.put("active", formatActivity(record.getActivity()));
        }
        
        // Play count, duration and sound URL are added together, and only for audio records.
        if(record.isAudioRecord()){
        	data.put("play_count", record.getmPlayCount());
        	data.put("sound_duration", record.getDuration());
        	data.put("record_sound", record.getAudioUrl());
        }
        
        // Tag, status and exp_count are always written, whatever the record type.
        data.put("record_tag", record.getRecordTag());
        data.put("status", record.getRecordStatus());
        data.put("exp_count", record.getExpCount());
        
        if(record.getGroup() != null){
        	data.put("group", formatGroup(record.getGroup()));
        }
        
        if(record.getTopic() != null){
        	data.put("topic", formatTopic(record.getTopic()));
        }
        return data;
    }

    /**
     * my_group is always written as 1 or 0, whereas audit is written as 1 only when true and is
     * absent otherwise.
     */
    public static JSONObject formatGroup(Group group){
		JSONObject data = new JSONObject();
		data.put("group_id", group.getGroupId());
		data.put("name", group.getGroupName());
		if(!TextUtils.isEmpty(group.getDescription())){
			data.put("descn", group.getDescription());
		}
		
		if(!TextUtils.isEmpty(group.getCoverImageUrl())){
			data.put("page_url", group.getCoverImageUrl());
		}
		
		data.put("user_count",  group.getUserCount());
		data.put("topic_count", group.getTopicCount());
		data.put("reply_count", group.getReplyCount());
		data.put("apply_count", group.getApplyCount());
		
		data.put("group_type", group.getGroupType());
		if(group.isMyGroup()){
			data.put("my_group", 1);	
		} else {
			data.put("my_group", 0);
		}
		
		if(group.isAudit()){
			data.put("audit", 1);
		}
		
		// The "auth" key carries the value of getUserType.
		data.put("auth", group.getUserType());
		data.put("status", group.getStatus());
		
		data.put("group_hit", group.getGroupHit());
		data.put("topic_new", group.getTopicNew());
		data.put("reply_new", group.getReplyNew());
		return data;
	}

	/**
	 * Unlike the other formatters, the author is formatted without a null check, so getUser must
	 * return non-null here or formatUser throws.
	 */
	public static JSONObject formatTopic(Topic tp){

		JSONObject data = new JSONObject();
		
		data.put("topic_id", tp.getTopicId());
		data.put("group_id", tp.getGroupId());
		data.put("title", tp.getTitle());
		if(!TextUtils.isEmpty(tp.getContent())){
			data.put("content", tp.getContent());
		}
		
		data.put("create_time", tp.getCreateTime());
		data.put("topic_type", tp.getType());
		data.put("reply_count", tp.getReplyCount());
		data.put("user", formatUser(tp.getUser()));
		// The favorite flag becomes is_like as 1 or 0, and pic_url is added only when the page URL
		// is non-empty.
		data.put("is_like", tp.isFavorite() ? 1 : 0);
		if(!TextUtils.isEmpty(tp.getPageUrl())){
			data.put("pic_url", tp.getPageUrl());
		}
		return data;
	}
    
    /**
     * Writes only three fields with no null checks, so the activity and its getters are used as
     * given.
     */
    public static JSONObject formatActivity(ActivityRecord active){
    	JSONObject data = new JSONObject();
    	data.put("active_id", active.getmId());
    	data.put("active_name", active.getmHeadline());
    	data.put("active_tag", active.getmTag());
    	return data;
    }
    
}
