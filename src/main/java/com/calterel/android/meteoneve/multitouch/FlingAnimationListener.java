/*
 * Callback that receives a horizontal and vertical velocity pair for each move.
 */
package com.calterel.android.meteoneve.multitouch;

public interface FlingAnimationListener {
	public void onMove(float velocityX, float velocityY);
}
