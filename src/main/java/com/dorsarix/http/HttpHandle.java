package com.dorsarix.http;

/**
 * 请求结束的回调：由 HttpMsg.setProcessor 设给一个请求，HttpCommunicator 发完该请求后调用
 */
public interface HttpHandle {

	/**
	 * @param request	发出的请求
	 * @param response	收到的应答；网络失败时为 null
	 */
	void handle(HttpMsg request, HttpMsg response);
}
