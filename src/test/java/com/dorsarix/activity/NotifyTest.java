/*
 * Covers reminders: the badges home shows while in front, the notification CheckNewInfoService
 * posts while another app is on top, the screen broadcasts that stop and start that service, and
 * the credit popup after publishing. Data is set up straight on the server through WuliNetwork.
 * The private home helper launches splash as a returning user and builds HomeActivity from the
 * intent splash started; frames advances time while drawing, and badge reads a menu row's marker.
 */
package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.User;
import com.dorsarix.cache.Config;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * 提醒：首页在前台时轮询角标，后台时的新消息通知，屏幕开关，积分弹窗
 */
public class NotifyTest extends WuliTestCase {

	@Test
	public void badgesShowWhatTheServerCountsWhileHomeIsInFront() throws Exception {
		User me = signIn("乐乐妈");
		// 她已看过到期的里程碑；别人发了一张公开的照片（精选）
		assertEquals("0", WuliNetwork.getInstance().millstone(me.getId(), null, null).getCode());
		User other = newUser("路人甲");
		// The app icon is read from the source tree as image bytes, so the path only resolves when
		// the tests run from the project root.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		NetworkResult nr = WuliNetwork.getInstance().record(other.getId(), 0, 0, 2, 0, "晒太阳", true, 0, null, png,
				null, 0, 0, null, null, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());

