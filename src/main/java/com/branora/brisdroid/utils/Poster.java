/*
 * Turns a list of key pairs into a URL-encoded form body, writes it to an HTTP connection that
 * sends the app's user agent, and returns the whole response body as one string. The one-argument
 * overload passes an empty list to the full method. After the response is read, the writer is
 * closed and the connection disconnected.
 */
package com.branora.brisdroid.utils;

import android.content.Context;

import com.branora.brisdroid.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Poster {

	/**
	 * An empty list gives an empty body, but the connection still opens with output enabled and
	 * writes it.
	 */
	public String getData(Context c, String url) throws IOException {
		ArrayList<KeyPair> data = new ArrayList<KeyPair>();
		return this.getData(c, url, data);
	}

	public String getData(Context c, String url, ArrayList<KeyPair> params)
			throws IOException {

		String data = "";
		// The flag puts "&" before every pair except the first, so pairs a=1 and b=2 give
		// "a=1&b=2".
		boolean firstLoopDone = false;

		for (KeyPair key : params) {
			if (firstLoopDone) {
				data += "&";
			} else {
				firstLoopDone = true;
			}

			// Keys and values are both encoded as UTF-8, so a space becomes "+" and "&" becomes
			// "%26", keeping pair boundaries intact.
			data += URLEncoder.encode(key.getKey(), "UTF-8") + "="
					+ URLEncoder.encode(key.getValue(), "UTF-8");
		}

		// Send Data
		URL urli = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) urli.openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("User-Agent", MainApplication.USERAGENT);
		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		try {
			wr.write(data);
			wr.flush();

			// The response is read in full before the finally block closes the writer and
			// disconnects.
			return inputStreamToString(conn.getInputStream());
		} finally {
			wr.close();
			conn.disconnect();
		}
	}

	private static String inputStreamToString(InputStream is)
			throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while ((line = rd.readLine()) != null) {
			// readLine drops line terminators, so a response of "a\nb" comes back as "ab".
			total.append(line);
		}

		// Return full string
		return total.toString();
	}

}
