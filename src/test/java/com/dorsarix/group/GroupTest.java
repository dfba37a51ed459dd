/*
 * Walks the group features through the UI: the group tab list, creating and editing groups, a
 * group's detail page and topics, joining and leaving, recommending a group to friends, and
 * managing members. Each test seeds users, groups and topics with GroupTestCase helpers and NET,
 * signs in as one user, drives the screens, and checks toasts, dialog text, displayed text and
 * what the server reports afterwards. A last argument of 1 to group makes an open group, and 2 a
 * private one, as the private-group tests show.
 */
package com.dorsarix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.activity.GroupDetailActivity;
import com.dorsarix.activity.GroupUsersActivity;
import com.dorsarix.activity.TopicDetailActivity;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.NewGroupActivity;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.User;
import com.dorsarix.util.MD5;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.time.Duration;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 圈子：圈子列表、建圈子、改圈子、圈子和它的话题、加入退出、推荐给好友、成员管理
 */
public class GroupTest extends GroupTestCase {

	@Test
	public void g1_groupListOffersAgeAndCityGroupsAndOpensGroups() throws Exception {
		User other = newUser("乙");
		group(other, "爬行垫交流", 1);
		User me = signIn("甲");
		group(me, "周末遛娃", 1);
		group(me, "母婴代购", 1);

		HomeActivity home = groupTab();
		ListView list = (ListView) home.findViewById(R.id.group_list);
		String shown = text(list);
		// 爬行垫交流 belongs to another user, so it must appear among the recommended groups.
		assertTrue(shown, shown.contains("我的圈子") && shown.contains("推荐圈子") && shown.contains("爬行垫交流"));

		// The groups just created are listed as 审核中, and tapping one explains it is not yet
		// approved.
		tap(list, "审核中");
		assertEquals("还未通过核准", dialogText());

		// With no age group yet, tapping the entry offers to create one; confirming opens
		// NewGroupActivity with a title ending in 年同龄圈.
		tap(list, "年同龄圈");
		assertTrue(dialogText(), dialogText().contains("年\t宝宝同龄圈，你想当圈主吗？"));
		confirm();
		NewGroupActivity create = (NewGroupActivity) next(home);
		assertTrue(((EditText) create.findViewById(R.id.edit_title)).getText().toString().endsWith("年同龄圈"));

		tap(list, "周末遛娃");
		Activity detail = next(home);
		assertEquals(GroupDetailActivity.class, detail.getClass());
	}

	@Test
	public void g1_cityPickerSetsTheCityThenOffersItsGroup() throws Exception {
		signIn("丙");
		HomeActivity home = groupTab();
		ListView list = (ListView) home.findViewById(R.id.group_list);
		// With no city set, 同城圈 opens the area picker.
		tap(list, "同城圈");
		Activity picker = next(home);
		ListView areas = (ListView) picker.findViewById(R.id.provinces);
		tap(areas, "广东");
		tap(areas, "广州");
		assertTrue(picker.isFinishing());
		// The picker's result is handed back to home by hand.
		shadowOf(home).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The chosen city is first saved to the profile, then the offer dialog names 广东广州.
		waitUntil(() -> "个人资料修改成功".equals(toast()));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("目前还没有\t广东广州\t同城圈，你想当圈主吗？", dialogText());
		confirm();
		NewGroupActivity create = (NewGroupActivity) next(home);
		assertEquals("广东广州同城圈", ((EditText) create.findViewById(R.id.edit_title)).getText().toString());
		((EditText) create.findViewById(R.id.content)).setText("广州的妈妈们");
		click(create, R.id.btn_next);
		waitUntil(() -> "圈子创建成功".equals(toast()));
	}

