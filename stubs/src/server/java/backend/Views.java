/*
 * Stand-in for the app's backend server (for tests and the start command): turns the stored
 * users, records, replies, groups, topics, events and milestones into the JSON objects the app's
 * parsers read (UserInfoParser, _RecordParser, NormalReplyParser, FastReplyParser, GroupParser,
 * TopicParser, TopicReplyParser, ActivityParser, MileStoneParser), as seen by one viewer.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 后台替身的 JSON 视图
 */
class Views {
	private final Store s;

	Views(Store s) {
		this.s = s;
	}

	JSONObject user(Store.User u) {
		JSONObject o = new JSONObject();
		o.put("user_id", u.id);
		put(o, "nickname", u.nickname);
		put(o, "email", u.email);
		put(o, "mobile", u.mobile);
		o.put("profile_img", u.profileImg != null ? u.profileImg : s.portrait);
		put(o, "page_img", u.pageImg);
		put(o, "bb_page_img", u.bbPageImg);
		put(o, "bb_name", u.bbName);
		put(o, "loginname", u.loginName);
		o.put("user_state", u.userState);
		if (u.bbBirthday > 0) {
			o.put("bb_birthday", u.bbBirthday);
		}
		if (u.bbSexual > 0) {
			o.put("bb_sexual", u.bbSexual);
		}
		o.put("friends", new JSONArray(new ArrayList<Object>(u.friends)));
		JSONArray notify = new JSONArray();
		for (int n : u.notify) {
			notify.add(n);
		}
		o.put("notify", notify);
		o.put("ops", new JSONArray(new ArrayList<Object>(u.ops.keySet())));
		o.put("pois", new JSONArray());
		o.put("logintype", u.loginType);
		o.put("open_type", u.loginType);
		o.put("exp_count", s.expCount(u));
		o.put("credit", u.credit);
		if (u.cityId > 0) {
			o.put("city_id", u.cityId);
			o.put("city_name", u.cityName);
		}
		Store.OpAccount sina = u.ops.get(1);
		if (sina != null) {
			o.put("weibo_name", sina.name);
			o.put("openid", Long.parseLong(sina.uid));
		}
		Store.OpAccount login = u.ops.get(u.loginType - 2);
		if (login != null) {
			o.put("opname", login.name);
		}
		return o;
	}

	JSONArray users(Iterable<Long> ids) {
		JSONArray a = new JSONArray();
		for (long id : ids) {
			Store.User u = s.users.get(id);
			if (u != null) {
				a.add(user(u));
			}
		}
		return a;
	}

	/** 记录：带看过的人和最新的三条评论 */
	JSONObject record(Store.Record r, long viewer) {
		JSONObject o = new JSONObject();
		o.put("record_id", r.id);
		o.put("record_type", r.type);
		o.put("record_time", r.recordTime);
		o.put("user_time", r.userTime);
		put(o, "record_content", r.content);
		if (r.img != null) {
			o.put("record_img", r.img);
			o.put("img_size", r.imgSize);
		}
		if (r.sound != null) {
			o.put("record_sound", r.sound);
			o.put("sound_duration", r.duration);
		}
		o.put("play_count", r.playCount);
		o.put("record_tag", r.tag);
		o.put("status", 0);
		Store.User author = s.users.get(r.userId);
		JSONObject user = user(author);
		o.put("user", user);
		put(o, "nickname", author.nickname);
		o.put("profile_img", user.get("profile_img"));
		Store.Milestone ms = s.milestones.get(r.msId);
		o.put("isms", ms != null ? 1 : 0);
		if (ms != null) {
			o.put("ms", milestone(ms, author, 0));
		}

		List<Store.FastReply> views = new ArrayList<Store.FastReply>(r.views.values());
		Collections.sort(views, (x, y) -> Long.compare(y.time, x.time));
		JSONArray viewArray = new JSONArray();
		for (Store.FastReply f : views) {
			viewArray.add(fastReply(f));
		}
		o.put("views", viewArray);
		Store.FastReply mine = r.views.get(viewer);
		o.put("is_fast_reply", mine != null && mine.exp > 0 ? 1 : 0);
		int exps = Store.expCount(r);
		o.put("record_count_fastreplys", exps);
		o.put("exp_count", exps);
		o.put("record_count_views", r.views.size() + r.anonViews);

		JSONArray replies = new JSONArray();
		for (int i = r.replies.size() - 1; i >= 0 && replies.size() < 3; i--) {
			replies.add(reply(r.replies.get(i)));
		}
		o.put("replys", replies);
		o.put("record_count_replys", r.replies.size());

		Store.Activity a = s.activities.get(r.activeId);
		if (a != null) {
			JSONObject active = new JSONObject();
			active.put("active_id", a.id);
			active.put("active_name", a.title);
			active.put("active_tag", r.tag);
			o.put("active", active);
			o.put("active_id", a.id);
		}
		Store.Group g = s.groups.get(r.groupId);
		if (g != null) {
			o.put("group_id", g.id);
			o.put("group", group(g, viewer));
		}
		Store.Topic t = s.topics.get(r.topicId);
		if (t != null) {
			o.put("topic_id", t.id);
			o.put("topic", topic(t, viewer));
		}
		return o;
	}

