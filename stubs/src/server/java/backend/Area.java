/*
 * Stand-in for the app's backend server (for tests and the start command): the base of the
 * endpoint classes (Accounts, Records, Friends, Messages, Events, Groups), with the store, the
 * JSON views and the envelope replies every area uses.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 后台替身的一组接口
 */
abstract class Area {
	final Store s;
	final Views v;

	Area(Store s, Views v) {
		this.s = s;
		this.v = v;
	}

	/** 把本组接口登记到 路径 → 处理 的表里 */
	abstract void routes(Map<String, Backend.Api> m);

	/** 只有结果码的应答：{"error_code":"0","error_msg":msg} */
	static JSONObject ok(String msg) {
		JSONObject o = new JSONObject();
		o.put("error_code", "0");
		o.put("error_msg", msg);
		return o;
	}

	/** 带积分变化的应答，客户端弹出积分 */
	static JSONObject ok(String msg, String creditChange) {
		JSONObject o = ok(msg);
		o.put("credit_change", creditChange);
		return o;
	}

	static Store.Fail fail(String msg) {
		return new Store.Fail("100002", msg);
	}

	/** 分页：列表和 isFinal */
	static JSONObject page(String key, JSONArray list, boolean last) {
		JSONObject o = new JSONObject();
		o.put(key, list);
		o.put("isFinal", last ? 1 : 0);
		return o;
	}
}
