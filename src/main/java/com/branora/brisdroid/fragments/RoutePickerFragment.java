/*
 * Turns one journey, passed in as a JSON string argument, into an on-screen list of legs. onCreate
 * parses the string once into json, and onCreateView reads it to fill in the time header and build
 * one block of text views per leg. That block replaces the placeholder trip view in the inflated
 * layout. While the views are built, a short spoken-style summary of the journey is put together
 * in vocalText and stored in a hidden TextView beside the block.
 */
package com.branora.brisdroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragment;
import com.branora.brisdroid.utils.Log;
import com.branora.brisdroid.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutePickerFragment extends SherlockFragment {
	
	/**
	 * Raw argument text, kept alongside the parsed json that onCreateView reads.
	 */
	private String jsonString;
    private JSONObject json;
    private static final String LOGTAG = "BrisDroid-RoutePickerFragment";
    /**
     * Indexed directly by a count, so the index equals the number it words, e.g. DIGITS[2] is
     * "twice".
     */
    public static final String[] DIGITS = new String[] { "no times", "once", "twice", "three times", "four times", "five times", "six times", "seven times", "eight times", "nine times", "ten times" };
    /**
     * Stays null until onCreateView sets it from the start and end times and the first leg.
     */
    public String vocalText = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle holding "jsonString", since
        // getArguments() is used without a check.
        jsonString = getArguments().getString("jsonString");
        try {
			// A missing or malformed route leaves json empty, so the page shows no route.
			json = new JSONObject(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
			json = new JSONObject();
		}
    }
	
	
	/** 
     * Method called on inflation of the fragment. This is where the 
     * route information from the JSON is made into a presentable
     * UI. Also, a private RelativeLayout that contains the best route information
     * gets added to a parent LinearLayout which can be accessed by other parts 
     * of the application.
     */
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// This view is returned even if reading the JSON fails partway, so the caller always gets
		// the inflated layout.
		View v = inflater.inflate(R.layout.route_picker_fragment, container, false);

        try { 		
        	TextView journeyTime = (TextView)v.findViewById(R.id.textTimes);
        	// build the vocal summary of the journey
        	vocalText = json.getString("startTime").replace('.', ':') + " to " + json.getString("endTime").replace('.', ':');
        	journeyTime.setText(json.getString("startTime") + " - " + json.getString("endTime"));

            
            LinearLayout parentLayout = (LinearLayout)v.findViewById(R.id.tripContainer);
            RelativeLayout tripInformation = (RelativeLayout)v.findViewById(R.id.tripInformation);
            // The placeholder is taken out, and routeLayout is added to the same parent after the
            // loop, so the built block ends up as a later child.
            parentLayout.removeView(tripInformation);
            RelativeLayout routeLayout = new RelativeLayout(getActivity());
            routeLayout.setBackgroundResource(R.drawable.table);
            routeLayout.setId(1337);
            
            // Create the new RelativeLayout which will be added to the LinearLayout to show on screen
            LayoutParams routeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            routeParams.setMargins(5, 10, 5, 5); //left, top, right, bottom
            routeParams.addRule(RelativeLayout.BELOW, R.id.textTimes);
            // These assignments replace the constructor's sizes, so the block ends up full width
            // with wrap-content height.
            routeParams.height = LayoutParams.WRAP_CONTENT;
            routeParams.width = LayoutParams.MATCH_PARENT;
            routeLayout.setLayoutParams(routeParams);
           
            // Legs are read from keys "leg_0" to "leg_(legCount-1)"; a count of zero leaves the
            // block empty.
            int legCount = json.getInt("legCount");
     
            for (int i = 0; i < legCount; i++) {
            	JSONObject leg = json.getJSONObject("leg_" + Integer.toString(i));
            	
            	
            	TextView subHeader = new TextView(getActivity());          	
            	
            	// the following section places the text at the correct 
            	// positions relative to other information in the leg.
            	
            	
            	LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            	// Each leg i gives its views ids i*10000+1 to i*10000+5. The first leg sits at the
            	// top, and each later subheader goes below the previous leg's last view, e.g. leg
            	// i=2 uses 20001 to 20005 and its subheader sits below 10005.
            	if (i == 0) {
            		params.setMargins(10, 0, 0, 0); //left, top, right, bottom
            		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            	} else {
            		params.setMargins(10, 18, 0, 0);
            		params.addRule(RelativeLayout.BELOW, ((i-1)*10000 + 5));
            	}
            	
            	
            	// Show large subheading for the leg
            	subHeader.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            	String fullRoute = Utilities.formatStopName(leg.getString("shortRouteName"), false);
            	String subHeadStr = Integer.toString(i+1) + ". Take the ";
            	
            	// Insert route icon
            	String method = leg.getString("method");
              	ImageView icon = new ImageView(getActivity());
            	LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	// The icon sits under this leg's subheader (id i*10000+1), in the space left by
            	// the 40-pixel indent of the "From" title.
            	iconParams.setMargins(-10, 30, 0, 0);
            	iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            	iconParams.addRule(RelativeLayout.BELOW, ((i*10000) + 1));
            	icon.setLayoutParams(iconParams);
            	routeLayout.addView(icon);
            	
            	// A method other than train, bus or ferry leaves the icon with no image, but it
            	// has already been added to the layout.
            	if (method.equals("train")) {
            		icon.setImageResource(R.drawable.ic_action_train);
            	} else if (method.equals("bus")) {
            		icon.setImageResource(R.drawable.ic_action_bus);
            	} else if (method.equals("ferry")) {
            		icon.setImageResource(R.drawable.ic_action_ferry);
            	}

            	// Bus routes get no suffix, while trains and ferries have the method appended,
            	// e.g. "<route> train".
            	if (method.equals("train") || method.equals("ferry")) {
            		fullRoute = fullRoute+" "+method;
            	}
            	
            	subHeadStr = subHeadStr + fullRoute;
            	
            	// Only the first leg adds to the summary. The transfer count is legCount - 1, so
            	// three legs add "transferring twice".
            	if (i == 0) {
            		if (legCount > 1) {
            			final int transfers = legCount - 1;
            			vocalText += ", starting with the " + fullRoute + " and transferring " + DIGITS[transfers];
            		} else {
            			vocalText += ", taking only the " + fullRoute;
            		}
            	}
            	
            	// For the first leg this gives, e.g., "1. Take the <route> at <departTime>:".
            	subHeadStr += " at " + leg.getString("departTime") + ":";
            	subHeader.setText(subHeadStr);
            	subHeader.setId((i*10000 + 1));
            	subHeader.setLayoutParams(params);
            	routeLayout.addView(subHeader);
            	
            	
            	// show details - "from" 
            	TextView fromTitle = new TextView(getActivity());         	
            	LayoutParams fromTitleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	fromTitleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            	fromTitleParams.setMargins(40, 0, 0, 0); // left, top, right, bottom
            	fromTitleParams.addRule(RelativeLayout.BELOW, i*10000 + 1);
            	fromTitle.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            	fromTitle.setText("From: " + Utilities.formatStopName(leg.getString("departStopShort"), false));
            	fromTitle.setId(i*10000 + 2);
            	fromTitle.setLayoutParams(fromTitleParams);
            	routeLayout.addView(fromTitle);
            	
            	// "from" text
            	TextView fromStop = new TextView(getActivity());
            	LayoutParams fromStopParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	fromStopParams.addRule(RelativeLayout.ALIGN_LEFT, i*10000 + 2);
            	fromStopParams.addRule(RelativeLayout.BELOW, i*10000 + 2);
            	fromStop.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
            	// The full stop name is shown only when it differs from the short one. The view is
            	// still added when empty, so the next views anchored to id +3 can still find it.
            	if (!leg.getString("departStopShort").equals(leg.getString("departStopFull"))) {
            		fromStop.setText(Utilities.formatStopName(leg.getString("departStopFull"), true));
            	}
            	fromStop.setId(i*10000 + 3);
            	fromStop.setLayoutParams(fromStopParams);
            	routeLayout.addView(fromStop);
            	
            	// "to" title
            	TextView toTitle = new TextView(getActivity());
            	LayoutParams toTitleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	toTitleParams.addRule(RelativeLayout.ALIGN_LEFT, i*10000 + 3);
            	toTitleParams.addRule(RelativeLayout.BELOW, i*10000 + 3);
            	toTitle.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            	toTitle.setText("To: " + Utilities.formatStopName(leg.getString("arriveStopShort"), false));
            	toTitle.setId(i*10000 + 4);
          
            	toTitle.setLayoutParams(toTitleParams);
            	routeLayout.addView(toTitle);
            	
            	// "to" text
            	TextView toStop = new TextView(getActivity());
            	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	params.addRule(RelativeLayout.ALIGN_LEFT, i*10000 + 4);
            	// The "to" detail view gets id +5, which the next leg's subheader uses as its
            	// anchor.
            	params.addRule(RelativeLayout.BELOW, i*10000 + 4);
            	toStop.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
            	if (!leg.getString("arriveStopShort").equals(leg.getString("arriveStopFull"))) {
            		toStop.setText(Utilities.formatStopName(leg.getString("arriveStopFull"), true));
            	}
            	toStop.setId(i*10000 + 5);
            	toStop.setLayoutParams(params);
            	routeLayout.addView(toStop);

            }
           		
            // The block is attached only after every leg has been read. A JSONException inside the
            // loop leaves it unattached, even though the placeholder was already removed.
            parentLayout.addView(routeLayout);  
            
            // Make hidden TextView with vocalText
            TextView vocalTextView = new TextView(getActivity());
            vocalTextView.setId(234567);
            vocalTextView.setText(vocalText);
            // GONE takes up no screen space, but the text can still be read from this view by its
            // id.
            vocalTextView.setVisibility(View.GONE);
            parentLayout.addView(vocalTextView);
        } catch (JSONException e) {
			// The error is only logged, and the partly built view is still returned below.
			Log.e(LOGTAG, "JSONException: " + e.getMessage());
		}  
        return v;
    }

}
