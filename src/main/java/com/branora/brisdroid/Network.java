/*
 * Sends GET requests to the route API and checks device connectivity. construct_uri builds a
 * request URI from a query string and the static HOST. get then sends that request to each entry
 * of API_HOST in turn and writes each entry into HOST as it goes, so a later construct_uri uses
 * the host that the last get tried last. A response body comes back as a string, unzipped first
 * when the server marks it as gzip. Null means every host failed.
 */
package com.branora.brisdroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branora.brisdroid.utils.Log;
import com.branora.brisdroid.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class Network {

	private static final String LOGTAG = "BrisDroid-Network";
    public static final String ENCODING = "UTF-8";
    public static final String PROTOCOL = "http";
    public static final String APIDIR = "/api.php";
    /**
     * This pause follows each failed attempt, including the last one, so with all five hosts
     * failing the loop sleeps five times, 3.75 seconds in all.
     */
    public static final Integer WAIT_TIME = 750; // millis
    // API hosts, tried in order.
	public static final String[] API_HOST = {"api.routeplanner.example", "api.routeplanner.example",
        "api.dev.routeplanner.example", "api.routeplanner.example", "api.dev.routeplanner.example"};
    public static final Integer PORT = 80;
    /**
     * This field is shared between get, which sets it to each host it tries, and construct_uri,
     * which reads it. It starts at the first host.
     */
    public static String HOST = API_HOST[0];

	/**
	 * Returns true as soon as any network reports connected or connecting. It returns false when
	 * the connectivity service or its network list is unavailable, or when no network qualifies.
	 */
	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
        if (cm != null) 
        {
	        NetworkInfo[] info = cm.getAllNetworkInfo();
	        if (info != null) 
	        {
	            for (int i = 0; i < info.length; i++) 
	                if (info[i].getState() == NetworkInfo.State.CONNECTED || info[i].getState() == NetworkInfo.State.CONNECTING) 
	                    return true;
	        }
        }
        return false;
	}

    public static boolean isOnline(Context c) {
        return isNetworkAvailable(c);
    }

	public static String get(URI uri) {
		// Return value is stored here
		String returnValue = null;

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpUriRequest request = new HttpGet(uri);
		// Because gzip is requested, the response is checked below for a gzip Content-Encoding
		// before it is read.
		request.addHeader("Accept-Encoding", "gzip");

		// The list repeats hosts, so one host may be tried more than once. The same request object
		// is reused for each attempt.
		for (int i = 0; i < API_HOST.length; i++){
			HOST = API_HOST[i];
			try {
				// The request goes to this attempt's host, whichever host its URI names.
				HttpResponse response = httpclient.execute(new HttpHost(HOST, PORT), request);
				InputStream inputStream = response.getEntity().getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					Log.i(LOGTAG, "Response has been GZipped, decompressing...");
					inputStream = new GZIPInputStream(inputStream);
				} else {
					Log.i(LOGTAG, "GZIP was not used for this request.");
				}
				Log.i(LOGTAG, "Decoding response.");
				returnValue = Utilities.inputStreamToString(inputStream).toString();
				// Success ends the loop, so later hosts are not tried.
				break;
			} catch ( ClientProtocolException e ) {
				Log.e(LOGTAG, "ClientProtocolException! " + e.getMessage());
			} catch ( IOException e ) {
				Log.e(LOGTAG, "IOException!");
				e.printStackTrace();
			}

			Log.w(LOGTAG, "Failed to connect to " + HOST + ", retrying (attempt " + Integer.toString(i) +
					" of " + Integer.toString(API_HOST.length) + ")");

			// Wait before retrying
			try {
				Thread.sleep(WAIT_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (returnValue != null) {
			Log.i(LOGTAG, "Got response: " + returnValue);
		} else {
			Log.e(LOGTAG, "Failed to connect to API server.");
			returnValue = null;
		}

		return returnValue;

	}

	public static URI construct_uri(String uri) {
		URI returnValue = null;
		try { 
			returnValue = new URI(PROTOCOL + "://" + HOST + ":" + PORT + APIDIR + "?" + uri);
			} catch ( URISyntaxException e ) {
				Log.e(LOGTAG, "URI Syntax Exception!");
				e.printStackTrace();
			}
		Log.i(LOGTAG, "Constructed URI: " + returnValue.toString());
		return returnValue;
		}
	}
