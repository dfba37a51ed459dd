/*
 * Stand-in for the app's backend server (for tests and the start command): records and their
 * replies. record (word, picture, picture+voice; audience, tag, milestone, event, share ops),
 * homerecords, mainrecords, hotrecords/anohotrecords (featured public pictures), recorddetail,
 * replys, reply (text or voice, addressed users), fastreply (expression or a plain view),
 * delrecord, delreply, playrecord, sharerecord and millstone (milestone knowledge dated by the
 * baby's birthday, with the user's own records, in blocks of one calendar month).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * 记录与评论接口
 */
class Records extends Area {
	static final int CREDIT_RECORD = 5;
	static final int CREDIT_REPLY = 2;
	static final int PAGE = 20;
	/** 首页和个人主页列出的记录类型：文字、照片、注册、照片+声音、圈子、话题 */
	static final List<Integer> FEED_TYPES = Arrays.asList(1, 2, 4, 10, 13, 14);

	Records(Store s, Views v) {
		super(s, v);
	}

	@Override
	void routes(Map<String, Backend.Api> m) {
		m.put("record", this::record);
		m.put("homerecords", this::homerecords);
		m.put("mainrecords", this::mainrecords);
		m.put("hotrecords", this::hotrecords);
		m.put("anohotrecords", this::hotrecords);
		m.put("recorddetail", r -> v.record(s.record(r.l("record_id")), r.l("user_id")));
		m.put("replys", this::replys);
		m.put("reply", this::reply);
		m.put("fastreply", this::fastreply);
		m.put("delrecord", this::delrecord);
		m.put("delreply", this::delreply);
		m.put("playrecord", r -> {
			Store.Record rec = s.records.get(r.l("record_id"));
			if (rec != null) {
				rec.playCount++;
			}
			return ok("");
		});
		m.put("sharerecord", this::sharerecord);
		m.put("millstone", this::millstone);
	}

	private JSONObject record(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		int type = r.i("record_type");
		if (type != 1 && type != 2 && type != 10) {
			throw fail("不支持这种记录");
		}
		Store.Record rec = new Store.Record();
		rec.userId = u.id;
		rec.type = type;
		rec.content = r.s("record_content");
		if (rec.content != null && rec.content.length() > 140) {
			throw fail("记录不能超过140个字");
		}
		byte[] img = r.file("record_img"), sound = r.file("record_sound");
		if (type == 1 && rec.content == null && img == null) {
			throw fail("写点什么吧");
		}
		if (type == 2 && img == null || type == 10 && (img == null || sound == null)) {
			throw fail(type == 2 ? "请选择一张照片" : "请选择照片并录一段声音");
		}
		Store.Activity active = null;
		if (r.l("active_id") > 0) {
			active = s.activity(r.l("active_id"));
			if (s.status(active) != 1) {
				throw new Store.Fail("080101", "活动还没开始或已经结束了");
			}
		}
		if (img != null) {
			rec.img = s.putFile(img);
			rec.imgSize = Backend.imageSize(img);
		}
		if (sound != null) {
			rec.sound = s.putFile(sound);
			rec.duration = r.i("sound_duration");
		}
		rec.id = s.id();
		rec.recordTime = s.now();
		rec.userTime = r.l("user_time") > 0 ? r.l("user_time") : rec.recordTime;
		rec.isPublic = !"0".equals(r.s("record_public"));
		List<Long> audience = r.ids("friend_ids");
		audience.retainAll(u.friends);
		if (!audience.isEmpty()) {
			rec.audience = new LinkedHashSet<Long>(audience);
		}
		rec.tag = r.i("record_tag");
		if (r.i("isms") == 1 && s.milestones.containsKey(r.l("ms_id"))) {
			rec.msId = r.l("ms_id");
		}
		s.records.put(rec.id, rec);
		if (active != null) {
			s.join(rec, active);
		}
		for (long op : r.ids("ops")) {
			if (u.ops.containsKey((int) op)) {
				share(u, rec.id, (int) op, 0);
			}
		}
		JSONObject o = new JSONObject();
		o.put("credit_change", s.credit(u, CREDIT_RECORD, "发布记录"));
		o.put("record", v.record(rec, u.id));
		return o;
	}

