/*
 * Delegates to PinYinTool.getPingYin and returns the same result.
 */
package com.dorsarix.util;

/**
 * 拼音工具：字符串的拼音，由 PinYinTool 转换
 */
public class PingYinUtil {

	public static String getPingYin(String str) {
		return PinYinTool.getPingYin(str);
	}
}
