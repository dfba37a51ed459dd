/*
 * Callbacks around a sync: start is sent before work begins, and stop after it ends.
 */
package com.dorsarix.milestone;

public interface RefreshListener
{
	void onStartRefresh();
	void onStopRefresh();
}
