package com.branora.brisdroid;

import com.branora.brisdroid.activities.LocationPickerActivity;
import com.branora.brisdroid.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class API {
	private final static String LOGTAG = "BrisDroid-API";

	// Encode a string to standard UTF-8
	static String urlEncodeUTF8(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	// Encode a map as a UTF-8 query string of key=value pairs joined by '&'
	static String urlEncodeUTF8(Map<?, ?> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(String.format("%s=%s", urlEncodeUTF8(entry.getKey()
					.toString()), urlEncodeUTF8(entry.getValue().toString())));
		}
		return sb.toString();
	}

	public static Object routeWithOptions(Map<String, String> options) {
		Object returnValue;
		URI apiURI;
		String result;
		Log.i(LOGTAG, "Query: " + urlEncodeUTF8(options));

		// Create URI
		String urlQuery = urlEncodeUTF8(options);
		apiURI = Network.construct_uri(urlQuery);

		// Perform HTTP request
		result = Network.get(apiURI);

		// Handle return value
		if (result == null) {
			Log.e(LOGTAG, "Network returned null result");
			String[] error = { "error", "NETWORK-ERROR" };
			returnValue = error;
		} else {

			Log.i(LOGTAG, "Result: " + result);
			JSONObject resultJSON;
			String resultStatus;

			// Attempt to create a JSONObject from the returned string
			try {
				resultJSON = new JSONObject(result);
			} catch (JSONException e) {
				Log.e(LOGTAG, "Could not create JSON object! " + e.getMessage());
				String[] error = { "error", "PARSE-ERROR" };
				return error;
			}
			Log.i(LOGTAG, "JSONObject created: " + resultJSON.toString());

			// Retrieve the status of the API response
			resultStatus = JSON.getStatus(resultJSON);
			returnValue = resultStatus;
			Log.i(LOGTAG, "Status: " + resultStatus);

			// Process JSON as necessary
			if (resultStatus.equals("error")) {
				Log.w(LOGTAG, "API returned error!");
				String[] error = { "error", JSON.getError(resultJSON) };
				returnValue = error;
				// For ambiguous locations, store the fromOptions and toOptions
				// for the location picker; the status string is returned.
			} else if (resultStatus.equals("ambiguous")) {
				Log.i(LOGTAG, "API returned ambiguous locations.");
				LocationPickerActivity.locationsFrom = JSON.getLocations(
						resultJSON, "F");
				LocationPickerActivity.locationsTo = JSON.getLocations(
						resultJSON, "T");
			} else {
				Log.i(LOGTAG, "Error-checking passed, continuing");
				returnValue = resultJSON;
			}

		}
		return returnValue;
	}

}
