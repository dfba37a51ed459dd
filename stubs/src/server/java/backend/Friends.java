/*
 * Stand-in for the app's backend server (for tests and the start command): friends and finding
 * people. friends, addfriend (a request, or friendship when the other side asked first),
 * delfriend, friendrequest (accept/reject), searchuser (by nickname, e-mail or mobile, paged by a
 * session), contactinfo (the users' e-mail/mobile hashes), getsinafriend (users bound to Weibo,
 * and Weibo accounts not on the app to invite), usernearby (by the location the app sends),
 * getrecommendfriend/recommendfriend, recmduserfriend/addrecmdfriend (after sign-up; strangers'
 * e-mail and mobile as sigids; the service's own account as sys_user), invitefriend and
 * sayhitofriend. A friend with no record for a week comes with wakeup "week", so the app offers
 * to say hi.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 好友接口
 */
class Friends extends Area {
	/** 附近的人：50 公里内，最多 50 个 */
	static final double NEARBY_METERS = 50000;
	static final int NEARBY_MAX = 50;

	Friends(Store s, Views v) {
		super(s, v);
	}

	@Override
	void routes(Map<String, Backend.Api> m) {
		m.put("friends", r -> {
			JSONObject o = new JSONObject();
			JSONArray list = v.users(s.user(r.l("user_id")).friends);
			for (Object f : list) {
				if (quiet(((JSONObject) f).getLongValue("user_id"))) {
					((JSONObject) f).put("wakeup", "week");
				}
			}
			o.put("user_list", list);
			return o;
		});
		m.put("addfriend", r -> ok(add(s.user(r.l("user_id")), s.user(r.l("target_user_id")))));
		m.put("delfriend", this::delfriend);
		m.put("friendrequest", this::friendrequest);
		m.put("searchuser", this::searchuser);
		m.put("contactinfo", this::contactinfo);
		m.put("getsinafriend", this::getsinafriend);
		m.put("usernearby", this::usernearby);
		m.put("getrecommendfriend", this::getrecommendfriend);
		m.put("recommendfriend", this::recommendfriend);
		m.put("recmduserfriend", this::recmduserfriend);
		m.put("addrecmdfriend", this::addrecmdfriend);
		m.put("invitefriend", this::invitefriend);
		m.put("sayhitofriend", this::sayhitofriend);
	}

	/** 一周没发记录的好友：列表上带 wakeup "week"，可以提醒他 */
	private boolean quiet(long id) {
		for (Store.Record rec : s.records.values()) {
			if (rec.userId == id && rec.recordTime > s.now() - 7 * Store.DAY) {
				return false;
			}
		}
		return true;
	}

	/** 加好友：对方已请求过自己时直接成为好友，否则发出（或刷新）请求 */
	private String add(Store.User u, Store.User t) {
		if (u.id == t.id) {
			throw fail("不能加自己为好友");
		}
		if (u.friends.contains(t.id)) {
			throw fail("你们已经是好友了");
		}
		if (s.requested(t.id, u.id)) {
			s.befriend(u, t);
			return "你们已经是好友了";
		}
		s.requests.removeIf(q -> q[0] == u.id && q[1] == t.id);
		s.requests.add(new long[] { u.id, t.id, s.now() });
		return "好友请求已发送";
	}

	private JSONObject delfriend(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.User t = s.user(r.l("target_user_id"));
		u.friends.remove(t.id);
		t.friends.remove(u.id);
		s.removeRequests(u.id, t.id);
		return v.user(u);
	}

	/** target_user_id 是请求人 */
	private JSONObject friendrequest(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.User from = s.user(r.l("target_user_id"));
		boolean agree = r.i("agree") == 1;
		if (!s.requested(from.id, u.id)) {
			if (agree && u.friends.contains(from.id)) {
				return v.user(u);
			}
			throw fail("这个好友请求已经处理过了");
		}
		if (agree) {
			s.befriend(u, from);
		} else {
			s.requests.removeIf(q -> q[0] == from.id && q[1] == u.id);
		}
		return v.user(u);
	}

