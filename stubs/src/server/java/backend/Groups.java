/*
 * Stand-in for the app's backend server (for tests and the start command): groups ("圈子") and
 * their topics. groups (the events entry, the user's same-age and same-city groups or an offer to
 * make them, joined and recommended groups), newgroupcheck, newgroup (a group whose name or
 * description has a word that calls for review waits for it: audit), groupupdate, joingroup,
 * groupusers, querygroupuser, groupuserop, grouprecmdusers, grouprecmd, querygroup, topics,
 * usertopics, querytopic, newtopic (urgent topics told to the members), groupreplys,
 * newgroupreply (text, picture or voice), groupreplydel, grouptopicdel, groupreplyop (best
 * reply), topiccmpl (report) and groupresfav (favourite).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 圈子与话题接口
 */
class Groups extends Area {
	static final int MAX_OWN = 3;
	static final int CREDIT_GROUP = 10;
	static final int CREDIT_JOIN = 2;
	static final int CREDIT_TOPIC = 5;
	static final int CREDIT_TOPIC_REPLY = 2;
	static final int CREDIT_BEST = 5;
	/** 名字或介绍里有这些词的圈子先要人工审核，审核前只有圈主看得到 */
	static final String[] AUDIT_WORDS = { "代购", "广告", "微商" };

	Groups(Store s, Views v) {
		super(s, v);
	}

	@Override
	void routes(Map<String, Backend.Api> m) {
		m.put("groups", this::groups);
		m.put("newgroupcheck", r -> {
			check(s.user(r.l("user_id")));
			return ok("");
		});
		m.put("newgroup", this::newgroup);
		m.put("groupupdate", this::groupupdate);
		m.put("joingroup", this::joingroup);
		m.put("groupusers", this::groupusers);
		m.put("querygroupuser", this::querygroupuser);
		m.put("groupuserop", this::groupuserop);
		m.put("grouprecmdusers", this::grouprecmdusers);
		m.put("grouprecmd", this::grouprecmd);
		m.put("querygroup", this::querygroup);
		m.put("topics", this::topics);
		m.put("usertopics", this::usertopics);
		m.put("querytopic", this::querytopic);
		m.put("newtopic", this::newtopic);
		m.put("groupreplys", this::groupreplys);
		m.put("newgroupreply", this::newgroupreply);
		m.put("groupreplydel", this::groupreplydel);
		m.put("grouptopicdel", this::grouptopicdel);
		m.put("groupreplyop", this::groupreplyop);
		m.put("topiccmpl", this::topiccmpl);
		m.put("groupresfav", this::groupresfav);
	}

	static String year(long time) {
		return new SimpleDateFormat("yyyy").format(new Date(time));
	}

	/** 同龄圈按宝宝生日的年份，同城圈按城市；用户没填时为 null */
	private static String key(Store.User u, int type) {
		if (type == 1) {
			return u.bbBirthday > 0 ? year(u.bbBirthday) : null;
		}
		return u.cityId > 0 ? String.valueOf(u.cityId) : null;
	}

	private Store.Group find(int type, String key) {
		for (Store.Group g : s.groups.values()) {
			if (g.type == type && key.equals(g.key)) {
				return g;
			}
		}
		return null;
	}

