/*
 * Checks rules of shared widgets using real screens. Images requested for a paused screen wait
 * until it resumes and are cancelled when it finishes. The birthday picker wraps around instead of
 * going past today. A row that switches to another image drops the one still being processed. A
 * picture that gets a new size is laid out again. Screens come from Robolectric or from launch,
 * and the image URLs point at the test server.
 */
package com.dorsarix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.dorsarix.R;
import com.dorsarix.WuliTestCase;
import com.dorsarix.activity.LoginTypeActivity;
import com.dorsarix.activity.RegisterActivity;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * 界面共用部件的规则：图片按界面加载与取消，日期选择不超出界限
 */
public class ViewRulesTest extends WuliTestCase {

	@Test
	public void imagesOfAPausedScreenWaitAndAreCancelledWhenItCloses() throws Exception {
		ActivityController<LoginTypeActivity> screen = Robolectric.buildActivity(LoginTypeActivity.class).setup();
		// The screen is paused before the image is requested.
		screen.pause();
		final List<String> events = new ArrayList<String>();
		ImageLoader.getInstance().asyncLoadImage(screen.get().ACTIVITY_TAG, server.base() + "nothing.png",
				new ImageLoader.ImageLoaderListener() {
					public void onSuccess(String activity, String url, Bitmap bmp, Object tag, boolean needToProcess) {
						events.add("success");
					}

					public void onSuccess(String activity, String url, String filename, Object tag) {
						events.add("success");
					}

					public void onError(String activity, String url, Object tag) {
						events.add("error");
					}

					public void onCancel(String activity, String url, Object tag) {
						events.add("cancel");
					}
				}, null);
		// 300 ms of wall time, in which a load for a screen that is not paused could have started
		// and reported.
		Thread.sleep(300);
		assertTrue("暂停的界面不该加载图片", events.isEmpty());
		screen.get().finish();
		// No looper idling follows finish, so the cancel callback has already run by the time
		// finish returns, and no success or error came before it.
		assertEquals("[cancel]", events.toString());
	}

	@Test
	public void babyBirthdayPickerStaysInThePast() throws Exception {
		RegisterActivity register = launch(RegisterActivity.class, null);
		click(register, R.id.birthday);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePicker);
		Calendar today = Calendar.getInstance();
		// The picker opens on today's year.
		assertEquals(today.get(Calendar.YEAR), picker.getYear());
		// 今天已是最晚的日期：日再加一天回到本月可选的第一天，年再加一年回到最早的年份
		picker.findViewById(R.id.day).findViewById(R.id.increment).performClick();
		// One step up from today's day must not go past today.
		assertFalse(picker.getDayOfMonth() > today.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.year).findViewById(R.id.increment).performClick();
		// The earliest year offered is 100 years before today.
		assertEquals(today.get(Calendar.YEAR) - 100, picker.getYear());
	}

	/** 一行换成另一条记录时，上一张还在处理的图出来后丢掉，不显示在新的一行上 */
	@Test
	public void aPictureStillProcessingIsDroppedWhenTheRowShowsAnother() throws Exception {
		LoginTypeActivity screen = launch(LoginTypeActivity.class, null);
		AsyncImageView picture = new AsyncImageView(screen);
		picture.setActivity(screen.ACTIVITY_TAG);
		ImageOptions options = new ImageOptions();
		options.setWidth(8);
		options.setHeight(8);
		options.setShape("rect");
		picture.setImageOptions(options);
		picture.setUrl(server.base() + "first.png");
		picture.show();
		Bitmap first = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Calling the listener directly makes the first image arrive as if loaded, with processing
		// still to do.
		picture.mImageLoaderListener.onSuccess(screen.ACTIVITY_TAG, server.base() + "first.png", first, null, true);
		picture.hide();
		picture.setUrl(server.base() + "second.png");
		picture.show();
		// Waits for either outcome: the first bitmap is recycled, or some image is shown; the
		// assertion then requires that nothing is shown.
		waitUntil(() -> first.isRecycled() || picture.getImage() != null);
		assertNull(picture.getImage());
	}

	/** 已排好版的图片换了尺寸（列表行复用时），按新的宽高比重新排版 */
	@Test
	public void aLaidOutPictureTakesANewSize() throws Exception {
		LoginTypeActivity screen = launch(LoginTypeActivity.class, null);
		Picture picture = new Picture(screen);
		// Width is fixed at 300 and height wraps, so the picture's own measuring sets its height.
		screen.addContentView(picture, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		picture.setSize(300, 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, picture.getHeight());
		picture.setSize(300, 200);
		shadowOf(Looper.getMainLooper()).idle();
		// A 300 by 200 size at width 300 gives height 300 * 200 / 300 = 200.
		assertEquals(200, picture.getHeight());
	}
}
