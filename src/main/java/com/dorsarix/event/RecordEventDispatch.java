/*
 * Singleton fan-out for record events. publishRecord, removeRecord and changeRecord each call the
 * matching RecordListener method on every registered listener, in registration order, on the
 * calling thread.
 */
package com.dorsarix.event;

import com.dorsarix.bean._Record;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅迹事件：发布、修改、删除的阅迹经此通知到登记了的界面（界面在销毁时注销）
 */
public class RecordEventDispatch {

	public static interface RecordListener {
		void onPublish(_Record record);

		void onRemove(_Record record);

		void onChanged(_Record record);
	}

	private static RecordEventDispatch mInstance = new RecordEventDispatch();

	private List<RecordListener> mListeners = new ArrayList<RecordListener>();

	private RecordEventDispatch() {
	}

	public static RecordEventDispatch getInstance() {
		return mInstance;
	}

	public synchronized void addRecordListener(RecordListener listener) {
		// A duplicate registration is ignored, so one remove is enough to unregister.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void removeRecordListener(RecordListener listener) {
		mListeners.remove(listener);
	}

	public void publishRecord(_Record record) {
		// Callbacks run outside the lock, and a listener that throws stops the remaining ones from
		// hearing this event.
		for (RecordListener listener : listeners()) {
			listener.onPublish(record);
		}
	}

	public void removeRecord(_Record record) {
		for (RecordListener listener : listeners()) {
			listener.onRemove(record);
		}
	}

	public void changeRecord(_Record record) {
		for (RecordListener listener : listeners()) {
			listener.onChanged(record);
		}
	}

	/** 通知时用的副本，监听者可在回调中注销 */
	private synchronized List<RecordListener> listeners() {
		return new ArrayList<RecordListener>(mListeners);
	}
}