	@Test
	public void g1_babyInfoPromptSetsTheBirthdayThenOffersTheAgeGroup() throws Exception {
		// The user is registered directly rather than through the helpers, so no baby details
		// exist and 同龄圈 asks for them.
		User user = (User) NET.register("nobaby@example.com", null, "E" + MD5.Md5("nobaby@example.com"), "secret", "丁",
				0, 0, null, 0, null, null, null).getData();
		WuliApplication.getInstance().login(user);
		HomeActivity home = groupTab();
		tap((ListView) home.findViewById(R.id.group_list), "同龄圈");
		EditText name = (EditText) home.findViewById(R.id.babyname);
		name.setText("小豆");
		// Confirming the birthday dialog keeps its preset date, which sets the year the age group
		// is offered for.
		assertTrue(((View) name.getParent()).findViewById(R.id.birthday).performClick());
		confirm();
		click(home, R.id.save_btn);
		waitUntil(() -> "宝宝资料修改成功".equals(toast()));
		// The year is taken at run time so the expected group name matches the year the test runs
		// in.
		String year = new SimpleDateFormat("yyyy").format(new Date());
		waitUntil(() -> dialogText().contains(year + "年\t宝宝同龄圈"));
	}

	@Test
	public void g2_createGroupWithCoverAfterSeeingSimilarNames() throws Exception {
		group(newUser("戊"), "宝宝辅食", 1);
		User me = signIn("己");
		HomeActivity home = groupTab();
		click(home, R.id.btn_create);
		click(home, R.id.create_group);
		NewGroupActivity create = (NewGroupActivity) next(home);
		EditText title = (EditText) create.findViewById(R.id.edit_title);
		title.setText("宝");
		waitUntil(() -> true);
		click(create, R.id.querygroup);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Only the group made earlier contains 宝, so exactly one similar group is listed.
		waitUntil(() -> text(create).contains("已有的类似圈子1个") && text(create).contains("宝宝辅食"));
		tap((ListView) create.findViewById(R.id.queryresult), "宝宝辅食");
		assertEquals(GroupDetailActivity.class, next(create).getClass());
		back(create);

		title.setText("宝宝睡眠");
		((EditText) create.findViewById(R.id.content)).setText("哄睡经验");
		click(create, R.id.picture);
		pick(create, picture("cover"));
		click(create, R.id.btn_next);
		assertTrue(create.isFinishing());
		waitUntil(() -> "圈子创建成功".equals(toast()));
		Group made = find(me, "宝宝睡眠");
		assertEquals("哄睡经验", made.getDescription());
		// The cover URL must point at the local test server on 127.0.0.1.
		assertTrue(made.getCoverImageUrl(), made.getCoverImageUrl().startsWith("http://127.0.0.1"));
	}

	@Test
	public void g2_groupTheServerRefusesShowsItsMessage() throws Exception {
		User me = signIn("庚");
		group(newUser("辛"), "双胞胎妈妈", 1);
		NewGroupActivity create = open(NewGroupActivity.class, "x", null);
		((EditText) create.findViewById(R.id.edit_title)).setText("双胞胎妈妈");
		((EditText) create.findViewById(R.id.content)).setText("一起带两个");
		click(create, R.id.btn_next);
		// A name already taken is refused, and the server's message shows as a toast.
		waitUntil(() -> "已经有叫这个名字的圈子了".equals(toast()));

		group(me, "圈一", 1);
		group(me, "圈二", 1);
		group(me, "圈三", 1);
		// With three groups made, opening the create screen again shows the limit dialog and then
		// finishes.
		NewGroupActivity again = open(NewGroupActivity.class, "x", null);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("每人最多创建3个圈子", dialogText());
		confirm();
		assertTrue(again.isFinishing());
	}

