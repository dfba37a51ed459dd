/*
 * Robolectric tests of posting, reading, replying to, deleting, rating, reporting and favouring
 * topics. Each test builds users, a group and topics through the shared network helpers before it
 * opens any screen, so screens load that state when they start. Each test then drives the screens
 * with clicks, text and touch events. Because loading finishes asynchronously, checks poll the
 * rendered text, toasts and dialogs with waitUntil. Screens reached by taps are entered with next
 * and returned to with back, so their lifecycle follows the order kept in GroupTestCase.
 */
package com.dorsarix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorsarix.R;
import com.dorsarix.activity.GroupDetailActivity;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.NewTopicActivity;
import com.dorsarix.activity.TopicDetailActivity;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.Topic;
import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.User;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.util.SysUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * 话题：发话题、看话题和回复、回复（文字、图片、语音，回复给某人）、删除、最佳回复、举报、收藏、我的话题
 */
public class TopicTest extends GroupTestCase {

	/** 圈主建的公开圈子，me 加入了 */
	private Group groupWith(User owner, User me, String name) {
		Group g = group(owner, name, 1);
		join(me, g);
		// The group is read again as the member sees it after joining, instead of returning the
		// owner's copy.
		return find(me, name);
	}

	/** 在后台回复话题，返回回复的 id */
	private static long reply(User user, Topic t, String text) {
		NetworkResult nr = NET.newtopicreply(user.getId(), t.getGroupId(), t.getTopicId(), 1, null, text, null, null, 0, 0, null);
		assertEquals(nr.getMessage(), "0", nr.getCode());
		// The reply id comes from the reply_info object of the response; one test passes it on to
		// mark a best reply.
		return ((JSONObject) nr.getData()).getJSONObject("reply_info").getLongValue("reply_id");
	}

	private static TopicDetailActivity topicScreen(Topic t) throws Exception {
		TopicDetailActivity screen = open(TopicDetailActivity.class, "topic", t);
		// The topic screen counts as loaded once its title is rendered.
		waitUntil(() -> text(screen).contains(t.getTitle()));
		return screen;
	}

	/** 点“更多”，在打开的菜单里点一项（菜单随后收起） */
	private static void menu(Activity screen, int item) {
		click(screen, R.id.btn_menu);
		click(screen, item);
		// Idling 400 ms lets the menu's delayed collapse finish before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void g8_postATopicAfterSeeingSimilarTitles() throws Exception {
		User owner = newUser("甲");
		User me = signIn("乙");
		Group g = groupWith(owner, me, "宝宝辅食群");
		topic(owner, g, "辅食添加顺序", 0);
		GroupDetailActivity detail = open(GroupDetailActivity.class, "cur_group", g);
		waitUntil(() -> detail.findViewById(R.id.create_topic).isShown());
		click(detail, R.id.create_topic);
		NewTopicActivity post = (NewTopicActivity) next(detail);
		EditText title = (EditText) post.findViewById(R.id.edit_title);
		// A one-character prefix of the existing title is enough for the similar-title search to
		// find that topic.
		title.setText("辅");
		click(post, R.id.queryTopic);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// The result count and the matching title are both awaited, because the list and its
		// heading may render at different times.
		waitUntil(() -> text(post).contains("已有的类似话题1个") && text(post).contains("辅食添加顺序"));
		tap((ListView) post.findViewById(R.id.queryresult), "辅食添加顺序");
		assertEquals(TopicDetailActivity.class, next(post).getClass());
		// Returning from the opened topic restores the post screen, and the title field keeps its
		// view, so it can be edited again.
		back(post);

		title.setText("辅食过敏怎么办");
		((EditText) post.findViewById(R.id.content)).setText("吃了蛋黄起疹子");
		click(post, R.id.isUrgent);
		click(post, R.id.picture);
		pick(post, picture("topic"));
		click(post, R.id.btn_next);
		// A complete post closes the new-topic screen at once.
		assertTrue(post.isFinishing());
		back(detail);
		ListView list = (ListView) detail.findViewById(R.id.list);
		waitUntil(() -> text(list).contains("辅食过敏怎么办"));
		// The new topic must be listed above the older one.
		assertTrue(text(list).indexOf("辅食过敏怎么办") < text(list).indexOf("辅食添加顺序"));
		assertEquals(View.VISIBLE, row(list, "辅食过敏怎么办").findViewById(R.id.urgent_icon).getVisibility());
	}

	@Test
	public void g8_topicWithoutATitleIsRefused() throws Exception {
		User me = signIn("丙");
		// This screen receives its group under the key "group", not "cur_group" as the group
		// screen does.
		NewTopicActivity post = open(NewTopicActivity.class, "group", group(me, "无题", 1));
		((EditText) post.findViewById(R.id.content)).setText("只有内容");
		click(post, R.id.btn_next);
		assertEquals("请填写话题名称", toast());
		// With the title missing, the screen refuses the post and stays open.
		assertTrue(!post.isFinishing());
	}

