/*
 * Stand-in for the app's backend server (for tests and the start command): accounts and profile.
 * regist (multipart with e-mail/mobile, or form with an open-platform token), login, forgetpwd,
 * updateuser (profile, baby, city, notify switches, portrait/cover pictures), user, opsync
 * (bind/unbind Weibo/QZone), usercredit, feedback, active, startup, areas and update (answered
 * from the seed by the app's "version" header).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 帐号与资料接口
 */
class Accounts extends Area {
	static final int CREDIT_REGISTER = 10;
	static final int CREDIT_BABY = 10;
	static final int CREDIT_CITY = 5;

	Accounts(Store s, Views v) {
		super(s, v);
	}

	@Override
	void routes(Map<String, Backend.Api> m) {
		m.put("regist", this::regist);
		m.put("login", this::login);
		m.put("forgetpwd", this::forgetpwd);
		m.put("updateuser", this::updateuser);
		m.put("user", this::user);
		m.put("opsync", this::opsync);
		m.put("usercredit", this::usercredit);
		m.put("feedback", this::feedback);
		m.put("active", r -> {
			if (r.s("imei") != null) {
				s.imeis.putIfAbsent(r.s("imei"), 0L);
			}
			return ok("");
		});
		m.put("startup", r -> ok(""));
		m.put("areas", r -> {
			JSONObject o = new JSONObject();
			o.put("area_list", s.areas);
			return o;
		});
		m.put("update", this::update);
	}

	/** 开放平台授权得到的帐号；opType 1 新浪微博，2 QQ空间 */
	private Store.OpAccount op(int opType, String token) {
		Store.OpAccount acct = token == null ? null : s.opTokens.get(token);
		if (acct == null || acct.type != opType) {
			throw new Store.Fail("040201", "授权已失效，请重新授权");
		}
		return acct;
	}

	private JSONObject regist(Backend.Req r) {
		String email = r.s("email"), mobile = r.s("mobile");
		int type = r.i("logintype");
		if (type == 0) {
			type = email != null ? 1 : 2;
		}
		Store.OpAccount acct = null;
		String nickname = r.s("nickname");
		if (type == 3 || type == 4) {
			acct = op(type - 2, r.s("optoken"));
			if (s.userByOp(acct) != null) {
				throw new Store.Fail("040101", "这个帐号已经注册过了，请直接登录");
			}
			if (nickname == null || nickname.equals(acct.uid)) {
				nickname = acct.name;
			}
		} else {
			if (type == 1 && email == null) {
				email = r.s("loginname");
			}
			if (type == 2 && mobile == null) {
				mobile = r.s("loginname");
			}
			r.need("password", "密码");
		}
		checkEmail(email, null);
		checkMobile(mobile, null);
		if (type == 1 && email == null || type == 2 && mobile == null) {
			throw fail("请填写邮箱或手机号");
		}
		if (nickname == null || nickname.trim().length() == 0) {
			throw fail("请填写昵称");
		}

		Store.User u = new Store.User();
		u.id = s.id();
		u.created = s.now();
		u.loginType = type;
		u.email = email;
		u.mobile = mobile;
		u.loginName = type == 1 ? email : type == 2 ? mobile : acct.uid;
		u.password = r.s("password");
		u.nickname = nickname.trim();
		String sigid = r.s("sigid");
		if (sigid != null && sigid.startsWith("E")) {
			u.emailSigid = sigid;
		} else if (sigid != null && sigid.startsWith("P")) {
			u.mobileSigid = sigid;
		}
		if (r.params.containsKey("user_state")) {
			u.userState = r.i("user_state");
		}
		u.bbBirthday = Math.max(0, r.l("bb_birthday"));
		u.bbName = r.s("bb_name");
		u.bbSexual = r.i("bb_sexual");
		u.babyCredited = u.bbBirthday > 0;
		u.profileImg = r.file("profile_img") != null ? s.putFile(r.file("profile_img")) : r.s("profile_img");
		if (r.file("page_img") != null) {
			u.pageImg = s.putFile(r.file("page_img"));
		}
		if (acct != null) {
			u.ops.put(acct.type, acct);
		}
		s.users.put(u.id, u);
		s.credit(u, CREDIT_REGISTER, "注册");

		Store.Record joined = new Store.Record();
		joined.id = s.id();
		joined.userId = u.id;
		joined.type = 4;
		joined.content = "加入了唔哩";
		joined.recordTime = joined.userTime = u.created;
		s.records.put(joined.id, joined);
		return v.user(u);
	}

