/*
 * Stream helpers: read drains a stream into one array and closes it, and write sends a whole array
 * and returns false instead of throwing.
 */
package com.dorsarix.util.http;

import java.io.InputStream;
import java.io.OutputStream;

public class IOTools {
	public static byte[] read(InputStream inStream) {
		byte[] bs = null;
		try {
			bs = new byte[0];
			byte[] data = new byte[128];
			while (true) {
				int nRead = inStream.read(data);
				if (nRead == -1) {
					break;
				}
				// Each chunk grows the result by exactly nRead bytes; an empty stream yields a
				// zero-length array and any exception yields null.
				byte[] temp = new byte[bs.length + nRead];
				System.arraycopy(bs, 0, temp, 0, bs.length);
				System.arraycopy(data, 0, temp, bs.length, nRead);
				bs = temp;
			}
			inStream.close();
		} catch (Exception e) {
			bs = null;
		}
		return bs;
	}

	public static boolean write(OutputStream outStream, byte[] bSend) {
		boolean success = false;
		if (outStream != null) {
			try {
				outStream.write(bSend);
				success = true;
			} catch (Exception e) {
			}
		}
		return success;
	}
}
