/*
 * Returns the request-signing key, read as the "key" entry of the configs that Config loads for
 * the running application.
 */
package com.dorsarix.util;

import com.dorsarix.WuliApplication;

/**
 * 请求签名的密钥：取自 res/xml/config.xml 的 key
 */
public class EncryptUtil {

	public static String getEncyptKeyImp() {
		return Config.getConfigs(WuliApplication.getInstance()).get("key");
	}
}
