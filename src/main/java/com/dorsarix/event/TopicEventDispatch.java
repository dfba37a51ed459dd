/*
 * Singleton fan-out for topic events. The three notify methods reach every registered
 * TopicListener in registration order on the caller's thread, and registration ignores duplicates.
 */
package com.dorsarix.event;

import com.dorsarix.bean.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题事件：发布、修改、删除的话题经此通知到登记了的界面（界面在销毁时注销）
 */
public class TopicEventDispatch {

	public static interface TopicListener {
		void onPublish(Topic topic);

		void onRemove(Topic topic);

		void onChanged(Topic topic);
	}

	private static TopicEventDispatch mInstance = new TopicEventDispatch();

	private List<TopicListener> mListeners = new ArrayList<TopicListener>();

	private TopicEventDispatch() {
	}

	public static TopicEventDispatch getInstance() {
		return mInstance;
	}

	public synchronized void addTopicListener(TopicListener listener) {
		// A listener already present is not added again, so one removeTopicListener fully
		// unregisters it.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void removeTopicListener(TopicListener listener) {
		mListeners.remove(listener);
	}

	public void publishTopic(Topic topic) {
		// A snapshot is iterated, so a listener registered inside a callback first hears the next
		// event. An exception from one listener ends the loop.
		for (TopicListener listener : listeners()) {
			listener.onPublish(topic);
		}
	}

	public void removeTopic(Topic topic) {
		for (TopicListener listener : listeners()) {
			listener.onRemove(topic);
		}
	}

	public void changeTopic(Topic topic) {
		for (TopicListener listener : listeners()) {
			listener.onChanged(topic);
		}
	}

	/** 通知时用的副本，监听者可在回调中注销 */
	private synchronized List<TopicListener> listeners() {
		return new ArrayList<TopicListener>(mListeners);
	}
}
