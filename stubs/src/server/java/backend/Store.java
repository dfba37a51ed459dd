/*
 * Stand-in for the app's backend server (for tests and the start command): the in-memory data it
 * keeps. Users, records, replies, friend requests, messages, groups, topics and the uploaded
 * files are made by what the app posts; areas, events (with the entries of one that has ended),
 * milestone knowledge, the service's own account, the default portrait and the update answer come
 * from the seed file. Every reply of the stand-in is computed from what is kept here.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 后台替身的内存数据
 */
class Store {
	static final long DAY = 24L * 3600 * 1000;

	/** 通知开关：1 足迹，2 好友请求，3 评论，4 回复，7 提醒写字，8 提醒拍照，9 推荐好友 */
	static final int[] ALL_NOTIFY = { 1, 2, 3, 4, 7, 8, 9 };

	/** 服务器根地址 http://127.0.0.1:PORT，文件地址由它拼成 */
	final String host;

	private long nextId = 10000;

	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final TreeMap<Long, Record> records = new TreeMap<Long, Record>();
	final List<long[]> requests = new ArrayList<long[]>();
	final List<Message> messages = new ArrayList<Message>();
	final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	final TreeMap<Long, Topic> topics = new TreeMap<Long, Topic>();
	final Map<Long, Activity> activities = new LinkedHashMap<Long, Activity>();
	final Map<Long, Milestone> milestones = new LinkedHashMap<Long, Milestone>();
	final JSONArray areas;
	final JSONObject update;
	/** 没上传头像的用户的默认头像 */
	String portrait;

	final Map<String, OpAccount> opAccounts = new HashMap<String, OpAccount>();
	final Map<String, OpAccount> opTokens = new HashMap<String, OpAccount>();
	/** 装过应用的设备：imei → 后台提醒时看过的最新精选记录 */
	final Map<String, Long> imeis = new HashMap<String, Long>();
	final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	final List<JSONObject> invitations = new ArrayList<JSONObject>();
	final List<JSONObject> shares = new ArrayList<JSONObject>();
	final List<JSONObject> passwordResets = new ArrayList<JSONObject>();
	final Map<String, List<Long>> searchSessions = new HashMap<String, List<Long>>();

	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String> fileTypes = new HashMap<String, String>();

	static class User {
		long id;
		String email, mobile, emailSigid, mobileSigid, password, nickname;
		int userState = 4;
		long bbBirthday;
		String bbName;
		int bbSexual;
		String profileImg, pageImg, bbPageImg;
		int loginType;
		String loginName;
		final Set<Long> friends = new LinkedHashSet<Long>();
		int[] notify = ALL_NOTIFY;
		final Map<Integer, OpAccount> ops = new TreeMap<Integer, OpAccount>();
		int cityId;
		String cityName;
		int credit;
		final List<JSONObject> creditLog = new ArrayList<JSONObject>();
		boolean located;
		double latitude, longitude;
		long created;
		/** 已读到的消息、后台提醒过的消息、看过里程碑的时间、后台查看的时间、看过的首页/精选记录、看过活动的时间 */
		long readMsgId, noticedMsgId, msSeen, bgSeen, homeSeen, hotSeen, activeSeen;
		boolean babyCredited, cityCredited;
		/** 服务自己的帐号 */
		boolean official;
	}

	/** 开放平台帐号：type 1 新浪微博，2 QQ空间 */
	static class OpAccount {
		int type;
		String uid, name;
	}

	static class Record {
		long id, userId;
		int type;
		String content, img, imgSize, sound;
		int duration, tag, playCount, anonViews;
		long recordTime, userTime, msId, activeId, groupId, topicId;
		boolean isPublic = true;
		/** 指定可见的好友；null 为全部好友 */
		Set<Long> audience;
		/** 每个看过的用户一条：exp 0 只是看过 */
		final Map<Long, FastReply> views = new LinkedHashMap<Long, FastReply>();
		final List<Reply> replies = new ArrayList<Reply>();
	}

	static class FastReply {
		long id, userId, time;
		int exp;
	}

