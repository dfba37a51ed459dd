/*
 * Client-side API layer that turns each server operation into a blocking round trip.
 * HttpMsgFactoryImpl builds the request message, SynchHttpProxy sends it on the calling thread,
 * and handleErrorResponse sorts the reply into either an error NetworkResult or the parsed
 * JSONObject. Each request path then branches on instanceof: it passes an error through unchanged,
 * or it wraps the body (raw, or parsed by DataParser) in a NetworkResult with code "0". Code "1"
 * marks a missing or non-200 response or an IOException, and code "2" marks a body that could not
 * be decoded or parsed. When the static TEST flag is set, several methods skip the request, some
 * sleep first, and they build their result from literals or from the current user held by
 * WuliApplication. getInstance creates the single instance lazily, and its constructor starts an
 * HttpCommunicator.
 */
package com.dorsarix.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Activity;
import com.dorsarix.bean.Birthday;
import com.dorsarix.bean.JSONMilestoneBlock;
import com.dorsarix.bean.Poi;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.http.HttpCommunicator;
import com.dorsarix.http.HttpHandle;
import com.dorsarix.http.HttpMsg;
import com.dorsarix.http.SynchHttpProxy;
import com.dorsarix.image.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Implements Network with one public method per server operation. All of them share one factory
 * instance and one error classifier, so any change to handleErrorResponse changes the outcome of
 * every request below.
 */
public class WuliNetwork implements Network {
	public static String TAG = "WuliNetwork";

	/**
	 * Public and mutable, and read at the start of each call that has a TEST branch, so flipping
	 * it affects the next call onward. Methods without a TEST branch always send a request.
	 * friendRequest also requires agree to be true before it takes its TEST branch.
	 */
	public static boolean TEST = false;
	

	/**
	 * Text paired with code "1": handleErrorResponse uses it for a null or non-200 response, and
	 * each public method uses it when sending throws IOException.
	 */
	public static final String NETWORK_ERROR_MSG = "网断了，和宝贝玩一会儿再来";
	/**
	 * Text paired with code "2" when a 200 body cannot be decoded or parsed, and with any nonzero
	 * value that synccontact gets back from its result parser.
	 */
	public static final String SERVER_ERROR_MSG = "服务器错误!";

	public static final String SERVER = "https://api.app.example/app/api/";
	/**
	 * Charset that handleErrorResponse passes to new String when decoding a body. A name the
	 * platform does not support would turn every 200 reply into code "2".
	 */
	public static final String ENCODE = "UTF-8";
	public static final String PROTOCOL_VERSION = "1";
	public static final String PLATFORM = "Android";
	public static final String LANGUAGE = "zh";
	/**
	 * Passed with MAX_HTTP_QUEUE to the HttpCommunicator constructor when the singleton is built.
	 * Because getInstance builds only once, changing either value matters only at that first
	 * construction.
	 */
	public static final int MAX_HTTP_THREAD = 3;
	public static final int MAX_HTTP_QUEUE = 4;

	/**
	 * Endpoint names as the server spells them. The constant names do not always match their
	 * values, so search by value when tracing a request; for example URL_USERRECORDS is
	 * mainrecords and URL_SYSMESSAGE is usermessage.
	 */
	public static final String URL_REGIST = "regist";
	public static final String URL_USER = "user";
	public static final String URL_LOGIN = "login";
	public static final String URL_FORGETPWD = "forgetpwd";
	public static final String URL_UPDATEUSER = "updateuser";
	public static final String URL_UPDATEPASSWORD = "updatepassword";
	public static final String URL_UPDATE = "update";
	public static final String URL_ADPOI = "adpoi";
	public static final String URL_DELPOI = "delpoi";
	public static final String URL_UPDATEPOI = "updatepoi";
	public static final String URL_ADDFRIEND = "addfriend";
	public static final String URL_DELFRIEND = "delfriend";
	public static final String URL_FRIENDREQUEST = "friendrequest";
	public static final String URL_FRIENDREQUESTS = "friendrequests";
	public static final String URL_FRIENDREC = "friendrec";
	public static final String URL_FRIENDS = "friends";
	public static final String URL_BACKGROUND = "background";
	public static final String URL_SEARCHUSER = "searchuser";
	public static final String URL_CONTACTINFO = "contactinfo";
	public static final String URL_OPSYNC = "opsync";
	public static final String URL_OPSHARE = "opshare";
	public static final String URL_RECORD = "record";
	public static final String URL_RECORDS = "records";
	public static final String URL_HOTRECORDS = "hotrecords";
	public static final String URL_USERRECORDS = "mainrecords";
	public static final String URL_FASTREPLY = "fastreply";
	public static final String URL_REPLY = "reply";
	public static final String URL_RECORDETAIL = "recorddetail";
	public static final String URL_MESSAGE = "message";
	public static final String URL_SYSMESSAGE = "usermessage";
	public static final String URL_ACTIVE = "active";
	public static final String URL_DELRECORD = "delrecord";
	public static final String URL_SYNCCONTACT = "synccontact";
	public static final String URL_ANOHOTRECORD = "anohotrecords";
	public static final String URL_HOMERECORDS = "homerecords";
	/**
	 * The value is spelled replys on the wire; keep it as it stands even though the constant reads
	 * URL_REPLIES.
	 */
	public static final String URL_REPLIES = "replys";
	public static final String URL_ACTIVITIES = "actives";
	public static final String URL_ACTIVITYINFO = "activeinfo";
	public static final String URL_ACTIVITYRECORDS = "activerecord";
	public static final String URL_RECMDUSERFRIEND = "recmduserfriend";
	public static final String URL_ADDRECMDFRIEND = "addrecmdfriend";
	public static final String URL_FAVORITEACTIVITY = "activefavorite";
	public static final String URL_PLAYRECORD = "playrecord";
	public static final String URL_GETSINAFRIENDS = "getsinafriend";
	public static final String URL_USERNEARBY = "usernearby";
	public static final String URL_GETRECOMMENDFRIEND = "getrecommendfriend";
	public static final String URL_RECOMMENDFRIEND = "recommendfriend";
	public static final String URL_INVITEFRIEND = "invitefriend";
	public static final String URL_ACTIVESHARE = "activeshare";
	public static final String URL_RECORDSHARE = "sharerecord";
	public static final String URL_FEEDBACK = "feedback";
	public static final String URL_SAYHITOFRIEND = "sayhitofriend";
	public static final String URL_ACTIVITYAWARD = "activereward";
	public static final String URL_JOINACTIVE = "joinactive";
	public static final String URL_AREAS = "areas";
	public static final String URL_GROUPS = "groups";
	public static final String URL_NEWGROUPCHECK = "newgroupcheck";
	public static final String URL_TOPICS = "topics";
	public static final String URL_JOINGROUP = "joingroup";
	public static final String URL_NEWGROUP = "newgroup";
	public static final String URL_USERTOPICS = "usertopics";
	public static final String URL_NEWTOPIC = "newtopic";
	public static final String URL_GROUPRECMDUSERS = "grouprecmdusers";
	public static final String URL_GROUPRECMD = "grouprecmd";
	public static final String URL_QUERYGROUP = "querygroup";
	public static final String URL_QUERYTOPIC = "querytopic";
	public static final String URL_GROUPUSERS = "groupusers";
	public static final String URL_NEWTOPICREPLY = "newgroupreply";
	public static final String URL_GROUPREPLYS = "groupreplys";
	public static final String URL_GROUPREPLYDEL = "groupreplydel";
	public static final String URL_GROUPTOPICDEL = "grouptopicdel";
	public static final String URL_GROUPREPLYOP = "groupreplyop";
	public static final String URL_TOPICCMPL = "topiccmpl";
	public static final String URL_GROUPRESFAV = "groupresfav";
	public static final String URL_USERCREDIT = "usercredit";
	public static final String URL_MILLSTONE = "millstone";
	public static final String URL_GROUPUSEROP = "groupuserop";
	public static final String URL_QUERYGROUPUSER = "querygroupuser";
	public static final String URL_GROUPUPDATE = "groupupdate";
	public static final String URL_STARTUP = "startup";
	public static final String URL_DELREPLY = "delreply";

	public static final String PARAM_AUDIO_FILENAME = "filename";

