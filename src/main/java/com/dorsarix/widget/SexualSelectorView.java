/*
 * A row of three buttons for choosing a sex value, where 1 is the first button, 2 the second and 3
 * the third. The start value, texts and backgrounds come from SexualSelectorView attributes. All
 * three buttons share one click listener that calls setSexual, which moves the selected state and
 * tells the SexualChangedListener. In required mode the third button is hidden and the second
 * takes the right-edge background.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorsarix.R;

public class SexualSelectorView extends LinearLayout {
	// Sexual values: 1 male, 2 female, 3 unknown
	private int mSexual = -1;

	private Button mMaleView;
	private Button mFemaleView;
	private Button mUnknownView;
	
	private Drawable mLeftBackground;
	private Drawable mCenterBackground;
	private Drawable mRightBackground;
	private Drawable mRightBackground2;
	
	private String mMaleText;
	private String mFemaleText;
	private String mUnknownText;
	
	public interface SexualChangedListener {
		public void sexualChanged(int sexual);
	}

	private SexualChangedListener mListener;
	
	private boolean mRequired = false;

	public SexualSelectorView(Context p_context, AttributeSet p_attrs) {
		super(p_context, p_attrs);
		setOrientation(LinearLayout.HORIZONTAL);

		// The same button layout is inflated three times, and the order of the addView calls fixes
		// the left to right order.
		LayoutInflater mInflater = (LayoutInflater) p_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMaleView = (Button) mInflater.inflate(R.layout.sexual_button, null);
		addView(mMaleView);
		mFemaleView = (Button) mInflater.inflate(R.layout.sexual_button, null);
		addView(mFemaleView);
		mUnknownView = (Button) mInflater.inflate(R.layout.sexual_button, null);
		addView(mUnknownView);

		mMaleView.setOnClickListener(mOnClickListener);
		mFemaleView.setOnClickListener(mOnClickListener);
		mUnknownView.setOnClickListener(mOnClickListener);
		TypedArray a = p_context.obtainStyledAttributes(p_attrs, R.styleable.SexualSelectorView);
		mLeftBackground = a.getDrawable(0);
		mCenterBackground = a.getDrawable(1);
		mRightBackground = a.getDrawable(2);
		// Index 2 is read twice, so setRequired gets its own Drawable for the second button.
		mRightBackground2 = a.getDrawable(2);
		mSexual = a.getInteger(3, 3);
		mRequired = a.getBoolean(4, false);
		mMaleText = a.getString(5);
		mFemaleText = a.getString(6);
		mUnknownText = a.getString(7);
		a.recycle();
		mMaleView.setText(mMaleText);
		mFemaleView.setText(mFemaleText);
		mUnknownView.setText(mUnknownText);
		mMaleView.setBackgroundDrawable(mLeftBackground);
		mUnknownView.setBackgroundDrawable(mRightBackground);
		if(!mRequired) {
			mFemaleView.setBackgroundDrawable(mCenterBackground);
		} else {
			mFemaleView.setBackgroundDrawable(mRightBackground2);
			mUnknownView.setVisibility(View.GONE);
		}
		// The start value is marked selected directly. setSexual then sees no change and so fires
		// no listener.
		getSexualView(mSexual).setSelected(true);
		setSexual(mSexual);
	}

	public void setChangedListener(SexualChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Any value other than 1 or 2, including the initial -1, maps to the third button.
	 */
	private View getSexualView(int p_sexual) {
		return p_sexual == 1? mMaleView : 
            	(p_sexual == 2? mFemaleView : mUnknownView);
	}

	/**
	 * Only a change moves the selection and calls the listener, so setting the same value twice
	 * notifies once.
	 */
	public void setSexual(int p_sexual) {
		if (mSexual != p_sexual) {
			getSexualView(mSexual).setSelected(false);
			mSexual = p_sexual;
			getSexualView(mSexual).setSelected(true);
			if (mListener != null) {
				mListener.sexualChanged(p_sexual);
			}
		}
	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View p_v) {
			if (p_v == mMaleView) {
				setSexual(1);
			} else if (p_v == mFemaleView) {
				setSexual(2);
			} else {
				setSexual(3);
			}
		}
	};

	public int getSexual() {
		return mSexual;
	}

	public boolean isRequired() {
		return mRequired;
	}
	
	/**
	 * Changing the mode also resets the value: required mode selects 1, because 3 is hidden, and
	 * optional mode selects 3. The listener is called if that differs from the current value.
	 */
	public void setRequired(boolean required) {
		if(required != mRequired) {
			mRequired = required;
			if(!mRequired) {
				mUnknownView.setVisibility(View.VISIBLE);
				mFemaleView.setBackgroundDrawable(mCenterBackground);
			} else {
				mUnknownView.setVisibility(View.GONE);
				mFemaleView.setBackgroundDrawable(mRightBackground2);
			}
			setSexual(required? 1 : 3);
		}
	}
}
