/*
 * Declares the server operations as calls that each return a NetworkResult, which carries a string
 * code, a message, an optional data object and a credit change. Every method takes that
 * operation's arguments with an HttpHandle last. The set matches HttpMsgFactory's method for
 * method, except that there is no test here. The interface holds no state and requires no call
 * order. Parameter names often differ from HttpMsgFactory's at the same position, so position and
 * type are what link the two.
 */
package com.dorsarix.network;

import com.dorsarix.http.HttpHandle;

/**
 * Package-private, unlike the public NetworkResult it returns.
 */
interface Network {

	NetworkResult startup(long id, HttpHandle handle);

	NetworkResult update(HttpHandle handle);

	NetworkResult activities(long id, long count, HttpHandle handle);

	NetworkResult records(long id, long count, int size, HttpHandle handle);

	NetworkResult recmduserfriend(long id, HttpHandle handle);

	NetworkResult feedback(long id, String msg, HttpHandle handle);

	NetworkResult getrecommendfriend(long uid, long fid, HttpHandle handle);

	NetworkResult contactinfo(long uid, HttpHandle handle);

	NetworkResult groups(long uid, long count, HttpHandle handle);

	NetworkResult usertopics(long id, String number, HttpHandle handle);

	NetworkResult _register(int type, String id, String name, String pwd, String gender,
			String token, String extra, HttpHandle handle);

	NetworkResult getFriendRequests(long id, HttpHandle handle);

	NetworkResult getsinafriend(long id, HttpHandle handle);

	NetworkResult delreply(long uid, long recordId, long replyId, HttpHandle handle);

	/**
	 * recordId is an int while uid is long, so callers holding a long record id must narrow it.
	 */
	NetworkResult opshare(long uid, int[] tnetId, int recordId, String words, HttpHandle handle);

	/**
	 * recordId comes before userId, so the user id is not first here.
	 */
	NetworkResult anohotRecords(long recordId, long userId, HttpHandle handle);

	NetworkResult usermessage(long uid, long id, HttpHandle handle);

	NetworkResult querygroup(long uid, String name, HttpHandle handle);

	/**
	 * Takes groupId first and uid last, unlike most methods here, which start with uid.
	 */
	NetworkResult activeRecords(long groupId, long actId, long uid, HttpHandle handle);

	NetworkResult millstone(long uid, long[] rids, HttpHandle handle);

	NetworkResult areas(HttpHandle handle);

	/**
	 * tnetIds is one String, and type is a String here while addrecmdfriend takes an int type.
	 */
	NetworkResult invitefriend(long uid, String type, String data, String message, String tnetIds,
			HttpHandle handle);

	NetworkResult sharerecord(long uid, long actId, String words, int isforward,
			HttpHandle handle);

	NetworkResult querygroupuser(long uid, long gid, String name, HttpHandle handle);

	NetworkResult newgroupcheck(long uid, HttpHandle handle);

	NetworkResult recordinfo(long uid, long id, HttpHandle handle);

	NetworkResult addrecmdfriend(long uid, int type, String data, String message, HttpHandle handle);

	NetworkResult topiccmpl(long uid, long tid, long gid, HttpHandle handle);

	NetworkResult grouprecmdusers(long uid, long gid, HttpHandle handle);

	NetworkResult groupreplydel(long uid, long gid, long tid, long rid, HttpHandle handle);

	NetworkResult groupreplyop(long uid, long gid, long tid, long rid, HttpHandle handle);

	NetworkResult groupusers(long uid, long gid, long start, HttpHandle handle);

	NetworkResult topics(long uid, long tid, String name, HttpHandle handle);

	/**
	 * handlerId stands where HttpMsgFactory's joingroup has tnetIds; both are long.
	 */
	NetworkResult joingroup(long uid, long gid, int jointype, long handlerId, HttpHandle handle);

	NetworkResult synccontact(long uid, String data, HttpHandle handle);

	NetworkResult joinactive(long uid, long id, long gpId, HttpHandle handle);

	/**
	 * lon precedes lan, and both are double, so a swapped call still compiles.
	 */
	NetworkResult usernearby(long uid, double lon, double lan, HttpHandle handle);

	NetworkResult friendrec(long uid, HttpHandle handle);

	/**
	 * title and message take the slots HttpMsgFactory calls name and desc.
	 */
	NetworkResult newtopic(long uid, long gid, int catid, String title, String message, byte[] data,
			HttpHandle handle);

	NetworkResult newtopicreply(long uid, long gid, long tid, int type, String title,
			String message, byte[] data, byte[] audio, int tsize, int length, HttpHandle handle);

	/**
	 * message is the String that HttpMsgFactory's grouprecmd names name.
	 */
	NetworkResult grouprecmd(long uid, long gid, String message, HttpHandle handle);

	NetworkResult grouptopicdel(long uid, long tid, long gid, HttpHandle handle);

	NetworkResult delrecord(long uid, long id, HttpHandle handle);

	NetworkResult usercredit(long uid, HttpHandle handle);

	NetworkResult sayhitofriend(long uid, long tnetId, String words, int type,
			HttpHandle handle);

	NetworkResult querytopic(long uid, long gid, String name, HttpHandle handle);

	NetworkResult message(long uid, String devicetoken, HttpHandle handle);

	NetworkResult background(long uid, String data, HttpHandle handle);

