/*
 * Static helpers used across the app: writing a timestamped log file to external storage,
 * zero-padding numbers, picking a random suburb name, labelling AM or PM, and moving between
 * activities from action-bar choices. They also read a stream into a builder and show toasts whose
 * text is also spoken through the shared MainApplication.TTS engine. formatStopName turns raw stop
 * names into readable ones by cutting off direction words and expanding abbreviations.
 */
package com.branora.brisdroid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.branora.brisdroid.MainApplication;
import com.branora.brisdroid.activities.FavouriteLocationsActivity;
import com.branora.brisdroid.activities.JourneyPlannerActivity;
import com.branora.brisdroid.activities.LinksActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Class with utility functions
 */
public class Utilities {
	
	private static final String LOGTAG = "BrisDroid-Utilities";

	/**
	 * Writes to a "brisdroid" folder under external storage, naming the file by the current time
	 * in milliseconds. The mkdir result is ignored, and an IOException is printed rather than
	 * thrown, so callers never learn whether the write failed.
	 */
	public static void writeFile(String string) {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/brisdroid");
		dir.mkdir();
		try {
			String filename = dir.getAbsolutePath() + "/"
					+ System.currentTimeMillis() + ".log";
			BufferedWriter out = new BufferedWriter(new FileWriter(filename));
			Log.i(LOGTAG, "Writing to " + filename);
			try {
				out.write(string);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single-digit values get a leading zero, so 7 becomes "07" and 12 stays "12".
	 */
	public static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	public static String getRandomSuburb() {
		String[] suburbs = { "Petrie", "Brookside", "Coopers Plains",
				"Kenmore", "City", "Wishart", "Gordon Park", "Ipswich",
				"Toogoolawah", "Arana Hills", "Runcorn", "Mount Gravatt",
				"Springwood", "Wacol", "Carindale", "Northgate", "Banyo",
				"Caboolture", "St Lucia", "Forest Lake", "Redbank", "Lota",
				"Capalaba", "Samford", "North Lakes", "Redcliffe",
				"Deception Bay", "Burpengary", "Clontarf", "Scarborough",
				"The Gap", "Enoggera", "Karana Downs", "Forestdale",
				"Munruben", "Jimboomba", "Oxenford", "Robina", "Southport",
				"Annerly", "Dutton Park", "Coorparoo", "Greenslopes",
				"Cannon Hill", "Tingalpa", "Sherwood", "Graceville",
				"Seventeen Mile Rocks", "New Farm", "Sinnamon Park",
				"Norman Park", "Chapel Hill", "Lytton", "Hamilton",
				"Clayfield", "Zillmere", "Bracken Ridge", "Boondal",
				"Shorncliffe", "Airport", "Albany Creek" };
		Random gen = new Random();
		// nextInt(length) picks an index from 0 to length-1 with equal chance, so every suburb can
		// be returned.
		return suburbs[gen.nextInt(suburbs.length)];
	}

	/**
	 * Only Calendar.AM maps to AM; every other value gives PM.
	 */
	public static String ampm(int id) {
		if (id == Calendar.AM)
			return "AM";
		else
			return "PM";
	}

	/**
	 * Function implements all the navigation actions tied to specific buttons
	 * in an Actionbar
	 * 
	 * @param context
	 * @param pos
	 *            ID of the option pressed
	 * @param currentActivity
	 *            Current activity the user is viewing
	 */
	public static void handleActionBarNavigation(Context context, int pos,
			Activity currentActivity) {

		// intent stays null when pos matches no menu constant or the user is already in the target
		// activity, so no new activity is started.
		Intent intent = null;

		if (pos == MainApplication.MENU_JOURNEY_PLANNER && !(currentActivity instanceof JourneyPlannerActivity))
			intent = new Intent(context, JourneyPlannerActivity.class);
		else if (pos == MainApplication.MENU_FAVOURITE_LOCATIONS
				&& !(currentActivity instanceof FavouriteLocationsActivity))
			intent = new Intent(context, FavouriteLocationsActivity.class);
		else if (pos == MainApplication.MENU_LINKS && !(currentActivity instanceof LinksActivity))
			intent = new Intent(context, LinksActivity.class);

		if (intent != null)
			context.startActivity(intent);
	}

	/**
	 * Same reading loop as Poster's private helper, but an IOException is printed and whatever was
	 * read so far is returned. Line terminators are dropped.
	 */
	public static StringBuilder inputStreamToString(InputStream is) {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Return full string
		return total;
	}

	public static void makeToast(Context c, String text, int duration) {
		Toast.makeText(c, text, duration).show();
		// Every toast is also read aloud when text-to-speech is available.
		speak(text);
	}

	public static void speak(String text) {
		// TTS is a shared static; while it is null nothing is spoken. QUEUE_FLUSH discards any
		// speech still queued, so a newer message cuts off an older one.
		if (MainApplication.TTS != null)
			MainApplication.TTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	/**
	 * Formats a bus stop by expanding road type abbreviations and removing the
	 * direction part of the stop
	 * 
	 * @param stopName
	 *            Name of the stop
	 * @param keepDirection
	 *            If true, directions from the centre of the road will NOT be
	 *            removed
	 * @return User-readable version of bus stop
	 */
	public static String formatStopName(String stopName, boolean keepDirection) {
		// The map is rebuilt on each call. HashMap iteration order is unspecified, so the order in
		// which expansions are applied is not fixed.
		Map<String, String> roadTypes = new HashMap<String, String>();
		roadTypes.put("Av", "Avenue");
		roadTypes.put("Bvd", "Boulevard");
		roadTypes.put("Cnr", "Corner");
		roadTypes.put("Cres", "Crescent");
		roadTypes.put("Ct", "Court");
		roadTypes.put("Dr", "Drive");
		roadTypes.put("Esp", "Esplanade");
		roadTypes.put("La", "Lane");
		roadTypes.put("Pl", "Place");
		roadTypes.put("Rd", "Road");
		roadTypes.put("Sq", "Square");
		roadTypes.put("Stn", "Station");
		roadTypes.put("St", "Street");
		roadTypes.put("Tce", "Terrace");
		roadTypes.put("Wy", "Way");
		roadTypes.put("Kgsbs", "King George Square Bus Station");
		roadTypes.put("Qsbs", "Queen Street Bus Station");
		roadTypes.put("Qut", "QUT");
		roadTypes.put("Uq", "UQ");
		roadTypes.put("Rbwh", "RBWH");
		roadTypes.put("Rch", "RCH");
		roadTypes.put("Reii", "QE II");
		roadTypes.put("Rsl", "RSL");

		// "Opposite" is checked before "Opp". Once a name is cut at "Opposite", the shorter word
		// no longer matches.
		String[] toTrim = { "Opposite", "Approaching", "Opp", "Far Side",
				"opposite", "approaching", "far side" };

		String name = stopName;
		if (!keepDirection)
			for (int i = 0; i < toTrim.length; i++) {
				// indexOf > 0 means a phrase at the very start is never trimmed. split keeps only
				// the text before the first occurrence, so "Main St Opposite Park" becomes "Main
				// St ".
				if (name.indexOf(toTrim[i]) > 0)
					name = name.split(toTrim[i])[0];
			}

		// The surrounding spaces let abbreviations at either end match the " key " pattern, and
		// they limit matches to whole words, so "Rdx" is left alone.
		name = " " + name + " ";

		for (Map.Entry<String, String> replacement : roadTypes.entrySet()) {
			name = name.replaceAll(" " + replacement.getKey() + " ",
					" " + replacement.getValue() + " ");
		}

		name = name.trim();
		// This drops a bracket left behind by the trim. For example, "Main Rd (Opp 12)" becomes
		// "Main Rd (", then "Main Road (", then "Main Road".
		if (name.endsWith("("))
			name = name.substring(0, name.length() - 1);

		return name.trim();
	}
}
