package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.User;
import com.dorsarix.network.WuliNetwork;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FindFriendsTest extends WuliTestCase {

	/** 菜单里的第 position 项（寻找好友 4，附近好友 3） */
	static HomeActivity menu(User me, int position) {
		HomeActivity home = FriendsTest.home(me);
		click(home, R.id.btn_menu);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ListView menu = home.findViewById(R.id.menuitems);
		menu.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return home;
	}

	/** 在微博授权页上以 name 授权，再把这个微博帐号绑到 u 上 */
	static void bindWeibo(User u, String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("wuli.open")
				+ "/weibo/oauth2/authorize?redirect_uri=http://localhost/cb&action=authorize&name=" + java.net.URLEncoder.encode(name, "UTF-8")).openConnection();
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		String token = location.replaceAll(".*access_token=([^&]*).*", "$1");
		String uid = location.replaceAll(".*uid=([^&]*).*", "$1");
		if (u != null) {
			WuliNetwork.getInstance().opSync(u.getId(), 0, 1, uid, token, null, null, null);
		}
	}

	@Test
	public void searchAndRecommended() throws Exception {
		User me = newUser("我");
		newUser("张三");
		newUser("张明");
		User zhao = newUser("赵六");
		bindWeibo(me, "我的微博");
		bindWeibo(zhao, "赵六微博");
		AddressBook.install().add("老钱", "13800001111", null);
		WuliApplication.getInstance().login(me);
		HomeActivity home = menu(me, 4);
		ListView list = home.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter().getCount() > 5);
		StartTest.print(home);
		click(home, R.id.search_btn);
		EditText edit = home.findViewById(R.id.edit);
		edit.setText("张");
		ListView result = home.findViewById(R.id.resultlist);
		waitUntil(() -> result.getAdapter().getCount() == 2);
		StartTest.print(home);
		edit.setText("张m");
		waitUntil(() -> result.getAdapter().getCount() == 1);
		StartTest.print(home);
	}

	@Test
	public void invite() throws Exception {
		User me = newUser("我");
		User qian = newUser("钱七");
		User sun = newUser("孙八");
		FriendsTest.befriend(sun, me);
		me = FriendsTest.befriend(me, newUser("周九"));
		bindWeibo(me, "我的微博");
		bindWeibo(null, "微博网友");
		AddressBook.install().add("钱妈妈", null, qian.getEmail()).add("老孙", "13900002222", sun.getEmail()).add("老吴", "13800001111", null)
				.add("小郑", null, "zheng@example.com");
		WuliApplication.getInstance().login(me);
		HomeActivity home = menu(me, 4);
		ListView list = home.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter().getCount() > 5);
		StartTest.print(home);
		list.performItemClick(null, 0, 0);
		Activity weibo = follow(home);
		shadowOf(Looper.getMainLooper()).idle();
		StartTest.print(weibo);
		list.performItemClick(null, 1, 0);
		Activity contacts = follow(home);
		ListView clist = contacts.findViewById(R.id.list);
		waitUntil(() -> clist.getAdapter().getCount() > 2);
		StartTest.print(contacts);
		list.performItemClick(null, 2, 0);
		Activity send = follow(home);
		((EditText) send.findViewById(R.id.sendtouser)).setText("abc");
		click(send, R.id.btnSend);
		System.out.println(ShadowToast.getTextOfLatestToast());
		((EditText) send.findViewById(R.id.sendtouser)).setText("13800001111");
		click(send, R.id.btnSend);
		Intent sms = shadowOf(send).getNextStartedActivity();
		System.out.println(sms + " " + sms.getStringExtra("sms_body"));
	}

	@Test
	public void nearby() throws Exception {
		User me = newUser("我");
		User near = newUser("邻居");
		User far = newUser("远方");
		WuliNetwork.getInstance().usernearby(near.getId(), 39.91, 116.40, null);
		WuliNetwork.getInstance().usernearby(far.getId(), 31.23, 121.47, null);
		System.setProperty("wuli.location", "39.90,116.40");
		WuliApplication.getInstance().login(me);
		HomeActivity home = menu(me, 3);
		ListView list = home.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		StartTest.print(home);
		click(home, R.id.leftbtnAdd);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println(ShadowToast.getTextOfLatestToast());
		click(home, R.id.leftuserphoto);
		Activity add = follow(home);
		StartTest.print(add);
	}

	@Test
	public void afterSignUp() throws Exception {
		long today = System.currentTimeMillis();
		for (String name : new String[] { "同龄妈妈", "同龄爸爸" }) {
			WuliNetwork.getInstance().register(name + "@example.com", null, "E", "secret", name, 1, today, "宝宝", 1, null, null, null);
		}
		Activity register = launch(RegisterActivity.class, new Intent());
		((EditText) register.findViewById(R.id.email)).setText("new@example.com");
		((EditText) register.findViewById(R.id.password)).setText("secret");
		((EditText) register.findViewById(R.id.nickname)).setText("新妈妈");
		((android.view.ViewGroup) register.findViewById(R.id.status)).getChildAt(0).performClick();
		((EditText) register.findViewById(R.id.babyname)).setText("豆豆");
		click(register, R.id.birthday);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((android.view.ViewGroup) register.findViewById(R.id.sexual)).getChildAt(1).performClick();
		click(register, R.id.register);
		shadowOf(Looper.getMainLooper()).idle(); System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		waitUntil(() -> register.isFinishing());
		Activity recmd = follow(register);
		waitUntil(() -> ((ListView) recmd.findViewById(R.id.list)).getAdapter().getCount() > 1);
		StartTest.print(recmd);
		click(recmd, R.id.finish);
		waitUntil(() -> recmd.isFinishing());
		System.out.println(shadowOf(recmd).getNextStartedActivity());
	}
}
