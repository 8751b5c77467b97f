/*
 * Sets up app-wide state when the process starts. It first turns on crash reporting, then fills
 * public static fields that any class can read through this class: the app name, version, package
 * name, build number and the WebView user agent string. These fields are assigned only in
 * onCreate, so they are null until it has run.
 */
package com.branora.brisdroid;

import android.app.Application;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.R;
import com.branora.brisdroid.utils.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are sent as a form post to the configured crash-reporting URI.
 */
@ReportsCrashes(formKey="",
formUri="http://api.routeplanner.example/crashreporting/crash.php")
public class MainApplication extends Application {

	private static final String LOGTAG = "BrisDroid-MainApp";
	/**
	 * This is a constant false, so onCreate always logs the release message.
	 */
	public static final Boolean DEBUG = false;
	
	public static String APPNAME;
	public static final String APPNAMESHORT = "BrisDroid";
	public static String APPVERSION;
	public static final String APPURL = "http://routeplanner.example";
	public static final String LATEST_APK = "http://routeplanner.example/app-latest.apk";
	public static String BUILDNUMBER;
	public static String APPPACKAGENAME;
    public static TextToSpeech TTS = null;
    public static String USERAGENT;
    // Menu options for the spinner
	public final static int MENU_JOURNEY_PLANNER = 0;
	/**
	 * These are positions in the action bar dropdown array; each screen passes its own value to
	 * setSelectedNavigationItem so the dropdown marks it.
	 */
	public final static int MENU_FAVOURITE_LOCATIONS = 1;
	public final static int MENU_LINKS = 2;

    public static boolean SERVER_ONLINE_AT_START;

    @Override
    public void onCreate() {

        // ACRA is initialised before everything else, so crashes during the rest of startup are
        // reported.
        ACRA.init(this);

        super.onCreate();

        MainApplication.APPNAME = getString(R.string.app_name);
        MainApplication.APPVERSION = getString(R.string.version);
        MainApplication.APPPACKAGENAME = this.getApplicationContext().getPackageName();

        // The build number is taken from the package's versionCode.
        try {
            // If the package lookup fails, BUILDNUMBER stays null and startup carries on.
            MainApplication.BUILDNUMBER =
            		Integer.toString(getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(LOGTAG, "Initialising: %s (%s)", MainApplication.APPNAME, MainApplication.APPVERSION);

        if (MainApplication.DEBUG) {
        	Log.i(LOGTAG, "This is a DEBUG build");
        } else {
        	Log.i(LOGTAG, "This is a RELEASE build");
        }

        // Get user agent.
        // Create init WebView to get user agent.
        WebView wv = new WebView(this);
        WebSettings settings = wv.getSettings();
        String ua = settings.getUserAgentString();
        MainApplication.USERAGENT = ua;
        // The WebView is needed only to read the default user agent string, so it is destroyed
        // straight after.
        wv.destroy();
        Log.i(LOGTAG, "User agent: " + ua);
    }

}