	@Test
	public void g3_editingMyGroupReachesTheOpenScreens() throws Exception {
		User me = signIn("壬");
		group(me, "早教游戏", 1);
		HomeActivity home = groupTab();
		ListView list = (ListView) home.findViewById(R.id.group_list);
		tap(list, "早教游戏");
		GroupDetailActivity detail = (GroupDetailActivity) next(home);
		waitUntil(() -> text(detail).contains("设置"));
		click(detail, R.id.btn_exit);
		NewGroupActivity edit = (NewGroupActivity) next(detail);
		// An existing group's title cannot be changed while editing.
		assertTrue(!edit.findViewById(R.id.edit_title).isEnabled());
		((EditText) edit.findViewById(R.id.content)).setText("零到三岁的早教游戏");
		click(edit, R.id.picture);
		pick(edit, picture("new_cover"));
		click(edit, R.id.btn_next);
		assertTrue(edit.isFinishing());
		back(detail);
		View more = detail.findViewById(R.id.more_info_parent);
		// 更多 is clicked only while the extra info is hidden, so repeated checks do not toggle it
		// shut again.
		waitUntil(() -> {
			if (!more.isShown()) {
				click(detail, R.id.btn_more);
			}
			return text(detail).contains("零到三岁的早教游戏");
		});
		assertTrue(find(me, "早教游戏").getCoverImageUrl().startsWith("http://127.0.0.1"));
		click(detail, R.id.back);
		back(home);
		// Going back to home must show the new description in the group list.
		assertTrue(text(list).contains("零到三岁的早教游戏"));
	}

	@Test
	public void g4_groupShowsItsTopics() throws Exception {
		User owner = newUser("癸");
		Group g = group(owner, "宝宝湿疹", 1);
		topic(owner, g, "湿疹怎么护理", 0);
		topic(owner, g, "急：半夜哭闹", 1);
		signIn("子");
		GroupDetailActivity detail = open(GroupDetailActivity.class, "cur_group", find(owner, "宝宝湿疹"));
		ListView list = (ListView) detail.findViewById(R.id.list);
		waitUntil(() -> text(list).contains("湿疹怎么护理"));
		String shown = text(detail);
		// One member (the owner), two topics and no replies; the viewer has not joined, so 加入圈子
		// shows.
		assertTrue(shown, shown.contains("成员：1|话题：2|回帖：0") && shown.contains("加入圈子"));
		// The topic made second, with 1 as its last argument, is listed above the first.
		assertTrue(shown, shown.indexOf("急：半夜哭闹") < shown.indexOf("湿疹怎么护理"));
		// Non-members get no create-topic button.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.create_topic).getVisibility());
		tap(list, "湿疹怎么护理");
		Activity topic = next(detail);
		assertEquals(TopicDetailActivity.class, topic.getClass());
		click(detail, R.id.usercount);
		assertEquals(GroupUsersActivity.class, next(detail).getClass());
	}

	@Test
	public void g4_privateGroupKeepsItsTopicsFromOutsiders() throws Exception {
		User owner = newUser("丑");
		Group g = group(owner, "私房话", 2);
		topic(owner, g, "悄悄话", 0);
		signIn("寅");
		GroupDetailActivity detail = open(GroupDetailActivity.class, "cur_group", find(owner, "私房话"));
		waitUntil(() -> text(detail).contains("加入圈子"));
		assertTrue(text(detail).contains("这是私密小组，加入后才能看到话题"));
		// Non-members of a private group see the notice but no topic titles.
		assertTrue(!text(detail).contains("悄悄话"));
	}

	@Test
	public void g5_joinAndLeaveAGroup() throws Exception {
		User owner = newUser("卯");
		group(owner, "辣妈健身", 1);
		signIn("辰");
		GroupDetailActivity detail = open(GroupDetailActivity.class, "cur_group", find(owner, "辣妈健身"));
		waitUntil(() -> text(detail).contains("加入圈子"));
		click(detail, R.id.btn_join);
		waitUntil(() -> "加入成功".equals(toast()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.create_topic).getVisibility());
		assertEquals("退出社群", ((TextView) detail.findViewById(R.id.btn_exit)).getText().toString());
		click(detail, R.id.btn_exit);
		waitUntil(() -> detail.findViewById(R.id.btn_join).isShown());
		// After leaving the button is GONE, where before joining it was INVISIBLE.
		assertEquals(View.GONE, detail.findViewById(R.id.create_topic).getVisibility());
		// Leaving brings the count back to the owner alone: 1 − 1 = 0.
		assertEquals(0, find(owner, "辣妈健身").getUserCount() - 1);
	}

