/*
 * Shows one webcam. The city and description come from string extras, and the image at "position"
 * in the "remoteimages" array is fetched in the background into the zoomable view.
 */
package com.calterel.android.meteoneve.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.calterel.android.meteoneve.R;
import com.calterel.android.meteoneve.multitouch.GestureImageView;

/** One webcam image, with its city and description; pinch zooms, double tap resets. */
public class WebCamView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webcamview);
		String[] images = (String[]) getIntent().getSerializableExtra("remoteimages");
		int position = getIntent().getIntExtra("position", 0);
		((TextView) findViewById(R.id.wc_city)).setText(getIntent().getStringExtra("city"));
		((TextView) findViewById(R.id.wc_description)).setText(getIntent().getStringExtra("description"));
		// position must index the array, and the view stays empty until the download finishes, or
		// if it fails.
		ImageAdapter.load((GestureImageView) findViewById(R.id.wc_image), images[position]);
	}
}