	/**
	 * description and poi_id take the positions HttpMsgFactory's opSync names lat and lon; all
	 * four are Strings, so the compiler cannot catch a mismatch.
	 */
	NetworkResult opSync(long uid, int op, int areaId, String name, String address,
			String description, String poi_id, HttpHandle handle);

	/**
	 * By position, data, title and specialId line up with audio, time and extra in
	 * HttpMsgFactory's reply.
	 */
	NetworkResult reply(long uid, long rid, String message, int type, byte[] data, String title,
			String specialId, HttpHandle handle);

	NetworkResult groupuserop(long handlerId, long uid, long uid2, int jointype, HttpHandle handle);

	NetworkResult homeRecords(long uid, long count, int size, HttpHandle handle);

	/**
	 * Ends with an int gid that HttpMsgFactory's updateUser names privacy; companyId is the only
	 * long after uid, and albumCount is the only array before the three byte arrays.
	 */
	NetworkResult updateUser(long uid, String name, String gender, String location, String summary,
			String mainSite, int type, long companyId, String school, int areaId, int[] albumCount,
			byte[] avatar, byte[] icon, byte[] background, int gid, HttpHandle handle);

	/**
	 * Not an overload of _register: this form takes eleven arguments before the handle, and that
	 * one takes seven.
	 */
	NetworkResult register(String name, String pwd, String authcode, String gender, String email,
			int areaId, long birthday, String pin, int device, byte[] icon, byte[] background,
			HttpHandle handle);

	NetworkResult playrecord(long uid, long id, HttpHandle handle);

	NetworkResult getUser(long uid, long tnetId, HttpHandle handle);

	NetworkResult getFriends(long uid, HttpHandle handle);

	NetworkResult updateNotify(long uid, int[] switchs, HttpHandle handle);

	NetworkResult updatePoi(long id, long pid, String pname, HttpHandle handle);

	NetworkResult deletePoi(long id, long pid, HttpHandle handle);

	/**
	 * The second parameter is named uid but matches tnetId in HttpMsgFactory's addFriend; the
	 * first matches uid there.
	 */
	NetworkResult addFriend(long id, long uid, HttpHandle handle);

	/**
	 * Besides the two record overloads' checked, this accept is the only boolean parameter in the
	 * interface.
	 */
	NetworkResult friendRequest(long id, long uid, boolean accept, HttpHandle handle);

	NetworkResult searchUser(long uid, String str, String kwd, long start, int size,
			HttpHandle handle);

	NetworkResult active(String authcode, HttpHandle handle);

	NetworkResult deleteFriend(long uid, long tnetId, HttpHandle handle);

	NetworkResult login(int type, String id, String pwd, String flag, HttpHandle handle);

	/**
	 * Overloaded with the record below: both take sixteen parameters, and overload resolution
	 * separates them at the fourth, an int type here and a String message there.
	 */
	NetworkResult record(long uid, long handlerId, long handlerId2, int type, int areaId,
			String message, boolean checked, int score, String location, byte[] data, byte[] audio,
			int tsize, long length, int[] switchs, String pname, HttpHandle handle);

	/**
	 * Argument order differs from the overload above (message fourth, aid fifth, type sixth,
	 * length seventh), so the two orders are not interchangeable.
	 */
	NetworkResult record(long uid, long gid, long tid, String message, long aid, int type,
			long length, boolean checked, byte[] data, int tsize, int areaId, int credit,
			int[] switchs, int score, String pname, HttpHandle handle);

	NetworkResult recommendfriend(long uid, long fid, String message, HttpHandle handle);

	NetworkResult updatePassword(long uid, String pwd, String newpwd, HttpHandle handle);

	NetworkResult activeinfo(long uid, long id, HttpHandle handle);

	NetworkResult groupreplys(long uid, long gid, long tid, long rid, HttpHandle handle);

	/**
	 * page is a String; HttpMsgFactory's replies calls this slot counts.
	 */
	NetworkResult replies(long uid, long rid, String page, HttpHandle handle);

	NetworkResult activereward(long uid, long id, HttpHandle handle);

	NetworkResult activefavorite(long uid, long id, int type, HttpHandle handle);

	NetworkResult activeshare(long uid, long id, int type, HttpHandle handle);

	/**
	 * rid is an int, while gid and tid are long.
	 */
	NetworkResult groupresfav(long uid, long gid, long tid, int rid, HttpHandle handle);

	NetworkResult fastreply(long uid, long rid, int type, HttpHandle handle);

	NetworkResult updateCoverImage(long uid, byte[] data, HttpHandle handle);

	NetworkResult forgetpwd(String data, HttpHandle handle);

	NetworkResult addPoi(long id, String pname, HttpHandle handle);

	/**
	 * jointype is fourth here but fifth in HttpMsgFactory's newgroup, and inmode takes that fifth
	 * slot; gid is a String, not a long as in other group methods.
	 */
	NetworkResult newgroup(long uid, String name, String gid, int jointype, int inmode,
			byte[] data, HttpHandle handle);

	NetworkResult updateProfileImage(long uid, byte[] data, HttpHandle handle);

	NetworkResult groupupdate(long uid, long gid, String name, byte[] data, HttpHandle handle);

	/**
	 * type and extra are Strings; start is long while size is int, as in searchUser.
	 */
	NetworkResult userrecords(long uid, long tid, long start, int size, String type, String extra,
			HttpHandle handle);
}
