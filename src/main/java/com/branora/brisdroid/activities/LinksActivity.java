/*
 * Shows two rows and, when one is tapped, hands its address to whatever app handles an ACTION_VIEW
 * intent. The row titles come from TITLES and the addresses from LINKS at the same index. The
 * action bar's list navigation holds the app-wide screen menu, with this screen's entry kept
 * selected, and Up returns to the journey planner.
 */
package com.branora.brisdroid.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.branora.brisdroid.MainApplication;
import com.branora.brisdroid.utils.Log;
import com.branora.brisdroid.utils.Utilities;

/**
 * The app's links: its website and the latest APK, each opened in the browser.
 */
public class LinksActivity extends SherlockListActivity implements ActionBar.OnNavigationListener {
	private static final String LOGTAG = "BrisDroid-Links";

	/**
	 * TITLES and LINKS are parallel arrays: the row at position i opens LINKS[i], so both must
	 * keep the same length and order.
	 */
	private static final String[] TITLES = { "BrisDroid website", "Download the latest version" };
	private static final String[] LINKS = { MainApplication.APPURL, MainApplication.LATEST_APK };

	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ArrayAdapter<CharSequence> dropDown = ArrayAdapter.createFromResource(
				actionBar.getThemedContext(), R.array.menuArray, R.layout.sherlock_spinner_item);
		dropDown.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(dropDown, this);
		// Preselects this screen's own entry so the drop-down names the screen being shown.
		actionBar.setSelectedNavigationItem(MainApplication.MENU_LINKS);

		setListAdapter(new ArrayAdapter<String>(this, R.drawable.list_item, TITLES));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.i(LOGTAG, "Opening " + LINKS[position]);
		// ACTION_VIEW with a parsed URI lets the system pick the app, such as the browser, that
		// opens the address.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS[position])));
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Utilities.handleActionBarNavigation(this, itemPosition, this);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Selecting the entry again on resume makes the drop-down show this screen after the user
		// comes back from a screen started through it.
		actionBar.setSelectedNavigationItem(MainApplication.MENU_LINKS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, JourneyPlannerActivity.class);
			// With CLEAR_TOP, a planner already in the task is brought forward and the activities
			// above it are finished, instead of a new planner being stacked on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
