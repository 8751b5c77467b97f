/*
 * Finds the app's launcher activity through the package manager, takes it through a full start,
 * and captures its window at two moments: once right after start, and once after 1.5 seconds of
 * main-looper time. The latest dialog, if one appeared, is captured too. NATIVE graphics mode is
 * what makes the view drawing produce real pixels instead of blank bitmaps.
 */
package com.branora.brisdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Starts the app as the launcher does (README: the start command), under Robolectric as its
 * Android host, with the stand-in services running. Each screen it shows is saved as a PNG under
 * target/screens; it does nothing in the user's place. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		StandInServer.ensureStarted();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first activity matching the launcher intent is taken; an empty match list would
		// throw here.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, main).setup().get();
		save(activity.getWindow().getDecorView(), "1-" + start.getSimpleName());

		// Advances the main looper's clock so work posted with a delay has run before the second
		// capture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		save(activity.getWindow().getDecorView(), "2-" + start.getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null) {
			save(dialog.getWindow().getDecorView(), "3-dialog");
		}
	}

	/**
	 * Measures at exactly 480 px wide and at most 800 px tall, lays out at that size, and draws
	 * into a bitmap of the same size. The PNG is written under target/screens, which is created if
	 * missing. A view that measures to zero width or height makes createBitmap throw.
	 */
	private static void save(View view, String name) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: " + file);
	}
}
