/*
 * Publishes records through the UI and checks what the home list, the home record database and the
 * server hold afterwards. Each test opens HomeActivity, taps the publish button, picks an entry in
 * the dialog that appears, fills in WordPublishActivity or PicturePublishActivity, and then
 * follows the return to the home screen with back. Photos come from a gallery result fed to the
 * home activity. Voice is recorded with holdToRecord and played through ShadowMediaPlayer, whose
 * media length is fixed at 2000 ms. feedOf and joinRecord read the server's home feed as JSON.
 */
package com.dorsarix.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.PicturePublishActivity;
import com.dorsarix.activity.SelectFriendsActivity;
import com.dorsarix.activity.WordPublishActivity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.RecordDatabase;
import com.dorsarix.media.MediaLoader;
import com.dorsarix.media.MediaUtil;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.widget.AsyncImageView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * 发布记录：文字（可带照片）和照片加声音
 */
public class PublishTest extends RecordTestCase {

	/**
	 * A word record shared with one chosen friend. Empty text is refused; then a tag, one friend
	 * and a date one year back are set, and the result is checked on the home screen and in both
	 * friends' server feeds.
	 */
	@Test
	public void wordRecordForChosenFriends() throws Exception {
		User me = newUser("妈妈");
		User aunt = newUser("阿姨");
		User uncle = newUser("叔叔");
		befriend(aunt, me);
		me = befriend(uncle, me);
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		// Three rows: my join record and those of the two friends.
		waitRows(list, 3);

		click(home, R.id.pub_btn);
		Dialog pub = ShadowDialog.getLatestDialog();
		assertTrue(pub.findViewById(R.id.pub_text).performClick());
		Activity publish = open(home);
		assertEquals(WordPublishActivity.class, publish.getClass());

		// 没写文字：不发
		click(publish, R.id.btn_next);
		assertEquals("忘记写文字了，写点什么吧", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The publish screen stays open after the warning, so the same activity is filled in next.
		assertFalse(publish.isFinishing());

		((EditText) publish.findViewById(R.id.content)).setText("第一次叫妈妈");
		// Tag 2 is read back from the posted record below.
		click(publish, R.id.tag_2);
		click(publish, R.id.share);
		// Idles 400 ms so the share click can start SelectFriendsActivity before open reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Activity select = open(publish);
		assertEquals(SelectFriendsActivity.class, select.getClass());
		ListView friends = (ListView) select.findViewById(R.id.friends);
		waitUntil(() -> friends.getCount() == 2);
		// Selects only the second friend in the list; the feed checks at the end show that this is
		// the uncle.
		assertTrue(friends.getChildAt(1).findViewById(R.id.icon).performClick());
		click(select, R.id.next);
		back(select, publish);
		assertEquals("指定好友", ((TextView) publish.findViewById(R.id.sharetype_label)).getText().toString());

		// 日期：去年的今天
		click(publish, R.id.time);
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		// One tap on the year's decrement must move the picked date back one year, which is
		// compared below with Calendar.add on today's date.
		assertTrue(date.findViewById(R.id.year).findViewById(R.id.decrement).performClick());
		assertTrue(date.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(lastYear.getTime());
		assertEquals("[" + day + "] ", text(publish.findViewById(R.id.timeValue)));

		// 发出：回到首页，新记录在最前，弹出积分
		click(publish, R.id.btn_next);
		back(publish, home);
		waitUntil(() -> "第一次叫妈妈".equals(((_Record) list.getItemAtPosition(0)).getRecordContent()));
		_Record record = (_Record) list.getItemAtPosition(0);
		assertEquals(2, record.getRecordTag());
		assertEquals(day, new SimpleDateFormat("yyyy-MM-dd").format(new Date(record.getUserTime())));
		// The credit dialog shows +5 for the published word record.
		assertEquals("+5", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.credit_change)).getText());
		assertEquals("第一次叫妈妈", RecordDatabase.getHomeRecordDatabase().getRecords()[0].getRecordContent());
		// 只有选中的叔叔看得到
		assertTrue(feedOf(uncle).contains("第一次叫妈妈"));
		assertFalse(feedOf(aunt).contains("第一次叫妈妈"));
	}

