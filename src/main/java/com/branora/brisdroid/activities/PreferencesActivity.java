/*
 * Builds the app's main settings screen from an XML resource and attaches click handlers to three
 * entries found by key: changelog, feedback and about. The changelog entry's summary joins the app
 * name and version from string resources, and a tap opens the full changelog dialog. The feedback
 * entry opens a chooser of email apps with a preset recipient. The about entry shows a dialog with
 * name and version that only its OK button closes. The home button returns to the journey planner.
 */
package com.branora.brisdroid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.branora.brisdroid.MainApplication;
import com.branora.brisdroid.helpers.ChangeLog;
import com.branora.brisdroid.utils.Log;

/* 
Settings screen with changelog, feedback and about entries.
*/

public class PreferencesActivity extends SherlockPreferenceActivity {
	private final static String LOGTAG = "BrisDroid-PreferencesActivity";
	/** Called when the activity is first created. */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		addPreferencesFromResource(R.xml.preferences);
		final Resources res = getResources();
		// findPreference returns null when the key is absent, so each of the three keys must exist
		// in the preferences resource or the following setSummary or listener call throws.
		Preference viewChangelog = findPreference("viewChangelog");
		viewChangelog.setSummary(res.getString(R.string.app_name)+" "+res.getString(R.string.version));
		viewChangelog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
			public boolean onPreferenceClick(Preference preference) {
            	ChangeLog changelog = new ChangeLog(PreferencesActivity.this);
            	changelog.getFullLogDialog().show();
            	// Returning true marks the click as handled, so the preference's own click
            	// handling does not run.
            	return true;
            	}
        });
		
		Preference sendFeedback = findPreference("sendFeedback");
		sendFeedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
			public boolean onPreferenceClick(Preference preference) {
            	// SENDTO with mailto data matches only apps that handle mailto links; the chooser
            	// lets the user pick one on every tap.
            	Intent intent = new Intent(Intent.ACTION_SENDTO);
            	intent.setData(Uri.parse("mailto:feedback@transitapp.example"));

       		 	startActivity(Intent.createChooser(intent, "Select email client"));
            	return true;
            	}
        });
		
		Preference aboutBrisdroid = findPreference("aboutBrisdroid");
		aboutBrisdroid.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				about();
				return true;
            	
            	}
        });


	}
	
	public void about() {
		 Log.i(LOGTAG, "Generating dialog..");
         String message = "\u00a9 2012 Example Developers\n\nhttp://transitapp.example";
         final AlertDialog.Builder aboutAlert = new AlertDialog.Builder(this);
         aboutAlert.setTitle(MainApplication.APPNAME + ", v" + MainApplication.APPVERSION);
         // Not cancelable, so the back key leaves it open; the OK handler closes it with cancel.
         aboutAlert.setMessage(message).setCancelable(false)
                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override
					public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                     }
                 });
         AlertDialog alert = aboutAlert.create();
         alert.show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
		        // app icon in action bar clicked; go home
		        Intent intent = new Intent(this, JourneyPlannerActivity.class);
		        // CLEAR_TOP reuses a planner instance already in the task and drops the activities
		        // above it.
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        return true;
	        default:
	        	Log.i(LOGTAG, "Option selection fell through.");
	            return super.onOptionsItemSelected(item);
	    }
	}
}
