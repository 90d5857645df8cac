package com.calterel.android.meteoneve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the home. plus is the paid mode without ads; nothing in the app buys it, so it
 * stays false.
 */
public class MainActivity extends Activity {

	public static boolean plus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
}
