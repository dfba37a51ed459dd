/*
 * Turns fastjson JSONObject responses into beans and loose containers. parserFactory maps an
 * integer type code to a new parser instance whose parser(JSONObject) builds one bean. The static
 * helpers walk the arrays in a response, call the factory once per element, and cast each result
 * to the expected bean class. Most helpers return a Hashtable that reuses the keys they read and
 * adds an entry only when the key is present, so callers must test for a missing key rather than a
 * null value. No state is shared between calls; every factory call creates a fresh parser.
 */
package com.dorsarix.dataparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Activities;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.ActivityAward;
import com.dorsarix.bean.Areas;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.Record;
import com.dorsarix.bean.Reply;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.TopicReply;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Declared abstract although it has no abstract method, so instances come only from the types
 * parserFactory creates; the static helpers need no instance at all.
 */
public abstract class DataParser {

	/**
	 * Type codes for parserFactory. Each value must stay equal to its case label there, because
	 * the first six cases use hex literals rather than these names, and a renumbering here would
	 * silently route codes to the wrong parser.
	 */
	public static final int PARSER_TYPE_RECORD = 0x000;
	public static final int PARSER_TYPE_MAILSTONE = 0x001;
	public static final int PARSER_TYPE_USER = 0x002;
	public static final int PARSER_TYPE_FASTREPLY = 0x003;
	public static final int PARSER_TYPE_NORMALREPLY = 0x004;
	public static final int PARSER_TYPE_KNOWLEDGE = 0x005;
	public static final int PARSER_TYPE_POI = 0x006;
	public static final int PARSER_TYPE__RECORD = 0x007;
	public static final int PARSER_TYPE_ACTIVITY = 0x008;
	public static final int PARSER_TYPE_ACTIVITY_AWARD = 0x009;
	public static final int PARSER_TYPE_PROVINCE = 0x00a;
	public static final int PARSER_TYPE_CITY = 0x00b;
	public static final int PARSER_TYPE_AREAS = 0x00c;
	public static final int PARSER_TYPE_GROUP = 0x00d;
	public static final int PARSER_TYPE_TOPIC = 0x00e;
	public static final int PARSER_TYPE_TOPICREPLY = 0x00f;

	/**
	 * Response keys. Most Hashtable-returning helpers below reuse the same string as the output
	 * key, so callers look results up with the constant they would use to read the JSON.
	 */
	public static final String USER = "user";
	public static final String SINA_FRIENS_USERS = "sinaFriendUsers";
	public static final String SINA_USERS = "sinaUsers";
	public static final String INVITE_SINA_USERS = "inviteSinaUsers";
	public static final String FRIEND_REQUEST = "friend_request";
	public static final String IMPORTMENT_MESSAGE = "important_message";
	public static final String NEW_RECORD = "new_record";
	public static final String APP_MESSAGE = "app";
	public static final String TOTAL_COUNT = "count";
	public static final String USERS = "users";
	public static final String RECORD_INFO = "record_info";
	public static final String REPLY_LIST = "reply_list";
	public static final String REPLY_INFO = "reply_info";
	public static final String BEST_REPLY = "best_reply";
	public static final String TOPIC_INFO = "topic_info";
	public static final String TOPIC_LIST = "topic_list";
	public static final String USER_LIST = "user_list";
	public static final String CURRENT_PAGE = "current_page";
	public static final String LAST_USRE_ID = "last_user_id";
	public static final String LAST_FLOOR = "last_floor";
	public static final String TOTAL_PAGE = "total_page";
	public static final String LAST_TOPIC_ID = "last_topic_id";
	public static final String TOPIC_TOTAL_COUNT = "total_count";
	public static final String CREDIT_CHANGE = "credit_change";
	public static final String LAST_REPLY_ID = "last_reply_id";

	public static final String GROUP_INFO = "group_info";
	public static final String GROUP_LIST = "group_list";
	public static final String LAST_GROUP_ID = "last_group_id";
	/**
	 * Same text as USER_LIST, so parserNearbyUsers and parserGroupUsers read and write the same
	 * key.
	 */
	public static final String NEARBY_USERLIST = "user_list";
	public static final String LIST = "list";
	public static final String ACTIVITY_INFO = "active_info";
	public static final String ACTIVITY_AWARDS = "active_rewards";

	/**
	 * Paging flag, read with getIntValue in most helpers, so a present key stores an Integer;
	 * parserRecordReplies stores the raw JSON value instead.
	 */
	public static final String IS_FINAL = "isFinal";

	/**
	 * Returns a new parser on every call. Callers must pass one of the PARSER_TYPE codes: any
	 * other code, for example 0x010, reaches default and returns null, and every helper chains
	 * .parser(...) straight onto the result, which would then throw NullPointerException.
	 */
	public static DataParser parserFactory(int parseType) {
		DataParser parser = null;

		switch (parseType) {
		case 0x000:
			parser = new RecordParser();
			break;
		case 0x001:
			parser = new MileStoneParser();
			break;
		case 0x002:
			parser = new UserInfoParser();
			break;
		case 0x003:
			parser = new FastReplyParser();
			break;
		case 0x004:
			parser = new NormalReplyParser();
			break;
		case 0x005:
			parser = new KnowLedgeParser();
			break;
		case PARSER_TYPE_POI:
			parser = new PoiParser();
			break;
		case PARSER_TYPE__RECORD:
			parser = new _RecordParser();
			break;
		case PARSER_TYPE_ACTIVITY:
			parser = new ActivityParser();
			break;
		case PARSER_TYPE_ACTIVITY_AWARD:
			parser = new ActivityAwardParser();
			break;
		case PARSER_TYPE_PROVINCE:
			parser = new ProvinceParser();
			break;
		case PARSER_TYPE_CITY:
			parser = new CityParser();
			break;
		case PARSER_TYPE_AREAS:
			parser = new AreasParser();
			break;
		case PARSER_TYPE_GROUP:
			parser = new GroupParser();
			break;
		case PARSER_TYPE_TOPIC:
			parser = new TopicParser();
			break;
		case PARSER_TYPE_TOPICREPLY:
			parser = new TopicReplyParser();
			break;
		default:
			break;
		}

		return parser;
	}

