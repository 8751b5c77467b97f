/*
 * Drives JourneyPlannerActivity against StandInServer, the way a user fills in a search. Tests set
 * the four location fields, press the Find menu item, and wait for the planner's progress dialog
 * to close. They then check the activity it started: the route picker, the location picker, or
 * none when the answer is an error. The picker and route tests continue from there into the
 * screens that follow, handing results back to the planner. Statics that outlive an activity
 * (locationFrom, locationTo and the Network hosts) are reset before or restored after each use.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.branora.brisdroid.activities.JourneyPlannerActivity;
import com.branora.brisdroid.activities.LocationPickerActivity;
import com.branora.brisdroid.activities.MapViewerActivity;
import com.branora.brisdroid.activities.RoutePickerActivity;
import com.branora.brisdroid.fragments.RoutePickerFragment;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JourneySearchTest {

	/**
	 * A fresh planner is built for each test in setUp.
	 */
	private JourneyPlannerActivity planner;

	@Before
	public void setUp() {
		// Every search in these tests is answered by this server.
		StandInServer.ensureStarted();
		// These are static and written by the location picker, so they are cleared to -1 before
		// each test; otherwise a pick from an earlier test would carry over.
		JourneyPlannerActivity.locationFrom = -1;
		JourneyPlannerActivity.locationTo = -1;
		planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		// First services, so that the answer does not hang on the time of day
		((Spinner) planner.findViewById(R.id.TimeSearchMode)).setSelection(2);
	}

	/**
	 * Only sets the text; nothing is sent until find is called.
	 */
	private void fill(String fromStreet, String fromSuburb, String toStreet, String toSuburb) {
		((EditText) planner.findViewById(R.id.FromStreet)).setText(fromStreet);
		((EditText) planner.findViewById(R.id.FromSuburb)).setText(fromSuburb);
		((EditText) planner.findViewById(R.id.ToStreet)).setText(toStreet);
		((EditText) planner.findViewById(R.id.ToSuburb)).setText(toSuburb);
	}

	/** Menu Find, then waits for the search to end; returns the activity started for its answer. */
	private Intent find() throws InterruptedException {
		shadowOf(planner).clickMenuItem(R.id.find);
		return waitForSearch(planner);
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, while the progress dialog shows. Idling
	 * the main looper each round lets the work the search queued there run, including closing the
	 * dialog. Returns the next started activity, or null if none was started (as on an error
	 * answer) or the wait ran out.
	 */
	static Intent waitForSearch(JourneyPlannerActivity planner) throws InterruptedException {
		for (int i = 0; i < 200 && planner.dialog.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(planner).getNextStartedActivity();
	}

	@Test
	public void findSendsTheSearchAndOpensTheRoutePicker() throws Exception {
		fill("", "Ferny Grove", "", "St Lucia");
		Intent picker = find();
		// The planner hands the raw answer to the route picker as the "jsonString" extra.
		assertEquals(RoutePickerActivity.class.getName(), picker.getComponent().getClassName());
		JSONObject answer = new JSONObject(picker.getStringExtra("jsonString"));
		assertEquals("success", answer.getString("result"));
		assertEquals(2, answer.getJSONObject("options").getJSONObject("route_1").getInt("legCount"));
		assertFalse(planner.dialog.isShowing());
	}

	@Test
	public void aSearchGoesOnToTheNextHostWhenTheFirstIsDown() throws Exception {
		// The first host is replaced by one that cannot be reached, and HOST is pointed at it, so
		// the search only succeeds by moving on to the next entry of API_HOST. Both statics are
		// restored in finally for later tests.
		String first = Network.API_HOST[0];
		Network.API_HOST[0] = "down.routeplanner.example";
		Network.HOST = Network.API_HOST[0];
		try {
			fill("", "Ferny Grove", "", "St Lucia");
			assertEquals(RoutePickerActivity.class.getName(), find().getComponent().getClassName());
		} finally {
			Network.API_HOST[0] = first;
			Network.HOST = first;
		}
	}

	@Test
	public void checksStopASearchWithAToast() throws Exception {
		// Each row holds the four fields, then the expected toast; an empty street and suburb pair
		// counts as a missing location.
		String[][] cases = {
				{ "", "", "", "St Lucia", "You need to enter a starting location." },
				{ "", "Toowong", "", "", "You need to enter an ending location." },
				{ "", "Toowong", "", "Toowong", "The starting and ending locations must be different." } };
		for (String[] c : cases) {
			fill(c[0], c[1], c[2], c[3]);
			shadowOf(planner).clickMenuItem(R.id.find);
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// Valid locations, but all three transport methods cleared.
		fill("", "Toowong", "", "St Lucia");
		((CheckBox) planner.findViewById(R.id.UseBus)).setChecked(false);
		((CheckBox) planner.findViewById(R.id.UseTrain)).setChecked(false);
		((CheckBox) planner.findViewById(R.id.UseFerry)).setChecked(false);
		shadowOf(planner).clickMenuItem(R.id.find);
		assertEquals("You must select at least one transport method.", ShadowToast.getTextOfLatestToast());
		// The checks run before a search task is made, so none exists after a refused search.
		assertNull(planner.searchTask);
	}

	@Test
	public void errorAnswerShowsItsText() throws Exception {
		// The server does not recognise this suburb, so no activity starts and find returns null;
		// the reason appears in an alert instead.
		fill("", "Narnia", "", "St Lucia");
		assertNull(find());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Your starting location could not be recognised. Try a different location.",
				shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	@Test
	public void ambiguousPlacesArePickedFromThenToAndSearchedAgain() throws Exception {
		// Both suburbs are ambiguous, so the first answer opens the location picker for the
		// starting location.
		fill("", "City", "", "West End");
		Intent pickerIntent = find();
		LocationPickerActivity from = Robolectric.buildActivity(LocationPickerActivity.class, pickerIntent).setup().get();
		assertEquals("We have found more than one match for your starting location.",
				((TextView) from.findViewById(R.id.textHeader)).getText().toString());
		ListView list = (ListView) from.findViewById(R.id.list);
		// The position clicked, not its text, is what ends up in locationFrom, as checked below.
		assertEquals("Adelaide St Stop 20 near Albert St, City", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);

		// The picker comes again for the ending location, and its result goes to the planner
		Intent again = shadowOf(from).getNextStartedActivity();
		assertTrue(from.isFinishing());
		// With FLAG_ACTIVITY_FORWARD_RESULT, the second picker's result goes to the planner that
		// started the first.
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		LocationPickerActivity to = Robolectric.buildActivity(LocationPickerActivity.class, again).setup().get();
		list = (ListView) to.findViewById(R.id.list);
		assertEquals("Boundary St Stop 4 near Vulture St, West End", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(to).getResultCode());
		assertEquals(1, JourneyPlannerActivity.locationFrom);
		assertEquals(0, JourneyPlannerActivity.locationTo);

		// As the system does with the forwarded result: the picker's restart took over its intent's request code here
		Method onActivityResult = JourneyPlannerActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		onActivityResult.setAccessible(true);
		onActivityResult.invoke(planner, 10, Activity.RESULT_OK, null);
		Intent routes = waitForSearch(planner);
		JSONObject leg = new JSONObject(routes.getStringExtra("jsonString")).getJSONObject("options")
				.getJSONObject("route_1").getJSONObject("leg_0");
		// The second search used the picked options, shown without their suburb in the leg's full
		// stop names.
		assertEquals("Adelaide St Stop 20 near Albert St", leg.getString("departStopFull"));
		assertEquals("Boundary St Stop 4 near Vulture St", leg.getString("arriveStopFull"));
	}

	@Test
	public void aChosenRouteOpensTheMapWithIt() throws Exception {
		// A TextToSpeech shadowed by Robolectric lets the test read what the route page spoke.
		MainApplication.TTS = new TextToSpeech(planner, null);
		fill("", "Ferny Grove", "", "St Lucia");
		Intent pickerIntent = find();
		JSONObject answer = new JSONObject(pickerIntent.getStringExtra("jsonString"));
		RoutePickerActivity picker = Robolectric.buildActivity(RoutePickerActivity.class, pickerIntent).setup().get();
		// Idling lets the pager create and attach its fragments before they are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);
		assertEquals(answer.getInt("routeCount"), pager.getAdapter().getCount());

		// FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>", which
		// finds the first page.
		RoutePickerFragment first = (RoutePickerFragment) picker.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		JSONObject route = answer.getJSONObject("options").getJSONObject("route_1");
		assertEquals(route.getString("startTime") + " - " + route.getString("endTime"),
				((TextView) first.getView().findViewById(R.id.textTimes)).getText().toString());
		assertEquals("1. Take the Ferny Grove train at " + route.getJSONObject("leg_0").getString("departTime") + ":",
				((TextView) first.getView().findViewById(1)).getText().toString());
		assertEquals("From: Ferny Grove", ((TextView) first.getView().findViewById(2)).getText().toString());
		assertTrue(((TextView) first.getView().findViewById(10001)).getText().toString().startsWith("2. Take the 412 at"));
		// The page speaks vocalText when shown, ending with the first service and the number of
		// transfers.
		assertEquals(first.vocalText, shadowOf(MainApplication.TTS).getLastSpokenText());
		assertTrue(first.vocalText.endsWith(", starting with the Ferny Grove train and transferring once"));

		// Page 1 is the second route; Choose finishes the picker with RESULT_OK. receiveResult
		// then hands it to the planner, which toasts the one-based option number and opens the map
		// with route_2's JSON.
		pager.setCurrentItem(1);
		shadowOf(picker).clickMenuItem(R.id.choose);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		shadowOf(planner).receiveResult(pickerIntent, Activity.RESULT_OK, null);
		assertEquals("You selected option 2", ShadowToast.getTextOfLatestToast());
		Intent map = shadowOf(planner).getNextStartedActivity();
		assertEquals(MapViewerActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(answer.getJSONObject("options").getJSONObject("route_2").toString(), map.getStringExtra("json"));
	}

	@Test
	public void aRoutePageWithoutAReadableRouteShowsNone() {
		// The answer counts a route that it does not hold, so its page gets no route
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoutePickerActivity.class)
				.putExtra("jsonString", "{'result':'success','routeCount':1,'options':{}}");
		RoutePickerActivity picker = Robolectric.buildActivity(RoutePickerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RoutePickerFragment page = (RoutePickerFragment) picker.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		assertNull(page.vocalText);

		// A truncated JSON string must not crash the fragment either; its vocalText also stays
		// null.
		Bundle args = new Bundle();
		args.putString("jsonString", "{'startTime':");
		page = new RoutePickerFragment();
		page.setArguments(args);
		// Added without a container, the fragment still runs its view setup once the transaction
		// executes.
		picker.getSupportFragmentManager().beginTransaction().add(page, "malformed").commit();
		picker.getSupportFragmentManager().executePendingTransactions();
		assertNull(page.vocalText);
	}
}
