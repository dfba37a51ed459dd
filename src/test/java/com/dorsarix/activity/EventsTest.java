/*
 * Drives the event screens through Robolectric, seeding users, friendships and records directly
 * through WuliNetwork. Most tests sign in and then call events(), which walks from the home
 * screen's group pane to the event list and keeps its controller in eventsScreen so the banner
 * test can pause and resume it. open then taps an event row and waits for its detail screen. The
 * tests treat event 1 as running, 2 as not yet started and 3 as ended. Most lookup helpers idle
 * the main looper first, so posted work and adapter changes land before a view is read.
 */
package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.WuliScrollLayout;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 活动：活动列表、活动详情与记录、参加活动、收藏、快速回复、获奖名单、分享（高屏幕，列表的每一行都排得下）
 */
@Config(qualifiers = "h1600dp")
public class EventsTest extends WuliTestCase {

	/**
	 * The banner has two screens and turns by itself as the looper clock advances; clicking a
	 * screen opens that event's detail.
	 */
	@Test
	public void groupListEventRowOpensTheEventsWithTheirBanner() throws Exception {
		signIn("妈妈");
		Activity events = events();
		StartTest.print(events);
		ListView list = (ListView) events.findViewById(R.id.activity_list);
		WuliScrollLayout banner = (WuliScrollLayout) events.findViewById(R.id.bannerlist);
		assertEquals(2, banner.getChildCount());
		assertEquals("宝宝的第一个笑脸", text(row(list, 1), R.id.activityname));
		assertEquals("活动结束了", text(row(list, 3), R.id.notice));
		// Six seconds of looper time move the banner from screen 0 to screen 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, banner.getCurScreen());
		// 离开活动列表再回来：横幅接着翻
		eventsScreen.pause();
		// Time passes while paused; after resuming and one more second the banner is back on 0,
		// since with two screens it wraps from 1. The next six seconds reach 1 again, showing the
		// timer runs after resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		eventsScreen.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, banner.getCurScreen());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, banner.getCurScreen());
		// performClick returns true only when a click listener ran, so this also checks the banner
		// screen is clickable.
		assertTrue(banner.getChildAt(1).performClick());
		Activity detail = follow(events);
		waitUntil(() -> text(detail, R.id.title).equals("亲子户外日"));
	}

	@Test
	public void eventShowsItsInfoAndTheRecordsPostedIntoIt() throws Exception {
		User friend = newUser("小雨妈妈");
		User me = signIn("豆豆妈妈");
		WuliNetwork net = WuliNetwork.getInstance();
		// Friendship is added in both directions before the friend posts into event 1, and that
		// post then shows in the detail's record list.
		net.addFriend(friend.getId(), me.getId(), null);
		net.addFriend(me.getId(), friend.getId(), null);
		post(friend, 1, "第一次笑");

		Activity detail = open(events(), 1);
		click(detail, R.id.moreinfo);
		StartTest.print(detail);
		assertEquals("晒出宝宝最灿烂的笑容，收到表情最多的三位妈妈有奖。", text(detail, R.id.info));
		assertEquals("线上", text(detail, R.id.place));
		// The friend who posted is the one visitor in the grid.
		assertEquals(1, ((GridView) detail.findViewById(R.id.visitors)).getAdapter().getCount());
		assertTrue(shows(detail, "小雨妈妈:第一次笑"));

		post(friend, 1, "第二次笑");
		// After refresh the new record appears and the earlier one is still shown.
		click(detail, R.id.refresh_btn);
		waitUntil(() -> shows(detail, "小雨妈妈:第二次笑"));
		assertTrue(shows(detail, "小雨妈妈:第一次笑"));
	}