	/** 首页空着（没有好友，加入唔哩的那条也删了）时发的文字记录显示在首页 */
	@Test
	public void wordRecordIntoAnEmptyHome() throws Exception {
		User me = newUser("外婆");
		// Deleting the join record leaves the new user's home feed empty, the state under test.
		WuliNetwork.getInstance().delrecord(me.getId(), joinRecord(me), null);
		HomeActivity home = openHome(me);
		ListView list = (ListView) home.findViewById(R.id.records);
		// With no rows to wait for, the end of the first load is detected by the refresh button's
		// animation being cleared.
		waitUntil(() -> home.findViewById(R.id.refresh_btn).getAnimation() == null);
		click(home, R.id.pub_btn);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pub_text).performClick());
		Activity publish = open(home);
		((EditText) publish.findViewById(R.id.content)).setText("会坐了");
		click(publish, R.id.btn_next);
		back(publish, home);
		waitRows(list, 1);
		assertEquals("会坐了", ((_Record) list.getItemAtPosition(0)).getRecordContent());
	}

	/** 照片：相册选图，不写字也能发 */
	@Test
	public void photoRecordFromGallery() throws Exception {
		HomeActivity home = openHome(newUser("爸爸"));
		ListView list = (ListView) home.findViewById(R.id.records);
		waitRows(list, 1);
		click(home, R.id.pub_btn);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pub_picture).performClick());
		// choose(1) picks the second option of the chooser shown after the photo entry; the
		// GET_CONTENT pick it starts is checked below.
		choose(1);
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.GET_CONTENT", pick.getAction());
		// The gallery result is fed back to the home activity, which then opens the publish screen
		// with the picked image.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, gallery("bb.png", 800, 600));
		Activity publish = open(home);
		assertEquals(WordPublishActivity.class, publish.getClass());
		// Nothing is typed, so the photo record is sent without text.
		click(publish, R.id.btn_next);
		back(publish, home);
		waitUntil(() -> ((_Record) list.getItemAtPosition(0)).getRecordImageUrl() != null);
		_Record record = (_Record) list.getItemAtPosition(0);
		assertEquals(2, record.getRecordType());
		// The stored size lists the two gallery numbers in reverse order, 600 then 800.
		assertArrayEquals(new int[] { 600, 800 }, record.getImageSize());
		// 照片由后台存下，再从它的地址载入首页
		AsyncImageView picture = (AsyncImageView) list.getChildAt(0).findViewById(R.id.picture);
		waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
	}

	/** 照片加声音：按住录音，松开后回放，发出后声音由后台存下、再从它的地址放出来 */
	@Test
	public void photoWithVoice() throws Exception {
		// Every media source reports 2000 ms, which the screens show as 2" and the record stores
		// as 2 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		HomeActivity home = openHome(newUser("奶奶"));
		ListView list = (ListView) home.findViewById(R.id.records);
		waitRows(list, 1);

		// 录音机什么也没录下：后台不收，提示原因
		Activity publish = pictureWithVoice(home, null);
		click(publish, R.id.btn_pub);
		back(publish, home);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("请选择照片并录一段声音", ShadowToast.getTextOfLatestToast());

		byte[] voice = amr(100);
		publish = pictureWithVoice(home, voice);
		assertEquals("2\"", ((TextView) publish.findViewById(R.id.duration)).getText().toString());
		click(publish, R.id.tag_3);
		click(publish, R.id.btn_pub);
		back(publish, home);
		waitUntil(() -> ((_Record) list.getItemAtPosition(0)).isAudioRecord());
		_Record record = (_Record) list.getItemAtPosition(0);
		// Type 10 is the photo-with-voice record; tag 3 comes from the tag_3 click.
		assertEquals(10, record.getRecordType());
		assertEquals(2, record.getDuration());
		assertEquals(3, record.getRecordTag());

		// 在首页点播放：声音从后台下载到媒体缓存，播放次数加一
		new File(MediaLoader.getInstance().getImageCache().path).mkdirs();
		View row = list.getChildAt(0);
		assertTrue(row.findViewById(R.id.record_player_pane).performClick());
		// The row's play count goes up as soon as it is clicked, before the download completes.
		assertEquals("播放1次", ((TextView) row.findViewById(R.id.playtimes)).getText().toString());
		File cached = new File(MediaLoader.getInstance().getImageCache().getMediaPath(record.getAudioUrl(), null));
		waitUntil(() -> cached.exists());
		// The cached file must hold exactly the recorded bytes, as stored and served by the
		// backend.
		assertArrayEquals(voice, Files.readAllBytes(cached.toPath()));
	}

	/** 从首页选一张照片进入照片加声音的发布界面，按住录音约两秒，录下的是 voice（null 为什么也没录下），松开后回放完 */
	private static Activity pictureWithVoice(HomeActivity home, byte[] voice) throws Exception {
		click(home, R.id.pub_btn);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pub_picturewithaudio).performClick());
		choose(1);
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				gallery("bb.png", 640, 640));
		Activity publish = open(home);
		assertEquals(PicturePublishActivity.class, publish.getClass());
		holdToRecord(publish.findViewById(R.id.btn_record), voice);
		// 松开后回放录音：放完就显示时长
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitUntil(() -> MediaUtil.getInstance().isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return publish;
	}

	/**
	 * The first entry of a new user's feed is taken to be the join record, and its record_id is
	 * returned.
	 */
	private static long joinRecord(User user) {
		return JSONObject.parseObject(feedOf(user)).getJSONArray("records").getJSONObject(0).getLongValue("record_id");
	}

	/**
	 * Reads the first 20 records of the user's home feed from the server and returns the JSON data
	 * as text, so callers test it with contains.
	 */
	private static String feedOf(User user) {
		return WuliNetwork.getInstance().homeRecords(user.getId(), 0, 20, null).getData().toString();
	}
}
