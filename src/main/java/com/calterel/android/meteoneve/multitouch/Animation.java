package com.calterel.android.meteoneve.multitouch;

/**
 * A time-stepped change applied to a GestureImageView through update.
 */
public interface Animation {
	
	/**
	 * Update the GestureImageView. 
	 * @param view
	 * @param time
	 */
	public boolean update(GestureImageView view, long time);
}
