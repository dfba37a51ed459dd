/*
 * Wait and notify helpers on a shared lock object; waiting blocks for up to nTime × 10000 ms, so
 * the default of 5 waits at most 50 seconds, and Notify wakes all waiters.
 */
package com.dorsarix.util.http;

public class SyncTools {
	
	public static final int TIME_DEFAULT = 5;
	public static final int TIME_BASE = 10000;

	public static void waiting(Object syncObject) {
		waiting(syncObject,TIME_DEFAULT);
	}
	
	public static void waiting(Object syncObject, int nTime) {
		try {
			synchronized (syncObject) {
				// An nTime of 0 gives wait(0), which has no time limit.
				syncObject.wait(nTime * TIME_BASE);
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			e.printStackTrace();
		}
	}

	public static void Notify(Object syncObject) {
		try {
			synchronized (syncObject) {
				syncObject.notifyAll();
			}
		} catch (Exception e) {
		}
	}
}
