package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.User;
import com.dorsarix.cache.Config;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * 提醒：首页在前台时轮询角标，后台时的新消息通知，屏幕开关，积分弹窗
 */
public class NotifyTest extends WuliTestCase {

	@Test
	public void badgesShowWhatTheServerCountsWhileHomeIsInFront() throws Exception {
		User me = signIn("乐乐妈");
		assertEquals("0", WuliNetwork.getInstance().millstone(me.getId(), null, null).getCode());
		User other = newUser("路人甲");
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		NetworkResult nr = WuliNetwork.getInstance().record(other.getId(), 0, 0, 2, 0, "晒太阳", true, 0, null, png,
				null, 0, 0, null, null, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());

		ActivityController<HomeActivity> home = home();
		HomeActivity screen = home.get();
		waitUntil(() -> screen.findViewById(R.id.menu_msg_icon).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.psersonal_msg_icon).getVisibility());

		// 有人请求加好友；回到首页时再问一次
		assertEquals("0", WuliNetwork.getInstance().addFriend(newUser("路人乙").getId(), me.getId(), null).getCode());
		home.pause().resume();
		waitUntil(() -> screen.findViewById(R.id.psersonal_msg_icon).getVisibility() == View.VISIBLE);

		// 菜单：精选有新记录，知识没有
		click(screen, R.id.btn_menu);
		frames(screen, 60);
		assertEquals("新", badge(screen, "唔哩精选"));
		assertEquals(null, badge(screen, "知识"));
	}

	/** 画 n 帧（每帧 16 毫秒）：宿主不画屏幕，页面的滑动要靠画帧才走完 */
	private static void frames(HomeActivity screen, int n) {
		View decor = screen.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) {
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
				return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
			}
		}
		throw new AssertionError("菜单里没有 " + label);
	}

	/** 以后的一次启动：闪屏进入首页 */
	private static ActivityController<HomeActivity> home() throws Exception {
		Config.getInstance().setUsed();
		SplashActivity splash = launch(SplashActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, intent).setup();
	}
}
