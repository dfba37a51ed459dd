/*
 * Starts one later session as a signed-in user and follows it from the splash screen to home: the
 * area list is fetched and stored in Config, the update dialog appears, the personal badge lights
 * for a pending friend request, and the menu lists its entries.
 */
package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.User;
import com.dorsarix.cache.Config;
import com.dorsarix.network.WuliNetwork;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A8 首页的会话开始：地区取一次存下、检查更新、轮询消息数显示角标、菜单页和标签页就位。
 * 单独一个类：消息轮询是进程里的单例，在别的测试里开过首页后不会再取第一次
 */
public class HomeSessionTest extends WuliTestCase {

	@Test
	public void laterRunWithUserStartsTheSessionOnHome() throws Exception {
		// The test server is set to offer an update, which the session start must show as the 自动更新
		// dialog.
		server.setUpdate("9.0.0.0", "1.0.0.0");
		User me = signIn("首页妈妈");
		User other = newUser("想加好友的人");
		// A code of "0" is what these tests treat as success.
		assertEquals("0", WuliNetwork.getInstance().addFriend(other.getId(), me.getId(), null).getCode());
		// Marking the app as used sends the splash screen to home instead of the help page.
		Config.getInstance().setUsed();

		SplashActivity splash = launch(SplashActivity.class, null);
		// Three seconds of looper time lets the splash delay run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		HomeActivity home = (HomeActivity) follow(splash);
		waitUntil(() -> WuliApplication.getInstance().getAreas() != null);
		assertNotNull(Config.getInstance().getAreas());
		waitUntil(() -> home.findViewById(R.id.psersonal_msg_icon).getVisibility() == View.VISIBLE);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("自动更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		click(home, R.id.btn_menu);
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = (ListView) home.findViewById(R.id.menuitems);
		// The menu must list exactly six entries.
		assertEquals(6, menu.getAdapter().getCount());
		assertTrue(((TextView) home.findViewById(R.id.username)).getText().toString().startsWith("首页妈妈"));
		StartTest.print(home);
	}
}
