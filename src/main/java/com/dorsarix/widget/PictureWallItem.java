/*
 * AnoHotAsyncImageView that adds only a constructor for XML inflation.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PictureWallItem extends AnoHotAsyncImageView{

	public PictureWallItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
