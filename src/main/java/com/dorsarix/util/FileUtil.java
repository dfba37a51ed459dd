/*
 * Reads a whole file into a byte array sized from the file channel, and returns null when opening
 * or reading fails.
 */
package com.dorsarix.util;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 读出整个文件
	 * 
	 * @return 文件内容；读不出时为 null
	 */
	public static byte[] readBufferFromFile(String path) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] buffer = new byte[(int) in.getChannel().size()];
			int read = 0;
			// A single read may return fewer bytes than asked, so it loops until the buffer is
			// full or the stream ends.
			while (read < buffer.length) {
				int n = in.read(buffer, read, buffer.length - read);
				if (n == -1) {
					break;
				}
				read += n;
			}
			return buffer;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
