/*
 * Turns the asynchronous HttpCommunicator into a blocking call: sendMsg waits on the result of
 * HttpCommunicator.sendMsg and unwraps its failure so callers see the IOException,
 * RuntimeException or Error directly. Instances are kept per key in a static table, but every
 * instance sends through the one static communicator, which must be set with setHttpCommunicator
 * before any send.
 */
package com.dorsarix.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;

/**
 * 同步 HTTP 代理：经 HttpCommunicator 发出请求并等到应答。
 * 网络失败时 sendMsg 抛出 IOException；服务器的应答连同状态码返回
 */
public class SynchHttpProxy {

	private static final String DEFAULT_KEY = "";

	private static HttpCommunicator sHttpCommunicator;
	/** 每个 key 一个实例（MediaLoader 用自己的），都经同一个通信器发送 */
	private static Hashtable<String, SynchHttpProxy> sInstances = new Hashtable<String, SynchHttpProxy>();

	private SynchHttpProxy() {
	}

	public static void setHttpCommunicator(HttpCommunicator communicator) {
		sHttpCommunicator = communicator;
	}

	public static SynchHttpProxy getInstance() {
		return getInstance(DEFAULT_KEY);
	}

	/**
	 * Synchronized so two threads asking for the same new key get the same instance; a missing key
	 * creates and stores one, and this class never removes it.
	 */
	public static synchronized SynchHttpProxy getInstance(String key) {
		SynchHttpProxy proxy = sInstances.get(key);
		if (proxy == null) {
			proxy = new SynchHttpProxy();
			sInstances.put(key, proxy);
		}
		return proxy;
	}

	/**
	 * 发出请求并等待应答
	 * 
	 * @return 应答：getResponseCode() 为状态码，getData() 为 200 时的应答体
	 * @throws IOException 网络失败
	 */
	public HttpMsg sendMsg(HttpMsg msg) throws IOException {
		try {
			return sHttpCommunicator.sendMsg(msg).get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the interrupted wait cleared, so code further up
			// can still see it, then reports the interruption as an IO failure.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			} else if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw (Error) cause;
		}
	}
}