	/** 活动入口、同龄圈、同城圈（没填资料 group_hit 2，还没有这个圈 group_hit 1）、加入的圈子、推荐的圈子 */
	private JSONObject groups(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		JSONArray list = new JSONArray();
		if (r.l("last_group_id") <= 0) {
			JSONObject events = new JSONObject();
			events.put("group_id", 0);
			events.put("group_type", 0);
			events.put("name", "活动");
			int running = 0;
			for (Store.Activity a : s.activities.values()) {
				if (s.status(a) == 1) {
					running++;
					events.put("descn", a.title);
					events.put("page_url", a.img);
				}
			}
			events.put("topic_count", running);
			list.add(events);

			List<Long> listed = new ArrayList<Long>();
			for (int type = 1; type <= 2; type++) {
				String key = key(u, type);
				Store.Group g = key == null ? null : find(type, key);
				if (g != null) {
					list.add(v.group(g, u.id));
					listed.add(g.id);
					continue;
				}
				JSONObject offer = new JSONObject();
				offer.put("group_id", 0);
				offer.put("group_type", type);
				offer.put("group_hit", key == null ? 2 : 1);
				offer.put("name", type == 1 ? (key == null ? "" : key + "年") + "同龄圈"
						: (key == null ? "" : u.cityName) + "同城圈");
				list.add(offer);
			}
			List<Store.Group> others = new ArrayList<Store.Group>();
			for (Store.Group g : s.groups.values()) {
				if (listed.contains(g.id)) {
					continue;
				}
				if (g.members.containsKey(u.id)) {
					list.add(v.group(g, u.id));
				} else if (g.type == 3 && !g.audit) {
					others.add(g);
				}
			}
			others.sort((x, y) -> y.members.size() - x.members.size());
			for (Store.Group g : others.subList(0, Math.min(10, others.size()))) {
				list.add(v.group(g, u.id));
			}
		}
		JSONObject o = page("group_list", list, true);
		o.put("last_group_id", list.isEmpty() ? r.l("last_group_id") : list.getJSONObject(list.size() - 1).getLongValue("group_id"));
		return o;
	}

	private void check(Store.User u) {
		int own = 0;
		for (Store.Group g : s.groups.values()) {
			if (g.ownerId == u.id) {
				own++;
			}
		}
		if (own >= MAX_OWN) {
			throw fail("每人最多创建" + MAX_OWN + "个圈子");
		}
	}

	/** 圈子、话题的动态，出现在好友的首页 */
	private Store.Record feed(Store.User u, int type, String content, Store.Group g, Store.Topic t) {
		Store.Record rec = new Store.Record();
		rec.id = s.id();
		rec.userId = u.id;
		rec.type = type;
		rec.content = content;
		rec.groupId = g.id;
		if (t != null) {
			rec.topicId = t.id;
			rec.img = t.pic;
		} else {
			rec.img = g.pageImg;
		}
		rec.imgSize = "";
		rec.recordTime = rec.userTime = s.now();
		s.records.put(rec.id, rec);
		return rec;
	}

	private Store.Member member(Store.Group g, long userId, int status, int auth) {
		Store.Member m = new Store.Member();
		m.userId = userId;
		m.status = status;
		m.auth = auth;
		m.time = s.now();
		m.seenTopicId = m.seenReplyId = s.id();
		g.members.put(userId, m);
		return m;
	}

	private JSONObject newgroup(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		check(u);
		String name = r.need("name", "圈子的名字");
		for (Store.Group g : s.groups.values()) {
			if (g.name.equalsIgnoreCase(name)) {
				throw fail("已经有叫这个名字的圈子了");
			}
		}
		int type = r.i("type") == 1 || r.i("type") == 2 ? r.i("type") : 3;
		String key = null;
		if (type != 3) {
			key = key(u, type);
			if (key == null) {
				throw fail(type == 1 ? "请先填写宝宝的生日" : "请先设置所在的城市");
			}
			if (find(type, key) != null) {
				throw fail(type == 1 ? "你的同龄圈已经有了" : "你的同城圈已经有了");
			}
		}
		Store.Group g = new Store.Group();
		g.id = s.id();
		g.ownerId = u.id;
		g.created = s.now();
		g.name = name;
		g.descn = r.s("descn");
		if (r.file("page_img") != null) {
			g.pageImg = s.putFile(r.file("page_img"));
		}
		g.type = type;
		g.key = key;
		g.joinWay = r.i("join_way") == 2 ? 2 : 1;
		for (String word : AUDIT_WORDS) {
			g.audit |= name.contains(word) || g.descn != null && g.descn.contains(word);
		}
		member(g, u.id, 1, 1);
		s.groups.put(g.id, g);
		if (g.audit) {
			return ok("圈子已提交审核，通过后就能使用了");
		}
		feed(u, 13, "创建了圈子「" + name + "」", g, null);
		return ok("圈子创建成功", s.credit(u, CREDIT_GROUP, "创建圈子"));
	}

