/*
 * Keeps a static registry of active requests. openConnection wraps each request in a NetEngItem,
 * stores it under a rising integer id and starts it. Items remove themselves through
 * removeConnection when they finish. Each new item takes the WAP setting current at that moment.
 */
package com.dorsarix.util.http;

import java.util.Enumeration;
import java.util.Hashtable;

public class NetEng {
	private static int index = 0;
	private static Hashtable<Integer, NetEngItem> m_netItems = new Hashtable<Integer, NetEngItem>();
	private static boolean m_iswap;

	public static void setIsWap(boolean iswap) {
		m_iswap = iswap;
	}

	public static int openConnection(String url, byte[] data, ReceiveData listener) {
		NetEngItem netItem = new NetEngItem(index, url, data, listener, m_iswap);
		m_netItems.put(index, netItem);
		netItem.startConnection();
		// Returns the key just used and then advances it, so the first request gets 0.
		return index++;
	}

	public static void cancelConnection(int requestid) {
		NetEngItem netItem = m_netItems.get(requestid);
		if (netItem != null) {
			netItem.cancelConnection();
		}
		m_netItems.remove(requestid);
	}

	public static void cancelAll() {
		Enumeration<NetEngItem> items = m_netItems.elements();
		if (items != null) {
			while (items.hasMoreElements()) {
				NetEngItem item = items.nextElement();
				item.cancelConnection();
				// This is the item's cancel callback, which notifies the listener and unregisters
				// the item, unlike cancelConnection, which flags the HttpTools.
				item.cancel();
			}
		}
	}

	protected static void removeConnection(int requestid) {
		if (m_netItems.containsKey(requestid)) {
			m_netItems.remove(requestid);
		}
	}
}
