/*
 * Checks the saved-locations screen and moving between screens under Robolectric. It covers adding
 * through a dialog whose OK button is enabled only when the entries allow it, and deleting checked
 * rows through the action mode with its "N selected" title. It also covers the drop-down
 * navigation, the links list and Up. Results are read back from the database through
 * DatabaseAdapter, from views found by exact text in the window's decor view, and from the intents
 * the shadows record.
 */
package com.branora.brisdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.branora.brisdroid.activities.FavouriteLocationsActivity;
import com.branora.brisdroid.activities.JourneyPlannerActivity;
import com.branora.brisdroid.activities.JourneyPlannerAdvancedActivity;
import com.branora.brisdroid.activities.LinksActivity;
import com.branora.brisdroid.adapters.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The saved locations screen and moving between screens. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteLocationsTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views under root whose text is exactly text. */
	private static List<View> withText(View root, String text) {
		List<View> found = new ArrayList<View>();
		// Walks the whole view tree depth first, so the action mode's title and buttons are found
		// wherever the bar places them.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
			}
		}
		return found;
	}

	private static void add(FavouriteLocationsActivity screen, String street, String suburb) {
		shadowOf(screen).clickMenuItem(R.id.add);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// OK starts disabled. After the street is set it is enabled only if the street is not
		// blank, and after a suburb is set it is enabled either way. For "  ", the button stays
		// off until "st lucia" is entered.
		assertFalse(ok.isEnabled());
		((EditText) dialog.findViewById(R.id.editStreet)).setText(street);
		assertEquals(!street.trim().isEmpty(), ok.isEnabled());
		((EditText) dialog.findViewById(R.id.editSuburb)).setText(suburb);
		assertTrue(ok.isEnabled());
		ok.performClick();
		idle();
	}

	private static void tap(ListView list, int... positions) {
		for (int position : positions) {
			// In the screen's multiple choice mode, each tap toggles the row's check, so tapping a
			// row twice unchecks it.
			shadowOf(list).performItemClick(position);
			idle();
		}
	}

	private static List<String> saved(FavouriteLocationsActivity screen) {
		// Opens its own adapter for each read and closes both the cursor and the database
		// afterwards.
		DatabaseAdapter database = new DatabaseAdapter(screen).open();
		Cursor rows = database.fetchAllLocations();
		List<String> found = new ArrayList<String>();
		while (rows.moveToNext()) {
			found.add(rows.getString(rows.getColumnIndex("street")) + ", " + rows.getString(rows.getColumnIndex("suburb")));
		}
		rows.close();
		database.close();
		return found;
	}

	@Test
	public void addThenDeleteTheCheckedRows() {
		FavouriteLocationsActivity screen = Robolectric.setupActivity(FavouriteLocationsActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertEquals(0, list.getCount());
		add(screen, "ann st", "city");
		add(screen, "  ", "st lucia");
		add(screen, "vernon tce", "teneriffe");
		add(screen, "sherwood rd", "toowong");
		assertEquals(4, list.getCount());
		// The expected rows show the words stored with capitals and a blank street stored as null.
		assertEquals("[Ann St, City, null, St Lucia, Vernon Tce, Teneriffe, Sherwood Rd, Toowong]", saved(screen).toString());

		View decor = screen.getWindow().getDecorView();
		// Checks rows 0, 1 and 3. Tapping row 1 again leaves rows 0 and 3, so Delete removes "Ann
		// St" and "Sherwood Rd" and keeps rows 1 and 2.
		tap(list, 0, 1, 3);
		assertEquals(1, withText(decor, "3 selected").size());
		tap(list, 1);
		assertEquals(1, withText(decor, "2 selected").size());
		withText(decor, "Delete").get(0).performClick();
		idle();
		assertEquals("2 favourite locations deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("[null, St Lucia, Vernon Tce, Teneriffe]", saved(screen).toString());
		assertEquals(2, list.getCount());
		// No checks remain once the action mode has ended after the delete.
		assertEquals(0, list.getCheckedItemCount());
	}

	@Test
	public void uncheckingTheLastRowEndsTheActionModeAndOneDeleteIsSingular() {
		FavouriteLocationsActivity screen = Robolectric.setupActivity(FavouriteLocationsActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list);
		add(screen, "ann st", "city");
		add(screen, "sherwood rd", "toowong");
		View decor = screen.getWindow().getDecorView();
		tap(list, 1);
		View title = withText(decor, "1 selected").get(0);
		assertTrue(title.isShown());
		// Unchecking the only checked row ends the action mode, so its title is no longer shown.
		tap(list, 1);
		assertFalse(title.isShown());
		assertEquals(0, list.getCheckedItemCount());
		tap(list, 0);
		assertTrue(withText(decor, "1 selected").get(0).isShown());
		withText(decor, "Delete").get(0).performClick();
		idle();
		// With one row deleted, the toast uses the singular form.
		assertEquals("1 favourite location deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("[Sherwood Rd, Toowong]", saved(screen).toString());
	}

	private static String next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Gives the class name for explicit intents and the data string for address views, or null
		// when nothing was started.
		return intent == null ? null : intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName();
	}

	/** Picks an entry of the action bar's navigation list; returns the screen it started. */
	private static String navigate(Activity from, ActionBar bar, int position) {
		bar.setSelectedNavigationItem(position);
		idle();
		String started = next(from);
		// Robolectric's spinner reports a selection twice (at once and again on layout)
		shadowOf(from).clearNextStartedActivities();
		return started;
	}

	@Test
	public void navigationListLinksAndUp() {
		JourneyPlannerActivity planner = Robolectric.setupActivity(JourneyPlannerActivity.class);
		// Setting up a screen with its own entry preselected starts no other screen.
		assertNull(next(planner));
		// Position 2 is Links, 1 is Favourite Locations and 0 is the planner, as these assertions
		// show.
		assertEquals(LinksActivity.class.getName(), navigate(planner, planner.getSupportActionBar(), 2));
		assertEquals(FavouriteLocationsActivity.class.getName(), navigate(planner, planner.getSupportActionBar(), 1));

		FavouriteLocationsActivity favourites = Robolectric.setupActivity(FavouriteLocationsActivity.class);
		assertNull(next(favourites));
		assertEquals(LinksActivity.class.getName(), navigate(favourites, favourites.getSupportActionBar(), 2));
		assertEquals(JourneyPlannerActivity.class.getName(), navigate(favourites, favourites.getSupportActionBar(), 0));

		LinksActivity links = Robolectric.setupActivity(LinksActivity.class);
		assertNull(next(links));
		ListView list = links.getListView();
		assertEquals(2, list.getCount());
		tap(list, 0);
		assertEquals(MainApplication.APPURL, next(links));
		tap(list, 1);
		// peek leaves the intent in place, so next() below still reads the same intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(links).peekNextStartedActivity().getAction());
		assertEquals(MainApplication.LATEST_APK, next(links));
		assertEquals(FavouriteLocationsActivity.class.getName(), navigate(links, links.getSupportActionBar(), 1));

		for (Activity screen : new Activity[] { links, favourites,
				Robolectric.setupActivity(JourneyPlannerAdvancedActivity.class) }) {
			shadowOf(screen).clickMenuItem(android.R.id.home);
			Intent up = shadowOf(screen).getNextStartedActivity();
			assertEquals(JourneyPlannerActivity.class.getName(), up.getComponent().getClassName());
			// Each screen's Up must set CLEAR_TOP so it returns to an existing planner.
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}
}
