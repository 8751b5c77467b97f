/*
 * Decides at launch whether to show a splash screen before the journey planner, using two flags,
 * firstRun and showBetaNotice, in a private preference file; both default to true. If both are
 * false and the build is not a debug build, it goes straight to the planner. Otherwise, after
 * _splashTime milliseconds, it sets the splash layout, clears both flags and shows a dialog that
 * cannot be cancelled; both of its buttons start the planner, and "Download" also tries to open
 * the app's store listing. startJourneyPlanner finishes this activity, so back never returns to
 * it.
 */
package com.branora.brisdroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.branora.brisdroid.MainApplication;
import com.branora.brisdroid.utils.Log;

/**
 * Implements the SplashScreen activity that serves as the welcome page for the application.
 */
public class SplashActivity extends Activity {
	protected boolean _active = true;
	/**
	 * postDelayed waits this long before setting the splash layout, so the window has no content
	 * during the delay.
	 */
	protected int _splashTime = 1500; // time to display the splash screen in ms
	private final static String LOGTAG = "BrisDroid-SplashScreen";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This file is separate from the default preferences used by the planner screens.
		SharedPreferences prefs = getSharedPreferences("BrisDroidPreferences", MODE_PRIVATE);
		boolean _firstRun = prefs.getBoolean("firstRun", true);
		boolean _showBetaNotice = prefs.getBoolean("showBetaNotice", true);
		
		// Debug builds always show the splash; a release build skips it only when both flags are
		// false, e.g. on any run after the splash was once shown.
		if ((_firstRun == false) && (!MainApplication.DEBUG) && (_showBetaNotice == false)) {
			Log.i(LOGTAG, "SplashScreen not being shown, not first run.");
			startJourneyPlanner();
		} else {
			Log.i(LOGTAG, "First run, showing splash screen...");
			
			View decorView = getWindow().getDecorView();
			// Posting to the decor view runs the runnable on the UI thread after the delay, where
			// it can set views and show the dialog.
			decorView.postDelayed(new Runnable() {
		        @Override
		        public void run() {
					// Nothing is shown once the user has left the splash.
					if (isFinishing()) {
						return;
					}
					setContentView(R.layout.splash_screen);
		
					final String versionText = String.format("Build %s\nVersion %s", MainApplication.BUILDNUMBER, MainApplication.APPVERSION);
		
					final TextView textVersion = (TextView) findViewById(R.id.textVersion);
					textVersion.setText(versionText);	
					
					SharedPreferences prefs = getSharedPreferences("BrisDroidPreferences", MODE_PRIVATE);
					SharedPreferences.Editor firstRunEditor = prefs.edit();
					firstRunEditor.putBoolean("firstRun", false);
					firstRunEditor.putBoolean("showBetaNotice", false);
					// The flags are cleared only once the splash is actually shown, so a user who
					// leaves during the delay sees it again at the next launch.
					firstRunEditor.commit();
					
					new AlertDialog.Builder(SplashActivity.this)
					.setTitle("Thank you for testing")
					.setCancelable(false)
					.setMessage("Thanks for participating in the BrisDroid beta! The beta testing period has ended and you can now download the release version from Google Play. The beta version will no longer receive any updates.")
					.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The planner is started and this activity finished first, so it sits
							// under the store page; any exception from the store intent, such as
							// no app handling market links, is caught and the planner still opens.
							startJourneyPlanner();
				        	try {
				        		Intent intent = new Intent(Intent.ACTION_VIEW);
				        		intent.setData(Uri.parse("market://details?id=com.branora.brisdroid"));
				        		startActivity(intent);
				        	} catch (Exception anfe) {
				        	}
				        }
					})
					.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startJourneyPlanner();
				        }
					})
					.show();
		        }
		    }, _splashTime);
		}
	}

	public void startJourneyPlanner(){
		Log.i(LOGTAG, "SplashScreen now starting JourneyPlanner Activity");
		Intent i = new Intent(getApplicationContext(), JourneyPlannerActivity.class);	
		startActivity(i);
		// Finishing removes the splash from the back stack, so back from the planner leaves the
		// app instead of showing it again.
		finish();
	}

}
