/*
 * Drives the friend screens end to end through the UI, with each test's server state prepared
 * directly through WuliNetwork. The static helpers set up friendships and requests on the server
 * (befriend, friendsOf, requestsTo), log in and open HomeActivity (home), walk to the friend list
 * (myFriends), and find or tap rows in a ListView (row, shows, names, tap); MessagesTest reuses
 * several of them. home keeps the last home controller in a static field and pauses it before
 * building the next one, so helpers run in the order a user would move between screens. Each test
 * then checks what the screens show against the server and the local FriendDatabase.
 */
package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.User;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.WuliNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * 好友（F1–F6）：我的好友、删好友、打招呼、别人的好友和推荐好友、加好友与共同好友、回应好友请求
 */
public class FriendsTest extends WuliTestCase {

	/** b 请求加 me，me 同意；返回更新后的 me */
	static User befriend(User me, User b) {
		// b must send the request first so that the friendRequest call from me has something to
		// accept; swapping the two calls would leave nothing to agree to.
		WuliNetwork.getInstance().addFriend(b.getId(), me.getId(), null);
		// Only the accepting side's refreshed User comes back, so callers reassign me from their
		// last befriend to get a user whose friend list holds every accepted friend, e.g. two
		// entries after two calls.
		return (User) WuliNetwork.getInstance().friendRequest(me.getId(), b.getId(), true, null).getData();
	}

	/** 服务器上 u 的好友的昵称 */
	static List<String> friendsOf(User u) {
		List<String> names = new ArrayList<String>();
		// Reads the server, not the screen or the local cache, so assertions on it check what the
		// server actually stored.
		for (User f : DataParser.parserUsers((JSONObject) WuliNetwork.getInstance().getFriends(u.getId(), null).getData())) {
			names.add(f.getNickname());
		}
		return names;
	}

	/** 向 u 发了好友请求的人的昵称 */
	@SuppressWarnings("unchecked")
	static List<String> requestsTo(User u) {
		List<String> names = new ArrayList<String>();
		// The result map only has the "friend_request" key when requests are pending, so the
		// containsKey check makes a user with none give an empty list rather than fail.
		Hashtable<String, Object> m = (Hashtable<String, Object>) WuliNetwork.getInstance()
				.message(u.getId(), "friend_request", null).getData();
		if (m.containsKey("friend_request")) {
			for (Hashtable<String, Object> q : (Vector<Hashtable<String, Object>>) m.get("friend_request")) {
				names.add(((User) q.get("user")).getNickname());
			}
		}
		return names;
	}

	/**
	 * Static, so it survives from one home call to the next; it holds only the most recent
	 * controller, which is paused but never destroyed when replaced.
	 */
	private static ActivityController<HomeActivity> sHome;

	/** 以 u 登录，打开首页（之前打开的首页先退到后台，它的消息轮询随之停下） */
	static HomeActivity home(User u) {
		if (sHome != null) {
			sHome.pause();
		}
		// Login has to happen before the activity is built so HomeActivity starts as u.
		WuliApplication.getInstance().login(u);
		sHome = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		return sHome.get();
	}

	/** 以 u 登录，打开首页并点下方的一个标签 */
	static HomeActivity home(User u, int tab) {
		HomeActivity home = home(u);
		click(home, tab);
		// 400 ms of main-looper time lets work the tab click posted or delayed run before callers
		// read the tab's views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return home;
	}

	/** 以 me 登录，从“我的”页打开好友列表，等它从服务器取完 */
	static FriendsActivity myFriends(User me, int count) throws Exception {
		return myFriends(home(me), count);
	}

	/**
	 * count is the expected friend total; the wait ends only when the title reads exactly count
	 * plus "个朋友", e.g. 2 gives "2个朋友", so a wrong count waits for a title that never appears.
	 */
	static FriendsActivity myFriends(HomeActivity home, int count) throws Exception {
		click(home, R.id.personal_pane);
		// Idling between the two clicks lets the personal pane settle before its friend button is
		// pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		click(home, R.id.friend);
		FriendsActivity friends = (FriendsActivity) follow(home);
		TextView title = friends.findViewById(R.id.friendscount);
		// The title text is the only signal that the server fetch finished; reading the list
		// earlier can still show cached rows.
		waitUntil(() -> title.getText().toString().equals(count + "个朋友"));
		return friends;
	}

