package com.calterel.android.meteoneve.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Ad banner: loads the ad URL built by the home and reloads it every adRefresh milliseconds.
 */
public class MeteoAdView extends WebView {

	private String url;
	private int adRefresh;

	private final Runnable reload = new Runnable() {
		public void run() {
			if (url != null) loadUrl(url);
			if (adRefresh > 0) postDelayed(this, adRefresh);
		}
	};

	public MeteoAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTiscaliParams(String url) {
		this.url = url;
		loadUrl(url);
	}

	public void setAdRefresh(int adRefresh) {
		this.adRefresh = adRefresh;
		removeCallbacks(reload);
		if (adRefresh > 0) postDelayed(reload, adRefresh);
	}
}
