/*
 * Outcome callbacks for a request, invoked from the worker or timer thread.
 */
package com.dorsarix.util.http;

public interface ReceiveData {

	public abstract void error();

	public abstract void receiveData(byte[] bData);

	public abstract void timeOut();
	
	public abstract void cancel();

}