	@Test
	public void g9_topicShowsItsRepliesAndBestReply() throws Exception {
		User owner = newUser("丁");
		User other = newUser("戊");
		User me = signIn("己");
		Group g = groupWith(owner, me, "夜奶群");
		join(other, g);
		Topic t = topic(owner, g, "几个月断夜奶", 1);
		long best = reply(other, t, "八个月断的");
		reply(owner, t, "谢谢");
		// The owner marks the other member's reply as best through the back end; the result code
		// is not checked.
		NET.groupreplyop(owner.getId(), g.getGroupId(), t.getTopicId(), best, null);
		GroupDetailActivity detail = open(GroupDetailActivity.class, "cur_group", g);
		ListView topics = (ListView) detail.findViewById(R.id.list);
		waitUntil(() -> text(topics).contains("几个月断夜奶"));
		tap(topics, "几个月断夜奶");
		TopicDetailActivity screen = (TopicDetailActivity) next(detail);
		waitUntil(() -> text(screen).contains("八个月断的"));
		String shown = text(screen);
		// Two replies fit on one page, and their floor labels 1F and 2F follow the posting order.
		assertTrue(shown, shown.contains("几个月断夜奶，大家说说") && shown.contains("回帖：2\t\t页1 / 1")
				&& shown.indexOf("八个月断的") < shown.indexOf("谢谢") && shown.contains("1F") && shown.contains("2F"));
		assertTrue(text(screen.findViewById(R.id.bestreply_pane)).contains("戊：八个月断的"));
	}

