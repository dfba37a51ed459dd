/*
 * Shared helpers for the group and topic screen tests. Static methods create groups, memberships,
 * topics and friendships through the network singleton and assert a "0" result code, then open
 * screens with Robolectric and read them back as text. start records each activity with its
 * controller in sScreens. next pauses the screen it leaves, opens the screen named by that
 * screen's last started Intent, then stops and hides the old one and notes it in sStopped; back
 * reverses this. leaveScreens runs after every test: it stops the screens that are still running,
 * hides them all and clears both collections.
 */
package com.dorsarix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 圈子与话题测试的共同部分：在后台建圈子、话题，打开圈子页，读界面上的文字（屏幕够高，列表各行都排得下）
 */
@Config(qualifiers = "w360dp-h2400dp")
abstract class GroupTestCase extends WuliTestCase {
	static final WuliNetwork NET = WuliNetwork.getInstance();

	/** 用户在后台建的圈子（joinWay 1 公开，2 要审核），按名字查回来 */
	static Group group(User owner, String name, int joinWay) {
		NetworkResult nr = NET.newgroup(owner.getId(), name, name + "的介绍", joinWay, 3, null, null);
		// The server message is the assertion message, so a failed creation shows why it failed.
		assertEquals(nr.getMessage(), "0", nr.getCode());
		return find(owner, name);
	}

	@SuppressWarnings("unchecked")
	static Group find(User viewer, String name) {
		NetworkResult nr = NET.querygroup(viewer.getId(), name, null);
		// The parsed map's "list" entry is cast unchecked to a list of groups.
		List<Group> list = (List<Group>) DataParser.parserQueryGroup((JSONObject) nr.getData()).get("list");
		// Only an exact name match counts, so any other groups in the query result are skipped;
		// the first exact match wins.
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
		// The new topic is parsed from the topic_info object of the creation response rather than
		// queried again.
		return (Topic) DataParser.parserFactory(14).parser(((JSONObject) nr.getData()).getJSONObject("topic_info"));
	}

	static void befriend(User a, User b) {
		// Requests are sent in both directions, and only the second request's code is asserted.
		NET.addFriend(a.getId(), b.getId(), null);
		assertEquals("0", NET.addFriend(b.getId(), a.getId(), null).getCode());
	}

	/**
	 * Maps each activity to the controller that drives it, so next, back and leaveScreens can move
	 * that screen through its lifecycle; entries live across tests until leaveScreens clears them.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> sScreens = new HashMap<Activity, ActivityController<? extends Activity>>();
	/**
	 * Screens already stopped by next, so leaveScreens does not stop them a second time.
	 */
	private static final Set<Activity> sStopped = new HashSet<Activity>();

	/** 打开界面并记下它，好在别的界面盖住它、又回到它时像 Android 那样暂停、停下、恢复 */
	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() carries the activity through create, start and resume before it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		sScreens.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * 打开 from 最后发出的界面 Intent 所指的界面；from 先暂停，新界面出来后停下。设备上停下的界面不再排版，
	 * Robolectric 却照排，所以把它的内容收起
	 */
	@SuppressWarnings("unchecked")
	static Activity next(Activity from) throws Exception {
		// Robolectric removes the intent from the started queue when it returns it, so each
		// started screen is consumed once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " 没有打开新界面", intent);
		// A screen not opened through start has no controller, so it is neither paused nor stopped
		// nor hidden.
		ActivityController<? extends Activity> below = sScreens.get(from);
		if (below != null) {
			below.pause();
		}
		// The intent must name an explicit component, because the class is loaded from that
		// component's name.
		Activity screen = start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		if (below != null) {
			// The old screen stops only after the new one is resumed, which follows Android's
			// order: pause the old screen, show the new one, then stop the old one.
			below.stop();
			sStopped.add(from);
			from.findViewById(android.R.id.content).setVisibility(View.GONE);
		}
		return screen;
	}

	/** 测试完，用户离开了它打开的界面：停下并不再显示（留在内存里的界面不再排版，不会抢先绑定后面测试的数据） */
	@After
	public void leaveScreens() {
		for (Map.Entry<Activity, ActivityController<? extends Activity>> e : sScreens.entrySet()) {
			if (!e.getKey().isFinishing() && !sStopped.contains(e.getKey())) {
				e.getValue().pause().stop();
			}
			e.getKey().findViewById(android.R.id.content).setVisibility(View.GONE);
		}
		sScreens.clear();
		sStopped.clear();
	}

	/** 上面的界面关了，回到 screen */
	static void back(Activity screen) {
		// The content is made visible before restart and resume so the screen lays out again; the
		// screen must have been opened by start, or the lookup returns null.
		screen.findViewById(android.R.id.content).setVisibility(View.VISIBLE);
		sScreens.get(screen).restart().resume();
		sStopped.remove(screen);
	}

	/** 登录后的首页，切到圈子页，等列表出来 */
	static HomeActivity groupTab() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent(WuliApplication.getInstance(), HomeActivity.class));
		click(home, R.id.group_pane);
		// Advances the main looper 400 ms so that delayed work posted by the tab switch runs.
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
		return start(screen, intent);
	}

	/** 列表里显示这段文字的那一行 */
	static View row(ListView list, String text) {
		// Idling first lets pending adapter updates bind their rows, because only child rows that
		// are attached are searched, not every adapter item.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// The failure message lists all visible list text, which helps show what was there
		// instead.
		throw new AssertionError("列表里没有 " + text + "：" + text(list));
	}

	/** 点列表里显示这段文字的那一行 */
	static void tap(ListView list, String text) {
		View row = row(list, text);
		// The position is taken from the row view itself, so any header rows are already counted
		// in it.
		int position = list.getPositionForView(row);
		// performItemClick returns true only when the list has an item click listener, so a list
		// without one fails here.
		assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
	}

	/** 点这一行里的控件 */
	static void click(View row, int id) {
		// The click must reach a listener; the looper then idles so that work posted by the click
		// has run before the caller checks anything.
		assertTrue(row.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 界面上（可见的）所有文字 */
	static String text(View view) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	static String text(Activity screen) {
		return text(screen.getWindow().getDecorView());
	}

	/**
	 * Hidden or gone views are skipped with their whole subtree. Each TextView, which includes
	 * buttons and edit fields, adds its text and a '|', so two views showing "A" and "B" give
	 * "A|B|".
	 */
	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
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
		// String.valueOf turns a dialog that has no message into the text "null" rather than
		// throwing.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	static void confirm() {
		AlertDialog d = dialog();
		// The latest dialog must still be showing; a dialog that was already dismissed fails here.
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 相册里的一张图片（PNG 文件） */
	static Uri picture(String name) throws Exception {
		File file = new File(WuliApplication.getInstance().getCacheDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a 60 by 40 ARGB bitmap as a PNG into the app cache; PNG is lossless, so the
			// quality value has no effect.
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** 在界面的“请选择照片”对话框里选相册，相册交回这张图片 */
	static void pick(Activity screen, Uri picture) throws Exception {
		// Item 1 of the photo chooser is taken as the gallery, and the next line checks this by
		// requiring an ACTION_GET_CONTENT intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery result comes back as RESULT_OK with the picture URI as its data, as a picker
		// would return it.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
	}
}