	private Store.Member admin(Store.Group g, long userId) {
		Store.Member me = g.members.get(userId);
		if (me == null || me.status != 1 || me.auth > 2) {
			throw fail("只有圈主和管理员能这样做");
		}
		return me;
	}

	private JSONObject groupupdate(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Group g = s.group(r.l("group_id"));
		if (g.ownerId != u.id) {
			throw fail("只有圈主能修改圈子");
		}
		if (r.s("descn") != null) {
			g.descn = r.s("descn");
		}
		if (r.file("page_img") != null) {
			g.pageImg = s.putFile(r.file("page_img"));
		}
		JSONObject o = new JSONObject();
		o.put("group_info", v.group(g, u.id));
		return o;
	}

	/** action 1 加入（需要审核的圈子先申请），2 退出 */
	private JSONObject joingroup(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Group g = s.group(r.l("group_id"));
		Store.Member me = g.members.get(u.id);
		if (r.i("action") == 2) {
			if (me == null) {
				throw fail("你不是这个圈子的成员");
			}
			if (me.auth == 1) {
				throw fail("圈主不能退出圈子");
			}
			g.members.remove(u.id);
			return ok("已退出圈子");
		}
		if (me != null) {
			throw fail(me.status == 1 ? "你已经是圈子成员了" : "已经申请过了，请等待审核");
		}
		if (g.joinWay == 2) {
			member(g, u.id, 2, 3);
			return ok("已申请加入，请等待审核");
		}
		member(g, u.id, 1, 3);
		feed(u, 13, "加入了圈子「" + g.name + "」", g, null);
		return ok("加入成功", s.credit(u, CREDIT_JOIN, "加入圈子"));
	}

	private JSONObject groupMember(Store.Group g, Store.Member m) {
		JSONObject o = v.user(s.users.get(m.userId));
		o.put("group_user_status", m.status);
		o.put("group_user_auth", m.auth);
		int topicCount = 0, replyCount = 0;
		for (Store.Topic t : s.topics.values()) {
			if (t.groupId == g.id) {
				topicCount += t.userId == m.userId ? 1 : 0;
				for (Store.TopicReply p : t.replies) {
					replyCount += p.userId == m.userId ? 1 : 0;
				}
			}
		}
		o.put("topic_count", topicCount);
		o.put("reply_count", replyCount);
		return o;
	}

	/** 圈主、管理员、成员的顺序；待审核的只给圈主和管理员看 */
	private List<Store.Member> members(Store.Group g, long viewer) {
		Store.Member me = g.members.get(viewer);
		boolean admin = me != null && me.status == 1 && me.auth <= 2;
		List<Store.Member> list = new ArrayList<Store.Member>();
		for (Store.Member m : g.members.values()) {
			if (m.status == 1 || admin) {
				list.add(m);
			}
		}
		list.sort((x, y) -> x.auth != y.auth ? x.auth - y.auth : y.status - x.status);
		return list;
	}

	private JSONObject groupusers(Backend.Req r) {
		Store.Group g = s.group(r.l("group_id"));
		long after = r.l("last_user_id");
		boolean skipping = after > 0, more = false;
		JSONArray list = new JSONArray();
		long last = after;
		for (Store.Member m : members(g, r.l("user_id"))) {
			if (skipping) {
				skipping = m.userId != after;
				continue;
			}
			if (list.size() == Records.PAGE) {
				more = true;
				break;
			}
			list.add(groupMember(g, m));
			last = m.userId;
		}
		JSONObject o = page("user_list", list, !more);
		o.put("last_user_id", last);
		return o;
	}

	private JSONObject querygroupuser(Backend.Req r) {
		Store.Group g = s.group(r.l("group_id"));
		String name = String.valueOf(r.s("user_name")).trim().toLowerCase();
		JSONArray list = new JSONArray();
		for (Store.Member m : members(g, r.l("user_id"))) {
			String nick = s.users.get(m.userId).nickname;
			if (name.length() > 0 && nick != null && nick.toLowerCase().contains(name)) {
				list.add(groupMember(g, m));
			}
		}
		JSONObject o = new JSONObject();
		o.put("list", list);
		return o;
	}

