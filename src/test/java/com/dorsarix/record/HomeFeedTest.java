package com.dorsarix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dorsarix.R;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.RecordDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * 首页时间线：自己和好友的记录（不含陌生人的），刷新，到底加载更多，存在首页记录库里
 */
public class HomeFeedTest extends RecordTestCase {

	@Test
	public void homeTimelineRefreshesAndLoadsMore() throws Exception {
		User me = newUser("妈妈");
		User friend = newUser("朋友");
		word(newUser("路人"), "陌生人的记录");
		me = befriend(friend, me);
		word(me, "第一条");
		for (int i = 1; i <= 20; i++) {
			word(friend, "朋友的第" + i + "条");
		}
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		// 一页 20 条，从新到旧
		waitRows(list, 20);
		assertEquals("朋友的第20条", row(list, 0).getRecordContent());
		_Record[] kept = RecordDatabase.getHomeRecordDatabase().getRecords();
		assertEquals(20, kept.length);
		assertEquals("朋友的第1条", kept[19].getRecordContent());

		// 滑到底，接着加载：自己的记录和两人注册时的记录，没有陌生人的
		toEnd(list);
		waitRows(list, 23);
		assertEquals("第一条", row(list, 20).getRecordContent());
		assertEquals(4, row(list, 22).getRecordType());

		// 刷新：从头取，新的记录在最前面，记录库也跟着换
		word(friend, "刚发的");
		click(home, R.id.refresh_btn);
		waitUntil(() -> "刚发的".equals(row(list, 0).getRecordContent()));
		assertEquals("刚发的", RecordDatabase.getHomeRecordDatabase().getRecords()[0].getRecordContent());
		assertTrue(text(list).matches("\\[朋友\\] \\[刚刚\\] \\[小宝 \\d+个月\\d+天\\] \\[刚发的\\] \\[赞0\\] \\[评论0\\].*"));

		// 断网时刷新：提示网断了，列表不变
		server.stop();
		try {
			click(home, R.id.refresh_btn);
			waitUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals("网断了，和宝贝玩一会儿再来", ShadowToast.getTextOfLatestToast());
			assertEquals("刚发的", row(list, 0).getRecordContent());
		} finally {
			server = Backend.startForApp();
		}
	}

	private static _Record row(ListView list, int i) {
		return (_Record) list.getItemAtPosition(i);
	}
}
