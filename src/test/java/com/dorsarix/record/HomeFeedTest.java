/*
 * Drives the home timeline through the Robolectric UI against a backend running in the test
 * process. Each test seeds users and records through WuliNetwork, opens HomeActivity as one user,
 * and then waits on list rows, toasts and the home record database.
 * homeTimelineRefreshesAndLoadsMore pages through a friend's 40 records, refreshes, and refreshes
 * again with the server stopped. featuredRecordsFromMenu opens the featured list from the side
 * menu. The shared server field is reassigned in a finally block after the stop, so later tests
 * still reach a running backend.
 */
package com.dorsarix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.activity.FriendRequestActivity;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * 首页时间线：自己和好友的记录（不含陌生人的），刷新，到底加载更多，存在首页记录库里
 */
public class HomeFeedTest extends RecordTestCase {

	/** 首页：一页 20 条，到底或点列表底接着加载，刷新从头取；都存进首页记录库；断网时刷新提示网断了 */
	@Test
	public void homeTimelineRefreshesAndLoadsMore() throws Exception {
		User me = newUser("妈妈");
		User friend = newUser("朋友");
		word(newUser("路人"), "陌生人的记录");
		// me is replaced by the user that befriend returns, so the friendship is part of the user
		// opened on the home screen.
		me = befriend(friend, me);
		word(me, "第一条");
		for (int i = 1; i <= 40; i++) {
			word(friend, "朋友的第" + i + "条");
		}
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		// 一页 20 条，从新到旧
		waitRows(list, 20);
		assertEquals("朋友的第40条", row(list, 0).getRecordContent());
		// The first page is newest first and holds the friend's records 40 down to 21, so the
		// twentieth stored entry, index 19, is number 21.
		_Record[] kept = RecordDatabase.getHomeRecordDatabase().getRecords();
		assertEquals(20, kept.length);
		assertEquals("朋友的第21条", kept[19].getRecordContent());

		// 点列表底的“点击加载更多”，再滑到底、往上拉接着加载：自己的记录和两人注册时的记录，没有陌生人的
		tapMore(list);
		waitRows(list, 40);
		toEnd(list);
		swipeUp(list);
		// 43 rows are the friend's 40 records, my one word record and the two join records; any of
		// the stranger's records would push the count past 43.
		waitRows(list, 43);
		assertEquals("第一条", row(list, 40).getRecordContent());
		// Type 4 is the join record, and the last row must be one.
		assertEquals(4, row(list, 42).getRecordType());

		// 刷新：从头取，新的记录在最前面，记录库也跟着换
		word(friend, "刚发的");
		click(home, R.id.refresh_btn);
		waitUntil(() -> "刚发的".equals(row(list, 0).getRecordContent()));
		assertEquals("刚发的", RecordDatabase.getHomeRecordDatabase().getRecords()[0].getRecordContent());
		// The pattern allows any month and day count for the baby's age, because the age depends
		// on the seeded birthday and today's date.
		assertTrue(text(list).matches("\\[朋友\\] \\[刚刚\\] \\[小宝 \\d+个月\\d+天\\] \\[刚发的\\] \\[赞0\\] \\[评论0\\].*"));

		// 断网时刷新：提示网断了，列表不变
		server.stop();
		try {
			click(home, R.id.refresh_btn);
			waitUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals("网断了，和宝贝玩一会儿再来", ShadowToast.getTextOfLatestToast());
			// The list still starts with the last record fetched before the server stopped.
			assertEquals("刚发的", row(list, 0).getRecordContent());
		} finally {
			server = Backend.startForApp();
		}
	}

	/** 菜单里的“唔哩精选”：公开的照片记录（不是照片的、只给好友的都不在），一条只能赞一次，点陌生人头像去加好友 */
	@Test
	public void featuredRecordsFromMenu() throws Exception {
		User me = newUser("妈妈");
		User stranger = newUser("路人");
		picture(stranger, "公园里", true);
		picture(stranger, "只给好友看", false);
		word(stranger, "只有文字");
		picture(me, "我的照片", true);
		HomeActivity home = openHome(me);
		waitRows((ListView) home.findViewById(R.id.records), 2);
		click(home, R.id.btn_menu);
		// Idles one second so the menu can open before its rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView menu = (ListView) home.findViewById(R.id.menuitems);
		assertEquals("唔哩精选", ((TextView) menu.getChildAt(2).findViewById(R.id.label)).getText().toString());
		// Position 2 and id 2 both select the third menu row, the one just checked to read 唔哩精选.
		assertTrue(menu.performItemClick(menu.getChildAt(2), 2, 2));
		ListView featured = (ListView) home.findViewById(R.id.anohot_list);
		waitUntil(() -> featured.getAdapter() != null && text(featured).contains("公园里"));
		// 新的在前（后面是种子里活动的照片）；只给好友看的和没有照片的不在精选里
		assertTrue(text(featured).startsWith("[妈妈:我的照片] [0] [路人:公园里] [0] "));
		assertFalse(text(featured).contains("只给好友看") || text(featured).contains("只有文字"));

		// 赞路人的照片：只算一次
		View cell = featured.getChildAt(featured.getHeaderViewsCount());
		assertTrue(cell.findViewById(R.id.rightFastreply_icon).performClick());
		assertTrue(cell.findViewById(R.id.rightFastreply_icon).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		// Two taps raise the stranger's count only from 0 to 1.
		assertTrue(text(featured).startsWith("[妈妈:我的照片] [0] [路人:公园里] [1] "));
		// The count is also checked on the server, read back through the featured records call for
		// page 0.
		waitUntil(() -> WuliNetwork.getInstance().anohotRecords(me.getId(), 0, null).getData().toString()
				.contains("\"exp_count\":1"));

		// 路人不是好友：点头像去加好友
		assertTrue(cell.findViewById(R.id.rightPortrait).performClick());
		Activity request = open(home);
		assertEquals(FriendRequestActivity.class, request.getClass());
		assertEquals("路人", ((User) request.getIntent().getSerializableExtra("friend")).getNickname());
	}

	/**
	 * Posts a type 2 record carrying a 320 by 320 PNG with the given visibility. The server
	 * answers code "0" on success, and its message is shown if the assertion fails.
	 */
	private static void picture(User user, String text, boolean isPublic) throws Exception {
		NetworkResult nr = WuliNetwork.getInstance().record(user.getId(), 0, 0, 2, 0, text, isPublic, 0, null,
				png(320, 320), null, 0, 0, null, null, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());
	}

	/**
	 * Reads the adapter item at position i rather than the visible child, so rows that have
	 * scrolled away can still be checked.
	 */
	private static _Record row(ListView list, int i) {
		return (_Record) list.getItemAtPosition(i);
	}
}
