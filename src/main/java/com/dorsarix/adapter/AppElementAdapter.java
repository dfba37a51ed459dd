/*
 * Supplies a grid with one cell per int in data. When isShow is true, each cell shows that int as
 * an image resource. Otherwise every cell is a uniform background, and only the first cell
 * inflated at position 0 is forced visible. MoveFoucs slides one child view horizontally to
 * another child's position with a TranslateAnimation and hides it when the slide ends. mLastView
 * keeps the previously animated view, so its animation is cleared before the next move.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorsarix.R;

public class AppElementAdapter extends BaseAdapter {
  private Animation mTranslateAnimation;
  private Context context;
  private int[] data;
  private boolean isShow;
  private boolean mIsFirst;
  private Rect mTempRect = new Rect();
  View mLastView = null;

  public AppElementAdapter(Context context, int[] data, boolean isShow) {
    this.data = data;
    this.context = context;
    this.isShow = isShow;
    this.mIsFirst = true;
  }

  @Override
  public int getCount() {
    return data.length;
  }

  @Override
  public Object getItem(int position) {
    return data[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View mView = convertView;
    if (mView == null) {
      LayoutInflater mInflater = LayoutInflater.from(context.getApplicationContext());

      if (isShow) {
        mView = mInflater.inflate(R.layout.gridview_item, parent, false);
        mView.setVisibility(View.VISIBLE);
      }

      else {
        mView = mInflater.inflate(R.layout.gridview_item_bg, parent, false);
        // mIsFirst makes this happen only once. Other background cells keep the visibility set in
        // their layout.
        if (mIsFirst && position == 0) {
          mIsFirst = false;
          mView.setVisibility(View.VISIBLE);
        }

      }

    }

    if (isShow) {
      ImageView aImageView = (ImageView) mView.findViewById(R.id.imageView1);
      // Values in data are used as drawable resource ids.
      aImageView.setImageResource(data[position]);
    } else {
      LinearLayout aImageView = (LinearLayout) mView.findViewById(R.id.filter_item_bg);
      // In background mode the data values are not read, and every cell gets the same drawable.
      aImageView.setBackgroundResource(R.drawable.camera_lvj_anxia_x);

    }
    return mView;
  }

  /**
   * Both indexes are child indexes of the GridView's current children, not adapter positions.
   */
  public void MoveFoucs(GridView aGridView, int FromIndex, int ToIndex) {
    if (mLastView != null)
      mLastView.clearAnimation();
    final int num = Math.abs(FromIndex - ToIndex);
    final View FromChild = aGridView.getChildAt(FromIndex);
    FromChild.getHitRect(mTempRect);
    final int startX = mTempRect.left;
    final View ToChild = aGridView.getChildAt(ToIndex);
    ToChild.getHitRect(mTempRect);
    final int endX = mTempRect.left;
    FromChild.setVisibility(View.VISIBLE);

    mTranslateAnimation = new TranslateAnimation(0, endX - startX, 0, 0);

    // Longer moves run longer. For example, a move of 3 cells lasts 120*3+150 = 510 ms.
    mTranslateAnimation.setDuration(120 * num + 150);
    // Keeps the view at its end position after the slide.
    mTranslateAnimation.setFillAfter(true);
    FromChild.setAnimation(mTranslateAnimation);
    mLastView = FromChild;
    mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The moved view is visible during the slide and hidden once it ends.
        FromChild.setVisibility(View.INVISIBLE);
      }
    });

  }

}
