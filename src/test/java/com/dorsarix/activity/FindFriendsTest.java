/*
 * Exercises the find-friends screens against the backend reached through WuliNetwork. Each test
 * creates users with newUser or register, may bind social accounts with bindWeibo, and may fill an
 * in-memory address book with AddressBook.install. It then opens a home menu entry through menu
 * and checks rows, toasts, started intents and the friend requests the backend recorded, read
 * through FriendsTest helpers. bindWeibo talks to the authorize endpoint under the wuli.open
 * system property and links the returned account to a user through opSync.
 */
package com.dorsarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.dorsarix.R;
import com.dorsarix.WuliTestCase;
import com.dorsarix.bean.User;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.MD5;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 找朋友（F7–F13）：按名字找人，微博和通讯录里的人，邀请，附近的人，注册后的推荐
 */
public class FindFriendsTest extends WuliTestCase {

	/** 以 me 登录，从首页的菜单打开第 position 项（附近好友 3，寻找好友 4） */
	static HomeActivity menu(User me, int position) {
		// FriendsTest.home opens the home screen for me; the looper is idled for 600 ms after
		// opening the menu and again after the item click.
		HomeActivity home = FriendsTest.home(me);
		click(home, R.id.btn_menu);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		((ListView) home.findViewById(R.id.menuitems)).performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return home;
	}

