package com.branora.brisdroid.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.actionbarsherlock.R;
import com.branora.brisdroid.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Tells a new version's first run and shows the changes from res/raw/changelog, where each
 * version, newest first, starts with a line "# VERSION" followed by one change per line.
 */
public class ChangeLog {
	private static final String LOGTAG = "BrisDroid-ChangeLog";
	private static final String VERSION_KEY = "changelog_lastVersion";

	private Context context;
	private String lastVersion;
	private String thisVersion;

	/**
	 * Reads the version stored by the last start and stores the current one, so the next start is
	 * no first run.
	 */
	public ChangeLog(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		lastVersion = prefs.getString(VERSION_KEY, "");
		try {
			thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOGTAG, "Could not read the version name");
			thisVersion = "";
		}
		prefs.edit().putString(VERSION_KEY, thisVersion).commit();
	}

	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	public boolean firstRunEver() {
		return lastVersion.equals("");
	}

	public AlertDialog getLogDialog() {
		return getDialog("What's new", false);
	}

	public AlertDialog getFullLogDialog() {
		return getDialog("Changelog", true);
	}

	private AlertDialog getDialog(String title, boolean full) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(getLog(full))
				.setCancelable(true)
				.setPositiveButton("OK", null)
				.create();
	}

	// The versions newer than the stored one, or all of them when full
	private String getLog(boolean full) {
		StringBuilder log = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.changelog)));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("# ")) {
					String version = line.substring(2).trim();
					if (!full && version.equals(lastVersion)) {
						break;
					}
					log.append(log.length() > 0 ? "\n" : "").append("Version ").append(version).append("\n");
				} else if (line.trim().length() > 0) {
					log.append("- ").append(line.trim()).append("\n");
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e(LOGTAG, "Could not read the changelog: " + e.getMessage());
		}
		return log.toString().trim();
	}
}