	@Test
	public void postingAnEarlierRecordFromTheListAndAWordRecordFromTheEvent() throws Exception {
		User me = signIn("乐乐妈妈");
		post(me, 0, "公园里");
		Activity events = events();
		View row = row((ListView) events.findViewById(R.id.activity_list), 1);
		// The row's record count is read before posting, so the check below expects exactly one
		// more.
		int count = Integer.parseInt(text(row, R.id.count));
		// The click goes to addRecord's parent; the assertion also checks that parent has a
		// listener.
		assertTrue(((View) row.findViewById(R.id.addRecord).getParent()).performClick());
		// Item 3 of the posting choices opens the list of earlier records.
		choose(3);
		earlierRecord(events);
		waitUntil(() -> "参加活动成功".equals(ShadowToast.getTextOfLatestToast()));
		// The same row view is read again and must show the count plus one.
		assertEquals(String.valueOf(count + 1), text(row, R.id.count));

		Activity detail = open(events, 1);
		assertTrue(shows(detail, "乐乐妈妈:公园里"));
		addRecord(detail, 2);
		Activity word = follow(detail);
		((EditText) word.findViewById(R.id.content)).setText("今天会翻身了");
		click(word, R.id.btn_next);
		waitUntil(() -> shows(detail, "今天会翻身了"));

		// The earlier record was already added to this event through the list above, so posting it
		// again is refused with a toast.
		addRecord(detail, 3);
		earlierRecord(detail);
		waitUntil(() -> "这条记录已经参加了这个活动".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anEventNotRunningTakesNoPostsNorQuickReplies() throws Exception {
		signIn("贝贝妈妈");
		Activity events = events();
		Activity coming = open(events, 2);
		// The latest dialog is remembered so the next assertion can show that tapping addRecord on
		// a not-yet-started event opens no choice dialog.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		click(coming, R.id.addRecord);
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());

		Activity ended = open(events, 3);
		View icon = find(ended.getWindow().getDecorView(), v -> v.getId() == R.id.rightFastreply_icon);
		String before = count(icon);
		assertTrue(icon.performClick());
		// Neither the icon's own count nor the count on a freshly opened detail for the same
		// record changes after the tap.
		assertEquals(before, count(icon));
		assertEquals(before, count(fastReply(open(events(), 3), ((_Record) icon.getTag()).getRecordID())));
	}

	@Test
	public void postingAPhotoAndAPhotoWithVoiceIntoAnEvent() throws Exception {
		signIn("壮壮妈妈");
		Activity detail = open(events(), 1);

		addRecord(detail, 1);
		// gallery returns the same screen, so follow picks up the activity started after the
		// picture came back.
		Activity word = follow(gallery(detail));
		((EditText) word.findViewById(R.id.content)).setText("晒太阳");
		click(word, R.id.btn_next);
		waitUntil(() -> shows(detail, "壮壮妈妈:晒太阳"));

		addRecord(detail, 0);
		Activity picture = follow(gallery(detail));
		View record = picture.findViewById(R.id.btn_record);
		// Pressing the record button starts recording; microphone then writes into the file the
		// recorder is using.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		microphone();
		// About 1.1 s of real time passes between press and release so the recorded duration
		// reaches at least one second.
		Thread.sleep(1100);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Depending on timing the shown duration may round to 1 or 2 seconds, so either is
		// accepted.
		click(picture, R.id.btn_pub);
		// 带声音的记录显示它的时长，如 1"
		waitUntil(() -> shows(detail, "1\"") || shows(detail, "2\""));
	}

	@Test
	public void favouringAnEventIsKept() throws Exception {
		signIn("果果妈妈");
		Activity detail = open(events(), 1);
		int count = Integer.parseInt(text(detail, R.id.favorite_count));
		click(detail, R.id.favorite_icon);
		waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The count on the open detail rises by one right after the success toast.
		assertEquals(String.valueOf(count + 1), text(detail, R.id.favorite_count));

		Activity again = open(events(), 1);
		assertEquals(String.valueOf(count + 1), text(again, R.id.favorite_count));
		click(again, R.id.favorite_icon);
		// A second click on a favoured event removes the favour; the local count drops at once.
		// The wait then checks a freshly opened detail shows the original count too.
		assertEquals(String.valueOf(count), text(again, R.id.favorite_count));
		waitUntil(() -> text(open(events(), 1), R.id.favorite_count).equals(String.valueOf(count)));
	}

	@Test
	public void quickReplyOnAnEventRecordCountsOnce() throws Exception {
		long id = post(newUser("毛毛妈妈"), 1, "学爬");
		signIn("西西妈妈");
		Activity detail = open(events(), 1);
		View icon = fastReply(detail, id);
		// Two taps on the same quick-reply icon still give a count of 1, both on this screen and
		// on a reopened detail.
		assertTrue(icon.performClick());
		assertTrue(icon.performClick());
		assertEquals("1", count(icon));
		waitUntil(() -> "1".equals(count(fastReply(open(events(), 1), id))));
	}

	@Test
	public void anEndedEventShowsItsAwards() throws Exception {
		signIn("笑笑妈妈");
		Activity detail = open(events(), 3);
		ViewGroup rank = (ViewGroup) detail.findViewById(R.id.userrank);
		// The first two ranking cells show counts 2 and 1; the fourth cell opens the award list.
		assertEquals("2", text(rank.getChildAt(0), R.id.count));
		assertEquals("1", text(rank.getChildAt(1), R.id.count));
		assertTrue(rank.getChildAt(3).performClick());
		Activity awards = follow(detail);
		ListView list = (ListView) awards.findViewById(R.id.list);
		waitUntil(() -> list.getChildCount() == 3);
		StartTest.print(awards);
		assertEquals("年年有余", text(list.getChildAt(0), R.id.username));
		assertEquals("一等奖：全家福摄影券", text(list.getChildAt(0), R.id.award));
		assertEquals("0", text(list.getChildAt(2), R.id.exp_count));
		// Clicking a row opens the record detail, while clicking a row's user photo opens the
		// add-friend screen.
		assertTrue(list.performItemClick(list.getChildAt(1), 1, 1));
		assertEquals(RecordDetailActivity.class, follow(awards).getClass());
		assertTrue(list.getChildAt(2).findViewById(R.id.userphoto).performClick());
		assertEquals(AddFriendActivity.class, follow(awards).getClass());
	}

	@Test
	public void sharingAnEventToWeiboThroughSignInAndToWeixin() throws Exception {
		signIn("安安妈妈");
		Activity detail = open(events(), 1);
		click(detail, R.id.weibo);
		// The share button only starts an activity; the test builds WeiboOAuthActivity from that
		// intent itself.
		Intent request = shadowOf(detail).getNextStartedActivity();
		Activity oauth = launch(WeiboOAuthActivity.class, request);
		// 这里的 WebView 不载入页面：像浏览器那样取来授权页，点页面上的“授权”，把它转去的回调地址交给 WebViewClient
		WebView web = (WebView) oauth.findViewById(R.id.webview);
		// The shadow records the URL the WebView was asked to load, and the page is fetched from
		// it directly.
		URL page = new URL(shadowOf(web).getLastLoadedUrl());
		// The group captures the href of the element with id "authorize".
		Matcher link = Pattern.compile("id=\"authorize\" href=\"([^\"]*)\"")
				.matcher(new String(page.openStream().readAllBytes(), "UTF-8"));
		assertTrue(link.find());
		// The href is resolved against the page URL after turning &amp; back into &.
		HttpURLConnection authorize = (HttpURLConnection) new URL(page, link.group(1).replace("&amp;", "&")).openConnection();
		// Redirects are not followed so the callback address stays in the Location header.
		authorize.setInstanceFollowRedirects(false);
		// A true return means the activity's WebViewClient handled the callback address itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location")));
		waitUntil(oauth::isFinishing);
		// Robolectric does not deliver results between activities, so the OAuth activity's result
		// is handed to the detail screen by hand.
		shadowOf(detail).receiveResult(request, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
		waitUntil(() -> "共享成功".equals(ShadowToast.getTextOfLatestToast()));

		// Weixin sharing is tried only after the event image has loaded.
		waitUntil(((AsyncImageView) detail.findViewById(R.id.activity_img))::isLoaded);
		// SENT_REQS is shared across tests, so it is cleared to count only the two clicks below.
		WXAPIFactory.SENT_REQS.clear();
		click(detail, R.id.weixin);
		click(detail, R.id.pengyouquan);
		assertEquals(2, WXAPIFactory.SENT_REQS.size());
		// Index 1 is the request sent by the pengyouquan button, which targets the timeline scene.
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.SENT_REQS.get(1);
		assertEquals("分享一个唔哩宝宝空间活动给大家，活动主题为：宝宝的第一个笑脸，赶快上传照片一起参加吧", sent.message.title);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
	}

	/** 主界面 → 圈子页 → 活动一行 → 活动列表 */
	private ActivityController<ActiveActivity> eventsScreen;

	private Activity events() throws Exception {
		Activity home = launch(HomeActivity.class, new Intent());
		click(home, R.id.group_pane);
		// Gives the home screen time to switch to the group pane before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ListView groups = (ListView) home.findViewById(R.id.group_list);
		// The list must show more than one row before the event group is looked for.
		waitUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1);
		int row = -1;
		// The loop does not stop at a match, so the last group of type 0 is the one clicked.
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			Object item = groups.getAdapter().getItem(i);
			if (item instanceof Group && ((Group) item).getGroupType() == 0) {
				row = i;
			}
		}
		assertTrue(groups.performItemClick(null, row, 0));
		// The started intent is checked and then launched with buildActivity, whose setup runs
		// create, start and resume.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ActiveActivity.class.getName(), intent.getComponent().getClassName());
		eventsScreen = Robolectric.buildActivity(ActiveActivity.class, intent).setup();
		Activity events = eventsScreen.get();
		ListView list = (ListView) events.findViewById(R.id.activity_list);
		waitUntil(() -> list.getAdapter() != null);
		// Idling lets the list lay out its rows so row() can find them.
		shadowOf(Looper.getMainLooper()).idle();
		return events;
	}

