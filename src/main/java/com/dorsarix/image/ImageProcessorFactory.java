/*
 * Holds one shared processor per image kind, built when the class loads, and hands them out.
 * Several getters set a radius or size on the shared object before returning it, so a processor
 * returned earlier also changes, and _getMessageImageProcessor reconfigures the same object as
 * getAnoHotImageProcessor. Static initialization reads dimensions through
 * WuliApplication.getInstance(), so the application must exist before this class is first touched.
 * init must run before the small portrait processor is used.
 */
package com.dorsarix.image;

import android.content.Context;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;

public class ImageProcessorFactory {

	/**
	 * Pixel sizes read from dimension resources by init; they stay zero until then.
	 */
	public static int small_portrait_size;

	public static int small_portrait_border_size;

	/**
	 * Fixed radius 41 and border 5, never changed by any getter.
	 */
	private final static ImageProcessor mBigPortraitProcessor = new CircleImageProcessor(
			41, 5);

	private final static ImageProcessor mSuperPortraitProcessor = new CircleImageProcessor(
			41, 5);

	// Created before init() runs; init() sets the real radius and border
	private final static ImageProcessor mSmallPortraitProcessor = new CircleImageProcessor(
			ImageProcessorFactory.small_portrait_size,
			ImageProcessorFactory.small_portrait_border_size);

	private final static ImageProcessor mMediumPortraitProcessor = new RoundRectImageProcessor(
			8, 5, 52, 52);

	/**
	 * getDimension returns pixels as a float, and the int cast truncates it.
	 */
	private final static ImageProcessor mAnohotImageProcessor = new RoundRectImageProcessor(
			8,
			5,
			(int) WuliApplication.getInstance().getResources()
					.getDimension(R.dimen.anohot_item_width),
			(int) WuliApplication.getInstance().getResources()
					.getDimension(R.dimen.anohot_item_height));
	
	/**
	 * A separate object with the same starting settings, so resizing it leaves the anohot
	 * processor unchanged.
	 */
	private final static ImageProcessor mActivityListImageProcessor = new RoundRectImageProcessor(
			8,
			5,
			(int) WuliApplication.getInstance().getResources()
					.getDimension(R.dimen.anohot_item_width),
			(int) WuliApplication.getInstance().getResources()
					.getDimension(R.dimen.anohot_item_height));
	
	private final static ImageProcessor mActivityImageProcessor = new PictureRoundRectImageProcessor(10,3,
			(int) WuliApplication.getInstance().getResources()
					.getDimension(R.dimen.picture_width),
			(int) WuliApplication.getInstance().getResources()
					.getDimension(R.dimen.picture_height));



	/**
	 * Kept apart from mActivityImageProcessor so their per-call sizes do not overwrite each other.
	 */
	private final static ImageProcessor mPictureImageProcessor = new PictureRoundRectImageProcessor(10,3,
			(int) WuliApplication.getInstance().getResources()
					.getDimension(R.dimen.picture_width),
			(int) WuliApplication.getInstance().getResources()
					.getDimension(R.dimen.picture_height));

	/**
	 * The radius is half the small portrait size by integer division: a 60 px size gives radius
	 * 30, and so does 61.
	 */
	public static void init(Context context) {
		small_portrait_border_size = (int) context.getResources()
				.getDimension(R.dimen.Portrait_Border_Small);
		small_portrait_size = (int) context.getResources().getDimension(
				R.dimen.Portrait_Size_Small);
		((CircleImageProcessor) mSmallPortraitProcessor)
				.setRadius(small_portrait_size / 2);
		((CircleImageProcessor) mSmallPortraitProcessor)
				.setBorder(small_portrait_border_size);

	}

	public static ImageProcessor getBigPortraitProcessor() {

		return mBigPortraitProcessor;
	}

	/**
	 * Unlike init, size is used as the radius without halving, and it stays on the shared object
	 * for later callers.
	 */
	public static ImageProcessor getSuperPortraitProcessor(int size) {
		((CircleImageProcessor) mSuperPortraitProcessor).setRadius(size);
		return mSuperPortraitProcessor;
	}

	public static final ImageProcessor getSmallPortraitProcessor() {
		return mSmallPortraitProcessor;
	}

	public static final ImageProcessor getMediumPortraitProcessor() {
		return mMediumPortraitProcessor;
	}
	
	/**
	 * The radius is reset to 8 on every call because _getMessageImageProcessor can leave a
	 * different radius on this same object.
	 */
	public static final ImageProcessor getAnoHotImageProcessor(int width,int height){
		((RoundRectImageProcessor) mAnohotImageProcessor).setRadius(8);
		((RoundRectImageProcessor) mAnohotImageProcessor).setSize(width,height);
		return mAnohotImageProcessor;
	}
	 public static final ImageProcessor  getActivityListImageProcessor(int width,int height){ 
		 ((RoundRectImageProcessor) mActivityListImageProcessor).setRadius(8);
		 ((RoundRectImageProcessor)mActivityListImageProcessor).setSize(width, height);
		 return mActivityListImageProcessor;
	 }
	
	 /**
	  * Reconfigures the anohot processor itself; a later getAnoHotImageProcessor call restores
	  * radius 8 and applies its own size.
	  */
	 public static final ImageProcessor _getMessageImageProcessor(int width,int height,int radius){
			((RoundRectImageProcessor) mAnohotImageProcessor).setSize(width,height);
			((RoundRectImageProcessor)mAnohotImageProcessor).setRadius(radius);
			return mAnohotImageProcessor;
	}
	/**
	 * Each call overwrites size and radius on one shared object, so use the result before the next
	 * call.
	 */
	public static final ImageProcessor getActivityImageProcessor(int width,int height,int radius){
		((PictureRoundRectImageProcessor)mActivityImageProcessor).setSize(width, height);
		((PictureRoundRectImageProcessor)mActivityImageProcessor).setRadius(radius);
		return mActivityImageProcessor;
	}
	
	/**
	 * Same shared-object rule as getActivityImageProcessor, applied to the picture processor.
	 */
	public static final ImageProcessor getPictureImageProcessor(int width,int height,int radius){
		((PictureRoundRectImageProcessor)mPictureImageProcessor).setSize(width, height);
		((PictureRoundRectImageProcessor)mPictureImageProcessor).setRadius(radius);
		return mPictureImageProcessor;
	}
	
}
