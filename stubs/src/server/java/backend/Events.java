/*
 * Stand-in for the app's backend server (for tests and the start command): events ("活动") from
 * the seed, dated around the server's start. actives (banner and list), activeinfo, activerecord
 * (the public records posted into an event), activefavorite, activeshare (to a bound Weibo or
 * QZone), activereward (the records ranked by the expressions they got) and joinactive (put an
 * earlier record into a running event).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 活动接口
 */
class Events extends Area {
	Events(Store s, Views v) {
		super(s, v);
	}

	@Override
	void routes(Map<String, Backend.Api> m) {
		m.put("actives", this::actives);
		m.put("activeinfo", r -> v.activity(s.activity(r.l("active_id")), r.l("user_id")));
		m.put("activerecord", this::activerecord);
		m.put("activefavorite", this::activefavorite);
		m.put("activeshare", this::activeshare);
		m.put("activereward", this::activereward);
		m.put("joinactive", this::joinactive);
	}

	/** 进行中的在前，其次未开始的，最后已结束的；同类里开始晚的在前 */
	private JSONObject actives(Backend.Req r) {
		long viewer = r.l("user_id");
		List<Store.Activity> all = new ArrayList<Store.Activity>(s.activities.values());
		all.sort((x, y) -> {
			int[] order = { 1, 0, 2 };
			int c = order[s.status(x)] - order[s.status(y)];
			return c != 0 ? c : Long.compare(y.start, x.start);
		});
		long after = r.l("last_active_id");
		JSONArray list = new JSONArray(), banners = new JSONArray();
		boolean skipping = after > 0, more = false;
		long last = 0;
		for (Store.Activity a : all) {
			if (after <= 0 && a.banner && s.status(a) != 2) {
				banners.add(v.activity(a, viewer));
			}
			if (skipping) {
				skipping = a.id != after;
				continue;
			}
			if (list.size() == Records.PAGE) {
				more = true;
				continue;
			}
			list.add(v.activity(a, viewer));
			last = a.id;
		}
		Store.User u = s.users.get(viewer);
		if (u != null) {
			u.activeSeen = s.now();
		}
		JSONObject o = page("active_list", list, !more);
		o.put("banner_list", banners);
		o.put("last_active_id", last);
		return o;
	}

	private JSONObject activerecord(Backend.Req r) {
		long viewer = r.l("user_id");
		Store.Activity a = s.activity(r.l("active_id"));
		long before = r.l("last_record_id");
		JSONArray list = new JSONArray();
		long last = 0;
		boolean more = false;
		for (Store.Record rec : s.records.descendingMap().values()) {
			if (rec.activeId != a.id || !rec.isPublic || before > 0 && rec.id >= before) {
				continue;
			}
			if (list.size() == Records.PAGE) {
				more = true;
				break;
			}
			list.add(v.record(rec, viewer));
			last = rec.id;
		}
		JSONObject o = page("record_list", list, !more);
		o.put("last_record_id", last);
		o.put("active_info", v.activity(a, viewer));
		return o;
	}

	private static JSONObject success() {
		JSONObject o = new JSONObject();
		o.put("result", "success");
		return o;
	}

	private JSONObject activefavorite(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Activity a = s.activity(r.l("active_id"));
		if (r.i("action") == 1) {
			a.favorites.add(u.id);
		} else {
			a.favorites.remove(u.id);
		}
		return success();
	}

	/** share_type 3 新浪微博，4 QQ空间 */
	private JSONObject activeshare(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Activity a = s.activity(r.l("active_id"));
		int op = r.i("share_type") - 2;
		if (!u.ops.containsKey(op)) {
			throw fail(op == 1 ? "请先绑定新浪微博" : "请先绑定QQ空间");
		}
		JSONObject log = new JSONObject();
		log.put("user_id", u.id);
		log.put("active_id", a.id);
		log.put("optype", op);
		log.put("opuid", u.ops.get(op).uid);
		log.put("time", s.now());
		s.shares.add(log);
		return success();
	}

	private JSONObject activereward(Backend.Req r) {
		Store.Activity a = s.activity(r.l("active_id"));
		JSONArray list = new JSONArray();
		List<Store.Record> ranking = s.ranking(a);
		for (int i = 0; i < ranking.size(); i++) {
			Store.Record rec = ranking.get(i);
			JSONObject award = new JSONObject();
			award.put("user", v.user(s.users.get(rec.userId)));
			award.put("record_id", rec.id);
			award.put("exp_count", Store.expCount(rec));
			award.put("awards", a.awards[i]);
			list.add(award);
		}
		JSONObject o = new JSONObject();
		o.put("active_rewards", list);
		return o;
	}

	private JSONObject joinactive(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.Record rec = s.record(r.l("record_id"));
		Store.Activity a = s.activity(r.l("active_id"));
		if (rec.userId != u.id) {
			throw fail("只能用自己的记录参加活动");
		}
		if (s.status(a) != 1) {
			throw new Store.Fail("080101", "活动还没开始或已经结束了");
		}
		if (rec.activeId > 0) {
			throw fail(rec.activeId == a.id ? "这条记录已经参加了这个活动" : "这条记录已经参加了别的活动");
		}
		if (!rec.isPublic) {
			throw fail("只给自己看的记录不能参加活动");
		}
		s.join(rec, a);
		return ok("参加成功");
	}
}
