/*
 * Keeps one process-wide cache of message counts from the server and refreshes it repeatedly.
 * start() launches RefreshMessagesTask, which requests the count, friend_request,
 * important_message and new_record keys for the current user. When the reply code is "0", the task
 * stores the returned table in mTempMessages and takes the per-app counts from its "app" entry. It
 * then schedules another task, so polling keeps chaining itself until stop() is called. The
 * getters read mMessages, which is swapped for mTempMessages only while a listener is registered.
 * The remove methods drop entries from mMessages, and two of them also subtract their share from
 * the stored total.
 */
package com.dorsarix.asynctask;

import android.os.AsyncTask;

import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RefreshMessage {

	/**
	 * Keys of the server's response table; doInBackground joins the same names with commas to form
	 * the request.
	 */
	private final String FRIEND_REQUEST = "friend_request";
	private final String IMPORTMENT_MESSAGE = "important_message";
	private final String NEW_RECORD = "new_record";
	private final String TOTAL_COUNT = "count";
	public static final int APPID_MAIN = 1001; // main_activity
	public static final int APPID_ACTIVITY = 1002; // activity
	public static final int APPID_MESSAGE = 1003; // 来自修通的消息
	public static final int APPID_FRIEND_REQUEST = 1004; // 好友请求
	public static final int APPID_ANOHOT = 1;
	/**
	 * Set only after a successful fetch has scheduled the next one; start() does nothing while it
	 * is non-null.
	 */
	private Timer mRefreshTimer;
	private RefreshMessagesTask mTask;
	/**
	 * Table that every getter reads. It starts empty and is replaced with mTempMessages only while
	 * a listener is registered, either on each fetch or in setListener.
	 */
	public Hashtable<String, Object> mMessages = new Hashtable<String, Object>();
	/**
	 * Latest server data; it is replaced on every successful fetch whether or not a listener
	 * exists.
	 */
	public Hashtable<String, Object> mTempMessages = new Hashtable<String, Object>();
	/**
	 * Per-app counts keyed by app id, taken from the response's "app" entry; it stays null until a
	 * response carries one.
	 */
	private Hashtable<Integer, Integer> mApps;
	/**
	 * Plain value kept for callers; nothing in this class derives it from fetched data.
	 */
	private int msgCount;
	private UpdateListener mListener;

	private RefreshMessage() {
	}

	private static RefreshMessage instance;

	/**
	 * The instance is created lazily on the first call.
	 */
	public static RefreshMessage getInstance() {
		if (instance == null)
			instance = new RefreshMessage();
		return instance;
	}

	/**
	 * Starts one fetch, and a successful fetch begins the chain of timed refetches.
	 */
	public void start() {
		if (mRefreshTimer == null) {
			mTask = new RefreshMessagesTask();
			mTask.execute();
		}
	}

	public Hashtable<String, Object> getMessages() {
		return mMessages;
	}

	/**
	 * Returns the Integer stored under the count key, unboxed; gives 0 before any data arrives.
	 */
	public int getSize() {
		return mMessages.containsKey(TOTAL_COUNT) ? ((Integer) mMessages
				.get(TOTAL_COUNT)).intValue() : 0;
	}

	public void setMsgCount(int count) {
		this.msgCount = count;
	}

	public int getMsgCount() {
		return this.msgCount;
	}

	public boolean hasImportantMessages() {
		return mMessages.containsKey(IMPORTMENT_MESSAGE);
	}

	public boolean hasNewRecord() {
		return mMessages.containsKey(NEW_RECORD);
	}

	/**
	 * Returns true only when mApps holds a positive count for appid. A null map gives false, and
	 * any exception while reading the map is printed and also treated as false.
	 */
	public boolean hasAppMessage(int appid) {
		try {
			if (mApps == null)
				return false;
			if (mApps.containsKey(appid) && mApps.get(appid) > 0)
				return true;

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes the entry only when its count is positive; a zero entry is left in place.
	 */
	public void removeAppMessage(int appid) {
		if (hasAppMessage(appid))
			mApps.remove(appid);
	}

	@SuppressWarnings("unchecked")
	public Vector getImportantMessages() {
		return hasImportantMessages() ? (Vector) mMessages
				.get(IMPORTMENT_MESSAGE) : null;
	}

	public boolean hasFriendRequest() {
		return mMessages.containsKey(FRIEND_REQUEST);
	}

	public Vector getFriendsRequest() {
		return hasFriendRequest() ? (Vector) mMessages.get(FRIEND_REQUEST)
				: null;
	}

	/**
	 * Each element is a Hashtable whose "user" entry is a User. The first request from the user
	 * with this id is removed. Once the list is empty the key itself is dropped, so
	 * hasFriendRequest turns false. The total count is not changed here.
	 */
	public void removeFriendRequest(long id) {
		Vector requets = getFriendsRequest();
		if (requets == null)
			return;
		else {
			for (int i = 0; i < requets.size(); i++) {
				Hashtable<String, Object> hash = (Hashtable<String, Object>) requets
						.get(i);
				User user = (User) hash.get("user");
				if (user.getId() == id) {
					requets.remove(hash);
					break;
				}
			}
			if (requets.size() == 0)
				mMessages.remove(FRIEND_REQUEST);
		}
	}

	/**
	 * Subtracts the Integer in the vector's last element from the total, then removes the section.
	 * Example: a total of 7 and a vector ending in 3 leave a total of 4. With no section, the
	 * total is rewritten unchanged, or as 0 if it was absent.
	 */
	public void removeImportantMessages() {
		Vector messages = getImportantMessages();
		int size = 0;
		if (messages != null && messages.size() > 0)
			size = (Integer) messages.elementAt(messages.size() - 1);
		mMessages.remove(IMPORTMENT_MESSAGE);
		int count = getSize() - size;
		mMessages.put(TOTAL_COUNT, count);
	}

	/**
	 * The amount subtracted is index 1 of the long[] that is the first element of the new_record
	 * vector. The difference is narrowed to int before it is stored. Example: a total of 10 and a
	 * first element of {x, 4} leave 6.
	 */
	public void removeNewRecordMessages() {
		long l = 0;
		if (getNewRecord() != null)
			l = ((long[]) getNewRecord().elementAt(0))[1];
		mMessages.remove(NEW_RECORD);
		int count = (int) (getSize() - l);
		mMessages.put(TOTAL_COUNT, count);
	}

	@SuppressWarnings("unchecked")
	public Vector getNewRecord() {
		return hasNewRecord() ? (Vector) mMessages.get(NEW_RECORD) : null;
	}

	public void setSize(int size) {
		mMessages.put(TOTAL_COUNT, size);
	}

	/**
	 * Cancelling the timer prevents further scheduling. cancel(true) interrupts a running fetch
	 * and stops its onPostExecute from running, so no new timer is set. A later start() begins a
	 * fresh chain.
	 */
	public void stop() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		if (mTask != null)
			mTask.cancel(true);
	}

	/**
	 * A non-null listener immediately exposes the latest fetched data through mMessages. Passing
	 * null leaves mMessages as it is, and later fetches then stop replacing it.
	 */
	public void setListener(UpdateListener listener) {
		this.mListener = listener;
		if (listener != null)
			mMessages = mTempMessages;
	}

	/**
	 * The fetch runs on a background thread; result handling and rescheduling happen in
	 * onPostExecute on the main thread.
	 */
	private class RefreshMessagesTask extends
			AsyncTask<Void, Void, NetworkResult> {

		@Override
		protected NetworkResult doInBackground(Void... arg0) {
			String message = TOTAL_COUNT + "," + FRIEND_REQUEST + ","
					+ IMPORTMENT_MESSAGE + "," + NEW_RECORD;
			// Requires a current user; its id selects whose counts are fetched.
			long id = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().message(id, message, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(NetworkResult result) {
			if (mRefreshTimer != null) {
				mRefreshTimer.cancel();
				mRefreshTimer = null;
			}
			try {
				// Only the code "0" counts as success. Any other code, or an exception such as one
				// from a null result, schedules no timer, so polling stops.
				if ("0".equals(result.getCode())) {
					mTempMessages = (Hashtable<String, Object>) result
							.getData();
					if (mTempMessages.containsKey("app"))
						mApps = (Hashtable<Integer, Integer>) mTempMessages
								.get("app");
					if (mListener != null) {
						mMessages = mTempMessages;
						mListener.updateMessage();
					}
					// Cancelling the earlier timer first keeps at most one refetch pending.
					if (mRefreshTimer != null)
						mRefreshTimer.cancel();

					mRefreshTimer = new Timer();
					// run() executes on the Timer's thread and starts a new fetch, which
					// reschedules again on success. The flag lets run() skip the fetch if this
					// task was cancelled.
					TimerTask task = new TimerTask() {
						boolean cancelled;

						@Override
						public boolean cancel() {
							cancelled = true;
							return super.cancel();
						}

						@Override
						public void run() {
							if (!cancelled) {
								mTask = new RefreshMessagesTask();
								mTask.execute();
							}
						}
					};
					// 五分钟后再次刷新
					mRefreshTimer.schedule(task, 300000L);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called on the main thread after each successful fetch, once mMessages has been swapped.
	 */
	public interface UpdateListener {
		public void updateMessage();
	}

}
