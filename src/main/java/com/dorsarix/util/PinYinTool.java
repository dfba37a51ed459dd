/*
 * Converts Chinese characters to toneless lowercase pinyin with an ICU Transliterator built once
 * on first use. getPingYin applies the per-character conversion across a string and keeps any
 * character that has no pinyin.
 */
package com.dorsarix.util;

import android.icu.text.Transliterator;

/**
 * 拼音工具：汉字转拼音（小写、不带声调），用于按姓名排序和检索
 */
public class PinYinTool {

	/**
	 * Created lazily inside the synchronized getPingyinStr, so all access to it is serialized.
	 */
	private static Transliterator sTransliterator;

	/**
	 * 一个汉字的拼音
	 * 
	 * @return 拼音，如 '张' 得 "zhang"；不是汉字时为空串
	 */
	public static synchronized String getPingyinStr(char c) {
		if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
			return "";
		}
		if (sTransliterator == null) {
			// Han-Latin gives pinyin with tone marks, Latin-ASCII strips the marks and Lower
			// lowercases the result.
			sTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		String pinyin = sTransliterator.transliterate(String.valueOf(c)).trim();
		// When ICU has no reading the character comes back unchanged, and that case is reported as
		// an empty string too.
		return pinyin.equals(String.valueOf(c)) ? "" : pinyin;
	}

	/**
	 * 字符串的拼音：汉字换成拼音，其他字符照旧，如 "北京2" 得 "beijing2"
	 */
	public static String getPingYin(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String pinyin = getPingyinStr(c);
			if (pinyin.length() > 0) {
				sb.append(pinyin);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
