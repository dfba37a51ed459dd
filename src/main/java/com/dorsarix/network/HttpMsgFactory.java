/*
 * Declares one message-building method per server operation. Each takes that operation's arguments
 * with an HttpHandle as its last parameter and returns an HttpMsg. The method set matches
 * Network's, whose same-named methods return NetworkResult instead; Network has no counterpart to
 * test. Neither interface holds state or requires any call order. Several matching methods name
 * their parameters differently in the two interfaces, so when connecting one to the other, match
 * arguments by position and type, never by name.
 */
package com.dorsarix.network;

import com.dorsarix.http.HttpHandle;
import com.dorsarix.http.HttpMsg;

/**
 * Package-private, so only types in com.dorsarix.network can implement or call it.
 */
interface HttpMsgFactory {
	
	HttpMsg startup(long id, HttpHandle handle);

	HttpMsg update(HttpHandle handle);

	HttpMsg activities(long id, long count, HttpHandle handle);

	HttpMsg records(long id, long count, int size, HttpHandle handle);

	HttpMsg recmduserfriend(long id, HttpHandle handle);

	HttpMsg feedback(long id, String msg, HttpHandle handle);

	HttpMsg getrecommendfriend(long uid, long fid, HttpHandle handle);

	HttpMsg contactinfo(long uid, HttpHandle handle);

	HttpMsg groups(long uid, long count, HttpHandle handle);

	HttpMsg usertopics(long id, String number, HttpHandle handle);

	/**
	 * Not an overload of register: the names differ, and this takes seven arguments before the
	 * handle where register takes eleven.
	 */
	HttpMsg _register(int type, String id, String name, String pwd,
			String gender, String token, String extra, HttpHandle handle);

	HttpMsg getFriendRequests(long id, HttpHandle handle);

	HttpMsg getsinafriend(long id, HttpHandle handle);

	HttpMsg delreply(long uid, long recordId, long replyId, HttpHandle handle);

	/**
	 * recordId is an int here, though most ids in this interface are long, so a long id must be
	 * narrowed at the call; tnetId is an int array.
	 */
	HttpMsg opshare(long uid, int[] tnetId, int recordId, String words,
			HttpHandle handle);

	HttpMsg anohotRecords(long recordId, long userId, HttpHandle handle);

	HttpMsg usermessage(long uid, long id, HttpHandle handle);

	HttpMsg querygroup(long uid, String name, HttpHandle handle);

	HttpMsg activeRecords(long groupId, long actId, long uid,
			HttpHandle handle);

	HttpMsg homeRecords(long uid, long count, int size, HttpHandle handle);

	/**
	 * rids is the only long array parameter in this interface.
	 */
	HttpMsg millstone(long uid, long[] rids, HttpHandle handle);

	HttpMsg areas(HttpHandle handle);

	/**
	 * tnetIds arrives as one String here, while opshare takes an int array.
	 */
	HttpMsg invitefriend(long uid, String type, String data, String message,
			String tnetIds, HttpHandle handle);

	HttpMsg addrecmdfriend(long uid, int type, String data, String message,
			HttpHandle handle);

	HttpMsg sharerecord(long uid, long actId, String words,
			int isforward, HttpHandle handle);

	HttpMsg querygroupuser(long uid, long gid, String name, HttpHandle handle);

	HttpMsg newgroupcheck(long uid, HttpHandle handle);

	HttpMsg recordinfo(long uid, long id, HttpHandle handle);

	HttpMsg topiccmpl(long uid, long tid, long gid, HttpHandle handle);

	HttpMsg grouprecmdusers(long uid, long gid, HttpHandle handle);

	HttpMsg groupreplydel(long uid, long gid, long tid, long rid,
			HttpHandle handle);

	HttpMsg groupreplyop(long uid, long gid, long tid, long rid,
			HttpHandle handle);

	HttpMsg groupusers(long uid, long gid, long start, HttpHandle handle);

	HttpMsg topics(long uid, long tid, String name, HttpHandle handle);

	/**
	 * tnetIds is a single long despite the plural name; Network's joingroup has handlerId in this
	 * slot.
	 */
	HttpMsg joingroup(long uid, long gid, int jointype, long tnetIds,
			HttpHandle handle);

	HttpMsg joinactive(long uid, long id, long gpId, HttpHandle handle);

	/**
	 * lon comes before lan, and both are double, so swapped arguments still compile; opSync takes
	 * lat before lon, the opposite order.
	 */
	HttpMsg usernearby(long uid, double lon, double lan, HttpHandle handle);

	HttpMsg friendrec(long uid, HttpHandle handle);

	/**
	 * Network's newtopic names the fifth and sixth parameters title and message rather than name
	 * and desc.
	 */
	HttpMsg newtopic(long uid, long gid, int catid, String name, String desc,
			byte[] data, HttpHandle handle);

	HttpMsg newtopicreply(long uid, long gid, long tid, int type,
			String title, String message, byte[] data, byte[] audio,
			int tsize, int length, HttpHandle handle);

	HttpMsg grouprecmd(long uid, long gid, String name, HttpHandle handle);

	HttpMsg grouptopicdel(long uid, long tid, long gid, HttpHandle handle);

	HttpMsg delrecord(long uid, long id, HttpHandle handle);

	HttpMsg usercredit(long uid, HttpHandle handle);

