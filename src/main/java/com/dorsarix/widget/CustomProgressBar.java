/*
 * Progress bar whose indeterminate drawable is always an AnimatedRotateDrawable, the default one
 * from the constructor or one built from the resource id given to setProgressResource.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CustomProgressBar extends ProgressBar {

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminateDrawable(new AnimatedRotateDrawable());
	}

	public void setProgressResource(int resId) {
		setIndeterminateDrawable(new AnimatedRotateDrawable(resId));
	}
}
