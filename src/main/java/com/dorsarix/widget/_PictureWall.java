/*
 * Lays out pictures in a LinearLayout; hide and show walk the direct children, not mImageViews, and
 * call hide or show on each child that is an AsyncImageView, leaving other children untouched.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class _PictureWall extends LinearLayout {

    public _PictureWall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100);

    public void hide() {
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            if (getChildAt(i) instanceof AsyncImageView) {
                AsyncImageView imageview = (AsyncImageView) getChildAt(i);
                imageview.hide();
            }
        }
    }

    public void show() {
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            if (getChildAt(i) instanceof AsyncImageView) {
                ((AsyncImageView) getChildAt(i)).show();
            }
        }
    }
}