	private void checkEmail(String email, Store.User self) {
		if (email == null || email.length() == 0) {
			return;
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Store.Fail("040101", "邮箱格式不对");
		}
		Store.User other = s.userByAccount(email);
		if (other != null && other != self) {
			throw new Store.Fail("040101", "这个邮箱已经注册过了");
		}
	}

	private void checkMobile(String mobile, Store.User self) {
		if (mobile == null || mobile.length() == 0) {
			return;
		}
		if (!mobile.matches("\\+?\\d{5,15}")) {
			throw new Store.Fail("040101", "手机号格式不对");
		}
		Store.User other = s.userByAccount(mobile);
		if (other != null && other != self) {
			throw new Store.Fail("040101", "这个手机号已经注册过了");
		}
	}

	private JSONObject login(Backend.Req r) {
		int type = r.i("logintype");
		Store.User u;
		if (type == 3 || type == 4) {
			u = s.userByOp(op(type - 2, r.s("optoken")));
		} else {
			u = s.userByAccount(r.need("loginname", "帐号"));
			if (u != null && (u.password == null || !u.password.equals(r.s("password")))) {
				throw new Store.Fail("040201", "帐号或密码不对");
			}
		}
		if (u == null) {
			throw new Store.Fail("090101", "这个帐号还没有注册");
		}
		return v.user(u);
	}

	private JSONObject forgetpwd(Backend.Req r) {
		String account = r.s("emailorphone");
		if (account == null) {
			throw fail("请填写正确的邮箱或手机号");
		}
		Store.User u = s.userByAccount(account);
		if (u == null) {
			throw new Store.Fail("090101", "这个帐号还没有注册");
		}
		JSONObject log = new JSONObject();
		log.put("user_id", u.id);
		log.put("account", account);
		log.put("time", s.now());
		s.passwordResets.add(log);
		JSONObject o = new JSONObject();
		o.put("result", 0);
		return o;
	}

	private JSONObject updateuser(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		if (r.params.containsKey("email")) {
			String email = r.params.get("email").trim();
			checkEmail(email, u);
			u.email = email.length() > 0 ? email : null;
			u.emailSigid = r.s("email_sigid");
		}
		if (r.params.containsKey("mobile")) {
			String mobile = r.params.get("mobile").trim();
			checkMobile(mobile, u);
			u.mobile = mobile.length() > 0 ? mobile : null;
			u.mobileSigid = r.s("mobile_sigid");
		}
		// 用邮箱或手机登录的，登录名跟着改过的邮箱或手机（登录按现在的邮箱、手机找人）
		if (u.loginType == 1 || u.loginType == 2) {
			u.loginName = u.loginType == 1 ? u.email : u.mobile;
		}
		if (r.params.containsKey("nickname")) {
			u.nickname = r.need("nickname", "昵称");
		}
		if (r.params.containsKey("user_state")) {
			u.userState = r.i("user_state");
		}
		if (r.l("bb_birthday") > 0) {
			u.bbBirthday = r.l("bb_birthday");
		}
		if (r.s("bb_name") != null) {
			u.bbName = r.s("bb_name");
		}
		if (r.params.containsKey("bb_sexual")) {
			u.bbSexual = r.i("bb_sexual");
		}
		if (r.i("area_id") > 0) {
			JSONObject[] city = s.city(r.i("area_id"));
			if (city == null) {
				throw fail("没有这个城市");
			}
			u.cityId = city[0].getIntValue("id");
			u.cityName = city[0].getString("name");
		}
		if (r.params.containsKey("notify")) {
			u.notify = r.ids("notify").stream().mapToInt(Long::intValue).toArray();
		}
		if (r.file("profile_img") != null) {
			u.profileImg = s.putFile(r.file("profile_img"));
		}
		if (r.file("page_img") != null) {
			u.pageImg = s.putFile(r.file("page_img"));
		}
		if (r.file("bb_page_img") != null) {
			u.bbPageImg = s.putFile(r.file("bb_page_img"));
		}

		int change = 0;
		if (!u.babyCredited && u.bbBirthday > 0) {
			u.babyCredited = true;
			s.credit(u, CREDIT_BABY, "完善宝宝资料");
			change += CREDIT_BABY;
		}
		if (!u.cityCredited && u.cityId > 0) {
			u.cityCredited = true;
			s.credit(u, CREDIT_CITY, "设置所在城市");
			change += CREDIT_CITY;
		}
		JSONObject o = v.user(u);
		if (change > 0) {
			o.put("credit_change", Store.sign(change));
		}
		return o;
	}

