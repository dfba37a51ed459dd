/*
 * Ties one HttpTools request to its ReceiveData listener under the id NetEng assigned. Every
 * outcome callback forwards to the listener first and only then unregisters the item.
 */
package com.dorsarix.util.http;

public class NetEngItem {
	private int mIndex;
	private ReceiveData mListener;
	private HttpTools mHttpTools;

	protected NetEngItem(int index, String url, byte[] data, ReceiveData listener,boolean isWap) {
		this.mIndex = index;
		this.mListener = listener;
		this.mHttpTools = new HttpTools(url, data, this,isWap);
	}

	public void startConnection() {
		this.mHttpTools.start();
	}

	public void cancelConnection() {
		this.mHttpTools.cancel();
	}

	public void error() {
		this.mListener.error();
		this.removeSelf();
	}

	public void receiveData(byte[] bData) {
		this.mListener.receiveData(bData);
		this.removeSelf();
	}

	public void timeOut() {
		this.mListener.timeOut();
		this.removeSelf();
	}

	public void cancel() {
		this.mListener.cancel();
		this.removeSelf();
	}

	public void removeSelf() {
		NetEng.removeConnection(mIndex);
	}
}
