/*
 * Drives the settings page opened from the menu, and the credit page. Profile fields and a city
 * from SelectProvinceActivity are saved and read back, and a malformed email or mobile is refused.
 * A notification switch, the Weibo and QQ bindings and feedback are exercised, and a cover and a
 * portrait are taken from the gallery or camera, cropped, saved and served back by the test
 * server. Screens the page starts for a result are launched by hand, and their result is delivered
 * with receiveResult. write plays the external apps, putting a JPEG at the output Uri of an
 * intent. MediaStandIn lets a content Uri from MediaStore resolve to a file path.
 */
package com.dorsarix.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.Switcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
		// For the signed-in user, the first status option, 有宝宝, is shown selected.
		assertTrue("有宝宝".contentEquals(((TextView) status.getChildAt(0)).getText()));
		assertTrue(status.getChildAt(0).isSelected());

		((EditText) home.findViewById(R.id.nickname)).setText("米米妈妈");
		((EditText) home.findViewById(R.id.babyname)).setText("米米");
		// Child 1 of the sex group gives baby sex 2, which is checked after saving.
		assertTrue(((ViewGroup) home.findViewById(R.id.sexual)).getChildAt(1).performClick());
		((EditText) home.findViewById(R.id.email)).setText("mimi@example.com");
		((EditText) home.findViewById(R.id.phone)).setText("13800138000");
		click(home, R.id.city_parent);
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		SelectProvinceActivity cities = launch(SelectProvinceActivity.class, pick.intent);
		// Province and city are picked in the same activity; after the second pick it finishes,
		// and its result is delivered below.
		pickRow(cities, "广东");
		pickRow(cities, "深圳");
		assertTrue(cities.isFinishing());
		shadowOf(home).receiveResult(pick.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		// The field shows the province and the city joined, while the saved user keeps only the
		// city name.
		assertEquals("广东深圳", ((TextView) home.findViewById(R.id.city)).getText().toString());

		click(home, R.id.save);
		waitUntil(() -> "个人资料修改成功".equals(ShadowToast.getTextOfLatestToast()));
		User user = WuliApplication.getInstance().getCurrentUser();
		assertEquals("米米妈妈", user.getNickname());
		assertEquals("米米", user.getBabyName());
		assertEquals(2, user.getBabySexual());
		assertEquals("13800138000", user.getMobile());
		assertEquals("深圳", user.getCityName());
		// Leaving for menu item 0 and returning to item 5 builds the settings page again, so the
		// email read below comes from what the page loads, not from the edited field.
		click(home, R.id.btn_menu);
		((ListView) home.findViewById(R.id.menuitems)).performItemClick(null, 0, 0);
		((ListView) home.findViewById(R.id.menuitems)).performItemClick(null, 5, 0);
		assertEquals("mimi@example.com", ((EditText) home.findViewById(R.id.email)).getText().toString());
	}

	@Test
	public void refusesAMalformedEmailOrMobile() throws Exception {
		signIn("妈妈");
		HomeActivity home = settings();
		((EditText) home.findViewById(R.id.email)).setText("mama.example.com");
		// Validation answers at once, without a request, so the toast is checked with no wait.
		click(home, R.id.save);
		assertEquals("这个邮箱不对哦", ShadowToast.getTextOfLatestToast());
		((EditText) home.findViewById(R.id.email)).setText("mama@example.com");
		((EditText) home.findViewById(R.id.phone)).setText("1380013800");
		click(home, R.id.save);
		assertEquals("这个手机号不对哦", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationSwitchTurnsAKindOff() throws Exception {
		signIn("妈妈");
		HomeActivity home = settings();
		// The reply switch starts on; clicking it clears notify kind 4 on the current user, leaves
		// 3 off, and keeps 1, 7 and 9 on.
		Switcher reply = (Switcher) home.findViewById(R.id.switcher_reply);
		assertTrue(reply.isSwitch());
		click(home, R.id.switcher_reply);
		// The change goes through the network, so the test waits until the current user reflects
		// it.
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
		// Both switches take the same path: the click starts an OAuth activity for a result; the
		// test launches the class named in the intent, completes its page, waits for it to finish
		// and returns its result to home.
		for (int id : new int[] { R.id.switcher_weibo, R.id.switcher_qzone }) {
			click(home, id);
			IntentForResult oauth = shadowOf(home).getNextStartedActivityForResult();
			// The class is known only from the started intent, so it is loaded by name.
			Activity signIn = launch((Class<Activity>) Class.forName(oauth.intent.getComponent().getClassName()), oauth.intent);
			KnowledgeTest.authorize(signIn);
			waitUntil(() -> signIn.isFinishing());
			shadowOf(home).receiveResult(oauth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
			assertTrue(((Switcher) home.findViewById(id)).isSwitch());
		}
		User user = WuliApplication.getInstance().getCurrentUser();
		// Both platforms 1 and 2 are bound; unbinding QQ below clears 2 and leaves 1.
		assertTrue(user.isSyncedOpenPlatform(1) && user.isSyncedOpenPlatform(2));
		// The QQ icon follows the binding: icon_qzone when bound, icon_qzone_gray_gray after
		// unbinding.
		assertEquals(R.drawable.icon_qzone, icon(home));

		click(home, R.id.switcher_qzone);
		// Unbinding asks first; the positive button confirms it.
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
		// An empty suggestion is refused with a toast, and the screen stays open for the second
		// try.
		assertEquals("没有建议", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.edit)).setText("希望能导出成长相册");
		click(feedback, R.id.next);
		waitUntil(() -> "感谢您对唔哩提出的宝贵建议。".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void changesCoverFromGalleryAndPortraitFromCameraAndGetsThemServedBack() throws Exception {
		// Registers MediaStandIn under the MediaStore authority, so an output Uri the page gets
		// from MediaStore can be resolved to a file path by write.
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		signIn("妈妈");
		HomeActivity home = settings();
		click(home, R.id.setting_usercover);
		// Item 1 of the picture dialog opens the gallery and item 0 the camera, as the asserted
		// intent actions show.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
		// The picked file is written before the result is delivered, so it exists when the page
		// reads the returned Uri.
		write(Uri.fromFile(picked), 320, 240);
		shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// A gallery result makes the page start a crop, whose 64x73 output crop writes.
		crop(home, 64, 73);

		click(home, R.id.setting_userphoto);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera output Uri is whichever Uri the page chose; write handles both file and
		// content schemes.
		write((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 320, 240);
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop(home, 50, 50);
		// After cropping, the portrait view reports url type 2, before anything is saved.
		assertEquals(2, ((AsyncImageView) home.findViewById(R.id.userphoto)).getUrlType());

		click(home, R.id.save);
		waitUntil(() -> "个人资料修改成功".equals(ShadowToast.getTextOfLatestToast()));
		User user = WuliApplication.getInstance().getCurrentUser();
		// Uploaded images are served from the files/ path that sits beside the server's app/api/
		// path.
		assertTrue(user.getCoverImageUrl().startsWith(server.base().replace("app/api/", "files/")));
		click(home, R.id.btn_menu);
		((ListView) home.findViewById(R.id.menuitems)).performItemClick(null, 0, 0);
		click(home, R.id.personal_pane);
		waitUntil(() -> home.findViewById(R.id.conver) != null);
		AsyncImageView cover = (AsyncImageView) home.findViewById(R.id.conver);
		View header = cover;
		// Climbs from the cover until an ancestor also contains the portrait, which finds their
		// shared header without its id.
		while (header.findViewById(R.id.portrait) == null) {
			header = (View) header.getParent();
		}
		AsyncImageView portrait = (AsyncImageView) header.findViewById(R.id.portrait);
		// Both images load asynchronously, and each must show the URL the saved user now holds.
		waitUntil(() -> cover.isLoaded() && portrait.isLoaded());
		assertEquals(user.getCoverImageUrl(), cover.getUrl());
		assertEquals(user.getProfileImageUrl(), portrait.getUrl());
	}

	@Test
	public void creditPopsUpAfterPublishingAndTheCreditPageShowsIt() throws Exception {
		User user = signIn("妈妈");
		HomeActivity home = KnowledgeTest.home();
		click(home, R.id.pub_btn);
		// pub_text in the publish dialog opens the word editor.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pub_text).performClick());
		Activity editor = follow(home);
		((TextView) editor.findViewById(R.id.content)).setText("第一次记录");
		click(editor, R.id.btn_next);
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.credit_change) != null);
		// The first published record earns +5, shown in a dialog that carries credit_change.
		assertEquals("+5", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.credit_change)).getText().toString());

		click(home, R.id.personal_pane);
		waitUntil(() -> home.findViewById(R.id.usercredit) != null);
		click(home, R.id.usercredit);
		Activity credit = follow(home);
		// The credit page fills its total asynchronously; it reads 15 after the award.
		waitUntil(() -> "15".contentEquals(((TextView) credit.findViewById(R.id.usercredit)).getText()));
		String url = shadowOf((WebView) credit.findViewById(R.id.webview)).getLastLoadedUrl();
		// The credit web page is the server's credit/ path followed by the user id.
		assertEquals(server.base().replace("app/api/", "credit/") + user.getId(), url);
	}

	/** 裁切程序：把裁好的图写到界面指定的输出地址 */
	private static void crop(HomeActivity home, int width, int height) throws Exception {
		IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
		// The page must start the standard crop action; an empty result intent is enough, because
		// the page reads the image from the output Uri it supplied.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		write((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), width, height);
		shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
	}

	/** 相机、图库、裁切程序把图片写进 uri 所指的文件 */
	private static void write(Uri uri, int width, int height) throws Exception {
		// A file Uri gives its path directly; any other Uri is looked up through the
		// ContentResolver, and its first column is taken as the file path.
		File file = new File(uri.getPath());
		if (!"file".equals(uri.getScheme())) {
			try (Cursor c = WuliApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
				assertTrue(c.moveToFirst());
				file = new File(c.getString(0));
			}
		}
		// Creates missing parent folders, such as DCIM for paths from MediaStandIn.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * 设备媒体库（MediaStore）的替身：新建的图片条目是外部存储上的一个文件，按 _data 查得到它的路径
	 */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * Files in insertion order; the id in each returned Uri is the list index plus one.
		 */
		private final List<File> mFiles = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The name uses the size before adding, so the first insert creates DCIM/0.jpg and
			// returns id 1.
			mFiles.add(new File(Environment.getExternalStorageDirectory(), "DCIM/" + mFiles.size() + ".jpg"));
			return ContentUris.withAppendedId(uri, mFiles.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with the single _data column, whatever projection, selection or order is
			// asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file(uri).getPath() });
			return cursor;
		}

		private File file(Uri uri) {
			// Reverses insert: id 1 maps to index 0; an id never returned by insert makes get
			// throw.
			return mFiles.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as a JPEG.
			return "image/jpeg";
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates, like deletes, change nothing and report zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private static int icon(HomeActivity home) {
		// The resource id the drawable was created from tells which icon the page set.
		return shadowOf(((ImageView) home.findViewById(R.id.qzone_icon)).getDrawable()).getCreatedFromResId();
	}

	/** 打开菜单里的“设置” */
	private static HomeActivity settings() throws Exception {
		HomeActivity home = launch(HomeActivity.class, new Intent(WuliApplication.getInstance(), HomeActivity.class));
		click(home, R.id.btn_menu);
		waitUntil(() -> home.findViewById(R.id.menuitems) != null);
		ListView menu = (ListView) home.findViewById(R.id.menuitems);
		// Position 5 of the menu is the settings entry.
		menu.performItemClick(null, 5, 0);
		// The save button exists only once the settings page is showing.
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
				// performItemClick needs the adapter position, which is the child index plus the
				// first visible position: with 3 visible above and child 1, position 4.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		// Reached only when no laid-out row shows the text.
		fail("列表里没有 " + text);
	}
}