		ActivityController<HomeActivity> home = home();
		HomeActivity screen = home.get();
		// The featured record lights the menu badge, while the personal badge stays off because no
		// friend request exists yet.
		waitUntil(() -> screen.findViewById(R.id.menu_msg_icon).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.psersonal_msg_icon).getVisibility());

		// 有人请求加好友；回到首页时再问一次
		assertEquals("0", WuliNetwork.getInstance().addFriend(newUser("路人乙").getId(), me.getId(), null).getCode());
		// Pausing and resuming makes home ask the server again.
		home.pause().resume();
		waitUntil(() -> screen.findViewById(R.id.psersonal_msg_icon).getVisibility() == View.VISIBLE);

		// 菜单：精选有新记录，知识没有
		click(screen, R.id.btn_menu);
		frames(screen, 60);
		assertEquals("新", badge(screen, "唔哩精选"));
		assertEquals(null, badge(screen, "知识"));

		// 菜单关上后，好友的新记录在下一次轮询时点亮首页的角标
		ListView menu = (ListView) screen.findViewById(R.id.menuitems);
		// Tapping the first item closes the menu; 60 frames let the slide finish.
		assertTrue(menu.performItemClick(menu.getChildAt(0), 0, 0));
		frames(screen, 60);
		User friend = newUser("路人丁");
		WuliNetwork.getInstance().addFriend(friend.getId(), me.getId(), null);
		// The friendship is requested and accepted so that the new record counts as a friend's.
		WuliNetwork.getInstance().friendRequest(me.getId(), friend.getId(), true, null);
		assertEquals("0", WuliNetwork.getInstance().record(friend.getId(), 0, 0, 1, 0, "会爬了", true, 0, null, null,
				null, 0, 0, null, null, null).getCode());
		// Nothing has polled since the record was made, so the home badge is still off until the
		// resume below.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.home_msg_icon).getVisibility());
		home.pause().resume();
		waitUntil(() -> screen.findViewById(R.id.home_msg_icon).getVisibility() == View.VISIBLE);
	}

	@Test
	public void inTheBackgroundTheServiceStartedByHomeNotifiesWhatIsNew() throws Exception {
		User me = signIn("妞妞妈");
		assertEquals("0", WuliNetwork.getInstance().addFriend(newUser("路人丙").getId(), me.getId(), null).getCode());
		assertEquals("0", WuliNetwork.getInstance().addFriend(newUser("路人丁").getId(), me.getId(), null).getCode());
		// 好友在我的记录下评论了一句，又送了个表情
		User friend = newUser("好友");
		WuliNetwork.getInstance().addFriend(me.getId(), friend.getId(), null);
		WuliNetwork.getInstance().addFriend(friend.getId(), me.getId(), null);
		long id = ((JSONObject) WuliNetwork.getInstance().record(me.getId(), 0, 0, 1, 0, "会翻身了", true, 0, null, null,
				null, 0, 0, null, null, null).getData()).getJSONObject("record").getLongValue("record_id");
		WuliNetwork.getInstance().reply(friend.getId(), id, "真棒", 0, null, null, null, null);
		WuliNetwork.getInstance().fastreply(friend.getId(), id, 2, null);
		// Captured before home starts so the expected notification count includes however many
		// milestones are due for this account.
		Vector<?> due = (Vector<?>) ((Hashtable<?, ?>) WuliNetwork.getInstance().message(me.getId(), "important_message",
				null).getData()).get("important_message");
		home();

		// 首页启动的服务；用户切到了别的应用
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CheckNewInfoService.class.getName(), started.getComponent().getClassName());
		// A task list whose top activity is the launcher makes the app look like it is in the
		// background.
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other));
		// The service is built from the captured intent and started here, since the recorded start
		// did not run it.
		Robolectric.buildService(CheckNewInfoService.class, started).create().startCommand(0, 1);

		// 一分钟后第一次检查：到期的里程碑、评论、表情和好友请求（两个合成一条）；标题是最新的一条
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The check runs in real time, not looper time, so the loop sleeps in 500 ms steps and
		// fails with the message once 90 seconds pass.
		long end = System.currentTimeMillis() + 90000;
		while (shadowOf(nm).getNotification(CheckNewInfoService.NOTIFICATIONS_ID_NORMALINFO) == null) {
			assertTrue("一分半钟内没有通知", System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
		Notification n = shadowOf(nm).getNotification(CheckNewInfoService.NOTIFICATIONS_ID_NORMALINFO);
		// The notification's RemoteViews are inflated into a FrameLayout to read the text it would
		// show.
		View shown = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("好友给你的记录送了表情", ((TextView) shown.findViewById(R.id.titleText)).getText());
		int milestones = due.size() - 1; // 最后一项是条数
		// Three is the comment, the emoji, and the two friend requests merged into one; with four
		// entries in due, three are milestones and the text is "共6条新通知".
		assertEquals("共" + (milestones + 3) + "条新通知", ((TextView) shown.findViewById(R.id.contentStr)).getText());
		assertEquals(SplashActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void screenOffStopsTheCheckServiceAndScreenOnStartsIt() {
		Application app = RuntimeEnvironment.getApplication();
		// Screen off must stop the service and start nothing; screen on must start it again.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CheckNewInfoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedService());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CheckNewInfoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void publishingEarnsCreditShownInAPopupOverHome() throws Exception {
		signIn("壮壮爸");
		ActivityController<HomeActivity> home = home();
		click(home.get(), R.id.pub_btn);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pub_text).performClick());
		// 500 ms lets the chosen publish option start its activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		// Home is paused before the publish screen is built, as when one screen covers another.
		home.pause();
		ActivityController<WordPublishActivity> publish = Robolectric.buildActivity(WordPublishActivity.class, intent).setup();
		((TextView) publish.get().findViewById(R.id.content)).setText("学会翻身了");
		click(publish.get(), R.id.btn_next);
		// 发布界面关上，回到首页
		publish.pause();
		// Home resumes before the publish screen is stopped and destroyed, the order Android uses
		// when returning.
		home.resume();
		publish.stop().destroy();

		// The popup is detected by its credit_change view.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.credit_change) != null);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals("+5", ((TextView) popup.findViewById(R.id.credit_change)).getText().toString());
		// After 1.5 s of looper time the popup must have closed itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(popup.isShowing());
	}

	/** 画 n 帧（每帧 16 毫秒）：宿主不画屏幕，页面的滑动要靠画帧才走完 */
	private static void frames(HomeActivity screen, int n) {
		View decor = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the window must already be laid out with a
		// non-zero width and height or createBitmap throws.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) {
			// Each frame is 16 ms, so 60 frames advance about 960 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	/** 菜单里这一项的"新"字，没有时 null */
	private static String badge(HomeActivity screen, String label) {
		ListView menu = (ListView) screen.findViewById(R.id.menuitems);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.label);
			if (text != null && label.equals(text.getText().toString())) {
				TextView state = (TextView) row.findViewById(R.id.state);
				// A hidden state view counts as no badge even if it still holds text.
				return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
			}
		}
		// A missing label fails loudly instead of being read as "no badge".
		throw new AssertionError("菜单里没有 " + label);
	}

	/** 以后的一次启动：闪屏进入首页 */
	private static ActivityController<HomeActivity> home() throws Exception {
		Config.getInstance().setUsed();
		SplashActivity splash = launch(SplashActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The intent splash started is reused so home gets whatever extras splash put in it.
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, intent).setup();
	}
}
