/*
 * Exercises one record from the home list through RecordDetailActivity: quick expression replies,
 * the detail list with its replies, text and voice replies, deleting replies and records, and the
 * full-screen picture. Records and replies are seeded through WuliNetwork, and the UI is driven by
 * clicks and the helpers at the end. Results are checked in three places: the visible rows, the
 * home record database read by stored, and the server read by recordinfo and replyCount. The
 * detail list holds four rows for the record itself before any replies, so list waits are written
 * as 4 plus the reply count. Changes made on the detail screen must reach the home row once back
 * has been followed.
 */
package com.dorsarix.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.ImageActivity;
import com.dorsarix.activity.RecordDetailActivity;
import com.dorsarix.activity.ReplyPopupWindow;
import com.dorsarix.bean.AudioReply;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.media.MediaUtil;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.widget.Picture;
import com.dorsarix.widget.WuliImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * 一条记录：快速表情回复，详情和评论，回复，删除
 */
public class RecordDetailTest extends RecordTestCase {

	/** 首页一行上点表情：赞数加一，表情条里有我；再点别的表情只是换了表情，不再加一；记录详情的表情条里也有我 */
	@Test
	public void fastReplyOnFeedRow() throws Exception {
		User me = newUser("妈妈");
		User friend = newUser("朋友");
		me = befriend(friend, me);
		word(friend, "宝宝笑了");
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		// Three rows: the friend's record, newest, then the two join records.
		waitRows(list, 3);

		expression(list, R.id.praise);
		// The praise expression raises the like count from 0 to 1.
		assertTrue(text(list.getChildAt(0)).contains("[宝宝笑了] [赞1] [评论0]"));
		ViewGroup wall = (ViewGroup) list.getChildAt(0).findViewById(R.id.picturewall);
		assertEquals(1, wall.getChildCount());
		assertEquals(View.VISIBLE, wall.getChildAt(0).findViewById(R.id.exp).getVisibility());
		waitUntil(() -> stored().getFastReplys() != null && stored().getFastReplys().length == 1);
		// Praise is stored as expression 2; kiss becomes 3 below.
		assertEquals(2, stored().getFastReplys()[0].getReplyExp());

		expression(list, R.id.kiss);
		// Switching to kiss keeps the count at 1, because the second pick replaces the first.
		assertTrue(text(list.getChildAt(0)).contains("[宝宝笑了] [赞1] [评论0]"));
		waitUntil(() -> stored().getFastReplys()[0].getReplyExp() == 3);
		// Only one fast reply is stored after the change, not two.
		assertEquals(1, stored().getFastreplysCount());

		// 点开这条记录：表情条上有我，没上传过头像也一样
		assertTrue(list.getChildAt(0).performClick());
		Activity detail = open(home);
		// Four rows: the record itself, with no replies.
		waitRows((ListView) detail.findViewById(R.id.list), 4);
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.picturewall)).getChildCount());
	}

	/** 从首页点开一条照片加声音的记录：记录、评论；放声音；点照片全屏看；已删除的记录打不开 */
	@Test
	public void recordWithReplies() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		User me = newUser("妈妈");
		User friend = newUser("朋友");
		me = befriend(friend, me);
		byte[] voice = amr(100);
		NetworkResult nr = WuliNetwork.getInstance().record(friend.getId(), 0, 0, 10, 2, "听宝宝唱歌", true, 0, null,
				png(640, 640), voice, 0, 0, null, null, null);
		// The new record's id is read from the record object inside the returned JSON.
		long id = ((JSONObject) nr.getData()).getJSONObject("record").getLongValue("record_id");
		WuliNetwork.getInstance().reply(friend.getId(), id, "唱得真好", 0, null, null, null, null);
		WuliNetwork.getInstance().reply(me.getId(), id, "再唱一个", 0, null, null, null, null);
		// The record to be deleted is posted last, so it is the newest and sits on row 0.
		long gone = word(friend, "马上删掉");
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		waitRows(list, 4);

		// 朋友刚删了的记录：提示已删除
		WuliNetwork.getInstance().delrecord(friend.getId(), gone, null);
		assertTrue(list.getChildAt(0).performClick());
		Activity detail = open(home);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("这条记录已经被删除了", ShadowToast.getTextOfLatestToast());
		click(detail, R.id.back);
		back(detail, home);

		// With the deleted record on row 0, row 1 is the voice record.
		assertTrue(list.getChildAt(1).performClick());
		detail = open(home);
		assertEquals(RecordDetailActivity.class, detail.getClass());
		ListView replies = (ListView) detail.findViewById(R.id.list);
		// Four record rows plus its two replies.
		waitRows(replies, 4 + 2);
		assertTrue(text(replies).startsWith("[2\"] [朋友] [小宝] "));
		assertTrue(text(replies).contains("[刚刚] [听宝宝唱歌] [播放0次]"));

		// 放声音：从后台下载到媒体缓存后播放，后台记下播放次数
		new File(MediaLoader.getInstance().getImageCache().path).mkdirs();
		// The click shows 播放1次 at once, then downloads the voice into the media cache and plays
		// it; the server's count is polled separately below.
		click(detail, R.id.player_pane);
		assertTrue(text(replies).contains("[播放1次]"));
		// The audio URL is read from the server's copy of the record to find the cache file name.
		_Record stored = (_Record) WuliNetwork.getInstance().recordinfo(me.getId(), id, null).getData();
		File cached = new File(MediaLoader.getInstance().getImageCache().getMediaPath(stored.getAudioUrl(), null));
		waitUntil(() -> cached.exists());
		assertArrayEquals(voice, Files.readAllBytes(cached.toPath()));
		waitUntil(() -> MediaUtil.getInstance().isPlaying());
		// The server's play count must reach 1; recordinfo is called with user id -1 here and in
		// replyCount.
		waitUntil(() -> ((_Record) WuliNetwork.getInstance().recordinfo(-1, id, null).getData()).getmPlayCount() == 1);

		// 点照片：全屏看
		click(detail, R.id.picture);
		Activity image = open(detail);
		assertEquals(ImageActivity.class, image.getClass());
		WuliImageView big = (WuliImageView) image.findViewById(R.id.image_view);
		waitUntil(() -> big.getDrawable() instanceof BitmapDrawable);
		// Clicking the full-screen image closes it, which back then follows.
		click(image, R.id.image_view);
		back(image, detail);

		// 评论，新的在前
		toEnd(replies);
		// Replies are listed newest first, so my later reply comes before the friend's.
		assertTrue(text(replies).endsWith("[赞 0] [评论 2] [妈妈：再唱一个] [刚刚] [朋友：唱得真好] [刚刚] "));
	}

	/** 回复：空的不发；点阿姨的评论回复给她；按住录一段声音回复；首页那行的评论数跟着变 */
	@Test
	public void replyWithTextAndVoice() throws Exception {
		User me = newUser("妈妈");
		User friend = newUser("朋友");
		User aunt = newUser("阿姨");
		me = befriend(friend, me);
		// The aunt is the friend's friend but not mine, yet her reply shows in the detail.
		befriend(aunt, friend);
		long id = word(friend, "宝宝会走路了");
		WuliNetwork.getInstance().reply(aunt.getId(), id, "真棒", 0, null, null, null, null);
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		waitRows(list, 3);
		assertTrue(list.getChildAt(0).performClick());
		Activity detail = open(home);
		ListView replies = (ListView) detail.findViewById(R.id.list);
		waitRows(replies, 4 + 1);

		// 没写字：不发
		click(detail, R.id.btnSend);
		shadowOf(Looper.getMainLooper()).idle();
		// An empty send leaves the server with only the aunt's reply.
		assertEquals(1, replyCount(id));

		toEnd(replies);
		// The state icon on another user's reply sets that user as the reply target.
		assertTrue(child(replies, "阿姨：真棒").findViewById(R.id.state_icon).performClick());
		assertEquals("回复给：阿姨", ((TextView) detail.findViewById(R.id.reply_to_user)).getText().toString());
		((EditText) detail.findViewById(R.id.reply_edit)).setText("谢谢阿姨");
		click(detail, R.id.btnSend);
		waitRows(replies, 4 + 2);
		// After sending, the reply-target bar is hidden again.
		assertEquals(View.GONE, detail.findViewById(R.id.reply_to_parent).getVisibility());
		// A text reply earns +2 credit.
		assertEquals("+2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.credit_change)).getText());
		assertTrue(text(replies).contains("[评论 2] [阿姨：真棒] [刚刚] [妈妈：谢谢阿姨] [回复给：阿姨] [刚刚]"));

		// 按住录一段声音：松开就发
		click(detail, R.id.reply_audio);
		holdToRecord(detail.findViewById(R.id.reply_record), amr(100));
		waitRows(replies, 4 + 3);
		// The newest normal reply, index 0, is the voice one.
		assertTrue(((_Record) WuliNetwork.getInstance().recordinfo(-1, id, null).getData())
				.getNormalReplys()[0] instanceof AudioReply);

		// 回到首页：那一行已是三条评论，首页记录库也一样
		click(detail, R.id.back);
		back(detail, home);
		// The home row now shows three replies, as does the stored copy read by stored.
		assertTrue(text(list.getChildAt(0)).contains("[宝宝会走路了] [赞0] [评论3] [妈妈 : ]"));
		assertEquals(3, stored().getReplysCount());
	}

	/** 删除自己的评论（别处已删的那条提示已删除）和自己的记录：从列表、记录库和后台都没了 */
	@Test
	public void deleteOwnReplyAndRecord() throws Exception {
		User me = newUser("妈妈");
		long id = word(me, "要删的记录");
		// The first reply's id is taken from the first entry of the replys array that the reply
		// call returns.
		long first = ((JSONObject) WuliNetwork.getInstance().reply(me.getId(), id, "评论一", 0, null, null, null, null)
				.getData()).getJSONArray("replys").getJSONObject(0).getLongValue("reply_id");
		WuliNetwork.getInstance().reply(me.getId(), id, "评论二", 0, null, null, null, null);
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		waitRows(list, 2);
		assertTrue(list.getChildAt(0).performClick());
		Activity detail = open(home);
		ListView replies = (ListView) detail.findViewById(R.id.list);
		waitRows(replies, 4 + 2);
		toEnd(replies);

		// 别处已经删了的评论
		WuliNetwork.getInstance().delreply(me.getId(), id, first, null);
		assertTrue(child(replies, "妈妈：评论一").findViewById(R.id.state_icon).performClick());
		confirm("你确定要删除评论吗？");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("这条评论已经删除了", ShadowToast.getTextOfLatestToast());

		toEnd(replies);
		assertTrue(child(replies, "妈妈：评论二").findViewById(R.id.state_icon).performClick());
		confirm("你确定要删除评论吗？");
		// Waits for the success text itself, because the earlier toast may still be the latest.
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// Deleting a reply takes the 2 credits back.
		assertEquals("-2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.credit_change)).getText());
		toEnd(replies);
		assertTrue(text(replies).contains("[评论 1] [妈妈：评论一]"));
		assertFalse(text(replies).contains("评论二"));
		// The server has no replies left: the first was removed directly and the second through
		// the UI.
		assertEquals(0, replyCount(id));

		// 删记录：回到首页，它不在了
		click(detail, R.id.btn_delete);
		// choose(0) picks the first option of the menu opened by the delete button.
		choose(0);
		confirm("确定要删除这条记录吗？");
		back(detail, home);
		waitRows(list, 1);
		// Only my join record, type 4, remains on the home list and in the home database.
		assertEquals(4, ((_Record) list.getItemAtPosition(0)).getRecordType());
		assertEquals(1, RecordDatabase.getHomeRecordDatabase().getRecords().length);
		assertEquals("这条记录已经被删除了", WuliNetwork.getInstance().recordinfo(-1, id, null).getMessage());
	}

	/** 记录详情里的照片：看了全屏再回来，照片重新显示 */
	@Test
	public void pictureShowsAgainAfterReturning() throws Exception {
		User me = newUser("妈妈");
		User friend = newUser("朋友");
		me = befriend(friend, me);
		WuliNetwork.getInstance().record(friend.getId(), 0, 0, 2, 0, "宝宝的照片", true, 0, null, png(640, 640), null, 0, 0,
				null, null, null);
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		waitRows(list, 3);
		assertTrue(list.getChildAt(0).performClick());
		Activity detail = open(home);
		waitRows((ListView) detail.findViewById(R.id.list), 4);
		Picture picture = (Picture) detail.findViewById(R.id.picture);
		// Waits until the picture reports that it is loaded before opening the full-screen view.
		waitUntil(() -> picture.isLoaded());

		click(detail, R.id.picture);
		Activity image = open(detail);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// While the full-screen activity is showing, the detail picture is no longer loaded.
		assertFalse(picture.isLoaded());
		click(image, R.id.image_view);
		back(image, detail);
		waitUntil(() -> picture.isLoaded());
	}

	/** 评论多过一页时删掉自己最新的一条：评论数只少一 */
	@Test
	public void deleteReplyOfALongThread() throws Exception {
		User me = newUser("妈妈");
		long id = word(me, "评论很多的记录");
		// 21 replies are one more than the first page of 20, so the oldest, 评论1, starts on the
		// second page.
		for (int i = 1; i <= 21; i++) {
			WuliNetwork.getInstance().reply(me.getId(), id, "评论" + i, 0, null, null, null, null);
		}
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		waitRows(list, 2);
		assertTrue(list.getChildAt(0).performClick());
		Activity detail = open(home);
		ListView replies = (ListView) detail.findViewById(R.id.list);
		waitRows(replies, 4 + 20);
		swipeUp(replies);
		// 评论21 is the newest reply, so it is on the first page.
		assertTrue(child(replies, "妈妈：评论21").findViewById(R.id.state_icon).performClick());
		confirm("你确定要删除评论吗？");
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20, replyCount(id));
		// 到了最后一条再往上拉：下一页（最早的一条）接在后面
		toEnd(replies);
		swipeUp(replies);
		swipeUp(replies);
		// After the deletion 19 replies remain, and the next page adds 评论1, so the list again
		// holds 4 plus 20 rows.
		waitRows(replies, 4 + 20);
		assertTrue(text(replies.getChildAt(replies.getChildCount() - 1)).contains("妈妈：评论1"));
		// 回到首页：那一行是二十条评论
		click(detail, R.id.back);
		back(detail, home);
		// The row's text is the assertion message, shown if 评论20 is missing.
		assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).contains("[评论20]"));
	}

	/** 确认框里是 message，点“确定” */
	private static void confirm(String message) {
		// The idle after the positive click lets the work that the click started run on the main
		// looper before the caller checks results.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 列表上显示着 text 的那一行 */
	private static View child(ListView list, String text) {
		// Searches only visible children, so callers scroll with toEnd or swipeUp first; throws
		// AssertionError when no row matches.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("列表上没有 " + text);
	}

	/**
	 * Reads the server's reply count for the record, passing user id -1.
	 */
	private static int replyCount(long id) {
		return ((_Record) WuliNetwork.getInstance().recordinfo(-1, id, null).getData()).getReplysCount();
	}

	/** 点行上的表情区，在弹出的表情里点一个 */
	private static void expression(ListView list, int id) {
		// The popup must show after the pane click and close once an expression is picked; the
		// final idle runs the work posted by the pick.
		assertTrue(list.getChildAt(0).findViewById(R.id.fastreply_pane).performClick());
		assertTrue(ReplyPopupWindow.getInstance().isShowing());
		assertTrue(ReplyPopupWindow.getInstance().getContentView().findViewById(id).performClick());
		assertFalse(ReplyPopupWindow.getInstance().isShowing());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 首页记录库里最新的一条 */
	private static _Record stored() {
		// Index 0 is the newest record; in these tests that is the record being replied to.
		return RecordDatabase.getHomeRecordDatabase().getRecords()[0];
	}
}
