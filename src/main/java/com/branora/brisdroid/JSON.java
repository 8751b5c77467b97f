package com.branora.brisdroid;

import android.location.Location;

import com.branora.brisdroid.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
	private static final String LOGTAG = "BrisDroid-JSON";

	public static String formatAddressForURL(String address) {
		return address;
	}

	public static Boolean success(JSONObject data) throws JSONException {
		return "success".equals(getStatus(data));
	}

	/** Returns a count of how many routes were found in JSON data
	 */
	public static int numberOfRoutes(JSONObject data) throws JSONException {
		return data.getInt("routeCount");
	}

	/** Extracts lat, lon information from JSON stop object, or if that does not exist,
	 *  simply returns the stop name as a string.
	 * */
	public static String getBestLocation(JSONObject stop) throws JSONException {
		String location;
		if (stop.getString("lat").length() > 0) {
			location = stop.getString("lat") + ", " + stop.getString("long");
		} else {
			location = stop.getString("stop");
		}
		return location;
	}

	/** Returns the final destination stop (JSONObject)
	 */
	public static JSONObject getFinalDestination(JSONObject data) throws JSONException {
		if (data == null) {
			Log.w(LOGTAG, "No data given to method: getFinalDestination!");
			throw new JSONException("No data given!");
		}
		JSONObject currentRoute = data.getJSONObject("options").getJSONObject("route_1");

		// Get the number of the final destination
		JSONObject stops = currentRoute.getJSONObject("leg_" + (currentRoute.getInt("legCount") - 1)).getJSONObject("stops");
		int finalDestinationCount = stops.length() - 1;

		return stops.getJSONObject("stop_" + finalDestinationCount);
	}

	public static String getStatus(JSONObject json) {
		String status = null;
		try {
			status = json.getString("result");
		} catch (JSONException e) {
			Log.e(LOGTAG, "JSONException: " + e);
		}
		return status;
	}

	public static String getError(JSONObject json) {
		String errMsg = null;
		try {
			errMsg = json.getString("error");
		} catch (JSONException e) {
			Log.e(LOGTAG, "JSONException: " + e);
		}
		return errMsg;
	}

	// Returns an ArrayList where each item is a possible location that could be used.
	// This is used only if the to/from locations are considered 'ambiguous'.
	public static ArrayList<String> getLocations(JSONObject json, String fOrT) {
		JSONArray jsonArray = null;
		ArrayList<String> locations = new ArrayList<String>();
		try {
			if (fOrT == "F") {
				jsonArray = json.getJSONArray("fromOptions");
			} else if (fOrT == "T") {
				jsonArray = json.getJSONArray("toOptions");
			}
			for (int i = 0; i < jsonArray.length(); i++ ) {
				locations.add(jsonArray.get(i).toString());
			}
		} catch (JSONException e) {
			Log.e(LOGTAG, "JSONException: " + e);
		}
		return locations;
	}

	// Method to append a key/value pair to a JSONObject.
	public static void appendData(JSONObject data, String name, String value) {
		Log.i(LOGTAG, "Appending key/value pair to JSON Object...");
		try {
			data.put(name, value);
		} catch (JSONException e) {
			Log.e(LOGTAG, "JSONException appending key/value to JSON object: " +
					name + "/" + value);
		}
		Log.i(LOGTAG, "Appended key/value pair to JSON Object.");
	}

	public static String[] assembleRouteURL(JSONObject json) {
		return null;
	}
	
	/** Extracts last leg latitude and longitude as a Location object.
	 * Requires a stop object as returned by getFinalDestination(JSON)
	 */
	public static Location getFinalLocation(JSONObject finalDest) throws JSONException {
		Location location = new Location("");
		location.setLatitude(finalDest.getDouble("lat"));
		location.setLongitude(finalDest.getDouble("long"));
		return location;

	}

}
