/*
 * Checks what the planner shows on start (location warning, no-internet dialog, rate dialog) and
 * the speech engine it keeps in MainApplication.TTS. launch clears dialog tracking, starts a fresh
 * planner, and returns the one shown dialog whose message starts with the given text; two matches
 * fail the test. click presses a button and returns the next activity the application started.
 * Tests first set location providers, network info, installed activities and stored preferences.
 * Each launch reads them, so preferences written by one launch decide what the next one shows.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.R;
import com.branora.brisdroid.activities.FavouriteLocationsActivity;
import com.branora.brisdroid.activities.JourneyPlannerActivity;
import com.branora.brisdroid.activities.MapViewerActivity;
import com.branora.brisdroid.activities.RoutePickerActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** What the planner shows and starts when it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartDialogsTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// TTS is static and would survive from an earlier test; nulling it makes spoken() return
		// null until the app creates an engine.
		MainApplication.TTS = null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the planner; returns the one dialog it showed whose message starts so, or null. */
	private AlertDialog launch(String messageStart) {
		ShadowDialog.reset();
		Robolectric.setupActivity(JourneyPlannerActivity.class);
		idle();
		AlertDialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Every shown dialog is cast to AlertDialog, so a dialog of any other type would throw
			// here.
			CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
			if (message != null && message.toString().startsWith(messageStart)) {
				// A second dialog with the same start fails the test, which catches a warning
				// shown twice on one start.
				assertNull(found);
				found = (AlertDialog) dialog;
			}
		}
		return found;
	}

	private static Intent click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
		// Intents started from a dialog are recorded on the application. The result is null if the
		// click started nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private void setNetworks(boolean wifiAvailable, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Wi-Fi and mobile get the same connection state, and wifiAvailable affects only the
			// Wi-Fi entry, since mobile is always available. For example, setNetworks(false, true)
			// gives connected but unavailable Wi-Fi and connected, available mobile.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0,
					wifiAvailable || type != ConnectivityManager.TYPE_WIFI,
					connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
	}

	private static final String WARNING = "BrisDroid works best with full geolocation capabilities. "
			+ "Accuracy can be improved by changing the following settings:\n\n";

	@Test
	public void locationWarningAndNoInternetDialog() {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		setNetworks(false, false);
		AlertDialog warning = launch(WARNING);
		// With GPS off and Wi-Fi unavailable, the message lists one line per missing item, Wi-Fi
		// before GPS.
		assertEquals(WARNING + "- Turning on Wifi\n- Turning on GPS", shadowOf(warning).getMessage());
		((CheckBox) shadowOf(warning).getView().findViewById(R.id.checkBox)).setChecked(true);
		// With the box ticked, the positive button opens the location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, click(warning, DialogInterface.BUTTON_POSITIVE).getAction());

		// Both networks are disconnected, so a later start shows the no-internet dialog, whose
		// positive button opens the wireless settings.
		AlertDialog noInternet = launch(app.getString(R.string.dialog_no_internet));
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, click(noInternet, DialogInterface.BUTTON_POSITIVE).getAction());

		// Don't show again holds for what was off, not for what goes off later
		setNetworks(true, true);
		assertNull(launch(WARNING));
		assertNull(launch(app.getString(R.string.dialog_no_internet)));
		// Turning the network provider off adds a new missing item, so the warning returns listing
		// only that item.
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(WARNING + "- Enabling location services", shadowOf(launch(WARNING)).getMessage());
	}

	@Test
	public void wifiSettingsWhenOnlyWifiIsOffAndTheWarningStaysUntilTicked() {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// GPS and the network provider are on and Wi-Fi is unavailable but connected. Wi-Fi is the
		// only missing item, and the positive button goes straight to the Wi-Fi settings.
		setNetworks(false, true);
		AlertDialog warning = launch(WARNING);
		assertEquals(WARNING + "- Turning on Wifi", shadowOf(warning).getMessage());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, click(warning, DialogInterface.BUTTON_POSITIVE).getAction());
		// Declining without the box ticked does not stop the warning; the next start shows it
		// again.
		click(launch(WARNING), DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(launch(WARNING));
		// With location features off, the warning is not shown at all.
		prefs.edit().putBoolean("useLocationFeatures", false).commit();
		assertNull(launch(WARNING));
	}

	// ---------------------------------------------------------------- the rate dialog

	private static final String RATE = "If you enjoy using BrisDroid";
	private static final ComponentName STORE = new ComponentName("com.android.vending", "com.android.vending.Store");

	private void installStore() {
		// Registering an activity with an ACTION_VIEW filter for the market scheme lets the rate
		// dialog's store intent resolve. The last test removes it to check that the dialog never
		// appears.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(STORE);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(STORE, market);
	}

	/** Moves the first launch the app stored back by that long, as if the time had passed. */
	private void timePasses(Duration time) {
		// Starts from 0 if no launch stored a date. Subtracting moves the date into the past, e.g.
		// five days plus a minute is 432060000 ms earlier.
		long first = prefs.getLong("appRater_firstLaunchDate", 0);
		prefs.edit().putLong("appRater_firstLaunchDate", first - time.toMillis()).commit();
	}

	private AlertDialog launchTimes(int times) {
		AlertDialog rate = null;
		for (int i = 0; i < times; i++) {
			rate = launch(RATE);
		}
		return rate;
	}

	@Test
	public void rateDialogAfterTenLaunchesAndFiveDays() {
		installStore();
		// Each launch raises appRater_launchCount, and nothing shows while both the count and the
		// elapsed time are short.
		assertNull(launchTimes(9));
		assertEquals(9, prefs.getLong("appRater_launchCount", 0));
		timePasses(Duration.ofDays(5).plusMinutes(1));
		// The tenth launch, with more than five days passed, shows the dialog.
		AlertDialog rate = launch(RATE);
		assertNotNull(rate);
		Intent store = click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.branora.brisdroid.beta", store.getDataString());
		// After accepting, the count stays at 10: two more launches neither show the dialog nor
		// add to the count.
		assertNull(launchTimes(2));
		assertEquals(10, prefs.getLong("appRater_launchCount", 0));
	}

	@Test
	public void rateDialogWaitsForBothLimitsRemindsLaterAndNeverShowsWithoutAStore() {
		installStore();
		assertNull(launchTimes(12)); // many launches, but not 5 days yet
		timePasses(Duration.ofDays(5).plusMinutes(1));
		click(launch(RATE), DialogInterface.BUTTON_NEGATIVE); // "No thanks", remind me later ticked
		AlertDialog rate = launch(RATE);
		assertNotNull(rate);
		((CheckBox) shadowOf(rate).getView().findViewById(R.id.checkBox)).setChecked(false);
		click(rate, DialogInterface.BUTTON_NEGATIVE);
		assertNull(launch(RATE));

		// Clearing preferences resets the counters and dates. With the store activity removed,
		// neither ten launches nor six days bring the dialog back.
		prefs.edit().clear().commit();
		shadowOf(app.getPackageManager()).removeActivity(STORE);
		assertNull(launchTimes(10));
		timePasses(Duration.ofDays(6));
		assertNull(launchTimes(2));
	}

	// ---------------------------------------------------------------- spoken feedback

	private static String spoken() {
		// Returns null when no engine exists, otherwise the last text the shadow engine recorded.
		return MainApplication.TTS == null ? null : shadowOf(MainApplication.TTS).getLastSpokenText();
	}

	private static void find(ActivityController<JourneyPlannerActivity> planner) throws InterruptedException {
		shadowOf(planner.get()).clickMenuItem(R.id.find);
		// Same wait as the form tests: up to 200 polls of 50 ms while the planner's dialog is
		// showing.
		for (int i = 0; i < 200 && planner.get().dialog != null && planner.get().dialog.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	@Test
	public void speechSurvivesLeavingThePlannerAndEndingAJourney() throws Exception {
		StandInServer.ensureStarted();
		prefs.edit().putBoolean("useTextToSpeech", true).commit();
		ActivityController<JourneyPlannerActivity> planner = Robolectric.buildActivity(JourneyPlannerActivity.class).setup();
		find(planner);
		// Find with empty fields speaks the validation message, which proves an engine was created
		// while useTextToSpeech is on.
		assertEquals("You need to enter a starting location.", spoken());

		// Away to the saved locations and back
		planner.pause().stop();
		Robolectric.setupActivity(FavouriteLocationsActivity.class);
		// After a trip to another activity and back, the resumed planner still speaks.
		planner.restart().start().resume();
		((EditText) planner.get().findViewById(R.id.FromSuburb)).setText("Toowong Station");
		find(planner);
		assertEquals("You need to enter an ending location.", spoken());

		// Back from a second planner, whose end released the engine: a new one is started
		planner.pause().stop();
		// A second planner's full lifecycle ends with TTS null, so the first planner must create a
		// new engine when it resumes.
		Robolectric.buildActivity(JourneyPlannerActivity.class).setup().pause().stop().destroy();
		assertNull(MainApplication.TTS);
		planner.restart().start().resume();
		find(planner);
		assertEquals("You need to enter an ending location.", spoken());

		// The route picker speaks the summary of the route shown
		((EditText) planner.get().findViewById(R.id.ToSuburb)).setText("Indooroopilly Station");
		((Spinner) planner.get().findViewById(R.id.TimeSearchMode)).setSelection(2); // first services
		find(planner);
		// The search started the route picker for a result, and its intent is reused to build the
		// picker by hand.
		Intent routes = shadowOf(planner.get()).getNextStartedActivityForResult().intent;
		RoutePickerActivity picker = Robolectric.buildActivity(RoutePickerActivity.class, routes).setup().get();
		idle();
		assertTrue(spoken(), spoken().contains("Ipswich train"));

		// Choosing it opens the map, which speaks the stop selected
		shadowOf(picker).clickMenuItem(R.id.choose);
		// The picker's choice is delivered back to the planner by hand with the same intent, and
		// the planner then starts the map.
		shadowOf(planner.get()).receiveResult(routes, Activity.RESULT_OK, null);
		planner.pause().stop();
		ActivityController<MapViewerActivity> map = Robolectric.buildActivity(MapViewerActivity.class,
				shadowOf(planner.get()).getNextStartedActivity()).setup();
		idle();
		assertTrue(spoken(), spoken().startsWith("Toowong. Get on the train at this stop at "));

		// Ending the journey in Android's order (planner resumed before the map is destroyed) keeps speech
		map.pause();
		planner.restart().start().resume();
		// Destroying the map after the planner has resumed must not release the engine the planner
		// now holds.
		map.stop().destroy();
		((EditText) planner.get().findViewById(R.id.FromSuburb)).setText("");
		find(planner);
		assertEquals("You need to enter a starting location.", spoken());

		// Speech switched off: the engine is dropped
		prefs.edit().putBoolean("useTextToSpeech", false).commit();
		// Pausing and resuming makes the planner read the flag again and drop the engine.
		planner.pause().resume();
		assertNull(MainApplication.TTS);
	}
}
