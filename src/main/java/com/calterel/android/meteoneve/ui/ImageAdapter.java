package com.calterel.android.meteoneve.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** Grid of the webcam images, each fetched from its URL. */
public class ImageAdapter extends BaseAdapter {

	private final Context context;
	private final String[] urls;

	public ImageAdapter(Context context, String[] urls) {
		this.context = context;
		this.urls = urls;
	}

	public int getCount() {
		return urls.length;
	}

	public Object getItem(int position) {
		return urls[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = convertView != null ? (ImageView) convertView : new ImageView(context);
		image.setLayoutParams(new GridView.LayoutParams(200, 150));
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The grid asks for a view many times; a view that already shows this URL is not fetched again.
		if (!urls[position].equals(image.getTag())) {
			image.setImageDrawable(null);
			load(image, urls[position]);
		}
		return image;
	}

	/**
	 * Fetches the image off the UI thread and shows it, unless the view has been given another URL
	 * meanwhile; a failed fetch leaves the view empty.
	 */
	public static void load(final ImageView image, final String url) {
		image.setTag(url);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					handler.post(new Runnable() {
						public void run() {
							if (url.equals(image.getTag())) image.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
				}
			}
		}.start();
	}
}