	/** 回复多过一页：拉到底松开取下一页，接在前 20 条后面，话题头只有一个 */
	@Test
	public void g9_pullingUpAddsTheNextPageOfReplies() throws Exception {
		User owner = newUser("申");
		User me = signIn("酉");
		Topic t = topic(owner, groupWith(owner, me, "接龙群"), "数数接龙", 0);
		// 23 replies is more than the 20 expected on the first page, leaving 3 for the second
		// page.
		for (int i = 1; i <= 23; i++) {
			reply(owner, t, "数到" + i);
		}
		ListView list = (ListView) topicScreen(t).findViewById(R.id.list);
		waitUntil(() -> rows(list) == 20);
		// Selecting the last item scrolls the list to its bottom, so the drag below counts as
		// pulling up at the end.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		long time = SystemClock.uptimeMillis();
		// y takes the values 400, 300, 200, 100 and 0, giving DOWN at 400, three MOVEs and UP at
		// 0: a 400-pixel upward drag, all sent with the same time.
		for (int y = 400; y >= 0; y -= 100) {
			int action = y == 400 ? MotionEvent.ACTION_DOWN : y == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100, y, 0));
		}
		waitUntil(() -> rows(list) != 20);
		// Loading the next page must not add the topic header a second time; 23 rows are the 20
		// first-page rows plus 3 appended.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(23, rows(list));
	}

	@Test
	public void g10_replyWithTextPictureAndVoiceToSomeone() throws Exception {
		User owner = newUser("庚");
		User me = signIn("辛");
		Group g = groupWith(owner, me, "出牙群");
		Topic t = topic(owner, g, "出牙发烧吗", 0);
		reply(owner, t, "会低烧");
		TopicDetailActivity screen = topicScreen(t);
		ListView list = (ListView) screen.findViewById(R.id.list);

		// Clicking the icon on another user's reply makes that user the target of the next reply.
		click(row(list, "会低烧"), R.id.state_icon);
		assertTrue(text(screen).contains("回复给：庚"));
		((EditText) screen.findViewById(R.id.reply_edit)).setText("几天退的？");
		click(screen, R.id.btnSend);
		waitUntil(() -> text(list).contains("几天退的？"));
		assertTrue(text(row(list, "几天退的？")).contains("回复给：庚"));

		click(screen, R.id.addpic);
		click(screen, R.id.btnGallery);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new android.content.Intent().setData(picture("tooth")));
		click(screen, R.id.btnSend);
		// The count reaches 3 with the first reply, the text reply and this picture reply.
		waitUntil(() -> text(screen).contains("回帖：3"));

		click(screen, R.id.reply_audio);
		View record = screen.findViewById(R.id.reply_record);
		// Pressing the record button starts a recording into a temporary file whose name starts
		// with public_amr.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		File[] clips = new File(SysUtil.getAppStoragePath(), "temp").listFiles((dir, name) -> name.startsWith("public_amr"));
		try (FileOutputStream out = new FileOutputStream(clips[clips.length - 1])) {
			// The newest clip is filled with the AMR file header so that it has content when it is
			// sent.
			out.write("#!AMR\n".getBytes());
		}
		// The up event is 2000 ms after the down event, so the button counts as held for two
		// seconds.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));
		waitUntil(() -> text(screen).contains("回帖：4"));
		// The picture reply is on floor 3 and the voice reply on floor 4, each showing its own
		// control.
		assertTrue(row(list, "3F").findViewById(R.id.picture).isShown());
		assertTrue(row(list, "4F").findViewById(R.id.playerbtn).isShown());
	}

	@Test
	public void g11_deleteMyReplyAndMyTopic() throws Exception {
		User owner = newUser("壬");
		User me = signIn("癸");
		Group g = groupWith(owner, me, "早教群");
		Topic t = topic(me, g, "绘本推荐", 0);
		reply(me, t, "推荐猜猜我有多爱你");
		reply(owner, t, "好书");
		GroupDetailActivity detail = open(GroupDetailActivity.class, "cur_group", g);
		ListView topics = (ListView) detail.findViewById(R.id.list);
		waitUntil(() -> text(topics).contains("绘本推荐"));
		tap(topics, "绘本推荐");
		TopicDetailActivity screen = (TopicDetailActivity) next(detail);
		ListView list = (ListView) screen.findViewById(R.id.list);
		waitUntil(() -> text(list).contains("推荐猜猜我有多爱你"));

		// The same icon on the user's own reply asks whether to delete it, instead of setting a
		// reply target.
		click(row(list, "推荐猜猜我有多爱你"), R.id.state_icon);
		assertEquals("你确定要删除评论吗？", dialogText());
		confirm();
		waitUntil(() -> "删除成功".equals(toast()) && !text(list).contains("推荐猜猜我有多爱你"));
		// One reply is left, the owner's, after the user's own reply is deleted.
		assertTrue(text(screen).contains("回帖：1"));

		menu(screen, R.id.btn_delete);
		waitUntil(screen::isFinishing);
		// The deleted topic must be gone from the group screen once the user returns to it.
		back(detail);
		assertTrue(!text(topics).contains("绘本推荐"));
	}

	@Test
	public void g10_g11_outsiderCanNeitherReplyNorDelete() throws Exception {
		User owner = newUser("午");
		signIn("未");
		Topic t = topic(owner, group(owner, "围观群", 1), "随便聊聊", 0);
		TopicDetailActivity screen = topicScreen(t);
		// A signed-in user who has not joined the group gets no reply bar, and the menu offers no
		// delete.
		assertTrue(!screen.findViewById(R.id.reply_parent).isShown());
		click(screen, R.id.btn_menu);
		assertTrue(!screen.findViewById(R.id.btn_delete).isShown());
	}

	@Test
	public void g12_markTheBestReplyOfMyUrgentTopic() throws Exception {
		User helper = newUser("子");
		User me = signIn("丑");
		Group g = group(me, "急诊群", 1);
		join(helper, g);
		Topic t = topic(me, g, "宝宝高烧39度", 1);
		reply(helper, t, "先物理降温");
		TopicDetailActivity screen = topicScreen(t);
		ListView list = (ListView) screen.findViewById(R.id.list);
		waitUntil(() -> text(list).contains("先物理降温"));
		click(row(list, "先物理降温"), R.id.state_icon);
		// Clicking the icon on a reply to the user's own urgent topic opens a dialog, and its
		// best-reply button sets the best reply.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnBest).performClick());
		waitUntil(() -> "已设为最佳回复".equals(toast()));
		View best = screen.findViewById(R.id.bestreply_pane);
		assertTrue(text(best), text(best).contains("子：先物理降温"));
	}

	@Test
	public void g13_g14_reportAndFavourATopic() throws Exception {
		User owner = newUser("寅");
		User me = signIn("卯");
		Topic t = topic(owner, groupWith(owner, me, "吐槽群"), "广告帖", 0);
		TopicDetailActivity screen = topicScreen(t);
		menu(screen, R.id.btn_report);
		waitUntil(() -> "举报成功，我们会尽快处理".equals(toast()));
		// A second report of the same topic is refused with a different toast.
		menu(screen, R.id.btn_report);
		waitUntil(() -> "你已经举报过了".equals(toast()));

		menu(screen, R.id.btn_favorite);
		waitUntil(() -> "收藏成功".equals(toast()));
		click(screen, R.id.btn_menu);
		assertTrue(text(screen).contains("取消收藏"));
		// The menu opened two lines above is still open, so this click goes straight to the item,
		// which now reads as unfavouring.
		click(screen, R.id.btn_favorite);
		waitUntil(() -> "已取消收藏".equals(toast()));
	}

	@Test
	public void g15_myTopics() throws Exception {
		User me = signIn("辰");
		Group g = group(me, "二胎群", 1);
		topic(me, g, "大宝吃醋", 0);
		topic(me, g, "两个怎么带", 0);
		HomeActivity home = groupTab();
		click(home, R.id.mytopics);
		Activity mine = next(home);
		ListView list = (ListView) mine.findViewById(R.id.list);
		// The list screen shows the count of the user's topics; here the two topics created above.
		waitUntil(() -> text(mine).contains("话题总数：2个") && text(list).contains("大宝吃醋"));
		tap(list, "大宝吃醋");
		assertEquals(TopicDetailActivity.class, next(mine).getClass());
	}
}
