/*
 * Drives the baby-info panel on the home screen with Robolectric. A profile update replaces the
 * current user before the home screen opens. An empty save is refused. A name, the female sex and
 * a birthday one year earlier are then entered and saved, and the timeline grows until the 周岁
 * milestone row appears. The screen helpers come from KnowledgeTest, and signIn, click and
 * waitUntil come from WuliTestCase.
 */
package com.dorsarix.page;

import static com.dorsarix.page.KnowledgeTest.home;
import static com.dorsarix.page.KnowledgeTest.row;
import static com.dorsarix.page.KnowledgeTest.timeline;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.bean.User;
import com.dorsarix.network.WuliNetwork;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 成长足迹下方的宝宝资料：还没有宝宝资料的用户填写名字、生日和性别，时间线随新生日变化
 */
@Config(qualifiers = "w360dp-h1600dp")
public class BabyInfoTest extends WuliTestCase {

	@Test
	public void babyInfoPanelSetsNameBirthdayAndSexAndTheTimelineFollows() throws Exception {
		User user = signIn("妈妈");
		// The user returned by the update must become the current user before home() launches,
		// because the screen built afterwards reads the current user; after saving the panel,
		// getType() is expected to be 1.
		WuliApplication.getInstance().setCurrentUser((User) WuliNetwork.getInstance().updateUser(user.getId(), null, null,
				null, null, null, 4, -1, null, -1, null, null, null, null, -1, null).getData());
		HomeActivity home = home();
		// With 0, timeline waits only for the two rows it always adds to the caller's count.
		ListView list = timeline(home, 0);
		// Runs 300 ms of main-looper work so the panel is laid out and its save button responds
		// before the first click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		click(home, R.id.save_btn);
		assertEquals("还没填写宝宝的名称呢", ShadowToast.getTextOfLatestToast());

		((TextView) home.findViewById(R.id.babyname)).setText("豆豆");
		click(home, R.id.sexual_female);
		View panel = home.findViewById(R.id.save_btn);
		// Climbs from the save button to the direct child of content_pane, so the birthday lookup
		// below searches only the panel's own subtree.
		while (panel.getParent() != home.findViewById(R.id.content_pane)) {
			panel = (View) panel.getParent();
		}
		assertTrue(panel.findViewById(R.id.birthday).performClick());
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// One decrement of the year moves the chosen birthday back one year; the later wait for
		// more than two rows and the 周岁 row depend on this.
		assertTrue(picker.findViewById(R.id.year).findViewById(R.id.decrement).performClick());
		assertTrue(picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		// The picker closes asynchronously; saving before it is gone would send the date that was
		// set before the change.
		waitUntil(() -> !picker.isShowing());
		click(home, R.id.save_btn);
		waitUntil(() -> "宝宝资料修改成功".equals(ShadowToast.getTextOfLatestToast()));
		user = WuliApplication.getInstance().getCurrentUser();
		assertEquals(1, user.getType());
		assertEquals("豆豆", user.getBabyName());
		// Sex 2 is the value the sexual_female button sets.
		assertEquals(2, user.getBabySexual());
		// The timeline refreshes asynchronously after the save, and rows beyond the two-row
		// minimum appear only once the new birthday is in use.
		waitUntil(() -> list.getAdapter().getCount() > 2);
		row(list, "周岁");
	}
}
