/*
 * Builds and shows an AlertDialog from an array of AlertButton values, giving each button its own
 * click listener.
 */
package com.dorsarix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 对话框工具：带标题、内容和按钮的提示框，点按钮时调用其监听并关闭
 */
public class AlertUtils {

	/**
	 * 显示提示框；按钮依次放在确认、取消、中间的位置（最多三个）
	 */
	public static Dialog alert(Context context, String title, String message, AlertButton[] buttons) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
		// Buttons beyond the third are ignored: index 0 becomes the positive button, 1 the
		// negative and 2 the neutral one.
		for (int i = 0; i < buttons.length && i < 3; i++) {
			final AlertButton button = buttons[i];
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog closes through its own button handling; the listener only
					// receives the AlertButton, not the dialog or the button index.
					if (button.listener != null) {
						button.listener.onClick(button);
					}
				}
			};
			if (i == 0) {
				builder.setPositiveButton(button.textResId, listener);
			} else if (i == 1) {
				builder.setNegativeButton(button.textResId, listener);
			} else {
				builder.setNeutralButton(button.textResId, listener);
			}
		}
		AlertDialog dialog = builder.create();
		// Shown before returning, so callers get a dialog that is already visible and can keep it
		// to dismiss later.
		dialog.show();
		return dialog;
	}

	public static class AlertButton {
		private int textResId;
		private OnClickListener listener;

		/**
		 * @param textResId	按钮文字
		 * @param listener	点击时调用，可为 null
		 */
		public AlertButton(int textResId, OnClickListener listener) {
			this.textResId = textResId;
			this.listener = listener;
		}
	}

	public static interface OnClickListener {
		void onClick(AlertButton button);
	}
}
