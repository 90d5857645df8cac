/*
 * Decides when to ask the user to rate the app, keeping a launch counter and the first launch time
 * in the "apprater" preferences. The dialog appears on a launch that is at least the seventh and
 * comes at least three days after the first recorded one. Rate and never set "dontshowagain",
 * which stops all later counting, while later clears both stored values.
 */
package com.calterel.android.meteoneve.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calterel.android.meteoneve.R;

/**
 * Counts the launches and keeps the day of the first one. Past both thresholds it asks once to
 * rate the app: rate opens the store page, later starts the count again, never stops asking.
 */
public class AppRater {

	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	public static void app_launched(Context ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) return;

		long launches = prefs.getLong("launch_count", 0) + 1;
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero stands for no stored first launch, so the current launch stamps the time.
		if (firstLaunch == 0) firstLaunch = System.currentTimeMillis();
		// Both values are saved before the check, so the count persists whether or not the dialog
		// shows.
		prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", firstLaunch).commit();

		// Example: launch 7 one day after the first shows nothing, and launch 9 four days after it
		// shows the dialog.
		if (launches >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MS)
			showRateDialog(ctx, prefs);
	}

	private static void showRateDialog(final Context ctx, final SharedPreferences prefs) {
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.rate_title)
			.setMessage(R.string.rate_message)
			.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName())));
				}
			})
			.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// With both keys removed, the next launch counts as the first again, so
					// another seven launches and three days must pass.
					prefs.edit().remove("launch_count").remove("date_firstlaunch").commit();
				}
			})
			.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
				}
			})
			.show();
	}
}
