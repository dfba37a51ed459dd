/*
 * Checks the version update flow through real screens. Each test sets the versions the server
 * reports with setUpdate, then calls home(), which goes from the splash screen to the home screen
 * and waits for the update check. The update notice is read as ShadowDialog's latest dialog. The
 * ignore period lives in the UpdateManager preferences under CHECK_TIME, which one test moves back
 * to skip ahead in time. The last test opens the update page directly with the extras it needs.
 */
package com.dorsarix.service.versionupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.WuliTestCase;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.SplashActivity;
import com.dorsarix.activity.VersionUpdateActivity;
import com.dorsarix.cache.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * 版本更新：首页的检查（无、可选、强制），从服务器给的地址下载，通知栏进度，签名相同才安装；忽略的版本七天内不再提示
 */
public class UpdateTest extends WuliTestCase {

	@Test
	public void optionalUpdateDownloadsWithProgressNotificationThenInstalls() throws Exception {
		// With these versions the notice is the optional kind, whose negative button reads "下次再说".
		server.setUpdate("1.1.0.0", "1.0.0.0");
		signIn("小米妈");
		// The install intent and the zip check below both point at this path.
		File apk = new File(WuliApplication.getInstance().getExternalFilesDir(null), "updatedemo/UpdateDemoRelease.apk");
		// Registered before the download so the package check finds matching signatures.
		sameSigner(apk);

		Activity home = home();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("下次再说", notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertTrue(notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick());

		// 主线程消息一条一条处理，记下通知栏进度条的变化，直到安装界面打开
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Integer> progress = new ArrayList<Integer>();
		// Fifteen seconds of wall time; the loop also stops as soon as a screen has been started.
		long end = System.currentTimeMillis() + 15000;
		while (shadowOf(home).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			Notification n = shadowOf(nm).getNotification(UpdateManager.VERSION_UPDATE_NOTIFICATION_ID);
			if (n != null) {
				// The notification's RemoteViews are applied into a throwaway frame so the
				// progress bar value can be read.
				ProgressBar bar = (ProgressBar) n.contentView.apply(home, new FrameLayout(home)).findViewById(R.id.pb);
				// Only changes are kept, so readings 0, 0, 35, 100 are recorded as [0, 35, 100].
				if (progress.isEmpty() || progress.get(progress.size() - 1) != bar.getProgress()) {
					progress.add(bar.getProgress());
				}
			}
			// When the looper is idle, a short sleep lets the background download post more work;
			// otherwise exactly one task runs, so each progress update can be seen.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		assertEquals(Integer.valueOf(0), progress.get(0));
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// The downloaded file is a zip whose assets/version.txt must hold the new version.
		try (ZipFile zip = new ZipFile(apk)) {
			assertEquals("1.1.0.0", new String(zip.getInputStream(zip.getEntry("assets/version.txt")).readAllBytes()));
		}
		// After the download, the notification is gone and the downloading flag is cleared.
		assertNull(shadowOf(nm).getNotification(UpdateManager.VERSION_UPDATE_NOTIFICATION_ID));
		assertFalse(WuliApplication.getInstance().isDownloading());
	}

	@Test
	public void ignoredVersionWaitsSevenDaysAndForcedUpdateInstallsOnlySameSigner() throws Exception {
		// Equal versions, so no notice is expected.
		server.setUpdate("1.0.0.0", "1.0.0.0");
		signIn("小米爸");
		home();
		assertNull(ShadowDialog.getLatestDialog());

		server.setUpdate("1.2.0.0", "1.0.0.0");
		home();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button ignores this version; idling lets the click's work run.
		assertTrue(notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
		shadowOf(Looper.getMainLooper()).idle();

		// Clearing the latest dialog makes the next null check see only dialogs shown after this
		// point.
		ShadowDialog.reset();
		home();
		assertNull(ShadowDialog.getLatestDialog());
		// 八天以后
		SharedPreferences version = WuliApplication.getInstance().getSharedPreferences(UpdateManager.FILENAME, 0);
		// 8 * 24 * 3600 * 1000 = 691,200,000 ms moves the stored check time eight days back, past
		// the seven-day wait.
		version.edit().putLong(UpdateManager.CHECK_TIME, version.getLong(UpdateManager.CHECK_TIME, 0) - 8 * 24 * 3600 * 1000L).commit();
		home();
		assertNotNull(ShadowDialog.getLatestDialog());

		// 强制升级：下载对话框带进度条，不能取消；下载的包签名不同，不安装
		server.setUpdate("2.0.0.0", "2.0.0.0");
		Activity home = home();
		notice = (AlertDialog) ShadowDialog.getLatestDialog();
		// The forced notice offers "退出" instead of "下次再说".
		assertEquals("退出", notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertTrue(notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		Dialog download = ShadowDialog.getLatestDialog();
		assertNotNull(download.findViewById(R.id.progress));
		// The download dialog closes when the download ends.
		waitUntil(() -> !download.isShowing());
		// sameSigner was not called in this test, so no matching archive info exists and no
		// install screen starts.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** 让包管理器把下载的包认作本应用、与已装的签名相同（宿主无法解析这个替身包） */
	private static void sameSigner(File apk) throws Exception {
		Signature key = new Signature("0a0b0c");
		Context app = WuliApplication.getInstance();
		// The installed package and the archive get the same Signature, so the two signatures
		// compare equal.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { key };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { key };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
	}

	/** 一次启动进入首页，等更新检查做完（AsyncTask 依次执行，等一个空任务即可） */
	private static Activity home() throws Exception {
		// As with a returning user, the splash screen goes straight to the home screen after three
		// seconds.
		Config.getInstance().setUsed();
		SplashActivity splash = launch(SplashActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity home = follow(splash);
		assertEquals(HomeActivity.class, home.getClass());
		// A one-element array gives the lambda a flag it can read after onPostExecute sets it.
		boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitUntil(() -> done[0]);
		return home;
	}

	/** 版本更新服务要打开的提示页（那个服务在应用里没有启动处）：“下次再说”记下忽略的版本，服务据此七天内不再提示 */
	@Test
	public void updatePageRemembersAnIgnoredVersion() throws Exception {
		Intent intent = new Intent(WuliApplication.getInstance(), VersionUpdateActivity.class);
		// These extras are what the page reads: state, message, url and version.
		intent.putExtra("state", VersionUpdateService.UNFORCED_UPDATE);
		intent.putExtra("message", "修复了一些问题");
		intent.putExtra("url", server.base() + "x.apk");
		intent.putExtra("version", "1.1.0.0");
		VersionUpdateActivity page = launch(VersionUpdateActivity.class, intent);
		assertEquals("修复了一些问题", ((TextView) page.findViewById(R.id.updateMessage)).getText().toString());
		click(page, R.id.btn_cancel);
		SharedPreferences prefs = page.getSharedPreferences("version", Context.MODE_PRIVATE);
		// "下次再说" stores the version and an ignored flag in the "version" preferences, and the page
		// finishes.
		assertEquals("1.1.0.0", prefs.getString("version", null));
		assertTrue(prefs.getBoolean("ignored", false));
		assertTrue(page.isFinishing());
	}
}
