/*
 * Tests login through WuliNetwork and the login request built by HttpMsgFactoryImpl. A registered
 * user logs in with the registration password and gets back their own id and nickname, while a
 * wrong password gives a non-zero code and a message. The built request is checked for its method,
 * URL, parameter order, encoding and signature.
 */
package com.dorsarix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.User;
import com.dorsarix.http.HttpMsg;
import com.dorsarix.util.EncryptUtil;
import com.dorsarix.util.MD5;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * 请求经 WuliNetwork 发到后台替身：注册后能用同样的账号密码登录，错误的密码得到服务器的提示；登录请求的编码与签名
 */
public class WuliNetworkTest extends WuliTestCase {

	@Test
	public void registeredAccountLogsInAndAWrongPasswordGetsTheServersMessage() {
		User user = newUser("小明妈妈");
		NetworkResult nr = WuliNetwork.getInstance().login(1, user.getEmail(), "secret", null, null);
		assertEquals("0", nr.getCode());
		assertEquals(user.getId(), ((User) nr.getData()).getId());
		assertEquals("小明妈妈", ((User) nr.getData()).getNickname());

		nr = WuliNetwork.getInstance().login(1, user.getEmail(), "wrong", null, null);
		assertNotEquals("0", nr.getCode());
		assertTrue(nr.getMessage().length() > 0);
	}

	/** 登录的密码放在 POST 的正文里，不进地址 */
	@Test
	public void loginCarriesSortedEncodedParamsAndTheirSignatureInItsBody() throws Exception {
		HttpMsg msg = new HttpMsgFactoryImpl().login(1, "a b@x.com", "pw", null, null);
		assertEquals("POST", msg.getRequestMethod());
		assertEquals(server.base() + "login", msg.getUrl());
		String body = new String(msg.getData(), "UTF-8");
		// Parameters come in key order with sig last; the space is encoded as '+' and '@' as %40.
		Matcher m = Pattern.compile("^loginname=a\\+b%40x\\.com&logintype=1&password=pw&timestamp=(\\d+)&sig=(\\w+)$")
				.matcher(body);
		assertTrue(body, m.find());
		// The signature input joins each key and its raw, unencoded value with no separators, in
		// the same order, and ends with the key from EncryptUtil.
		String base = "loginnamea b@x.comlogintype1passwordpwtimestamp" + m.group(1) + EncryptUtil.getEncyptKeyImp();
		// The signature is the 16 characters at indexes 9 through 24 of the MD5 string.
		assertEquals(MD5.Md5(base).substring(9, 25), m.group(2));
	}
}
