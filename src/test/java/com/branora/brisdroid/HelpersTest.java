/*
 * Exercises the app's static helpers and small model classes directly under Robolectric, without
 * going through any screen: parsing of journey answers, stop-name formatting and log writing,
 * SavedLocation ordering and parcelling, the saved-location adapter's rows, Stop construction from
 * journey JSON, and the network check and URI building. Two tests share the ROUTE fixture, a
 * success answer whose second leg starts at a stop with empty coordinates, so the missing-location
 * paths are checked beside the normal ones. Each test builds its own objects; the only shared
 * state is the application context and what the shadowed system services hold.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.branora.brisdroid.adapters.SavedLocationListAdapter;
import com.branora.brisdroid.classes.SavedLocation;
import com.branora.brisdroid.classes.Stop;
import com.branora.brisdroid.utils.Utilities;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The public helpers on real input (answers shaped as the stand-in's). */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	// A two-leg route as the journey API answers it, each leg cut to two of its stops
	private static final String ROUTE = "{'result':'success','routeCount':1,'options':{'route_1':{'legCount':2,"
			+ "'leg_0':{'shortRouteName':'199','method':'bus','stopCount':2,'stops':{"
			+ "'stop_0':{'stop':'Vernon Tce Stop 2','shortStop':'Vernon Tce','time':'9.00am','lat':'-27.4556','long':'153.0468'},"
			+ "'stop_1':{'stop':'Melbourne St Stop 6 Opp Grey St','shortStop':'Melbourne St','time':'9.23am',"
			+ "'lat':'-27.4738','long':'153.0176','accessibility':{'accessibilityLevel':22}}}},"
			+ "'leg_1':{'shortRouteName':'412','method':'bus','stopCount':2,'stops':{"
			+ "'stop_0':{'stop':'Coronation Dr Stop 8 near Cribb St','shortStop':'Coronation Dr','time':'9.36am','lat':'','long':''},"
			+ "'stop_1':{'stop':'UQ Lakes Bus Station','shortStop':'UQ Lakes','time':'9.49am','lat':'-27.4977','long':'153.0167',"
			+ "'accessibility':{'accessibilityLevel':10}}}}}}}";

	/**
	 * Robolectric's application context, used to inflate the adapter's rows and to reach the
	 * connectivity service.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void jsonReadsTheApisAnswers() throws Exception {
		// org.json's lenient parser accepts single-quoted strings, which lets the fixtures avoid
		// escaped double quotes.
		JSONObject route = new JSONObject(ROUTE);
		assertTrue(JSON.success(route));
		assertEquals(1, JSON.numberOfRoutes(route));
		// The final destination is the last stop of the last leg, route_1 → leg_1 → stop_1 here,
		// and getFinalLocation turns its lat and long strings into a Location.
		JSONObject last = JSON.getFinalDestination(route);
		assertEquals("UQ Lakes Bus Station", last.getString("stop"));
		Location there = JSON.getFinalLocation(last);
		assertEquals(-27.4977, there.getLatitude(), 1e-9);
		assertEquals(153.0167, there.getLongitude(), 1e-9);
		// getBestLocation gives "lat, long" when the stop has coordinates and falls back to the
		// full stop name when both are empty, as the Coronation Dr stop shows.
		assertEquals("-27.4977, 153.0167", JSON.getBestLocation(last));
		assertEquals("Coronation Dr Stop 8 near Cribb St", JSON.getBestLocation(route.getJSONObject("options")
				.getJSONObject("route_1").getJSONObject("leg_1").getJSONObject("stops").getJSONObject("stop_0")));

		JSONObject error = new JSONObject("{'result':'error','error':'NO-RESULTS'}");
		assertFalse(JSON.success(error));
		assertEquals("NO-RESULTS", JSON.getError(error));
		// getError on an answer without an "error" key gives null rather than throwing, and
		// getStatus on an empty object does the same.
		assertNull(JSON.getError(route));
		assertNull(JSON.getStatus(new JSONObject()));

		JSONObject ambiguous = new JSONObject("{'result':'ambiguous','fromOptions':['Central Station, City',"
				+ "'Roma Street Station, City'],'toOptions':[]}");
		assertEquals("ambiguous", JSON.getStatus(ambiguous));
		// The second argument chooses the list: "F" reads fromOptions, "T" reads toOptions; an
		// empty array gives an empty list, not null.
		assertEquals(Arrays.asList("Central Station, City", "Roma Street Station, City"), JSON.getLocations(ambiguous, "F"));
		assertEquals(Collections.emptyList(), JSON.getLocations(ambiguous, "T"));
	}

	@Test
	public void utilitiesFormatStopNamesAndWriteTheLog() throws Exception {
		// "St" becomes "Street"; with false the name is cut after the stop number, so "Opp Grey
		// St" is dropped, and with true the rest is kept and expanded as well.
		assertEquals("Melbourne Street Stop 6", Utilities.formatStopName("Melbourne St Stop 6 Opp Grey St", false));
		assertEquals("Melbourne Street Stop 6 Opp Grey Street", Utilities.formatStopName("Melbourne St Stop 6 Opp Grey St", true));
		// Bracketed text is dropped, a leading "Opposite" is kept, and "Stn" becomes "Station".
		assertEquals("Main Street", Utilities.formatStopName("Main St (Opposite 12)", false));
		assertEquals("Opposite Main Street", Utilities.formatStopName("Opposite Main St", false));
		assertEquals("Roma Street Station", Utilities.formatStopName("Roma St Stn", false));

		Utilities.writeFile("route log");
		// The log goes into a "brisdroid" folder under external storage, and the test expects this
		// write to be the only file there.
		File[] logs = new File(Environment.getExternalStorageDirectory(), "brisdroid").listFiles();
		assertEquals(1, logs.length);
		// The name is digits followed by .log, and the file holds exactly the text passed in, with
		// no newline added.
		assertTrue(logs[0].getName().matches("\\d+\\.log"));
		assertEquals("route log", new String(Files.readAllBytes(logs[0].toPath()), "UTF-8"));
	}

	@Test
	public void savedLocationsSortNullsLastAndSurviveAParcel() {
		// Aliased entries sort first by alias ignoring case, so "home" comes before "Work". A
		// blank alias counts as none. The rest sort by suburb, then street, ignoring case, with
		// nulls last: Albion, then CITY/ann st, then City with no street, then no suburb.
		SavedLocation home = new SavedLocation("home", "Ann St", "City");
		SavedLocation work = new SavedLocation("Work", null, "Milton");
		SavedLocation albion = new SavedLocation(null, "Main St", "Albion");
		SavedLocation cityAnn = new SavedLocation("  ", "ann st", "CITY");
		SavedLocation cityNoStreet = new SavedLocation(null, null, "City");
		SavedLocation noSuburb = new SavedLocation(null, "Zed St", null);
		List<SavedLocation> list = new ArrayList<SavedLocation>(Arrays.asList(noSuburb, cityNoStreet, work, cityAnn, albion, home));
		Collections.sort(list);
		assertEquals(Arrays.asList(home, work, albion, cityAnn, cityNoStreet, noSuburb), list);
		// A blank alias equals a null one and case is ignored, so these two compare as equal.
		assertEquals(0, cityAnn.compareTo(new SavedLocation(null, "Ann St", "city")));

		// setDataPosition(0) rewinds the parcel before reading; without it CREATOR would read from
		// the end. The null street must come back as null.
		Parcel parcel = Parcel.obtain();
		work.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		SavedLocation back = SavedLocation.CREATOR.createFromParcel(parcel);
		assertEquals("Work", back.getAlias());
		assertNull(back.getStreet());
		assertEquals("Milton", back.getSuburb());
	}

	@Test
	public void savedLocationRowsShowTheirTwoLines() {
		// Six rows cover each mix of alias, street and suburb being present or missing.
		ArrayList<SavedLocation> items = new ArrayList<SavedLocation>(Arrays.asList(
				new SavedLocation("Home", "Ann St", "City"), new SavedLocation("Gym", "Ann St", null),
				new SavedLocation("Uni", null, "St Lucia"), new SavedLocation(null, "High St", "Toowong"),
				new SavedLocation(null, null, "Toowong"), new SavedLocation(null, "High St", null)));
		SavedLocationListAdapter adapter = new SavedLocationListAdapter(context, R.layout.favourite_locations_list_item, items);
		String[] expected = { "Home|Ann St, City", "Gym|[street] Ann St", "Uni|[suburb] St Lucia", "Toowong|High St",
				"Toowong|[no street]", "High St|[no suburb]" };
		// Each row after the first is given the previous row as convertView, so the recycling path
		// must overwrite both lines.
		View recycled = null;
		for (int i = 0; i < items.size(); i++) {
			View row = adapter.getView(i, recycled, new FrameLayout(context));
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.text1)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.text2)).getText());
			recycled = row;
		}
	}

	@Test
	public void stopsAndLegsFromJourneyJson() throws Exception {
		JSONObject route = new JSONObject(ROUTE).getJSONObject("options").getJSONObject("route_1");
		JSONObject stops = route.getJSONObject("leg_0").getJSONObject("stops");
		JSONObject leg1 = route.getJSONObject("leg_1").getJSONObject("stops");
		// A "last" stop uses the cut-short name, the red colour and marker, and a black
		// high-contrast marker. Its accessibilityLevel of 22 gives the plain "Disabled access
		// available" with no further information.
		Stop last = new Stop(1, 1, stops.getJSONObject("stop_1"), "last");
		assertEquals("Melbourne Street Stop 6", last.stopName);
		assertEquals("Melbourne Street", last.shortStopName);
		assertEquals(R.color.stop_red, last.colour);
		assertEquals(R.drawable.dot_red, last.marker);
		assertEquals(R.drawable.dot_black, last.contrastMarker);
		assertEquals("Get off at this stop", last.description);
		assertEquals("Disabled access available", last.accessSubText);
		assertFalse(last.accessMoreInfo);
		// The geopoint holds degrees times a million: -27.4738 becomes -27473800.
		assertEquals(-27473800, last.getGeopoint().getLatitudeE6());
		assertEquals(153017600, last.getGeopoint().getLongitudeE6());
		assertEquals(-27.4738, last.getLocation().getLatitude(), 1e-9);

		// Each other stop type paired with its description; the markers are green for first,
		// yellow for both transfers, and blue for second last and a null (normal) type.
		String[][] types = { { "first", "Get on at this stop" }, { "transferLast", "Get off at this stop (transfer)" },
				{ "transferFirst", "Get on at this stop (transfer)" }, { "secondLast", "Second last stop" }, { null, "Normal stop" } };
		int[] markers = { R.drawable.dot_green, R.drawable.dot_yellow, R.drawable.dot_yellow, R.drawable.dot_blue, R.drawable.dot_blue };
		for (int i = 0; i < types.length; i++) {
			Stop stop = new Stop(1, 0, stops.getJSONObject("stop_0"), types[i][0]);
			assertEquals(types[i][1], stop.description);
			assertEquals(markers[i], stop.marker);
		}
		assertEquals(R.color.stop_green, new Stop(1, 0, stops.getJSONObject("stop_0"), "first").colour);
		// In high contrast, a transfer stop gets the lined dot.
		assertEquals(R.drawable.dot_lined, new Stop(1, 0, stops.getJSONObject("stop_0"), "transferFirst").contrastMarker);

		// When accessibility carries platform details, accessMoreInfo is set, the subtext asks for
		// a tap, and the four platform fields are copied as given.
		Stop station = new Stop(2, 0, new JSONObject("{'stop':'Central Station','shortStop':'Central','time':'9.05am','lat':'-27.4661',"
				+ "'long':'153.0259','accessibility':{'accessibilityLevel':1,'inboundPlatform':'Platforms 3 and 4',"
				+ "'outboundPlatform':'Platforms 1 and 2','platformHeight':'Level boarding','betweenPlatforms':'Lifts'}}"), "first");
		assertTrue(station.accessMoreInfo);
		assertEquals("Tap for more information", station.accessSubText);
		assertEquals("Platforms 3 and 4|Platforms 1 and 2|Level boarding|Lifts", station.accessInbound + "|"
				+ station.accessOutbound + "|" + station.accessHeight + "|" + station.accessPlatforms);
		// Empty lat and long strings leave the geopoint and location null, rather than throwing or
		// giving a point at zero.
		Stop noLocation = new Stop(2, 0, leg1.getJSONObject("stop_0"), "transferFirst");
		assertNull(noLocation.getGeopoint());
		assertNull(noLocation.getLocation());
		// accessibilityLevel 10 reads as lifts on all platforms.
		assertEquals("All platforms have lifts", new Stop(2, 1, leg1.getJSONObject("stop_1"), "last").accessSubText);
	}

	@Test
	public void networkIsOnlineAndBuildsTheApiUri() throws Exception {
		// Robolectric reports a connected network by default, so isOnline starts true.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(Network.isOnline(context));
		// With both mobile and wifi disconnected the check fails; a wifi network that is only
		// connecting counts as online again.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
		assertFalse(Network.isOnline(context));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING));
		assertTrue(Network.isOnline(context));

		// The query is taken as already encoded: %27 and + stay raw. It is placed on the API host
		// with an explicit port 80 and path /api.php, and no fragment is added.
		URI uri = Network.construct_uri("FromStreet=O%27Connell+St&FromSuburb=City");
		assertEquals("FromStreet=O%27Connell+St&FromSuburb=City", uri.getRawQuery());
		assertEquals("http://api.routeplanner.example:80/api.php", uri.toString().split("\\?")[0]);
		assertNull(uri.getFragment());
	}

	/**
	 * CONNECTING keeps its detailed state; every other state maps to DISCONNECTED, which covers
	 * the two states used above. The info is always marked available.
	 */
	private static NetworkInfo networkInfo(int type, NetworkInfo.State state) {
		NetworkInfo.DetailedState detail = state == NetworkInfo.State.CONNECTING
				? NetworkInfo.DetailedState.CONNECTING : NetworkInfo.DetailedState.DISCONNECTED;
		return ShadowNetworkInfo.newInstance(detail, type, 0, true, state);
	}
}
