/*
 * Drives the journey planner screen under Robolectric and checks both what the form shows and what
 * its Find search sends. Each test fills fields through type, sets a time through the time picker
 * dialog, or changes spinners and preferences, then calls find. find clicks the Find menu item,
 * polls the main looper while the planner's dialog is up, and rebuilds the sent query from the
 * "Query: " log lines. StandInServer.ensureStarted runs before each test, ahead of any search.
 * Values chosen on the advanced screen are read back in a later planner search.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.branora.brisdroid.activities.FavouriteLocationsActivity;
import com.branora.brisdroid.activities.JourneyPlannerActivity;
import com.branora.brisdroid.activities.JourneyPlannerAdvancedActivity;
import com.branora.brisdroid.adapters.DatabaseAdapter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The planner form and what its search sends. */
@RunWith(RobolectricTestRunner.class)
public class PlannerFormTest {

	@Before
	public void setUp() {
		StandInServer.ensureStarted();
	}

	/**
	 * Runs every task queued on the main looper, so posted UI work such as dialog button clicks
	 * and spinner callbacks takes effect before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(JourneyPlannerActivity planner, int id, String text) {
		((EditText) planner.findViewById(id)).setText(text);
	}

	private static String text(JourneyPlannerActivity planner, int id) {
		return ((TextView) planner.findViewById(id)).getText().toString();
	}

	/** Menu Find; returns the query the app sent (its "Query: ..." log) once the search is over. */
	private static Map<String, String> find(JourneyPlannerActivity planner) throws Exception {
		// Old logs are cleared first so only this search's "Query: " line is parsed; a line left
		// by an earlier find would otherwise add or overwrite keys.
		ShadowLog.clear();
		shadowOf(planner).clickMenuItem(R.id.find);
		// Polls up to 200 times at 50 ms (about 10 s) while the planner's dialog is showing. A
		// null or already dismissed dialog ends the wait at once, and a timeout is not reported:
		// the query is read as it stands.
		for (int i = 0; i < 200 && planner.dialog != null && planner.dialog.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		Map<String, String> query = new HashMap<String, String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BrisDroid-API")) {
			if (item.msg.startsWith("Query: ")) {
				// substring(7) drops the "Query: " prefix, and each pair is split on its first =
				// only, so a value holding = stays whole. The value is then URL-decoded as UTF-8,
				// e.g. "ToSuburb=Toowong+Station" gives "Toowong Station".
				for (String pair : item.msg.substring(7).split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
			}
		}
		// If no log line matched, the map is empty and later get calls return null.
		return query;
	}

	/**
	 * Clicking the time label opens the picker. The newest dialog is taken to be that picker, so
	 * any other dialog shown after it would make the cast throw.
	 */
	private static TimePickerDialog openPicker(JourneyPlannerActivity planner) {
		planner.findViewById(R.id.timeLabel).performClick();
		idle();
		return (TimePickerDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The hour is in 24-hour form. Pressing the positive button lets the planner handle the chosen
	 * time, and idle lets the label update.
	 */
	private static void pickTime(JourneyPlannerActivity planner, int hour, int minute) {
		TimePickerDialog picker = openPicker(planner);
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void timeModeAndDateAreShownAndSent() throws Exception {
		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		type(planner, R.id.FromSuburb, "Toowong");
		type(planner, R.id.ToSuburb, "St Lucia");
		// 17:58 shows as 06:00pm because the minute rounds up to the next multiple of five (58 to
		// 60), which carries into the hour.
		pickTime(planner, 17, 58);
		assertEquals("06:00pm", text(planner, R.id.timeLabel));

		Spinner dates = (Spinner) planner.findViewById(R.id.dateSpinner);
		assertEquals(25, dates.getCount());
		assertTrue(dates.getItemAtPosition(0).toString().startsWith("Today ("));
		assertTrue(dates.getItemAtPosition(1).toString().startsWith("Tomorrow ("));
		// Position 3 is three days after today, so SearchDate must equal today plus 3 in ISO
		// yyyy-MM-dd form, which is what LocalDate.toString gives.
		dates.setSelection(3);

		Map<String, String> query = find(planner);
		// The 18:00 pick goes out as a 12-hour hour plus a separate meridiem ("6", "0", "PM"), and
		// the untouched mode spinner sends LeaveAfter.
		assertEquals("6", query.get("SearchHour"));
		assertEquals("0", query.get("SearchMinute"));
		assertEquals("PM", query.get("TimeMeridiem"));
		assertEquals("LeaveAfter", query.get("TimeSearchMode"));
		assertEquals(LocalDate.now().plusDays(3).toString(), query.get("SearchDate"));

		Spinner mode = (Spinner) planner.findViewById(R.id.TimeSearchMode);
		// Mode position 3 hides the time label and sends LastServices; position 1 brings the label
		// back.
		mode.setSelection(3);
		idle();
		assertEquals(View.GONE, planner.findViewById(R.id.timeLabel).getVisibility());
		assertEquals("LastServices", find(planner).get("TimeSearchMode"));
		mode.setSelection(1);
		idle();
		assertEquals(View.VISIBLE, planner.findViewById(R.id.timeLabel).getVisibility());
	}

	@Test
	public void roundingUpCrossesNoonAndMidnightAndThePickerReopensOnTheShownTime() {
		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		// Each pair is a 24-hour pick, and shown holds the label expected at the same index. 11:58
		// becomes 12:00pm, 12:58 becomes 01:00pm, 23:58 wraps past midnight to 12:00am, 0:00 stays
		// 12:00am, and 12:03 becomes 12:05pm. All picks run one after another on the same planner.
		int[][] picks = { { 11, 58 }, { 12, 58 }, { 23, 58 }, { 0, 0 }, { 12, 3 } };
		String[] shown = { "12:00pm", "01:00pm", "12:00am", "12:00am", "12:05pm" };
		for (int i = 0; i < picks.length; i++) {
			pickTime(planner, picks[i][0], picks[i][1]);
			assertEquals(shown[i], text(planner, R.id.timeLabel));
		}
		// The picker opens on the label's time in 24-hour form: 12:05pm is 12:05, 12:00am is 0:00
		ShadowTimePickerDialog reopened = shadowOf(openPicker(planner));
		assertEquals(12, reopened.getHourOfDay());
		assertEquals(5, reopened.getMinute());
		// Checks the midnight side of the 12-hour to 24-hour conversion: a 12:00am label must
		// reopen the picker at hour 0, not 12.
		pickTime(planner, 0, 0);
		assertEquals(0, shadowOf(openPicker(planner)).getHourOfDay());
	}

	@Test
	public void reverseSwapsFieldsAndFoundLocations() throws Exception {
		// A first planner is filled in and saved to a Bundle, so a second planner can be restored
		// from it with an extra key that typing cannot set.
		ActivityController<JourneyPlannerActivity> first = Robolectric.buildActivity(JourneyPlannerActivity.class).setup();
		type(first.get(), R.id.FromStreet, "My Location");
		type(first.get(), R.id.FromSuburb, "My Location");
		type(first.get(), R.id.ToStreet, "Sir Fred Schonell Dr");
		type(first.get(), R.id.ToSuburb, "St Lucia");
		Bundle state = new Bundle();
		first.saveInstanceState(state);
		// As the nearest-stop path leaves it: the start side is a found stop
		state.putString("internalStartLocation", "Toowong Station");

		// setup(state) restores the typed fields, plus internalStartLocation, into a new planner.
		JourneyPlannerActivity planner = Robolectric.buildActivity(JourneyPlannerActivity.class).setup(state).get();
		// Reverse swaps the street and suburb text between the two sides, so the "My Location"
		// text moves to the To side.
		shadowOf(planner).clickMenuItem(R.id.reverse);
		assertEquals("Sir Fred Schonell Dr", text(planner, R.id.FromStreet));
		assertEquals("St Lucia", text(planner, R.id.FromSuburb));
		assertEquals("My Location", text(planner, R.id.ToStreet));
		assertEquals("My Location", text(planner, R.id.ToSuburb));

		// The found stop moves with the swap. The To side sends an empty street and "Toowong
		// Station" as the suburb, not the "My Location" text shown in the fields.
		Map<String, String> query = find(planner);
		assertEquals("Sir Fred Schonell Dr", query.get("FromStreet"));
		assertEquals("St Lucia", query.get("FromSuburb"));
		assertEquals("", query.get("ToStreet"));
		assertEquals("Toowong Station", query.get("ToSuburb"));
	}

	/**
	 * Item 0 of the dialog opened by the label group leads on to the saved locations. Any list
	 * that follows is left for the caller to pick from.
	 */
	private static void chooseFromSavedLocations(JourneyPlannerActivity planner, int button) {
		planner.findViewById(button).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
	}

	@Test
	public void savedLocationsFillStartAndEnd() {
		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		chooseFromSavedLocations(planner, R.id.fromLabelGroup);
		// With an empty database, that path shows a toast and starts FavouriteLocationsActivity
		// instead of a list.
		assertEquals("You don't have any saved locations.", ShadowToast.getTextOfLatestToast());
		assertEquals(FavouriteLocationsActivity.class.getName(),
				shadowOf(planner).getNextStartedActivity().getComponent().getClassName());

		// Rows are written through a separate DatabaseAdapter and closed before the planner reads
		// them on the next choice.
		DatabaseAdapter database = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
		database.addLocation(null, "Sherwood Rd", "Toowong");
		database.addLocation(null, "Sir Fred Schonell Dr", "St Lucia");
		database.close();

		chooseFromSavedLocations(planner, R.id.fromLabelGroup);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, list.getListView().getCount());
		shadowOf(list).clickOnItem(1); // sorted by suburb: St Lucia, Toowong
		idle();
		assertEquals("Sherwood Rd", text(planner, R.id.FromStreet));
		assertEquals("Toowong", text(planner, R.id.FromSuburb));

		// The To side takes the same path. Item 0 of the list sorted by suburb is the St Lucia
		// row.
		chooseFromSavedLocations(planner, R.id.toLabelGroup);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("Sir Fred Schonell Dr", text(planner, R.id.ToStreet));
		assertEquals("St Lucia", text(planner, R.id.ToSuburb));
	}

	/**
	 * Joins four advanced values in a fixed order so that one assertEquals checks them all; a
	 * missing key appears as "null".
	 */
	private static String advancedOptions(Map<String, String> query) {
		return query.get("MaximumWalkingDistance") + " " + query.get("WalkingSpeed") + " "
				+ query.get("Priority") + " " + query.get("IncludeNonTranslinkServices");
	}

	/**
	 * The cast is unchecked. A key that names another preference type throws ClassCastException.
	 */
	private static ListPreference list(JourneyPlannerAdvancedActivity advanced, String key) {
		return (ListPreference) advanced.findPreference(key);
	}

	@Test
	public void advancedOptionsShowTheirValuesResetAndGoOutWithTheSearch() throws Exception {
		ActivityController<JourneyPlannerAdvancedActivity> controller =
				Robolectric.buildActivity(JourneyPlannerAdvancedActivity.class).setup();
		JourneyPlannerAdvancedActivity advanced = controller.get();
		// The first visit shows an information dialog; the second visit below asserts that no
		// dialog appears.
		assertEquals("Journey Planner Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Current value: 1 km", list(advanced, "planner_walkingDistance").getSummary());
		// Values are set in their stored form. "2000" shows in the summary as "2 km" and
		// "LeastWalking" as "Least walking".
		list(advanced, "planner_walkingDistance").setValue("2000");
		list(advanced, "planner_walkingSpeed").setValue("Slow");
		list(advanced, "planner_priority").setValue("LeastWalking");
		((CheckBoxPreference) advanced.findPreference("planner_nonTranslink")).setChecked(false);
		assertEquals("Current value: 2 km", list(advanced, "planner_walkingDistance").getSummary());
		assertEquals("Current value: Least walking", list(advanced, "planner_priority").getSummary());
		// The advanced screen is torn down before the planner opens, so the planner gets the
		// values only from what was stored.
		controller.pause().stop().destroy();

		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		type(planner, R.id.FromSuburb, "Toowong");
		type(planner, R.id.ToSuburb, "St Lucia");
		assertEquals("2000 Slow LeastWalking false", advancedOptions(find(planner)));

		// Second visit: no notice; Reset restores the defaults and reopens the screen
		ShadowDialog.reset();
		advanced = Robolectric.setupActivity(JourneyPlannerAdvancedActivity.class);
		assertNull(ShadowDialog.getLatestDialog());
		// Reset finishes the screen and starts it anew. Robolectric only records the started
		// intent, so the test sets up the new instance itself.
		shadowOf(advanced).clickMenuItem(R.id.reset);
		assertTrue(advanced.isFinishing());
		assertEquals(JourneyPlannerAdvancedActivity.class.getName(),
				shadowOf(advanced).getNextStartedActivity().getComponent().getClassName());
		advanced = Robolectric.setupActivity(JourneyPlannerAdvancedActivity.class);
		assertEquals("Current value: 1 km", list(advanced, "planner_walkingDistance").getSummary());
		// The same planner, opened before the reset, now sends the defaults 1000, Normal,
		// Timeliness and true. This shows the options are read when Find is pressed, not when the
		// planner starts.
		assertEquals("1000 Normal Timeliness true", advancedOptions(find(planner)));
	}
}
