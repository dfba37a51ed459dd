/*
 * Holds a shape name, target width and height, and a ratio for an image. getShape joins shape and
 * size into one string, such as "circle_80x80" for a circle at 80 by 80. Ratio is not part of that
 * string, so two options that differ only in ratio give the same result.
 */
package com.dorsarix.image;

public class ImageOptions {
	public final static int SIZE_ORIGINAL = 0;
	private String shape = "";
	private int width;
	private int height;
	private float ratio = 1;

	public final static String TYPE_SHAPE_RECT = "rect";
	public final static String TYPE_SHAPE_ROUND_RECT = "round_rect";
	public final static String TYPE_SHAPE_CIRCLE = "circle";

	public ImageOptions() {

	}

	public String getShape() {
		return shape + "_" + width + "x" + height;
	}

	public void setShape(String shape) {
		this.shape = shape;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return this.width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return this.height;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	public float getRatio() {
		return ratio;
	}
}
