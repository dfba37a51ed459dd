/*
 * Builds a ready-to-send HttpMsg for each endpoint of the app's HTTP API and sends nothing itself.
 * Every public method puts its arguments into a TreeMap under the server's field names, often
 * skipping values that are null, empty or not positive. It then passes the map to one of three
 * private builders: makeGetMsg puts the signed form in the query string, makePostMsg puts it in
 * the body, and makeMultipartMsg adds binary parts such as images or audio. Each builder stamps a
 * timestamp through the shared static encyptTime and adds a sig field taken from the sorted pairs
 * and the key from EncryptUtil. The optional HttpHandle is attached last as the message's
 * processor.
 */
package com.dorsarix.network;

import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.http.HttpHandle;
import com.dorsarix.http.HttpMsg;
import com.dorsarix.util.EncryptUtil;
import com.dorsarix.util.LogUtil;
import com.dorsarix.util.MD5;
import com.dorsarix.util.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 数据数据请求构造实现类
 * 
 */

class HttpMsgFactoryImpl implements HttpMsgFactory {
	public static final String TAG = "HttpMsgFactory";
	
	/** 服务器接口地址：系统属性 wuli.server，未设时为正式服务器；所有请求地址都由它拼成 */
	private static final String SERVER = System.getProperty("wuli.server",
			"https://www.api-host.example/app/api/");
	
	/**
	 * Last timestamp handed out by encypt or makeMultipartMsg. Both compare the clock against it
	 * and add one on a match, so a request built in the same millisecond as the one before gets a
	 * different value: a call at 5000 while this holds 5000 is stamped 5001. The field is static,
	 * so every instance shares it.
	 */
	private static long encyptTime = 0;
	