	@Test
	public void g5_privateGroupTakesAnApplication() throws Exception {
		User owner = newUser("巳");
		group(owner, "早产宝宝", 2);
		signIn("午");
		GroupDetailActivity detail = open(GroupDetailActivity.class, "cur_group", find(owner, "早产宝宝"));
		waitUntil(() -> text(detail).contains("加入圈子"));
		click(detail, R.id.btn_join);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("已申请加入，请等待审核", dialogText());
		confirm();
		// Joining a private group leaves the button showing the pending state.
		assertEquals("批准中...", ((TextView) detail.findViewById(R.id.btn_join)).getText().toString());
	}

	@Test
	public void g6_recommendMyGroupToFriendsNotInIt() throws Exception {
		User me = signIn("未");
		User a = newUser("申");
		User b = newUser("酉");
		befriend(me, a);
		befriend(me, b);
		Group g = group(me, "亲子阅读", 1);
		// 酉 is already a member, so only 申 may be offered the group.
		join(b, g);
		GroupDetailActivity detail = open(GroupDetailActivity.class, "cur_group", find(me, "亲子阅读"));
		waitUntil(() -> text(detail).contains("推荐给好友"));
		click(detail, R.id.btn_recmd);
		Activity recommend = next(detail);
		ListView friends = (ListView) recommend.findViewById(R.id.friends);
		waitUntil(() -> text(friends).contains("申"));
		assertTrue(!text(friends).contains("酉"));
		// Tapping a friend's icon selects that friend for the recommendation.
		click(row(friends, "申"), R.id.icon);
		click(recommend, R.id.next);
		waitUntil(() -> "推荐圈子成功".equals(toast()));
		assertTrue(recommend.isFinishing());
		// 申's messages on the server must carry the recommendation.
		String news = String.valueOf(NET.usermessage(a.getId(), 0, null).getData());
		assertTrue(news, news.contains("推荐你加入圈子「亲子阅读」"));
	}

	@Test
	public void g7_membersListSearchApproveRejectRemove() throws Exception {
		User me = signIn("戌");
		Group g = group(me, "月子餐", 2);
		User zhang = newUser("张妈妈");
		User li = newUser("李妈妈");
		User wang = newUser("王妈妈");
		join(zhang, g);
		join(li, g);
		join(wang, g);
		// Approving 王妈妈 here gives two members (owner and 王妈妈) and two pending applicants,
		// matching 成员：2 + 2.
		NET.groupuserop(me.getId(), wang.getId(), g.getGroupId(), 1, null);
		GroupDetailActivity detail = open(GroupDetailActivity.class, "cur_group", find(me, "月子餐"));
		waitUntil(() -> text(detail).contains("成员：2 + 2"));
		click(detail, R.id.usercount);
		Activity users = next(detail);
		ListView list = (ListView) users.findViewById(R.id.list);
		waitUntil(() -> text(list).contains("王妈妈"));
		assertTrue(text(list).contains("您的圈子好友：2人"));

		click(row(list, "张妈妈"), R.id.btnAgree);
		waitUntil(() -> "已通过TA的申请".equals(toast()));
		click(row(list, "李妈妈"), R.id.btnReject);
		waitUntil(() -> "已拒绝TA的申请".equals(toast()));
		// Once 李妈妈 is rejected, no rows with approve buttons remain.
		assertTrue(!text(list).contains("李妈妈") && !text(list).contains("批准"));

		click(row(list, "您的圈子好友"), R.id.edit);
		click(row(list, "王妈妈"), R.id.delBtn);
		assertEquals("确定要踢出圈友王妈妈", dialogText());
		confirm();
		waitUntil(() -> "已将TA移出圈子".equals(toast()));
		assertTrue(!text(list).contains("王妈妈"));
		// Two members remain: the owner and the approved 张妈妈.
		assertEquals(2, find(me, "月子餐").getUserCount());

		click(users, R.id.search_btn);
		((EditText) users.findViewById(R.id.searchBar).findViewById(R.id.edit)).setText("张");
		ListView result = (ListView) users.findViewById(R.id.resultlist);
		waitUntil(() -> result.isShown() && text(result).contains("张妈妈"));
		back(detail);
		// "|" right after 2 shows the detail page now counts two members and no pending
		// applicants.
		assertTrue(text(detail).contains("成员：2|"));
	}
}
