/*
 * Text view whose text cannot be set from outside: setText is final and empty. Subclasses render
 * through superSetText the value their getText override returns, falling back to the default text
 * from attribute 0.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorsarix.R;

public class FormatView extends TextView {

	private String mDefaultText;

	public FormatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FormatView);

		mDefaultText = a.getString(0);
		superSetText(mDefaultText);
		a.recycle();
	}

	public String getDefaultText() {
		return mDefaultText;
	}

	/**
	 * Re-renders through getText(), so a subclass keeps showing its own value when it has one.
	 */
	public void setDefaultText(String text) {
		mDefaultText = text;
		superSetText(getText());
	}

	@Override
	public final void setText(CharSequence text, BufferType type) {
	}

	void superSetText(CharSequence text) {
		super.setText(text, BufferType.NORMAL);
	}

	@Override
	public CharSequence getText() {
		return mDefaultText;
	}

}
