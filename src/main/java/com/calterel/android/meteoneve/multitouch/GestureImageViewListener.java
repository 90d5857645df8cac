package com.calterel.android.meteoneve.multitouch;

/**
 * Callbacks for touch start, current finger position and current scale; implementers must provide
 * all three.
 */
public interface GestureImageViewListener {
	/**
	 * Respond to the coordinates that finger touched.
	 * 
	 * @param x
	 * @param y
	 */
	public void onTouch(float x, float y);

	/**
	 * Respond to the coordinates where finger is now at.
	 * 
	 * @param x
	 * @param y
	 */
	public void onPosition(float x, float y);

	/**
	 * Respond to the current scaling size.
	 * 
	 * @param scale
	 */
	public void onScale(float scale);
}
