/*
 * Exercises the settings screen reached from the planner menu and the changelog dialogs the
 * planner shows at start. openSettings builds a PreferencesActivity from the intent the planner
 * started, because Robolectric only records started activities. click finds a preference's row in
 * the root adapter and performs a list item click. dialogTitled and locationWarningShown search
 * the dialogs shown so far for one that is still showing. Stored preferences carry over between
 * startPlanner calls within a test, and the what's-new and location tests depend on that.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.actionbarsherlock.R;
import com.branora.brisdroid.activities.JourneyPlannerActivity;
import com.branora.brisdroid.activities.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen and what's new. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * setupActivity runs create through resume; the extra idle lets dialogs posted during start
	 * appear before callers look for them.
	 */
	private static JourneyPlannerActivity startPlanner() {
		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return planner;
	}

	private static PreferencesActivity openSettings(JourneyPlannerActivity planner) {
		shadowOf(planner).clickMenuItem(R.id.preferences);
		Intent intent = shadowOf(planner).getNextStartedActivity();
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
	}

	/** Clicks the settings row with this key, as a tap on the list does. */
	private static void click(PreferencesActivity settings, String key) {
		// Rows are matched by identity with findPreference, so the index passed is the one the
		// list shows. A key with no row clicks nothing but still idles.
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == settings.findPreference(key)) {
				settings.getListView().performItemClick(null, i, rows.getItemId(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown alert dialog with this title, or null. */
	private static AlertDialog dialogTitled(String title) {
		// getShownDialogs also keeps dismissed dialogs, so isShowing limits the search to what is
		// on screen. String.valueOf turns a null title into "null" instead of throwing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/**
	 * The planner's location warning is recognised by the word "geolocation" in its message.
	 */
	private static boolean locationWarningShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("geolocation")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void settingsShowChangelogFeedbackChooserAndAbout() {
		PreferencesActivity settings = openSettings(startPlanner());
		assertEquals("BrisDroid 2.0", settings.findPreference("viewChangelog").getSummary().toString());

		// The changelog lists versions newest first, and each block starts with a "Version x\n"
		// line.
		click(settings, "viewChangelog");
		String log = shadowOf(dialogTitled("Changelog")).getMessage().toString();
		assertTrue(log, log.startsWith("Version 2.0\n- The beta has ended"));
		assertTrue(log, log.contains("Version 1.9\n") && log.contains("Version 1.8\n- Saved locations"));

		// Feedback goes through ACTION_CHOOSER wrapping an ACTION_SENDTO mail intent, read back
		// from EXTRA_INTENT.
		click(settings, "sendFeedback");
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@transitapp.example", mail.getDataString());

		click(settings, "aboutBrisdroid");
		AlertDialog about = dialogTitled("BrisDroid, v2.0");
		assertTrue(shadowOf(about).getMessage().toString().contains("http://transitapp.example"));
	}

	@Test
	public void locationFeaturesSwitchOffStopsThePlannersLocationWarning() {
		// Robolectric's network location provider is off, so the planner warns at first
		JourneyPlannerActivity planner = startPlanner();
		assertTrue(locationWarningShown());
		// Clears the recorded dialogs so that the next start is judged on its own.
		ShadowDialog.reset();

		PreferencesActivity settings = openSettings(planner);
		// Clicking the checkbox row flips the flag from its default of true to false. The next
		// start then shows no warning.
		click(settings, "useLocationFeatures");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("useLocationFeatures", true));

		startPlanner();
		assertFalse(locationWarningShown());
	}

	@Test
	public void whatsNewShowsTheNewerVersionsOnAnUpdatesFirstStart() {
		// Storing an older lastVersion makes the start look like an update from 1.9. The dialog
		// then lists only the newer versions.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("changelog_lastVersion", "1.9").commit();
		startPlanner();
		String log = shadowOf(dialogTitled("What's new")).getMessage().toString();
		assertTrue(log, log.startsWith("Version 2.0\n- The beta has ended"));
		assertFalse(log, log.contains("1.9"));
	}

	@Test
	public void whatsNewNeverOnFirstInstallOrSameVersion() {
		startPlanner(); // very first install: nothing stored
		assertNull(dialogTitled("What's new"));
		// Clears the first start's dialogs so the check below sees only the second start.
		ShadowDialog.reset();
		startPlanner(); // same version stored by the start before
		assertNull(dialogTitled("What's new"));
	}
}
