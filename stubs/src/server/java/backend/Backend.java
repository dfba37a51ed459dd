/*
 * Stand-in for the app's backend server (for tests and the start command), which can't be had.
 * A small in-memory HTTP server on a free port of 127.0.0.1 (JDK com.sun.net.httpserver): it
 * answers /app/api/<path> the way the app's HttpMsgFactoryImpl asks (query string for GETs, form
 * or multipart bodies for POSTs, any sig accepted) with one JSON object per reply, serves the
 * uploaded pictures and voice at /files/<id>, a user's credit page at /credit/<user id>, and the
 * Weibo/QQ sign-in pages and look-ups under /open/. startForApp() also points the app at it
 * through the system properties wuli.server and wuli.open.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 应用后台服务器的替身：Backend server = Backend.startForApp(); ... server.stop();
 */
public class Backend {
	/** 默认的种子数据（测试资源） */
	public static final String SEED = "/backend/seed.json";

	interface Api {
		JSONObject handle(Req r);
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final String mHost;
	final Store store;
	private final Map<String, Api> mApis = new HashMap<String, Api>();
	private final OpenAuth mOpen;

	/** 在空闲端口上启动，种子数据为 SEED */
	public static Backend start() {
		return start(SEED);
	}

	/** 在空闲端口上启动，种子数据取自类路径上的 seed 资源 */
	public static Backend start(String seed) {
		return new Backend(0, seed);
	}

	/**
	 * 启动并让应用找到它：设系统属性 wuli.server（接口根地址）和 wuli.open（开放平台地址）。
	 * 应用只在第一次建请求时读 wuli.server，所以已设过本机地址时沿用那个端口（上一个替身须已 stop）。
	 */
	public static Backend startForApp() {
		return startForApp(SEED);
	}

	public static Backend startForApp(String seed) {
		int port = 0;
		String old = System.getProperty("wuli.server");
		if (old != null && old.startsWith("http://127.0.0.1:")) {
			port = URI.create(old).getPort();
		}
		Backend b = new Backend(port, seed);
		System.setProperty("wuli.server", b.base());
		System.setProperty("wuli.open", b.mHost + "/open");
		return b;
	}

