/*
 * Tests drive the webcam grid reached from the home's menu item 6, whose images are fetched from
 * the stub server, and the single-webcam view opened from a grid item. They dispatch synthetic
 * touch events to the view's GestureImageView to check pinch zoom, a drag that shifts the image,
 * and a double tap that resets it. A proxy server that holds its answer checks that destroying the
 * screen mid-load dismisses the progress dialog and that the late answer draws nothing. A place
 * without webcams shows a toast and closes.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import com.calterel.android.meteoneve.data.MeteoData;
import com.calterel.android.meteoneve.multitouch.GestureImageView;
import com.calterel.android.meteoneve.ui.WebCamView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StartApp;

/** The place's webcams in a grid, one shown with pinch zoom, drag and double tap reset. */
public class WebcamTest extends AppCase {

	/**
	 * Builds an event with one pointer per (x, y) pair, pointer ids 0 upwards; downTime and
	 * eventTime are both `time`, precision is 1 and the remaining fields are 0.
	 */
	private static MotionEvent touch(long time, int action, float... xy) {
		// A trailing odd value has no partner and is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The image once its fetch from the server has ended (5 s at most). */
	private static ImageView loaded(ImageView image) throws Exception {
		// Settles at most ten times and returns the image either way, so the caller's null check
		// reports a fetch that never ended.
		for (int i = 0; i < 10 && image.getDrawable() == null; i++) StartApp.settle();
		return image;
	}

	@Test
	public void gridThenImageWithZoomAndReset() throws Exception {
		HomeActivity home = home(101);
		shadowOf(home).clickMenuItem(6);
		WebcamActivity webcams = follow(home, WebcamActivity.class);
		assertEquals("Sestriere", text(webcams, R.id.wc_location));
		GridView grid = (GridView) webcams.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		assertNotNull(loaded((ImageView) grid.getChildAt(1)).getDrawable());

		// Item 1 opens WebCamView for the second webcam, whose description is checked below.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		WebCamView view = follow(webcams, WebCamView.class);
		assertEquals("Sestriere", text(view, R.id.wc_city));
		assertEquals("Colle del Sestriere", text(view, R.id.wc_description));
		GestureImageView image = (GestureImageView) view.findViewById(R.id.wc_image);
		assertNotNull(loaded(image).getDrawable());

		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer index 1 shifted into the action marks the second pointer going down.
		image.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
		// The pointers spread from (100,100)–(200,200), about 141 px apart, to (0,0)–(400,400),
		// about 566 px apart, a fourfold stretch; the test only requires the scale to exceed 1.5.
		for (int i = 1; i <= 10; i++)
			image.dispatchTouchEvent(touch(t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 100 - 10 * i, 100 - 10 * i, 200 + 20 * i, 200 + 20 * i));
		image.dispatchTouchEvent(touch(t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 400, 400));
		image.dispatchTouchEvent(touch(t + 310, MotionEvent.ACTION_UP, 0, 0));
		assertTrue(String.valueOf(image.getScale()), image.getScale() > 1.5f);

		float[] before = new float[9], after = new float[9];
		image.getImageMatrix().getValues(before);
		t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 150, 150));
		// Five moves of 20 px take the pointer 100 px to the right, and the image's x translation
		// must follow by exactly that much.
		for (int i = 1; i <= 5; i++) image.dispatchTouchEvent(touch(t + 20 * i, MotionEvent.ACTION_MOVE, 150 + 20 * i, 150));
		image.dispatchTouchEvent(touch(t + 120, MotionEvent.ACTION_UP, 250, 150));
		image.getImageMatrix().getValues(after);
		assertEquals(100f, after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.01f);

		t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart form a double tap, which must bring back scale 1 and the identity
		// matrix.
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 150, 150));
		image.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, 150, 150));
		image.dispatchTouchEvent(touch(t + 150, MotionEvent.ACTION_DOWN, 150, 150));
		image.dispatchTouchEvent(touch(t + 200, MotionEvent.ACTION_UP, 150, 150));
		assertEquals(1f, image.getScale(), 0f);
		assertTrue(image.getImageMatrix().isIdentity());
	}

	/** Left while loading: the progress dialog goes with the screen, and the late answer draws nothing. */
	@Test
	public void destroyedWhileLoading() throws Exception {
		// The latch keeps the proxy from answering until the screen has been destroyed.
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		held.createContext("/", ex -> { // hands on the server's answer once the test lets it
			try { answer.await(); } catch (InterruptedException e) { }
			// The query is forwarded unchanged to the stub server, so the late answer is the real
			// webcam data.
			byte[] body = new URL(server.url() + "?" + ex.getRequestURI().getRawQuery()).openStream().readAllBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		held.start();
		// The proxy binds to port 0, so its actual port is read back for the server URL
		// preference.
		prefs().putString(MeteoData.SERVER_URL_KEY, "http://127.0.0.1:" + held.getAddress().getPort() + "/").commit();
		ActivityController<WebcamActivity> controller = Robolectric.buildActivity(WebcamActivity.class,
				new Intent().putExtra("placeid", 101)).setup();
		// The screen goes through pause, stop and destroy while its request is still held.
		controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		answer.countDown();
		held.stop(5); // once the answer has gone out
		StartApp.settle();
		// The destroyed screen has no grid view, so the late answer did not build the grid.
		assertNull(controller.get().findViewById(R.id.gridview));
	}

	@Test
	public void placeWithoutWebcamsShowsToast() throws Exception {
		// Place 102 has no webcams, so the screen shows `webcam_ko` and closes at once.
		WebcamActivity webcams = start(WebcamActivity.class, new Intent().putExtra("placeid", 102));
		assertEquals(webcams.getText(R.string.webcam_ko), ShadowToast.getTextOfLatestToast());
		assertTrue(webcams.isFinishing());
	}
}
