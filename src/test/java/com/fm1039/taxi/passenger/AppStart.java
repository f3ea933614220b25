/*
 * Walks the app's start under Robolectric with native graphics. Screens are chained through the
 * Intent each one starts, and each one's visible texts are printed and its picture saved. shots
 * numbers the pictures across both runs, so the file names sort in capture order. next ends a run
 * when a dialog shows instead of a new screen. HomeActivity ends it after the map markers, a
 * marker popup and the opened drawer have been shot.
 */
package com.fm1039.taxi.passenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.fm1039.taxi.passenger.activity.HomeActivity;
import com.fm1039.taxi.passenger.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): launches SplashActivity twice against the API replacement, follows each
 * screen it leads to, prints what each shows and writes its picture into target/screens/.
 * Run it with -Dtest=AppStart; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	/**
	 * Pre-incremented in show, so the first file is numbered 01.
	 */
	private int shots;

	@Test
	public void start() throws Exception {
		TestSupport.freshServer();
		// Both runs share one server and one application, so the second start sees whatever the
		// first left behind.
		for (int run = 1; run <= 2; run++) {
			System.out.println("==== start " + run);
			Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
			show(activity);
			while ((activity = next()) != null) {
				if (activity instanceof HomeActivity) {
					MapView map = (MapView) activity.findViewById(R.id.home_bmapView);
					// Waits until the first overlay is the ItemizedOverlay, so there is a marker
					// to tap at index 0.
					TestSupport.idleUntil(() -> !map.getOverlays().isEmpty() && map.getOverlays().get(0) instanceof ItemizedOverlay);
					show(activity);
					// the nearest taxi's popup, then the drawer's list of nearby drivers
					((ItemizedOverlay) map.getOverlays().get(0)).onTap(0);
					show(activity);
					ListView list = (ListView) activity.findViewById(R.id.lv_neaarby_dirver_list);
					activity.findViewById(R.id.handle).performClick();
					// The drawer's list has no adapter until opening it has loaded the drivers.
					TestSupport.idleUntil(() -> list.getAdapter() != null);
					show(activity);
					// Closes the drawer again; the break then ends this run.
					activity.findViewById(R.id.handle).performClick();
					break;
				}
				// the guide: a tap goes to the next page, a tap on the last page leaves it
				View page = activity.findViewById(R.id.vp_help);
				if (page != null) {
					// Five taps, each shot. Once the guide is left, the next call to next picks up
					// the screen it started.
					for (int i = 0; i < 5; i++) {
						page.performClick();
						show(activity);
					}
				}
			}
		}
	}

	/** The screen the last one started, run and shown; null when it stopped at a dialog instead. */
	private Activity next() throws Exception {
		// Either outcome ends the wait: a started activity or a dialog that is showing.
		TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// An Intent without a component cannot be built into an activity here, so it is treated
		// like a stop at a dialog.
		if (intent == null || intent.getComponent() == null) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				show(dialog.getWindow().getDecorView(), "dialog");
			}
			return null;
		}
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		show(activity);
		return activity;
	}

	private void show(Activity activity) throws Exception {
		TestSupport.idleUntil(() -> true);
		show(activity.getWindow().getDecorView().getRootView(), activity.getClass().getSimpleName());
	}

	private void show(View root, String what) throws Exception {
		System.out.println(what + ": " + texts(root, new StringBuilder()));
		// The bitmap takes the root's laid-out size; createBitmap throws if either size is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// For example, the third shot of the Home screen is written as "03-HomeActivity.png".
		String name = String.format("%02d-%s.png", ++shots, what);
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static StringBuilder texts(View view, StringBuilder out) {
		// A view that is not VISIBLE hides its whole subtree, so none of its descendants' texts
		// are listed.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
