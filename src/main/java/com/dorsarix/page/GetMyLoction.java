/*
 * Callback interface through which a caller receives a location as two int values.
 */
package com.dorsarix.page;

public interface GetMyLoction {
	public abstract void ReceiveLoction(int lat, int lon);
}
