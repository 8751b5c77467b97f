/*
 * Builds one stop of a journey leg from a JSON object, reading names, time, coordinates, an
 * optional warning and optional accessibility details. It then derives display colour, marker
 * drawables and description from the stop type and tidies the stop names. The constructor reads
 * JSON fields inside a try block, logs a JSONException instead of throwing it, and then runs
 * _setInfo followed by _formatStopName. Coordinates of 0,0 mark a stop with no location, and both
 * getGeopoint and getLocation return null for them.
 */
package com.branora.brisdroid.classes;

import android.location.Location;

import com.actionbarsherlock.R;
import com.branora.brisdroid.utils.Log;
import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Stop {

	public int journeyId;
	public int stopId;

	public String stopType;
	public String stopName;
	public String shortStopName;
	public String locationStopName;

	public String time;

	public String warning;

	public String description;

	/**
	 * These hold resource IDs assigned by _setInfo, not colour values or drawables.
	 */
	public int colour;
	public int marker;
	public int contrastMarker;

	// 0,0 means no location
	private double latitude, longitude;

	public Integer accessType = null;
	public boolean accessMoreInfo = false;
	public String accessSubText = null;
	public String accessInbound = null;
	public String accessOutbound = null;
	public String accessPlatforms = null;
	public String accessHeight = null;

	// logging
	private static final String LOGTAG = "BrisDroid-Stop";

	public Stop(int journeyId, int stopId, JSONObject stop, String stopType) {
		this.journeyId = journeyId;
		this.stopId = stopId;
		this.stopType = stopType;

		try {
			this.stopName = stop.getString("stop");
			this.shortStopName = stop.getString("shortStop");
			if (stop.has("locationStopName")) {
				this.locationStopName = stop.getString("locationStopName");
			}
			else {
				this.locationStopName = null;
			}
			this.time = stop.getString("time");
			// A non-numeric coordinate makes Double.parseDouble throw NumberFormatException, which
			// the JSONException handler below does not catch.
			this.setLocation(stop.getString("lat"), stop.getString("long"));

			if (stop.has("warning")) {
				this.warning = stop.getString("warning");
			}
			else {
				this.warning = null;
			}

			if (stop.has("accessibility")) {
				JSONObject accessibilityJSON = stop.getJSONObject("accessibility");
				// Codes 10, 20, 21 and 22 map to fixed subtitles. Any other code marks the stop as
				// having more info and requires inboundPlatform, outboundPlatform and
				// platformHeight, with betweenPlatforms optional.
				this.accessType = accessibilityJSON.getInt("accessibilityLevel");

				if (this.accessType == 10) {
					this.accessSubText = "All platforms have lifts";
				}
				else if (this.accessType == 20) {
					this.accessSubText = "";
				}
				else if (this.accessType == 21) {
					this.accessSubText = "Assisted mobility impaired access available";
				}
				else if (this.accessType == 22) {
					this.accessSubText = "Disabled access available";
				}
				else {
					this.accessMoreInfo = true;
					this.accessSubText = "Tap for more information";
					this.accessInbound = accessibilityJSON.getString("inboundPlatform");
					this.accessOutbound = accessibilityJSON.getString("outboundPlatform");
					this.accessHeight = accessibilityJSON.getString("platformHeight");
					if (accessibilityJSON.has("betweenPlatforms")) {
						this.accessPlatforms = accessibilityJSON.getString("betweenPlatforms");
					}
				}
			}

		} catch (JSONException e) {
			// Fields read before the failing key keep their values, and later ones stay at their
			// defaults.
			Log.e(LOGTAG, "JSONException: " + e.getMessage());
		}

		_setInfo();

		_formatStopName();
	}

	// returns null if latitude & longitude 0,0
	public GeoPoint getGeopoint() {
		if (latitude == 0 && longitude == 0) {
			return null;
		}
		else {
			// GeoPoint takes integer microdegrees; for example, latitude -27.5 becomes -27500000,
			// and the cast truncates toward zero.
			return new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
		}
	}

	public Location getLocation() {
		Location loc;

		if (latitude == 0 && longitude == 0) {
			loc = null;
		}
		else {
			loc = new Location("GeoPointCalculation");
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);
		}
		return loc;
	}


	// an empty latitude string means no location (0,0)
	public void setLocation(String latString, String longString) {
		// Only the latitude string is tested: an empty one clears both coordinates whatever
		// longString holds.
		if (latString.length() < 1) {
			latitude = 0;
			longitude = 0;
		}
		else {
			latitude = Double.parseDouble(latString);
			longitude = Double.parseDouble(longString);
		}
	}

	private void _setInfo() {
		// Any type not matched here, including null, falls through to the normal-stop styling. The
		// equals calls are made on the literals, so a null stopType cannot throw.
		if ("first".equals(this.stopType)) {
			this.colour = R.color.stop_green;
			this.marker = R.drawable.dot_green;
			this.contrastMarker = R.drawable.dot_grey;
			this.description = "Get on at this stop";
		}
		else if ("last".equals(this.stopType)) {
			this.colour = R.color.stop_red;
			this.marker = R.drawable.dot_red;
			this.contrastMarker = R.drawable.dot_black;
			this.description = "Get off at this stop";
		}
		else if ("transferLast".equals(this.stopType)) {
			this.colour = R.color.stop_yellow;
			this.marker = R.drawable.dot_yellow;
			this.contrastMarker = R.drawable.dot_lined;
			this.description = "Get off at this stop (transfer)";
		}
		else if ("transferFirst".equals(this.stopType)) {
			this.colour = R.color.stop_yellow;
			this.marker = R.drawable.dot_yellow;
			this.contrastMarker = R.drawable.dot_lined;
			this.description = "Get on at this stop (transfer)";
		}
		else if ("secondLast".equals(this.stopType)) {
			this.colour = R.color.translink_transparent;
			this.marker = R.drawable.dot_blue;
			this.contrastMarker = R.drawable.dot_white;
			this.description = "Second last stop";
		}
		else {
			this.colour = R.color.translink_transparent_light;
			this.marker = R.drawable.dot_blue;
			this.contrastMarker = R.drawable.dot_white;
			this.description = "Normal stop";
		}
	}

	// cleans up stop names: cuts off direction phrases and expands road type abbreviations
	private void _formatStopName() {
		String[] prepositions = {
			"Opposite",
			"Approaching",
			"Opp",
			"Far Side Of"
		};

		for (int i = 0; i < prepositions.length; i++) {
			// Cuts the phrase and everything after it. A phrase at index 0 is kept because indexOf
			// must exceed 0. "Opposite" precedes "Opp" in the array, so the longer phrase is cut
			// first. Example: "Queen St Opposite Mall" becomes "Queen St ".
			if (this.stopName.indexOf(prepositions[i]) > 0) {
				this.stopName = this.stopName.split(prepositions[i])[0];
			}
			if (this.shortStopName.indexOf(prepositions[i]) > 0) {
				this.shortStopName = this.shortStopName.split(prepositions[i])[0];
			}
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("Av", "Avenue");
		map.put("Bvd", "Boulevard");
		map.put("Cnr", "Corner");
		map.put("Ct", "Court");
		map.put("Dr", "Drive");
		map.put("Esp", "Esplanade");
		map.put("La", "Lane");
		map.put("Pl", "Place");
		map.put("Rd", "Road");
		map.put("Sq", "Square");
		map.put("Stn", "Station");
		map.put("St", "Street");
		map.put("Tce", "Terrace");
		map.put("Wy", "Way");
		map.put("Kgsbs", "King George Square Bus Station");

		// Padding with spaces lets the first and last words match the space-delimited patterns, so
		// only whole words are expanded. For example, " Queen St  " becomes " Queen Street  " and
		// trim then gives "Queen Street", while "Stanley" is left untouched.
		this.stopName = " " + this.stopName + " ";
		this.shortStopName = " " + this.shortStopName + " ";

		for (Map.Entry<String, String> entry : map.entrySet()) {
			this.stopName = this.stopName.replaceAll(" " + entry.getKey() + " ", " " + entry.getValue() + " ");
			this.shortStopName = this.shortStopName.replaceAll(" " + entry.getKey() + " ", " " + entry.getValue() + " ");
		}
		this.stopName = this.stopName.trim();
		this.shortStopName = this.shortStopName.trim();
	}
}
