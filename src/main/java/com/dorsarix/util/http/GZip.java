/*
 * Decompresses a byte array with GZIPInputStream only when it starts with the GZIP magic bytes
 * 0x1f 0x8b. Any other data, including null or arrays shorter than two bytes, passes through
 * unchanged.
 */
package com.dorsarix.util.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * GZIP 解压：应答体以 GZIP 头开始时解压，否则原样返回
 */
public class GZip {

	/**
	 * @return 解压后的数据；数据不是 GZIP 时为原数据，解压出错时为 null
	 */
	public byte[] unGZip(byte[] data) {
		// Bytes are masked with 0xff because Java bytes are signed, and 0x8b would otherwise
		// compare as a negative number.
		if (data == null || data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
			return data;
		}
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Null here means the data began like GZIP but could not be inflated, unlike the
			// pass-through case, which returns the input.
			return null;
		}
	}
}
