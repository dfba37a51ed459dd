/*
 * Launches the app through SplashActivity twice: the first run lands on HelpActivity, and once
 * Config records activation, the next run lands on AnohotRecordActivity. print and collect write a
 * screen's visible text to standard output and are shared by the other activity tests.
 */
package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsarix.WuliTestCase;
import com.dorsarix.cache.Config;

import java.time.Duration;

import org.junit.Test;

/**
 * 应用的启动（README 的启动命令就是它）：闪屏，安装统计，首次运行的帮助页，之后进入精选记录
 */
public class StartTest extends WuliTestCase {

	@Test
	public void firstRunShowsHelpThenLaterRunsGoToFeaturedRecords() throws Exception {
		Activity screen = splash();
		assertEquals(HelpActivity.class, screen.getClass());
		print(screen);
		// The second launch only skips help once activation is stored, so it waits for that first.
		waitUntil(() -> Config.getInstance().isActivited());

		screen = splash();
		assertEquals(AnohotRecordActivity.class, screen.getClass());
		print(screen);
	}

	private Activity splash() throws Exception {
		SplashActivity splash = launch(SplashActivity.class, null);
		// Three seconds of looper time covers the splash delay, after which splash must be
		// finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		return follow(splash);
	}

	/** 打印应用到达的界面和它显示的文字 */
	static void print(Activity screen) {
		StringBuilder text = new StringBuilder();
		collect(screen.getWindow().getDecorView(), text);
		System.out.println("界面: " + screen.getClass().getSimpleName() + "  显示: " + text);
	}

	private static void collect(View view, StringBuilder text) {
		// An invisible view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are left out; each text is bracketed so neighbouring texts stay apart.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