	/** 列表里显示这段文字的那一行（不在屏幕上时往下翻，翻到底再从头来） */
	static View row(ListView list, String text) throws Exception {
		// A one-element array lets the lambda hand back the row it found, since captured locals
		// must be effectively final.
		View[] found = new View[1];
		waitUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				// Only rows currently laid out as children are searched, not every adapter
				// position.
				if (shows(list.getChildAt(i), text)) {
					found[0] = list.getChildAt(i);
					return true;
				}
			}
			int last = list.getLastVisiblePosition();
			// If rows remain below the last visible one, selecting it scrolls down by a screen; at
			// the bottom, or with nothing laid out (last is -1), it jumps back to 0. With 10
			// items, last 4 selects 4 and last 9 selects 0, so each failed check moves to a new
			// window.
			list.setSelection(last >= 0 && last < list.getCount() - 1 ? last : 0);
			return false;
		});
		return found[0];
	}

	/**
	 * Depth-first search for a TextView whose whole text equals text; partial matches do not
	 * count.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** 列表各行显示的名字 */
	static List<String> names(ListView list) {
		// Idling first lets pending adapter changes be laid out before the children are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.username);
			// Rows without a visible username view are skipped, and only laid-out children are
			// read, so this lists what is on screen rather than the whole adapter.
			if (t != null && t.getVisibility() == View.VISIBLE) {
				names.add(t.getText().toString());
			}
		}
		return names;
	}

	static void tap(ListView list, String name) throws Exception {
		View row = row(list, name);
		// getPositionForView turns the child view back into its adapter position, which
		// performItemClick needs instead of the child index.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	static void waitForToast(String text) throws Exception {
		// Only the most recent toast is compared, so an earlier toast with the same text no longer
		// counts once another has appeared.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void myFriendsSortedByPinyinWithRequestBanner() throws Exception {
		User me = newUser("我");
		befriend(me, newUser("张三"));
		me = befriend(me, newUser("李四"));
		// 王五 only sends a request, so he shows in the request banner but not in the friend count
		// of two.
		WuliNetwork.getInstance().addFriend(newUser("王五").getId(), me.getId(), null);

		HomeActivity home = home(me);
		// Waiting for the personal badge makes sure the pending request has been fetched before
		// the list opens.
		waitUntil(() -> home.findViewById(R.id.psersonal_msg_icon).getVisibility() == View.VISIBLE);
		FriendsActivity friends = myFriends(home, 2);
		StartTest.print(friends);
		// Pinyin order puts 李四 before 张三 even though 张三 was befriended first.
		assertEquals(Arrays.asList("李四", "张三"), names(friends.findViewById(R.id.friends)));
		assertEquals(View.VISIBLE, friends.findViewById(R.id.friendsrequest).getVisibility());
		assertEquals("王五", ((TextView) friends.findViewById(R.id.username)).getText().toString());
		// The local FriendDatabase and the logged-in user must both hold the two friends after the
		// fetch.
		assertEquals(2, FriendDatabase.getFriendRecordDatabase().getFriends().size());
		assertEquals(2, WuliApplication.getInstance().getCurrentUser().getFriends().length);
	}

	@Test
	public void deleteFriend() throws Exception {
		User me = newUser("我");
		User zhang = newUser("张三");
		befriend(me, zhang);
		me = befriend(me, newUser("李四"));
		FriendsActivity friends = myFriends(me, 2);
		ListView list = friends.findViewById(R.id.friends);

		// Edit mode is what makes each row's delete button usable.
		click(friends, R.id.edit);
		row(list, "李四").findViewById(R.id.btn_delete).performClick();
		// Deletion only proceeds after the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The local database dropping to one entry is the signal that the delete round trip
		// finished.
		waitUntil(() -> FriendDatabase.getFriendRecordDatabase().getFriends().size() == 1);
		StartTest.print(friends);
		assertEquals(Arrays.asList("张三"), names(list));
		assertEquals("1个朋友", ((TextView) friends.findViewById(R.id.friendscount)).getText().toString());
		assertEquals(Arrays.asList("张三"), friendsOf(me));
		assertEquals(1, WuliApplication.getInstance().getCurrentUser().getFriends().length);

		// 张三又在别处删了我，点开他：回到列表，他也不在了
		WuliNetwork.getInstance().deleteFriend(zhang.getId(), me.getId(), null);
		tap(list, "张三");
		// The screen the tap opens is only finished, not inspected; the point is that the list and
		// its count then drop to zero.
		Activity home = follow(friends);
		waitUntil(() -> FriendDatabase.getFriendRecordDatabase().getFriends().isEmpty());
		home.finish();
		assertEquals(Arrays.asList(), names(list));
		assertEquals("0个朋友", ((TextView) friends.findViewById(R.id.friendscount)).getText().toString());
	}

	/** 张三在别处删了我，再打开好友列表：先显示存着的两个，服务器的答复在主线程才换进列表 */
	@Test
	public void reopenedListAfterAFriendRemovedMe() throws Exception {
		User me = newUser("我");
		User zhang = newUser("张三");
		befriend(me, zhang);
		me = befriend(me, newUser("李四"));
		HomeActivity home = home(me);
		// Opening the list once and closing it stores both friends locally, which the reopened
		// list shows before the server answers.
		myFriends(home, 2).finish();
		WuliNetwork.getInstance().deleteFriend(zhang.getId(), me.getId(), null);
		// 后台任务由测试一个一个地跑
		List<Runnable> tasks = new ArrayList<Runnable>();
		// From here each AsyncTask's background work is queued into tasks instead of running, so
		// the test runs them one at a time.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		click(home, R.id.friend);
		FriendsActivity friends = (FriendsActivity) follow(home);
		// After the first queued task and a main-looper idle, the list shows the two stored
		// friends.
		tasks.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = friends.findViewById(R.id.friends);
		assertEquals(Arrays.asList("李四", "张三"), names(list));
		// 取好友的任务跑完，结果还没回到主线程：列表的内容不变（排版时行数与列表一致）
		tasks.remove(0).run();
		// The fetch finished off the main thread but the adapter still reports two rows, so its
		// count stays in step with the rows already laid out.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		// Only once the main looper runs the result does the list drop to 李四 and the title to one
		// friend.
		assertEquals(Arrays.asList("李四"), names(list));
		assertEquals("1个朋友", ((TextView) friends.findViewById(R.id.friendscount)).getText().toString());
	}

	/** 销毁了的好友列表不再留在应用的好友变化监听里 */
	@Test
	public void closedListStopsListeningForRemovedFriends() throws Exception {
		WuliApplication.getInstance().login(befriend(newUser("我"), newUser("张三")));
		// The private listener list is read by reflection and then watched live; before is a
		// baseline, so listeners added elsewhere do not affect the check.
		List<?> listeners = ReflectionHelpers.getField(WuliApplication.getInstance(), "mFriendsChangedListeners");
		int before = listeners.size();
		ActivityController<FriendsActivity> friends = Robolectric.buildActivity(FriendsActivity.class).setup();
		// Opening the list must add exactly one listener.
		waitUntil(() -> listeners.size() == before + 1);
		// Running the lifecycle through destroy must bring the size back to the baseline.
		friends.pause().stop().destroy();
		assertEquals(before, listeners.size());
	}

	@Test
	public void sayHiToQuietFriends() throws Exception {
		User me = newUser("我");
		User zhang = newUser("张三");
		User li = newUser("李四");
		User wang = newUser("王五");
		befriend(me, zhang);
		befriend(me, li);
		me = befriend(me, wang);
		// 李四 has posted a record, so his row must not offer the wakeup button; the other two have
		// posted nothing.
		MessagesTest.record(li, "今天去公园了", 0);
		// With these notify options saved for 王五, the first say-hi choice to him is refused with
		// the toast below.
		WuliNetwork.getInstance().updateNotify(wang.getId(), new int[] { 1, 2, 3, 4, 8, 9 }, null);
		FriendsActivity friends = myFriends(me, 3);
		ListView list = friends.findViewById(R.id.friends);
		assertEquals(View.GONE, row(list, "李四").findViewById(R.id.wakeup).getVisibility());

		// 王五关了写字的提醒
		row(list, "王五").findViewById(R.id.wakeup).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sayhi_type1).performClick();
		waitForToast("TA关闭了这种提醒");

		row(list, "张三").findViewById(R.id.wakeup).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sayhi_type1).performClick();
		waitForToast("已经提醒张三了");

		// Switching to 张三's session on the message tab pauses my home through the static
		// controller.
		HomeActivity home = home(zhang, R.id.message_pane);
		// Tapping the greeting must start WordPublishActivity.
		tap(home.findViewById(R.id.message_list), "你好，认识一下吧");
		StartTest.print(home);
		assertEquals(WordPublishActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recommendFriendsToAFriend() throws Exception {
		User me = newUser("我");
		User zhang = newUser("张三");
		befriend(me, zhang);
		me = befriend(me, newUser("李四"));
		FriendsActivity friends = myFriends(me, 2);
		tap(friends.findViewById(R.id.friends), "张三");
		Activity personal = follow(friends);
		// From 张三's personal page, the friend button opens his friend list, which holds only me.
		click(personal, R.id.friend);
		Activity theirs = follow(personal);
		TextView count = theirs.findViewById(R.id.friendscount);
		waitUntil(() -> count.getText().toString().equals("1个朋友"));
		StartTest.print(theirs);
		assertEquals(Arrays.asList("我"), names(theirs.findViewById(R.id.friends)));

		click(theirs, R.id.btn_recmd);
		Activity recmd = follow(theirs);
		// Tapping 李四's icon selects him; next sends the recommendation.
		row(recmd.findViewById(R.id.friends), "李四").findViewById(R.id.icon).performClick();
		StartTest.print(recmd);
		click(recmd, R.id.next);
		waitForToast("推荐好友成功！");
		assertTrue(recmd.isFinishing());
		// 张三's feed is read straight from the server, and the recommendation must be its first
		// message.
		JSONObject feed = (JSONObject) WuliNetwork.getInstance().usermessage(zhang.getId(), 0, null).getData();
		assertEquals("向你推荐了好友 李四", feed.getJSONArray("messages").getJSONObject(0).getString("record_content"));
	}

	@Test
	public void addFriendWithMutualFriends() throws Exception {
		User me = newUser("我");
		User zhang = newUser("张三");
		User wang = newUser("王五");
		befriend(zhang, wang);
		me = befriend(me, zhang);
		FriendsActivity friends = myFriends(me, 1);
		tap(friends.findViewById(R.id.friends), "张三");
		Activity personal = follow(friends);
		click(personal, R.id.friend);
		Activity theirs = follow(personal);
		tap(theirs.findViewById(R.id.friends), "王五");
		Activity add = follow(theirs);
		TextView mutual = add.findViewById(R.id.friendcount);
		waitUntil(() -> mutual.getText().toString().equals("你们共有1个共同好友"));
		StartTest.print(add);

		// The friend button on the add page opens the list of mutual friends.
		click(add, R.id.friend);
		Activity common = follow(add);
		// row waits until 张三 has loaded before the contents are asserted.
		row(common.findViewById(R.id.friends), "张三");
		StartTest.print(common);
		assertEquals(Arrays.asList("张三"), names(common.findViewById(R.id.friends)));

		click(add, R.id.btnAdd);
		waitForToast("好友请求发送成功");
		assertTrue(add.isFinishing());
		// The request must reach the server as one pending request to 王五 from 我.
		assertEquals(Arrays.asList("我"), requestsTo(wang));
	}

	@Test
	public void answerFriendRequests() throws Exception {
		User me = newUser("我");
		User jia = newUser("甲");
		User yi = newUser("乙");
		WuliNetwork.getInstance().addFriend(jia.getId(), me.getId(), null);
		WuliNetwork.getInstance().addFriend(yi.getId(), me.getId(), null);
		// A phone contact carrying 乙's email lets the request screen show the contact name 乙妈妈.
		AddressBook.install().add("乙妈妈", null, yi.getEmail());
		HomeActivity home = home(me);
		waitUntil(() -> home.findViewById(R.id.psersonal_msg_icon).getVisibility() == View.VISIBLE);
		FriendsActivity friends = myFriends(home, 0);
		// Two requests are summarised as the first name plus the number of others, here "甲和其他1人".
		assertEquals("甲和其他1人", ((TextView) friends.findViewById(R.id.username)).getText().toString());

		click(friends, R.id.friendsrequest);
		Activity requests = follow(friends);
		ListView list = requests.findViewById(R.id.requests);
		StartTest.print(requests);
		// Agreeing to 甲 must remove his row, leaving only 乙.
		row(list, "甲").findViewById(R.id.btnAgree).performClick();
		waitUntil(() -> names(list).equals(Arrays.asList("乙")));
		tap(list, "乙");
		Activity request = follow(requests);
		TextView contact = request.findViewById(R.id.contact_name);
		waitUntil(() -> contact.getText().toString().equals("乙妈妈"));
		StartTest.print(request);
		// Cancelling 乙's request closes the screen; its result code is then passed back by hand so
		// the requests list reacts as it would on return.
		click(request, R.id.btn_cancel);
		waitUntil(() -> request.isFinishing());
		shadowOf(requests).receiveResult(shadowOf(requests).getNextStartedActivityForResult().intent,
				shadowOf(request).getResultCode(), null);
		assertEquals(Arrays.asList(), names(list));

		// After agreeing to 甲 and cancelling 乙, the server has 甲 as my only friend and no pending
		// requests; 甲's own list shows me.
		assertEquals(Arrays.asList("甲"), friendsOf(me));
		assertEquals(Arrays.asList(), requestsTo(me));
		assertEquals("甲", FriendDatabase.getFriendRecordDatabase().getFriends().get(0).getNickname());
		assertEquals(Arrays.asList("我"), names(myFriends(jia, 1).findViewById(R.id.friends)));
	}
}
