package com.dorsarix.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.SelectProvinceActivity;
import com.dorsarix.bean.User;
import com.dorsarix.widget.Switcher;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 设置页（菜单“设置”）：个人资料、封面和头像、消息提醒、绑定微博和QQ、意见反馈；我的积分
 */
@Config(qualifiers = "w360dp-h1600dp")
public class SettingTest extends WuliTestCase {

	@Test
	public void editsTheProfileWithACityFromThePicker() throws Exception {
		signIn("妈妈");
		HomeActivity home = settings();
		ViewGroup status = (ViewGroup) home.findViewById(R.id.status);
		assertTrue("有宝宝".contentEquals(((TextView) status.getChildAt(0)).getText()));
		assertTrue(status.getChildAt(0).isSelected());

		((EditText) home.findViewById(R.id.nickname)).setText("米米妈妈");
		((EditText) home.findViewById(R.id.babyname)).setText("米米");
		assertTrue(((ViewGroup) home.findViewById(R.id.sexual)).getChildAt(1).performClick());
		((EditText) home.findViewById(R.id.phone)).setText("13800138000");
		click(home, R.id.city_parent);
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		SelectProvinceActivity cities = launch(SelectProvinceActivity.class, pick.intent);
		pickRow(cities, "广东");
		pickRow(cities, "深圳");
		assertTrue(cities.isFinishing());
		shadowOf(home).receiveResult(pick.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("广东深圳", ((TextView) home.findViewById(R.id.city)).getText().toString());

		click(home, R.id.save);
		waitUntil(() -> "个人资料修改成功".equals(ShadowToast.getTextOfLatestToast()));
		User user = WuliApplication.getInstance().getCurrentUser();
		assertEquals("米米妈妈", user.getNickname());
		assertEquals("米米", user.getBabyName());
		assertEquals(2, user.getBabySexual());
		assertEquals("13800138000", user.getMobile());
		assertEquals("深圳", user.getCityName());
	}

	@Test
	public void refusesAMalformedEmailOrMobile() throws Exception {
		signIn("妈妈");
		HomeActivity home = settings();
		((EditText) home.findViewById(R.id.nickname)).setText("改过的名字");
		((EditText) home.findViewById(R.id.email)).setText("mama.example.com");
		click(home, R.id.save);
		assertEquals("这个邮箱不对哦", ShadowToast.getTextOfLatestToast());
		((EditText) home.findViewById(R.id.email)).setText("mama@example.com");
		((EditText) home.findViewById(R.id.phone)).setText("1380013800");
		click(home, R.id.save);
		assertEquals("这个手机号不对哦", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> true);
		assertEquals("妈妈", WuliApplication.getInstance().getCurrentUser().getNickname());
	}

	@Test
	public void notificationSwitchTurnsAKindOff() throws Exception {
		signIn("妈妈");
		HomeActivity home = settings();
		Switcher reply = (Switcher) home.findViewById(R.id.switcher_reply);
		assertTrue(reply.isSwitch());
		click(home, R.id.switcher_reply);
		waitUntil(() -> !WuliApplication.getInstance().getCurrentUser().hasNotify(4));
		User user = WuliApplication.getInstance().getCurrentUser();
		assertFalse(user.hasNotify(3));
		assertTrue(user.hasNotify(1) && user.hasNotify(7) && user.hasNotify(9));
		assertFalse(reply.isSwitch());
	}

	@Test
	public void bindsWeiboAndQQThroughTheirSignInPagesAndUnbinds() throws Exception {
		signIn("妈妈");
		HomeActivity home = settings();
		for (int id : new int[] { R.id.switcher_weibo, R.id.switcher_qzone }) {
			click(home, id);
			IntentForResult oauth = shadowOf(home).getNextStartedActivityForResult();
			Activity signIn = launch((Class<Activity>) Class.forName(oauth.intent.getComponent().getClassName()), oauth.intent);
			KnowledgeTest.authorize(signIn);
			waitUntil(() -> signIn.isFinishing());
			shadowOf(home).receiveResult(oauth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
			assertTrue(((Switcher) home.findViewById(id)).isSwitch());
		}
		User user = WuliApplication.getInstance().getCurrentUser();
		assertTrue(user.isSyncedOpenPlatform(1) && user.isSyncedOpenPlatform(2));
		assertEquals(R.drawable.icon_qzone, icon(home));

		click(home, R.id.switcher_qzone);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		waitUntil(() -> !WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(2));
		assertTrue(WuliApplication.getInstance().getCurrentUser().isSyncedOpenPlatform(1));
		assertEquals(R.drawable.icon_qzone_gray_gray, icon(home));
	}

	@Test
	public void sendsFeedbackButNotAnEmptyOne() throws Exception {
		signIn("妈妈");
		HomeActivity home = settings();
		click(home, R.id.feedback);
		Activity feedback = follow(home);
		click(feedback, R.id.next);
		assertEquals("没有建议", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.edit)).setText("希望能导出成长相册");
		click(feedback, R.id.next);
		waitUntil(() -> "感谢您对唔哩提出的宝贵建议。".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int icon(HomeActivity home) {
		return shadowOf(((ImageView) home.findViewById(R.id.qzone_icon)).getDrawable()).getCreatedFromResId();
	}

	/** 打开菜单里的“设置” */
	private static HomeActivity settings() throws Exception {
		HomeActivity home = launch(HomeActivity.class, new Intent(WuliApplication.getInstance(), HomeActivity.class));
		click(home, R.id.btn_menu);
		waitUntil(() -> home.findViewById(R.id.menuitems) != null);
		ListView menu = (ListView) home.findViewById(R.id.menuitems);
		menu.performItemClick(null, 5, 0);
		waitUntil(() -> home.findViewById(R.id.save) != null);
		return home;
	}

	/** 点列表中显示 text 的那一行 */
	private static void pickRow(Activity screen, String text) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.provinces);
		waitUntil(() -> list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (text.contentEquals(name.getText())) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		fail("列表里没有 " + text);
	}
}
