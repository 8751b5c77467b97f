/*
 * Decides on each app launch whether to ask the user to rate the app, and shows that prompt. State
 * lives in default shared preferences: a launch count, the first-launch time and a
 * never-show-again flag. appLaunched should be called once per launch. It shows the dialog once
 * there are at least 10 launches and more than 5 days have passed since the first launch, but only
 * while the flag is unset and some installed app handles market URIs. The dialog's buttons set the
 * flag by calling dontShowAgain.
 */
package com.branora.brisdroid.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.branora.brisdroid.MainApplication;
import com.branora.brisdroid.utils.Log;

import java.util.List;

public class AppRater {
	private static final String LOGTAG = "BrisDroid-AppRater";
	private final static int DAYS_UNTIL_PROMPT = 5;
	private final static int LAUNCHES_UNTIL_PROMPT = 10;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * appLaunched and dontShowAgain both write through this one editor, so a commit in either
	 * saves all edits pending on it.
	 */
	private SharedPreferences.Editor editor;
	
	public AppRater(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.editor = prefs.edit();
	}
	
	public void appLaunched() {
		// Once the flag is set, the launch count stops growing.
		if (prefs.getBoolean("appRater_dontShowAgain", false)) {
			return;
		}
		
		// increment the launch count
		long launchCount = prefs.getLong("appRater_launchCount", 0);
		launchCount++;
		editor.putLong("appRater_launchCount", launchCount);
		
		// Google Play Store - get an intent that we can check if others exist
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo"));
        final PackageManager manager = context.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(market, 0);
        
        if (list.size() == 0) {
        	Log.w(LOGTAG, "There are no apps available to handle market queries.");
        	// The commit inside dontShowAgain also saves the launch count put into the editor
        	// above.
        	dontShowAgain(); // no market app: hide this dialog forever
        } else {
        
	        // remember the date of the first launch
	        Long dateFirstLaunch = prefs.getLong("appRater_firstLaunchDate", 0);
			if (dateFirstLaunch == 0) {
				dateFirstLaunch = System.currentTimeMillis();
				editor.putLong("appRater_firstLaunchDate", dateFirstLaunch);
			}
			
			// if app used often enough and date limit is up, show the dialog
			if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
				// 5*24*60*60*1000 is 432,000,000 ms, which fits in an int. Past both limits, the
				// dialog shows on every launch until the flag is set.
				if (System.currentTimeMillis() > (dateFirstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))) {
					showRateDialog();
				}
			}
			
			// This saves the new launch count and, on the first run, the first-launch date.
			editor.commit(); // apply the change
        }
	}
	
	private void dontShowAgain() {
		Log.i(LOGTAG, "App rater: never showing again");
		editor.putBoolean("appRater_dontShowAgain", true);
		editor.commit();
	}
	
	public void showRateDialog() {
		Log.i(LOGTAG, "Showing appRater dialog...");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.location_warning_dialog, null);
        final CheckBox remindMeLater = (CheckBox) view.findViewById(R.id.checkBox);
        remindMeLater.setText("Remind me later");
        // The box starts checked, so pressing "No thanks" without unticking it does not stop later
        // prompts.
        remindMeLater.setChecked(true);
        
		String message = "If you enjoy using BrisDroid, please take a moment to rate it. Thanks for your support!";  
		builder.setView(view).setMessage(message).setCancelable(true).setTitle("Rate BrisDroid").setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The flag is set before the store page opens, so a user who chooses to rate
					// is not asked again.
					dontShowAgain();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainApplication.APPPACKAGENAME)));
					Toast.makeText(context, "Thanks for your review!", Toast.LENGTH_LONG).show();
				}
		}).setNegativeButton("No thanks", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling the dialog through back or an outside tap runs neither listener, so
				// nothing is saved.
				if (!remindMeLater.isChecked()) {
					dontShowAgain();
					Toast.makeText(context, "We hope you enjoy the application!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.show();
	}
}
