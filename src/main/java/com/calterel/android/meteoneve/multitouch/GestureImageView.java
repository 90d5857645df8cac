/*
 * An ImageView that keeps its own Matrix. A pinch scales the matrix around the fingers' focus,
 * kept between 1x and 5x, and a scroll translates it; every change is pushed to the view with
 * setImageMatrix.
 */
package com.calterel.android.meteoneve.multitouch;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Image that zooms with a pinch and pans with a drag; a double tap (DoubleTapListener) resets it. */
public class GestureImageView extends ImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 5f;

	private float scale = 1f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector tapDetector;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type makes the view draw through the matrix set below instead of
		// fitting the image.
		setScaleType(ScaleType.MATRIX);
		tapDetector = new GestureDetector(context, new DoubleTapListener(this) {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				setImageMatrix(matrix);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// scale tracks the total zoom. At 4 with a factor of 1.5 the product 6 is clamped
				// to 5, so the matrix is post-scaled by 5/4 = 1.25.
				float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				matrix.postScale(next / scale, next / scale, detector.getFocusX(), detector.getFocusY());
				scale = next;
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		// Both detectors see every event, and returning true keeps the view receiving the rest of
		// each gesture.
		return true;
	}

	/** Back to the image as first shown. */
	public void reset() {
		// scale has to return to 1 together with the matrix, or later clamping would measure
		// against a zoom the matrix no longer has.
		scale = 1f;
		matrix.reset();
		setImageMatrix(matrix);
	}

	public float getScale() {
		return scale;
	}
}
