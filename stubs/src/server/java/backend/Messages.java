/*
 * Stand-in for the app's backend server (for tests and the start command): what happened to a
 * user. message (badge counts: friend requests, newly due milestones, new home records, unread
 * messages, new featured records, newly started events), usermessage (the message feed: fast
 * replies and replies on the user's records, replies addressed to the user, visits, say-hi,
 * recommended friends, friends' event records, awards, group recommendations, urgent topics) and
 * background (what to tell a user, or a device without one, in a notification).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 消息与提醒接口
 */
class Messages extends Area {
	Messages(Store s, Views v) {
		super(s, v);
	}

	@Override
	void routes(Map<String, Backend.Api> m) {
		m.put("message", this::message);
		m.put("usermessage", this::usermessage);
		m.put("background", this::background);
	}

	/** 用户的各项未读数；app 里 1 精选，1001 首页，1002 活动，1003 消息，1004 好友请求 */
	private JSONObject message(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		List<String> want = Arrays.asList(String.valueOf(r.s("message")).split(","));
		long now = s.now();

		JSONArray requests = new JSONArray();
		for (long[] q : s.requests) {
			if (q[1] == u.id) {
				JSONObject req = new JSONObject();
				req.put("user", v.user(s.users.get(q[0])));
				req.put("req_time", q[2]);
				requests.add(req);
			}
		}
		JSONArray mss = new JSONArray();
		if (u.bbBirthday > 0) {
			for (Store.Milestone m : s.milestones.values()) {
				long time = v.msTime(m, u);
				if (time > u.msSeen && time <= now) {
					mss.add(v.milestone(m, u, u.msSeen));
				}
			}
		}
		int newRecords = 0, featured = 0;
		long lastRecord = 0;
		for (Store.Record rec : s.records.values()) {
			if (rec.id > u.homeSeen && u.friends.contains(rec.userId) && Records.FEED_TYPES.contains(rec.type)
					&& s.canSee(u.id, rec)) {
				newRecords++;
				lastRecord = rec.id;
			}
			if (rec.id > u.hotSeen && rec.userId != u.id && s.featured(rec)) {
				featured++;
			}
		}
		int unread = 0;
		for (Store.Message m : s.messages) {
			if (m.to == u.id && m.id > u.readMsgId && render(m, u) != null) {
				unread++;
			}
		}
		int started = 0;
		for (Store.Activity a : s.activities.values()) {
			if (s.status(a) == 1 && a.start > u.activeSeen) {
				started++;
			}
		}

		JSONObject o = new JSONObject();
		if (want.contains("count")) {
			o.put("count", requests.size() + mss.size() + newRecords + unread);
		}
		// 客户端以有没有这一项判断有没有新的，没有时不带
		if (want.contains("friend_request") && !requests.isEmpty()) {
			o.put("friend_request", requests);
		}
		if (want.contains("important_message") && !mss.isEmpty()) {
			JSONObject important = new JSONObject();
			important.put("mss", mss);
			important.put("count", mss.size());
			o.put("important_message", important);
		}
		if (want.contains("new_record")) {
			JSONObject record = new JSONObject();
			record.put("last_record_id", lastRecord);
			record.put("count", newRecords);
			o.put("new_record", record);
		}
		JSONArray apps = new JSONArray();
		int[][] counts = { { 1, featured }, { 1001, newRecords }, { 1002, started }, { 1003, unread },
				{ 1004, requests.size() } };
		for (int[] c : counts) {
			JSONObject app = new JSONObject();
			app.put("app_id", c[0]);
			app.put("count", c[1]);
			apps.add(app);
		}
		o.put("app", apps);
		return o;
	}

	/** 消息从新到旧，每页 20 条；取第一页时全部算已读 */
	private JSONObject usermessage(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		long before = r.l("last_id");
		JSONArray list = new JSONArray();
		long last = 0;
		boolean more = false;
		for (int i = s.messages.size() - 1; i >= 0; i--) {
			Store.Message m = s.messages.get(i);
			if (m.to != u.id || before > 0 && m.id >= before) {
				continue;
			}
			JSONObject item = render(m, u);
			if (item == null) {
				continue;
			}
			if (list.size() == Records.PAGE) {
				more = true;
				break;
			}
			list.add(item);
			last = m.id;
		}
		if (before <= 0) {
			for (Store.Message m : s.messages) {
				if (m.to == u.id) {
					u.readMsgId = Math.max(u.readMsgId, m.id);
				}
			}
		}
		JSONObject o = page("messages", list, !more);
		if (last > 0) {
			o.put("last_id", last);
		}
		o.put("update_user", v.user(u));
		return o;
	}

