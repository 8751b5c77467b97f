/*
 * Tests the journey planner's From and To choices under Robolectric: "My current location" with
 * simulated fixes, timeouts and disabled providers, a search from the stop that is found, and
 * addresses picked from the contacts app. The contact addresses are served by a test
 * ContentProvider. Each location attempt is judged by the toast it ends with, and a search by the
 * intent the planner starts for RoutePickerActivity. Results arrive asynchronously, so the helpers
 * poll with short sleeps and idle the main looper between polls to let posted work run.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.R;
import com.branora.brisdroid.activities.JourneyPlannerActivity;
import com.branora.brisdroid.activities.RoutePickerActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {
	private JourneyPlannerActivity planner;
	private LocationManager lm;

	@Before
	public void setUp() {
		StandInServer.ensureStarted();
		// These fields are static and outlive an activity, so they are reset before each test so
		// that no earlier test's choice leaks in.
		MainApplication.TTS = null;
		JourneyPlannerActivity.locationFrom = -1;
		JourneyPlannerActivity.locationTo = -1;
		planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		idle();
		// Taken from the planner's context so that shadowOf(lm) changes the manager the planner's
		// location search uses.
		lm = (LocationManager) planner.getSystemService(android.content.Context.LOCATION_SERVICE);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String field(int id) {
		return ((EditText) planner.findViewById(id)).getText().toString();
	}

	/** From (or To) button, then an item of its list. */
	private void choose(int button, int item) {
		planner.findViewById(button).performClick();
		idle();
		// Item 1 of the list is "My current location" and item 2 is Contacts, as the helpers below
		// rely on.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle();
	}

	/** "My current location", a fix from the provider (none when lat is NaN), then the task's end. */
	private String nearestStop(int button, String provider, double lat, double lng) throws Exception {
		// Clears earlier toasts so one left from a previous attempt is not taken as this attempt's
		// result.
		ShadowToast.reset();
		choose(button, 1);
		if (!Double.isNaN(lat)) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			// This accuracy shows up in the toast as "+/- 20.0m".
			fix.setAccuracy(20);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
		} else {
			// Moves the clock past MyLocation's 20 s limit so its timeout runs and reports
			// whatever last known location there is.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		}
		// Waits up to 200 × 50 ms = 10 s of real time for the toast.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void nearestStopBecomesStartAndIsSearchedFrom() throws Exception {
		assertEquals("Closest stop is 111m away (margin of error +/- 20.0m)",
				nearestStop(R.id.fromLabelGroup, LocationManager.GPS_PROVIDER, -27.4675, 153.0245));
		assertEquals("My Location", field(R.id.FromStreet));
		assertEquals("My Location", field(R.id.FromSuburb));
		assertEquals(Color.parseColor("#1565C0"), ((EditText) planner.findViewById(R.id.FromSuburb)).getCurrentTextColor());

		// To St Lucia, 7:00 AM on a weekday
		((EditText) planner.findViewById(R.id.ToSuburb)).setText("St Lucia");
		planner.findViewById(R.id.timeLabel).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Spinner dates = (Spinner) planner.findViewById(R.id.dateSpinner);
		// Moves the selection past leading weekend entries. If items 0 and 1 are Saturday and
		// Sunday, it selects 1, then 2, and stops at the weekday in item 2.
		for (int i = 0; dates.getAdapter().getItem(i).toString().matches(".*(Saturday|Sunday).*"); i++) {
			dates.setSelection(i + 1);
		}
		shadowOf(planner).clickMenuItem(R.id.find);
		ShadowActivity.IntentForResult next = null;
		// Polls for the result-expecting start the search ends with, with the same 10 s limit as
		// nearestStop.
		for (int i = 0; i < 200 && (next = shadowOf(planner).getNextStartedActivityForResult()) == null; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(RoutePickerActivity.class.getName(), next.intent.getComponent().getClassName());
		// leg_0 of route_1 is the first leg of the first option offered.
		JSONObject leg = new JSONObject(next.intent.getStringExtra("jsonString")).getJSONObject("options")
				.getJSONObject("route_1").getJSONObject("leg_0");
		assertEquals("King George Square Bus Station", leg.getString("departStopFull"));
		assertEquals("412", leg.getString("shortRouteName"));
	}

	@Test
	public void nearestStopOtherEnds() throws Exception {
		// No fix and none known: MyLocation gives up after 20 s
		assertEquals("Your current location could not be found.", nearestStop(R.id.fromLabelGroup, null, Double.NaN, 0));

		// One stop in reach: the "Object moved" page leads to it, here for the end
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Only the network provider is enabled here, so the fix must come from it.
		assertEquals("Closest stop is 94m away (margin of error +/- 20.0m)",
				nearestStop(R.id.toLabelGroup, LocationManager.NETWORK_PROVIDER, -27.4985, 153.0170));
		assertEquals("My Location", field(R.id.ToSuburb));
		// The page it leads to can't be had
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only requests whose path contains "/stop/" go through an HTTP proxy on the local
				// host, which the test expects to fail. The first request still succeeds, and the
				// page it leads to cannot be fetched.
				return uri.getPath().contains("/stop/") ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)))
						: direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			assertEquals("There was an error communicating with TransLink.",
					nearestStop(R.id.toLabelGroup, LocationManager.NETWORK_PROVIDER, -27.4985, 153.0170));
		} finally {
			// Restores the default selector even if the assertion fails, so later tests connect
			// directly.
			ProxySelector.setDefault(direct);
		}

		String none = "No stop could be found within 1km of your current location.";
		// Two points expected to have no stop within 1 km both give the same message.
		assertEquals(none, nearestStop(R.id.fromLabelGroup, LocationManager.NETWORK_PROVIDER, -27.5500, 153.0800));
		assertEquals(none, nearestStop(R.id.fromLabelGroup, LocationManager.NETWORK_PROVIDER, -33.86, 151.21));

		// With both providers off, the planner reports the problem itself; no fix is simulated.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("Cannot get location without GPS or location services.",
				nearestStop(R.id.fromLabelGroup, null, Double.NaN, 0));
	}

	/** The contacts app's postal addresses, row by id: street, city (null when not given). */
	public static class PostalAddresses extends ContentProvider {
		/**
		 * Rows are indexed by the id at the end of the picked URI. A null part means the contact
		 * has no street or no city.
		 */
		static final String[][] ROWS = { { "12 Queen St", "Brisbane City" }, { "40 Adelaide St, City", null },
				{ null, "St Lucia" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// parseId reads the trailing id, so a pick of id 1 answers with ROWS[1].
			String[] row = ROWS[(int) android.content.ContentUris.parseId(uri)];
			MatrixCursor c = new MatrixCursor(new String[] { StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.STREET, StructuredPostal.CITY });
			// String concatenation turns a null part into the text "null" in the formatted
			// address.
			c.addRow(new Object[] { row[0] + ", " + row[1], row[0], row[1] });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** From (or To), Contacts, and the contact picked in the contacts app. */
	private void pickContact(int button, long id) {
		choose(button, 2);
		ShadowActivity.IntentForResult pick = shadowOf(planner).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(StructuredPostal.CONTENT_URI, pick.intent.getData());
		// Delivers the picked contact's data URI as the contacts app would, answering the
		// ACTION_PICK request checked above.
		shadowOf(planner).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)));
		idle();
	}

	@Test
	public void contactAddressFillsStreetAndSuburb() {
		// Registers the provider under the contacts authority so the planner's query for the
		// picked URI reaches it.
		Robolectric.setupContentProvider(PostalAddresses.class, ContactsContract.AUTHORITY);
		pickContact(R.id.fromLabelGroup, 0);
		assertEquals("12 Queen St / Brisbane City", field(R.id.FromStreet) + " / " + field(R.id.FromSuburb));
		pickContact(R.id.toLabelGroup, 1);
		assertEquals("40 Adelaide St / City", field(R.id.ToStreet) + " / " + field(R.id.ToSuburb));
		pickContact(R.id.fromLabelGroup, 2);
		assertEquals(" / St Lucia", field(R.id.FromStreet) + " / " + field(R.id.FromSuburb));
	}
}
