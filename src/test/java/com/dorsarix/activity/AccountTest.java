/*
 * Drives the start-up and account screens end to end against the Backend: first-run help pages,
 * featured records without login, the four ways to log in, registration, email login, Weibo and QQ
 * OAuth, and logout from settings. Each test launches a screen, clicks or types, uses follow to
 * open whatever the screen started, and uses waitUntil for network results. authorize plays the
 * user's part on the OAuth page by fetching the page the WebView loaded and handing the redirect
 * back to the WebView's client.
 */
package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.User;
import com.dorsarix.cache.Config;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.widget.ViewFlow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动与帐号：首次运行的帮助页、未登录看精选、选登录方式、注册、唔哩帐号登录、微博和QQ登录、注销
 */
public class AccountTest extends WuliTestCase {

	/** A1：第一次运行到帮助页，最后一页的“进入”在未登录时去精选记录 */
	@Test
	public void firstRunHelpPagesEnterFeaturedRecords() throws Exception {
		// No Config.setUsed call precedes this, unlike the other tests, and the cast requires the
		// splash to lead to HelpActivity.
		HelpActivity help = (HelpActivity) splash();
		ViewFlow flow = (ViewFlow) help.findViewById(R.id.viewFlow);
		// Jump straight to the last page, where the enter button is.
		flow.setSelection(flow.getAdapter().getCount() - 1);
		assertTrue(flow.getSelectedView().findViewById(R.id.enter).performClick());
		assertEquals(AnohotRecordActivity.class, follow(help).getClass());
	}