	static class Reply {
		long id, recordId, userId, time;
		String content;
		int type, duration;
		final List<Long> toUsers = new ArrayList<Long>();
	}

	/** 用户消息：type 即客户端的 record_type */
	static class Message {
		long id, to, from, time;
		int type;
		long recordId, replyId, fastUserId, groupId, topicId, activeId, recmdUserId;
		String content, img;
	}

	static class Group {
		long id, ownerId, created;
		String name, descn, pageImg;
		int type, joinWay;
		/** 等待人工审核 */
		boolean audit;
		/** 同龄圈的年份或同城圈的城市 */
		String key;
		final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
	}

	static class Member {
		long userId, time, seenTopicId, seenReplyId;
		int status, auth;
	}

	static class Topic {
		long id, groupId, userId, time, bestReplyId, recordId;
		String title, content, pic;
		int type, lastFloor;
		final List<TopicReply> replies = new ArrayList<TopicReply>();
		final Set<Long> likes = new HashSet<Long>();
		final Set<Long> complaints = new HashSet<Long>();
	}

	static class TopicReply {
		long id, topicId, groupId, userId, time;
		int contentType, floor, duration;
		String content, pic, replyUsers;
	}

	static class Activity {
		long id, start, end, created;
		String title, descn, place, img, shareMsg, recordShareMsg;
		boolean banner, settled;
		String[] awards;
		final Set<Long> favorites = new HashSet<Long>();
	}

	static class Milestone {
		long id;
		int day;
		String title, hint, icon, knowledge, knowledgeImg;
	}

	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	Store(String host, JSONObject seed) {
		this.host = host;
		areas = seed.getJSONArray("areas");
		update = seed.getJSONObject("update");
	}

	/** 种子里的活动、里程碑和服务自己的帐号；活动的起止按启动时间前后的天数算；seedImages 为图片名到地址 */
	void seed(JSONObject seed, Map<String, String> seedImages) {
		long start = now();
		portrait = seedImages.get("portrait");
		JSONObject own = seed.getJSONObject("official");
		User official = new User();
		official.id = own.getLongValue("user_id");
		official.nickname = own.getString("nickname");
		official.official = true;
		users.put(official.id, official);
		for (Object o : seed.getJSONArray("actives")) {
			JSONObject j = (JSONObject) o;
			Activity a = new Activity();
			a.id = j.getLongValue("active_id");
			a.title = j.getString("title");
			a.descn = j.getString("descn");
			a.place = j.getString("place");
			a.img = seedImages.get(j.getString("image"));
			a.start = start + j.getIntValue("start_day") * DAY;
			a.end = start + j.getIntValue("end_day") * DAY;
			a.created = a.start - 7 * DAY;
			a.banner = j.getIntValue("banner") == 1;
			a.shareMsg = j.getString("active_share_msg");
			a.recordShareMsg = j.getString("record_share_msg");
			a.awards = j.getJSONArray("awards").toArray(new String[0]);
			activities.put(a.id, a);
			if (j.containsKey("entries")) {
				seedEntries(a, j.getJSONArray("entries"), seed.getJSONObject("images"), seedImages);
			}
		}
		for (Object o : seed.getJSONArray("milestones")) {
			JSONObject j = (JSONObject) o;
			Milestone m = new Milestone();
			m.id = j.getLongValue("ms_id");
			m.day = j.getIntValue("day");
			m.title = j.getString("title");
			m.hint = j.getString("hint");
			m.icon = seedImages.get(j.getString("icon"));
			m.knowledge = j.getString("knowledge");
			m.knowledgeImg = seedImages.get(j.getString("k_img"));
			milestones.put(m.id, m);
		}
	}

