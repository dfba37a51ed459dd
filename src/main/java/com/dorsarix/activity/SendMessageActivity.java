/*
 * Sends an invitation to the phone number or email address typed by the user. A send click checks
 * the input with TextUtils, first as a mobile number and then as an email. A match records the
 * invite through InviteFriendTask with the channel "sms" or "email", then opens a messaging app or
 * an email chooser with prefilled text carrying the user's nickname. Input that matches neither
 * shows an alert and sends nothing.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.task.InviteFriendTask;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TextUtils;

public class SendMessageActivity extends WuliActivity implements
		android.view.View.OnClickListener {

	Button mBtnSend;
	EditText mSendToUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_message_layout);

		mBtnSend = (Button) findViewById(R.id.btnSend);
		mSendToUser = (EditText) findViewById(R.id.sendtouser);

		mBtnSend.setOnClickListener(this);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Overriding finish gives every exit, including the back button and system back, the same
	 * slide animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onClick(View view) {

		String sendto = mSendToUser.getText().toString();
		User user = WuliApplication.getInstance().getCurrentUser();
		// The mobile check runs first, so input accepted by both checks is treated as a phone
		// number.
		if (TextUtils.isMobile(sendto)) {
			
			// 统计邀请数
			new InviteFriendTask(user.getId(), "sms", null, null, sendto)
					.execute();

			// ACTION_SENDTO with an smsto URI targets messaging apps, and the "sms_body" extra
			// prefills the message.
			Uri smsToUri = Uri.parse("smsto://" + sendto);
			Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO,
					smsToUri);

			mIntent.putExtra(
					"sms_body",
					"最近发现了一个很棒的软件《唔哩宝宝空间》，关注宝宝长牙、第一次叫妈妈、每个成长瞬间，推荐你"
							+ "也试一下，点击http://www.download.example下载，安装后记得加我好友哦，我的唔哩号是"
							+ WuliApplication.getInstance().getCurrentUser()
									.getNickname());
			startActivity(mIntent);
		} else if (TextUtils.isEmail(sendto)) {

			// 统计邀请数
			new InviteFriendTask(user.getId(), "email", null, null, sendto)
					.execute();

			/* Create the Intent */
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);

			/* Fill it with Data */
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { sendto });
			emailIntent
					.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							WuliApplication.getInstance().getCurrentUser()
									.getNickname() + "邀请你加入唔哩");

			String name = sendto;
			int pos = name.indexOf("@");
			if (pos != -1) {
				name = name.substring(0, pos);
			}

			String email_body = "<html><body><p>hi,亲爱的" + name
					+ "</p><p>最近发现了一个很棒的软件《唔哩宝宝空间》，关注宝宝长牙、第一次叫妈妈、每个成长瞬间。赶"
					+ "快下载安装，和我一起唔哩吧。</p><p>我的唔哩号    "
					+ WuliApplication.getInstance().getCurrentUser()
							.getNickname() + "</p><p>赶紧下载试试吧</p><p>"
					+ "访问http://www.download.example直接下载。</p></body></html>";

			// The HTML body is converted with Html.fromHtml and sent as styled text under a
			// text/html type.
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					Html.fromHtml(email_body));

			/* Send it off to the Activity-Chooser */
			startActivity(Intent.createChooser(emailIntent, "sendEmail......"));

		} else {
			SysUtil.alert(this, R.string.share_error_email_and_mobile);
		}

	}

}
