/*
 * Opens MapViewerActivity on route JSON taken from a real search to StandInServer through
 * API.routeWithOptions. It then moves through stops with menu items, taps, dialog buttons and
 * simulated location fixes, checking the shown text, map overlays, notifications and location
 * listeners. route() fixes the search time, so the stop times in the assertions stay the same.
 * MainApplication.TTS is static and is cleared in setUp so no speech engine from another test is
 * used. The helpers idle the main looper after each action so the activity's posted updates can be
 * seen.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.branora.brisdroid.activities.MapViewerActivity;
import com.google.android.maps.MapView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapViewerTest {
	/**
	 * The activity under test; open replaces it with a new one.
	 */
	private MapViewerActivity map;

	@Before
	public void setUp() {
		StandInServer.ensureStarted();
		MainApplication.TTS = null;
	}

	/** Route 1 of a weekday 7:00 AM search, as the planner would hand it to the map viewer. */
	private static String route(String fromSuburb, String toStreet, String toSuburb) throws Exception {
		// Keys match the planner's form fields; a fixed search time makes the stop times in the
		// assertions the same on every run.
		Map<String, String> o = new HashMap<String, String>();
		o.put("FromStreet", "");
		o.put("FromSuburb", fromSuburb);
		o.put("ToStreet", toStreet);
		o.put("ToSuburb", toSuburb);
		o.put("TimeSearchMode", "LeaveAfter");
		o.put("UseBus", "true");
		o.put("UseTrain", "true");
		o.put("UseFerry", "true");
		o.put("SearchHour", "7");
		o.put("SearchMinute", "0");
		o.put("TimeMeridiem", "AM");
		o.put("SearchDate", "2024-05-08");
		o.put("MaximumWalkingDistance", "1000");
		o.put("WalkingSpeed", "Normal");
		o.put("Priority", "Timeliness");
		o.put("IncludeNonTranslinkServices", "true");
		// Only route_1 goes on, as the string the viewer reads from its "json" extra.
		return ((JSONObject) API.routeWithOptions(o)).getJSONObject("options").getJSONObject("route_1").toString();
	}

	private void open(String json) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapViewerActivity.class).putExtra("json", json);
		map = Robolectric.buildActivity(MapViewerActivity.class, intent).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int id, int times) {
		for (int i = 0; i < times; i++) {
			shadowOf(map).clickMenuItem(id);
			idle();
		}
	}

	private String text(int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	/** Name, snippet, title and subtitle as the user sees them. */
	private String shown() {
		return text(R.id.stopName) + " | " + text(R.id.snippet) + " | " + map.getSupportActionBar().getTitle() + " | "
				+ map.getSupportActionBar().getSubtitle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * The stop markers are taken to be the last overlay on the MapView; a different overlay order
	 * would break this cast.
	 */
	private MapViewerActivity.MapOverlay stopMarkers() {
		List<?> overlays = ((MapView) map.findViewById(R.id.mapview)).getOverlays();
		return (MapViewerActivity.MapOverlay) overlays.get(overlays.size() - 1);
	}

	/**
	 * A down and an up at the same point and time make a tap at the view's centre, where the map
	 * is centred on the current stop.
	 */
	private void tapMapCentre() {
		View view = map.findViewById(R.id.mapview);
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Needs a dialog to be showing; it presses that dialog's positive button.
	 */
	private void positive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The fix reaches listeners registered with the shadowed LocationManager; its accuracy and
	 * time let the tests check which fixes the activity accepts.
	 */
	private void locate(String provider, double lat, double lng, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(time);
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	@Test
	public void followJourneyAcrossLegsAndEndIt() throws Exception {
		// With this preference on, the viewer shows the accessibility panel for each stop.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("useAccessibility", true).commit();
		open(route("Ferny Grove", "", "St Lucia"));

		assertEquals(7, stopMarkers().size()); // 8 stops, Coronation Dr has no coordinates
		assertNull(ShadowDialog.getLatestDialog());
		// Opening the map starts the journey with a single notification.
		assertEquals("Journey started", notifications().get(0).tickerText);
		assertEquals("Ferny Grove | Get on at this stop - 7.00am | Ferny Grove train | Get on the train at this stop", shown());
		assertEquals("This station is fully accessible", text(R.id.textAccessHeader1));
		assertEquals(View.GONE, map.findViewById(R.id.layoutAccessLarge).getVisibility());
		// A tap on the small access panel expands the large one.
		map.findViewById(R.id.layoutAccess).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.layoutAccessLarge).getVisibility());
		assertEquals("Ramp and lift between platforms", text(R.id.textAccessBetween));

		// Three steps from Ferny Grove reach Central, the transfer stop; the next step crosses to
		// the 412 leg, and the title follows the leg's route.
		menu(R.id.nextStop, 3);
		assertEquals("Central | Get off at this stop (transfer) - 7.28am | Ferny Grove train | Get off the train at this stop", shown());
		menu(R.id.nextStop, 1);
		assertEquals("King George Square | Get on at this stop (transfer) - 7.45am | 412 | Get on the bus at this stop", shown());
		assertEquals("This stop is fully accessible", text(R.id.textAccessHeader1));
		menu(R.id.nextStop, 1);
		// A normal stop has no subtitle. A stop with no coordinates shows the error box and leaves
		// the map where it was.
		assertEquals("Coronation Drive | Normal stop - 7.51am | 412 | null", shown());
		assertEquals(View.VISIBLE, map.findViewById(R.id.errorBox).getVisibility());
		assertEquals("Location information for this stop is unavailable.", text(R.id.errorText));
		// The map stayed on King George Square: a tap on its marker selects that stop again
		tapMapCentre();
		assertEquals("King George Square | Get on at this stop (transfer) - 7.45am | 412 | Get on the bus at this stop", shown());
		assertEquals(View.INVISIBLE, map.findViewById(R.id.errorBox).getVisibility());
		menu(R.id.previousStop, 1);
		assertEquals("Central | Get off at this stop (transfer) - 7.28am | Ferny Grove train | Get off the train at this stop", shown());

		// Ending the journey removes the notification and finishes the activity.
		menu(R.id.stop, 1);
		assertTrue(notifications().isEmpty());
		assertTrue(map.isFinishing());
	}

	@Test
	public void aMapClosedWithoutEndingTheJourneyStopsListening() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapViewerActivity.class)
				.putExtra("json", route("Ferny Grove", "", "St Lucia"));
		// Setup registers location listeners. Pausing, stopping and destroying must remove them
		// even though the journey was never ended from the menu.
		ActivityController<MapViewerActivity> controller = Robolectric.buildActivity(MapViewerActivity.class, intent).setup();
		LocationManager lm = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void navigateToFirstStopOfCurrentLeg() throws Exception {
		open(route("Ferny Grove", "", "St Lucia"));
		// The current stop is now on the 412 leg, so navigation aims at that leg's first stop,
		// King George Square, with walking mode.
		menu(R.id.nextStop, 5); // Coronation Dr, on the 412 leg
		menu(R.id.navigate, 1);
		positive();
		Intent nav = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertEquals("google.navigation:ll=-27.4681,153.0236&mode=w", nav.getData().toString());

		open(route("Milton", "", "St Lucia")); // the 412 from Coronation Dr, which has no coordinates
		menu(R.id.navigate, 1);
		positive();
		// No navigation starts; a dialog explains why instead.
		assertNull(shadowOf(map).getNextStartedActivity());
		assertEquals("Unfortunately we do not have location information for your first stop, so we are unable to help you get there.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void highContrastMarkersStopMissingFromDatabaseAndBack() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("useHighContrast", true).commit();
		open(route("Chermside", "Adelaide", "City")); // the 333 through Gympie Rd Stop 31
		MapViewerActivity.MapOverlay markers = stopMarkers();
		assertEquals(2, markers.size());
		// In high contrast, the first stop's marker is grey and the last one's black.
		assertEquals(R.drawable.dot_grey, ((MapViewerActivity.StopOverlay) markers.getItem(0)).defaultMarker);
		assertEquals(R.drawable.dot_black, ((MapViewerActivity.StopOverlay) markers.getItem(1)).defaultMarker);
		// useAccessibility is not set in this test, so the access panel stays hidden.
		assertEquals(View.GONE, map.findViewById(R.id.layoutAccess).getVisibility());

		menu(R.id.nextStop, 1);
		assertEquals("Gympie Road | Second last stop - 7.08am | 333 | Ring the bell after this stop", shown());
		assertEquals(View.VISIBLE, map.findViewById(R.id.errorBox).getVisibility());
		assertEquals("This stop does not exist in the database.", text(R.id.errorText));
		// Stepping past the last stop keeps it selected.
		menu(R.id.nextStop, 2); // stays on the journey's last stop
		assertEquals("Adelaide Street | Get off at this stop - 7.21am | 333 | Get off the bus at this stop", shown());

		// Back asks for confirmation first; only the positive button finishes the activity and
		// clears the notification.
		map.onBackPressed();
		idle();
		assertFalse(map.isFinishing());
		positive();
		assertTrue(map.isFinishing());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void stopApproachingNotification() throws Exception {
		open(route("Ferny Grove", "", "St Lucia")); // the current leg ends at Central, -27.4661 153.0259
		String net = LocationManager.NETWORK_PROVIDER;
		long now = System.currentTimeMillis();
		locate(net, -27.4500, 153.0000, 20, now); // 3 km away
		locate(net, -27.4670, 153.0250, 5, now - 180000); // 130 m and more accurate, but 3 minutes older
		locate(net, -27.4670, 153.0250, 250, now + 1000); // 130 m, but far less accurate
		// None of these three fixes replaces the journey notification.
		assertEquals(1, notifications().size());
		assertEquals("Journey started", notifications().get(0).tickerText);

		locate(net, -27.4670, 153.0250, 500, now + 180000); // 3 minutes newer
		assertEquals(1, notifications().size());
		// The much newer fix is taken despite its 500 m accuracy. Being about 130 m from Central,
		// it replaces the notification with the approach alert.
		assertEquals("Your stop approaches!", notifications().get(0).tickerText);
	}
}
