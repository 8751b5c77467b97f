/*
 * Holds one leg of a journey: its route, transport method, and an ordered list of Stop objects
 * appended one at a time and read back by index.
 */
package com.branora.brisdroid.classes;

import com.branora.brisdroid.utils.Log;

import java.util.ArrayList;

public class JourneyLeg {

	public int journeyId;
	public String routeName;
	public String displayName; // routeName, with transport method appended unless it is a bus
	public String method;

	private ArrayList<Stop> stops;

	// logging
	private static final String LOGTAG = "BrisDroid-JourneyLeg";

	public JourneyLeg(int journeyId, String routeName, String method) {
		this.journeyId = journeyId;
		this.routeName = routeName;
		this.method = method;

		this.stops = new ArrayList<Stop>();

		displayName = routeName;
		// method must be non-null. For example, route "100" with "train" displays as "100 train",
		// while "bus" leaves it as "100".
		if (!method.equals("bus")) {
			displayName += " " + method;
		}
	}

	// append to stops
	public void addStop(Stop stop) {
		Log.i(LOGTAG, "Adding stop: " + stop.toString());
		stops.add(stop);
	}

	public int stopCount() {
		return stops.size();
	}

	public Stop getStop(int i) {
		return stops.get(i);
	}
}
