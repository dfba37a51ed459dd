/*
 * Shows one image full-screen and lets the user drag it with one finger and pinch-zoom it with
 * two, closing on a plain tap. The image view reports the finished bitmap through completed(),
 * which fits it to the view and unlocks touch handling. From then on dispatchTouchEvent rebuilds
 * the image matrix on every event from a snapshot taken at gesture start, clamping moves and
 * scales against the view's size. The activity registers its name with ImageLoader on create and
 * resume and pauses it on pause.
 */
package com.dorsarix.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorsarix.R;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.widget.WuliImageView;

public class ImageActivity extends WuliActivity implements WuliImageView.LoadedListener {
	
	public static final String ACTIVITY_NAME = ImageActivity.class.getSimpleName();

	/**
	 * onCreate reads the extra with the same literal "imageUrl", so callers must use this key.
	 */
	public static final String IMAGE_URL_KEY = "imageUrl";
	
    /**
     * Set once by completed(); until then every touch is ignored and onResume does not re-show the
     * view.
     */
    private boolean mLoaded;
    
	private WuliImageView mImageView;
	/**
	 * Set by finish() so onPause leaves the view visible while the exit animation plays.
	 */
	private boolean isBack;

	View mProgress;

	// These matrices will be used to move and zoom image
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix at gesture start; each move resets matrix to it, so deltas are measured
	 * from the gesture start and never pile up.
	 */
	private Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	// Remember some things for zooming
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * oldDist is the finger spacing at the second pointer-down; oldScale is the last accepted zoom
	 * ratio, reset to 1 on every up.
	 */
	private float oldDist;
	private float oldScale;

	private float preDist;
	/**
	 * True only once a finger has moved past 32 px; on lift it consumes the event so the
	 * tap-to-close listener does not fire.
	 */
	private boolean isDragged = false;

	// 图片的位移增量
	private int deltax;
	private int deltay;

