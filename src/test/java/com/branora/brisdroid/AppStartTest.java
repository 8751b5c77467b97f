package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.branora.brisdroid.activities.JourneyPlannerActivity;
import com.branora.brisdroid.activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstStartShowsSplashAndBetaDialogThenPlanner() {
		assertEquals("BrisDroid", MainApplication.APPNAME);
		assertEquals("20", MainApplication.BUILDNUMBER);
		assertNotNull(MainApplication.USERAGENT);

		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		TextView version = splash.findViewById(R.id.textVersion);
		assertEquals("Build 20\nVersion 2.0", version.getText().toString());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(JourneyPlannerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
