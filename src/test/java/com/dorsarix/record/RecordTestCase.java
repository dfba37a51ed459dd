/*
 * Shared helpers for record tests: they set up friends and records by calling the network
 * singleton directly, drive screens through Robolectric activity controllers, and fake touches,
 * picks and swipes while advancing the main looper. sScreens maps each live screen to its
 * controller. start adds an entry, open pauses the screen it leaves, and back or openHome remove
 * and destroy the screen that closes. open and back need both screens to have come from start or
 * open, or the map lookup returns null.
 */
package com.dorsarix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.SplashActivity;
import com.dorsarix.bean.User;
import com.dorsarix.cache.Config;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 记录相关测试的共同部分：在后台准备好友和记录，以老用户身份从闪屏进入首页
 */
public abstract class RecordTestCase extends WuliTestCase {

	/** a 向 b 发好友请求，b 同意；返回同意后的 b（带好友列表） */
	protected static User befriend(User a, User b) {
		// The request's own result is not checked; the acceptance below is asserted, and the
		// server message becomes the failure text.
		WuliNetwork.getInstance().addFriend(a.getId(), b.getId(), null);
		NetworkResult nr = WuliNetwork.getInstance().friendRequest(b.getId(), a.getId(), true, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());
		return (User) nr.getData();
	}

	/** 在后台发一条文字记录，返回它的 id */
	protected static long word(User u, String text) {
		// Only the user id and the text vary; every other argument stays fixed.
		NetworkResult nr = WuliNetwork.getInstance().record(u.getId(), 0, 0, 1, 0, text, true, 0, null, null, null,
				0, 0, null, null, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());
		// The id is read from data.record.record_id of the fastjson reply.
		return ((JSONObject) nr.getData()).getJSONObject("record").getLongValue("record_id");
	}

	/** 已登录的老用户打开应用：闪屏三秒后由 switchActivity(5) 进入首页 */
	protected static HomeActivity openHome(User user) throws Exception {
		// Login and the used flag are both set before the splash screen is built.
		WuliApplication.getInstance().login(user);
		Config.getInstance().setUsed();
		SplashActivity splash = start(SplashActivity.class, null);
		// Three seconds of looper time run the splash screen's delayed work; without it open finds
		// no started intent and its assertNotNull fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity home = open(splash);
		// open only paused the splash screen, so here it finishes its lifecycle and leaves the
		// map.
		sScreens.remove(splash).pause().stop().destroy();
		assertTrue(home instanceof HomeActivity);
		return (HomeActivity) home;
	}

