/*
 * Resets the gesture image view whenever the user double-taps it, and reports the tap as consumed
 * by returning true.
 */
package com.calterel.android.meteoneve.multitouch;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
	private GestureImageView image;

	public DoubleTapListener(GestureImageView image) {
		this.image = image;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		image.reset();
		return true;
	}
}