	/** 用户参数 **/
	public static final String PARAM_NICKNAME = "nickname";
	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_EMAIL_SIGID = "email_sigid";
	public static final String PARAM_MOBILE = "mobile";
	public static final String PARAM_MOBILE_SIGID = "mobile_sigid";
	public static final String PARAM_PHONE = "phone";
	public static final String PARAM_BABY_NAME = "bb_name";
	public static final String PARAM_BABY_BIRTHDAY = "bb_birthday";
	public static final String PARAM_BABY_SEXUAL = "bb_sexual";
	public static final String PARAM_USER_STATE = "user_state";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_NEW_PASSWORD = "new_password";
	public static final String PARAM_USER_ID = "user_id";
	public static final String PARAM_TARGET_USER_ID = "target_user_id";
	/**
	 * Same wire key as PARAM_USER_ID. The two names refer to one key, so editing the value of one
	 * does not change the other.
	 */
	public static final String PARAM_ACTIVITIES_USER_ID = "user_id";
	public static final String PARAM_NOTIFY = "notify";
	public static final String PARAM_PROFILE_IMG = "profile_img";
	public static final String PARAM_PAGE_IMG = "page_img";
	public static final String PARAM_BB_PAGE_IMG = "bb_page_img";
	public static final String PARAM_KEYWORD = "keyword";
	public static final String PARAM_LASTUSER_ID = "lastuser_id";
	public static final String PARAM_LENGTH = "length";
	public static final String PARAM_SIGID = "sigid";
	public static final String PARAM_SIG = "sig";

	/** 注册检测参数 **/
	public static final String PARAM_EMAILORPHONE = "emailorphone";

	/** 零碎参数 **/
	public static final String PARAM_PLATFORM = "platform";
	/**
	 * This key uses a hyphen, unlike the underscore style of the other keys; copy it exactly when
	 * adding similar ones.
	 */
	public static final String PARAM_PROTOCOL_VERSION = "protocol-version";
	public static final String PARAM_LANGUAGE = "language";
	public static final String PARAM_VERSION = "version";
	public static final String PARAM_SESSION = "session";
	public static final String PARAM_AGENT = "agent";
	public static final String PARAM_REQUEST = "request";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_USERMESSAGE_LAST_ID = "last_id";

	/** poi参数 **/
	public static final String PARAM_POI_TAG = "poi_tag";
	public static final String PARAM_POI_ID = "poi_id";

	/** 友人 **/
	public static final String PARAM_FRIENDS = "friends";

	/** 错误码相关 **/
	public static final String PARAM_ERROR_CODE = "error_code";
	/**
	 * Optional companion of error_code. When it is absent, the NetworkResult is built with a null
	 * message.
	 */
	public static final String PARAM_ERROR_MSG = "error_msg";

	/** login相关 **/
	public static final String PARAM_LOGINNAME = "loginname";
	/**
	 * Same value as PARAM_USER_LOGINTYPE; both names refer to one wire key.
	 */
	public static final String PARAM_LOGINTYPE = "logintype";
	public static final String PARAM_LOGIN_OPENNAME = "openname";
	public static final String PARAM_OPTOKEN = "optoken";

	/** 同步参数 **/
	public static final String PARAM_SYNCTYPE = "synctype";
	public static final String PARAM_OPTYPE = "optype";
	public static final String PARAM_OPUID = "opuid";
	public static final String PARAM_OPSECRET = "opsecret";
	public static final String PARAM_OPREFRESHTOKEN = "oprefreshtoken";

	/** 分享参数 **/
	public static final String PARAM_OPS = "ops";
	/**
	 * Shares the value ops with PARAM_OPS.
	 */
	public static final String PARAM_SHARE_RECORD_OPS = "ops";
	public static final String PARAM_SHARE_TYPE = "share_type";
	public static final String PARAM_SHARE_DATA = "share_data";
	public static final String PARAM_SHARE_FRIENDS = "friend_ids";

	/** 更新用户区域 **/
	public static final String PARAM_AREA_ID = "area_id";

	/** 更新用户相关 **/
	public static final String PARAM_USER_LOGINTYPE = "logintype";
	public static final String PARAM_USER_TIME = "user_time";

	/** 用户地点相关 **/
	public static final String PARAM_POIS = "pois";
	public static final String PARAM_LAT = "lat";
	public static final String PARAM_LON = "lon";

	/** 阅迹相关 **/
	public static final String PARAM_RECORD_CONTENT = "record_content";
	public static final String PARAM_RECORD_TIME = "record_time";
	public static final String PARAM_RECORD_TYPE = "record_type";
	public static final String PARAM_RECORD_ID = "record_id";
	public static final String PARAM_RECORD_IMG = "record_img";
	public static final String PARAM_RECORD_TAG = "record_tag";
	public static final String PARAM_IMSI = "imsi";
	public static final String PARAM_IMEI = "imei";
	public static final String PARAM_VENDOR = "vendor";
	public static final String PARAM_SCREENSIZE = "screensize";
	public static final String PARAM_AGREE = "agree";
	/**
	 * A value rather than a key, as its VALUE_ prefix shows; compare PARAM_ACCESS_TYPE, which
	 * holds the key access_type.
	 */
	public static final String VALUE_ACCESS_TYPE = "pic";

	/** 非热门阅迹相关 **/
	public static final String PARAM_LASTRECORD_ID = "lastrecord_id";
	/**
	 * Differs from PARAM_LASTRECORD_ID only by an underscore (last_record_id versus
	 * lastrecord_id), so the two are separate keys on the wire.
	 */
	public static final String PARAM_ANOHOT_LASTRECORD_ID = "last_record_id";

	/** 加密相关 **/
	public static final String PARAM_ENCODING = "encoding";
	public static final String PARAM_TIMESTAMP = "timestamp";
	public static final String PARAM_ENCRYPTCODE = "encryptcode";
	public static final String PARAM_ENCRYPTTIME = "encrypttime";

	/** 阅迹相关 **/
	public static final String PARAM_ACCESS_TYPE = "access_type";
	/**
	 * Same value as PARAM_LASTRECORD_ID.
	 */
	public static final String PARAM_HOME_LASTRECORD_ID = "lastrecord_id";
	/**
	 * Identifier used as it stands; its value is the bare key id.
	 */
	public static final String PARMA_FEEDBACK_ID = "id";

	/** 回复相关 **/
	public static final String PARAM_REPLY_SOUND = "reply_sound";
	public static final String PARAM_REPLY_CONTENT = "reply_content";
	public static final String PARAM_RECORD_SOUND = "record_sound";
	public static final String PARAM_LAST_ACTIVITY_ID = "last_active_id";
	public static final String PARAM_ACTIVITY_ID = "active_id";
	public static final String PARAM_MS_ID = "ms_id";
	public static final String PARAM_LAST_MS_ID = "last_ms_id";
	public static final String PARAM_REPLY_USER_IDS = "reply_user_ids";

	/** 推荐好友相关 */
	public static final String PARAM_GETRECMFRIENDID = "friend_id";
	public static final String PARAM_JOIN_GROUP_RECMD_USER_ID = "recmd_user_id";
	public static final String PARAM_JOINGROUP_ACTION = "action";

	/** 新建小组相关 */
	public static final String PARAM_GROUP_DESCN = "descn";
	/**
	 * Shares the wire key type with PARAM_TOPIC_REPLY_TYPE.
	 */
	public static final String PARAM_GROUP_TYPE = "type";
	public static final String PARAM_GROUP_JOIN_WAY = "join_way";
	public static final String PARAM_GROUP_NAME = "name";
	public static final String PARAM_SOUND_DURATION = "sound_duration";
	public static final String PARAM_MANAGE_USER_ID = "manage_user_id";
	public static final String PARAM_GROUP_LAST_ID = "last_group_id";

	/** 搜索小组 */
	public static final String PARAM_QUERY_GROUP_NAME = "group_name";
	public static final String PARAM_QUERY_TOPIC_NAME = "topic_name";
	public static final String PARAM_LAST_TOPIC_ID = "last_topic_id";
	public static final String PARAM_REPLY_ID = "reply_id";
	public static final String PARAM_LAST_USER_ID = "last_user_id";
	/**
	 * Shares page_img with PARAM_PAGE_IMG and PARAM_TOPIC_PAGE_IMG.
	 */
	public static final String PARAM_GROUP_PAGE_IMG = "page_img";
	public static final String PARAM_QUERY_GROUPUSER_USER_NAME = "user_name";
	public static final String PARAM_LAST_REPLY_ID = "last_reply_id";
	public static final String PARAM_GROUP_ID = "group_id";
	/**
	 * content is also the value of PARAM_FEEDBACK_CONTENT.
	 */
	public static final String PARAM_TOPIC_CONTENT = "content";
	public static final String PARAM_TOPIC_REPLY_SOUND = "sound";
	public static final String PARAM_TOPIC_REPLY_DURATION = "duration";
	public static final String PARAM_TOPIC_REPLY_TYPE = "type";
	public static final String PARAM_TOPIC_PAGE_IMG = "page_img";
	public static final String PARAM_TOPIC_TITLE = "title";
	public static final String PARAM_TOPIC_TYPE = "topic_type";
	public static final String PARAM_TOPIC_REPLY_LAST_FLOOR = "last_floor";
	public static final String PARAM_TOPIC_ID = "topic_id";
	public static final String PARAM_RECORD_PUBLIC = "record_public";

