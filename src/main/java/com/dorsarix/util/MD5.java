/*
 * Hashes a string's UTF-8 bytes with MessageDigest and writes each of the 16 digest bytes as two
 * lowercase hex digits.
 */
package com.dorsarix.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要：字符串（UTF-8）的 MD5，32 位小写十六进制
 */
public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String Md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			char[] hex = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// High nibble first; the mask drops the sign bits that shifting a negative byte
				// carries, so byte 0xA5 gives 'a' then '5'.
				hex[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				hex[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(hex);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