	HttpMsg sayhitofriend(long uid, long tnetId, String words, int type,
			HttpHandle handle);

	HttpMsg querytopic(long uid, long gid, String name, HttpHandle handle);

	HttpMsg message(long uid, String devicetoken, HttpHandle handle);

	HttpMsg background(long uid, String data, HttpHandle handle);

	HttpMsg opSync(long uid, int op, int areaId, String name, String address,
			String lat, String lon, HttpHandle handle);

	/**
	 * By position, audio, time and extra here line up with data, title and specialId in Network's
	 * reply.
	 */
	HttpMsg reply(long uid, long rid, String msg, int type, byte[] audio,
			String time, String extra, HttpHandle handle);

	HttpMsg groupuserop(long handlerId, long uid, long uid2, int jointype,
			HttpHandle handle);

	/**
	 * Only the types line up with Network's updateUser: area here is location there, faith is
	 * albumCount, and privacy is gid.
	 */
	HttpMsg updateUser(long uid, String name, String gender, String area,
			String birthday, String email, int occupation, long affection,
			String job, int income, int[] faith, byte[] avatar, byte[] icon,
			byte[] background, int privacy, HttpHandle handle);

	HttpMsg register(String name, String pwd, String authcode, String gender,
			String email, int areaId, long birthday, String pin, int device,
			byte[] icon, byte[] background, HttpHandle handle);

	HttpMsg playrecord(long uid, long id, HttpHandle handle);

	HttpMsg getFriends(long uid, HttpHandle handle);

	HttpMsg searchUser(long uid, String str, String kwd, long start, int size,
			HttpHandle handle);

	HttpMsg active(String authcode, HttpHandle handle);

	HttpMsg deleteFriend(long uid, long tnetId, HttpHandle handle);

	/**
	 * uid comes first here; in Network's addFriend the parameters are named id and uid, so its uid
	 * sits where tnetId is here.
	 */
	HttpMsg addFriend(long uid, long tnetId, HttpHandle handle);

	HttpMsg login(int type, String id, String pwd, String flag,
			HttpHandle handle);

	/**
	 * Both record overloads take sixteen parameters and are told apart by the fourth: an int type
	 * here, a String message in the other, so a String fourth argument selects the other overload.
	 */
	HttpMsg record(long uid, long rid, long tid, int type, int areaId,
			String message, boolean priv, int credit, String lan, byte[] data,
			byte[] content, int tsize, long length, int[] users,
			String extcontent, HttpHandle handle);

	/**
	 * Message comes fourth and type sixth, and this overload adds aid and score, so its argument
	 * order is not interchangeable with the one above.
	 */
	HttpMsg record(long uid, long gid, long tid, String message, long aid,
			int type, long length, boolean priv, byte[] data, int tsize,
			int areaId, int credit, int[] users, int score,
			String extcontent, HttpHandle handle);

	HttpMsg recommendfriend(long uid, long fid, String message,
			HttpHandle handle);

	HttpMsg updatePassword(long uid, String pwd, String newpwd,
			HttpHandle handle);

	HttpMsg activeinfo(long uid, long id, HttpHandle handle);

	HttpMsg groupreplys(long uid, long gid, long tid, long rid,
			HttpHandle handle);

	HttpMsg getUser(long uid, long tnetId, HttpHandle handle);

	HttpMsg updateNotify(long uid, int[] switchs, HttpHandle handle);

	HttpMsg updatePoi(long id, long pid, String poi, HttpHandle handle);

	HttpMsg deletePoi(long id, long pid, HttpHandle handle);

	HttpMsg friendRequest(long id, long uid, boolean accept, HttpHandle handle);

	/**
	 * counts is a String, not a number; Network calls this slot page.
	 */
	HttpMsg replies(long uid, long rid, String counts, HttpHandle handle);

	HttpMsg activereward(long uid, long id, HttpHandle handle);

	HttpMsg activefavorite(long uid, long id, int type, HttpHandle handle);

	/**
	 * rid is an int, unlike the long ids before it.
	 */
	HttpMsg groupresfav(long uid, long gid, long tid, int rid, HttpHandle handle);

	HttpMsg fastreply(long uid, long rid, int type, HttpHandle handle);

	HttpMsg updateCoverImage(long uid, byte[] data, HttpHandle handle);

	HttpMsg forgetpwd(String data, HttpHandle handle);

	HttpMsg addPoi(long id, String poi, HttpHandle handle);

	/**
	 * type and jointype here take the slots Network's newgroup names jointype and inmode, so
	 * Network's jointype maps to type, not to jointype.
	 */
	HttpMsg newgroup(long uid, String name, String gid, int type, int jointype,
			byte[] data, HttpHandle handle);

	HttpMsg updateProfileImage(long uid, byte[] data, HttpHandle handle);

	HttpMsg groupupdate(long uid, long gid, String name, byte[] data,
			HttpHandle handle);

	HttpMsg synccontact(long uid, String data, HttpHandle handle);

	HttpMsg activeshare(long uid, long id, int type, HttpHandle handle);

	HttpMsg userrecords(long uid, long tid, long start, int size,
			String type, String extra, HttpHandle handle);

	/**
	 * Has no counterpart in Network.
	 */
	HttpMsg test(String name, String list, byte[] data, HttpHandle handle);
}