	/** A2：精选的照片两张一行，拉到底再取一页并出现结尾；未登录点头像要先登录 */
	@Test
	public void featuredPicturesLoadMoreAndPortraitAsksToLogIn() throws Exception {
		User mom = newUser("晒图妈妈");
		byte[] png;
		try (InputStream in = WuliApplication.getInstance().getResources().openRawResource(R.drawable.help1)) {
			png = in.readAllBytes();
		}
		// With two pictures per row, the 10 rows awaited below hold at most 20 pictures, so
		// posting 21 leaves at least one for a further page.
		for (int i = 1; i <= 21; i++) {
			NetworkResult nr = WuliNetwork.getInstance().record(mom.getId(), 0, 0, 2, 0, "第" + i + "张", true, 1,
					null, png, null, 0, 0, null, "p.png", null);
			assertEquals(nr.getMessage(), "0", nr.getCode());
		}
		Config.getInstance().setUsed();
		AnohotRecordActivity hot = (AnohotRecordActivity) splash();
		ListView list = (ListView) hot.findViewById(R.id.anohot_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		int firstPage = list.getAdapter().getCount();
		// The first row starts with the last picture posted.
		assertEquals("晒图妈妈:第21张", ((TextView) list.getChildAt(0).findViewById(R.id.leftContent)).getText());

		list.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		// One down at y=400, then moves up to 0 in steps of 100, then up: an upward drag with the
		// last row selected, which pulls past the end of the list.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		for (int y = 300; y >= 0; y -= 100) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
		waitUntil(() -> list.getAdapter().getCount() > firstPage);
		// After the next page arrives, the list has exactly one footer view.
		assertEquals(1, list.getFooterViewsCount());

		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getChildAt(0).findViewById(R.id.leftPortrait).performClick());
		assertEquals("请先登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** A3：精选页的“登录”打开登录方式，四个按钮各自等结果打开自己的界面 */
	@Test
	public void loginTypeOpensEachWayToLogIn() throws Exception {
		Config.getInstance().setUsed();
		AnohotRecordActivity hot = (AnohotRecordActivity) splash();
		click(hot, R.id.login_btn);
		LoginTypeActivity type = (LoginTypeActivity) follow(hot);
		int[] buttons = { R.id.weibo_account, R.id.QZone_account, R.id.wuli_account, R.id.register };
		Class<?>[] screens = { WeiboOAuthActivity.class, QZoneOAuthActivity.class, WuliAccountLoginActivity.class,
				RegisterActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(type, buttons[i]);
			// Each button starts its screen for a result under LOGIN_REQUEST; the test checks only
			// the recorded intent and does not launch it.
			ShadowActivity.IntentForResult started = shadowOf(type).getNextStartedActivityForResult();
			assertEquals(LoginTypeActivity.LOGIN_REQUEST, started.requestCode);
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
		}
		click(type, R.id.btn_close);
		assertTrue(type.isFinishing());
	}

	/** A4：空昵称、已注册的邮箱各得提示；注册成功后推荐同年宝宝的妈妈，加上后进首页 */
	@Test
	public void registerThenRecommendedPeopleThenHome() throws Exception {
		// Registering this email first lets the form hit the already-registered error later.
		NetworkResult nr = WuliNetwork.getInstance().register("linju@example.com", null, null, "secret", "邻居妈妈", 1,
				System.currentTimeMillis(), "小米", 2, null, null, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());
		LoginTypeActivity type = launch(LoginTypeActivity.class, null);
		click(type, R.id.register);
		RegisterActivity reg = (RegisterActivity) follow(type);
		typeIn(reg, R.id.email, "linju@example.com");
		typeIn(reg, R.id.password, "secret");
		click(reg, R.id.register);
		// This toast is checked without waitUntil, so it must appear synchronously on the click.
		assertEquals("还没填写你的昵称呢", ShadowToast.getTextOfLatestToast());

		typeIn(reg, R.id.nickname, "新妈妈");
		typeIn(reg, R.id.babyname, "豆豆");
		click(reg, R.id.birthday);
		// Confirms whatever dialog the birthday field opened.
		ok();
		click(reg, R.id.register);
		// The duplicate email is refused by the server, so its toast arrives asynchronously.
		waitUntil(() -> "这个邮箱已经注册过了".equals(ShadowToast.getTextOfLatestToast()));

		typeIn(reg, R.id.email, "xin@example.com");
		click(reg, R.id.register);
		waitUntil(() -> reg.isFinishing());
		RecmdUserFriendActivity recmd = (RecmdUserFriendActivity) follow(reg);
		// text wraps each visible TextView in brackets, so this matches the neighbour's nickname
		// exactly.
		waitUntil(() -> text(recmd.getWindow().getDecorView()).contains("[邻居妈妈]"));
		click(recmd, R.id.finish);
		waitUntil(() -> recmd.isFinishing());
		assertEquals(HomeActivity.class, follow(recmd).getClass());
		assertEquals("新妈妈", WuliApplication.getInstance().getCurrentUser().getNickname());
	}

	/** A5：错的密码由服务器拒绝并显示它的话；忘记密码；对的密码进首页 */
	@Test
	public void accountLoginRefusesWrongPasswordAndSendsForgottenOne() throws Exception {
		User mom = newUser("登录妈妈");
		LoginTypeActivity type = launch(LoginTypeActivity.class, null);
		click(type, R.id.wuli_account);
		WuliAccountLoginActivity login = (WuliAccountLoginActivity) follow(type);
		typeIn(login, R.id.email, mom.getEmail());
		typeIn(login, R.id.password, "wrong");
		click(login, R.id.login);
		waitUntil(() -> "帐号或密码不对".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		click(login, R.id.getpassword);
		waitUntil(() -> "找回密码的信息已发送，请查收".equals(ShadowToast.getTextOfLatestToast()));

		typeIn(login, R.id.password, "secret");
		click(login, R.id.login);
		waitUntil(() -> login.isFinishing());
		assertEquals(HomeActivity.class, follow(login).getClass());
		assertEquals(mom.getId(), WuliApplication.getInstance().getCurrentUser().getId());
	}

	/** A6：微博取消授权不声不响地关掉；新帐号注册后到推荐好友，再用同一个QQ帐号登录就直接进首页 */
	@Test
	public void weiboAndQqSignIn() throws Exception {
		LoginTypeActivity type = launch(LoginTypeActivity.class, null);
		click(type, R.id.weibo_account);
		OAuthActivity oauth = (OAuthActivity) follow(type);
		// Following the cancel link must finish the OAuth screen with no toast shown.
		authorize(oauth, "cancel");
		assertTrue(oauth.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());

		click(type, R.id.weibo_account);
		OAuthActivity weibo = (OAuthActivity) follow(type);
		authorize(weibo, "authorize");
		waitUntil(() -> weibo.isFinishing());
		assertEquals(RecmdUserFriendActivity.class, follow(weibo).getClass());
		assertEquals("微博用户", WuliApplication.getInstance().getCurrentUser().getNickname());

		// The first QQ login creates a new account and leads to recommendations; after logout, the
		// same QQ account goes straight to HomeActivity.
		for (Class<?> next : new Class<?>[] { RecmdUserFriendActivity.class, HomeActivity.class }) {
			WuliApplication.getInstance().logout();
			click(type, R.id.QZone_account);
			OAuthActivity qq = (OAuthActivity) follow(type);
			authorize(qq, "authorize");
			waitUntil(() -> qq.isFinishing());
			assertEquals(next, follow(qq).getClass());
			assertEquals("QQ用户", WuliApplication.getInstance().getCurrentUser().getNickname());
		}
	}

	/** A7：菜单里的设置页注销：确认后存储清空，回到精选记录 */
	@Test
	public void logoutFromSettingsClearsStoresAndShowsFeaturedRecords() throws Exception {
		signIn("注销妈妈");
		Config.getInstance().setUsed();
		HomeActivity home = (HomeActivity) splash();
		// Wait until home records are stored, so the zero count checked at the end shows that
		// logout cleared them.
		waitUntil(() -> RecordDatabase.getHomeRecordDatabase().getRecords().length > 0);
		click(home, R.id.btn_menu);
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = (ListView) home.findViewById(R.id.menuitems);
		// The sixth menu row must read settings before it is clicked.
		assertTrue(text(menu.getChildAt(5)).contains("[设置]"));
		menu.performItemClick(menu.getChildAt(5), 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		click(home, R.id.logout);
		ok();
		assertEquals(AnohotRecordActivity.class, follow(home).getClass());
		assertNull(WuliApplication.getInstance().getCurrentUser());
		assertNull(Config.getInstance().getCurrentUser());
		assertEquals(0, RecordDatabase.getHomeRecordDatabase().getRecords().length);
	}

	/** A4：十位的帐号以字母开头，既不是邮箱也不是手机号，注册时提示 */
	@Test
	public void registerRefusesTenCharacterAccountStartingWithLetter() throws Exception {
		LoginTypeActivity type = launch(LoginTypeActivity.class, null);
		click(type, R.id.register);
		RegisterActivity reg = (RegisterActivity) follow(type);
		typeIn(reg, R.id.email, "a123456789");
		click(reg, R.id.register);
		assertEquals("请输入正确的邮箱或手机号", ShadowToast.getTextOfLatestToast());
	}

	/** 授权页：向替身取应用打开的授权页，照页上的链接（action）走，把跳回的地址交给 WebView 自己的 client */
	private static void authorize(OAuthActivity screen, String action) throws Exception {
		WebView web = (WebView) screen.findViewById(R.id.webview);
		URL page = new URL(shadowOf(web).getLastLoadedUrl());
		String html;
		try (InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		// Takes the href of the anchor whose id equals action; the page escapes & as &amp;, which
		// is undone before resolving the link against the page URL.
		Matcher link = Pattern.compile("id=\"" + action + "\" href=\"([^\"]+)\"").matcher(html);
		assertTrue(link.find());
		HttpURLConnection c = (HttpURLConnection) new URL(page, link.group(1).replace("&amp;", "&")).openConnection();
		// Redirects are not followed, so the Location header can go to the WebView client, which
		// must claim it by returning true.
		c.setInstanceFollowRedirects(false);
		String redirect = c.getHeaderField("Location");
		c.disconnect();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
	}

	private static Activity splash() throws Exception {
		SplashActivity splash = launch(SplashActivity.class, null);
		// Advances the main looper by 3 seconds so the splash's work due in that time runs before
		// follow looks for its intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return follow(splash);
	}

	private static void typeIn(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** 按最近弹出的对话框的确定 */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 看得见的文字，每段放在 [] 里 */
	private static String text(View view) {
		// Recursion descends only into visible views, so a hidden parent hides all of its
		// children's text.
		StringBuilder text = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				text.append('[').append(((TextView) view).getText()).append(']');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					text.append(text(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return text.toString();
	}
}
