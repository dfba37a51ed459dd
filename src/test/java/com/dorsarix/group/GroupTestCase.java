package com.dorsarix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.Topic;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

import java.time.Duration;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 圈子与话题测试的共同部分：在后台建圈子、话题，打开圈子页，读界面上的文字
 */
abstract class GroupTestCase extends WuliTestCase {
	static final WuliNetwork NET = WuliNetwork.getInstance();

	/** 用户在后台建的圈子（joinWay 1 公开，2 要审核），按名字查回来 */
	static Group group(User owner, String name, int joinWay) {
		NetworkResult nr = NET.newgroup(owner.getId(), name, name + "的介绍", joinWay, 3, null, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());
		return find(owner, name);
	}

	@SuppressWarnings("unchecked")
	static Group find(User viewer, String name) {
		NetworkResult nr = NET.querygroup(viewer.getId(), name, null);
		List<Group> list = (List<Group>) DataParser.parserQueryGroup((JSONObject) nr.getData()).get("list");
		for (Group g : list) {
			if (g.getGroupName().equals(name)) {
				return g;
			}
		}
		throw new AssertionError("没有圈子 " + name);
	}

	static void join(User user, Group group) {
		NetworkResult nr = NET.joingroup(user.getId(), group.getGroupId(), 1, 0, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());
	}

	static Topic topic(User author, Group group, String title, int type) {
		NetworkResult nr = NET.newtopic(author.getId(), group.getGroupId(), type, title, title + "，大家说说", null, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());
		return (Topic) DataParser.parserFactory(14).parser(((JSONObject) nr.getData()).getJSONObject("topic_info"));
	}

	static void befriend(User a, User b) {
		NET.addFriend(a.getId(), b.getId(), null);
		assertEquals("0", NET.addFriend(b.getId(), a.getId(), null).getCode());
	}

	/** 登录后的首页，切到圈子页，等列表出来 */
	static HomeActivity groupTab() throws Exception {
		HomeActivity home = launch(HomeActivity.class, new Intent(WuliApplication.getInstance(), HomeActivity.class));
		click(home, R.id.group_pane);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ListView list = (ListView) home.findViewById(R.id.group_list);
		waitUntil(() -> list != null && list.getAdapter() != null);
		return home;
	}

	/** 用应用的 Intent 打开一个界面，带上一个可序列化的附加值 */
	static <T extends Activity> T open(Class<T> screen, String key, java.io.Serializable value) {
		Intent intent = new Intent(WuliApplication.getInstance(), screen);
		Bundle bundle = new Bundle();
		bundle.putSerializable(key, value);
		intent.putExtras(bundle);
		return launch(screen, intent);
	}

	/** 列表中显示这段文字的那一行的位置（含头部） */
	static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (text(v).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("列表里没有 " + text + "：" + text(list));
	}

	static void tap(ListView list, String text) {
		int i = row(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** 界面上（可见的）所有文字 */
	static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	static String text(Activity screen) {
		return text(screen.getWindow().getDecorView());
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				collect(list.getAdapter().getView(i, null, list), out);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("没有对话框", d);
		return d;
	}

	static String dialogText() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	static void confirm() {
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