	/** 从新到旧的一页记录；before 为上一页最后一条的 id */
	private JSONObject list(Predicate<Store.Record> which, long viewer, long before, int length, String key) {
		JSONArray list = new JSONArray();
		long last = 0;
		boolean more = false;
		for (Store.Record rec : s.records.descendingMap().values()) {
			if (before > 0 && rec.id >= before || !which.test(rec)) {
				continue;
			}
			if (list.size() == length) {
				more = true;
				break;
			}
			list.add(v.record(rec, viewer));
			last = rec.id;
		}
		JSONObject o = new JSONObject();
		if (!list.isEmpty()) {
			o.put(key, list);
			o.put("last_record_id", last);
		}
		o.put("isFinal", more ? 0 : 1);
		return o;
	}

	private static int length(Backend.Req r) {
		return r.i("length") > 0 ? r.i("length") : PAGE;
	}

	private JSONObject homerecords(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Predicate<Store.Record> feed = rec -> (rec.userId == u.id || u.friends.contains(rec.userId))
				&& FEED_TYPES.contains(rec.type) && s.canSee(u.id, rec);
		if (r.l("lastrecord_id") <= 0) {
			for (Store.Record rec : s.records.descendingMap().values()) {
				if (feed.test(rec)) {
					u.homeSeen = Math.max(u.homeSeen, rec.id);
					break;
				}
			}
		}
		return list(feed, u.id, r.l("lastrecord_id"), length(r), "records");
	}

	private JSONObject mainrecords(Backend.Req r) {
		long viewer = r.l("user_id");
		Store.User target = s.user(r.l("target_user_id"));
		if (viewer != target.id && !s.friends(viewer, target.id)) {
			throw new Store.Fail("060302", "你们已经不是好友了");
		}
		boolean pictures = "pic".equals(r.s("access_type"));
		if (r.l("lastrecord_id") <= 0) {
			s.visit(viewer, target.id, "来看过你");
		}
		JSONObject o = list(rec -> rec.userId == target.id && s.canSee(viewer, rec)
				&& (pictures ? rec.img != null : FEED_TYPES.contains(rec.type)), viewer, r.l("lastrecord_id"), length(r),
				"records");
		o.put("session", r.s("session") != null ? r.s("session") : "S" + s.id());
		return o;
	}

	/** 精选：公开的照片记录（登录后 hotrecords，未登录 anohotrecords） */
	private JSONObject hotrecords(Backend.Req r) {
		long viewer = r.l("user_id");
		Store.User u = s.users.get(viewer);
		if (u != null && r.l("last_record_id") <= 0) {
			for (Store.Record rec : s.records.descendingMap().values()) {
				if (s.featured(rec)) {
					u.hotSeen = Math.max(u.hotSeen, rec.id);
					break;
				}
			}
		}
		return list(s::featured, viewer, r.l("last_record_id"), PAGE, "record_list");
	}

	/** 评论从新到旧；记录本身只随第一页给出（应用收到它就把评论换成它带的几条） */
	private JSONObject replys(Backend.Req r) {
		Store.Record rec = s.record(r.l("record_id"));
		long before = r.l("last_reply_id");
		JSONArray list = new JSONArray();
		long last = 0;
		boolean more = false;
		for (int i = rec.replies.size() - 1; i >= 0; i--) {
			Store.Reply p = rec.replies.get(i);
			if (before > 0 && p.id >= before) {
				continue;
			}
			if (list.size() == PAGE) {
				more = true;
				break;
			}
			list.add(v.reply(p));
			last = p.id;
		}
		JSONObject o = page("reply_list", list, !more);
		if (last > 0) {
			o.put("last_reply_id", last);
		}
		if (before <= 0) {
			o.put("record_info", v.record(rec, -1));
		}
		return o;
	}