	// 图片的位移距离
	private int distancex;
	/**
	 * Image translation read back from the view's matrix at each finger lift; drag clamping treats
	 * it as the picture's left and top edge.
	 */
	private int distancey;
	// 图片可以移动到的最小距离
	private int mOffset = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imageview_layout);

		mProgress = findViewById(R.id.loading);
		
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_NAME);
		
		mImageView = (WuliImageView) findViewById(R.id.image_view);
		mImageView.setListener(this);
		mImageView.setActivity(ACTIVITY_TAG);

		// getExtras() returns null when the intent has no extras, so this activity must always be
		// started with the image URL.
		String url = getIntent().getExtras().getString("imageUrl");
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		ImageOptions op = new ImageOptions();
		// Screen size is handed to the image view as its options' width and height.
		op.setWidth(display.getWidth());
		op.setHeight(display.getHeight());
		op.setShape("rect");
		mImageView.setImageOptions(op);
		
		mImageView.setUrl(url);
		mImageView.setUrlType(1);
		
		mImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause(ACTIVITY_NAME);
		if (!isBack) {
			mImageView.hide();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_NAME);
		if (mLoaded) {
			mImageView.show();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean _handled = false;
		try {
			// Returning false before load means no view, not even the close-on-click listener,
			// sees the touch.
			if (!mLoaded) {
				return _handled;
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				isDragged = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:

				oldDist = spacing(event);
				// Spacing of 10 px or less is ignored, so oldDist, the later zoom divisor, is
				// never near zero.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				mode = NONE;
				if (isDragged) {
					_handled = true;
				}

				Matrix mm = mImageView.getImageMatrix();
				float[] values = new float[9];
				mm.getValues(values);
				distancex = (int) values[Matrix.MTRANS_X];
				distancey = (int) values[Matrix.MTRANS_Y];
				// Each new gesture starts zoom limits from ratio 1.
				oldScale = 1;

				break;
			case MotionEvent.ACTION_MOVE:
				if (isDragged == false) {
					// The move that first passes the threshold only marks the drag; translation
					// starts on the next move.
					if (Math.abs(event.getX() - start.x) > 32
							|| Math.abs(event.getY() - start.y) > 32) {
						isDragged = true;
					}
				} else if (mode == DRAG) {
					matrix.set(savedMatrix);
					Matrix mat = mImageView.getImageMatrix();
					float[] floats = new float[9];
					mat.getValues(floats);
					Bitmap bmp = ((BitmapDrawable) mImageView.getDrawable())
							.getBitmap();
					int bitwidth = bmp.getWidth();
					int bitheight = bmp.getHeight();
					float scalex = floats[0];
					float scaley = floats[4];
					int picwidth = (int) (bitwidth * scalex);
					int picheight = (int) (bitheight * scaley);
					deltax = (int) (event.getX() - start.x);
					// Example: distancex 0, picwidth 1000, deltax -950 gives -950 < -900, so
					// deltax becomes -900 and 100 px stay visible.
					if (distancex + deltax < -picwidth + mOffset) {
						deltax = -picwidth - distancex + mOffset;
					} else if (distancex + deltax == -picwidth + mOffset) {
						deltax = 0;
					} else if (distancex + deltax > mImageView.getWidth()
							- mOffset) {
						deltax = mImageView.getWidth() - distancex - mOffset;
					} else if (distancex + deltax == mImageView.getWidth()
							- mOffset) {
						deltax = 0;
					}
					deltay = (int) (event.getY() - start.y);
					if (distancey + deltay < -picheight + mOffset) {
						deltay = -picheight - distancey + mOffset;
					} else if (distancey + deltay == -picheight + mOffset) {
						deltay = 0;
					} else if (distancey + deltay > mImageView.getHeight()
							- mOffset) {
						deltay = mImageView.getHeight() - distancey - mOffset;
					} else if (distancey + deltay == mImageView.getHeight()
							- mOffset) {
						deltay = 0;
					}
					matrix.postTranslate(deltax, deltay);
				}

				// A separate if, so zoom runs on every move in ZOOM mode whatever the drag state.
				if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// Ratio to the starting spacing, e.g. 300/200 = 1.5, applied to
						// savedMatrix rather than compounded.
						float mscale = newDist / oldDist;

						Matrix m = mImageView.getImageMatrix();
						float[] f = new float[9];
						m.getValues(f);

						Bitmap mbmp = ((BitmapDrawable) mImageView
								.getDrawable()).getBitmap();
						int mbitwidth = mbmp.getWidth();
						int mbitheight = mbmp.getHeight();
						float mscalex = f[0];
						float mscaley = f[4];
						float mdistancex = f[2];
						float mdistancey = f[5];
						int mpicwidth = (int) (mbitwidth * mscalex);
						int mpicheight = (int) (mbitheight * mscaley);
						int width = mImageView.getWidth();
						int height = mImageView.getHeight();
						// Growing is refused while fewer than mOffset pixels of the picture remain
						// inside the view.
						if (mscale > 1
								&& (mpicwidth + mdistancex < mOffset
										|| mdistancex > width - mOffset
										|| mpicheight + mdistancey < mOffset || mdistancey > height
										- mOffset)) {
							mscale = oldScale;
						} else if (width <= height) {
							if (mpicwidth < width / 2 && mscale < oldScale) {
								mscale = oldScale;
							} else if (mpicwidth > width * 2
									&& mscale > oldScale) {
								mscale = oldScale;
							} else {
								oldScale = mscale;
							}
						} else {
							if (mpicheight < height / 2 && mscale < oldScale) {
								mscale = oldScale;
							} else if (mpicheight > height * 2
									&& mscale > oldScale) {
								mscale = oldScale;
							} else {
								oldScale = mscale;
							}
						}

						if (mscale == 0) {
							mscale = 1;
						}
						// Scales around the midpoint of the two fingers captured at pointer-down.
						matrix.postScale(mscale, mscale, mid.x, mid.y);
					}

				}
				break;

			}

			// Applied on every event, including down and up, so the view always shows the latest
			// matrix.
			mImageView.setImageMatrix(matrix);
			if (!_handled) {
				_handled = super.dispatchTouchEvent(event);
			}

		} catch (Throwable th) {
			th.printStackTrace();
			return false;
		}
		return _handled;
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void finish() {
		isBack = true;
		super.finish();
		overridePendingTransition(0, R.anim.scale_out);
		
		// The view is hidden 500 ms later so the scale-out animation still shows the image.
		new Handler().postDelayed(new Runnable() {  
		    public void run() {  
		    	mImageView.hide();
		    }  
		}, 500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus arriving before load asks the view to show.
		if (hasFocus && !mLoaded) {
			mImageView.show();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dorsarix.widget.WuliImageView.LoadedListener#completed(android.graphics
	 * .Bitmap)
	 */
	@Override
	public void completed(Bitmap imgBmp) {
		// Only the first delivered bitmap is fitted; later calls change nothing.
		if (!mLoaded) {
			mProgress.setVisibility(View.GONE);
			mLoaded = true;
			savedMatrix.set(matrix);
			// Example: a 1080×1920 view and a 540×540 bitmap give scale 2, fitted height 1080 and
			// a vertical offset of (1920−1080)/2 = 420.
			if (mImageView.getWidth() < mImageView.getHeight()) {
				float scale = (float) mImageView.getWidth()
						/ (float) imgBmp.getWidth();

				float shapedh = scale * imgBmp.getHeight();

				float txy = mImageView.getHeight() - shapedh;

				if (txy != 0) {
					txy /= 2.0f;
				}

				matrix.postScale(scale, scale);
				matrix.postTranslate(0, txy);
			} else {
				float scale = (float) mImageView.getHeight()
						/ (float) imgBmp.getHeight();

				float shapedw = scale * imgBmp.getWidth();

				float txy = mImageView.getWidth() - shapedw;

				if (txy != 0) {
					txy /= 2.0f;
				}

				matrix.postScale(scale, scale);
				matrix.postTranslate(txy, 0);
			}

			mImageView.setImageMatrix(matrix);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