	/** 活动列表里这个活动的一行 */
	private static View row(ListView list, long id) {
		// Only rows the list has built as children are searched, so an event not laid out fails
		// the assertion.
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof com.dorsarix.bean.Activity && ((com.dorsarix.bean.Activity) tag).getAactivityId() == id) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("列表里没有活动 " + id);
	}

	/** 在活动列表里点活动的标题，等活动详情载入 */
	private Activity open(Activity events, long id) throws Exception {
		View row = row((ListView) events.findViewById(R.id.activity_list), id);
		// The click is sent to the row's title area, and follow picks up the detail activity it
		// starts.
		assertTrue(row.findViewById(R.id.title_parent).performClick());
		Activity detail = follow(events);
		ListView records = (ListView) detail.findViewById(R.id.list);
		// The detail counts as loaded once the record list has an adapter and the favourite block
		// is on screen.
		waitUntil(() -> records.getAdapter() != null && records.findViewById(R.id.favorite_parent).isShown());
		return detail;
	}

	/** 点活动详情里“我要参加活动”，在“活动跟帖”里选一项 */
	private static void addRecord(Activity detail, int item) {
		assertTrue(detail.findViewById(R.id.addRecord).performClick());
		choose(item);
	}

	/** 在最近弹出的选择框里选一项 */
	private static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Position and id are both the item index.
		assertTrue(dialog.getListView().performItemClick(null, item, item));
	}

	/** 在打开的“以前记录”里选自己的第一条照片记录，点“确定” */
	private static void earlierRecord(Activity from) throws Exception {
		Activity history = follow(from);
		ListView list = (ListView) history.findViewById(R.id.list);
		// Waits for the list to show a record; findViewById returns the first left_record in view
		// order.
		waitUntil(() -> list.findViewById(R.id.left_record) != null);
		assertTrue(list.findViewById(R.id.left_record).performClick());
		click(history, R.id.pub);
	}

	/** 这里没有麦克风：往录音机正在写的文件里写进一段 AMR 声音 */
	private static void microphone() throws Exception {
		File newest = null;
		// Picks the temp file named public_amr with the newest modification time; on equal times a
		// later file in the listing wins.
		for (File f : new File(SysUtil.getAppStoragePath(), "temp").listFiles()) {
			if (f.getName().startsWith("public_amr") && (newest == null || f.lastModified() >= newest.lastModified())) {
				newest = f;
			}
		}
		// Replaces the file's content with the AMR header line only.
		Files.write(newest.toPath(), "#!AMR\n".getBytes("US-ASCII"));
	}

	/** 在“请选择照片”里选“选择照片”，相册选回一张图 */
	private static Activity gallery(Activity screen) throws Exception {
		// Item 1 of the photo dialog asks for a picture with ACTION_GET_CONTENT, checked below.
		choose(1);
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File file = File.createTempFile("photo", ".png");
		Files.write(file.toPath(), png());
		// A 64 × 48 PNG written to a temp file is returned as the picked picture's URI with
		// RESULT_OK.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return screen;
	}

	/** 活动详情里这条记录的快速回复图标 */
	private static View fastReply(Activity detail, long recordId) {
		shadowOf(Looper.getMainLooper()).idle();
		// Both left and right icons are checked; the icon's tag holds the record whose id is
		// compared.
		View icon = find(detail.getWindow().getDecorView(), v -> (v.getId() == R.id.leftFastreply_icon
				|| v.getId() == R.id.rightFastreply_icon) && ((_Record) v.getTag()).getRecordID() == recordId);
		assertNotNull("详情里没有这条记录", icon);
		return icon;
	}

	/** 快速回复图标旁的计数 */
	private static String count(View icon) {
		shadowOf(Looper.getMainLooper()).idle();
		View cell = (View) icon.getParent();
		// A left icon's count is in leftCount, and a right icon's count is in rightCount.
		return text(cell, icon.getId() == R.id.leftFastreply_icon ? R.id.leftCount : R.id.rightCount);
	}

	/** 在后台为 user 发一条照片记录（activeId 0 不参加活动） */
	private static long post(User user, long activeId, String content) throws Exception {
		// Posts a record straight through WuliNetwork with the PNG below as its picture; activeId
		// picks the event.
		NetworkResult nr = WuliNetwork.getInstance().record(user.getId(), activeId, 0, 2, 0, content, true, 0, null, png(),
				null, 0, 0, null, null, null);
		// Code "0" means success; otherwise the server's message is shown in the failure.
		assertEquals(nr.getMessage(), "0", nr.getCode());
		// The new record's id is read from data.record.record_id in the JSON reply.
		return ((com.alibaba.fastjson.JSONObject) nr.getData()).getJSONObject("record").getLongValue("record_id");
	}

	/**
	 * Encodes a new 64 × 48 RGB image, black since its pixels start at zero, as PNG bytes.
	 */
	private static byte[] png() throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		// Idles first so pending updates reach the view before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** 界面上有显示这段文字的控件 */
	private static boolean shows(Activity screen, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		return find(screen.getWindow().getDecorView(),
				v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null;
	}

	/** 显示着的控件里第一个合条件的 */
	private static View find(View view, Predicate<View> which) {
		// A view that is not VISIBLE hides its whole subtree, so only views the user could see are
		// matched.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (which.test(view)) {
			return view;
		}
		// Children are searched depth first in order, and the first match is returned.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
