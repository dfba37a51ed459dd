package com.dorsarix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.bean.User;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.network.WuliNetwork;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * 个人主页：自己的（“我的”标签页）和别人的
 */
public class PersonalHomeTest extends RecordTestCase {

	/** 我的主页：封面、头像、积分、宝宝信息和自己的记录；断网时先显示存着的第一页 */
	@Test
	public void ownHomePageInItsTab() throws Exception {
		User me = newUser("妈妈");
		word(me, "第一条");
		word(me, "第二条");
		WuliNetwork.getInstance().updateProfileImage(me.getId(), png(100, 100), null);
		me = (User) WuliNetwork.getInstance().updateCoverImage(me.getId(), png(320, 160), null).getData();
		HomeActivity home = openHome(me);
		waitRows((ListView) home.findViewById(R.id.records), 3);
		tab(home, R.id.personal_pane);
		ListView list = (ListView) home.findViewById(R.id.records);
		waitRows(list, 3);
		assertEquals("20", ((TextView) home.findViewById(R.id.usercredit)).getText().toString());
		ImageView cover = (ImageView) home.findViewById(R.id.conver);
		ImageView portrait = (ImageView) home.findViewById(R.id.portrait);
		waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable && portrait.getDrawable() instanceof BitmapDrawable);
		assertEquals(3, RecordDatabase.getPersonalHomeRecordDatabase().getRecords().length);
		toEnd(list);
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
			waitRows(again, 3);
			assertTrue(text(again).contains("[第二条]"));
		} finally {
			server = Backend.startForApp();
		}
	}

	private static void tab(HomeActivity home, int pane) {
		click(home, pane);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