	/**
	 * Identifier used as it stands; the value is latitude, spelled in full.
	 */
	public static final String PARAM_NEARBY_LATITIDE = "latitude";
	public static final String PARAM_NEARBY_LONGITUDE = "longitude";

	public static final String PARAM_RECMDFRIEND_RECMD_USER = "recmd_user";
	public static final String PARAM_RECMDFRIEND_SYS_USER = "sys_user";
	public static final String PARAM_RECMDFRIEND_CHANNEL = "channel";
	public static final String PARAM_FEEDBACK_CONTENT = "content";
	public static final String PARAM_SAYHI_SENDMSG_TYPE = "send_msg_type";
	public static final String PARAM_SAYHI_SENDMSG = "send_msg";

	public static final String PARAM_FAVORITE_ACTIVITY_ACTION = "action";

	/**
	 * The key is the single letter m. The VALUE_INVATE_TYPE_ constants below carry the matching
	 * sms, weibo and email values.
	 */
	public static final String PARAM_INVITE_TYPE = "m";
	public static final String PARAM_INVATE_REAL_NAME = "real_name";
	public static final String PARAM_INVATE_ACCOUNT = "account";
	public static final String PARAM_INVATE_OPENID = "openid";
	public static final String PARAM_LID = "lid";
	public static final String PARAM_EXP = "exp";
	public static final String PARAM_EXP_COUNT = "exp_count";

	public static final String PARAM_MS_BLOCK_INDEXS = "ms_block_indexs";
	public static final String PARAM_MS_TIME = "ms_time";
	/**
	 * is_ms and isms are two distinct keys despite the similar names.
	 */
	public static final String PARAM_SHARE_MS = "is_ms";
	public static final String PARAM_ISMS = "isms";
	
	
	/**
	 * Same value as PARAM_RECMDFRIEND_CHANNEL.
	 */
	public static final String PARAM_CHANNEL = "channel";
	public static final String PARAM_CONTACT_DATA = "contact_data";
	
	/**
	 * Camel-case key friendIds, unlike friend_ids in PARAM_SHARE_FRIENDS; the two are different
	 * keys.
	 */
	public static final String PARAM_RECMD_SHARE_FRIENDS = "friendIds";
	
	public static final String PARAM_RECMD_GROUP_FRIEND_IDS = "recmd_user_ids";
	
	/**
	 * Values paired by name with PARAM_TOPIC_TYPE: 0 for normal and 1 for urgent.
	 */
	public static final int VALUE_TOPIC_TYPE_NORMAL = 0;
	public static final int VALUE_TOPIC_TYPE_URGENT = 1;

	/**
	 * Reply kinds 1 to 3, paired by name with PARAM_TOPIC_REPLY_TYPE; newtopicreply takes such a
	 * number as its type argument and forwards it.
	 */
	public static final int VALUE_TOPIC_REPLY_TYPE_WORD = 1;
	public static final int VALUE_TOPIC_REPLY_TYPE_PICTURE = 2;
	public static final int VALUE_TOPIC_REPLY_TYPE_AUDIO = 3;

	public static final String VALUE_INVATE_TYPE_SMS = "sms";
	public static final String VALUE_INVATE_TYPE_WEIBO = "weibo";
	public static final String VALUE_INVATE_TYPE_EMAIL = "email";

	/**
	 * Group kinds 1 to 3, paired by name with PARAM_GROUP_TYPE.
	 */
	public static final int VALUE_NEWGROUP_TYPE_AGE = 1;
	public static final int VALUE_NEWGROUP_TYPE_CITY = 2;
	public static final int VALUE_NEWGROUP_TYPE_NORMAL = 3;

	/**
	 * Join modes 1 and 2, paired by name with PARAM_GROUP_JOIN_WAY.
	 */
	public static final int VALUE_NEWGROUP_JOINWAY_PUBLIC = 1;
	public static final int VALUE_NEWGROUP_JOINWAY_PRIVATe = 2;

	/**
	 * Actions 1 to 3 for managing group members, by name for groupuserop's action argument.
	 */
	public static final int VALUE_GROUPUSEROP_AGREE = 1;
	public static final int VALUE_GROUPUSEROP_REJECT = 2;
	public static final int VALUE_GROUPUSEROP_DEL = 3;

	/**
	 * register compares bb_sexual against these three values before building its request.
	 */
	public static final int VALUE_SEXUAL_MALE = 1;
	public static final int VALUE_SEXUAL_FEMALE = 2;
	public static final int VALUE_SEXUAL_UNKNOWN = 3;

	/**
	 * The photo variant is 8 and the plain one is 7, so the numeric order does not follow the
	 * declaration order.
	 */
	public static final int VALUE_SAYHI_MSG_WITH_PHOTO = 8;
	public static final int VALUE_SAYHI_MSG = 7;

	public static final int VALUE_JOIN_GROUP = 1;

	public static final int VALUE_EXIT_GROUP = 2;

	/**
	 * opSync's TEST branch treats 0 as bind and every other synctype as unbind.
	 */
	public static final int VALUE_OP_SYNC_TYPE_BIND = 0;
	public static final int VALUE_OP_SYNC_TYPE_UNBIND = 1;

	/**
	 * By name, 1 adds a favourite and 0 removes one, matching groupresfav's action argument.
	 */
	public static final int VALUE_FAVORITE_TOPIC = 1;

	public static final int VALUE_DEL_FAVORITE_TOPIC = 0;
	static int recordId = 0;
	/**
	 * Next poi id handed out by addPoi's TEST branch. It starts at 5 and grows by one per call, so
	 * the first two calls give ids 5 and 6. It lives only as long as the singleton and is not
	 * saved.
	 */
	private long poiId = 5;
	private long blockIndex = 0;

	/**
	 * Started in the constructor. Requests in this class go through SynchHttpProxy instead; this
	 * object is only handed out by getHttpCommunicator.
	 */
	private HttpCommunicator mHttpCommunicator;

	/**
	 * Private so that instances come only from getInstance. The communicator is built with 3
	 * worker threads, a queue size of 4 and the general request headers, and is started before the
	 * factory is created.
	 */
	private WuliNetwork() {
		mHttpCommunicator = new HttpCommunicator(MAX_HTTP_THREAD,
				MAX_HTTP_QUEUE, new WuliGeneralRequestHeaders());
		mHttpCommunicator.start();
		mHttpMsgFactory = new HttpMsgFactoryImpl();
	}

	/**
	 * Builds every HttpMsg this class sends; it is assigned once in the constructor and never
	 * replaced.
	 */
	private HttpMsgFactoryImpl mHttpMsgFactory;

	private static WuliNetwork _instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call, so
	 * the constructor, and with it the communicator start, runs at most once from here.
	 */
	public static WuliNetwork getInstance() {
		if (_instance == null)
			_instance = new WuliNetwork();
		return _instance;
	}

	/**
	 * Exposes the communicator that the constructor started.
	 */
	public HttpCommunicator getHttpCommunicator() {
		return mHttpCommunicator;
	}

