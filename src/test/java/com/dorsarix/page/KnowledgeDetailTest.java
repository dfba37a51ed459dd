/*
 * Opens the knowledge detail screen from a milestone title on the timeline and checks four things:
 * its text and image load, a WeChat share, a Weibo share and a published record. The WeChat share
 * is read from the requests WXAPIFactory records. The Weibo share first completes an OAuth page
 * through KnowledgeTest.authorize. A word record published from the screen then shows on the
 * milestone's timeline row. Robolectric records started activities instead of running them, so
 * each started screen is launched by hand with follow or launch, and its result is handed back
 * with receiveResult.
 */
package com.dorsarix.page;

import static com.dorsarix.page.KnowledgeTest.authorize;
import static com.dorsarix.page.KnowledgeTest.home;
import static com.dorsarix.page.KnowledgeTest.row;
import static com.dorsarix.page.KnowledgeTest.text;
import static com.dorsarix.page.KnowledgeTest.timeline;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliTestCase;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.KnowledgeDetailActivity;
import com.dorsarix.activity.WeiboOAuthActivity;
import com.dorsarix.activity.WordPublishActivity;
import com.dorsarix.bean.Milestone;
import com.dorsarix.dataformat.DataFormat;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.widget.Picture;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 育儿知识（从时间线上里程碑的标题打开）：阅读、分享到微信和新浪微博、为它发布一条记录
 */
@Config(qualifiers = "w360dp-h1600dp")
public class KnowledgeDetailTest extends WuliTestCase {

	@Test
	public void knowledgeIsReadSharedAndGetsARecord() throws Exception {
		signIn("妈妈");
		HomeActivity home = home();
		// Asks for one row beyond the two extra rows, enough for the 会坐 milestone to be present.
		ListView list = timeline(home, 1);
		assertTrue(row(list, "会坐").findViewById(R.id.knowledge).performClick());
		KnowledgeDetailActivity detail = (KnowledgeDetailActivity) follow(home);
		ListView page = (ListView) detail.findViewById(R.id.list);
		// The detail list fills asynchronously; the last child holds the text and image checked
		// below.
		waitUntil(() -> page.getChildCount() > 1);
		View item = page.getChildAt(page.getChildCount() - 1);
		assertEquals("7个月左右宝宝能独坐片刻，可以开始添加辅食。", text(item, R.id.content));
		waitUntil(() -> ((Picture) item.findViewById(R.id.knowledge_img)).isLoaded());

		// SENT_REQS keeps requests from earlier tests, so it is emptied to make index 0 the
		// request sent by this click.
		WXAPIFactory.SENT_REQS.clear();
		click(detail, R.id.weixin);
		WXMediaMessage sent = ((SendMessageToWX.Req) WXAPIFactory.SENT_REQS.get(0)).message;
		assertEquals("会坐", sent.title);

		click(detail, R.id.weibo);
		// Weibo sharing first starts the OAuth screen for a result; its result code and intent are
		// passed back to the detail screen, which then completes the share and shows the toast.
		IntentForResult oauth = shadowOf(detail).getNextStartedActivityForResult();
		WeiboOAuthActivity weibo = launch(WeiboOAuthActivity.class, oauth.intent);
		authorize(weibo);
		waitUntil(() -> weibo.isFinishing());
		shadowOf(detail).receiveResult(oauth.intent, shadowOf(weibo).getResultCode(), shadowOf(weibo).getResultIntent());
		waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

		click(detail, R.id.pub_parent);
		// Picks list item 2 of the publish dialog, which leads to WordPublishActivity as the cast
		// on the next line requires.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		WordPublishActivity editor = (WordPublishActivity) follow(detail);
		((TextView) editor.findViewById(R.id.content)).setText("今天自己坐了五分钟");
		click(editor, R.id.btn_next);
		// After a successful post, the detail screen hides its publish button, since the milestone
		// now has a record.
		waitUntil(() -> detail.findViewById(R.id.pub_parent).getVisibility() == View.INVISIBLE);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		detail.finish();
		// Once the detail screen is finished, the timeline row is rebuilt with the record header
		// visible and the posted text.
		waitUntil(() -> row(list, "会坐").findViewById(R.id.record_header).getVisibility() == View.VISIBLE);
		assertEquals("今天自己坐了五分钟", text(row(list, "会坐"), R.id.content));
	}

	/** 里程碑存进本地缓存再读回，“已记录”不变：知识页据此不给发布 */
	@Test
	public void aMilestoneReadBackFromTheCacheKeepsItsRecordedFlag() {
		Milestone ms = new Milestone();
		ms.setIsRecorded(true);
		// Only the flag is set; every other field keeps its default value through format and
		// parse.
		assertTrue(DataParser.parserMilestone(DataFormat.formatMilestone(ms)).isRecorded());
	}
}