	/** 按昵称（或完整的邮箱、手机号）找人；结果存在 session 里，一页页取走 */
	private JSONObject searchuser(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		String session = r.s("session");
		List<Long> found = session != null ? s.searchSessions.get(session) : null;
		if (found == null) {
			String keyword = r.need("keyword", "要找的人").toLowerCase();
			found = new ArrayList<Long>();
			for (Store.User o : s.users.values()) {
				if (o.id != u.id && (o.nickname != null && o.nickname.toLowerCase().contains(keyword)
						|| keyword.equalsIgnoreCase(o.email) || keyword.equals(o.mobile))) {
					found.add(o.id);
				}
			}
			session = "Q" + s.id();
			s.searchSessions.put(session, found);
		}
		int length = r.i("length") > 0 ? r.i("length") : Records.PAGE;
		List<Long> page = found.subList(0, Math.min(length, found.size()));
		JSONObject o = new JSONObject();
		o.put("users", v.users(page));
		o.put("session", session);
		page.clear();
		return o;
	}

	/** 每个有邮箱或手机号的用户：{user, sigid}，sigid 为 "E"/"P" 加小写邮箱/手机号的 MD5 */
	private JSONObject contactinfo(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		JSONArray list = new JSONArray();
		for (Store.User o : s.users.values()) {
			if (o.id == u.id) {
				continue;
			}
			for (String sigid : sigids(o)) {
				if (sigid != null) {
					JSONObject entry = new JSONObject();
					entry.put("user", v.user(o));
					entry.put("sigid", sigid);
					list.add(entry);
				}
			}
		}
		JSONObject o = new JSONObject();
		o.put("users", list);
		return o;
	}

