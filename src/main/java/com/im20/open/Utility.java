/*
 * HTTP helpers for the open platforms: encodeUrl writes Parameters as a query string, decodeUrl
 * reads one back into a mutable map, and openUrl makes a blocking request and returns the body.
 * platformUrl is the one place the platform hosts can be moved: with the system property
 * wuli.open set (e.g. http://127.0.0.1:8080/open), https://api.weibo.com becomes wuli.open +
 * "/weibo" and https://graph.qq.com becomes wuli.open + "/qq", with the path kept.
 */
package com.im20.open;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 开放平台的 Http 工具
 *
 */
public final class Utility {
	/**
	 * 开放平台的真实主机，以及设了 wuli.open 时替代它的路径
	 */
	private static final String[][] HOSTS = {
			{"https://api.weibo.com", "/weibo"},
			{"https://graph.qq.com", "/qq"}};

	private Utility() {
	}

	/**
	 * 开放平台地址：设了系统属性 wuli.open 时把主机换掉，路径不变
	 */
	public static String platformUrl(String url) {
		String open = System.getProperty("wuli.open");
		if (open != null) {
			for (String[] host : HOSTS) {
				if (url.startsWith(host[0])) {
					return open + host[1] + url.substring(host[0].length());
				}
			}
		}
		return url;
	}

	/**
	 * 参数按加入的顺序编成 a=1&b=2
	 */
	public static String encodeUrl(Parameters params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < params.size(); i++) {
				String key = params.getKey(i);
				if (i > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(params.getValue(key), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * 把 a=1&b=2 解成可修改的表；null 得到空表
	 */
	public static Map<String, String> decodeUrl(String s) {
		Map<String, String> values = new HashMap<String, String>();
		if (s == null) {
			return values;
		}
		try {
			for (String pair : s.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				if (eq < 0) {
					values.put(URLDecoder.decode(pair, "UTF-8"), "");
				} else {
					values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	/**
	 * 发出请求并返回响应正文：GET 时参数放在地址后，其他方法放在表单正文里。
	 * 令牌都已放在 params 里（调用方传 null），这里不再使用
	 */
	public static String openUrl(Context context, String url, String method, Parameters params, String token)
			throws IOException {
		String query = encodeUrl(params);
		boolean get = "GET".equals(method);
		if (get && query.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