	private Backend(int port, String seed) {
		JSONObject seedJson;
		try (InputStream in = Backend.class.getResourceAsStream(seed)) {
			seedJson = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("读不到种子数据 " + seed, e);
		}
		try {
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("后台替身无法在端口 " + port + " 启动", e);
		}
		mHost = "http://127.0.0.1:" + mServer.getAddress().getPort();

		store = new Store(mHost, seedJson);
		// 种子里的图片（活动、里程碑图标、知识配图、默认头像）是纯色小图，先存成文件
		Map<String, String> images = new HashMap<String, String>();
		JSONObject imageSeed = seedJson.getJSONObject("images");
		for (String name : imageSeed.keySet()) {
			JSONArray spec = imageSeed.getJSONArray(name);
			images.put(name, store.putFile(png(spec.getString(0), spec.getIntValue(1), spec.getIntValue(2))));
		}
		store.seed(seedJson, images);
		setUpdate(store.update.getString("version"), store.update.getString("min_version"));

		Views v = new Views(store);
		new Accounts(store, v).routes(mApis);
		new Records(store, v).routes(mApis);
		new Friends(store, v).routes(mApis);
		new Messages(store, v).routes(mApis);
		new Events(store, v).routes(mApis);
		new Groups(store, v).routes(mApis);
		mOpen = new OpenAuth(store);

		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** 接口根地址，如 http://127.0.0.1:PORT/app/api/ */
	public String base() {
		return mHost + "/app/api/";
	}

	/**
	 * 改变 update 的应答：最新版本为 version，低于 minVersion 的必须升级（客户端版本由请求头 version 给出）
	 */
	public void setUpdate(String version, String minVersion) {
		synchronized (store) {
			byte[] apk = apk(version);
			store.update.put("version", version);
			store.update.put("min_version", minVersion);
			store.update.put("url", store.putFile(apk));
			store.update.put("size", apk.length);
		}
	}

	/** 服务器替这个用户分享出去的记录 id（optype 1 新浪微博，2 QQ空间），先分享的在前 */
	public java.util.List<Long> shared(long userId, int optype) {
		java.util.List<Long> ids = new java.util.ArrayList<Long>();
		synchronized (store) {
			for (JSONObject log : store.shares) {
				if (log.getLongValue("user_id") == userId && log.getIntValue("optype") == optype
						&& log.containsKey("record_id")) {
					ids.add(log.getLong("record_id"));
				}
			}
		}
		return ids;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Req req = new Req(ex);
			if (path.startsWith("/app/api/")) {
				Api api = mApis.get(path.substring("/app/api/".length()));
				if (api == null) {
					send(ex, 404, "text/plain", "no such api".getBytes(StandardCharsets.UTF_8));
					return;
				}
				JSONObject reply;
				synchronized (store) {
					store.settle();
					try {
						reply = api.handle(req);
					} catch (Store.Fail f) {
						reply = new JSONObject();
						reply.put("error_code", f.code);
						reply.put("error_msg", f.getMessage());
					}
				}
				send(ex, 200, "application/json;charset=UTF-8", JSON.toJSONString(reply,
						SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/files/")) {
				byte[] data;
				String type;
				synchronized (store) {
					String id = path.substring("/files/".length());
					data = store.files.get(id);
					type = store.fileTypes.get(id);
				}
				if (data == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, type, data);
				}
			} else if (path.startsWith("/credit/")) {
				String html;
				synchronized (store) {
					html = creditPage(store.users.get(Req.number(path.substring("/credit/".length()))));
				}
				send(ex, html == null ? 404 : 200, "text/html;charset=UTF-8",
						(html == null ? "" : html).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/open/")) {
				synchronized (store) {
					mOpen.handle(ex, req);
				}
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** 每个应答后断开连接：替身重启后客户端不会用到旧的连接 */
	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** 积分页：usercredit 的 url 指向这里 */
	private static String creditPage(Store.User u) {
		if (u == null) {
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>我的积分</title></head><body>");
		sb.append("<h3>").append(OpenAuth.html(u.nickname)).append(" 的积分：").append(u.credit).append("</h3><table>");
		for (JSONObject log : u.creditLog) {
			sb.append("<tr><td>").append(f.format(new Date(log.getLongValue("time")))).append("</td><td>")
					.append(OpenAuth.html(log.getString("content"))).append("</td><td>")
					.append(log.getString("credit_change")).append("</td></tr>");
		}
		return sb.append("</table></body></html>").toString();
	}

	private static byte[] png(String color, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(color).getRGB();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** 升级包：只是个小小的 zip 文件 */
	private static byte[] apk(String version) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("assets/version.txt"));
			zip.write(version.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** 图片的 "宽*高"；认不出时 ""（客户端当 640*640） */
	static String imageSize(byte[] data) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (readers.hasNext()) {
				ImageReader reader = readers.next();
				reader.setInput(in);
				return reader.getWidth(0) + "*" + reader.getHeight(0);
			}
		} catch (IOException e) {
			// 不是图片
		}
		return "";
	}

	/**
	 * 一个请求：GET 的查询串、POST 的表单或 multipart 正文都解到 params，上传的文件在 files
	 */
	static class Req {
		final HttpExchange ex;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (body.length > 0) {
				if (body.length > 2 && body[0] == '-' && body[1] == '-') {
					multipart(body);
				} else {
					form(new String(body, StandardCharsets.UTF_8));
				}
			}
		}

		private void form(String s) {
			if (s == null) {
				return;
			}
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}

		/** 正文第一行就是分隔线 --BOUNDARY */
		private void multipart(byte[] body) {
			int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			byte[] delimiter = ("\r\n" + new String(body, 0, eol, StandardCharsets.ISO_8859_1))
					.getBytes(StandardCharsets.ISO_8859_1);
			int pos = eol + 2;
			while (pos < body.length) {
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
				int end = indexOf(body, delimiter, headEnd);
				if (headEnd < 0 || end < 0) {
					break;
				}
				String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
				String name = attribute(head, "name");
				byte[] data = new byte[end - headEnd - 4];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				if (name != null) {
					if (attribute(head, "filename") != null) {
						files.put(name, data);
					} else {
						params.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
				pos = end + delimiter.length;
				if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
					break;
				}
				pos += 2;
			}
		}

		private static String attribute(String head, String key) {
			int i = head.indexOf(key + "=\"");
			if (i < 0) {
				return null;
			}
			int from = i + key.length() + 2;
			return head.substring(from, head.indexOf('"', from));
		}

		private static int indexOf(byte[] data, byte[] what, int from) {
			if (from < 0) {
				return -1;
			}
			for (int i = from; i <= data.length - what.length; i++) {
				int j = 0;
				while (j < what.length && data[i + j] == what[j]) {
					j++;
				}
				if (j == what.length) {
					return i;
				}
			}
			return -1;
		}

		/** 参数值；没有或为 "null"（客户端把 null 写成了字面的 null）时为 null */
		String s(String key) {
			String v = params.get(key);
			return v == null || v.equals("null") ? null : v;
		}

		/** 必填的文字参数 */
		String need(String key, String what) {
			String v = s(key);
			if (v == null || v.trim().length() == 0) {
				throw new Store.Fail("100002", "请填写" + what);
			}
			return v.trim();
		}

		long l(String key) {
			return number(params.get(key));
		}

		int i(String key) {
			return (int) l(key);
		}

		double d(String key) {
			try {
				return Double.parseDouble(params.get(key));
			} catch (RuntimeException e) {
				return 0;
			}
		}

		/** "1,2,3" 这样的 id 列表 */
		java.util.List<Long> ids(String key) {
			java.util.List<Long> ids = new java.util.ArrayList<Long>();
			String v = s(key);
			if (v != null) {
				for (String part : v.split(",")) {
					long id = number(part.trim());
					if (id != 0 && !ids.contains(id)) {
						ids.add(id);
					}
				}
			}
			return ids;
		}

		byte[] file(String key) {
			byte[] data = files.get(key);
			return data != null && data.length > 0 ? data : null;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		static long number(String v) {
			try {
				return Long.parseLong(v.trim());
			} catch (RuntimeException e) {
				return 0;
			}
		}
	}
}