	private JSONObject reply(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Record rec = s.record(r.l("record_id"));
		if (!s.canSee(u.id, rec)) {
			throw fail("你不能评论这条记录");
		}
		byte[] sound = r.file("reply_sound");
		String text = r.s("reply_content");
		if (sound == null && (text == null || text.trim().length() == 0)) {
			throw fail("写点什么吧");
		}
		Store.Reply p = new Store.Reply();
		p.id = s.id();
		p.recordId = rec.id;
		p.userId = u.id;
		p.time = s.now();
		if (sound != null) {
			p.type = 1;
			p.content = s.putFile(sound);
			p.duration = r.i("sound_duration");
		} else {
			p.content = text.trim();
		}
		for (long id : r.ids("reply_user_ids")) {
			if (s.users.containsKey(id)) {
				p.toUsers.add(id);
			}
		}
		rec.replies.add(p);

		Store.Message m = s.message(rec.userId, rec.type, u.id);
		m.recordId = rec.id;
		m.replyId = p.id;
		s.push(m, 3);
		for (long to : p.toUsers) {
			if (to != rec.userId) {
				m = s.message(to, rec.type, u.id);
				m.recordId = rec.id;
				m.replyId = p.id;
				s.push(m, 4);
			}
		}
		JSONObject o = v.record(rec, u.id);
		o.put("credit_change", s.credit(u, CREDIT_REPLY, "发表评论"));
		return o;
	}

	/** exp 1-5 是表情；没有 exp 只是看过（作者自己看不算） */
	private JSONObject fastreply(Backend.Req r) {
		Store.Record rec = s.record(r.l("record_id"));
		long uid = r.l("user_id");
		int exp = r.i("exp") >= 1 && r.i("exp") <= 5 ? r.i("exp") : 0;
		if (uid <= 0) {
			rec.anonViews++;
			return v.record(rec, uid);
		}
		s.user(uid);
		if (!s.canSee(uid, rec)) {
			throw fail("你看不到这条记录");
		}
		Store.FastReply f = rec.views.get(uid);
		if (f == null && (exp > 0 || uid != rec.userId)) {
			f = new Store.FastReply();
			f.id = s.id();
			f.userId = uid;
			f.time = s.now();
			rec.views.put(uid, f);
			if (exp == 0) {
				s.visit(uid, rec.userId, "看过你的记录");
			}
		}
		if (exp > 0) {
			f.exp = exp;
			f.time = s.now();
			s.messages.removeIf(old -> old.recordId == rec.id && old.fastUserId == uid);
			Store.Message m = s.message(rec.userId, rec.type, uid);
			m.recordId = rec.id;
			m.fastUserId = uid;
			s.push(m, 3);
		}
		return v.record(rec, uid);
	}

	private JSONObject delrecord(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Record rec = s.record(r.l("record_id"));
		if (rec.userId != u.id) {
			throw fail("只能删除自己的记录");
		}
		s.records.remove(rec.id);
		JSONObject o = new JSONObject();
		o.put("result", 0);
		o.put("credit_change", rec.type == 1 || rec.type == 2 || rec.type == 10
				? s.credit(u, -CREDIT_RECORD, "删除记录") : "+0");
		return o;
	}

	private JSONObject delreply(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Record rec = s.record(r.l("record_id"));
		Store.Reply p = null;
		for (Store.Reply each : rec.replies) {
			if (each.id == r.l("reply_id")) {
				p = each;
			}
		}
		if (p == null) {
			throw fail("这条评论已经删除了");
		}
		if (p.userId != u.id && rec.userId != u.id) {
			throw fail("只能删除自己的评论");
		}
		rec.replies.remove(p);
		String credit = s.credit(s.user(p.userId), -CREDIT_REPLY, "评论被删除");
		return p.userId == u.id ? ok("删除成功", credit) : ok("删除成功");
	}

