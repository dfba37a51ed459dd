/*
 * Draws a header that tiles a background bitmap across its full area, paints a centred caption at
 * a position tied to the maximum height, and then draws its children on top. The sizes and bitmaps
 * come from the ListHeader styled attributes when the view is built. setHeight clamps a requested
 * height to the maximum and pushes it down to every leaf view in the tree. Each leaf is cast to
 * ListHeaderItem, so every non-group descendant must be one. reset collapses the header to its
 * minimum height unless it is fully open.
 */
package com.dorsarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorsarix.R;

public class ListHeaderView extends RelativeLayout {
	private Bitmap mBackGround;
	private Bitmap mLogo;
	private Paint mPaint;
	private int mCurHeight;
	private int mMaxHeight;
	private int mMinHeight;
	
	public ListHeaderView(Context context , AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ListHeader);
		// Styleable entries are read by index: 0 is the minimum height (default 0), 1 the maximum
		// (default 200), and 2 and 3 are the background and logo. The drawables must be
		// BitmapDrawable because they are cast.
		mMinHeight = (int) array.getDimension(0, 0);
		mMaxHeight = (int) array.getDimension(1, 200);
		Drawable background = array.getDrawable(2);
		if(background != null){
			mBackGround = ((BitmapDrawable) background).getBitmap();;
		}
		Drawable logo = array.getDrawable(3);
		if(logo != null){
			mLogo = ((BitmapDrawable) logo).getBitmap();
		}
		array.recycle();
		mPaint = new Paint(); 
		mPaint.setColor(0xFF8C7C73);
		mPaint.setTextSize(getResources().getDimension(R.dimen.FontSize_Content));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if(mBackGround != null){
			int view_width = getWidth();
			int view_height = getHeight();
			int tile_width = mBackGround.getWidth();
			int tile_height = mBackGround.getHeight();
			// The loops run width/tile + 1 times so the last partial tile is covered. For example,
			// a 480 px width with 100 px tiles gives 5 columns reaching 500 px, with the overflow
			// clipped.
			for (int i = 0; i < (view_width / tile_width) + 1 ; i++) {
			    for (int j = 0; j < (view_height / tile_height) + 1; j++) {
			        canvas.drawBitmap(mBackGround, i * tile_width, j * tile_height, null);
			    }
			}
		}
		// The caption is drawn before super.dispatchDraw, so children paint over it. Its baseline
		// sits 45 px below the point that is mMaxHeight above the bottom edge.
		canvas.drawText("共享到开放平台", this.getWidth()/2, this.getHeight()-mMaxHeight+45, mPaint);
		super.dispatchDraw(canvas);
	}
	
	/**
	 * The requested height is clamped to mMaxHeight, so asking for 300 with a maximum of 200
	 * stores 200. The value is then sent to every direct child, recursing into groups. The method
	 * always returns true.
	 */
	public boolean setHeight(int height){
		if(height > mMaxHeight){
			height = mMaxHeight;
		}
		mCurHeight = height;
		for (int i = 0; i < this.getChildCount(); i++) {
			boolean instance = this.getChildAt(i) instanceof ViewGroup;
			if (instance) {
				setHeight((ViewGroup)this.getChildAt(i),height);
			} else {
				ListHeaderItem cover = (ListHeaderItem) this.getChildAt(i);
				cover.setHeight(height);
			}
		}
		return true;
	}
	
	/**
	 * Walks nested groups depth-first so leaves at any depth receive the same height.
	 */
	private void setHeight(ViewGroup viewGroup,int height) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			boolean instance = viewGroup.getChildAt(i) instanceof ViewGroup;
			if (instance) {
				setHeight((ViewGroup)viewGroup.getChildAt(i),height);
			} else {
				ListHeaderItem cover = (ListHeaderItem) viewGroup.getChildAt(i);
				cover.setHeight(height);
			}
		}
	}
	/**
	 * Clears both bitmap references, so later dispatchDraw calls skip the tiled background.
	 */
	public void hide(){
		if(mBackGround!=null){
			mBackGround.isRecycled();
			mBackGround = null;
		}
		if(mLogo!=null){
			mLogo.isRecycled();
			mLogo = null;
		}
	}
	
	/**
	 * Only a partly opened header (mCurHeight below mMaxHeight) snaps back to mMinHeight. With a
	 * maximum of 200, a current height of 150 collapses, while 200 stays open.
	 */
	public void reset(){
		System.out.println("mCurHeight:"+ mCurHeight);
		if(mCurHeight < mMaxHeight){
			setHeight(mMinHeight);
		}
	}
}
