/*
 * Checks that a stop report and a crash report leave the app and are recorded by StandInServer in
 * log files under target/. Each test instance puts a mark from System.nanoTime into what it sends.
 * kept then polls the matching log for that mark, so entries from earlier runs in the same file
 * cannot satisfy the check.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.actionbarsherlock.R;
import com.branora.brisdroid.activities.MapViewerActivity;

import java.io.File;
import java.nio.file.Files;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own mark.
	 */
	private final String mark = Long.toString(System.nanoTime());

	@Before
	public void setUp() {
		StandInServer.ensureStarted();
	}

	/** Waits until the stand-in has kept a report holding this test's mark. */
	private boolean kept(String log) throws Exception {
		// The path is relative to the working directory. Polls up to 200 times at 50 ms and idles
		// the looper each time so main-thread callbacks of the send can run; returns false after
		// about 10 s.
		File file = new File("target/" + log);
		for (int i = 0; i < 200; i++) {
			if (file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(mark)) {
				return true;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return false;
	}

	@Test
	public void reportSendsTheStopAndThanks() throws Exception {
		// The mark sits in the stop name so the report carries it to the log. stop_1 is a copy of
		// stop_0 with Wharf replaced by Quay.
		String stop = "{\"stop\":\"Wharf " + mark + "\",\"shortStop\":\"Wharf\",\"time\":\"7.05am\",\"lat\":\"-27.47\",\"long\":\"153.03\"}";
		String route = "{\"startTime\":\"7.05am\",\"endTime\":\"7.20am\",\"legCount\":1,\"leg_0\":{\"shortRouteName\":\"CityCat\","
				+ "\"method\":\"ferry\",\"stopCount\":2,\"stops\":{\"stop_0\":" + stop + ",\"stop_1\":" + stop.replace("Wharf", "Quay") + "}}}";
		MapViewerActivity map = Robolectric.buildActivity(MapViewerActivity.class,
				new Intent().putExtra("json", route)).setup().get();

		shadowOf(map).clickMenuItem(R.id.report);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Report stop location", ((ShadowAlertDialog) shadowOf(dialog)).getTitle().toString());
		// The positive button sends the report.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(kept("standin-reports.log"));
		// The thanks toast can come after the report is logged, so this waits up to 100 more
		// rounds of 50 ms for any toast.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Thanks for the report!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void crashReportReachesTheCrashAddress() throws Exception {
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash " + mark));
		assertTrue(kept("standin-crashes.log"));
	}
}