	/** 已结束的活动里的参赛记录（现在谁也发不进去了）：每条一个作者，liked_by 里的其他作者各给它一个表情 */
	private void seedEntries(Activity a, JSONArray entries, JSONObject images, Map<String, String> seedImages) {
		List<Record> made = new ArrayList<Record>();
		for (int i = 0; i < entries.size(); i++) {
			JSONObject e = entries.getJSONObject(i);
			User u = new User();
			u.id = id();
			u.nickname = e.getString("nickname");
			u.created = a.start;
			users.put(u.id, u);
			Record r = new Record();
			r.id = id();
			r.userId = u.id;
			r.type = 2;
			r.content = e.getString("content");
			r.img = seedImages.get(e.getString("image"));
			JSONArray size = images.getJSONArray(e.getString("image"));
			r.imgSize = size.getIntValue(1) + "*" + size.getIntValue(2);
			r.recordTime = r.userTime = a.start + (i + 1) * DAY;
			r.activeId = a.id;
			records.put(r.id, r);
			made.add(r);
		}
		for (int i = 0; i < made.size(); i++) {
			Record r = made.get(i);
			for (Object by : entries.getJSONObject(i).getJSONArray("liked_by")) {
				FastReply f = new FastReply();
				f.id = id();
				f.userId = made.get((Integer) by).userId;
				f.exp = 2;
				f.time = r.recordTime + 3600 * 1000;
				r.views.put(f.userId, f);
			}
		}
	}

	long now() {
		return System.currentTimeMillis();
	}

	long id() {
		return ++nextId;
	}

	// ---------------------------------------------------------------- 查找

	User user(long id) {
		User u = users.get(id);
		if (u == null) {
			throw new Fail("090101", "用户不存在");
		}
		return u;
	}

	Record record(long id) {
		Record r = records.get(id);
		if (r == null) {
			throw new Fail("100002", "这条记录已经被删除了");
		}
		return r;
	}

	Group group(long id) {
		Group g = groups.get(id);
		if (g == null) {
			throw new Fail("100002", "圈子不存在");
		}
		return g;
	}

	Topic topic(long id) {
		Topic t = topics.get(id);
		if (t == null) {
			throw new Fail("100002", "话题已经被删除了");
		}
		return t;
	}

	Activity activity(long id) {
		Activity a = activities.get(id);
		if (a == null) {
			throw new Fail("080101", "活动不存在");
		}
		return a;
	}