	/** action 1 通过申请，2 拒绝申请，3 移出圈子 */
	private JSONObject groupuserop(Backend.Req r) {
		Store.Group g = s.group(r.l("group_id"));
		Store.Member me = admin(g, r.l("user_id"));
		Store.Member t = g.members.get(r.l("manage_user_id"));
		if (t == null) {
			throw fail("TA不是这个圈子的成员");
		}
		int action = r.i("action");
		if (action == 1 || action == 2) {
			if (t.status != 2) {
				throw fail("TA已经是圈子成员了");
			}
			if (action == 1) {
				t.status = 1;
				s.credit(s.user(t.userId), CREDIT_JOIN, "加入圈子");
				return ok("已通过TA的申请");
			}
			g.members.remove(t.userId);
			return ok("已拒绝TA的申请");
		}
		if (t.auth <= me.auth) {
			throw fail("不能移出圈主或管理员");
		}
		g.members.remove(t.userId);
		return ok("已将TA移出圈子");
	}

	/** 可以推荐这个圈子的好友：还不在圈子里的 */
	private JSONObject grouprecmdusers(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Group g = s.group(r.l("group_id"));
		List<Long> ids = new ArrayList<Long>();
		for (long id : u.friends) {
			if (!g.members.containsKey(id)) {
				ids.add(id);
			}
		}
		JSONObject o = new JSONObject();
		o.put("user_list", v.users(ids));
		return o;
	}

	private JSONObject grouprecmd(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Group g = s.group(r.l("group_id"));
		for (long id : r.ids("recmd_user_ids")) {
			if (u.friends.contains(id) && !g.members.containsKey(id)) {
				Store.Message m = s.message(id, 55, u.id);
				m.groupId = g.id;
				m.img = g.pageImg;
				m.content = "推荐你加入圈子「" + g.name + "」";
				s.push(m, 0);
			}
		}
		return ok("推荐成功");
	}

	private JSONObject querygroup(Backend.Req r) {
		long viewer = r.l("user_id");
		String name = String.valueOf(r.s("group_name")).trim().toLowerCase();
		JSONArray list = new JSONArray();
		for (Store.Group g : s.groups.values()) {
			if (name.length() > 0 && g.name.toLowerCase().contains(name)) {
				list.add(v.group(g, viewer));
			}
		}
		JSONObject o = new JSONObject();
		o.put("list", list);
		return o;
	}

	/** 一页话题，新的在前；before 为上一页最后一个话题的 id */
	private JSONObject topicPage(List<Store.Topic> all, long viewer, long before) {
		JSONArray list = new JSONArray();
		long last = 0;
		boolean more = false;
		for (Store.Topic t : all) {
			if (before > 0 && t.id >= before) {
				continue;
			}
			if (list.size() == Records.PAGE) {
				more = true;
				break;
			}
			list.add(v.topic(t, viewer));
			last = t.id;
		}
		JSONObject o = page("topic_list", list, !more);
		o.put("last_topic_id", last);
		return o;
	}

	/** 要审核的圈子只有成员能看话题 */
	private JSONObject topics(Backend.Req r) {
		long viewer = r.l("user_id");
		Store.Group g = s.group(r.l("group_id"));
		Store.Member me = g.members.get(viewer);
		boolean in = me != null && me.status == 1;
		List<Store.Topic> all = new ArrayList<Store.Topic>();
		if (g.joinWay != 2 || in) {
			for (Store.Topic t : s.topics.descendingMap().values()) {
				if (t.groupId == g.id) {
					all.add(t);
				}
			}
		}
		JSONObject o = topicPage(all, viewer, r.l("last_topic_id"));
		o.put("group_info", v.group(g, viewer));
		if (in && r.l("last_topic_id") <= 0) {
			me.seenTopicId = me.seenReplyId = s.id();
		}
		return o;
	}

