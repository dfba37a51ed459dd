/*
 * A cancelable dialog styled with the progressDialog theme that shows the alert_dialog_progress
 * layout and ignores the search key.
 */
package com.dorsarix.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

import com.dorsarix.R;

public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context) {
		this(context, null);
		super.setCancelable(true);
	}
	/**
	 * The message argument is not read. The content comes only from the layout.
	 */
	public ProgressDialog(Context context, String message) {
		super(context, R.style.progressDialog);
		setContentView(R.layout.alert_dialog_progress);
		super.setCancelable(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the search key so the framework does not act on it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