	/**
	 * Multipart registration. email and mobile are sent only when non-empty, and bb_birthday and
	 * bb_sexual only when above zero, so 0 means not given. sigid, password, nickname, bb_name and
	 * user_state are always put. The image arrays become binary parts only when non-null; with
	 * both null the body holds only the text fields and the closing boundary.
	 */
	@Override
	public HttpMsg register(String email, String mobile, String sigid,
			String password, String nickname, int user_state, long bb_birthday,
			String bb_name, int bb_sexual, byte[] profile_img,
			byte[] page_img, HttpHandle handle) {
		String url = SERVER + "regist";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		if(!TextUtils.isEmpty(email)){
			params.put("email", email);
		}
		if(!TextUtils.isEmpty(mobile)){
			params.put("mobile", mobile);
		}
		
		params.put("sigid", sigid);
		params.put("password", password);
		params.put("nickname", nickname);
		params.put("user_state", String.valueOf(user_state));
		if(bb_birthday > 0){
			params.put("bb_birthday", String.valueOf(bb_birthday));
		}
		params.put("bb_name", bb_name);
		if(bb_sexual > 0){
			params.put("bb_sexual", String.valueOf(bb_sexual));
		}
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(profile_img != null){
			binaryParams.put("profile_img", profile_img);
		}
		if(page_img != null){
			binaryParams.put("page_img", page_img);
		}
		
		// Separates the parts of the body; makeMultipartMsg also writes it into the Content-Type
		// header, so the header and the body use the same marker.
		String boundary = "AR_REGIST_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		// The handle is optional: a null handle leaves the message without a processor. Every
		// method below follows the same pattern.
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * URL-encoded POST. logintype is always sent and loginname only when non-empty. optoken is
	 * added only for login types 3 and 4, so for any other type the argument is ignored.
	 */
	@Override
	public HttpMsg login(int logintype, String loginname, String password,
			String optoken, HttpHandle handle) {
		String url = SERVER + "login";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("logintype", String.valueOf(logintype));
		if(!TextUtils.isEmpty(loginname)){
			params.put("loginname", loginname);
		}
		params.put("password", password);
		if(logintype == 3 || logintype == 4){
			params.put("optoken", optoken);
		}
		
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * POST that carries user_id with both the current and the new password; all three are put
	 * unconditionally.
	 */
	@Override
	public HttpMsg updatePassword(long user_id, String password,
			String new_password, HttpHandle handle) {
		String url = SERVER + "updatepassword";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("password", password);
		params.put("new_password", new_password);
		
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Multipart request to the lvtest endpoint, with token and message as text fields and pic as
	 * an optional binary part. It reuses the boundary text of the user-update requests.
	 */
	@Override
	public HttpMsg test(String token, String message, byte[] pic,
			HttpHandle handle) {
		String url = SERVER + "lvtest";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("token", token);
		params.put("message", message);
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(pic != null){
			binaryParams.put("pic", pic);
		}
		
		String boundary = "AR_UPDATEUSER_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * Sends only user_id and notify to updateuser. The flags are joined with commas in array
	 * order: {1, 0, 1} gives "1,0,1" and an empty array gives an empty string. Here the notify key
	 * is put even when the array is null, whereas updateUser leaves the key out in that case.
	 */
	@Override
	public HttpMsg updateNotify(long user_id, int[] notify,
			HttpHandle handle) {
		String url = SERVER + "updateuser";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		String notifyString = null;
		if(notify != null){
			notifyString = "";
			final int count = notify.length;
			for(int i = 0; i < count; i++){
				notifyString += String.valueOf(notify[i]);
				// Adds a comma after every element except the last index, count - 1, so the string
				// never ends with a separator.
				if(i < (count - 1)){
					notifyString += ",";
				}
			}
		}
		params.put("notify", notifyString);
		
		// An empty binary map makes makeMultipartMsg emit only the text fields and the closing
		// boundary.
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		
		String boundary = "AR_UPDATEUSER_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * Uses the same updateuser endpoint as updateUser but sends only user_id and the profile_img
	 * part. With a null array the request carries only user_id, timestamp and sig.
	 */
	@Override
	public HttpMsg updateProfileImage(long user_id, byte[] profile_img,
			HttpHandle handle) {
		String url = SERVER + "updateuser";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(profile_img != null){
			binaryParams.put("profile_img", profile_img);
		}
		
		String boundary = "AR_UPDATEUSER_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * Like updateProfileImage, but the optional image goes under page_img.
	 */
	@Override
	public HttpMsg updateCoverImage(long user_id, byte[] page_img,
			HttpHandle handle) {
		String url = SERVER + "updateuser";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(page_img != null){
			binaryParams.put("page_img", page_img);
		}
		
		String boundary = "AR_UPDATEUSER_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * Partial update: a field is sent only when its argument differs from its "not given" value.
	 * Strings use null for that, so an empty string is still sent. user_state and bb_sexual use
	 * -1, so 0 is a real value here, whereas register sends bb_sexual only above 0. bb_birthday
	 * and area_id must be above zero.
	 */
	@Override
	public HttpMsg updateUser(long user_id, String email, String email_sigid,
			String mobile, String mobile_sigid, String nickname,
			int user_state, long bb_birthday, String bb_name, int bb_sexual,
			int[] notify, byte[] profile_img, byte[] page_img,
			byte[] bb_page_img, int area_id, HttpHandle handle) {
		String url = SERVER + "updateuser";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		// The login type comes from the application's current user, so this method expects a
		// current user to be set before it is called.
		User user = WuliApplication.getInstance().getCurrentUser();
		
		params.put("user_id", String.valueOf(user_id));
		params.put("logintype", String.valueOf(user.getLoginType()));
		if(email != null){
			params.put("email", email);
			// email_sigid is considered only when an email is given, so a sigid without its
			// address is dropped; mobile and mobile_sigid below work the same way.
			if(email_sigid != null){
				params.put("email_sigid", email_sigid);
			}
		}
		
		if(mobile != null){
			params.put("mobile", mobile);
			if(mobile_sigid != null){
				params.put("mobile_sigid", mobile_sigid);
			}
		}
		
		if(nickname != null){
			params.put("nickname", nickname);
		}
		
		if(user_state > -1){
			params.put("user_state", String.valueOf(user_state));
		}
		
		if(bb_birthday > 0){
			params.put("bb_birthday", String.valueOf(bb_birthday));
		}
		
		// bb_name is put with no check, unlike the optional fields around it.
		params.put("bb_name", bb_name);
		
		if(bb_sexual > -1){
			params.put("bb_sexual", String.valueOf(bb_sexual));
		}
		
		if(area_id > 0){
			params.put("area_id", String.valueOf(area_id));
		}
		
		// Uses the same comma join as updateNotify. A null array leaves notifyString null, so the
		// notify key is skipped, while an empty array sends notify with an empty value.
		String notifyString = null;
		if(notify != null){
			notifyString = "";
			final int count = notify.length;
			for(int i = 0; i < count; i++){
				notifyString += String.valueOf(notify[i]);
				if(i < (count - 1)){
					notifyString += ",";
				}
			}
		}
		
		if(notifyString != null){
			params.put("notify", notifyString);
		}
		
		// Up to three image parts. The TreeMap writes them in key order, bb_page_img, page_img,
		// profile_img, whatever order they are put in.
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(profile_img != null){
			binaryParams.put("profile_img", profile_img);
		}
		if(page_img != null){
			binaryParams.put("page_img", page_img);
		}
		if(bb_page_img != null){
			binaryParams.put("bb_page_img", bb_page_img);
		}
		
		String boundary = "AR_UPDATEUSER_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * POST to the adpoi endpoint with user_id and poi_tag, both always put.
	 */
	@Override
	public HttpMsg addPoi(long user_id, String poi_tag, HttpHandle handle) {
		String url = SERVER + "adpoi";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("poi_tag", poi_tag);
	
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * POST that names the point to delete by poi_id, together with user_id.
	 */
	@Override
	public HttpMsg deletePoi(long user_id, long poi_id, HttpHandle handle) {
		String url = SERVER + "delpoi";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("poi_id", String.valueOf(poi_id));
	
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * POST that carries user_id, poi_id and the new poi_tag, all unconditionally.
	 */
	@Override
	public HttpMsg updatePoi(long user_id, long poi_id, String poi_tag,
			HttpHandle handle) {
		String url = SERVER + "updatepoi";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("poi_id", String.valueOf(poi_id));
		params.put("poi_tag", poi_tag);
	
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; both ids travel in the query string next to timestamp and sig.
	 */
	@Override
	public HttpMsg getUser(long user_id, long target_user_id,
			HttpHandle handle) {
		String url = SERVER + "user";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("target_user_id", String.valueOf(target_user_id));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * POST with user_id and target_user_id.
	 */
	@Override
	public HttpMsg addFriend(long user_id, long target_user_id,
			HttpHandle handle) {
		String url = SERVER + "addfriend";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("target_user_id", String.valueOf(target_user_id));
		
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * POST to delfriend with the same two ids as addFriend.
	 */
	@Override
	public HttpMsg deleteFriend(long user_id, long target_user_id,
			HttpHandle handle) {
		String url = SERVER + "delfriend";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("target_user_id", String.valueOf(target_user_id));
		
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * The boolean is sent as agree=1 or agree=0.
	 */
	@Override
	public HttpMsg friendRequest(long user_id, long target_user_id,
			boolean agree, HttpHandle handle) {
		String url = SERVER + "friendrequest";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("target_user_id", String.valueOf(target_user_id));
		params.put("agree", agree ? "1" : "0");
		
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET to friendrec with only user_id.
	 */
	@Override
	public HttpMsg friendrec(long user_id, HttpHandle handle) {
		String url = SERVER + "friendrec";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with only user_id.
	 */
	@Override
	public HttpMsg getFriendRequests(long user_id, HttpHandle handle) {
		String url = SERVER + "friendrequests";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with only user_id.
	 */
	@Override
	public HttpMsg getFriends(long user_id, HttpHandle handle) {
		String url = SERVER + "friends";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * keyword and session are sent only when non-null, so an empty keyword is still sent.
	 * lastuser_id is sent only above zero, so 0 leaves the key out. length is always sent, 0
	 * included.
	 */
	@Override
	public HttpMsg searchUser(long user_id, String keyword, String session,
			long lastuser_id, int length, HttpHandle handle) {
		String url = SERVER + "searchuser";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		if(keyword != null){
			params.put("keyword", keyword);
		}
		
		if(session != null){
			params.put("session", session);
		}
		
		if(lastuser_id > 0){
			params.put("lastuser_id", String.valueOf(lastuser_id));
		}
		
		params.put("length", String.valueOf(length));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with only user_id.
	 */
	@Override
	public HttpMsg contactinfo(long user_id, HttpHandle handle) {
		String url = SERVER + "contactinfo";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * POST. synctype, user_id and optype are always sent; the four credential strings only when
	 * non-null, so an empty string still goes out as an empty value.
	 */
	@Override
	public HttpMsg opSync(long user_id, int synctype, int optype, String opuid,
			String optoken, String opsecret, String oprefreshtoken,
			HttpHandle handle) {
		String url = SERVER + "opsync";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("synctype", String.valueOf(synctype));
		params.put("user_id", String.valueOf(user_id));
		params.put("optype", String.valueOf(optype));
		if(opuid != null){
			params.put("opuid", opuid);
		}
		
		if(optoken != null){
			params.put("optoken", optoken);
		}
		
		if(opsecret != null){
			params.put("opsecret", opsecret);
		}
		
		if(oprefreshtoken != null){
			params.put("oprefreshtoken", oprefreshtoken);
		}
	
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * ops are joined with commas: {2, 5} gives "2,5". A null or empty array still sends ops with
	 * an empty value, unlike the record methods, which then omit the key. share_data is put as
	 * given.
	 */
	@Override
	public HttpMsg opshare(long user_id, int[] ops, int share_type,
			String share_data, HttpHandle handle) {
		String url = SERVER + "opshare";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		String opsString = "";
		if(ops != null){
			for(int i = 0; i < ops.length; i++){
				opsString += ops[i];
				if(i < (ops.length - 1)){
					opsString += ",";
				}
			}
		}
		params.put("ops", opsString);
		params.put("share_type", String.valueOf(share_type));
		params.put("share_data", share_data);
		
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Multipart record. isms and record_public are always sent, the latter as 1 or 0. user_time,
	 * poi_tag and ms_id are sent only above zero, and record_content only when non-empty. The
	 * image, when present, becomes the record_img part, which makeMultipartMsg labels with an
	 * image header.
	 */
	@Override
	public HttpMsg record(long user_id, long user_time, long record_type,
			String record_content, long poi_tag, int isms, long ms_id,
			boolean record_public, byte[] record_img, int img_width,
			int img_height, int record_img_ori, int[] ops, int share_type,
			String share_data, HttpHandle handle) {
		String url = SERVER + "record";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		if(user_time > 0){
			params.put("user_time", String.valueOf(user_time));
		}
		
		params.put("record_type", String.valueOf(record_type));
		
		if(record_img != null){
			// img_size is written height first: width 640 and height 480 give "480*640". It is
			// added only when an image is attached.
			params.put("img_size", "" + img_height + "*" + img_width);
		}
		
		if(!TextUtils.isEmpty(record_content)){
			params.put("record_content", record_content);
		}
		
		if(poi_tag > 0){
			params.put("poi_tag", String.valueOf(poi_tag));
		}

		params.put("isms", String.valueOf(isms));
		
		if(ms_id > 0){
			params.put("ms_id", String.valueOf(ms_id));
		}
		
		params.put("record_public", record_public ? "1" : "0");
		
		String opsString = "";
		// A null or empty ops array leaves opsString empty, and the isEmpty check below then drops
		// the key.
		if(ops != null && ops.length > 0){
			for(int i = 0; i < ops.length; i++){
				opsString += ops[i];
				if(i < (ops.length - 1)){
					opsString += ",";
				}
			}
		}
		
		if(!TextUtils.isEmpty(opsString)){
			params.put("ops", opsString);
		}
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(record_img != null){
			binaryParams.put("record_img", record_img);
		}
		
		String boundary = "AR_RECORD_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET for paging. lastrecord_id is sent only above zero, so 0 leaves it out; length is always
	 * sent.
	 */
	@Override
	public HttpMsg records(long user_id, long lastrecord_id, int length,
			HttpHandle handle) {
		String url = SERVER + "records";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		if(lastrecord_id > 0){
			params.put("lastrecord_id", String.valueOf(lastrecord_id));
		}
		
		params.put("length", String.valueOf(length));
	
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * GET to mainrecords. lastrecord_id is sent only above zero, and session and access_type only
	 * when non-empty; both ids and length are always sent.
	 */
	@Override
	public HttpMsg userrecords(long user_id, long target_user_id,
			long lastrecord_id, int length, String session, String access_type, HttpHandle handle) {
		String url = SERVER + "mainrecords";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("target_user_id", String.valueOf(target_user_id));
		
		if(lastrecord_id > 0){
			params.put("lastrecord_id", String.valueOf(lastrecord_id));
		}
		
		params.put("length", String.valueOf(length));
		
		if(!TextUtils.isEmpty(session)){
			params.put("session", session);
		}
		
		if(!TextUtils.isEmpty(access_type)){
			params.put("access_type", access_type);
		}
	
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * exp is sent only when above zero.
	 */
	@Override
	public HttpMsg fastreply(long user_id, long record_id, int exp,
			HttpHandle handle) {
		String url = SERVER + "fastreply";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("record_id", String.valueOf(record_id));
		
		if(exp > 0){
			params.put("exp", String.valueOf(exp));
		}
	
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Multipart. The audio goes under reply_sound, a key that makeMultipartMsg gives the audio
	 * part header. The fileName argument travels separately as the text field filename.
	 * sound_duration is sent only above zero, and reply_user_ids only when non-empty.
	 */
	@Override
	public HttpMsg reply(long user_id, long record_id, String reply_content,
			int duration, byte[] audiobytes, String fileName, String userids,
			HttpHandle handle) {
		String url = SERVER + "reply";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("record_id", String.valueOf(record_id));
		
		if(reply_content != null){
			params.put("reply_content", reply_content);
		}
		
		if(duration > 0){
			params.put("sound_duration", String.valueOf(duration));
		}
	
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(audiobytes != null){
			binaryParams.put("reply_sound", audiobytes);
		}
		
		if(!TextUtils.isEmpty(fileName)){
			params.put("filename", fileName);
		}
		
		if(!TextUtils.isEmpty(userids)){
			params.put("reply_user_ids", userids);
		}
		
		String boundary = "AR_RECORD_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET to recorddetail with user_id and record_id.
	 */
	@Override
	public HttpMsg recordinfo(long user_id, long record_id, HttpHandle handle) {
		String url = SERVER + "recorddetail";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("record_id", String.valueOf(record_id));
	
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Indexes are joined with commas through a StringBuilder: {3, 4, 7} gives "3,4,7". A null or
	 * empty array leaves indexsString null, so ms_block_indexs is omitted.
	 */
	@Override
	public HttpMsg millstone(long user_id, long[] indexs, HttpHandle handle) {
		String url = SERVER + "millstone";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		
		String indexsString = null;
		if(indexs != null && indexs.length > 0){
			StringBuilder builder = new StringBuilder();
			final int length = indexs.length;
			for(int i = 0; i < length; i++){
				builder.append(String.valueOf(indexs[i]));
				if(i < (length - 1)){
					builder.append(",");
				}
			}
			indexsString = builder.toString();
		}
		
		if(indexsString != null){
			params.put("ms_block_indexs", indexsString);
		}
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * POST with user_id and record_id.
	 */
	@Override
	public HttpMsg delrecord(long user_id, long record_id, HttpHandle handle) {
		String url = SERVER + "delrecord";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("record_id", String.valueOf(record_id));
		
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * GET; message is URL-encoded into the query by encypt.
	 */
	@Override
	public HttpMsg message(long user_id, String message, HttpHandle handle) {
		String url = SERVER + "message";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("message", message);
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Both keys are optional: user_id is sent only above zero and imei only when non-empty. With
	 * neither, the query holds only timestamp and sig.
	 */
	@Override
	public HttpMsg background(long user_id, String imei, HttpHandle handle) {
		String url = SERVER + "background";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		if(user_id > 0){
			params.put("user_id", String.valueOf(user_id));
		}
		
		if(!TextUtils.isEmpty(imei)){
			params.put("imei", imei);
		}
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * last_id is always sent, 0 included.
	 */
	@Override
	public HttpMsg usermessage(long user_id, long last_id, HttpHandle handle) {
		String url = SERVER + "usermessage";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		params.put("user_id", String.valueOf(user_id));
		
		params.put("last_id", String.valueOf(last_id));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * POST with only imei, put as given.
	 */
	@Override
	public HttpMsg active(String imei, HttpHandle handle) {
		String url = SERVER + "active";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("imei", imei);
		
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * POST; contact_data goes as a single URL-encoded field in the body.
	 */
	@Override
	public HttpMsg synccontact(long user_id, String contact_data,
			HttpHandle handle) {
		String url = SERVER + "synccontact";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user_id));
		params.put("contact_data", contact_data);
		
		HttpMsg msg = makePostMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * No arguments: the map stays empty, so the query holds only timestamp and sig.
	 */
	@Override
	public HttpMsg update(HttpHandle handle) {
		String url = SERVER + "update";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
	/**
	 * Adds a unique timestamp, builds the URL-encoded query string and appends
	 * a signature: part of the MD5 of all sorted key/value pairs plus the app key.
	 */
	private static String encypt(TreeMap<String, String> params) {
		// The timestamp must be in the map before the loop, because it belongs both to the query
		// and to the signed text. It is written into the caller's map.
		long time = System.currentTimeMillis();
		if(time == encyptTime){
			time += 1;
		}
		
		encyptTime = time;
		
		params.put("timestamp", "" + encyptTime);

		StringBuffer sb = new StringBuffer();
		StringBuffer sbresult = new StringBuffer();

		// TreeMap iterates keys in ascending String order, which fixes the order of the signed
		// text. For user_id=5, record_id=7 and timestamp T, the signed text is
		// record_id7timestampTuser_id5 followed by the EncryptUtil key, and the query is
		// record_id=7&timestamp=T&user_id=5&sig=...
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = params.get(key);
			sb.append(key);
			sb.append(value);

			// Only the query copy is URL-encoded; the signature uses the raw value.
			// URLEncoder.encode without a charset uses the platform default encoding and turns
			// spaces into +.
			value = URLEncoder.encode(value);
			sbresult.append(key);
			sbresult.append("=");
			sbresult.append(value);
			// Every pair ends with &, so the sig pair added after the loop needs no separator of
			// its own.
			sbresult.append("&");
		}
		sb.append(EncryptUtil.getEncyptKeyImp());

		String result = new String(sb);
		
		String sig = MD5.Md5(result);
		LogUtil.d(TAG, "encypt [after] " + sig);
		// Keeps the digest characters at indexes 9 through 24, 16 in all. getEncyptSig makes the
		// same cut, so query-string and multipart signatures are shortened alike.
		sig = sig.substring(9, 25);
		LogUtil.d(TAG, "encypt [clip] " + sig);
		
		sbresult.append("sig");
		sbresult.append("=");
		sbresult.append(sig);

		return new String(sbresult);
	}
	
	/**
	 * Signature over the sorted key/value pairs plus the app key, used for multipart requests.
	 */
	private static String getEncyptSig(TreeMap<String, String> params) {
		// Builds the same signed text as encypt: each sorted key followed by its raw value, then
		// the EncryptUtil key. It stamps no timestamp and builds no query. The caller must already
		// have put timestamp and must not yet have put sig, or sig would be signed as well.
		StringBuffer sb = new StringBuffer();

		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = params.get(key);
			sb.append(key);
			sb.append(value);
		}
		sb.append(EncryptUtil.getEncyptKeyImp());

		String result = new String(sb);
		
		String sig = MD5.Md5(result);
		LogUtil.d(TAG, "encypt [after] " + sig);
		sig = sig.substring(9, 25);
		LogUtil.d(TAG, "encypt [clip] " + sig);
		
		return sig;
	}

	/**
	 * The whole signed form goes into the URL after ?; only the bare URL is logged. With no
	 * parameters the query still holds timestamp and sig.
	 */
	private static HttpMsg makeGetMsg(String url,
			TreeMap<String, String> params) {
		String data = encypt(params);
		LogUtil.d(TAG, "[makeGetMsg]" + url);
		HttpMsg msg = new HttpMsg(url + "?" + data);
		msg.setRequestMethod("GET");

		return msg;
	}
	
	/**
	 * Builds the same signed string as makeGetMsg but sends it as the request body in UTF-8. UTF-8
	 * support is required of every Java platform, so the catch only logs. This method sets no
	 * request properties.
	 */
	private static HttpMsg makePostMsg(String url,
			TreeMap<String, String> params) {
		String data = encypt(params);
		LogUtil.d(TAG, "[makePostMsg]" + url);
		HttpMsg msg = new HttpMsg(url);

		try{
			msg.setData(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		msg.setRequestMethod("POST");

		return msg;
	}
	
	/**
	 * Builds the body as a Vector of byte arrays in send order. First comes one array with every
	 * text field, then, for each binary field, a header array, the raw bytes and a CRLF, and last
	 * the closing boundary. With user_id=5 and one page_img under boundary B, the parts are the
	 * text block (--B, the page_img-less user_id, sig and timestamp fields), then --B with the
	 * page_img header, then the image bytes, then CRLF, then --B--.
	 */
	private static HttpMsg makeMultipartMsg(String url,
			TreeMap<String, String> params,
			TreeMap<String, byte[]> binaryParams,
			String boundary) {
		
		Vector<Object> multiPart = new Vector<Object>();
		
		// Uses the same shared encyptTime as encypt, so GET, POST and multipart requests draw
		// their timestamps from one sequence.
		long time = System.currentTimeMillis();
		if(time == encyptTime){
			time += 1;
		}
		
		encyptTime = time;
		
		params.put("timestamp", "" + encyptTime);
		
		// sig is computed before it is put, so it covers every text field, timestamp included, but
		// neither itself nor the binary parts.
		String sig = getEncyptSig(params);
		params.put("sig", ""+sig);

		Iterator<String> keys = params.keySet().iterator();
		Iterator<String> binaryKeys = binaryParams.keySet().iterator();
		
		StringBuffer postMsg = new StringBuffer();
		
		// Text fields are written in sorted key order, sig among them. Their values go as raw
		// UTF-8, not URL-encoded, each framed by the boundary line, a Content-Disposition header
		// and a blank line.
		while (keys.hasNext()) {
			String key = keys.next();
			String data = params.get(key);
			postMsg.append("--");
			postMsg.append(boundary);
			postMsg.append("\r\n");
			postMsg.append("Content-Disposition: form-data; name=\"");
			postMsg.append(key);
			postMsg.append("\"\r\n\r\n");
			postMsg.append(data);
			postMsg.append("\r\n");
		}
		
		try {
			byte[] part = postMsg.toString().getBytes("UTF-8");
			// This check guards only the text block. Because timestamp and sig are always present,
			// the block is never empty.
			if(part != null && part.length > 0){
				multiPart.add(part);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		postMsg = new StringBuffer();
		
		while (binaryKeys.hasNext()) {
			String key = binaryKeys.next();
			byte[] data = binaryParams.get(key);
			postMsg.append("--");
			postMsg.append(boundary);
			postMsg.append("\r\n");
			postMsg.append("Content-Disposition: form-data; name=\"");
			postMsg.append(key);
			// The part header depends only on the key. reply_sound, record_sound and sound get an
			// .amr filename and an audio content type; every other binary key gets an image
			// header. A new audio key has to be added to this test, or its part is labelled as an
			// image.
			if(key.equals("reply_sound") || key.equals("record_sound") || key.equals("sound")){
				postMsg.append("\";filename=\"adidasrunningportrait.amr\"\r\nContent-Type:aduio/amr\r\n\r\n");
			}
			else{
				postMsg.append("\";filename=\"adidasrunningportrait.png\"\r\nContent-Type:image/jpeg\r\n\r\n");
			}
			try {
				byte[] part = postMsg.toString().getBytes("UTF-8");
				multiPart.add(part);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The payload is added as is, with no encoding; the CRLF part that follows ends it
			// before the next boundary line.
			multiPart.add(data);
			
			postMsg = new StringBuffer();
			postMsg.append("\r\n");
			try {
				byte[] part = postMsg.toString().getBytes("UTF-8");
				multiPart.add(part);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// The closing delimiter is the boundary with -- on both sides. It is added even when there
		// are no binary parts.
		postMsg = new StringBuffer();
		postMsg.append("--");
		postMsg.append(boundary);
		postMsg.append("--\r\n");
		try {
			byte[] part = postMsg.toString().getBytes("UTF-8");
			multiPart.add(part);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpMsg msg = new HttpMsg(url);
		msg.setMultipart(multiPart);
		// The header carries the same boundary text that is written into the body, which is how
		// the receiver splits the parts.
		msg.setRequestProperty("Content-Type",
			"multipart/form-data; boundary=" + boundary); 
		msg.setRequestMethod("POST");

		return msg;
	}

	/**
	 * The endpoint depends on userid: above zero it is hotrecords and user_id is sent, otherwise
	 * anohotrecords without user_id. last_record_id is sent only above zero, and is spelled with
	 * an underscore, unlike the lastrecord_id key used by records.
	 */
	@Override
	public HttpMsg anohotRecords(long userid, long lastrecord_id,
			HttpHandle handle) {
		String url = new StringBuilder(SERVER)
				.append(userid > 0 ? "hotrecords" : "anohotrecords").toString();

		TreeMap<String, String> params = new TreeMap<String, String>();

		if (lastrecord_id > 0) {
			params.put("last_record_id", String.valueOf(lastrecord_id));
		}

		if (userid > 0) {
			params.put("user_id", String.valueOf(userid));
		}

		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * URL-encoded POST to the same regist endpoint as register, with no binary parts. Here
	 * profile_img is a string and is sent only when non-empty. For login types 3 and 4 the method
	 * adds optoken and repeats nickname as openname.
	 */
	@Override
	public HttpMsg _register(int logintype, String loginname, String password, String sigid,
			String nickname, String optoken, String profile, HttpHandle handle) {
		String url = SERVER + "regist";

		TreeMap<String, String> params = new TreeMap<String, String>();
		
		params.put("logintype", String.valueOf(logintype));
		params.put("password", password);
		params.put("nickname", nickname);
		params.put("loginname", loginname);
		if(logintype == 3 || logintype == 4){
			params.put("optoken", optoken);
			params.put("openname", nickname);
		}
		
		if(!TextUtils.isEmpty(profile)){
			params.put("profile_img", profile);
		}
		
		HttpMsg msg = makePostMsg(url, params);
		
		if (handle != null) {
			msg.setProcessor(handle);
		}
		
		return msg;
	}

	/**
	 * GET to homerecords with the same paging rules as records: lastrecord_id only above zero,
	 * length always.
	 */
	@Override
	public HttpMsg homeRecords(long userId, long lastrecordId, int length,
			HttpHandle handle) {
		String url = SERVER + "homerecords";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userId));
		
		if(lastrecordId > 0){
			params.put("lastrecord_id", String.valueOf(lastrecordId));
		}
		
		params.put("length", String.valueOf(length));
	
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * last_reply_id is taken as a string and sent only when non-empty; record_id is always put.
	 */
	@Override
	public HttpMsg replies(long userId, long recordId, String lastReplyId,
			HttpHandle handle) {
		String url = SERVER + "replys";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("record_id", String.valueOf(recordId));
		
		if(!TextUtils.isEmpty(lastReplyId)){
			params.put("last_reply_id", lastReplyId);
		}
	
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * The lastRecordId argument is sent as last_active_id, always, 0 included.
	 */
	@Override
	public HttpMsg activities(long userId, long lastRecordId, HttpHandle handle) {
		String url = SERVER + "actives";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userId));
		params.put("last_active_id", String.valueOf(lastRecordId));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id and active_id.
	 */
	@Override
	public HttpMsg activeinfo(long userid, long activeid,
			HttpHandle handle) {
		String url = SERVER + "activeinfo";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("active_id", String.valueOf(activeid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; last_record_id is always sent, 0 included.
	 */
	@Override
	public HttpMsg activeRecords(long userid, long activeid,
			long lastRecordId, HttpHandle handle) {
		String url = SERVER + "activerecord";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("active_id", String.valueOf(activeid));
		params.put("last_record_id", String.valueOf(lastRecordId));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with only user_id.
	 */
	@Override
	public HttpMsg recmduserfriend(long userid, HttpHandle handle) {
		String url = SERVER + "recmduserfriend";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; the two id lists go under recmd_user and sys_user as given, next to user_id and
	 * channel.
	 */
	@Override
	public HttpMsg addrecmdfriend(long userid, int channel, String recmdusers,
			String sysusers, HttpHandle handle) {
		String url = SERVER + "addrecmdfriend";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("channel", String.valueOf(channel));
		params.put("recmd_user", recmdusers);
		params.put("sys_user", sysusers);
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; action is sent as its decimal value.
	 */
	@Override
	public HttpMsg activefavorite(long userid, long activeId, int action,
			HttpHandle handle) {
		String url = SERVER + "activefavorite";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("active_id", String.valueOf(activeId));
		params.put("action", String.valueOf(action));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Multipart record with an optional activity, image and audio. record_img gets the image part
	 * header and record_sound the audio one, and by key order record_img comes first in the body.
	 * active_id, user_time, sound_duration, record_tag and ms_id are sent only above zero;
	 * record_content, friend_ids and filename only when non-empty.
	 */
	@Override
	public HttpMsg record(long userId, long activeId, long userTime,
			int recordType, int duration, String content, boolean isPublic, int tag,
			String sharefriends, byte[] imagebytes, byte[] audiobytes, int isms, long ms_id,
			int[] ops, String fileName, HttpHandle handle) {
		String url = SERVER + "record";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userId));
		
		if(activeId > 0){
			params.put("active_id", String.valueOf(activeId));
		}
		
		if(userTime > 0){
			params.put("user_time", String.valueOf(userTime));
		}
		
		params.put("record_type", String.valueOf(recordType));
		
		if(!TextUtils.isEmpty(content)){
			params.put("record_content", content);
		}
		
		params.put("record_public", isPublic ? "1" : "0");
		
		if(!TextUtils.isEmpty(sharefriends)){
			params.put("friend_ids", sharefriends);
		}
		
		if(!TextUtils.isEmpty(fileName)){
			params.put("filename", fileName);
		}

		if(duration > 0){
			params.put("sound_duration", String.valueOf(duration));
		}
		
		if(tag > 0){
			params.put("record_tag", String.valueOf(tag));
		}
		
		params.put("isms", String.valueOf(isms));
		
		if(ms_id > 0){
			params.put("ms_id", String.valueOf(ms_id));
		}
		
		// Same comma join as the other record method; an empty result is dropped by the isEmpty
		// check below.
		String opsString = "";
		if(ops != null && ops.length > 0){
			for(int i = 0; i < ops.length; i++){
				opsString += ops[i];
				if(i < (ops.length - 1)){
					opsString += ",";
				}
			}
		}
		
		if(!TextUtils.isEmpty(opsString)){
			params.put("ops", opsString);
		}
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(imagebytes != null){
			binaryParams.put("record_img", imagebytes);
		}
			
		if(audiobytes != null){
			binaryParams.put("record_sound", audiobytes);
		}
			
		String boundary = "AR_RECORD_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with only user_id.
	 */
	@Override
	public HttpMsg getsinafriend(long userid, HttpHandle handle) {
		String url = SERVER + "getsinafriend";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Coordinates are converted with String.valueOf(double): 31.5 becomes "31.5".
	 */
	@Override
	public HttpMsg usernearby(long userid, double latitude, double longitude,
			HttpHandle handle) {
		String url = SERVER + "usernearby";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("latitude", String.valueOf(latitude));
		params.put("longitude", String.valueOf(longitude));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id and friend_id.
	 */
	@Override
	public HttpMsg getrecommendfriend(long userId, long friendId,
			HttpHandle handle) {
		String url = SERVER + "getrecommendfriend";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userId));
		params.put("friend_id", String.valueOf(friendId));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * The friends list goes under the key friendIds as given.
	 */
	@Override
	public HttpMsg recommendfriend(long userId, long friendId, String friends,
			HttpHandle handle) {
		String url = SERVER + "recommendfriend";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userId));
		params.put("friend_id", String.valueOf(friendId));
		params.put("friendIds", friends);
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * The type argument is sent under the key m. account, real_name and openid are sent only when
	 * non-null, so empty strings are still sent.
	 */
	@Override
	public HttpMsg invitefriend(long userid, String type, String account,
			String realname, String openid, HttpHandle handle) {
		String url = SERVER + "invitefriend";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("m", type);
		
		if(null != account){
			params.put("account", account);
		}
		
		if(null != realname){
			params.put("real_name", realname);
		}
		
		if(null != openid){
			params.put("openid", openid);
		}
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id, active_id and share_type.
	 */
	@Override
	public HttpMsg activeshare(long userid, long activeId, int shareType,
			HttpHandle handle) {
		String url = SERVER + "activeshare";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("active_id", String.valueOf(activeId));
		params.put("share_type", String.valueOf(shareType));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * The shareType string is sent under the key ops; is_ms is sent as a number.
	 */
	@Override
	public HttpMsg sharerecord(long userid, long recordId, String shareType, int is_ms,
			HttpHandle handle) {
		String url = SERVER + "sharerecord";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("record_id", String.valueOf(recordId));
		params.put("ops", shareType);
		params.put("is_ms", String.valueOf(is_ms));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; send_msg is URL-encoded into the query, and send_msg_type is sent as a number.
	 */
	@Override
	public HttpMsg sayhitofriend(long userid, long targetUserid, String sendmsg,
			int sendmsgType, HttpHandle handle) {
		String url = SERVER + "sayhitofriend";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("target_user_id", String.valueOf(targetUserid));
		params.put("send_msg", sendmsg);
		params.put("send_msg_type", String.valueOf(sendmsgType));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * The user id goes under id and the text under content. Being a GET, the text is URL-encoded
	 * into the query string.
	 */
	@Override
	public HttpMsg feedback(long userid, String feedback, HttpHandle handle) {
		String url = SERVER + "feedback";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("id", String.valueOf(userid));
		params.put("content", feedback);
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id and active_id.
	 */
	@Override
	public HttpMsg activereward(long userid, long activityId, HttpHandle handle) {
		String url = SERVER + "activereward";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("active_id", String.valueOf(activityId));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id and record_id.
	 */
	@Override
	public HttpMsg playrecord(long userid, long recordid, HttpHandle handle) {
		String url = SERVER + "playrecord";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("record_id", String.valueOf(recordid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * loginname is sent as emailorphone only if it passes isEmail or isMobile. Otherwise the query
	 * holds only timestamp and sig.
	 */
	@Override
	public HttpMsg forgetpwd(String loginname, HttpHandle handle) {
		String url = SERVER + "forgetpwd";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		if(TextUtils.isEmail(loginname)){
			params.put("emailorphone", loginname);
		}
		else if(TextUtils.isMobile(loginname)){
			params.put("emailorphone", loginname);
		}

		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id, record_id and active_id, all unconditionally.
	 */
	@Override
	public HttpMsg joinactive(long userid, long recordid, long activityid, HttpHandle handle) {
		String url = SERVER + "joinactive";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("record_id", String.valueOf(recordid));
		params.put("active_id", String.valueOf(activityid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id, record_id and reply_id.
	 */
	@Override
	public HttpMsg delreply(long userid, long recordid, long replyid,
			HttpHandle handle) {
		String url = SERVER + "delreply";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("record_id", String.valueOf(recordid));
		params.put("reply_id", String.valueOf(replyid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * No arguments: the query holds only timestamp and sig.
	 */
	@Override
	public HttpMsg areas(HttpHandle handle) {
		String url = SERVER + "areas";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * last_group_id is always sent, 0 included.
	 */
	@Override
	public HttpMsg groups(long userid, long lastid, HttpHandle handle) {
		String url = SERVER + "groups";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("last_group_id", String.valueOf(lastid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with only user_id.
	 */
	@Override
	public HttpMsg newgroupcheck(long userid, HttpHandle handle) {
		String url = SERVER + "newgroupcheck";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * The last_group_id argument is sent under last_topic_id, and only when non-empty.
	 */
	@Override
	public HttpMsg topics(long userid, long groupid, String last_group_id,
			HttpHandle handle) {
		String url = SERVER + "topics";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		
		if(!TextUtils.isEmpty(last_group_id)){
			params.put("last_topic_id", last_group_id);
		}
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * All four values are always sent, recmd_user_id included when 0.
	 */
	@Override
	public HttpMsg joingroup(long userid, long groupid, int action,
			long recmd_user_id, HttpHandle handle) {
		String url = SERVER + "joingroup";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("recmd_user_id", String.valueOf(recmd_user_id));
		params.put("action", String.valueOf(action));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Multipart. name, join_way and type are always sent, and descn only when non-empty. The
	 * optional image goes under page_img.
	 */
	@Override
	public HttpMsg newgroup(long userid, String name, String descn,
			int joinway, int type, byte[] imageBytes, HttpHandle handle) {
		String url = SERVER + "newgroup";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("name", name);
		
		if(!TextUtils.isEmpty(descn)){
			params.put("descn", descn);
		}
		
		params.put("join_way", String.valueOf(joinway));
		
		params.put("type", String.valueOf(type));
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(imageBytes != null){
			binaryParams.put("page_img", imageBytes);
		}
		
		String boundary = "AR_RECORD_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * last_topic_id is sent only when non-empty.
	 */
	@Override
	public HttpMsg usertopics(long userid, String last_topic_id,
			HttpHandle handle) {
		String url = SERVER + "usertopics";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		
		if(!TextUtils.isEmpty(last_topic_id)){
			params.put("last_topic_id", last_topic_id);
		}
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Multipart. title and topic_type are always put, and content only when non-empty. The
	 * optional image goes under page_img.
	 */
	@Override
	public HttpMsg newtopic(long userid, long groupid, int topic_type,
			String title, String content, byte[] imageBytes, HttpHandle handle) {
		String url = SERVER + "newtopic";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		
		if(!TextUtils.isEmpty(content)){
			params.put("content", content);
		}
		
		params.put("topic_type", String.valueOf(topic_type));
		params.put("title", String.valueOf(title));
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(imageBytes != null){
			binaryParams.put("page_img", imageBytes);
		}
		
		String boundary = "AR_RECORD_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id and group_id.
	 */
	@Override
	public HttpMsg grouprecmdusers(long userid, long groupid,
			HttpHandle handle) {
		String url = SERVER + "grouprecmdusers";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * The friends list goes under recmd_user_ids as given.
	 */
	@Override
	public HttpMsg grouprecmd(long userid, long groupid, String friends,
			HttpHandle handle) {
		String url = SERVER + "grouprecmd";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("recmd_user_ids", friends);
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; group_name is URL-encoded into the query.
	 */
	@Override
	public HttpMsg querygroup(long userid, String group_name,
			HttpHandle handle) {
		String url = SERVER + "querygroup";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_name", group_name);
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; topic_name is URL-encoded into the query next to both ids.
	 */
	@Override
	public HttpMsg querytopic(long userid, long groupid, String topic_name,
			HttpHandle handle) {
		String url = SERVER + "querytopic";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("topic_name", topic_name);
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * last_user_id is always sent, 0 included.
	 */
	@Override
	public HttpMsg groupusers(long userid, long groupid, long last_user_id,
			HttpHandle handle) {
		String url = SERVER + "groupusers";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("last_user_id", String.valueOf(last_user_id));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; last_reply_id is always sent, 0 included.
	 */
	@Override
	public HttpMsg groupreplys(long userid, long groupid, long topicid,
			long last_reply_id, HttpHandle handle) {
		String url = SERVER + "groupreplys";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("topic_id", String.valueOf(topicid));
		params.put("last_reply_id", String.valueOf(last_reply_id));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Multipart to newgroupreply. sound gets the audio part header and page_img the image one, and
	 * by key order page_img comes first. duration is sent only above zero and last_floor always;
	 * content and reply_user_ids only when non-empty.
	 */
	@Override
	public HttpMsg newtopicreply(long userid, long groupid, long topicid,
			int type, String reply_user_ids, String content, byte[] soundbytes,
			byte[] imagebytes, int duration, int last_floor, HttpHandle handle) {
		String url = SERVER + "newgroupreply";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("topic_id", String.valueOf(topicid));
		params.put("type", String.valueOf(type));
		
		if(duration > 0){
			params.put("duration", String.valueOf(duration));
		}
		
		params.put("last_floor", String.valueOf(last_floor));
		
		if(!TextUtils.isEmpty(content)){
			params.put("content", content);
		}
		
		if(!TextUtils.isEmpty(reply_user_ids)){
			params.put("reply_user_ids", reply_user_ids);
		}
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(soundbytes != null){
			binaryParams.put("sound", soundbytes);
		}
		if(imagebytes != null){
			binaryParams.put("page_img", imagebytes);
		}
		
		String boundary = "AR_RECORD_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET naming the reply to delete by group, topic and reply id.
	 */
	@Override
	public HttpMsg groupreplydel(long userid, long groupid, long topicid,
			long replyid, HttpHandle handle) {
		String url = SERVER + "groupreplydel";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("topic_id", String.valueOf(topicid));
		params.put("reply_id", String.valueOf(replyid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id, group_id and topic_id.
	 */
	@Override
	public HttpMsg grouptopicdel(long userid, long groupid, long topicid,
			HttpHandle handle) {
		String url = SERVER + "grouptopicdel";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("topic_id", String.valueOf(topicid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with the same four ids as groupreplydel.
	 */
	@Override
	public HttpMsg groupreplyop(long userid, long groupid, long topicid,
			long replyid, HttpHandle handle) {
		String url = SERVER + "groupreplyop";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("topic_id", String.valueOf(topicid));
		params.put("reply_id", String.valueOf(replyid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with user_id, group_id and topic_id.
	 */
	@Override
	public HttpMsg topiccmpl(long userid, long groupid, long topicid,
			HttpHandle handle) {
		String url = SERVER + "topiccmpl";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("topic_id", String.valueOf(topicid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; action is sent as its decimal value next to the three ids.
	 */
	@Override
	public HttpMsg groupresfav(long userid, long groupid, long topicid,
			int action, HttpHandle handle) {
		String url = SERVER + "groupresfav";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("topic_id", String.valueOf(topicid));
		params.put("action", String.valueOf(action));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * The key m always carries the fixed value topage.
	 */
	@Override
	public HttpMsg usercredit(long userid, HttpHandle handle) {
		String url = SERVER + "usercredit";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("m", "topage");
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; manage_user_id names the member acted on, and action is sent as a number.
	 */
	@Override
	public HttpMsg groupuserop(long userid, long manage_user_id, long groupid,
			int action, HttpHandle handle) {
		String url = SERVER + "groupuserop";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("manage_user_id", String.valueOf(manage_user_id));
		params.put("group_id", String.valueOf(groupid));
		params.put("action", String.valueOf(action));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET; user_name is URL-encoded into the query.
	 */
	@Override
	public HttpMsg querygroupuser(long userid, long groupid, String user_name,
			HttpHandle handle) {
		String url = SERVER + "querygroupuser";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		params.put("group_id", String.valueOf(groupid));
		params.put("user_name", user_name);
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * Multipart. descn is sent only when non-empty and the image under page_img only when
	 * non-null, so with neither the body holds user_id, group_id, timestamp and sig.
	 */
	@Override
	public HttpMsg groupupdate(long userid, long groupid, String descn,
			byte[] imagebytes, HttpHandle handle) {
		String url = SERVER + "groupupdate";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		
		if(!TextUtils.isEmpty(descn)){
			params.put("descn", descn);
		}
		
		params.put("group_id", String.valueOf(groupid));
		
		TreeMap<String, byte[]> binaryParams = new TreeMap<String, byte[]>();
		if(imagebytes != null){
			binaryParams.put("page_img", imagebytes);
		}
		
		String boundary = "AR_RECORD_MSG_BOUNDARY";

		HttpMsg msg = makeMultipartMsg(url, params, binaryParams, boundary);
		
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}

	/**
	 * GET with only user_id.
	 */
	@Override
	public HttpMsg startup(long userid, HttpHandle handle) {
		String url = SERVER + "startup";
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userid));
		
		HttpMsg msg = makeGetMsg(url, params);
		if (handle != null) {
			msg.setProcessor(handle);
		}
		return msg;
	}
	
}