	private JSONObject usertopics(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		List<Store.Topic> all = new ArrayList<Store.Topic>();
		for (Store.Topic t : s.topics.descendingMap().values()) {
			if (t.userId == u.id) {
				all.add(t);
			}
		}
		JSONObject o = topicPage(all, u.id, r.l("last_topic_id"));
		o.put("total_count", all.size());
		return o;
	}

	private JSONObject querytopic(Backend.Req r) {
		long viewer = r.l("user_id");
		Store.Group g = s.group(r.l("group_id"));
		String name = String.valueOf(r.s("topic_name")).trim().toLowerCase();
		JSONArray list = new JSONArray();
		for (Store.Topic t : s.topics.descendingMap().values()) {
			if (t.groupId == g.id && name.length() > 0 && t.title.toLowerCase().contains(name)) {
				list.add(v.topic(t, viewer));
			}
		}
		JSONObject o = new JSONObject();
		o.put("list", list);
		return o;
	}

	private Store.Member joined(Store.Group g, long userId, String what) {
		Store.Member me = g.members.get(userId);
		if (me == null || me.status != 1) {
			throw fail("加入圈子后才能" + what);
		}
		return me;
	}

	/** topic_type 1 为紧急话题，告诉圈子的其他成员 */
	private JSONObject newtopic(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Group g = s.group(r.l("group_id"));
		joined(g, u.id, "发话题");
		Store.Topic t = new Store.Topic();
		t.title = r.need("title", "话题的标题");
		t.content = r.s("content");
		if (r.file("page_img") != null) {
			t.pic = s.putFile(r.file("page_img"));
		}
		t.id = s.id();
		t.groupId = g.id;
		t.userId = u.id;
		t.time = s.now();
		t.type = r.i("topic_type") == 1 ? 1 : 0;
		s.topics.put(t.id, t);
		t.recordId = feed(u, 14, t.title, g, t).id;
		if (t.type == 1) {
			for (Store.Member member : g.members.values()) {
				if (member.status == 1) {
					Store.Message m = s.message(member.userId, 56, u.id);
					m.groupId = g.id;
					m.topicId = t.id;
					m.img = t.pic;
					m.content = t.title;
					s.push(m, 0);
				}
			}
		}
		JSONObject o = new JSONObject();
		o.put("credit_change", s.credit(u, CREDIT_TOPIC, "发表话题"));
		o.put("topic_info", v.topic(t, u.id));
		return o;
	}

	private Store.Topic topic(Backend.Req r) {
		Store.Topic t = s.topic(r.l("topic_id"));
		s.group(t.groupId);
		return t;
	}

	/** 回复按楼层，每页 20 条；话题只在第一页（last_reply_id 为 0）：应用见到它就重建列表 */
	private JSONObject groupreplys(Backend.Req r) {
		long viewer = r.l("user_id");
		Store.Topic t = topic(r);
		Store.Group g = s.group(t.groupId);
		if (g.joinWay == 2) {
			joined(g, viewer, "看话题");
		}
		long after = r.l("last_reply_id");
		int first = 0;
		while (after > 0 && first < t.replies.size() && t.replies.get(first).id <= after) {
			first++;
		}
		int end = Math.min(first + Records.PAGE, t.replies.size());
		JSONArray list = new JSONArray();
		for (Store.TopicReply p : t.replies.subList(first, end)) {
			list.add(v.topicReply(p));
		}
		JSONObject o = page("reply_list", list, end == t.replies.size());
		o.put("last_reply_id", end > first ? t.replies.get(end - 1).id : after);
		o.put("last_floor", t.lastFloor);
		o.put("current_page", first / Records.PAGE + 1);
		o.put("total_page", Math.max(1, (t.replies.size() + Records.PAGE - 1) / Records.PAGE));
		if (after <= 0) {
			o.put("topic_info", v.topic(t, viewer));
		}
		o.put("group_info", v.group(g, viewer));
		Store.TopicReply best = reply(t, t.bestReplyId);
		if (best != null) {
			o.put("best_reply", v.topicReply(best));
		}
		return o;
	}

