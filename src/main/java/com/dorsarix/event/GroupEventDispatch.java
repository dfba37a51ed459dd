/*
 * Process-wide hub for circle events. Screens register a GroupListener, and each notify method
 * calls the matching callback on every registered listener, in registration order, on the caller's
 * thread. Adding and removing listeners is synchronized, and a duplicate add is ignored.
 */
package com.dorsarix.event;

import com.dorsarix.bean.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子事件：圈子资料的修改、加入或退出圈子、圈主通过或拒绝申请和移除成员，经此通知到登记了的界面（界面在销毁时注销）
 */
public class GroupEventDispatch {

	public static interface GroupListener {
		void onPublish(Group group);

		void onRemove(Group group);

		void onChanged(Group group);

		/** @param action 1 加入，2 退出 */
		void joinGroup(int action);

		/** 通过了成员的申请 */
		void addFriend(Group group);

		/** 移除了成员 */
		void delFriend(Group group);

		/** 拒绝了成员的申请 */
		void rejectRequest(Group group);
	}

	private static GroupEventDispatch mInstance = new GroupEventDispatch();

	private List<GroupListener> mListeners = new ArrayList<GroupListener>();

	private GroupEventDispatch() {
	}

	public static GroupEventDispatch getInstance() {
		return mInstance;
	}

	public synchronized void addGroupListener(GroupListener listener) {
		// The contains check makes a repeated add a no-op, so a listener hears each event once.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void removeGroupListener(GroupListener listener) {
		mListeners.remove(listener);
	}

	public void changeGroup(Group group) {
		// Callbacks run outside the lock. A listener added during the loop misses this event, and
		// one that throws stops the rest from hearing it.
		for (GroupListener listener : listeners()) {
			listener.onChanged(group);
		}
	}

	public void joinGroup(int action) {
		for (GroupListener listener : listeners()) {
			listener.joinGroup(action);
		}
	}

	public void addFriend(Group group) {
		for (GroupListener listener : listeners()) {
			listener.addFriend(group);
		}
	}

	public void delFriend(Group group) {
		for (GroupListener listener : listeners()) {
			listener.delFriend(group);
		}
	}

	public void rejectRequest(Group group) {
		for (GroupListener listener : listeners()) {
			listener.rejectRequest(group);
		}
	}

	/** 通知时用的副本，监听者可在回调中注销 */
	private synchronized List<GroupListener> listeners() {
		return new ArrayList<GroupListener>(mListeners);
	}
}