	JSONObject fastReply(Store.FastReply f) {
		JSONObject o = new JSONObject();
		o.put("fastrely_id", f.id);
		o.put("fastreply_time", f.time);
		o.put("exp", f.exp);
		o.put("user", user(s.users.get(f.userId)));
		return o;
	}

	JSONObject reply(Store.Reply p) {
		JSONObject o = new JSONObject();
		o.put("reply_id", p.id);
		o.put("reply_type", p.type);
		o.put("reply_time", p.time);
		o.put("reply_content", p.content);
		if (p.type != 0) {
			o.put("duration", p.duration);
		}
		o.put("user", user(s.users.get(p.userId)));
		String names = names(p.toUsers);
		if (names.length() > 0) {
			o.put("reply_users", names);
		}
		return o;
	}

	/** 用户昵称，逗号隔开 */
	String names(List<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (long id : ids) {
			Store.User u = s.users.get(id);
			if (u != null) {
				sb.append(sb.length() > 0 ? "," : "").append(u.nickname);
			}
		}
		return sb.toString();
	}

	/** 里程碑的时间由宝宝生日（或预产期）算出；readAfter 之后到来的算未读 */
	long msTime(Store.Milestone m, Store.User u) {
		return u.bbBirthday > 0 ? u.bbBirthday + m.day * Store.DAY : 0;
	}

	JSONObject milestone(Store.Milestone m, Store.User u, long readAfter) {
		JSONObject o = new JSONObject();
		long time = msTime(m, u);
		o.put("ms_id", m.id);
		o.put("ms_title", m.title);
		o.put("ms_hint", m.hint);
		o.put("ms_icon", m.icon);
		o.put("ms_time", time);
		boolean recorded = false;
		for (Store.Record r : s.records.values()) {
			recorded |= r.userId == u.id && r.msId == m.id;
		}
		o.put("recorded", recorded ? 1 : 0);
		o.put("readed", time <= readAfter ? 1 : 0);
		JSONObject k = new JSONObject();
		k.put("k_content", m.knowledge);
		k.put("k_img", m.knowledgeImg);
		o.put("knowledge", k);
		return o;
	}

	JSONObject group(Store.Group g, long viewer) {
		JSONObject o = new JSONObject();
		o.put("group_id", g.id);
		o.put("name", g.name);
		put(o, "descn", g.descn);
		put(o, "page_url", g.pageImg);
		o.put("group_type", g.type);
		o.put("join_way", g.joinWay);
		o.put("audit", g.audit ? 1 : 0);
		int users = 0, applies = 0, topics = 0, replies = 0;
		for (Store.Member m : g.members.values()) {
			if (m.status == 1) {
				users++;
			} else {
				applies++;
			}
		}
		Store.Member me = g.members.get(viewer);
		int topicNew = 0, replyNew = 0;
		for (Store.Topic t : s.topics.values()) {
			if (t.groupId == g.id) {
				topics++;
				replies += t.replies.size();
				if (me != null && t.id > me.seenTopicId && t.userId != viewer) {
					topicNew++;
				}
				for (Store.TopicReply r : t.replies) {
					if (me != null && r.id > me.seenReplyId && r.userId != viewer) {
						replyNew++;
					}
				}
			}
		}
		o.put("user_count", users);
		o.put("topic_count", topics);
		o.put("reply_count", replies);
		o.put("apply_count", me != null && me.auth < 3 ? applies : 0);
		o.put("my_group", me != null ? 1 : 0);
		o.put("auth", me != null ? me.auth : 0);
		o.put("status", me != null ? me.status : 0);
		o.put("topic_new", me != null && me.status == 1 ? topicNew : 0);
		o.put("reply_new", me != null && me.status == 1 ? replyNew : 0);
		return o;
	}

