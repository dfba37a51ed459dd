/*
 * Stand-in for the app's backend server (for tests and the start command): the Sina Weibo and
 * QQ sign-in the app's com.im20.open.Weibo/QZone reach through the system property wuli.open
 * (wuli.open + "/weibo" stands for https://api.weibo.com, wuli.open + "/qq" for
 * https://graph.qq.com). It serves, under /open/:
 *   .../oauth2/authorize (Weibo) and .../oauth2.0/authorize (QQ): a plain sign-in page; its form
 *     or its "authorize" link (with name=<account name>&action=authorize) answers with a redirect
 *     to redirect_uri#access_token=...&expires_in=...&uid=... (Weibo) or &openid=... (QQ), its
 *     "cancel" link with a redirect to redirect_uri?error=access_denied&error_code=21330&...;
 *   .../2/account/get_uid.json?access_token= (Weibo): {"uid":"..."};
 *   .../oauth2.0/me?access_token= (QQ): callback( {"client_id":"...","openid":"..."} );
 * The same account name always gives the same account; the app's backend (regist, login,
 * opsync) knows the accounts by their tokens.
 */
package backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 新浪微博、QQ空间的授权页和查询接口
 */
class OpenAuth {
	static final long EXPIRES_IN = 90L * 24 * 3600;

	private final Store s;

	OpenAuth(Store s) {
		this.s = s;
	}

	void handle(HttpExchange ex, Backend.Req r) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/oauth2/authorize")) {
			authorize(ex, r, 1);
		} else if (path.endsWith("/oauth2.0/authorize")) {
			authorize(ex, r, 2);
		} else if (path.endsWith("/2/account/get_uid.json")) {
			Store.OpAccount acct = s.opTokens.get(r.s("access_token"));
			JSONObject o = new JSONObject();
			if (acct == null || acct.type != 1) {
				o.put("error", "invalid_access_token");
				o.put("error_code", 21332);
				Backend.send(ex, 401, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			o.put("uid", acct.uid);
			Backend.send(ex, 200, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/oauth2.0/me")) {
			Store.OpAccount acct = s.opTokens.get(r.s("access_token"));
			JSONObject o = new JSONObject();
			if (acct == null || acct.type != 2) {
				o.put("error", 100016);
				o.put("error_description", "access token check failed");
			} else {
				Views.put(o, "client_id", r.s("client_id"));
				o.put("openid", acct.uid);
			}
			Backend.send(ex, 200, "text/html;charset=UTF-8",
					("callback( " + o.toJSONString() + " );\n").getBytes(StandardCharsets.UTF_8));
		} else {
			Backend.send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** 同一平台同一名字就是同一个帐号 */
	private Store.OpAccount account(int type, String name) {
		String key = type + ":" + name;
		Store.OpAccount acct = s.opAccounts.get(key);
		if (acct == null) {
			acct = new Store.OpAccount();
			acct.type = type;
			acct.name = name;
			String md5 = Friends.md5(key);
			// 微博 uid 是数字，QQ 的 openid 是 32 位十六进制
			acct.uid = type == 1 ? String.valueOf(1000000000L + Long.parseLong(md5.substring(0, 12), 16) % 9000000000L)
					: md5.toUpperCase();
			s.opAccounts.put(key, acct);
		}
		return acct;
	}

	/** platform 1 新浪微博，2 QQ空间 */
	private void authorize(HttpExchange ex, Backend.Req r, int platform) throws IOException {
		String redirect = r.s("redirect_uri");
		if (redirect == null) {
			Backend.send(ex, 400, "text/plain;charset=UTF-8", "缺少 redirect_uri".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String action = r.s("action");
		if ("authorize".equals(action)) {
			String name = r.s("name") != null && r.s("name").trim().length() > 0 ? r.s("name").trim() : defaultName(platform);
			Store.OpAccount acct = account(platform, name);
			String token = UUID.randomUUID().toString().replace("-", "");
			s.opTokens.put(token, acct);
			redirect(ex, redirect + "#access_token=" + token + "&expires_in=" + EXPIRES_IN
					+ (platform == 1 ? "&remind_in=" + EXPIRES_IN + "&uid=" : "&openid=") + acct.uid);
		} else if ("cancel".equals(action)) {
			redirect(ex, redirect + (redirect.contains("?") ? "&" : "?") + "error=access_denied&error_code=21330"
					+ "&error_description=" + enc("用户取消了授权"));
		} else {
			page(ex, r, platform);
		}
	}

	private static String defaultName(int platform) {
		return platform == 1 ? "微博用户" : "QQ用户";
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		Backend.send(ex, 302, "text/plain", new byte[0]);
	}

	private static void page(HttpExchange ex, Backend.Req r, int platform) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] keep = { "client_id", "redirect_uri", "response_type", "display", "scope" };
		StringBuilder hidden = new StringBuilder(), query = new StringBuilder();
		for (String key : keep) {
			String value = r.s(key);
			if (value != null) {
				hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(html(value))
						.append("\">");
				query.append(key).append('=').append(enc(value)).append('&');
			}
		}
		String title = platform == 1 ? "新浪微博授权" : "QQ登录授权";
		String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
				+ "<h3>" + title + "</h3>"
				+ "<form id=\"form\" method=\"get\" action=\"" + html(path) + "\">" + hidden
				+ "<input type=\"hidden\" name=\"action\" value=\"authorize\">"
				+ "帐号：<input type=\"text\" name=\"name\" value=\"" + defaultName(platform) + "\">"
				+ "<input type=\"submit\" value=\"授权\"></form>"
				+ "<p><a id=\"authorize\" href=\"" + html(path + "?" + query + "action=authorize&name="
						+ enc(defaultName(platform))) + "\">授权</a> "
				+ "<a id=\"cancel\" href=\"" + html(path + "?" + query + "action=cancel") + "\">取消</a></p>"
				+ "</body></html>";
		Backend.send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