	/** 用户的邮箱、手机号的 sigid，没有的为 null */
	static String[] sigids(Store.User o) {
		return new String[] { o.email == null ? null : o.emailSigid != null ? o.emailSigid : "E" + md5(o.email),
				o.mobile == null ? null : o.mobileSigid != null ? o.mobileSigid : "P" + md5(o.mobile) };
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toLowerCase().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 绑定了新浪微博的用户里：已是好友的、还不是好友的；可邀请的是在微博授权页登录过、还没有用唔哩的微博帐号
	 * （没有微博关系可查，所有微博帐号都算）
	 */
	private JSONObject getsinafriend(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		JSONArray friends = new JSONArray(), others = new JSONArray(), invite = new JSONArray();
		if (u.ops.containsKey(1)) {
			for (Store.User o : s.users.values()) {
				if (o.id != u.id && o.ops.containsKey(1)) {
					(u.friends.contains(o.id) ? friends : others).add(v.user(o));
				}
			}
			for (Store.OpAccount acct : s.opAccounts.values()) {
				if (acct.type == 1 && s.userByOp(acct) == null) {
					JSONObject j = new JSONObject();
					j.put("nickname", acct.name);
					j.put("weibo_name", acct.name);
					j.put("openid", Long.parseLong(acct.uid));
					invite.add(j);
				}
			}
		}
		JSONObject o = new JSONObject();
		o.put("sinaFriendUsers", friends);
		o.put("sinaUsers", others);
		o.put("inviteSinaUsers", invite);
		return o;
	}

	private JSONObject usernearby(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		u.located = true;
		u.latitude = r.d("latitude");
		u.longitude = r.d("longitude");
		List<Object[]> near = new ArrayList<Object[]>();
		for (Store.User o : s.users.values()) {
			if (o.id != u.id && o.located) {
				double d = distance(u.latitude, u.longitude, o.latitude, o.longitude);
				if (d <= NEARBY_METERS) {
					near.add(new Object[] { d, o });
				}
			}
		}
		near.sort((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
		JSONArray list = new JSONArray();
		for (Object[] n : near.subList(0, Math.min(NEARBY_MAX, near.size()))) {
			Store.User o = (Store.User) n[1];
			JSONObject j = v.user(o);
			j.put("distance", (int) Math.round((Double) n[0]));
			j.put("latitude", o.latitude);
			j.put("longitude", o.longitude);
			list.add(j);
		}
		JSONObject o = new JSONObject();
		o.put("user_list", list);
		return o;
	}

	/** 两点间的球面距离（米） */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** 可以推荐给好友 friend_id 的：自己的好友里还不是它好友的 */
	private JSONObject getrecommendfriend(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.User f = s.user(r.l("friend_id"));
		if (!u.friends.contains(f.id)) {
			throw fail("只能给好友推荐好友");
		}
		List<Long> ids = new ArrayList<Long>();
		for (long id : u.friends) {
			if (id != f.id && !f.friends.contains(id)) {
				ids.add(id);
			}
		}
		JSONObject o = new JSONObject();
		o.put("user_list", v.users(ids));
		return o;
	}

	private JSONObject recommendfriend(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.User f = s.user(r.l("friend_id"));
		for (long id : r.ids("friendIds")) {
			if (u.friends.contains(id) && id != f.id && !f.friends.contains(id)) {
				Store.Message m = s.message(f.id, 9, u.id);
				m.recmdUserId = id;
				m.content = "向你推荐了好友 " + s.users.get(id).nickname;
				s.push(m, 9);
			}
		}
		return ok("推荐成功");
	}

	/** 注册后推荐：同城、宝宝同年或绑了同一开放平台的人；sys_user 是服务自己的帐号（应用不列出，默认加上） */
	private JSONObject recmduserfriend(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		List<Long> recmd = new ArrayList<Long>();
		List<Long> sys = new ArrayList<Long>();
		for (Store.User o : s.users.values()) {
			if (o.id == u.id || u.friends.contains(o.id) || s.requested(u.id, o.id)) {
				continue;
			}
			boolean sameOp = false;
			for (int op : o.ops.keySet()) {
				sameOp |= u.ops.containsKey(op);
			}
			if (o.official) {
				sys.add(o.id);
			} else if (sameOp || u.cityId > 0 && o.cityId == u.cityId || sameYear(u, o)) {
				recmd.add(o.id);
			}
		}
		JSONObject o = new JSONObject();
		o.put("recmd_user", strangers(v.users(recmd)));
		o.put("sys_user", strangers(v.users(sys)));
		return o;
	}

	/** 推荐的陌生人：邮箱、手机号只给 sigid，应用拿它和通讯录比对出联系人的名字 */
	private JSONArray strangers(JSONArray users) {
		for (Object o : users) {
			JSONObject j = (JSONObject) o;
			String[] sigids = sigids(s.users.get(j.getLongValue("user_id")));
			j.remove("email");
			j.remove("mobile");
			Views.put(j, "email", sigids[0]);
			Views.put(j, "mobile", sigids[1]);
		}
		return users;
	}

	static boolean sameYear(Store.User a, Store.User b) {
		return a.bbBirthday > 0 && b.bbBirthday > 0 && Groups.year(a.bbBirthday).equals(Groups.year(b.bbBirthday));
	}

	private JSONObject addrecmdfriend(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		List<Long> ids = r.ids("recmd_user");
		ids.addAll(r.ids("sys_user"));
		for (long id : ids) {
			Store.User t = s.users.get(id);
			if (t != null && t.id != u.id && !u.friends.contains(t.id)) {
				add(u, t);
			}
		}
		return ok("好友请求已发送");
	}

	/** 邀请（短信、邮件由手机发出，这里记下）；微博邀请要先绑定新浪微博 */
	private JSONObject invitefriend(Backend.Req r) {
		String way = r.need("m", "邀请方式");
		if (!way.equals("sms") && !way.equals("email") && !way.equals("weibo")) {
			throw fail("不支持这种邀请方式");
		}
		Store.User u = s.users.get(r.l("user_id"));
		JSONObject o = new JSONObject();
		if (way.equals("weibo") && (u == null || !u.ops.containsKey(1))) {
			o.put("result", "请先绑定新浪微博");
			return o;
		}
		JSONObject log = new JSONObject();
		log.put("user_id", r.l("user_id"));
		log.put("m", way);
		log.put("account", r.s("account"));
		log.put("real_name", r.s("real_name"));
		log.put("openid", r.s("openid"));
		log.put("time", s.now());
		s.invitations.add(log);
		o.put("result", "邀请已发送");
		return o;
	}

	/** 提醒好友写字（7）或拍照（8）；对方关了这种提醒时不发 */
	private JSONObject sayhitofriend(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		Store.User t = s.user(r.l("target_user_id"));
		if (!u.friends.contains(t.id)) {
			throw fail("只能提醒好友");
		}
		int type = r.i("send_msg_type") == 8 ? 8 : 7;
		JSONObject o = new JSONObject();
		boolean on = false;
		for (int n : t.notify) {
			on |= n == type;
		}
		if (!on) {
			o.put("error_msg", "TA关闭了这种提醒");
			return o;
		}
		Store.Message m = s.message(t.id, type, u.id);
		m.content = r.s("send_msg") != null ? r.s("send_msg") : type == 8 ? "拍张宝宝的照片吧" : "写写宝宝的近况吧";
		s.push(m, type);
		o.put("error_msg", "已经提醒" + t.nickname + "了");
		return o;
	}
}
