/*
 * Drives SplashActivity under Robolectric. On the first start, after the splash delay, a dialog
 * appears whose negative button leads to the journey planner and whose positive button also opens
 * the store page. A later start goes straight to the planner, and leaving before the delay shows
 * no dialog. The first test depends on its order: its second start runs after the first start has
 * shown and dismissed the dialog.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.branora.brisdroid.activities.JourneyPlannerActivity;
import com.branora.brisdroid.activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstStartShowsSplashAndBetaDialogThenPlanner() {
		assertEquals("BrisDroid", MainApplication.APPNAME);
		assertEquals("20", MainApplication.BUILDNUMBER);
		assertNotNull(MainApplication.USERAGENT);

		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Advances the main looper's clock by 1.5 s so the splash's delayed work, including the
		// dialog, runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		TextView version = splash.findViewById(R.id.textVersion);
		assertEquals("Build 20\nVersion 2.0", version.getText().toString());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button leads only to the planner; the next test shows that the positive
		// button also opens the store page.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(JourneyPlannerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Later starts go straight to the planner
		SplashActivity again = Robolectric.setupActivity(SplashActivity.class);
		// No idling is needed here: on a later start the planner is already started during setup,
		// with no dialog.
		next = shadowOf(again).getNextStartedActivity();
		assertEquals(JourneyPlannerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void downloadOpensThePlannerAndTheStorePage() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Most recent first: the store page over the planner
		assertEquals("market://details?id=com.branora.brisdroid", shadowOf(splash).getNextStartedActivity().getDataString());
		// The planner comes out second because getNextStartedActivity returns the most recently
		// started activity first.
		assertEquals(JourneyPlannerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingTheSplashBeforeItsDelayShowsNoDialog() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back and destroy happen before the clock moves, so the null dialog below shows that the
		// delayed dialog is dropped once the splash is gone.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
