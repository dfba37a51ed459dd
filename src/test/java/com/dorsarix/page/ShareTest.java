/*
 * Tests sharing of records from the home list, with the app started through SplashActivity as a
 * returning user. Shares to QZone and Weibo go through the server, after an OAuth page is
 * completed when the account is not yet bound. WeChat shares are checked as the requests
 * WXAPIFactory records. WXEntryActivity turns WeChat's answer into a toast, and the share switches
 * on the publish screen keep their state. Records are posted directly through WuliNetwork, and
 * server.shared gives the record ids shared for a user on one platform.
 */
package com.dorsarix.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.SplashActivity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.Config;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 分享记录：经服务器分享到QQ空间/新浪微博（未绑定时先过授权页），分享到微信会话与朋友圈，微信的应答
 */
public class ShareTest extends WuliTestCase {

	@Test
	public void shareToQZoneSignsInFirstThenSharesThroughTheServer() throws Exception {
		User me = signIn("果果妈");
		// The returned id is matched against what the server reports as shared.
		long id = post(me, 1, "宝宝会走路了", null, null);
		Activity home = home();
		waitUntil(() -> row(home, 0) != null);

		// Item 0 is QZone; the user is not bound yet, so the page starts an OAuth activity first.
		choose(home, 0, 0);
		ShadowActivity.IntentForResult signin = shadowOf(home).getNextStartedActivityForResult();
		Activity oauth = authorize(signin.intent);
		shadowOf(home).receiveResult(signin.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
		// Once the OAuth result arrives, the page shares through the server and toasts the
		// outcome.
		assertEquals("分享成功", toast());
		assertEquals(Arrays.asList(id), server.shared(me.getId(), 2));
		assertTrue(WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(2));

		// 已绑定：直接分享；记录已被删掉时显示服务器的话
		ShadowToast.reset();
		// Deleting the record on the server makes the next share come back with the server's
		// message.
		assertEquals("0", WuliNetwork.getInstance().delrecord(me.getId(), id, null).getCode());
		// Clears earlier start records, so the null check below shows that a bound account starts
		// no OAuth screen.
		shadowOf(home).clearNextStartedActivities();
		choose(home, 0, 0);
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		assertEquals("这条记录已经被删除了", toast());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "h2000dp")
	public void shareToWeixinSendsTextPictureAndVoiceAndShowsWeixinsAnswer() throws Exception {
		User me = signIn("豆豆爸");
		// The app's own icon supplies real PNG bytes.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		post(me, 1, "第一次叫爸爸", null, null);
		post(me, 2, "在公园", png, null);
		post(me, 10, "唱歌", png, "#!AMR\n0123456789".getBytes("ISO-8859-1"));
		Activity home = home();
		// Rows run newest first: row 0 is the voice record, row 1 the picture, row 2 the text.
		waitUntil(() -> row(home, 2) != null);
		// Waits until the picture is in the image cache, because the WeChat share reads it for
		// thumbData.
		waitUntil(() -> ImageLoader.getInstance().getImageCache().getImageFile(record(home, 1).getRecordImageUrl(), null) != null);

		WXAPIFactory.SENT_REQS.clear();
		// Item 2 sends to a WeChat session and item 3 to the timeline, as the scenes asserted
		// below show.
		choose(home, 0, 2);
		choose(home, 1, 3);
		choose(home, 2, 2);
		assertEquals(3, WXAPIFactory.SENT_REQS.size());
		SendMessageToWX.Req voice = (SendMessageToWX.Req) WXAPIFactory.SENT_REQS.get(0);
		SendMessageToWX.Req picture = (SendMessageToWX.Req) WXAPIFactory.SENT_REQS.get(1);
		SendMessageToWX.Req text = (SendMessageToWX.Req) WXAPIFactory.SENT_REQS.get(2);
		assertEquals(SendMessageToWX.Req.WXSceneSession, voice.scene);
		// The music URL is the record's audio URL with .amr replaced by .mp3.
		assertEquals(record(home, 0).getAudioUrl().replace(".amr", ".mp3"), ((WXMusicObject) voice.message.mediaObject).musicUrl);
		assertEquals("唱歌", voice.message.title);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, picture.scene);
		assertEquals("http://www.wuliwuli.com", ((WXWebpageObject) picture.message.mediaObject).webpageUrl);
		assertTrue(picture.message.thumbData.length > 0);
		assertEquals("第一次叫爸爸", ((WXTextObject) text.message.mediaObject).text);

		// 微信把结果交回 WXEntryActivity
		Intent answer = new Intent().putExtra(WXAPIFactory.EXTRA_ERR_CODE, -2);
		// setup runs the activity up to resume; with error code -2 in its intent, it toasts the
		// cancel message and finishes straight away.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		assertTrue(entry.isFinishing());
		assertEquals("分享已取消", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void publishSwitchesShareTheNewRecordAndAreRemembered() throws Exception {
		User me = signIn("糖糖妈");
		Activity home = home();
		Activity publish = publishScreen(home);
		// With Weibo unbound, turning its switch on starts OAuth from the publish screen itself.
		click(publish, R.id.weibo_share);
		ShadowActivity.IntentForResult signin = shadowOf(publish).getNextStartedActivityForResult();
		Activity oauth = authorize(signin.intent);
		shadowOf(publish).receiveResult(signin.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
		((TextView) publish.findViewById(R.id.content)).setText("今天去动物园");
		click(publish, R.id.btn_next);
		// Publishing closes the screen at once; the Weibo share happens afterwards, hence the
		// wait.
		assertTrue(publish.isFinishing());
		waitUntil(() -> server.shared(me.getId(), 1).size() == 1);
		// The QZone switch was left off, so nothing was shared there.
		assertEquals(0, server.shared(me.getId(), 2).size());

		// 下次发布时微博开关还开着
		publish = publishScreen(home);
		// The new publish screen shows Weibo on and QZone gray, so the switch state outlived the
		// previous screen.
		assertEquals(R.drawable.icon_weibo, icon(publish, R.id.weibo_share));
		assertEquals(R.drawable.icon_qzone_gray, icon(publish, R.id.qzone_share));
	}

	/** 首页的发布按钮，选"文字"，打开发布界面 */
	private static Activity publishScreen(Activity home) throws Exception {
		click(home, R.id.pub_btn);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pub_text).performClick());
		// Lets delayed main-looper work from the dialog run, so the editor start is recorded
		// before follow reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return follow(home);
	}

	private static int icon(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** 发一条记录（文字 1，照片 2，照片+声音 10），返回它的 id */
	private static long post(User me, int type, String text, byte[] picture, byte[] voice) {
		NetworkResult nr = WuliNetwork.getInstance().record(me.getId(), 0, 0, type, voice == null ? 0 : 3, text,
				true, 0, null, picture, voice, 0, 0, null, null, null);
		// On failure, the server's message becomes the assertion text.
		assertEquals(nr.getMessage(), "0", nr.getCode());
		// The new id sits under record in the response data, as record_id.
		return ((com.alibaba.fastjson.JSONObject) nr.getData()).getJSONObject("record").getLongValue("record_id");
	}

	/** 以后的一次启动：闪屏进入首页 */
	private static Activity home() throws Exception {
		// Marks the app as used before, so the splash screen takes the path that ends in
		// HomeActivity, which is asserted below.
		Config.getInstance().setUsed();
		SplashActivity splash = launch(SplashActivity.class, null);
		// Advances the main looper by three seconds so the splash delay passes and the next screen
		// is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity home = follow(splash);
		assertEquals(HomeActivity.class, home.getClass());
		return home;
	}

	/** 首页第 n 条记录的行（从新到旧） */
	private static View row(Activity home, int n) {
		ListView list = (ListView) home.findViewById(R.id.records);
		for (int i = 0; i < list.getChildCount(); i++) {
			View pub = list.getChildAt(i).findViewById(R.id.btn_pub);
			// Only rows with a visible share button count; n is counted down, and the row where it
			// reaches 0 is returned, so n = 1 returns the second such row. The result is null when
			// there are fewer.
			if (pub != null && pub.getVisibility() == View.VISIBLE && n-- == 0) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static _Record record(Activity home, int n) {
		// The share button's tag holds the row's record.
		return (_Record) row(home, n).findViewById(R.id.btn_pub).getTag();
	}

	/** 点第 n 条记录的分享按钮，在菜单（QZone、新浪微博、微信、微信朋友圈、删除）里选一项 */
	private static void choose(Activity home, int n, int item) {
		assertTrue(row(home, n).findViewById(R.id.btn_pub).performClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.getListView().performItemClick(null, item, item));
		// Runs the work the menu click posted, so its effects are in place when choose returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 打开授权页，像用户那样点页面上的"授权"，WebView 随之转到回调地址 */
	private static Activity authorize(Intent intent) throws Exception {
		Activity oauth = launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		WebView web = (WebView) oauth.findViewById(R.id.webview);
		URL page = new URL(shadowOf(web).getLastLoadedUrl());
		// The WebView does not fetch pages under Robolectric, so the authorization page is read
		// directly from its URL.
		Matcher link = Pattern.compile("id=\"authorize\" href=\"([^\"]*)\"")
				.matcher(new String(page.openStream().readAllBytes(), "UTF-8"));
		assertTrue(link.find());
		// The href is resolved against the page URL, which handles relative and absolute links,
		// and the redirect is not followed, so that Location can be read.
		HttpURLConnection c = (HttpURLConnection) new URL(page, link.group(1).replace("&amp;", "&")).openConnection();
		c.setInstanceFollowRedirects(false);
		// True means the screen's client takes the callback address itself instead of letting the
		// WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
		waitUntil(oauth::isFinishing);
		return oauth;
	}

	private static String toast() throws Exception {
		// The toast may come after asynchronous work, so the test waits until one exists.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
