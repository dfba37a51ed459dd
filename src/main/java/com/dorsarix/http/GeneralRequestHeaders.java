/*
 * Supplies the headers set on every request; they are fetched again for each send.
 */
package com.dorsarix.http;

import java.util.Hashtable;

/**
 * 通用请求头：HttpCommunicator 给每个请求都加上这些头
 */
public interface GeneralRequestHeaders {

	Hashtable<String, String> getGeneralRequestHeaders();
}
