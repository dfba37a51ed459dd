/*
 * Holds one HTTP exchange in a single mutable object: the caller sets URL, method, headers and a
 * body (either mData or the segment list mMultipart) and may attach a completion callback, and a
 * response is carried in an HttpMsg too, through the status code and data fields. Nothing is
 * validated or copied here; the getters hand out the live header table and arrays, so changes made
 * through them change the message itself.
 */
package com.dorsarix.http;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 一条 HTTP 消息：请求时是地址、方法、请求头和请求体；应答时是状态码和应答体
 */
public class HttpMsg {

	private String mUrl;
	/**
	 * Defaults to GET, so a message built only from a URL is a plain GET request.
	 */
	private String mRequestMethod = "GET";
	private Hashtable<String, String> mRequestProperties = new Hashtable<String, String>();
	/** 请求体，或应答体（只在状态码 200 时有） */
	private byte[] mData;
	/** 分段的请求体：依次相接的 byte[] 段 */
	private Vector<Object> mMultipart;
	private HttpHandle mProcessor;
	private int mResponseCode;

	public HttpMsg(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getRequestMethod() {
		return mRequestMethod;
	}

	public void setRequestMethod(String method) {
		mRequestMethod = method;
	}

	public Hashtable<String, String> getRequestProperties() {
		return mRequestProperties;
	}

	public void setRequestProperty(String name, String value) {
		mRequestProperties.put(name, value);
	}

	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] data) {
		mData = data;
	}

	public Vector<Object> getMultipart() {
		return mMultipart;
	}

	public void setMultipart(Vector<Object> multipart) {
		mMultipart = multipart;
	}

	public HttpHandle getProcessor() {
		return mProcessor;
	}

	public void setProcessor(HttpHandle processor) {
		mProcessor = processor;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public void setResponseCode(int code) {
		mResponseCode = code;
	}
}