	User userByAccount(String account) {
		for (User u : users.values()) {
			if (account.equalsIgnoreCase(u.email) || account.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	User userByOp(OpAccount acct) {
		for (User u : users.values()) {
			OpAccount bound = u.ops.get(acct.type);
			if (bound != null && bound.uid.equals(acct.uid)) {
				return u;
			}
		}
		return null;
	}

	/** 城市 id 所在的 {城市, 省份}；没有时 null */
	JSONObject[] city(int cityId) {
		for (Object p : areas) {
			for (Object c : ((JSONObject) p).getJSONArray("citys")) {
				if (((JSONObject) c).getIntValue("id") == cityId) {
					return new JSONObject[] { (JSONObject) c, (JSONObject) p };
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- 关系与可见性

	boolean friends(long a, long b) {
		User u = users.get(a);
		return u != null && u.friends.contains(b);
	}

	/** 公开的照片记录人人可看（精选），其余只给作者、好友或指定的好友 */
	boolean featured(Record r) {
		return r.isPublic && r.audience == null && r.img != null && (r.type == 2 || r.type == 10);
	}

	boolean canSee(long viewer, Record r) {
		if (viewer == r.userId || featured(r) || r.activeId > 0 && r.isPublic) {
			return true;
		}
		if (!r.isPublic || !friends(r.userId, viewer)) {
			return false;
		}
		return r.audience == null || r.audience.contains(viewer);
	}

	boolean requested(long from, long to) {
		for (long[] q : requests) {
			if (q[0] == from && q[1] == to) {
				return true;
			}
		}
		return false;
	}

	void removeRequests(long a, long b) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			long[] q = requests.get(i);
			if (q[0] == a && q[1] == b || q[0] == b && q[1] == a) {
				requests.remove(i);
			}
		}
	}

	void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
		removeRequests(a.id, b.id);
	}

	/** 用户收到的表情数 */
	int expCount(User u) {
		int n = 0;
		for (Record r : records.values()) {
			if (r.userId == u.id) {
				n += expCount(r);
			}
		}
		return n;
	}

	static int expCount(Record r) {
		int n = 0;
		for (FastReply f : r.views.values()) {
			if (f.exp > 0) {
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- 活动

	int status(Activity a) {
		long t = now();
		return t < a.start ? 0 : t <= a.end ? 1 : 2;
	}

	/** 活动里的公开记录，按收到的表情排名 */
	List<Record> ranking(Activity a) {
		List<Record> list = new ArrayList<Record>();
		for (Record r : records.descendingMap().values()) {
			if (r.activeId == a.id && r.isPublic) {
				list.add(r);
			}
		}
		Collections.sort(list, (x, y) -> expCount(y) - expCount(x));
		return list.size() > a.awards.length ? list.subList(0, a.awards.length) : list;
	}

	/** 结束的活动发奖：给获奖者发获奖消息 */
	void settle() {
		for (Activity a : activities.values()) {
			if (!a.settled && status(a) == 2) {
				a.settled = true;
				List<Record> winners = ranking(a);
				for (int i = 0; i < winners.size(); i++) {
					Record r = winners.get(i);
					Message m = message(r.userId, 50, r.userId);
					m.activeId = a.id;
					m.recordId = r.id;
					m.img = r.img;
					m.content = "恭喜你在活动「" + a.title + "」中获得" + a.awards[i];
					push(m, 0);
				}
			}
		}
	}

	/** 记录参加活动，并告诉作者的好友 */
	void join(Record r, Activity a) {
		r.activeId = a.id;
		for (long friend : users.get(r.userId).friends) {
			Message m = message(friend, 20, r.userId);
			m.recordId = r.id;
			m.activeId = a.id;
			m.img = r.img;
			m.content = "参加了活动「" + a.title + "」";
			push(m, 0);
		}
	}

	// ---------------------------------------------------------------- 消息与积分

	Message message(long to, int type, long from) {
		Message m = new Message();
		m.to = to;
		m.type = type;
		m.from = from;
		m.time = now();
		return m;
	}

	/** 收信人关了这类通知（notifyType）时不发 */
	void push(Message m, int notifyType) {
		User to = users.get(m.to);
		if (to == null || m.to == m.from && m.type != 50) {
			return;
		}
		if (notifyType > 0) {
			boolean on = false;
			for (int n : to.notify) {
				on |= n == notifyType;
			}
			if (!on) {
				return;
			}
		}
		m.id = id();
		messages.add(m);
	}

	/** 足迹：同一访客的足迹只留最新一条 */
	void visit(long visitor, long owner, String content) {
		if (visitor <= 0 || visitor == owner || !users.containsKey(owner)) {
			return;
		}
		messages.removeIf(m -> m.type == 0 && m.to == owner && m.from == visitor);
		Message m = message(owner, 0, visitor);
		m.content = content;
		push(m, 1);
	}

	/** 记账并返回客户端要的带符号积分变化 */
	String credit(User u, int delta, String reason) {
		u.credit += delta;
		JSONObject log = new JSONObject();
		log.put("credit_change", sign(delta));
		log.put("content", reason);
		log.put("time", now());
		u.creditLog.add(0, log);
		return sign(delta);
	}

	static String sign(int delta) {
		return delta >= 0 ? "+" + delta : String.valueOf(delta);
	}

	// ---------------------------------------------------------------- 文件

	/** 存下上传的文件，返回它的地址 */
	String putFile(byte[] data) {
		String type = contentType(data);
		// 声音带扩展名，像真的服务器那样（客户端分享到微信时把它换成 .mp3）
		String id = "f" + id() + (type.equals("audio/amr") ? ".amr" : "");
		files.put(id, data);
		fileTypes.put(id, type);
		return host + "/files/" + id;
	}

	static String contentType(byte[] d) {
		if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return "image/png";
		}
		if (d.length > 1 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		if (d.length > 4 && d[0] == '#' && d[1] == '!' && d[2] == 'A' && d[3] == 'M' && d[4] == 'R') {
			return "audio/amr";
		}
		if (d.length > 3 && d[0] == 'P' && d[1] == 'K' && d[2] == 3 && d[3] == 4) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}
}