	/**
	 * The base implementation yields null. The helpers cast whatever the factory's instance
	 * returns, and casting null succeeds, so a null bean would pass into arrays and Vectors
	 * unchanged.
	 */
	public Object parser(JSONObject jsonObj) throws JSONException {
		return null;
	}

	/**
	 * Collects an optional last_record_id as a Long from getLong, the records array as _Record
	 * objects in an array sized to the JSON array, and isFinal as an int. Keys missing from the
	 * input are simply absent from the table.
	 */
	public static Hashtable<String, Object> parserRecords(JSONObject jsonObj)
			throws JSONException {

		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey("last_record_id"))
			hash.put("last_record_id", jsonObj.getLong("last_record_id"));
		if (jsonObj.containsKey("records")) {
			JSONArray jsonArray = jsonObj.getJSONArray("records");
			_Record[] records = new _Record[jsonArray.size()];
			JSONObject jsonRecord;
			for (int i = 0; i < jsonArray.size(); i++) {
				jsonRecord = jsonArray.getJSONObject(i);
				// One factory call per element, so a three-element records array creates three
				// parser instances.
				records[i] = (_Record)DataParser.parserFactory(PARSER_TYPE__RECORD).parser(jsonRecord);			
		}
			 hash.put("records", records);
		}
		if (jsonObj.containsKey("isFinal"))
			hash.put("isFinal", jsonObj.getIntValue("isFinal"));
		return hash;
		
	}

	public static _Record parserRecord(JSONObject jsonObj) {
		return (_Record) DataParser.parserFactory(PARSER_TYPE__RECORD).parser(
				jsonObj);
	}

	public static User parserUser(JSONObject jsonObj) {
		return (User) DataParser.parserFactory(DataParser.PARSER_TYPE_USER)
				.parser(jsonObj);
	}

	/**
	 * Parses a user list into a User array, returning null when neither list key exists rather
	 * than an empty array.
	 */
	public static User[] parserUsers(JSONObject jsonObj) throws JSONException {
		JSONArray jsonArray = null;
		// user_list wins when both keys are present; users is consulted only when user_list is
		// absent.
		if (jsonObj.containsKey(USER_LIST))
			jsonArray = jsonObj.getJSONArray(USER_LIST);
		else
			if (jsonObj.containsKey(USERS))
				jsonArray = jsonObj.getJSONArray(USERS);
		if (jsonArray == null)
			return null;
		User[] users = new User[jsonArray.size()];
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonUser = jsonArray.getJSONObject(i);
			User user;
			// An entry may wrap the user under a user key or be the user object itself; both
			// shapes go to the same USER parser.
			if (jsonUser.containsKey(USER))
				user = (User) DataParser.parserFactory(DataParser.PARSER_TYPE_USER)
						.parser(jsonUser.getJSONObject(USER));
			else
				user = (User) DataParser.parserFactory(DataParser.PARSER_TYPE_USER)
						.parser(jsonUser);
			users[i] = user;
		}
		return users;
	}

	/**
	 * Returns one two-slot row per entry: slot 0 the User from the nested user object, slot 1 the
	 * request time as a Long.
	 */
	public static Object[][] parserFriendsRequests(JSONObject jsonObj)
			throws JSONException {
		JSONArray jsonArray = jsonObj.getJSONArray(USERS);
		if (jsonArray == null)
			return null;
		Object[][] requests = new Object[jsonArray.size()][2];
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObjs = jsonArray.getJSONObject(i);
			User user = (User) DataParser.parserFactory(DataParser.PARSER_TYPE_USER)
					.parser(jsonObjs.getJSONObject("user"));
			// getLong returns a Long that is unboxed into a long here, so every entry is expected
			// to carry req_time.
			long request_time = jsonObjs.getLong("req_time");
			requests[i] = new Object[] { user, new Long(request_time) };
		}
		return requests;
	}

	/**
	 * Same row layout as parserFriendsRequests, but slot 1 holds an Integer rec_reason, which
	 * reads as 0 when absent because getIntValue defaults to 0.
	 */
	public static Object[][] parserFriendsRecommend(JSONObject jsonObj)
			throws JSONException {

		JSONArray jsonArray = jsonObj.getJSONArray(USERS);
		if (jsonArray == null)
			return null;

		Object[][] requests = new Object[jsonArray.size()][2];
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObjs = jsonArray.getJSONObject(i);
			User user = (User) DataParser.parserFactory(DataParser.PARSER_TYPE_USER)
					.parser(jsonObjs.getJSONObject("user"));
			int rec_reason = jsonObjs.getIntValue("rec_reason");
			requests[i] = new Object[] { user, new Integer(rec_reason) };
		}
		return requests;
	}

	/**
	 * Returns parsed users followed by the session string in one Object array.
	 */
	public static Object[] parserSearchUser(JSONObject jsonObj)
			throws JSONException {
		JSONArray jsonArray = jsonObj.getJSONArray(USERS);
		// An empty users array returns null, whereas parserFriendsRequests returns a zero-length
		// array in that case.
		if (jsonArray == null || jsonArray.size() == 0){
			return null;
		}
		// One extra slot at the end for the session: with 3 users the array has length 4, users at
		// indexes 0 to 2 and the session at index 3.
		Object[] objs = new Object[jsonArray.size() + 1];
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonUser = jsonArray.getJSONObject(i);
			objs[i] = DataParser.parserFactory(DataParser.PARSER_TYPE_USER)
					.parser(jsonUser);

		}
		String session = jsonObj.getString("session");
		objs[objs.length-1] = session;
		return objs;
	}

	/**
	 * Returns null for a missing or empty users array; otherwise rows of the User and its sigid
	 * string.
	 */
	public static Object[][] parserContactInfo(JSONObject jsonObj)
			throws JSONException {
		JSONArray jsonArray = jsonObj.getJSONArray(USERS);
		if (jsonArray == null || jsonArray.size() == 0)
			return null;
		Object[][] requests = new Object[jsonArray.size()][2];
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObjs = jsonArray.getJSONObject(i);
			User user = (User) DataParser.parserFactory(DataParser.PARSER_TYPE_USER)
					.parser(jsonObjs.getJSONObject("user"));
			String sigid = jsonObjs.getString("sigid");
			requests[i] = new Object[] { user, sigid };
		}
		return requests;
	}

	/**
	 * Each row holds two Integers, optype then result, each 0 when its key is absent because
	 * getIntValue defaults to 0.
	 */
	public static Object[][] parserOpsShareResult(JSONObject jsonObj)
			throws JSONException {
		JSONArray jsonArray = jsonObj.getJSONArray("share_result");
		if (jsonArray == null)
			return null;
		Object[][] share_results = new Object[jsonArray.size()][2];
		for (int i = 0; i < jsonArray.size(); i++) {
			share_results[i][0] = new Integer(jsonArray.getJSONObject(i)
					.getIntValue("optype"));
			share_results[i][1] = new Integer(jsonArray.getJSONObject(i)
					.getIntValue("result"));
		}
		return share_results;
	}

	/**
	 * Returns the parsed Record under record and the share outcomes as a Vector of strings under
	 * share_result.
	 */
	public static Hashtable<String, Object> parserPubRecordResult(
			JSONObject jsonObj) throws JSONException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		JSONObject recordJson = jsonObj.getJSONObject("record");
		Record record = (Record) DataParser.parserFactory(
				DataParser.PARSER_TYPE_RECORD).parser(recordJson);
		// share_result is read without a presence check and iterated directly, so the response
		// must include it.
		JSONArray jsonArray = jsonObj.getJSONArray("share_result");
		Vector<String> vector = new Vector<String>();
		for (int i = 0; i < jsonArray.size(); i++) {
			int optype = new Integer(jsonArray.getJSONObject(i).getIntValue(
					"optype")).intValue();
			int result = new Integer(jsonArray.getJSONObject(i).getIntValue(
					"result")).intValue();
			// Each outcome is flattened to optype|result text, e.g. optype 2 and result 1 become
			// "2|1"; callers split on the bar to recover the pair.
			vector.add(new StringBuilder(String.valueOf(optype)).append("|")
					.append(result).toString());
		}
		hash.put("record", record);
		hash.put("share_result", vector);
		return hash;
	}

	/**
	 * Unlike parserRecords, entries go through PARSER_TYPE_RECORD into Record objects held in a
	 * raw Vector, and the session string is stored beside them; Hashtable rejects null values, so
	 * session must be present.
	 */
	public static Hashtable<String, Object> parserUserRecords(JSONObject jsonObj)
			throws JSONException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		JSONArray jsonArray = jsonObj.getJSONArray("records");
		Vector records = new Vector();
		JSONObject jsonRecord;

		for (int i = 0; i < jsonArray.size(); i++) {
			jsonRecord = jsonArray.getJSONObject(i);
			records.add((Record) DataParser.parserFactory(DataParser.PARSER_TYPE_RECORD)
					.parser(jsonRecord));
		}

		String session = jsonObj.getString("session");
		hash.put("records", records);
		hash.put("session", session);
		return hash;
	}

	/**
	 * Reads the mss array into a Milestone array of the same length; the mss key must be present
	 * because its size is taken directly.
	 */
	public static Milestone[] parserMailStones(JSONObject jsonObj)
			throws JSONException {
		JSONArray jsonArray = jsonObj.getJSONArray("mss");
		Milestone[] mss = new Milestone[jsonArray.size()];
		for (int i = 0; i < jsonArray.size(); i++) {
			mss[i] = (Milestone) DataParser.parserFactory(
					DataParser.PARSER_TYPE_MAILSTONE).parser(
					jsonArray.getJSONObject(i));
		}
		return mss;
	}

	public static Milestone parserMilestone(JSONObject jsonObj) {
		return (Milestone) DataParser.parserFactory(
				DataParser.PARSER_TYPE_MAILSTONE).parser(jsonObj);
	}

	/**
	 * Returns the result field, 0 when absent because getIntValue defaults to 0.
	 */
	public static int parserDelRecord(JSONObject jsonObj) throws JSONException {
		return jsonObj.getIntValue("result");
	}

	/**
	 * Gathers up to five independent sections of a message summary into one table; each section is
	 * added only when its key is present.
	 */
	public static Hashtable<String, Object> parserMessageResult(
			JSONObject jsonObj) throws JSONException {

		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		JSONArray jsonArray;
		Vector requests;
		int i;

		if (jsonObj.containsKey(TOTAL_COUNT))
			hash.put(TOTAL_COUNT, jsonObj.getIntValue(TOTAL_COUNT));
		if (jsonObj.containsKey(FRIEND_REQUEST)) {
			jsonArray = jsonObj.getJSONArray(FRIEND_REQUEST);
			requests = new Vector();
			int j = 0;
			// The do/while(true) with a leading break walks indexes 0 to size-1 and also stops at
			// once if the array is null.
			do {
				if (jsonArray == null || j >= jsonArray.size())
					break;
				JSONObject jsonObjs = jsonArray.getJSONObject(j);
				User user = (User) DataParser.parserFactory(
						DataParser.PARSER_TYPE_USER).parser(
						jsonObjs.getJSONObject("user"));
				Hashtable<String,Object> request = new Hashtable<String, Object>();
				if(jsonObjs.containsKey("req_time"))
					request.put("req_time", jsonObjs.getLong("req_time").longValue());
				request.put("user", user);
				requests.add(request);
				j++;
			} while (true);
			hash.put(FRIEND_REQUEST, requests);
		}
		if (jsonObj.containsKey(IMPORTMENT_MESSAGE)) {
			JSONObject imsgObj = jsonObj.getJSONObject(IMPORTMENT_MESSAGE);
			jsonArray = imsgObj.getJSONArray("mss");
			Vector messages = new Vector();
			i = 0;
			do {
				if (jsonArray == null || i >= jsonArray.size())
					break;
				Milestone ms = (Milestone) DataParser.parserFactory(
						DataParser.PARSER_TYPE_MAILSTONE).parser(
						jsonArray.getJSONObject(i));
				messages.add(ms);
				i++;
			} while (true);
			// The unread count is appended after the milestones, so the last element of this
			// Vector is an Integer and those before it are Milestone objects; with 2 milestones
			// and count 5 the Vector is [ms0, ms1, 5].
			messages.add(Integer.valueOf(imsgObj.getIntValue("count")));
			hash.put(IMPORTMENT_MESSAGE, messages);
		}
		if (jsonObj.containsKey(NEW_RECORD)) {
			JSONObject newRecord = jsonObj.getJSONObject(NEW_RECORD);
			requests = new Vector();
			int recordcount = newRecord.getIntValue("count");
			long lastRecordId = newRecord.getLongValue("last_record_id");
			// Packed as long[]{lastRecordId, count}: the int count widens to long, index 0 is the
			// id and index 1 the count, and the Vector holds exactly this one array.
			requests.add(new long[] { lastRecordId, recordcount });
			hash.put(NEW_RECORD, requests);
		}
		if (jsonObj.containsKey(APP_MESSAGE)) {
			jsonArray = jsonObj.getJSONArray(APP_MESSAGE);
			Hashtable<Integer, Integer> apps = new Hashtable<Integer, Integer>();
			i = 0;
			do {
				if (jsonArray == null || i >= jsonArray.size())
					break;
				JSONObject app = jsonArray.getJSONObject(i);
				int appid = app.getIntValue("app_id");
				int count = app.getIntValue("count");
				// Keyed by app_id; a repeated app_id keeps the count seen last.
				apps.put(appid, count);
				i++;
			} while (true);
			hash.put(APP_MESSAGE, apps);
		}
		return hash;
	
	}

	/**
	 * Hashtable rejects null values, so request, error_code and error_msg must all be present or
	 * put throws NullPointerException.
	 */
	public static Hashtable<String, String> parserErrorResult(JSONObject jsonObj)
			throws JSONException {
		Hashtable<String, String> hash = new Hashtable<String, String>();
		String request = jsonObj.getString("request");
		String error_code = jsonObj.getString("error_code");
		String error_msg = jsonObj.getString("error_msg");
		hash.put("request", request);
		hash.put("error_code", error_code);
		hash.put("error_msg", error_msg);
		return hash;
	}

	/**
	 * Returns state and size as ints, version and url as strings, and the message lines joined
	 * into one string.
	 */
	public static Hashtable<String, Object> parserUpdateInfo(JSONObject jsonObj)
			throws JSONException {

		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		String message = "";
		// state and size default to 0 when absent; version and url must exist because Hashtable
		// refuses null values.
		int state = jsonObj.getIntValue("state");
		String version = jsonObj.getString("version");
		int size = jsonObj.getIntValue("size");
		String url = jsonObj.getString("url");
		JSONArray jsonArray = jsonObj.getJSONArray("message");
		for (int i = 0; i < jsonArray.size(); i++) {
			// Each line is followed by a newline, so ["a","b"] yields "a\nb\n", and an empty array
			// leaves message with no characters.
			message = (new StringBuilder(String.valueOf(message))).append(
					jsonArray.getString(i)).append('\n').toString();

		}
		hash.put("state", state);
		hash.put("version", version);
		hash.put("size", size);
		hash.put("url", url);
		hash.put("message", message);
		return hash;
	
	}

	/**
	 * Returns typed arrays keyed by the response keys; every value is an Object array so one map
	 * type holds all three sections.
	 */
	public static Hashtable<String, Object[]> parserBackgroundMessage(
			JSONObject jsonObj) throws JSONException {

		Hashtable<String, Object[]> hash = new Hashtable<String, Object[]>();
		// A null response yields an empty table instead of an exception; this is the only helper
		// here that checks its argument for null.
		if (jsonObj == null)
			return hash;
		if (jsonObj.containsKey("mss")) {
			JSONArray mssJson = jsonObj.getJSONArray("mss");
			Milestone[] mss = new Milestone[mssJson.size()];
			for (int i = 0; i < mss.length; i++) {
				JSONObject msJson = mssJson.getJSONObject(i);
				mss[i] = (Milestone) DataParser.parserFactory(
						DataParser.PARSER_TYPE_MAILSTONE).parser(msJson);
			}
			hash.put("mss", mss);
		}

		if (jsonObj.containsKey("messages")) {
			JSONArray recordsJson = jsonObj.getJSONArray("messages");
			// Parsed as Record through PARSER_TYPE_RECORD, whereas parserUserMessages parses its
			// messages key into _Record.
			Record[] records = new Record[recordsJson.size()];
			for (int i = 0; i < records.length; i++) {
				JSONObject recordJson = recordsJson.getJSONObject(i);
				records[i] = (Record) DataParser.parserFactory(
						DataParser.PARSER_TYPE_RECORD).parser(recordJson);
			}
			hash.put("messages", records);
		}

		if (jsonObj.containsKey("genmessage")) {
			JSONObject gen = jsonObj.getJSONObject("genmessage");
			String content = gen.getString("content");
			int type = gen.getIntValue("type");
			// Stored as Object[]{content, type} with type autoboxed to Integer.
			hash.put("genmessage", new Object[] { content, type });
		}
		return hash;
	}

	/**
	 * Builds a page of _Record messages plus an optional updated user and the paging values
	 * isFinal and last_id.
	 */
	public static Hashtable<String, Object> parserUserMessages(
			JSONObject jsonObj) throws JSONException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey("messages")) {
			JSONArray array = jsonObj.getJSONArray("messages");
			if (array != null) {
				Vector records = new Vector();
				for (int i = 0; i < array.size(); i++) {
					JSONObject json = array.getJSONObject(i);
					_Record record = (_Record) DataParser.parserFactory(
							DataParser.PARSER_TYPE__RECORD).parser(json);
					records.addElement(record);
				}
				hash.put("messages", records);
			}
		}
		if (jsonObj.containsKey("update_user")) {
			User user = DataParser.parserUser(jsonObj.getJSONObject("update_user"));
			// The update_user object is stored under the shorter key user, so callers read it back
			// with user.
			hash.put("user", user);
		}
		if (jsonObj.containsKey("isFinal")) {
			hash.put("isFinal", jsonObj.getIntValue("isFinal"));
		}
		if (jsonObj.containsKey("last_id")) {
			// last_id is read with getLongValue and stored as a Long.
			hash.put("last_id", jsonObj.getLongValue("last_id"));
		}
		return hash;
	}

	/**
	 * Returns the result field, 0 when absent.
	 */
	public static int parserActiveResult(JSONObject jsonObj)
			throws JSONException {
		return jsonObj.getIntValue("result");
	}

	/**
	 * Returns the result field, 0 when absent.
	 */
	public static int parserResultCode(JSONObject jsonObj)
			throws JSONException {
		return jsonObj.getIntValue("result");
	}

	
	/**
	 * Returns the result field, 0 when absent.
	 */
	public static int parserSyncContactResult(JSONObject jsonObj)
			throws JSONException {
		return jsonObj.getIntValue("result");
	}
	
	/**
	 * Reads record_list but stores the parsed _Record Vector under records; an empty list leaves
	 * records out of the table entirely.
	 */
	public static Hashtable<String, Object> parserAnoHotRecords(
			JSONObject jsonObj) throws JSONException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey("last_record_id"))
			hash.put("last_record_id", jsonObj.getLong("last_record_id"));
		if (jsonObj.containsKey("record_list")) {
			JSONArray jsonArray = jsonObj.getJSONArray("record_list");
			if (jsonArray.size() > 0) {
				Vector<_Record> records = new Vector<_Record>();
				_Record record;
				JSONObject json;
				for (int i = 0; i < jsonArray.size(); i++) {
					json = jsonArray.getJSONObject(i);
					record = (_Record) DataParser.parserFactory(
							DataParser.PARSER_TYPE__RECORD).parser(json);
					records.addElement(record);
				}
				hash.put("records", records);
			}
		}
		if (jsonObj.containsKey("isFinal")) {
			hash.put("isFinal", jsonObj.getIntValue("isFinal"));
		}
		return hash;
	}

	/**
	 * Returns a page of Reply objects under replies, with the parent record and paging values when
	 * present.
	 */
	public static Hashtable<String, Object> parserRecordReplies(JSONObject jsonObj)
			throws JSONException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey("last_reply_id"))
			hash.put("last_reply_id", jsonObj.getString("last_reply_id"));
		if (jsonObj.containsKey("reply_list")) {
			JSONArray jsonArray = jsonObj.getJSONArray("reply_list");
			if (jsonArray.size() > 0) {
				Vector<Reply> replies = new Vector<Reply>();
				Reply reply;
				JSONObject json;
				for (int i = 0; i < jsonArray.size(); i++) {
					json = jsonArray.getJSONObject(i);
					reply = (Reply) DataParser.parserFactory(
							DataParser.PARSER_TYPE_NORMALREPLY).parser(json);
					replies.addElement(reply);
				}
				hash.put("replies", replies);
			}
		}
		if (jsonObj.containsKey("record_info"))
			hash.put("record_info",DataParser.parserRecord(jsonObj.getJSONObject("record_info")));
		if (jsonObj.containsKey("isFinal"))
			hash.put("isFinal",jsonObj.get("isFinal"));
		return hash;	
	}

	/**
	 * Splits the response into banner and activity lists inside one Activities bean, plus paging
	 * values.
	 */
	public static Hashtable<String, Object> parserActivities(JSONObject jsonObj)
			throws JSONException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey("last_active_id"))
			hash.put("last_active_id", jsonObj.getLong("last_active_id"));
		if(jsonObj.containsKey(IS_FINAL))
			hash.put(IS_FINAL, jsonObj.getIntValue(IS_FINAL));
		// An Activities object is always stored, even when neither list is present; its setters
		// run only for non-empty arrays, so the list fields otherwise keep the values Activities
		// starts with.
		Activities activities = new Activities();
		if (jsonObj.containsKey("banner_list")) {
			JSONArray jsonArray = jsonObj.getJSONArray("banner_list");
			if (jsonArray.size() > 0) {
				Vector<Activity> bannerlist = new Vector<Activity>();
				Activity activity;
				JSONObject json;
				for (int i = 0; i < jsonArray.size(); i++) {
					json = jsonArray.getJSONObject(i);
					activity = (Activity) DataParser.parserFactory(
							DataParser.PARSER_TYPE_ACTIVITY).parser(json);
					bannerlist.addElement(activity);
				}
				activities.setBannerList(bannerlist);
			}
		}
		if (jsonObj.containsKey("active_list")) {
			JSONArray jsonArray = jsonObj.getJSONArray("active_list");
			if (jsonArray.size() > 0) {
				Vector<Activity> activelist = new Vector<Activity>();
				Activity activity;
				JSONObject json;
				for (int i = 0; i < jsonArray.size(); i++) {
					json = jsonArray.getJSONObject(i);
					activity = (Activity) DataParser.parserFactory(
							DataParser.PARSER_TYPE_ACTIVITY).parser(json);
					activelist.addElement(activity);
				}
				activities.setActivityList(activelist);
			}
		}
		hash.put("activities", activities);
		return hash;
	
	}

	
	/**
	 * Same record_list handling as parserAnoHotRecords, plus the activity detail.
	 */
	public static Hashtable<String, Object> parserActivityRecords(JSONObject jsonObj)
			throws JSONException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey("last_record_id"))
			hash.put("last_record_id", jsonObj.getLong("last_record_id"));
		if (jsonObj.containsKey("record_list")) {
			JSONArray jsonArray = jsonObj.getJSONArray("record_list");
			if (jsonArray.size() > 0) {
				Vector<_Record> records = new Vector<_Record>();
				_Record record;
				JSONObject json;
				for (int i = 0; i < jsonArray.size(); i++) {
					json = jsonArray.getJSONObject(i);
					record = (_Record) DataParser.parserFactory(
							DataParser.PARSER_TYPE__RECORD).parser(json);
					records.addElement(record);
				}
				hash.put("records", records);
			}
		}
		if (jsonObj.containsKey(ACTIVITY_INFO))
			hash.put("active_info",DataParser.parserFactory(
					DataParser.PARSER_TYPE_ACTIVITY).parser(jsonObj.getJSONObject(ACTIVITY_INFO)) );
		if (jsonObj.containsKey("isFinal"))
			hash.put("isFinal",jsonObj.getIntValue("isFinal"));
		return hash;	
	}

	
	
	/**
	 * Output keys are shortened: recmd_user becomes recmd and sys_user becomes sys, each a raw
	 * Vector of User built by parserUser.
	 */
	public static Hashtable<String, Object> parserRecmdFriends(JSONObject jsonObj) throws JSONException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		JSONArray array;
		Vector users;
		int i;
		if (jsonObj.containsKey("recmd_user")) {
			array = jsonObj.getJSONArray("recmd_user");
			users = new Vector();
			for (i = 0; i < array.size(); i++) {
				users.addElement(parserUser(array.getJSONObject(i)));
			}
			hash.put("recmd", users);
		}
		if (jsonObj.containsKey("sys_user")) {
			array = jsonObj.getJSONArray("sys_user");
			users = new Vector();
			for (i = 0; i < array.size(); i++) {
				users.addElement(parserUser(array.getJSONObject(i)));
			}
			hash.put("sys", users);
		}
		return hash;
	}

	/**
	 * Parses up to three user lists, each into a raw Vector of User stored under the same key it
	 * was read from.
	 */
	public static Hashtable<String, Object> parserSinaFriends(JSONObject jsonObj) throws JSONException {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		JSONArray array;
		Vector users;
		int i;
		if (jsonObj.containsKey("sinaFriendUsers")) {
			array = jsonObj.getJSONArray("sinaFriendUsers");
			users = new Vector();
			for (i = 0; i < array.size(); i++) {
				users.addElement(parserUser(array.getJSONObject(i)));
			}
			hash.put("sinaFriendUsers", users);
		}
		if (jsonObj.containsKey("sinaUsers")) {
			array = jsonObj.getJSONArray("sinaUsers");
			users = new Vector();
			for (i = 0; i < array.size(); i++) {
				users.addElement(parserUser(array.getJSONObject(i)));
			}
			hash.put("sinaUsers", users);
		}
		if (jsonObj.containsKey("inviteSinaUsers")) {
			array = jsonObj.getJSONArray("inviteSinaUsers");
			users = new Vector();
			for (i = 0; i < array.size(); i++) {
				users.addElement(parserUser(array.getJSONObject(i)));
			}
			hash.put("inviteSinaUsers", users);
		}
		return hash;
	}

	/**
	 * Parses user_list into a Vector of User; an empty list still stores an empty Vector, unlike
	 * the group and topic helpers.
	 */
	public static Hashtable<String, Object> parserNearbyUsers(JSONObject jsonObj) throws JSONException{
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		if(jsonObj.containsKey(NEARBY_USERLIST)){
			Vector<User> users = new Vector<User>();
			User user;
			JSONObject json;
			JSONArray array = jsonObj.getJSONArray(NEARBY_USERLIST);
			for(int i=0;i<array.size();i++){
				json = array.getJSONObject(i);
				user = parserUser(json);
				users.addElement(user);
			}
			hash.put(NEARBY_USERLIST, users);
		}
		return hash;
	}
	
	/**
	 * Parses active_rewards into a Vector of ActivityAward stored under the same key; an empty
	 * array stores an empty Vector.
	 */
	public static Hashtable<String, Object> parserActivityAward(JSONObject jsonObj) throws JSONException{
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		if(jsonObj.containsKey(ACTIVITY_AWARDS)){
			Vector<ActivityAward> awards = new Vector<ActivityAward>();
			ActivityAward award;
			JSONObject json;
			JSONArray array = jsonObj.getJSONArray(ACTIVITY_AWARDS);
			for(int i=0;i<array.size();i++){
				json = array.getJSONObject(i);
				award = (ActivityAward)DataParser.parserFactory(DataParser.PARSER_TYPE_ACTIVITY_AWARD).parser(json);
				awards.addElement(award);
			}
			hash.put(ACTIVITY_AWARDS, awards);
		}
		return hash;
	}
	
	/**
	 * Delegates the whole response to the AREAS parser and returns its result as is.
	 */
	public static Areas parserAreas(JSONObject jsonObj) throws JSONException{
		Areas area = (Areas)DataParser.parserFactory(DataParser.PARSER_TYPE_AREAS).parser(jsonObj);
		return area;
	}

	/**
	 * Returns paging values and a List of Group objects parsed from group_list.
	 */
	public static Hashtable<String, Object> parserGroup(JSONObject jsonObj) throws JSONException {
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(IS_FINAL)) {
			hash.put(IS_FINAL, jsonObj.getIntValue(IS_FINAL));
		}
		if (jsonObj.containsKey(LAST_GROUP_ID)) {
			hash.put(LAST_GROUP_ID, jsonObj.getLongValue(LAST_GROUP_ID));
		}
		if (jsonObj.containsKey(GROUP_LIST)) {
			JSONArray array = jsonObj.getJSONArray(GROUP_LIST);
			// A null or empty group_list leaves GROUP_LIST out of the table, so a missing entry
			// can mean either no key or no groups.
			if (array != null && (array.size() > 0)) {
				List<Group> groups = new ArrayList<Group>();
				for (int i = 0; i < array.size(); i++) {
					Group group = (Group) DataParser
							.parserFactory(DataParser.PARSER_TYPE_GROUP).parser(
									array.getJSONObject(i));
					groups.add(group);
				}
				hash.put(GROUP_LIST, groups);
			}

		}
		return hash;
	}

	/**
	 * Returns paging values, a List of Topic objects when topic_list is non-empty, and the owning
	 * group when group_info is present.
	 */
	public static Hashtable<String, Object> parserTopics(JSONObject jsonObj) throws JSONException {
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(IS_FINAL)) {
			hash.put(IS_FINAL, jsonObj.getIntValue(IS_FINAL));
		}
		if (jsonObj.containsKey(LAST_TOPIC_ID)) {
			// last_topic_id is kept as a String, while last_group_id in parserGroup is a long.
			hash.put(LAST_TOPIC_ID, jsonObj.getString(LAST_TOPIC_ID));
		}
		if (jsonObj.containsKey(TOPIC_LIST)) {
			JSONArray array = jsonObj.getJSONArray(TOPIC_LIST);
			if (array != null && (array.size() > 0)) {
				List<Topic> topics = new ArrayList<Topic>();
				for (int i = 0; i < array.size(); i++) {
					Topic topic = (Topic) DataParser.parserFactory(
							DataParser.PARSER_TYPE_TOPIC).parser(array.getJSONObject(i));
					topics.add(topic);
				}
				hash.put(TOPIC_LIST, topics);
			}

		}
		if (jsonObj.containsKey(GROUP_INFO)) {
			hash.put(GROUP_INFO,DataParser.parserFactory(DataParser.PARSER_TYPE_GROUP)
					.parser(jsonObj.getJSONObject(GROUP_INFO)));
		}
		return hash;
	}
	
	/**
	 * Like parserTopics but adds total_count as an int instead of parsing group_info.
	 */
	public static Hashtable<String,Object> parserUserTopics(JSONObject jsonObj) throws JSONException{
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(IS_FINAL)) {
			hash.put(IS_FINAL, jsonObj.getIntValue(IS_FINAL));
		}
		if (jsonObj.containsKey(LAST_TOPIC_ID)) {
			hash.put(LAST_TOPIC_ID, jsonObj.getString(LAST_TOPIC_ID));
		}
		if (jsonObj.containsKey(TOPIC_LIST)) {
			JSONArray array = jsonObj.getJSONArray(TOPIC_LIST);
			if (array != null && (array.size() > 0)) {
				List<Topic> topics = new ArrayList<Topic>();
				for (int i = 0; i < array.size(); i++) {
					Topic topic = (Topic) DataParser.parserFactory(
							DataParser.PARSER_TYPE_TOPIC).parser(array.getJSONObject(i));
					topics.add(topic);
				}
				hash.put(TOPIC_LIST, topics);
			}

		}
		if (jsonObj.containsKey(TOPIC_TOTAL_COUNT)) {
			hash.put(TOPIC_TOTAL_COUNT, jsonObj.getIntValue(TOPIC_TOTAL_COUNT));
		}
		return hash;
	}
	
	/**
	 * Parses the list key into Group objects; a null or empty list leaves the table empty.
	 */
	public static Hashtable<String,Object> parserQueryGroup(JSONObject jsonObj) throws JSONException{
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(LIST)) {
			JSONArray array = jsonObj.getJSONArray(LIST);
			if (array != null && (array.size() > 0)) {
				List<Group> groups = new ArrayList<Group>();
				for (int i = 0; i < array.size(); i++) {
					Group group = (Group) DataParser
							.parserFactory(DataParser.PARSER_TYPE_GROUP).parser(
									array.getJSONObject(i));
					groups.add(group);
				}
				hash.put(LIST, groups);
			}
		}
		return hash;
	}
	
	/**
	 * Parses the list key into Topic objects; a null or empty list leaves the table empty.
	 */
	public static Hashtable<String,Object> parserQueryTopic(JSONObject jsonObj) throws JSONException{
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(LIST)) {
			JSONArray array = jsonObj.getJSONArray(LIST);
			if (array != null && (array.size() > 0)) {
				List<Topic> topics = new ArrayList<Topic>();
				for (int i = 0; i < array.size(); i++) {
					Topic topic = (Topic) DataParser.parserFactory(
							DataParser.PARSER_TYPE_TOPIC).parser(array.getJSONObject(i));
					topics.add(topic);
				}
				hash.put(LIST, topics);
			}
		}
		return hash;
	}

	
	
	/**
	 * Returns paging values and a List of User objects when user_list is non-empty.
	 */
	public static Hashtable<String, Object> parserGroupUsers(JSONObject jsonObj)
			throws JSONException {
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(IS_FINAL)) {
			hash.put(IS_FINAL, jsonObj.getIntValue(IS_FINAL));
		}
		if (jsonObj.containsKey(LAST_USRE_ID)) {
			hash.put(LAST_USRE_ID, jsonObj.getLongValue(LAST_USRE_ID));
		}
		if (jsonObj.containsKey(USER_LIST)) {
			JSONArray array = jsonObj.getJSONArray(USER_LIST);
			if (array != null && (array.size() > 0)) {
				List<User> users = new ArrayList<User>();
				for (int i = 0; i < array.size(); i++) {
					User user = (User) DataParser.parserFactory(
							DataParser.PARSER_TYPE_USER).parser(array.getJSONObject(i));
					users.add(user);
				}
				hash.put(USER_LIST, users);
			}
		}
		return hash;
	}

	/**
	 * Collects a page of TopicReply objects and, when present, the group, topic, best reply and
	 * page counters into one table.
	 */
	public static Hashtable<String, Object> parserTopicReplies(JSONObject jsonObj)
			throws JSONException {
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(IS_FINAL)) {
			hash.put(IS_FINAL, jsonObj.getIntValue(IS_FINAL));
		}
		if (jsonObj.containsKey(LAST_REPLY_ID)) {
			hash.put(LAST_REPLY_ID, jsonObj.getLongValue(LAST_REPLY_ID));
		}
		if (jsonObj.containsKey(REPLY_LIST)) {
			JSONArray array = jsonObj.getJSONArray(REPLY_LIST);
			if (array != null && (array.size() > 0)) {
				List<TopicReply> replies = new ArrayList<TopicReply>();
				for (int i = 0; i < array.size(); i++) {
					TopicReply reply = (TopicReply) DataParser.parserFactory(
							DataParser.PARSER_TYPE_TOPICREPLY).parser(array.getJSONObject(i));
					replies.add(reply);
				}
				hash.put(REPLY_LIST, replies);
			}
		}
		if (jsonObj.containsKey(GROUP_INFO)) {
			hash.put(GROUP_INFO,DataParser.parserFactory(DataParser.PARSER_TYPE_GROUP)
					.parser(jsonObj.getJSONObject(GROUP_INFO)));
		}
		if (jsonObj.containsKey(LAST_FLOOR)) {
			// Floor and page numbers are read with getInteger and stored as Integer objects.
			hash.put(LAST_FLOOR, jsonObj.getInteger(LAST_FLOOR));
		}
		if (jsonObj.containsKey(CURRENT_PAGE)) {
			hash.put(CURRENT_PAGE, jsonObj.getInteger(CURRENT_PAGE));
		}
		if (jsonObj.containsKey(TOTAL_PAGE)) {
			hash.put(TOTAL_PAGE, jsonObj.getInteger(TOTAL_PAGE));
		}
		if(jsonObj.containsKey(TOPIC_INFO)){
			hash.put(TOPIC_INFO,(Topic)DataParser.parserFactory(DataParser.PARSER_TYPE_TOPIC)
					.parser(jsonObj.getJSONObject(TOPIC_INFO)));
		}
		if(jsonObj.containsKey(BEST_REPLY)){
			TopicReply reply = (TopicReply) DataParser.parserFactory(
					DataParser.PARSER_TYPE_TOPICREPLY)
					.parser(jsonObj.getJSONObject(BEST_REPLY));
			hash.put(BEST_REPLY, reply);
		}
		return hash;
	}

	/**
	 * parserCreditChange receives the whole response, not the credit_change value, because it
	 * looks the key up itself.
	 */
	public static Hashtable<String,Object> parserTopicReplyResult(JSONObject jsonObj) throws JSONException{
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(CREDIT_CHANGE)) {
			hash.put(CREDIT_CHANGE, parserCreditChange(jsonObj));
		}
		if(jsonObj.containsKey(REPLY_INFO)){
			hash.put(REPLY_INFO,DataParser.parserFactory(DataParser.PARSER_TYPE_TOPICREPLY)
					.parser(jsonObj.getJSONObject(REPLY_INFO)));
		}
		return hash;
	}
	
	/**
	 * Stores only the signed credit change, as an Integer, when credit_change is present.
	 */
	public static Hashtable<String, Object> parserDelTopicResult(JSONObject jsonObj) throws JSONException {
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(CREDIT_CHANGE)) {
			hash.put(CREDIT_CHANGE, parserCreditChange(jsonObj));
		}
		return hash;
	}
	
	/**
	 * Returns an empty table when list is missing or empty; otherwise a List of User under list.
	 */
	public static Hashtable<String, Object> parserSearchGroupUser(
			JSONObject jsonObj) throws JSONException {

		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		JSONObject jsonUser;
		JSONArray jsonArray = jsonObj.getJSONArray(LIST);
		if (jsonArray == null || jsonArray.size() == 0) {
			return hash;
		}
		List<User> mUsers = new ArrayList<User>();
		for (int i = 0; i < jsonArray.size(); i++) {
			jsonUser = jsonArray.getJSONObject(i);
			mUsers.add((User) DataParser.parserFactory(DataParser.PARSER_TYPE_USER)
					.parser(jsonUser));
		}
		hash.put(LIST, mUsers);
		return hash;
	}
	
	/**
	 * Converts a signed credit string to an int, returning 0 when the key is absent or the text
	 * cannot be read.
	 */
	public static int parserCreditChange(JSONObject json) {
		if (json.containsKey(CREDIT_CHANGE)) {
			try {
				String credit_str = json.getString(CREDIT_CHANGE);
				// "+12" gives 12 and "-5" gives -5; a value with no sign such as "7" matches
				// neither branch and falls through to return 0.
				if(credit_str.startsWith(("+"))){
					return Integer.parseInt(credit_str.substring(1));
				}else if(credit_str.startsWith(("-"))){
					return -Integer.parseInt(credit_str.substring(1));
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Stores the parsed Group under group_info when that key is present; otherwise the table is
	 * empty.
	 */
	public static Hashtable<String,Object> parserUpdateGroupResult(JSONObject jsonObj) throws JSONException{
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		if (jsonObj.containsKey(GROUP_INFO)) {
			hash.put(GROUP_INFO,DataParser.parserFactory(DataParser.PARSER_TYPE_GROUP)
					.parser(jsonObj.getJSONObject(GROUP_INFO)));
		}
			return hash;
	}

	
}
