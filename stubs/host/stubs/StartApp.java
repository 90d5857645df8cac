/*
 * STAND-IN for the Android device, the app's host here: installs the app afresh (no database
 * left from an earlier run), starts the stand-in weather server with the sample data on
 * 127.0.0.1, points the app's server_url setting at it and launches MainActivity under Robolectric. It follows each activity the app starts and prints what each
 * screen shows (texts, list rows, table rows), then stops. It takes no user action.
 *
 * Run (README): mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calterel.android.meteoneve.MainActivity;
import com.calterel.android.meteoneve.data.DataBaseHelper;
import com.calterel.android.meteoneve.data.MeteoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		WeatherServer server = freshInstall();
		try {
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Intent next;
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().visible().get();
				settle();
				System.out.println(screen(activity));
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Removes the app's database, as a new install has none (the helper's open handle is closed
	 * first), and starts the stand-in server with the sample data, which server_url points at.
	 */
	public static WeatherServer freshInstall() throws IOException {
		DataBaseHelper.getInstance(RuntimeEnvironment.getApplication(), "calterel.jpg").close();
		new File(Environment.getDataDirectory() + "/data/com.calterel.android.meteoneve/databases/calterel.jpg").delete();
		WeatherServer server = new WeatherServer(Paths.get("stubs/meteo-sample.txt"), Paths.get("stubs/webcams")).start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(MeteoData.SERVER_URL_KEY, server.url()).commit();
		return server;
	}

	/** Lets the app's background work and its posts to the UI thread finish (10 s at most). */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (i > 3 && !(d instanceof ProgressDialog && d.isShowing())) break;
			Thread.sleep(100);
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a screen shows: its title, then one line per text, image, list row and table row. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
		dump(activity.getWindow().getDecorView(), sb);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) sb.append("[dialog] ").append(texts(d.getWindow().getDecorView())).append("\n");
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof WebView) {
			sb.append("[ad] ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("\n");
		} else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				sb.append("  row ").append(i).append(": ").append(texts(list.getAdapter().getView(i, null, list))).append("\n");
		} else if (v instanceof TableRow) {
			sb.append("  | ").append(texts(v)).append("\n");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
		} else {
			String t = texts(v);
			if (!t.isEmpty()) sb.append(t).append("\n");
		}
	}

	/** The texts and image names of a view and its children, joined by " | ". */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		} else if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString().replace("\n", " ");
			if (t.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) t = "(" + ((EditText) v).getHint() + ")";
			sb.append(t);
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			Drawable dr = ((ImageView) v).getDrawable();
			int res = shadowOf(dr).getCreatedFromResId();
			if (res > 0) sb.append("[").append(v.getResources().getResourceEntryName(res)).append("]");
		}
		return sb.toString();
	}
}
