/*
 * HTTP client built on a bounded work queue. sendMsg wraps a request in a FutureTask and blocks
 * while the queue is full. start launches maxThread daemon workers that take tasks and run them
 * until interrupted. Each task calls send, which sets shared then per-request headers, writes any
 * body with a fixed length and reads the body only for 200 responses, then reports to the
 * message's processor. Queued tasks wait until start has been called.
 */
package com.dorsarix.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * HTTP 通信器：固定数目的工作线程从有限长的队列中取请求，加上通用请求头后用 HttpURLConnection 发出
 */
public class HttpCommunicator {

	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 30000;

	private int mMaxThread;
	private BlockingQueue<FutureTask<HttpMsg>> mQueue;
	private GeneralRequestHeaders mGeneralRequestHeaders;

	/**
	 * @param maxThread	工作线程数
	 * @param maxQueue	排队请求的上限，队列满时发送方等待
	 * @param headers	每个请求都加的通用请求头
	 */
	public HttpCommunicator(int maxThread, int maxQueue, GeneralRequestHeaders headers) {
		mMaxThread = maxThread;
		// maxQueue bounds only waiting tasks, not the ones workers have already taken.
		mQueue = new LinkedBlockingQueue<FutureTask<HttpMsg>>(maxQueue);
		mGeneralRequestHeaders = headers;
	}

	/**
	 * 启动工作线程
	 */
	public void start() {
		for (int i = 0; i < mMaxThread; i++) {
			Thread worker = new Thread("HttpCommunicator-" + i) {
				@Override
				public void run() {
					while (true) {
						try {
							// FutureTask.run stores a task's exception in its Future, so a failing
							// request does not end the worker; only interruption does.
							mQueue.take().run();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * 把请求排进队列（队列满时等待）；发完后通知请求的 processor。
	 * 
	 * @return 应答的 Future：网络失败时 get() 抛出以 IOException 为原因的 ExecutionException
	 */
	public Future<HttpMsg> sendMsg(final HttpMsg msg) throws InterruptedException {
		FutureTask<HttpMsg> task = new FutureTask<HttpMsg>(new Callable<HttpMsg>() {
			@Override
			public HttpMsg call() throws IOException {
				// response stays null when send throws, so the processor still runs and receives
				// null on failure.
				HttpMsg response = null;
				try {
					response = send(msg);
				} finally {
					if (msg.getProcessor() != null) {
						msg.getProcessor().handle(msg, response);
					}
				}
				return response;
			}
		});
		mQueue.put(task);
		return task;
	}

	/**
	 * 发出一个请求，返回带状态码的应答；应答体只在状态码为 200 时读出
	 */
	private HttpMsg send(HttpMsg msg) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(msg.getUrl()).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(msg.getRequestMethod());
			Hashtable<String, String> headers = mGeneralRequestHeaders.getGeneralRequestHeaders();
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			// Per-request properties are set after the shared headers, so a request header with
			// the same name wins.
			for (Map.Entry<String, String> property : msg.getRequestProperties().entrySet()) {
				conn.setRequestProperty(property.getKey(), property.getValue());
			}

			// 请求体：普通表单为 data，分段上传为依次相接的各段
			Vector<Object> parts = msg.getMultipart();
			// Multipart parts take precedence, and data is used only when there are none.
			if (parts == null && msg.getData() != null) {
				parts = new Vector<Object>();
				parts.add(msg.getData());
			}
			if (parts != null) {
				if (!msg.getRequestProperties().containsKey("Content-Type")) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				long length = 0;
				for (Object part : parts) {
					// Every part must be a byte array. The sum is the exact length, so parts of 10
					// and 20 bytes stream as 30 bytes with no chunking.
					length += ((byte[]) part).length;
				}
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(length);
				OutputStream out = conn.getOutputStream();
				try {
					for (Object part : parts) {
						out.write((byte[]) part);
					}
				} finally {
					out.close();
				}
			}

			HttpMsg response = new HttpMsg(msg.getUrl());
			int code = conn.getResponseCode();
			response.setResponseCode(code);
			// A non-200 response carries only its code; for example, a 404 returns a message whose
			// data was never set.
			if (code == HttpURLConnection.HTTP_OK) {
				response.setData(read(conn.getInputStream()));
			}
			return response;
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks until the end of the stream; the stream is closed whether or
			// not reading succeeds.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
