/*
 * Shows the journey planner's advanced options from an XML preference resource and keeps every
 * list option's summary showing its chosen entry. onCreate fills in all summaries once. While the
 * activity is resumed, a shared-preference listener refreshes the summary of whichever list option
 * changed; it is registered in onResume and removed in onPause. The first visit shows a one-time
 * information dialog, gated by a flag in the default preferences. The Reset action writes fixed
 * defaults back and relaunches the activity so the screen reloads them.
 */
package com.branora.brisdroid.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.branora.brisdroid.MainApplication;
import com.branora.brisdroid.utils.Log;
import com.branora.brisdroid.utils.Utilities;

/**
 * Activity that is used to display advanced journey planner options
 *
 */
public class JourneyPlannerAdvancedActivity extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Default shared preferences, set in onCreate; the reset action edits the same store the
	 * preference screen reads and writes.
	 */
	private SharedPreferences settings;
	private final static String LOGTAG = "BrisDroid-JourneyPlannerOptions";
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing flag reads as true, so a fresh install sees the dialog; the flag is committed
		// as false right after the dialog is shown, so later visits skip it.
		Boolean first = settings.getBoolean("planner_firstRun", true);
		
		addPreferencesFromResource(R.xml.journey_planner_advanced);
		// Must run after addPreferencesFromResource, because it walks the screen built there; the
		// boolean argument is not read.
		updateSummaries(false);
		
		if (first) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Journey Planner Information")
			.setMessage("The options on this page are saved between journeys. You can return to the default settings at any time by pressing the Reset button on the action bar.")
			.setCancelable(true)
			.setPositiveButton("OK", null);
			builder.show();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("planner_firstRun", false);
			editor.commit();
		}

	}
	protected void onResume() {
	       super.onResume();

	       // Set up a listener whenever a key changes
	       getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    }

	    protected void onPause() {
	        super.onPause();

	        // Unregister the listener while paused
	        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	    }

	    /**
	     * Fires for any key written to the shared store; findPreference gives null for keys not on
	     * this screen and instanceof is false for null, so those keys are ignored. Only list
	     * options get a summary, e.g. "Current value: " followed by the chosen entry's label.
	     */
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    	Preference pref = findPreference(key);
	    	if (pref instanceof ListPreference) {
	    		ListPreference listPref = (ListPreference) pref;
	    		pref.setSummary("Current value: " + listPref.getEntry());
	    	}
	    }

	/**
	 * Generate the menu items.
	 *
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.journey_planner_advanced, menu);
		if (!MainApplication.DEBUG) {
			// Index 0 is the first item in the menu resource, so this depends on the item order
			// there; it is hidden unless the build is a debug build.
			menu.getItem(0).setVisible(false);
		}	
		return true;
	}
	
	/**
	 * Called each time a menu item is selected.
	 * 
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
		        // app icon in action bar clicked; go home
		        Intent intent = new Intent(this, JourneyPlannerActivity.class);
		        // CLEAR_TOP brings back an existing planner instance in the task and removes the
		        // activities above it, instead of stacking a new planner.
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        return true;
	        case R.id.reset:
	        	SharedPreferences.Editor editor = settings.edit();
	        	Log.i(LOGTAG, "Resetting default options");
	        	
	        	// These strings are stored as list values; if one matches none of a list's entry
	        	// values, getEntry returns null and its summary reads "Current value: null".
	        	editor.putString("planner_walkingDistance", "1000");
	        	editor.putString("planner_walkingSpeed", "Normal");
	        	editor.putString("planner_priority", "Timeliness");
	        	editor.putBoolean("planner_nonTranslink", true);
	        	editor.commit();
	        	// Relaunching with the same intent rebuilds the screen, because the widgets
	        	// already shown keep the values they read when they were built and would not
	        	// reflect the reset.
	        	Intent intent2 = getIntent();
	        	finish();
	        	startActivity(intent2);
	        	Utilities.makeToast(this, "Journey planner options have been reset.", Toast.LENGTH_LONG);
	        	return true;
	        default:
	        	Log.i(LOGTAG, "Option selection fell through.");
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	 
	/**
	 * Searches only two levels: the screen's top-level entries and, for each category among them,
	 * its direct children. A list option placed at top level outside a category, or nested deeper,
	 * keeps its XML summary until the listener updates it.
	 */
	private void updateSummaries(boolean reset) {
		int preferencesLenth = this.getPreferenceScreen().getPreferenceCount();
		String pref_key;
		Preference pref;
		for (int i = 0; i < preferencesLenth; i++) {
			pref_key = this.getPreferenceScreen().getPreference(i).getKey();
			pref = findPreference(pref_key);
			if (pref instanceof PreferenceCategory) {
				PreferenceCategory category = (PreferenceCategory) pref;
				int preferencesCategoryLenth = category.getPreferenceCount();
				for (int j = 0; j < preferencesCategoryLenth; j++) {
					pref_key = category.getPreference(j).getKey();
					pref = findPreference(pref_key);
					if (pref instanceof ListPreference) {
						ListPreference listPref = (ListPreference) pref;
						pref.setSummary("Current value: " + listPref.getEntry());
					}
				}
			}
		}
	}
}