	JSONObject topic(Store.Topic t, long viewer) {
		JSONObject o = new JSONObject();
		o.put("topic_id", t.id);
		o.put("group_id", t.groupId);
		o.put("title", t.title);
		put(o, "content", t.content);
		o.put("create_time", t.time);
		o.put("topic_type", t.type);
		o.put("reply_count", t.replies.size());
		put(o, "pic_url", t.pic);
		o.put("user", user(s.users.get(t.userId)));
		o.put("is_like", t.likes.contains(viewer));
		Store.Group g = s.groups.get(t.groupId);
		if (g != null) {
			o.put("group_name", g.name);
		}
		o.put("user_id", t.userId);
		o.put("topic_user_id", t.userId);
		return o;
	}

	JSONObject topicReply(Store.TopicReply r) {
		JSONObject o = new JSONObject();
		o.put("reply_id", r.id);
		o.put("topic_id", r.topicId);
		o.put("group_id", r.groupId);
		o.put("create_time", r.time);
		put(o, "content", r.content);
		put(o, "pic_img", r.pic);
		o.put("content_type", r.contentType);
		o.put("reply_type", r.contentType);
		o.put("floor", r.floor);
		o.put("duration", r.duration);
		put(o, "reply_users", r.replyUsers);
		o.put("user", user(s.users.get(r.userId)));
		return o;
	}

	JSONObject activity(Store.Activity a, long viewer) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		JSONObject o = new JSONObject();
		o.put("active_id", a.id);
		o.put("title", a.title);
		o.put("create_time", a.created);
		o.put("profile_img", a.img);
		o.put("descn", a.descn);
		o.put("place", a.place);
		o.put("start_time", day.format(new Date(a.start)));
		o.put("end_time", day.format(new Date(a.end)));
		int status = s.status(a);
		o.put("status", status);
		o.put("favorite", a.favorites.contains(viewer) ? 1 : 0);
		o.put("favorite_count", a.favorites.size());
		o.put("active_share_msg", a.shareMsg);
		o.put("record_share_msg", a.recordShareMsg);

		int count = 0;
		JSONArray imgs = new JSONArray();
		JSONArray friends = new JSONArray();
		List<Long> seen = new ArrayList<Long>();
		for (Store.Record r : s.records.descendingMap().values()) {
			if (r.activeId != a.id || !r.isPublic) {
				continue;
			}
			count++;
			if (r.img != null && imgs.size() < 4) {
				imgs.add(r.img);
			}
			if (s.friends(viewer, r.userId) && !seen.contains(r.userId)) {
				seen.add(r.userId);
				JSONObject w = new JSONObject();
				w.put("user", user(s.users.get(r.userId)));
				friends.add(w);
			}
		}
		o.put("record_count", count);
		o.put("record_imgs", imgs);
		o.put("friends", friends);
		JSONArray high = new JSONArray();
		List<Store.Record> ranking = s.ranking(a);
		for (Store.Record r : ranking) {
			// 榜上的表情数是这条参赛记录收到的
			JSONObject u = user(s.users.get(r.userId));
			u.put("exp_count", Store.expCount(r));
			high.add(u);
		}
		o.put("high_users", high);
		o.put("award_status", status == 2 && ranking.size() > 0 ? 1 : 0);
		return o;
	}

	static void put(JSONObject o, String key, String value) {
		if (value != null) {
			o.put(key, value);
		}
	}
}
