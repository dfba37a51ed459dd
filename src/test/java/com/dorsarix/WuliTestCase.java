/*
 * Base for Robolectric tests. It starts one Backend per JVM for the app to talk to and marks
 * external storage as mounted before each test. Helpers run the main looper until a condition
 * holds, launch activities, follow the intent an activity started, click views and register users.
 * Every launched activity is recorded so its content view can be hidden after the test.
 */
package com.dorsarix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dorsarix.bean.User;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.MD5;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import backend.Backend;

/**
 * 测试的共同基础：后台替身（每个测试类的 JVM 一个）、等待后台线程、跟着应用自己发出的 Intent 打开下一个界面
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WuliTestCase {
	protected static Backend server;
	private static int sUsers;
	private static final List<Activity> sLaunched = new ArrayList<Activity>();

	@BeforeClass
	public static void startServer() {
		// The static field lasts across test classes in the same JVM, so the server starts only
		// once there.
		if (server == null) {
			server = Backend.startForApp();
		}
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** 处理主线程消息，直到条件成立（后台线程的请求在这期间完成） */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 15 seconds. Main-looper messages are drained before each
		// check so results posted from background threads get handled. The assert fails the test
		// once the deadline passes.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			assertTrue("超时未等到结果", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** 列表的行数（不算头尾） */
	protected static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		sLaunched.add(activity);
		return activity;
	}

	/** 测试完，它打开的界面不再排版：晚到的图片不会让后面的测试重排这些旧界面 */
	@After
	public void leaveLaunched() {
		for (Activity screen : sLaunched) {
			screen.findViewById(android.R.id.content).setVisibility(View.GONE);
		}
		sLaunched.clear();
	}

	/** 打开 from 最后发出的界面 Intent 所指的界面 */
	@SuppressWarnings("unchecked")
	protected static Activity follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " 没有打开新界面", intent);
		// The class is loaded by name from the intent's component, so only explicit intents can be
		// followed; a null intent fails the assert first.
		return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	protected static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertNotNull("界面上没有这个控件", view);
		assertTrue(view.performClick());
	}

	/** 在后台注册一个新用户（邮箱登录），返回它 */
	protected static User newUser(String nickname) {
		// The counter plus nanoTime keeps emails distinct across tests sharing one server. The
		// birth time is 200 days before now.
		String email = "u" + (++sUsers) + "_" + System.nanoTime() + "@example.com";
		NetworkResult nr = WuliNetwork.getInstance().register(email, null, "E" + MD5.Md5(email),
				"secret", nickname, 1, System.currentTimeMillis() - 200L * 24 * 3600 * 1000, "小宝", 1, null, null, null);
		// Code "0" means success; otherwise the server's message becomes the failure text.
		assertTrue(nr.getMessage(), "0".equals(nr.getCode()));
		return (User) nr.getData();
	}

	/** 注册并以他登录（应用自己的 login） */
	protected static User signIn(String nickname) {
		User user = newUser(nickname);
		WuliApplication.getInstance().login(user);
		return user;
	}
}
