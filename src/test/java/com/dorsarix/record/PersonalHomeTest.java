/*
 * Covers personal pages: the user's own page in HomeActivity's personal tab, and another user's
 * page opened as PersonalHomeActivity from a record's portrait. Both tests seed enough records
 * that a first page of 20 plus one more page loads through tapMore, and both check rows by their
 * text. The own-page test switches tabs with the server stopped to see the cached first page and
 * the network toast. The friend test checks that a closed page drops its listeners, and that a
 * friend removed on the server is dropped from the current user both in memory and in Config.
 */
package com.dorsarix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.PersonalHomeActivity;
import com.dorsarix.bean.User;
import com.dorsarix.cache.Config;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.event.RecordEventDispatch;
import com.dorsarix.network.WuliNetwork;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * 个人主页：自己的（“我的”标签页）和别人的
 */
public class PersonalHomeTest extends RecordTestCase {

	/** 我的主页：封面、头像、积分、宝宝信息和自己的记录，点列表底加载下一页；断网时先显示存着的第一页 */
	@Test
	public void ownHomePageInItsTab() throws Exception {
		User me = newUser("妈妈");
		// The 19 earlier records plus the two below make 21 word records; with the join record the
		// page has 22 rows, 20 on the first page and 2 after tapMore.
		for (int i = 1; i <= 19; i++) {
			word(me, "早先的第" + i + "条");
		}
		word(me, "第一条");
		word(me, "第二条");
		WuliNetwork.getInstance().updateProfileImage(me.getId(), png(100, 100), null);
		// me is replaced by the user returned from the cover upload, so it carries the new cover
		// and the birthday read below.
		me = (User) WuliNetwork.getInstance().updateCoverImage(me.getId(), png(320, 160), null).getData();
		HomeActivity home = openHome(me);
		// The home feed is loaded before switching tabs, so the personal pane starts from a
		// settled screen.
		waitRows((ListView) home.findViewById(R.id.records), 20);
		tab(home, R.id.personal_pane);
		ListView list = (ListView) home.findViewById(R.id.records);
		waitRows(list, 20);
		assertEquals("115", ((TextView) home.findViewById(R.id.usercredit)).getText().toString());
		ImageView cover = (ImageView) home.findViewById(R.id.conver);
		ImageView portrait = (ImageView) home.findViewById(R.id.portrait);
		waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable && portrait.getDrawable() instanceof BitmapDrawable);
		assertEquals(20, RecordDatabase.getPersonalHomeRecordDatabase().getRecords().length);
		tapMore(list);
		waitRows(list, 22);
		toEnd(list);
		// The birthday is formatted with unpadded month and day, matching the text at the end of
		// the list.
		String born = new SimpleDateFormat("yyyy-M-d").format(new Date(me.getBirthday().getDate()));
		assertTrue(text(list).endsWith("[加入了唔哩] [赞0] [评论0] [小宝] [Born " + born + "] "));

		// 断网时再进来：先显示存着的第一页，再提示网断了
		tab(home, R.id.home_pane);
		server.stop();
		try {
			tab(home, R.id.personal_pane);
			ListView again = (ListView) home.findViewById(R.id.records);
			waitUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals("网断了，和宝贝玩一会儿再来", ShadowToast.getTextOfLatestToast());
			// These 20 rows come from the personal record database filled on the first visit.
			waitRows(again, 20);
			assertTrue(text(again).contains("[第二条]"));
		} finally {
			// Reassigns the shared server field so later tests reach a running backend.
			server = Backend.startForApp();
		}
	}

	/** 点好友的头像看他的主页，点列表底加载下一页；已经不是好友的，打开时提示，并从好友里去掉 */
	@Test
	public void friendsHomePage() throws Exception {
		User me = newUser("妈妈");
		User aunt = newUser("阿姨");
		User uncle = newUser("叔叔");
		befriend(aunt, me);
		me = befriend(uncle, me);
		// 18 earlier records plus two more give the aunt 20 word records; with her join record,
		// her page has 21 rows.
		for (int i = 1; i <= 18; i++) {
			word(aunt, "阿姨早先的第" + i + "条");
		}
		word(aunt, "阿姨的第一条");
		word(aunt, "阿姨的第二条");
		word(uncle, "叔叔的记录");
		HomeActivity home = openHome(me);
		ListView feed = (ListView) home.findViewById(R.id.records);
		waitRows(feed, 20);

		// The aunt's newest record is chosen because portraitOn searches only the rows currently
		// on screen.
		Activity page = portraitOn(home, feed, "阿姨的第二条");
		assertEquals(PersonalHomeActivity.class, page.getClass());
		ListView records = (ListView) page.findViewById(R.id.records);
		waitRows(records, 20);
		assertTrue(text(page.getWindow().getDecorView()).startsWith("[返回] [阿姨] [积分：] [110] [阿姨] [刚刚] "));
		assertTrue(text(records).contains("[阿姨的第二条] [赞0] [评论0]"));
		tapMore(records);
		// 21 rows: the first page of 20 plus the join record loaded by tapMore.
		waitRows(records, 21);
		click(page, R.id.back);
		back(page, home);
		// 关掉的页面不再收记录和当前用户的事件
		assertFalse(ReflectionHelpers.<List<?>>getField(RecordEventDispatch.getInstance(), "mListeners").contains(page));
		assertFalse(ReflectionHelpers.<List<?>>getField(WuliApplication.getInstance(), "mCurrentUserListeners").contains(page));
		// 从获奖名单打开时，界面先用 user 重取这个人
		assertEquals("阿姨", DataParser.parserUser((JSONObject) WuliNetwork.getInstance()
				.getUser(me.getId(), aunt.getId(), null).getData()).getNickname());

		// 叔叔在别处删了好友
		WuliNetwork.getInstance().deleteFriend(uncle.getId(), me.getId(), null);
		// The uncle's record is opened after the server has removed the friendship, while the
		// app's user still lists him as a friend.
		page = portraitOn(home, feed, "叔叔的记录");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("你们已经不是好友了", ShadowToast.getTextOfLatestToast());
		User current = WuliApplication.getInstance().getCurrentUser();
		assertFalse(current.isFriend(uncle.getId()));
		assertTrue(current.isFriend(aunt.getId()));
		// Config holds the stored copy of the current user, so the uncle must be gone there as
		// well.
		assertFalse(Config.getInstance().getCurrentUser().isFriend(uncle.getId()));
	}

	/** 在首页点开显示着 text 的记录，再点记录上的头像 */
	private static Activity portraitOn(HomeActivity home, ListView feed, String text) throws Exception {
		for (int i = 0; i < feed.getChildCount(); i++) {
			if (text(feed.getChildAt(i)).contains(text)) {
				assertTrue(feed.getChildAt(i).performClick());
				Activity detail = open(home);
				waitUntil(() -> ((ListView) detail.findViewById(R.id.list)).getAdapter() != null);
				click(detail, R.id.userphoto);
				return open(detail);
			}
		}
		throw new AssertionError("首页没有 " + text);
	}

	/**
	 * Idles half a second after the tab click so the pane switch and its posted work finish before
	 * the caller reads views.
	 */
	private static void tab(HomeActivity home, int pane) {
		click(home, pane);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
