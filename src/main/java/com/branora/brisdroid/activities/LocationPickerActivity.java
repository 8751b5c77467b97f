/*
 * Lets the user pick one of several candidate locations when a planner search matched more than
 * one start or end. Candidates come from the two public static lists, which must be filled before
 * this activity starts; the start list is always handled before the end list. A choice stores the
 * chosen index in a static field of JourneyPlannerActivity and clears that list. If the other list
 * still holds candidates, the activity relaunches itself to show them; otherwise it returns
 * RESULT_OK. With both lists empty it shows an error message, and a tap returns RESULT_CANCELED.
 */
package com.branora.brisdroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.branora.brisdroid.utils.Log;
import com.branora.brisdroid.utils.Utilities;

import java.util.ArrayList;

/**
 * Activity that is displayed when the journey planner doesn't know which 'from' or
 * 'to' location the user meant to select, so they can choose from a list.
 *
 */
public class LocationPickerActivity extends SherlockActivity {
	private final static String LOGTAG = "BrisDroid-LocationPickerActivity";
	/**
	 * Static, so it survives relaunches; it records which list is shown ("From", "To" or "Error")
	 * and tells makeSelection which static field and list to update.
	 */
	private static String selection;
	/**
	 * An ArrayList of candidate 'from' locations.
	 */
	public static ArrayList<String> locationsFrom = new ArrayList<String>();
	/**
	 * An ArrayList of candidate 'to' locations.
	 */
	public static ArrayList<String> locationsTo = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_picker);
        
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        
	

		ListView lv = (ListView) findViewById(R.id.list);
		lv.setTextFilterEnabled(true);
		lv.setVisibility(View.GONE);
		Log.i(LOGTAG, "LocationPicker active.");
		TextView header = (TextView) findViewById(R.id.textHeader);
		Bundle extras = getIntent().getExtras();
		

		if(locationsFrom.size() > 0) {
			selection = "From";
			header.setText("We have found more than one match for your starting location.");
			lv.setAdapter(new ArrayAdapter<String>(this, R.drawable.list_item, locationsFrom));
			// A non-null "fromLocation" extra marks the start as coming from geolocation, so the
			// first candidate is taken without asking; makeSelection then finishes or restarts
			// before the list becomes visible.
			if (extras.getString("fromLocation") != null) {
				Log.i(LOGTAG, "Using geolocation, automatically selecting");
				makeSelection(0);
			} else {
				Utilities.speak("We have found more than one match for your starting location. Select the best match below.");
			}

		} else if(locationsTo.size() > 0) {
			selection = "To";
			header.setText("We have found more than one match for your ending location.");
			lv.setAdapter(new ArrayAdapter<String>(this, R.drawable.list_item, locationsTo));
			// Same rule as for the start: a non-null "toLocation" extra picks the first end
			// candidate at once.
			if (extras.getString("toLocation") != null) {
				Log.i(LOGTAG, "Using geolocation, automatically selecting");
				makeSelection(0);
			} else {
				Utilities.speak("We have found more than one match for your ending location. Select the best match below.");
			}

		} else {
			selection = "Error";
			// The rows here are just a message. Tapping one ends the activity with RESULT_CANCELED.
			String[] temp = {"An error has occurred.", "Please go back and try again."};
			lv.setAdapter(new ArrayAdapter<String>(this, R.drawable.list_item, temp));
		}
        lv.setOnItemClickListener(new OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            makeSelection(position);
          }
        });
        lv.setVisibility(View.VISIBLE);
    }


	/**
	 * Restarts Activity, handing the planner's wait for a result on to the new one
	 */
	private void restart() {
		     Intent intent = getIntent();
		     // FORWARD_RESULT makes the new instance deliver its result to whoever started this
		     // one, so the planner still receives a single result after the second choice.
		     intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		     startActivity(intent);
		     this.finish();
	}
	
	/**
	 * Example: both lists hold 3 candidates and the user taps row 2 of the start list;
	 * locationFrom becomes 2, the start list is cleared and the end list is still non-empty, so
	 * restart runs. The new instance finds the start list empty and shows the end list; a tap on
	 * row 0 sets locationTo to 0, clears it, finds the start list empty and returns RESULT_OK.
	 */
	public void makeSelection(int position) {
		if(selection == "From") {
			JourneyPlannerActivity.locationFrom = position;
			// Clearing is what makes the relaunched instance move on to the end list; without it
			// onCreate would show the start list again.
			locationsFrom.clear();
			Log.i(LOGTAG, "From location selected: "+Integer.toString(position));
			if(locationsTo.size() > 0) {
				restart();
			} else {
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else if(selection == "To") {
			JourneyPlannerActivity.locationTo = position;
			locationsTo.clear();
			Log.i(LOGTAG, "To location selected: "+Integer.toString(position));
			if(locationsFrom.size() > 0) {
				restart();
			} else {
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else {
			// Error
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        // app icon in action bar clicked; go home
	        Intent intent = new Intent(this, JourneyPlannerActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        return true;
	        default:
	        	Log.i(LOGTAG, "Option selection fell through.");
	            return super.onOptionsItemSelected(item);
	    }
	}
}