	/** 在微博授权页上以 name 授权；u 不为 null 时把这个微博帐号绑给 u，返回绑定后的 u */
	static User bindWeibo(User u, String name) throws Exception {
		// Asks the authorize endpoint under the wuli.open base URL to authorize as name, without a
		// browser.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("wuli.open")
				+ "/weibo/oauth2/authorize?redirect_uri=http://localhost/&action=authorize&name="
				+ URLEncoder.encode(name, "UTF-8")).openConnection();
		// Redirects are not followed, so the callback address is read from the Location header.
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		// uid and access_token are cut out of that address; for "...#access_token=T&uid=U" they
		// are "U" and "T". With a null u the account is only authorized and nothing is bound.
		return u == null ? null : (User) WuliNetwork.getInstance().opSync(u.getId(), 0, 1,
				location.replaceAll(".*uid=([^&]*).*", "$1"), location.replaceAll(".*access_token=([^&]*).*", "$1"), null,
				null, null).getData();
	}

	@Test
	public void searchByNameNarrowedByPinyin() throws Exception {
		User me = newUser("我");
		newUser("欧阳海");
		User ming = newUser("欧阳明");
		HomeActivity home = menu(me, 4);
		click(home, R.id.search_btn);
		EditText edit = home.findViewById(R.id.edit);
		ListView result = home.findViewById(R.id.resultlist);
		// A single character matches both users sharing it, and adding pinyin initials leaves one.
		edit.setText("欧");
		waitUntil(() -> result.getAdapter().getCount() == 2);
		StartTest.print(home);
		edit.setText("欧ym");
		waitUntil(() -> result.getAdapter().getCount() == 1);
		StartTest.print(home);

		FriendsTest.row(result, "欧阳明").findViewById(R.id.btnadd).performClick();
		FriendsTest.waitForToast("好友请求发出去啦");
		// The backend holds exactly one request to that user, from me.
		assertEquals(Arrays.asList("我"), FriendsTest.requestsTo(ming));
		FriendsTest.tap(result, "欧阳明");
		assertEquals(AddFriendActivity.class, follow(home).getClass());
	}

	@Test
	public void recommendedFromWeiboAndContacts() throws Exception {
		User me = bindWeibo(newUser("我"), "我的微博");
		bindWeibo(newUser("赵六"), "赵六的微博");
		User qian = newUser("钱七");
		// One entry's email matches a registered user, and the other has only a phone number.
		AddressBook.install().add("钱妈妈", null, qian.getEmail()).add("老吴", "13800001111", null);
		HomeActivity home = menu(me, 4);
		ListView list = home.findViewById(R.id.list);
		// The weibo-bound user and the contact found by email both show as recommendations on the
		// find-friends screen.
		FriendsTest.row(list, "微博昵称：赵六的微博");
		View contact = FriendsTest.row(list, "联系人名称：钱妈妈");
		StartTest.print(home);

		contact.findViewById(R.id.btnadd).performClick();
		FriendsTest.waitForToast("好友请求发出去啦");
		assertEquals(Arrays.asList("我"), FriendsTest.requestsTo(qian));
	}

	@Test
	public void weiboFriendsAndInvites() throws Exception {
		User me = newUser("我");
		User zhou = newUser("周九");
		User sun = newUser("孙八");
		// befriend returns the updated me, which replaces the local value.
		me = FriendsTest.befriend(me, zhou);
		bindWeibo(zhou, "周九的微博");
		bindWeibo(sun, "孙八的微博");
		// A weibo account is authorized without any app user, so it should show up as someone to
		// invite.
		bindWeibo(null, "还没用唔哩的网友");
		// me is rebound to a second weibo account after the others exist.
		me = bindWeibo(me, "我的另一个微博");
		HomeActivity home = menu(me, 4);
		((ListView) home.findViewById(R.id.list)).performItemClick(null, 0, 0);
		Activity weibo = follow(home);
		ListView list = weibo.findViewById(R.id.list);
		// A weibo contact who is already a friend shows the friend icon instead of an add action.
		assertEquals(View.VISIBLE, FriendsTest.row(list, "周九").findViewById(R.id.status_friend_icon).getVisibility());
		FriendsTest.row(list, "孙八").findViewById(R.id.btnadd).performClick();
		FriendsTest.waitForToast("好友请求发出去啦");
		assertEquals(Arrays.asList("我"), FriendsTest.requestsTo(sun));

		// For a weibo account with no app user the button reads as an invite, and after sending
		// the row shows a waiting label.
		TextView invite = FriendsTest.row(list, "还没用唔哩的网友").findViewById(R.id.btnadd);
		assertEquals("邀请", invite.getText().toString());
		invite.performClick();
		FriendsTest.waitForToast("邀请已发送");
		StartTest.print(weibo);
		assertEquals("待确认", ((TextView) FriendsTest.row(list, "还没用唔哩的网友").findViewById(R.id.waitingforresponse))
				.getText().toString());
	}

	@Test
	public void contactsAddAndInvite() throws Exception {
		User me = newUser("我");
		User qian = newUser("钱十");
		User sun = newUser("孙十一");
		me = FriendsTest.befriend(me, sun);
		// The entries cover an email that matches a user, a phone-only entry, an email with no
		// user, and an email of an existing friend.
		AddressBook.install().add("钱家", null, qian.getEmail()).add("老吴", "13800001111", null)
				.add("小郑", null, "zheng@example.com").add("孙家", null, sun.getEmail());
		HomeActivity home = menu(me, 4);
		((ListView) home.findViewById(R.id.list)).performItemClick(null, 1, 0);
		Activity contacts = follow(home);
		ListView list = contacts.findViewById(R.id.list);
		assertEquals(View.VISIBLE, FriendsTest.row(list, "孙十一").findViewById(R.id.status_friend_icon).getVisibility());
		StartTest.print(contacts);

		FriendsTest.row(list, "钱十").findViewById(R.id.btnadd).performClick();
		FriendsTest.waitForToast("好友请求发出去啦");
		assertEquals(Arrays.asList("我"), FriendsTest.requestsTo(qian));

		FriendsTest.row(list, "老吴").findViewById(R.id.phone_icon).performClick();
		// Tapping the phone icon starts an SMS intent to that number whose body ends with the
		// inviter's name.
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals("smsto://13800001111", sms.getDataString());
		assertEquals(true, sms.getStringExtra("sms_body").endsWith("我的唔哩号是我"));
		FriendsTest.row(list, "小郑").findViewById(R.id.email_icon).performClick();
		// The email icon starts a chooser that carries the email intent in EXTRA_INTENT.
		Intent email = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList("zheng@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
	}

	@Test
	public void inviteByTypedNumberOrAddress() throws Exception {
		HomeActivity home = menu(newUser("我"), 4);
		((ListView) home.findViewById(R.id.list)).performItemClick(null, 2, 0);
		Activity send = follow(home);
		EditText to = send.findViewById(R.id.sendtouser);
		// An empty entry and a five-digit number are both refused.
		String[] refused = { "", "12345" };
		for (int i = 0; i < refused.length; i++) {
			to.setText(refused[i]);
			click(send, R.id.btnSend);
			// Each refusal adds exactly one toast, i + 1 in all, and starts no activity.
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals("请输入正确的邮箱或手机号", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(send).getNextStartedActivity());
		}
		to.setText("13800001111");
		click(send, R.id.btnSend);
		// A phone number opens an SMS intent, and an email address opens a chooser for an email
		// with the invite subject.
		assertEquals("smsto://13800001111", shadowOf(send).getNextStartedActivity().getDataString());
		to.setText("friend@example.com");
		click(send, R.id.btnSend);
		Intent email = shadowOf(send).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我邀请你加入唔哩", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void nearbyPeopleOnTheMap() throws Exception {
		User me = newUser("我");
		User near = newUser("邻居");
		// The neighbour is placed at 39.91,116.40 and another user is placed far away.
		WuliNetwork.getInstance().usernearby(near.getId(), 39.91, 116.40, null);
		WuliNetwork.getInstance().usernearby(newUser("上海的人").getId(), 31.23, 121.47, null);
		// The device location is set to 39.90,116.40, 0.01° of latitude from the neighbour, about
		// 1.1 km, shown as "1km".
		System.setProperty("wuli.location", "39.90,116.40");
		HomeActivity home = menu(me, 3);
		ListView list = home.findViewById(R.id.list);
		View row = FriendsTest.row(list, "邻居");
		StartTest.print(home);
		assertEquals("1km", ((TextView) row.findViewById(R.id.leftdistance)).getText().toString());
		// The neighbour fills the row's left cell while the centre cell stays invisible.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.center_parent).getVisibility());
		// 地图上标出了我的位置
		ViewGroup map = home.findViewById(R.id.ViewMapLayout);
		// The map holds one overlay.
		assertEquals(1, ((MapView) map.getChildAt(0)).getOverlays().size());

		row.findViewById(R.id.leftbtnAdd).performClick();
		FriendsTest.waitForToast("好友请求发出去啦");
		assertEquals(Arrays.asList("我"), FriendsTest.requestsTo(near));
		row.findViewById(R.id.leftuserphoto).performClick();
		assertEquals(AddFriendActivity.class, follow(home).getClass());
	}

	@Test
	public void recommendedAfterSignUp() throws Exception {
		// Both same-age users register with today as the baby's birthday; the stranger registers
		// with 0.
		long today = System.currentTimeMillis();
		User[] sameAge = new User[2];
		String[] names = { "同龄妈妈", "同龄爸爸" };
		for (int i = 0; i < 2; i++) {
			String email = "same" + i + "@example.com";
			sameAge[i] = (User) WuliNetwork.getInstance().register(email, null, "E" + MD5.Md5(email), "secret", names[i], 1, today, "宝宝", 1,
					null, null, null).getData();
		}
		User stranger = (User) WuliNetwork.getInstance().register("far@example.com", null, null, "secret", "远方妈妈", 1, 0,
				null, 0, null, null, null).getData();
		// The address-book name for the first same-age user's email is shown as that user's true
		// name in the recommendations.
		AddressBook.install().add("豆豆妈", null, "same0@example.com");

		// Fills the sign-up form; the status and sex options are picked by child index.
		Activity register = launch(RegisterActivity.class, new Intent());
		((EditText) register.findViewById(R.id.email)).setText("new@example.com");
		((EditText) register.findViewById(R.id.password)).setText("secret");
		((EditText) register.findViewById(R.id.nickname)).setText("新妈妈");
		((ViewGroup) register.findViewById(R.id.status)).getChildAt(0).performClick();
		((EditText) register.findViewById(R.id.babyname)).setText("豆豆");
		// The birthday dialog is confirmed without changes.
		click(register, R.id.birthday);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((ViewGroup) register.findViewById(R.id.sexual)).getChildAt(1).performClick();
		// Idles so the form's pending updates are applied before registering.
		shadowOf(Looper.getMainLooper()).idle();
		click(register, R.id.register);
		waitUntil(() -> register.isFinishing());

		Activity recmd = follow(register);
		ListView list = recmd.findViewById(R.id.list);
		View mom = FriendsTest.row(list, "同龄妈妈");
		assertEquals("豆豆妈", ((TextView) mom.findViewById(R.id.truename)).getText().toString());
		TextView finish = recmd.findViewById(R.id.finish);
		String before = finish.getText().toString();
		// Unchecking one recommended user lowers the number in the finish label by one.
		FriendsTest.row(list, "同龄爸爸").findViewById(R.id.check).performClick();
		StartTest.print(recmd);
		assertEquals(count(before) - 1, count(finish.getText().toString()));
		click(recmd, R.id.finish);
		waitUntil(() -> recmd.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(recmd).getNextStartedActivity().getComponent().getClassName());
		// Only checked recommendations get a request: the unchecked one and the stranger get none.
		assertEquals(Arrays.asList("新妈妈"), FriendsTest.requestsTo(sameAge[0]));
		assertEquals(Arrays.asList(), FriendsTest.requestsTo(sameAge[1]));
		assertEquals(Arrays.asList(), FriendsTest.requestsTo(stranger));
		// 列表上没有的只有服务自己的帐号（种子数据里的 1 号用户），请求也发给了它
		User official = new User();
		// A bare User with id 1 is enough for requestsTo to look up that account.
		official.setId(1);
		assertEquals(Arrays.asList("新妈妈"), FriendsTest.requestsTo(official));
	}

	/** 打开就贴上全名：到服务器去找；再找一个没人叫的名字：列表空了，显示没找到 */
	@Test
	public void searchByPastedFullNameThenByANameNobodyHas() throws Exception {
		User me = newUser("我");
		newUser("司马光");
		HomeActivity home = menu(me, 4);
		click(home, R.id.search_btn);
		EditText edit = home.findViewById(R.id.edit);
		ListView result = home.findViewById(R.id.resultlist);
		edit.setText("司马光");
		// The pasted full name brings up exactly one row.
		FriendsTest.row(result, "司马光");
		assertEquals(1, rows(result));
		edit.setText("鑫");
		// A name nobody has empties the list and adds the not-found footer.
		waitUntil(() -> result.getFooterViewsCount() == 1);
		StartTest.print(home);
		assertEquals(0, rows(result));
	}

	/** “添加(3)”里的数 */
	private static int count(String label) {
		// All non-digits are dropped, so digits anywhere in the label join into one number, for
		// example "a1b2" gives 12. A label without digits fails to parse.
		return Integer.parseInt(label.replaceAll("\\D", ""));
	}
}