	private JSONObject user(Backend.Req r) {
		long viewer = r.l("user_id");
		Store.User target = s.user(r.l("target_user_id"));
		if (viewer > 0 && viewer != target.id && !s.friends(viewer, target.id)) {
			throw new Store.Fail("060302", "你们已经不是好友了");
		}
		return v.user(target);
	}

	private JSONObject opsync(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		int optype = r.i("optype");
		if (optype != 1 && optype != 2) {
			throw fail("不支持这个开放平台");
		}
		if (r.i("synctype") == 1) {
			if (u.loginType == optype + 2) {
				throw fail("这是你登录用的帐号，不能解除绑定");
			}
			u.ops.remove(optype);
		} else {
			Store.OpAccount acct = op(optype, r.s("optoken"));
			if (r.s("opuid") != null && !r.s("opuid").equals(acct.uid)) {
				throw new Store.Fail("040201", "授权信息不符，请重新授权");
			}
			Store.User other = s.userByOp(acct);
			if (other != null && other != u) {
				throw fail("这个帐号已经绑定了别的用户");
			}
			u.ops.put(optype, acct);
		}
		return v.user(u);
	}

	private JSONObject usercredit(Backend.Req r) {
		Store.User u = s.user(r.l("user_id"));
		JSONObject o = new JSONObject();
		o.put("credit", u.credit);
		o.put("url", s.host + "/credit/" + u.id);
		o.put("credit_list", new JSONArray(new java.util.ArrayList<Object>(u.creditLog)));
		return o;
	}

	private JSONObject feedback(Backend.Req r) {
		JSONObject log = new JSONObject();
		log.put("user_id", r.l("id"));
		log.put("content", r.need("content", "意见"));
		log.put("time", s.now());
		s.feedbacks.add(log);
		JSONObject o = new JSONObject();
		o.put("result", 0);
		return o;
	}

	/** 按客户端的 version 头与种子里的最新版、最低版比较：0 不用升级，1 可选，2 强制 */
	private JSONObject update(Backend.Req r) {
		JSONObject seed = s.update;
		String client = r.header("version");
		int state = 0;
		if (client != null) {
			state = compare(client, seed.getString("min_version")) < 0 ? 2
					: compare(client, seed.getString("version")) < 0 ? 1 : 0;
		}
		JSONObject o = new JSONObject();
		o.put("state", state);
		o.put("version", seed.getString("version"));
		o.put("size", seed.getIntValue("size"));
		o.put("url", seed.getString("url"));
		o.put("message", seed.getJSONArray("message"));
		return o;
	}

	/** 比较 1.0.2 这样的版本号 */
	static int compare(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Backend.Req.number(x[i]) : 0;
			long q = i < y.length ? Backend.Req.number(y[i]) : 0;
			if (p != q) {
				return Long.compare(p, q);
			}
		}
		return 0;
	}
}
