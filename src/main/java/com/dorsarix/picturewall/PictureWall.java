/*
 * Draws rows of ImageItem cells, keeping for each row the index range of cells that overlap the
 * visible horizontal window. initData must run first to install the rows and size the range
 * arrays. updateScroll then recomputes the ranges for a scroll offset, asks ImagePool for each
 * visible cell's bitmap and invalidates, and draw paints only those cells. Before the first
 * updateScroll both arrays are zero, so each row draws just its first cell.
 */
package com.dorsarix.picturewall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dorsarix.util.ImagePool;

import java.util.ArrayList;
import java.util.Vector;

public class PictureWall extends View
{
	public static final int URLTYPE_NETWORK = 1;
	public static final int URLTYPE_LOCAL = 2;
	/**
	 * One ArrayList per row; startPos[i] and endPos[i] are inclusive indexes into row i.
	 */
	private Vector<ArrayList<ImageItem>> imagesListVec;
	private int[] startPos;
	private int[] endPos;
	
	public PictureWall(Context context) {
		super(context);
	}
	
	public PictureWall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {}
	
	/**
	 * All painting happens in this override. Each visible cell's bitmap is scaled into its bounds
	 * shrunk by mPadding on every side, and that rectangle is saved as mDrawRect; bounds
	 * 0,0,200,150 with padding 10 draw into 10,10,190,140.
	 */
	@Override
	public void draw(Canvas canvas) 
	{
		Paint mPaint = new Paint();
		mPaint.setColor(Color.BLUE);
		
		mPaint.setStyle(Paint.Style.STROKE);
		
		for (int i = 0; i < imagesListVec.size(); i++) 
		{
			ArrayList<ImageItem> list = imagesListVec.get(i);
			
			for (int m = startPos[i]; m <= endPos[i]; m++)
			{
				Bitmap bitmap = null;
				
				ImageItem item = list.get(m);
				Rect aRect = new Rect(item.mLeft + item.mPadding,item.mTop  + item.mPadding, item.mRight - item.mPadding,item.mBottom - item.mPadding);
				
				bitmap = ImagePool.getInstance(getContext()).getBitmap(item);
				canvas.drawBitmap(bitmap, null, aRect, mPaint);
				
				item.mDrawRect = aRect;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * The vector must hold at least one row, since its first element is read here.
	 */
	public void initData(Vector images){
		this.imagesListVec = images;
		startPos=new int[images.size()];
		ArrayList<ImageItem> aTemp = (ArrayList) images.get(0);
		// one end position per row, like startPos
		  endPos=new int[images.size()];
		updateLayoutHeight();
	}
	
	protected void updateLayoutHeight(){
		
	}

	/**
	 * The window is [pos, pos + width). With cells ordered left to right, startPos becomes the
	 * first cell whose right edge passes pos and endPos the last whose left edge lies before pos +
	 * width. Example: cells 0-100, 100-200 and 200-300 with pos 150 and width 100 give start 1 and
	 * end 2. A row with no visible cell ends with start equal to its size and end -1, so draw and
	 * updateImage skip it.
	 */
	public void updateScroll(int width, int pos)
	{
		int left = pos;
		int right = pos+width;
		
		for (int i = 0; i < imagesListVec.size(); i++) 
		{
			ArrayList<ImageItem> list = imagesListVec.get(i);
			startPos[i] = list.size();
			endPos[i] = -1;
			for (int m=0;m<list.size();m++) 
			{
				ImageItem item=list.get(m);
				
				if (item.mRight > left && m < startPos[i]) 
					startPos[i] = m;
				
				if (item.mLeft < right) 
					endPos[i] = m;
			}
		}
		
		updateImage();
		
		invalidate();
	}
	
	/**
	 * Requests each visible cell's bitmap from ImagePool ahead of the redraw; the returned bitmaps
	 * are not kept here.
	 */
	private void updateImage()
	{
		for (int i = 0; i < imagesListVec.size(); i++) 
		{
			ArrayList<ImageItem> list = imagesListVec.get(i);
			for (int m = startPos[i]; m <= endPos[i]; m++)
			{
				ImageItem item = list.get(m);
				
				ImagePool.getInstance(getContext()).getBitmap(item);
			}
		}
	}
}