	/**
	 * Static, keyed by activity instance, so later helpers can drive the lifecycle of a screen
	 * they are given.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> sScreens = new HashMap<>();

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() brings the screen to resumed and visible; focus is added as for a foreground
		// screen.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
		sScreens.put(c.get(), c);
		return c.get();
	}

	/** 打开 from 最后发出的界面 Intent 所指的界面（得到窗口焦点），from 转入后台 */
	@SuppressWarnings("unchecked")
	protected static Activity open(Activity from) throws Exception {
		// This takes the intent off the shadow's queue, so a second call sees the next started
		// screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " 没有打开新界面", intent);
		// The screen it leaves loses focus and is paused but not stopped, so back() can resume it.
		sScreens.get(from).windowFocusChanged(false).pause();
		// The intent must name an explicit component, because the class is loaded by that name.
		return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** 已经 finish 的界面关掉，回到 back；带结果时交给 back 的 onActivityResult */
	protected static void back(Activity closed, Activity back) {
		assertTrue(closed.getClass().getSimpleName() + " 没有关闭", closed.isFinishing());
		ShadowActivity shadow = shadowOf(closed);
		sScreens.remove(closed).pause().stop().destroy();
		// A plain finish without setResult has a null intent and RESULT_CANCELED, so nothing is
		// delivered; setResult(RESULT_OK) alone passes because -1 is not 0.
		if (shadow.getResultIntent() != null || shadow.getResultCode() != Activity.RESULT_CANCELED) {
			// The closed screen's own intent is the one it was started with, which lets the shadow
			// match the original request code.
			shadowOf(back).receiveResult(closed.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		}
		sScreens.get(back).resume().windowFocusChanged(true);
	}

	/** 等列表的记录行数到 n（不算头尾） */
	protected static void waitRows(ListView list, int n) throws Exception {
		// The adapter check comes first so rows is never asked of a list without one.
		waitUntil(() -> list.getAdapter() != null && rows(list) == n);
	}

	/** 一张 PNG 照片 */
	protected static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fresh TYPE_INT_RGB image is all zero, so the bytes are a black PNG of the given size.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** frames 帧的 AMR-NB 声音（每帧 20 毫秒） */
	protected static byte[] amr(int frames) {
		// Each frame takes 32 bytes after the 6-byte header; 50 frames give 1606 bytes, one second
		// of sound.
		byte[] data = new byte[6 + frames * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
		for (int i = 0; i < frames; i++) {
			// Only the first byte of each frame is set; the other 31 stay zero.
			data[6 + i * 32] = 0x3c;
		}
		return data;
	}

	/** 相册里的一张照片：写到外部存储上的小 PNG，返回选图应答 */
	protected static Intent gallery(String name, int width, int height) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), png(width, height));
		// Only the data Uri is set, the shape a picker's result takes.
		return new Intent().setData(Uri.fromFile(file));
	}

	/** 在最近弹出的选择框里点第 index 项 */
	protected static void choose(int index) {
		// A dialog must already be showing, or this returns null.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * 按住录音按钮两秒再松开。录音机的输出文件由测试替它写进录下的声音 voice（Robolectric 的录音机什么也不写；null
	 * 就是什么也没录下）
	 */
	protected static void holdToRecord(View button, byte[] voice) throws Exception {
		// mkdirs makes sure list() below does not return null for a missing folder.
		File temp = new File(SysUtil.getAppStoragePath(), "temp");
		temp.mkdirs();
		// Names taken before the press let the new recording file be told apart from older ones.
		List<String> before = Arrays.asList(temp.list());
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		File[] recorded = temp.listFiles((dir, name) -> name.startsWith("public_amr") && !before.contains(name));
		// The press must create exactly one new file whose name starts with "public_amr".
		assertEquals(1, recorded.length);
		if (voice != null) {
			// The voice is written while the button is still held, before the release.
			Files.write(recorded[0].toPath(), voice);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The up event is timed 2000 ms after the down event, matching the time the looper was
		// advanced.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** 手指在列表上往上划一下 */
	protected static void swipeUp(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		int h = view.getHeight();
		// With h = 1000 the finger goes down at 800, moves 60 px every 30 ms to 200, and lifts
		// there at 600 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * 0.8f, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, h * (0.8f - i * 0.06f), 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, h * 0.2f, 0));
		// One second of looper time lets the scroll or fling settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** 往上划，直到列表的最后一行露出来 */
	protected static void toEnd(ListView list) {
		for (int i = 0; list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			// Fails after 50 swipes instead of looping forever on a list that will not scroll.
			assertTrue("划不到列表底", i < 50);
			swipeUp(list);
		}
	}

	/** 点列表底的“点击加载更多” */
	protected static void tapMore(ListView list) {
		list.setSelection(list.getCount() - 1);
		// Idling lays the list out again, so the last child is the footer row.
		shadowOf(Looper.getMainLooper()).idle();
		TextView more = (TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.value);
		assertEquals("点击加载更多", more.getText().toString());
		// performClick returns true only when a click listener is set.
		assertTrue(more.performClick());
	}

	/** 界面上看得见的文字 */
	protected static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden view's whole subtree is skipped, since the recursion stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Nonempty texts are joined depth-first as "[text] "; two labels A and B give "[A] [B]
			// ".
			sb.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