	/** 一条消息，形如一条记录；它说的记录、评论或人已不在时为 null */
	private JSONObject render(Store.Message m, Store.User u) {
		Store.User from = s.users.get(m.from);
		if (from == null) {
			return null;
		}
		if (m.replyId > 0 || m.fastUserId > 0) {
			Store.Record rec = s.records.get(m.recordId);
			if (rec == null) {
				return null;
			}
			JSONObject o = v.record(rec, u.id);
			JSONArray views = new JSONArray(), replies = new JSONArray();
			if (m.fastUserId > 0) {
				Store.FastReply f = rec.views.get(m.fastUserId);
				if (f == null || f.exp == 0) {
					return null;
				}
				views.add(v.fastReply(f));
			} else {
				Store.Reply p = reply(rec, m.replyId);
				if (p == null) {
					return null;
				}
				replies.add(v.reply(p));
			}
			o.put("views", views);
			o.put("replys", replies);
			return o;
		}
		JSONObject o = new JSONObject();
		o.put("record_type", m.type);
		o.put("record_time", m.time);
		o.put("user_time", m.time);
		o.put("user", v.user(from));
		Views.put(o, "record_content", m.content);
		Views.put(o, "record_img", m.img);
		if (m.recordId > 0) {
			if (!s.records.containsKey(m.recordId)) {
				return null;
			}
			o.put("record_id", m.recordId);
		}
		if (m.activeId > 0) {
			o.put("active_id", m.activeId);
		}
		if (m.groupId > 0) {
			if (!s.groups.containsKey(m.groupId)) {
				return null;
			}
			o.put("group_id", m.groupId);
		}
		if (m.topicId > 0) {
			if (!s.topics.containsKey(m.topicId)) {
				return null;
			}
			o.put("topic_id", m.topicId);
		}
		if (m.recmdUserId > 0) {
			Store.User recmd = s.users.get(m.recmdUserId);
			if (recmd == null) {
				return null;
			}
			o.put("recommendUser", v.user(recmd));
		}
		return o;
	}

	private static Store.Reply reply(Store.Record rec, long id) {
		for (Store.Reply p : rec.replies) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	/**
	 * 通知栏要说的：新到的里程碑、还没提醒过的未读消息、新的好友请求；没有用户时按设备说精选里的新记录
	 */
	private JSONObject background(Backend.Req r) {
		Store.User u = s.users.get(r.l("user_id"));
		long now = s.now();
		JSONObject o = new JSONObject();
		if (u != null) {
			JSONArray mss = new JSONArray();
			if (u.bbBirthday > 0) {
				for (Store.Milestone m : s.milestones.values()) {
					long time = v.msTime(m, u);
					if (time > Math.max(u.bgSeen, u.msSeen) && time <= now) {
						mss.add(v.milestone(m, u, u.msSeen));
					}
				}
			}
			JSONArray messages = new JSONArray();
			long after = Math.max(u.readMsgId, u.noticedMsgId);
			for (int i = s.messages.size() - 1; i >= 0; i--) {
				Store.Message m = s.messages.get(i);
				if (m.to == u.id && m.id > after) {
					String text = notice(m);
					if (text != null) {
						JSONObject item = new JSONObject();
						item.put("record_type", m.type);
						item.put("record_time", m.time);
						item.put("user_time", m.time);
						item.put("record_content", text);
						item.put("user", v.user(s.users.get(m.from)));
						messages.add(item);
					}
					u.noticedMsgId = Math.max(u.noticedMsgId, m.id);
				}
			}
			int requests = 0;
			for (long[] q : s.requests) {
				if (q[1] == u.id && q[2] > u.bgSeen) {
					requests++;
				}
			}
			u.bgSeen = now;
			if (mss.size() > 0) {
				o.put("mss", mss);
			}
			if (messages.size() > 0) {
				o.put("messages", messages);
			}
			if (requests > 0) {
				o.put("genmessage", general(requests + "个人想加你为好友", 2));
			}
		} else if (r.s("imei") != null) {
			long seen = s.imeis.getOrDefault(r.s("imei"), 0L), newest = seen;
			int count = 0;
			for (Store.Record rec : s.records.values()) {
				if (rec.id > seen && s.featured(rec)) {
					count++;
					newest = rec.id;
				}
			}
			s.imeis.put(r.s("imei"), newest);
			if (count > 0) {
				o.put("genmessage", general("唔哩精选有" + count + "条新记录", 1));
			}
		}
		return o;
	}

	private static JSONObject general(String content, int type) {
		JSONObject gen = new JSONObject();
		gen.put("content", content);
		gen.put("type", type);
		return gen;
	}

	/** 通知栏上的一句话 */
	private String notice(Store.Message m) {
		Store.User from = s.users.get(m.from);
		if (from == null) {
			return null;
		}
		if (m.fastUserId > 0) {
			return s.records.containsKey(m.recordId) ? from.nickname + "给你的记录送了表情" : null;
		}
		if (m.replyId > 0) {
			Store.Record rec = s.records.get(m.recordId);
			Store.Reply p = rec == null ? null : reply(rec, m.replyId);
			return p == null ? null : from.nickname + "评论了：" + (p.type == 0 ? p.content : "[语音]");
		}
		return m.type == 50 ? m.content : from.nickname + "：" + m.content;
	}
}