	/**
	 * Turns a raw reply into either an error NetworkResult or the parsed JSONObject; every caller
	 * tells the two apart with instanceof. A null response or a non-200 status gives code "1". A
	 * body that cannot be decoded, parses to null, or throws while being read gives code "2". A
	 * body with error_code gives that code and error_msg; anything else comes back as the
	 * JSONObject. Example: the 200 body {"error_code":" 10 ","error_msg":"bad"} yields
	 * NetworkResult("10","bad").
	 */
	private Object handleErrorResponse(HttpMsg response) {
		Object result = null;
		// Only a present response with status 200 has its body read. A 404 or 500 with a JSON body
		// is reported as code "1" without looking at the body.
		if (response != null && response.getResponseCode() == 200) {
			byte[] data = response.getData();
			String jsonStr = null;
			try {
				// Decoding uses ENCODE; this step fails only when the platform does not know that
				// charset name.
				jsonStr = new String(data, ENCODE);
			} catch (UnsupportedEncodingException e) {
				result = new NetworkResult("2", SERVER_ERROR_MSG);
				return result;
			}
			try {
				// Parsing sits in its own try, so malformed text and exceptions thrown further
				// down, including from DataParser, all end in the catch as code "2".
				JSONObject obj = JSONObject.parseObject(jsonStr);
				// A parse that yields null rather than throwing is reported the same way as a
				// parse failure.
				if (obj == null) {
					result = new NetworkResult("2", SERVER_ERROR_MSG);
				} else {
					// The presence of the key decides, not its value. A body carrying error_code
					// "0" still returns a NetworkResult, so the caller gets code "0" with no
					// parsed data.
					if (obj.containsKey(PARAM_ERROR_CODE)) {
						// If the key maps to a JSON null, getString returns null and trim throws,
						// which the catch turns into code "2".
						String errorCode = obj.getString(PARAM_ERROR_CODE)
								.trim();
						String errorMsg = null;
						if (obj.containsKey(PARAM_ERROR_MSG))
							errorMsg = obj.getString(PARAM_ERROR_MSG).trim();
						result = new NetworkResult(errorCode, errorMsg);
						// credit_change is read only on the error_code path. DataParser extracts
						// the number and it is attached to the NetworkResult, so a reply with
						// error_code "0" and a credit_change still reports the credit.
						if (obj.containsKey("credit_change")) {
							int credit = DataParser.parserCreditChange(obj);
							((NetworkResult) result).setCreditChange(credit);
						}
					} else
						result = obj;
				}
			} catch (Exception e) {
				// Both lines go to standard output before the reply is replaced by code "2"; the
				// exception is not rethrown.
				System.out.println(e.getMessage());
				System.out.println(e.toString());
				result = new NetworkResult("2", SERVER_ERROR_MSG);
			}
		} else {
			// Also reached when the proxy returns null instead of throwing.
			result = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return result;
	}

	/**
	 * Sends token, message and picture to the factory's test message with no handle. Any non-error
	 * reply is reduced to code "0" with no data, so the body's content does not reach the caller.
	 */
	public NetworkResult test(String token, String message, byte[] pic) {
		NetworkResult res = null;
		HttpMsg msg = mHttpMsgFactory.test(token, message, pic, null);
		try {
			// Blocks the calling thread until the proxy returns a response or throws.
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				res = new NetworkResult("0", "", null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Registers a new account and returns the User that DataParser builds from the reply. In TEST
	 * mode it waits two seconds and returns a User filled from the arguments, with fixed image
	 * URLs, and the server is not contacted.
	 */
	@Override
	public NetworkResult register(String email, String mobile, String sigid,
			String password, String nickname, int user_state,
			long bb_birthday, String bb_name, int bb_sexual,
			byte[] profile_img, byte[] page_img, HttpHandle handle) {
		NetworkResult res = null;
		// The sleep holds the calling thread. An interrupt only prints its stack trace, and the
		// method carries on to build the result.
		if(TEST){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			User user = new User();
			user.setEmail(email);
			user.setMobile(mobile);
			user.setNickname(nickname);
			user.setType(user_state);
			// bb_birthday is wrapped in a Birthday as given. sigid, password, and both image
			// arrays are not read on this path.
			user.setBirthday(new Birthday(bb_birthday));
			user.setBabyName(bb_name);
			user.setSexual(bb_sexual);
			user.setProfileImageUrl("http://www.qzoner.com/uploads/allimg/100906/1933030.jpg");
			user.setCoverImageUrl("http://www.nokiabbs.com/data/attachment/forum/day_110222/1102221404e6c4749c25ff1151.jpg");
			res = new NetworkResult("0", "",user);
		}else{
			// bb_sexual is copied and then compared with the three VALUE_SEXUAL_ constants. Each
			// match assigns the number it was compared against, and other values keep the copy, so
			// the factory receives the argument's value in every case.
			int seduel = bb_sexual;
			if (bb_sexual == VALUE_SEXUAL_MALE)
				seduel = VALUE_SEXUAL_MALE;
			else if (bb_sexual == VALUE_SEXUAL_FEMALE)
				seduel = VALUE_SEXUAL_FEMALE;
			else if (bb_sexual == VALUE_SEXUAL_UNKNOWN)
				seduel = VALUE_SEXUAL_UNKNOWN;
			// All fields, including the raw image bytes and the caller's handle, go into one
			// message built by the factory.
			HttpMsg msg = mHttpMsgFactory.register(email, mobile, sigid, password, nickname, user_state, bb_birthday, bb_name, seduel, profile_img, page_img, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					// handleErrorResponse returns only a NetworkResult or a JSONObject, so once
					// the instanceof test fails this cast holds.
					JSONObject obj = (JSONObject) result;
					User user = DataParser.parserUser(obj);
					res = new NetworkResult("0", "", user);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Only IOException is caught here; a runtime exception thrown while parsing the
				// user would reach the caller.
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
		}
		return res;
	}

	/**
	 * Logs in with a login type, name, password and third-party token, and returns the parsed
	 * User. There is no TEST branch, so it always contacts the server.
	 */
	@Override
	public NetworkResult login(int loginType, String loginName,
			String password, String opToken, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.login(loginType, loginName, password,
				opToken, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				
				JSONObject obj = (JSONObject) result;
				User user = DataParser.parserUser(obj);
				// A parsed user id of 0 is taken to mean the body held no usable account. Such a
				// reply becomes failure code 090101 with the same text as NETWORK_ERROR_MSG, so
				// callers never receive a User with id 0 from this method.
				if (user.getId() == 0) {
					res = new NetworkResult("090101", "网断了，和宝贝玩一会儿再来");
				}else
				res = new NetworkResult("0", "", user);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends the old and new password and returns the User parsed from the reply. There is no TEST
	 * branch.
	 */
	@Override
	public NetworkResult updatePassword(long user_id, String password,
			String new_Password, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.updatePassword(user_id, password,
				new_Password, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				User user = DataParser.parserUser(obj);
				res = new NetworkResult("0", "", user);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends the notify settings array. In TEST mode it waits two seconds, writes notify into the
	 * current user object held by WuliApplication, and returns that same object, so the shared
	 * user changes immediately.
	 */
	@Override
	public NetworkResult updateNotify(long user_id, int[] notify,
			HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			User user = WuliApplication.getInstance().getCurrentUser();
			user.setNotifies(notify);
			res = new NetworkResult("0", "",user);
		}else{
			HttpMsg msg = mHttpMsgFactory.updateNotify(user_id, notify, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					User user = DataParser.parserUser(obj);
					res = new NetworkResult("0", "", user);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
		}
		
		return res;
	}

	/**
	 * Uploads a new profile image and returns the updated User. In TEST mode the bytes go into the
	 * ImageLoader cache under a fixed key, and that key becomes the profile image URL, so later
	 * lookups of the URL resolve from the cache.
	 */
	@Override
	public NetworkResult updateProfileImage(long user_id, byte[] profile_img,
			HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			User user = WuliApplication.getInstance().getCurrentUser();
			// With no current user a fresh User is used, so the returned object is then not the
			// application's shared one.
			if(user == null)
				user = new User();
			// user_id overwrites the id on the chosen user object in place.
			user.setId(user_id);
			// A null image leaves the user's existing profile URL as it was.
			if(profile_img != null){
				String url = "http://portrait";
				ImageLoader.getInstance().getImageCache().set(url, profile_img);
				user.setProfileImageUrl(url);
			}
			res = new NetworkResult("0", "",user);
			
		}else{
			HttpMsg msg = mHttpMsgFactory.updateProfileImage(user_id,
					profile_img, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					User user = DataParser.parserUser(obj);
					res = new NetworkResult("0", "", user);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
		}
		
		return res;
	}

	/**
	 * Follows the same path as updateProfileImage, but for the cover image. The TEST branch caches
	 * the bytes under its own fixed key and sets the cover URL to that key.
	 */
	@Override
	public NetworkResult updateCoverImage(long user_id, byte[] page_img,
			HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			User user = WuliApplication.getInstance().getCurrentUser();
			if(user == null)
				user = new User();
			// With null bytes the cover URL is left unchanged and the user is still returned with
			// code "0".
			if(page_img != null){
				String url = "http://cover";
				ImageLoader.getInstance().getImageCache().set(url, page_img);
				user.setCoverImageUrl(url);
				
			}
			res = new NetworkResult("0", "",user);
		}else{
			HttpMsg msg = mHttpMsgFactory.updateCoverImage(user_id, page_img,
					handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					User user = DataParser.parserUser(obj);
					res = new NetworkResult("0", "", user);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}}

		return res;
	}

	/**
	 * Sends every profile field in one request and returns the parsed User. The fields are email
	 * and mobile with their verification ids, nickname and state, the baby fields, notify
	 * settings, three image byte arrays and the area id. There is no TEST branch.
	 */
	@Override
	public NetworkResult updateUser(long user_id, String email,
			String email_sigid, String mobile, String mobile_sigid,
			String nickname, int user_state, long bb_birthday, String bb_name,
			int bb_sexual, int[] notify, byte[] profile_img, byte[] page_img,
			byte[] bb_page_img, int area_id, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.updateUser(user_id, email, email_sigid,
				mobile, mobile_sigid, nickname, user_state, bb_birthday,
				bb_name, bb_sexual, notify, profile_img, page_img,
				bb_page_img, area_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				User user = DataParser.parserUser(obj);
				res = new NetworkResult("0", "", user);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Adds a place tag for the user and returns the parsed User. In TEST mode a Poi with the next
	 * id from poiId is appended to the current user, or to a fresh User when none is set.
	 */
	@Override
	public NetworkResult addPoi(long user_id, String poi_tag,
			HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Poi poi = new Poi();
			// Post-increment: this Poi takes the current value and the field advances, giving 5
			// now and 6 on the next call.
			poi.setPoiId(poiId++);
			poi.setPoiTag(poi_tag);
			User user = WuliApplication.getInstance().getCurrentUser();
			if(user == null)
				user = new User();
			user.addPoi(poi);
			res = new NetworkResult("0", "",user);
			
		}else{
			HttpMsg msg = mHttpMsgFactory.addPoi(user_id, poi_tag, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					User user = DataParser.parserUser(obj);
					res = new NetworkResult("0", "", user);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
		}
		
		return res;
	}

	/**
	 * Removes a place by id. The TEST branch returns only code "0" with no data, while the request
	 * path returns the parsed User, so the data type differs between the two paths.
	 */
	@Override
	public NetworkResult deletePoi(long user_id, long poi_id,
			HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			res = new NetworkResult("0");
			
		}else{
			HttpMsg msg = mHttpMsgFactory.deletePoi(user_id, poi_id, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					User user = DataParser.parserUser(obj);
					res = new NetworkResult("0", "", user);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
		}
		
		return res;
	}

	/**
	 * Sends poi_id with its new tag and returns the parsed User. There is no TEST branch.
	 */
	@Override
	public NetworkResult updatePoi(long user_id, long poi_id, String poi_tag,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.updatePoi(user_id, poi_id, poi_tag,
				handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				User user = DataParser.parserUser(obj);
				res = new NetworkResult("0", "", user);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Fetches target_user_id as seen by user_id. The reply is returned as the raw JSONObject
	 * rather than a User, so parsing is left to the caller.
	 */
	@Override
	public NetworkResult getUser(long user_id, long target_user_id,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.getUser(user_id, target_user_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject object = (JSONObject) result;
				res = new NetworkResult("0", "", object);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends the add-friend message for target_user_id. A successful reply is reduced to code "0"
	 * with no message and no data.
	 */
	@Override
	public NetworkResult addFriend(long user_id, long target_user_id,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.addFriend(user_id, target_user_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject object = (JSONObject) result;
				res = new NetworkResult("0");
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends the delete-friend message for target_user_id and returns the User parsed from the
	 * reply.
	 */
	@Override
	public NetworkResult deleteFriend(long user_id, long target_user_id,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.deleteFriend(user_id, target_user_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				User user = DataParser.parserUser(obj);
				res = new NetworkResult("0", "", user);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Answers a friend request. With agree true the success result carries the User parsed from
	 * the reply; with agree false it carries null.
	 */
	@Override
	public NetworkResult friendRequest(long user_id, long target_user_id,
			boolean agree, HttpHandle handle) {
		NetworkResult res = null;
		// TEST and agree must both hold, so a refusal in TEST mode still goes to the server. The
		// locally built object is passed through DataParser.parserUser, the same parsing a server
		// body gets.
		if(TEST && agree == true){
			JSONObject msg = new JSONObject();
			msg.put("user_id", 10015);
			msg.put("mobile", "13800000000");
			msg.put("profile_img", "http://www.qzoner.com/uploads/allimg/100906/1933030.jpg");
			msg.put("page_img", "http://img.xiami.com/images/collect/55/55/21790551288023071.jpg");
			msg.put("nickname", "测试用户");
			msg.put("user_state", 1);
			msg.put("bb_birthday", System.currentTimeMillis());
			msg.put("bb_name", "果果");
			msg.put("bb_sexual", 1);
			// friends, notify and pois are built as arrays so parserUser sees the same shapes as
			// in a server body; pois holds one object with poi_id and poi_tag.
			JSONArray friendsArray = new JSONArray();
			friendsArray.add(1002);
			friendsArray.add(120);
			friendsArray.add(123);
			msg.put("friends", friendsArray);
			JSONArray notifyArray = new JSONArray();
			notifyArray.add(1);
			notifyArray.add(2);
			msg.put("notify", notifyArray);
			JSONArray poisArray = new JSONArray();
			JSONObject poi = new JSONObject();
			poi.put("poi_id", 22);
			poi.put("poi_tag", "北京家里");
			poisArray.add(poi);
			msg.put("pois", poisArray);
			res = new NetworkResult("0","",DataParser.parserUser(msg));
		}else{
			HttpMsg msg = mHttpMsgFactory.friendRequest(user_id, target_user_id,
				agree, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					User user = null;
					if (agree)
						user = DataParser.parserUser(obj);
					res = new NetworkResult("0", "", user);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
			}
		return res;
	}

	/**
	 * Sends the friendrec message for user_id. The success result always carries null data, so
	 * only the code tells the caller whether it worked.
	 */
	@Override
	public NetworkResult friendrec(long user_id, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.friendrec(user_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject object = (JSONObject) result;
				User user = null;
				res = new NetworkResult("0", "",user);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests the friend-request list. As with friendrec, success returns null data, so nothing
	 * from the body reaches the caller through this method.
	 */
	@Override
	public NetworkResult getFriendRequests(long user_id, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.getFriendRequests(user_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject object = (JSONObject) result;
				User user = null;
				res = new NetworkResult("0", "",user);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Returns the friend-list reply as the raw JSONObject. In TEST mode it blocks for ten seconds
	 * and then parses a literal body whose users array has fifteen entries with ids 10001 to
	 * 10015.
	 */
	@Override
	public NetworkResult getFriends(long user_id, HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// fastjson accepts single-quoted keys and strings, so the literal needs no escaped
			// double quotes.
			String response = "{'users':[" +
					"{'user_id': 10001," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试甲'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[10001,10002,10003]}," +
					"{'user_id': 10002," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试乙'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10003," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试丙'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10004," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试丁'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10005," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试戊'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10006," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试己'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10007," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试庚'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10008," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试甲'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10009," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试甲'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10010," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试甲'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10011," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试甲'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10012," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试甲'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10013," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试甲'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10014," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试甲'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10015," +
					"'profile_img':'http://www.qzoner.com/uploads/allimg/100906/1933030.jpg'," +
					"'nickname':'测试甲'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}]}";
			// The literal is wrapped with code "0" directly without passing through
			// handleErrorResponse, so an error_code key inside it would not become an error.
			res = new NetworkResult("0", "",JSON.parseObject(response));
		}else{
			HttpMsg msg = mHttpMsgFactory.getFriends(user_id, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject object = (JSONObject) result;
					res = new NetworkResult("0", "",object);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
			}
		return res;
	}

	/**
	 * Searches users by keyword, with session, lastuser_id and length sent for paging, and returns
	 * the raw JSONObject. In TEST mode it waits three seconds and builds users whose nicknames are
	 * the keyword plus a counter, along with a session value.
	 */
	@Override
	public NetworkResult searchUser(long user_id, String keyword,
			String session, long lastuser_id, int length, HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// i is incremented inside each concatenation, so with keyword ab the nicknames come
			// out ab1, ab2, ab3 and so on, in order.
			int i = 1;
			String response = "{'users':[" +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}," +
					"{'user_id': 10001," +
					"'profile_img':'*****'," +
					"'nickname':'"+keyword + i++ +"'," +
					"'bb_name':'无'," +
					"'bb_birthday':2222222," +
					"'friends':[120,122,123]}]" +
					",'session':'tempsession'}";
			// As in getFriends, the parsed literal becomes code "0" without error classification.
			res = new NetworkResult("0", "",JSON.parseObject(response));
		}else{
			HttpMsg msg = mHttpMsgFactory.searchUser(user_id, keyword, session,
				lastuser_id, length, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject object = (JSONObject) result;
					res = new NetworkResult("0", "",object);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
			}
		return res;
	}

	/**
	 * Fetches contact matches for user_id as a raw JSONObject. Unlike getFriends, each users entry
	 * in the TEST body wraps the user under a user key next to a sigid key.
	 */
	@Override
	public NetworkResult contactinfo(long user_id, HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String keyword = "contactinfo";
			int i = 1;
			String response = "{" +
					"'users': [{'user': {" +
						"'user_id': 10001," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[1002,120,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10002," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[1002,122,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10003," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10004," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10005," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[1002,122,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10006," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10007," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10008," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10009," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10010," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]" +
						"},'sigid': ''}," +
						"{'user': {" +
						"'user_id': 10012," +
						"'profile_img':'*****'," +
						"'nickname':'"+keyword + i++ +"'," +
						"'bb_name':'无'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]" +
						"},'sigid': ''}" +
						"]}";
			// The keyword is fixed in this branch, so the nicknames run contactinfo1, contactinfo2
			// and onward.
			res = new NetworkResult("0", "",JSON.parseObject(response));
		}else{
			HttpMsg msg = mHttpMsgFactory.contactinfo(user_id, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject object = (JSONObject) result;
					res = new NetworkResult("0", "",object);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
			}
		return res;
	}

	/**
	 * Binds or unbinds a third-party platform account, sending uid, token, secret and refresh
	 * token, and returns the parsed User. The TEST branch edits the shared current user without
	 * sleeping or contacting the server.
	 */
	@Override
	public NetworkResult opSync(long user_id, int synctype, int optype,
			String opuid, String optoken, String opsecret,
			String oprefreshtoken, HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			User user = WuliApplication.getInstance().getCurrentUser();
			// Only synctype 0 binds; 1 and every other value unbind optype from the user.
			if(synctype == VALUE_OP_SYNC_TYPE_BIND)
				user.addOpenPlatform(optype);
			else
				user.removeOpenPlatform(optype);
			res = new NetworkResult("0", "",user);
		}else{
			HttpMsg msg = mHttpMsgFactory.opSync(user_id, synctype, optype,
				opuid, optoken, opsecret, oprefreshtoken, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					User user = DataParser.parserUser(obj);
					res = new NetworkResult("0", "", user);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
			}
		return res;
	}

	/**
	 * Sends share_data of share_type to the platforms listed in ops. Success carries no data.
	 */
	@Override
	public NetworkResult opshare(long user_id, int[] ops, int share_type,
			String share_data, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.opshare(user_id, ops, share_type,
				share_data, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject object = (JSONObject) result;
				res = new NetworkResult("0", "",null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Posts a record with its text, optional image with width, height and orientation, place,
	 * milestone fields, visibility and share targets. Only the reply's nested record object is
	 * parsed into a _Record.
	 */
	@Override
	public NetworkResult record(long user_id, long user_time, long record_type,
			String record_content, long poi_id, int isms, long ms_id, boolean record_public,
			byte[] record_img, int img_width, int img_height,
			int record_img_ori, int[] ops, int share_type, String share_data,
			HttpHandle handle) {
		NetworkResult res = null;
		HttpMsg msg = mHttpMsgFactory.record(user_id, user_time, record_type,
				record_content, poi_id, isms, ms_id, record_public, record_img, img_width,
				img_height, record_img_ori, ops, share_type, share_data,
				handle);
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				// Keys outside record in the body are dropped; the caller sees only the parsed
				// _Record.
				_Record records = DataParser.parserRecord(obj.getJSONObject("record")); 
				res = new NetworkResult("0", "", records);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests records with lastrecord_id and length as paging inputs and returns the body
	 * unparsed.
	 */
	@Override
	public NetworkResult records(long user_id, long lastrecord_id, int length,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.records(user_id, lastrecord_id, length,
				handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests target_user_id's records using lastrecord_id, length, session and acess_type, and
	 * returns the body unparsed.
	 */
	@Override
	public NetworkResult userrecords(long user_id, long target_user_id,
			long lastrecord_id, int length, String session, String acess_type,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.userrecords(user_id, target_user_id,
				lastrecord_id, length, session, acess_type, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends exp for record_id. Unlike record, the whole reply body is parsed as a _Record, not a
	 * nested key.
	 */
	@Override
	public NetworkResult fastreply(long user_id, long record_id, int exp,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.fastreply(user_id, record_id, exp, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				_Record records = DataParser.parserRecord(obj);
				res = new NetworkResult("0", "", records);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Posts a reply with text, optional sound bytes with their duration and file name, and
	 * reply_user_ids. The reply body is returned unparsed.
	 */
	@Override
	public NetworkResult reply(long user_id, long record_id,
			String reply_content, int duration, byte[] sound_bys,
			String fileName, String reply_user_ids, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.reply(user_id, record_id, reply_content,
				duration, sound_bys, fileName, reply_user_ids, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Fetches one record and parses the whole body with DataParser.parserRecord.
	 */
	@Override
	public NetworkResult recordinfo(long user_id, long record_id,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.recordinfo(user_id, record_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				_Record records = DataParser.parserRecord(obj);
				res = new NetworkResult("0", "", records);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests milestone blocks for the given indexes and converts ms_blocks into an array of
	 * JSONMilestoneBlock, one element per entry, in reply order.
	 */
	@Override
	public NetworkResult millstone(long user_id, long[] index,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.millstone(user_id, index, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
				// Returns early on error; the return at the end would give the same result.
				return res;
			} else {
				JSONObject obj = (JSONObject) result;
				JSONArray blocks = obj.getJSONArray("ms_blocks");
				// The array length equals the number of ms_blocks entries, so an empty list gives
				// an empty array with code "0".
				JSONMilestoneBlock[] rBlocks = new JSONMilestoneBlock[blocks.size()];
				for (int i = 0; i < blocks.size(); i++) {
					JSONObject block = blocks.getJSONObject(i);
					JSONMilestoneBlock hBlock = new JSONMilestoneBlock();
					// getLongValue gives 0 for a missing key, so a block without ms_block_index or
					// ms_block_mt gets 0 instead of failing.
					hBlock.setIndex(block.getLongValue("ms_block_index"));
					hBlock.setLastUpdateTime(block.getLongValue("ms_block_mt"));
					// A block without mss keeps whatever JSONMilestoneBlock holds by default. With
					// mss, each item is copied in order, so an mss of two objects yields a
					// two-element array.
					if (block.containsKey("mss")){
						JSONArray mss = block.getJSONArray("mss");
						JSONObject[] rObjs = new JSONObject[mss.size()];
						for (int j = 0; j < mss.size(); j++) {
							JSONObject ms = mss.getJSONObject(j);
							rObjs[j] = ms;
						}
						hBlock.setMilepostsAndRecords(rObjs );
					}
					rBlocks[i] = hBlock;
				}
				res = new NetworkResult("0", "", rBlocks);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Deletes a record. TEST mode waits two seconds and returns a String as data, while the
	 * request path returns a JSONObject, so the data type differs between the two paths.
	 */
	@Override
	public NetworkResult delrecord(long user_id, long record_id,
			HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			res = new NetworkResult("0","","");
		}else{
			HttpMsg msg = mHttpMsgFactory.delrecord(user_id, record_id, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					res = new NetworkResult("0", "", obj);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
			}
		return res;
	}

	/**
	 * Polls the message counts named by message and returns the Hashtable built by
	 * DataParser.parserMessageResult. The TEST branch picks a literal body by the message text and
	 * runs it through the same parser.
	 */
	@Override
	public NetworkResult message(long user_id, String message, HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			JSONObject json = null;
			// Checked first: any message containing a comma gets the combined body, so
			// friend_request,count takes this branch instead of one of the exact matches below.
			if(message.indexOf(',') != -1)
				json = JSON.parseObject("{'app':[{'app_id':1,'count':2}," +
						"{'app_id':1001,'count':2}," +
						"{'app_id':1002,'count':2}," +
						"{'app_id':1003,'count':2}," +
						"{'app_id':1004,'count':2}]," +
						"'count': 100," +
						"'important_message': {'mss': [{'ms_title':'这是测试数据'}],'count': 1}," +
						"'new_record': {'last_record_id': 30,'count': 5}}");
			else if(message.equals("friend_request"))
				json = JSON.parseObject("{'friend_request': [{'user': {'user_id': 10015," +
						"'profile_img':'*****'," +
						"'nickname':'测试用户'," +
						"'bb_name':'果果'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]}," +
						"'req_time': 121211},{'user': {'user_id': 100120," +
						"'profile_img':'*****'," +
						"'nickname':'测试用户'," +
						"'bb_name':'果果'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]}," +
						"'req_time': 121211},{'user': {'user_id': 10030," +
						"'profile_img':'*****'," +
						"'nickname':'测试用户'," +
						"'bb_name':'果果'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]}," +
						"'req_time': 121211},{'user': {'user_id': 10025," +
						"'profile_img':'*****'," +
						"'nickname':'测试用户'," +
						"'bb_name':'果果'," +
						"'bb_birthday':2222222," +
						"'friends':[120,122,123]}," +
						"'req_time': 121211}]}");
			else if(message.equals("important_message"))
				json = JSON.parseObject("{'important_message':{" +
						"'mss':[{'ms_title':'这是测试数据'}]," +
						"'count':20" +
						"}");
			else if(message.equals("count"))
				json = JSON.parseObject("{'count': 50}");
			Hashtable<String, Object> obj = DataParser.parserMessageResult(json);
			res = new NetworkResult("0","",obj);
		}else{
			HttpMsg msg = mHttpMsgFactory.message(user_id, message, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					// Both paths produce a Hashtable from the same parser, so callers read one
					// shape whether TEST is set or not.
					Hashtable<String, Object> messages = DataParser.parserMessageResult(obj);
					res = new NetworkResult("0", "", messages);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
			}
		return res;
	}

	/**
	 * Requests background data for user_id and imei and returns the raw JSONObject. In TEST mode
	 * it builds an object holding mss and messages arrays, without sleeping.
	 */
	@Override
	public NetworkResult background(long user_id, String imei,
			HttpHandle handle) {
		NetworkResult res = null;
		if(TEST){
			JSONObject bmsg = new JSONObject();
			JSONArray mss = new JSONArray();
			// Five entries with ms_id 1000 to 1004, all with the same title.
			for (int i = 0; i < 5; i++) {
				JSONObject ms = new JSONObject();
				ms.put("ms_id", i + 1000);
				ms.put("ms_title", "测试数据");
				mss.add(ms);
			}
			JSONArray messages = new JSONArray();
			for (int i = 0; i < 5; i++) {
				JSONObject m = new JSONObject();
				m.put("record_id", i + 1000);
			}
			bmsg.put("mss", mss);
			bmsg.put("messages", messages);
			res = new NetworkResult("0", "", bmsg);
		}else{
			HttpMsg msg = mHttpMsgFactory.background(user_id, imei, handle);
			try {
				HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
				Object result = handleErrorResponse(response);
				if (result instanceof NetworkResult) {
					res = (NetworkResult) result;
				} else {
					JSONObject obj = (JSONObject) result;
					res = new NetworkResult("0", "", obj);
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = new NetworkResult("1", NETWORK_ERROR_MSG);
			}
			}
		return res;
	}

	/**
	 * Requests user messages with last_id sent for paging; the body is returned unparsed.
	 */
	@Override
	public NetworkResult usermessage(long user_id, long last_id,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.usermessage(user_id, last_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends imei alone, with no user id. Success carries no data.
	 */
	@Override
	public NetworkResult active(String imei, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.active(imei, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject object = (JSONObject) result;
				res = new NetworkResult("0", "",null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Uploads contact data and reduces the reply to one number with
	 * DataParser.parserSyncContactResult. A result of 0 becomes success with no data; any other
	 * number becomes the code with SERVER_ERROR_MSG, so 3 gives NetworkResult("3",
	 * SERVER_ERROR_MSG).
	 */
	@Override
	public NetworkResult synccontact(long user_id, String contact_data,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.synccontact(user_id, contact_data, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				// Every branch in the try returns, so the assignment after the catch runs only
				// when sending throws IOException.
				return (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				int resultCode = DataParser.parserSyncContactResult(obj);
				if(resultCode == 0)
					return new NetworkResult("0");
				else
					return new NetworkResult(String.valueOf(resultCode), SERVER_ERROR_MSG);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		return res;
	}

	/**
	 * Sends the update message with no user id and returns the Hashtable from
	 * DataParser.parserUpdateInfo.
	 */
	@Override
	public NetworkResult update(HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.update(handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				Hashtable<String, Object> hash = DataParser.parserUpdateInfo(obj);
				res = new NetworkResult("0", "", hash);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests records through the factory's anohotRecords message using lastrecord_id; the body
	 * is returned unparsed.
	 */
	@Override
	public NetworkResult anohotRecords(long userid, long lastrecord_id,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.anohotRecords(userid, lastrecord_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Registers by login type and name, with password, verification id, nickname, third-party
	 * token and profile, and returns the parsed User. Unlike register, it has no TEST branch.
	 */
	@Override
	public NetworkResult _register(int logintype, String loginname, String password,
			String sigid, String nickname, String optoken, String profile, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory._register(logintype, loginname, password, sigid, nickname, optoken, profile, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				User user = DataParser.parserUser(obj);
				res = new NetworkResult("0", "", user);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests home records with last_record_id and length; the body is returned unparsed.
	 */
	@Override
	public NetworkResult homeRecords(long user_id, long last_record_id,
			int length, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.homeRecords(user_id, last_record_id, length, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * last_reply_id is a String here and is passed as given; the body is returned unparsed.
	 */
	@Override
	public NetworkResult replies(long userId, long recordId,
			String last_reply_id, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.replies(userId, recordId, last_reply_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests activities using lastid; the body is returned unparsed.
	 */
	@Override
	public NetworkResult activities(long userid, long lastid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.activities(userid, lastid, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Fetches one activity and builds an Activity from the whole body.
	 */
	@Override
	public NetworkResult activeinfo(long userid, long activeid,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.activeinfo(userid, activeid, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				// parser type 8 builds an Activity
				Activity activity = (Activity) DataParser.parserFactory(8).parser(obj);
				res = new NetworkResult("0", "",activity);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests the records of one activity using lastrecord_id; the body is returned unparsed.
	 */
	@Override
	public NetworkResult activeRecords(long userid, long activeid,
			long lastrecord_id, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.activeRecords(userid, activeid, lastrecord_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests recommended friends for userid; the body is returned unparsed.
	 */
	@Override
	public NetworkResult recmduserfriend(long userid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.recmduserfriend(userid, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * recmdfriends and sysfriends are strings forwarded as given, along with channel.
	 */
	@Override
	public NetworkResult addrecmdfriend(long userid, int channel,
			String recmdfriends, String sysfriends, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.addrecmdfriend(userid, channel, recmdfriends, sysfriends, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * action is forwarded as given for activeId; the body is returned unparsed.
	 */
	@Override
	public NetworkResult activefavorite(long userid, long activeId, int action,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.activefavorite(userid, activeId, action, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Second record overload, for records tied to activeId with optional image and audio bytes.
	 * Unlike the first overload, it returns the raw JSONObject rather than a parsed _Record.
	 */
	@Override
	public NetworkResult record(long userId, long activeId, long userTime,
			int recordType, int duration, String recordContent,
			boolean isPublic, int tag, String shareFriends, byte[] imagebytes,
			byte[] audiobytes, int isms, long ms_id, int[] opIds, String fileName,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.record(userId, activeId, userTime, recordType, duration,
				recordContent, isPublic, tag, shareFriends, imagebytes, audiobytes, isms, ms_id, opIds, fileName, handle);
		
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests the friend list from the getsinafriend message; the body is returned unparsed.
	 */
	@Override
	public NetworkResult getsinafriend(long userid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.getsinafriend(userid, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends the coordinates as doubles; the body is returned unparsed.
	 */
	@Override
	public NetworkResult usernearby(long userid, double latitude,
			double longtitude, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.usernearby(userid, latitude, longtitude, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Requests the recommendation identified by recoId; the body is returned unparsed.
	 */
	@Override
	public NetworkResult getrecommendfriend(long userId, long recoId,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.getrecommendfriend(userId, recoId, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "", obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends recoUsers as one string with recoId; the body is returned unparsed.
	 */
	@Override
	public NetworkResult recommendfriend(long userId, long recoId,
			String recoUsers, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.recommendfriend(userId, recoId, recoUsers, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Forwards paramM, account, real name and open id as given; the body is returned unparsed.
	 */
	@Override
	public NetworkResult invitefriend(long userid, String paramM,
			String account, String realname, String openId, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.invitefriend(userid, paramM, account, realname, openId, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * shareType is an int here; the body is returned unparsed.
	 */
	@Override
	public NetworkResult activeshare(long userid, long activeId, int shareType,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.activeshare(userid, activeId, shareType, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * shareType is a String here, unlike activeshare, and ms is forwarded as an int.
	 */
	@Override
	public NetworkResult sharerecord(long userid, long recordId,
			String shareType, int ms, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.sharerecord(userid, recordId, shareType, ms, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * sendmsgType is forwarded as given, with sendmsg.
	 */
	@Override
	public NetworkResult sayhitofriend(long userid, long targetUserid,
			String sendmsg, int sendmsgType, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.sayhitofriend(userid, targetUserid, sendmsg, sendmsgType, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends feedback text for userid; the body is returned unparsed.
	 */
	@Override
	public NetworkResult feedback(long userid, String text, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.feedback(userid, text, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The factory receives null in place of the handle, so the caller's handle is not used for
	 * this request.
	 */
	@Override
	public NetworkResult activereward(long userid, long activeId,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.activereward(userid, activeId, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The factory receives null in place of the handle, as in activereward.
	 */
	@Override
	public NetworkResult playrecord(long userid, long recordId, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.playrecord(userid, recordId, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Takes a mobile number or email as one string and sends no user id.
	 */
	@Override
	public NetworkResult forgetpwd(String mobileOrEmail, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.forgetpwd(mobileOrEmail, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends recordId and activityId together; the body is returned unparsed.
	 */
	@Override
	public NetworkResult joinactive(long userId, long recordId, long activityId,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.joinactive(userId, recordId, activityId, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends recordId and replyId together; the body is returned unparsed.
	 */
	@Override
	public NetworkResult delreply(long userId, long recordId, long replyId,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.delreply(userId, recordId, replyId, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends no user id, only the handle; the body is returned unparsed.
	 */
	@Override
	public NetworkResult areas(HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.areas(handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * group_id is forwarded as given; the body is returned unparsed.
	 */
	@Override
	public NetworkResult groups(long userid, long group_id, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.groups(userid, group_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends only userid; the body is returned unparsed.
	 */
	@Override
	public NetworkResult newgroupcheck(long userid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.newgroupcheck(userid, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * last_topic_id is a String, forwarded as given.
	 */
	@Override
	public NetworkResult topics(long userid, long groupId, String last_topic_id,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.topics(userid, groupId, last_topic_id, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * action is forwarded as given; VALUE_JOIN_GROUP and VALUE_EXIT_GROUP are the constants named
	 * for it.
	 */
	@Override
	public NetworkResult joingroup(long userid, long groupid, int action,
			long recmd_userid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.joingroup(userid, groupid, action, recmd_userid, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The image bytes are forwarded as given, and the factory receives null in place of the
	 * handle.
	 */
	@Override
	public NetworkResult newgroup(long userid, String groupName,
			String groupDesc, int joinType, int groupType, byte[] imgBytes,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.newgroup(userid, groupName, groupDesc, joinType, groupType, imgBytes, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * topic_ids is one string; the factory receives null in place of the handle.
	 */
	@Override
	public NetworkResult usertopics(long userid, String topic_ids,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.usertopics(userid, topic_ids, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * topic_type, title, content and the image bytes are forwarded; the factory receives null in
	 * place of the handle.
	 */
	@Override
	public NetworkResult newtopic(long userid, long groupid, int topic_type,
			String title, String content, byte[] bys,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.newtopic(userid, groupid, topic_type, title, content, bys, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The factory receives null in place of the handle; the body is returned unparsed.
	 */
	@Override
	public NetworkResult grouprecmdusers(long userid, long groupid,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.grouprecmdusers(userid, groupid, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * recmd_users is one string; the factory receives null in place of the handle.
	 */
	@Override
	public NetworkResult grouprecmd(long userid, long groupid,
			String recmd_users, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.grouprecmd(userid, groupid, recmd_users, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The factory receives null in place of the handle; the body is returned unparsed.
	 */
	@Override
	public NetworkResult querygroup(long userid, String group_name,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.querygroup(userid, group_name, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The factory receives null in place of the handle; the body is returned unparsed.
	 */
	@Override
	public NetworkResult querytopic(long userid, long groupid,
			String topic_name, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.querytopic(userid, groupid, topic_name, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * last_userid is forwarded for paging; the factory receives null in place of the handle.
	 */
	@Override
	public NetworkResult groupusers(long userid, long groupid,
			long last_userid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.groupusers(userid, groupid, last_userid, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * last_replyid is a long here, unlike the String used by replies.
	 */
	@Override
	public NetworkResult groupreplys(long userid, long groupid, long topicid,
			long last_replyid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.groupreplys(userid, groupid, topicid, last_replyid, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1",NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Forwards type, content, sound and image bytes, duration and last_floor in one message; the
	 * factory receives null in place of the handle.
	 */
	@Override
	public NetworkResult newtopicreply(long userid, long groupid, long topicid,
			int type, String reply_user_ids, String content, byte[] soundBytes,
			byte[] imgBytes, int duration, int last_floor,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.newtopicreply(userid, groupid, topicid, type, reply_user_ids, content, soundBytes, imgBytes, duration, last_floor, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1",NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The factory receives null in place of the handle; the body is returned unparsed.
	 */
	@Override
	public NetworkResult groupreplydel(long userid, long groupid, long topicid,
			long replyid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.groupreplydel(userid, groupid, topicid, replyid, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1",NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The factory receives null in place of the handle; the body is returned unparsed.
	 */
	@Override
	public NetworkResult grouptopicdel(long userid, long groupid, long topicid,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.grouptopicdel(userid, groupid, topicid, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1",NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The factory receives null in place of the handle; the body is returned unparsed.
	 */
	@Override
	public NetworkResult groupreplyop(long userid, long groupid, long topicid,
			long replyid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.groupreplyop(userid, groupid, topicid, replyid, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1",NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * The factory receives null in place of the handle; the body is returned unparsed.
	 */
	@Override
	public NetworkResult topiccmpl(long userid, long groupid, long topicid,
			HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.topiccmpl(userid, groupid, topicid, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1",NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * action is forwarded as given; VALUE_FAVORITE_TOPIC and VALUE_DEL_FAVORITE_TOPIC are the
	 * constants named for it.
	 */
	@Override
	public NetworkResult groupresfav(long userid, long groupid, long topicid,
			int action, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.groupresfav(userid, groupid, topicid, action, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Sends only userid; the factory receives null in place of the handle.
	 */
	@Override
	public NetworkResult usercredit(long userid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.usercredit(userid, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * action is forwarded as given; the VALUE_GROUPUSEROP_ constants are named for it.
	 */
	@Override
	public NetworkResult groupuserop(long userid, long manage_user_id, long groupid,
			int action, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.groupuserop(userid, manage_user_id, groupid, action, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * user_name is forwarded as given; the factory receives null in place of the handle.
	 */
	@Override
	public NetworkResult querygroupuser(long userid, long groupid,
			String user_name, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.querygroupuser(userid, groupid, user_name, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * descn and the image bytes are forwarded; the factory receives null in place of the handle.
	 */
	@Override
	public NetworkResult groupupdate(long userid, long groupid, String descn,
			byte[] imgBytes, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.groupupdate(userid, groupid, descn, imgBytes, null);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}

	/**
	 * Unlike the group methods above, this one forwards the caller's handle to the factory.
	 */
	@Override
	public NetworkResult startup(long userid, HttpHandle handle) {
		HttpMsg msg = mHttpMsgFactory.startup(userid, handle);
		NetworkResult res = null;
		try {
			HttpMsg response = SynchHttpProxy.getInstance().sendMsg(msg);
			Object result = handleErrorResponse(response);
			if (result instanceof NetworkResult) {
				res = (NetworkResult) result;
			} else {
				JSONObject obj = (JSONObject) result;
				res = new NetworkResult("0", "",obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = new NetworkResult("1", NETWORK_ERROR_MSG);
		}
		return res;
	}
}