	private static Store.TopicReply reply(Store.Topic t, long id) {
		for (Store.TopicReply p : t.replies) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	/** type 1 文字，2 图片，3 语音 */
	private JSONObject newgroupreply(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Topic t = topic(r);
		joined(s.group(t.groupId), u.id, "回复");
		Store.TopicReply p = new Store.TopicReply();
		p.contentType = r.i("type");
		p.content = r.s("content");
		if (p.contentType == 2) {
			if (r.file("page_img") == null) {
				throw fail("请选择一张图片");
			}
			p.pic = s.putFile(r.file("page_img"));
		} else if (p.contentType == 3) {
			if (r.file("sound") == null) {
				throw fail("请录一段声音");
			}
			p.content = s.putFile(r.file("sound"));
			p.duration = r.i("duration");
		} else {
			p.contentType = 1;
			p.content = r.need("content", "回复的内容");
		}
		List<Long> to = r.ids("reply_user_ids");
		to.removeIf(id -> !s.users.containsKey(id));
		if (!to.isEmpty()) {
			p.replyUsers = v.names(to);
		}
		p.id = s.id();
		p.topicId = t.id;
		p.groupId = t.groupId;
		p.userId = u.id;
		p.time = s.now();
		p.floor = ++t.lastFloor;
		t.replies.add(p);
		JSONObject o = new JSONObject();
		o.put("credit_change", s.credit(u, CREDIT_TOPIC_REPLY, "回复话题"));
		o.put("reply_info", v.topicReply(p));
		return o;
	}

	/** 作者本人、话题作者或圈主、管理员可以删 */
	private boolean mayManage(Store.Topic t, long userId, long authorId) {
		Store.Member me = s.group(t.groupId).members.get(userId);
		return userId == authorId || me != null && me.status == 1 && me.auth <= 2;
	}

	private JSONObject groupreplydel(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Topic t = topic(r);
		Store.TopicReply p = reply(t, r.l("reply_id"));
		if (p == null) {
			throw fail("这条回复已经删除了");
		}
		if (!mayManage(t, u.id, p.userId) && t.userId != u.id) {
			throw fail("只能删除自己的回复");
		}
		t.replies.remove(p);
		if (t.bestReplyId == p.id) {
			t.bestReplyId = 0;
		}
		String credit = s.credit(s.user(p.userId), -CREDIT_TOPIC_REPLY, "回复被删除");
		return p.userId == u.id ? ok("删除成功", credit) : ok("删除成功");
	}

	private JSONObject grouptopicdel(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Topic t = topic(r);
		if (!mayManage(t, u.id, t.userId)) {
			throw fail("只能删除自己的话题");
		}
		s.topics.remove(t.id);
		s.records.remove(t.recordId);
		String credit = s.credit(s.user(t.userId), -CREDIT_TOPIC, "话题被删除");
		return t.userId == u.id ? ok("删除成功", credit) : ok("删除成功");
	}

	/** 话题作者或圈主、管理员选最佳回复 */
	private JSONObject groupreplyop(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Topic t = topic(r);
		Store.TopicReply p = reply(t, r.l("reply_id"));
		if (p == null) {
			throw fail("这条回复已经删除了");
		}
		if (!mayManage(t, u.id, t.userId)) {
			throw fail("只有楼主能选最佳回复");
		}
		t.bestReplyId = p.id;
		s.credit(s.user(p.userId), CREDIT_BEST, "回复被选为最佳回复");
		return ok("已设为最佳回复");
	}

	private JSONObject topiccmpl(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Topic t = topic(r);
		return t.complaints.add(u.id) ? ok("举报成功，我们会尽快处理") : ok("你已经举报过了");
	}

	private JSONObject groupresfav(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Topic t = topic(r);
		if (r.i("action") == 1) {
			t.likes.add(u.id);
			return ok("收藏成功");
		}
		t.likes.remove(u.id);
		return ok("已取消收藏");
	}
}
