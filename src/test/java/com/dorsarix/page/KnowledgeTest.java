/*
 * Tests the growth timeline opened from the menu, where milestone rows appear with the records
 * tied to them. It also holds static helpers that the other page tests import: one launches the
 * home screen, one opens the timeline and waits for a row count, one finds a row by its title
 * text, and one completes an open-platform authorization page. Records are created directly
 * through WuliNetwork before the screen opens, so the timeline must show them on its first load.
 */
package com.dorsarix.page;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.WordPublishActivity;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.User;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.widget.Picture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * 知识（菜单第一项，成长足迹）：按宝宝年龄到了的里程碑和为它们记下的记录
 */
@Config(qualifiers = "w360dp-h1600dp")
public class KnowledgeTest extends WuliTestCase {

	@Test
	public void timelineShowsMilestonesAndTheRecordsMadeForThem() throws Exception {
		User user = signIn("妈妈");
		// A type 1 text record for milestone 8, which the test later finds under the 第一颗牙 row.
		publish(user, 1, "长出第一颗小牙了", null, 8);
		// A type 2 record carrying a generated PNG, for milestone 5; its image must finish loading
		// in the row.
		publish(user, 2, "会抬头啦", png(), 5);
		ListView list = timeline(home(), 3);

		View word = row(list, "第一颗牙");
		assertEquals("长出第一颗小牙了", text(word, R.id.content));
		assertEquals("妈妈", text(word, R.id.username));
		View picture = row(list, "会抬头");
		assertEquals("会抬头啦", text(picture, R.id.content));
		waitUntil(() -> ((Picture) picture.findViewById(R.id.picture)).isLoaded());
		View milestone = row(list, "会坐");
		// 会坐 has no record, so its record header stays GONE.
		assertEquals(View.GONE, milestone.findViewById(R.id.record_header).getVisibility());
		row(list, "满月");
	}

	@Test
	public void aMilestoneRowOffersToPublishARecordForIt() throws Exception {
		signIn("妈妈");
		HomeActivity home = home();
		View milestone = row(timeline(home, 3), "会坐");
		// Clicking a milestone row shows a popup; its publish_word entry starts
		// WordPublishActivity with the Milestone in the footprintid extra.
		assertTrue(milestone.performClick());
		PopupWindow popup = shadowOf(WuliApplication.getInstance()).getLatestPopupWindow();
		assertTrue(popup.getContentView().findViewById(R.id.publish_word).performClick());
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(WordPublishActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("会坐", ((Milestone) intent.getSerializableExtra("footprintid")).getTitle());
	}

	/** 在开放平台的授权页上点“授权”：页面跳到回调地址，WebView 把它交给界面 */
	static void authorize(Activity screen) throws Exception {
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// Fetches the page's HTML over HTTP itself, because the Robolectric WebView only records
		// the URL it was asked to load.
		String page = get(shadowOf(web).getLastLoadedUrl(), null);
		Matcher link = Pattern.compile("id=\"authorize\" href=\"([^\"]*)\"").matcher(page);
		assertTrue(link.find());
		String base = shadowOf(web).getLastLoadedUrl();
		// Keeps scheme and authority of the page URL and appends the href: indexOf("//") + 2 skips
		// the scheme, and the next "/" ends host and port, so the href is expected to start with
		// "/". The href is HTML-escaped, hence the &amp; replacement.
		String url = base.substring(0, base.indexOf("/", base.indexOf("//") + 2)) + link.group(1).replace("&amp;", "&");
		// The redirect target in Location is the callback address, handed to the screen's
		// WebViewClient as a navigation the page would have made.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, get(url, "Location"));
	}

	/** 取一个地址：header 为 null 时是正文，否则是那个应答头 */
	private static String get(String url, String header) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Without this, HttpURLConnection follows the redirect itself and the Location header of
		// the first answer is lost.
		c.setInstanceFollowRedirects(false);
		try (InputStream in = c.getInputStream()) {
			// Opening the input stream sends the request, so the header is read from a completed
			// response; the stream is closed either way.
			return header != null ? c.getHeaderField(header) : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static HomeActivity home() {
		return launch(HomeActivity.class, new Intent(WuliApplication.getInstance(), HomeActivity.class));
	}

	/** 从菜单打开“知识”，等时间线有 rows 行 */
	static ListView timeline(HomeActivity home, int rows) throws Exception {
		click(home, R.id.btn_menu);
		// The menu list appears only after the click has been processed.
		waitUntil(() -> home.findViewById(R.id.menuitems) != null);
		((ListView) home.findViewById(R.id.menuitems)).performItemClick(null, 1, 0);
		waitUntil(() -> home.findViewById(R.id.list) != null);
		ListView list = (ListView) home.findViewById(R.id.list);
		// The list always holds two rows besides the ones the caller counts, so timeline(home, 3)
		// waits for at least 5.
		waitUntil(() -> list.getAdapter().getCount() >= rows + 2);
		return list;
	}

	/** 时间线上标题为 title 的一行 */
	static View row(ListView list, String title) throws Exception {
		waitUntil(() -> true);
		// Only laid-out children are scanned, so a row scrolled off screen is not found; the
		// tall-screen qualifier on these tests keeps the rows needed here visible.
		for (int i = 0; i < list.getChildCount(); i++) {
			View knowledge = list.getChildAt(i).findViewById(R.id.knowledge);
			if (knowledge != null && title.contentEquals(((TextView) knowledge).getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("时间线上没有 " + title);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void publish(User user, int type, String text, byte[] picture, long msId) {
		// A failed record call fails here with a clear cause, instead of later as a missing row.
		assertEquals("0", WuliNetwork.getInstance().record(user.getId(), 0, System.currentTimeMillis(), type, 0, text, true,
				0, null, picture, null, 1, msId, null, null, null).getCode());
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40x30 bitmap compressed as PNG gives small but valid image bytes for a picture
		// record.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
