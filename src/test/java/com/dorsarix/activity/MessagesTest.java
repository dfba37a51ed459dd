/*
 * Creates one message of each kind on the server through WuliNetwork, opens the home message tab
 * as the recipient, and checks which screen each list item starts. The second test adds a friend
 * straight from a recommendation row. record and the FriendsTest helpers build the data;
 * FriendsTest.home handles login and the tab switch.
 */
package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.User;
import com.dorsarix.network.WuliNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 消息（M1、M2）：各种消息各开各的界面，从推荐好友的消息里加好友
 */
public class MessagesTest extends WuliTestCase {
	static WuliNetwork net() {
		return WuliNetwork.getInstance();
	}

	/** 发一条文字记录（active 不为 0 时参加这个活动），返回记录 id */
	static long record(User u, String text, long active) {
		// The new record's id is read from the nested "record" object of the JSON reply.
		JSONObject o = (JSONObject) net().record(u.getId(), active, 0, 1, 0, text, true, 0, null, null, null, 0, 0, null,
				null, null).getData();
		return o.getJSONObject("record").getLongValue("record_id");
	}

	@Test
	public void eachMessageOpensItsScreen() throws Exception {
		User me = newUser("我");
		User zhang = newUser("张三");
		User li = newUser("李四");
		User wang = newUser("王五");
		FriendsTest.befriend(me, zhang);
		FriendsTest.befriend(li, wang);
		me = FriendsTest.befriend(me, li);
		long rec = record(me, "宝宝会走路了", 0);
		net().reply(zhang.getId(), rec, "真棒", 0, null, null, null, null);
		net().userrecords(zhang.getId(), me.getId(), 0, 20, null, null, null);
		net().sayhitofriend(zhang.getId(), me.getId(), "想听你的声音", 8, null);
		net().recommendfriend(li.getId(), me.getId(), String.valueOf(wang.getId()), null);
		record(zhang, "笑了", 1);
		net().newgroup(zhang.getId(), "宝宝圈", "一起玩", 1, 3, null, null);
		long group = ((JSONObject) net().querygroup(zhang.getId(), "宝宝圈", null).getData()).getJSONArray("list")
				.getJSONObject(0).getLongValue("group_id");
		net().grouprecmd(zhang.getId(), group, String.valueOf(me.getId()), null);
		net().joingroup(me.getId(), group, 1, 0, null);
		net().newtopic(zhang.getId(), group, 1, "明天聚会", "来吧", null, null);

		HomeActivity home = FriendsTest.home(me, R.id.message_pane);
		ListView list = home.findViewById(R.id.message_list);
		// Seven messages are expected, one from each server action above; waiting on the adapter
		// count covers the asynchronous fetch.
		waitUntil(() -> list.getAdapter().getCount() == 7);
		StartTest.print(home);
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			// A null view is fine because the list goes by position; getNextStartedActivity
			// consumes each intent, so every pass sees only the item just clicked.
			list.performItemClick(null, i, 0);
			Intent next = shadowOf(home).getNextStartedActivity();
			// null is stored when the click started no activity, as with the say-hi item at
			// position 4, which shows a dialog.
			opened.add(next == null ? null : next.getComponent().getShortClassName().replace(".activity.", ""));
		}
		// The order is the reverse of how the messages were made, newest first.
		assertEquals(Arrays.asList("TopicDetailActivity", "GroupDetailActivity", "ActivityDetailActivity",
				"AddFriendActivity", null, "PersonalHomeActivity", "RecordDetailActivity"), opened);
		// 想要照片和声音的招呼：先选照片
		list.performItemClick(null, 4, 0);
		// Choosing the dialog's second item must ask the system for content, i.e. pick a photo.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void addRecommendedFriend() throws Exception {
		User me = newUser("我");
		User li = newUser("李四");
		User wang = newUser("王五");
		FriendsTest.befriend(li, wang);
		FriendsTest.befriend(me, li);
		net().recommendfriend(li.getId(), me.getId(), String.valueOf(wang.getId()), null);

		HomeActivity home = FriendsTest.home(me, R.id.message_pane);
		ListView list = home.findViewById(R.id.message_list);
		// The row's add button sends 王五 a friend request on my behalf.
		FriendsTest.row(list, "向你推荐了好友 王五").findViewById(R.id.btnadd).performClick();
		FriendsTest.waitForToast("好友请求发出去啦");
		StartTest.print(home);
		assertEquals(Arrays.asList("我"), FriendsTest.requestsTo(wang));
	}
}