	private void share(Store.User u, long id, int op, int ms) {
		JSONObject log = new JSONObject();
		log.put("user_id", u.id);
		log.put("record_id", id);
		log.put("optype", op);
		log.put("opuid", u.ops.get(op).uid);
		log.put("is_ms", ms);
		log.put("time", s.now());
		s.shares.add(log);
	}

	/** 分享记录（is_ms 为 1 时是里程碑）到已绑定的新浪微博 / QQ空间 */
	private JSONObject sharerecord(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		long id = r.l("record_id");
		int ms = r.i("is_ms");
		if (ms == 1 ? !s.milestones.containsKey(id) : !s.canSee(u.id, s.record(id))) {
			throw fail("不能分享这条记录");
		}
		List<Long> ops = r.ids("ops");
		if (ops.isEmpty()) {
			throw fail("请选择要分享到哪里");
		}
		JSONArray results = new JSONArray();
		for (long op : ops) {
			if (!u.ops.containsKey((int) op)) {
				throw fail(op == 1 ? "请先绑定新浪微博" : "请先绑定QQ空间");
			}
			share(u, id, (int) op, ms);
			JSONObject result = new JSONObject();
			result.put("optype", op);
			result.put("result", 1);
			results.add(result);
		}
		JSONObject o = new JSONObject();
		o.put("share_result", results);
		return o;
	}

	/**
	 * 成长历程：已到的里程碑（按宝宝生日算日期；记过的由它的记录代替）和自己的记录，按月分块，块号为 年*12+月，新的在前。
	 * 不带块号时列出所有块（都带内容），并记下里程碑已看过
	 */
	private JSONObject millstone(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		long now = s.now();
		TreeMap<Long, List<JSONObject>> blocks = new TreeMap<Long, List<JSONObject>>(Collections.reverseOrder());
		List<Long> recorded = new ArrayList<Long>();
		for (Store.Record rec : s.records.values()) {
			if (rec.userId == u.id && (rec.type == 1 || rec.type == 2 || rec.type == 10)) {
				block(blocks, rec.userTime).add(v.record(rec, u.id));
				recorded.add(rec.msId);
			}
		}
		if (u.bbBirthday > 0) {
			for (Store.Milestone m : s.milestones.values()) {
				long time = v.msTime(m, u);
				if (time <= now && !recorded.contains(m.id)) {
					block(blocks, time).add(v.milestone(m, u, u.msSeen));
				}
			}
		}
		JSONArray out = new JSONArray();
		List<Long> wanted = r.ids("ms_block_indexs");
		if (wanted.isEmpty()) {
			for (Map.Entry<Long, List<JSONObject>> e : blocks.entrySet()) {
				out.add(block(e.getKey(), e.getValue()));
			}
			u.msSeen = now;
		} else {
			for (long index : wanted) {
				List<JSONObject> items = blocks.get(index);
				out.add(block(index, items != null ? items : new ArrayList<JSONObject>()));
			}
		}
		JSONObject o = new JSONObject();
		o.put("ms_blocks", out);
		return o;
	}

	private static List<JSONObject> block(TreeMap<Long, List<JSONObject>> blocks, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return blocks.computeIfAbsent((long) c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH),
				k -> new ArrayList<JSONObject>());
	}

	private static long time(JSONObject item) {
		return item.containsKey("record_id") ? item.getLongValue("user_time") : item.getLongValue("ms_time");
	}

	/** 一块：内容从新到旧，修改时间取内容的摘要，内容变了它就变 */
	private static JSONObject block(long index, List<JSONObject> items) {
		items.sort((x, y) -> Long.compare(time(y), time(x)));
		JSONObject b = new JSONObject();
		b.put("ms_block_index", index);
		b.put("ms_block_mt", JSON.toJSONString(items).hashCode() & 0xffffffffL);
		b.put("mss", new JSONArray(new ArrayList<Object>(items)));
		return b;
	}
}
