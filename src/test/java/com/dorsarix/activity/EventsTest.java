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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.User;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.widget.WuliScrollLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 活动：活动列表、活动详情与记录、参加活动、收藏、快速回复、获奖名单、分享（高屏幕，列表的每一行都排得下）
 */
@Config(qualifiers = "h1600dp")
public class EventsTest extends WuliTestCase {

	@Test
	public void eventsListShowsBannerAndEventsRunningFirst() throws Exception {
		signIn("妈妈");
		Activity events = events();
		StartTest.print(events);
		ListView list = (ListView) events.findViewById(R.id.activity_list);
		WuliScrollLayout banner = (WuliScrollLayout) events.findViewById(R.id.bannerlist);
		assertEquals(2, banner.getChildCount());
		assertEquals("宝宝的第一个笑脸", text(row(list, 1), R.id.activityname));
		assertEquals("活动结束了", text(row(list, 3), R.id.notice));
		assertTrue(banner.getChildAt(1).performClick());
		Activity detail = follow(events);
		waitUntil(() -> text(detail, R.id.title).equals("亲子户外日"));
	}

	@Test
	public void eventShowsItsInfoAndTheRecordsPostedIntoIt() throws Exception {
		User friend = newUser("小雨妈妈");
		User me = signIn("豆豆妈妈");
		WuliNetwork net = WuliNetwork.getInstance();
		net.addFriend(friend.getId(), me.getId(), null);
		net.addFriend(me.getId(), friend.getId(), null);
		post(friend, 1, "第一次笑");

		Activity detail = open(events(), 1);
		click(detail, R.id.moreinfo);
		StartTest.print(detail);
		assertEquals("晒出宝宝最灿烂的笑容，收到表情最多的三位妈妈有奖。", text(detail, R.id.info));
		assertEquals("线上", text(detail, R.id.place));
		assertEquals(1, ((GridView) detail.findViewById(R.id.visitors)).getAdapter().getCount());
		assertTrue(shows(detail, "小雨妈妈:第一次笑"));
	}

	@Test
	public void postingIntoAnEventByWordAndByAnEarlierRecord() throws Exception {
		User me = signIn("乐乐妈妈");
		post(me, 0, "公园里");
		Activity detail = open(events(), 1);

		addRecord(detail, 2);
		Activity word = follow(detail);
		((EditText) word.findViewById(R.id.content)).setText("今天会翻身了");
		click(word, R.id.btn_next);
		waitUntil(() -> shows(detail, "今天会翻身了"));

		addRecord(detail, 3);
		Activity history = follow(detail);
		ListView list = (ListView) history.findViewById(R.id.list);
		waitUntil(() -> list.getChildCount() > 0 && list.findViewById(R.id.left_record) != null);
		assertTrue(list.findViewById(R.id.left_record).performClick());
		click(history, R.id.pub);
		waitUntil(() -> "参加活动成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shows(detail, "乐乐妈妈:公园里"));
		StartTest.print(detail);
	}

	/** 主界面 → 圈子页 → 活动一行 → 活动列表 */
	private Activity events() throws Exception {
		Activity home = launch(HomeActivity.class, new Intent());
		click(home, R.id.group_pane);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ListView groups = (ListView) home.findViewById(R.id.group_list);
		waitUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1);
		int row = -1;
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			Object item = groups.getAdapter().getItem(i);
			if (item instanceof Group && ((Group) item).getGroupType() == 0) {
				row = i;
			}
		}
		assertTrue(groups.performItemClick(null, row, 0));
		Activity events = follow(home);
		assertEquals(ActiveActivity.class, events.getClass());
		ListView list = (ListView) events.findViewById(R.id.activity_list);
		waitUntil(() -> list.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return events;
	}

	/** 活动列表里这个活动的一行 */
	private static View row(ListView list, long id) {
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
		assertTrue(row.findViewById(R.id.title_parent).performClick());
		Activity detail = follow(events);
		ListView records = (ListView) detail.findViewById(R.id.list);
		waitUntil(() -> records.getAdapter() != null && records.findViewById(R.id.favorite_parent).isShown());
		return detail;
	}

	/** 点活动详情里“我要参加活动”，在“活动跟帖”里选一项 */
	private static void addRecord(Activity detail, int item) {
		assertTrue(detail.findViewById(R.id.addRecord).performClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.getListView().performItemClick(null, item, item));
	}

	/** 在后台为 user 发一条照片记录（activeId 0 不参加活动） */
	private static long post(User user, long activeId, String content) throws Exception {
		NetworkResult nr = WuliNetwork.getInstance().record(user.getId(), activeId, 0, 2, 0, content, true, 0, null, png(),
				null, 0, 0, null, null, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());
		return ((com.alibaba.fastjson.JSONObject) nr.getData()).getJSONObject("record").getLongValue("record_id");
	}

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
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** 界面上有显示这段文字的控件 */
	private static boolean shows(Activity screen, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		return shows(screen.getWindow().getDecorView(), text);
	}

	private static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
