/*
 * Keeps one shared popup that offers five quick-reply expressions for a record. A show method
 * stores the record and listener and places the window near an anchor view. A click maps the
 * tapped view to a code from 1 to 5, tells the listener, and submits a ViewTask with that code. If
 * the window closes without a choice, the dismiss listener still submits a ViewTask with code -1
 * and no listener. The record and listener live only from a show call until the next reply or
 * dismiss.
 */
package com.dorsarix.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.task.ViewTask;

public class ReplyPopupWindow extends PopupWindow implements
		View.OnClickListener {

	/**
	 * Built eagerly when the class loads, so the constructor inflates the layout against the
	 * application context before any caller asks for it.
	 */
	private static final ReplyPopupWindow mInstance = new ReplyPopupWindow();

	private View mReplyView;
	private boolean mIsSelf = false;
	private _Record mRecord;
	private ReplyListener mReplyListener = null;
	private Context mContext = WuliApplication.getInstance();

	private ReplyPopupWindow() {
		super(WuliApplication.getInstance());

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View convertView = inflater.inflate(R.layout.popup_reply, null);
		setContentView(convertView);

		// 设置popwindow大小
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// An empty background drawable together with setOutsideTouchable lets touches outside the
		// popup dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// A null record means reply() has already handled this showing, so the -1 task is
				// sent only when the popup closes without an expression being picked.
				if (mRecord != null) {
					new ViewTask(mRecord, null, -1).execute();
					mReplyListener = null;
					mRecord = null;
				}
			}
		});

		mReplyView = convertView.findViewById(R.id.reply_parent);
		mReplyView.findViewById(R.id.praise).setOnClickListener(this);
		mReplyView.findViewById(R.id.kiss).setOnClickListener(this);
		mReplyView.findViewById(R.id.smile).setOnClickListener(this);
		mReplyView.findViewById(R.id.surprised).setOnClickListener(this);
		mReplyView.findViewById(R.id.sympathy).setOnClickListener(this);

	}

	public static ReplyPopupWindow getInstance() {
		return mInstance;
	}

	@Override
	public void onClick(View v) {

		// The codes do not follow the button order: smile 1, praise 2, kiss 3, sympathy 4,
		// surprised 5.
		switch (v.getId()) {
		case R.id.smile: // 微笑
			reply(1);
			break;
		case R.id.praise: // 赞
			reply(2);
			break;
		case R.id.surprised: // 惊讶
			reply(5);
			break;
		case R.id.sympathy: // 同情
			reply(4);
			break;
		case R.id.kiss: // 亲亲
			reply(3);
			break;
		default:
			break;
		}
	}

	private void reply(int exp) {
		// With no listener set, such as after a reply has already cleared the state, clicks do
		// nothing.
		if (mReplyListener != null) {
			mReplyListener.onReply(mRecord, exp);
			
			// 提交回复
			new ViewTask(mRecord, mReplyListener, exp).execute();
			
			// The fields are cleared before dismiss() so that onDismiss finds a null record and
			// skips its -1 task.
			mRecord = null;
			mReplyListener = null;
			dismiss();
		}
	}

	public void showAtLocation(Context context, _Record record,
			ReplyListener r, View container, View anchor) {
		mReplyView.setBackgroundResource(R.drawable.replys_bg);
		mContext = context.getApplicationContext();
		mReplyListener = r;
		mRecord = record;

		User recordUser = record.getUser();
		User curUser = WuliApplication.getInstance().getCurrentUser();
		mIsSelf = (recordUser != null && curUser != null && recordUser.getId() == curUser
				.getId());

		// 快速回复
		mRecord.getFastReplys();

		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		int x = location[0];
		int y = location[1];
		// The popup sits up and to the right of the anchor, so an anchor at (100, 300) in the
		// window puts the popup's top-left corner at (120, 220).
		x = x + 20;
		y = y - 80;

		super.showAtLocation(container, Gravity.LEFT + Gravity.TOP, x, y);
	}
	
	public void showAtLocation_(Context context, _Record record,
			ReplyListener r, View container, View anchor) {
		mContext = context.getApplicationContext();
		mReplyView.setBackgroundResource(R.drawable.replys_bg_);
		mReplyListener = r;
		mRecord = record;

		User recordUser = record.getUser();
		User curUser = WuliApplication.getInstance().getCurrentUser();
		mIsSelf = (recordUser != null && curUser != null && recordUser.getId() == curUser
				.getId());

		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		int x = location[0];
		int y = location[1];
		// This variant uses the other background and opens to the left, so an anchor at (400, 300)
		// gives (80, 280).
		x = x - 320;
		y = y - 20;

		super.showAtLocation(container, Gravity.LEFT + Gravity.TOP, x, y);
	}

	public interface ReplyListener {
		public void onReply(_Record record, int exp);

		public void onReplySuccess(_Record record, int exp);
	}

}
