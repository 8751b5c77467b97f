/*
 * Binds a list of SavedLocation objects to two-line list rows, reusing recycled row views and
 * inflating a new one only when none is supplied. When there is an alias, the row shows it on top
 * with street and suburb beneath. Otherwise it shows the suburb over the street, with bracketed
 * placeholders for missing parts.
 */
package com.branora.brisdroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.branora.brisdroid.classes.SavedLocation;

import java.util.ArrayList;

public class SavedLocationListAdapter extends ArrayAdapter<SavedLocation> {

	private ArrayList<SavedLocation> items;
	private Context context;
	
	public SavedLocationListAdapter(Context context, int textViewResourceId, ArrayList<SavedLocation> objects) {
		super(context, textViewResourceId, objects);
		
		this.context = context;
		// This is the same list instance the ArrayAdapter was given, so getView indexes the items
		// the adapter counts.
		this.items = objects;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.favourite_locations_list_item, null);
        }

        SavedLocation location = items.get(position);

        if (location != null) {
        	String alias = location.getAlias();
        	String street = location.getStreet();
        	String suburb = location.getSuburb();
        	String line1 = null;
        	String line2 = null;

        	// SavedLocation's setters turn blank strings into null, so these null checks also
        	// cover empty input. Example: alias "Home", street "1 Main St" and no suburb gives
        	// "Home" over "[street] 1 Main St".
        	if (alias != null) {
        		line1 = alias;
        		// which of the following to put on second line?
        		if (suburb == null && street == null) {
        			line2 = "";
        		}
        		else if (suburb == null) {
        			line2 = "[street] " + street;
        		}
        		else if (street == null) {
        			line2 = "[suburb] " + suburb;
        		}
        		else {
        			line2 = String.format("%s, %s", street, suburb);
        		}
        	}
        	else if (suburb != null) {
        		if (street != null) {
        			line1 = suburb;
        			line2 = street;
        		}
        		else {
        			line1 = suburb;
        			line2 = "[no street]";
        		}
        	}
        	else {
    			// With neither alias nor suburb, the street goes on top; if there is no street
    			// either, line1 stays null.
    			line1 = street;
    			line2 = "[no suburb]";
        	}

        	TextView text1 = (TextView) v.findViewById(R.id.text1);
        	TextView text2 = (TextView) v.findViewById(R.id.text2);

        	text1.setText(line1);
        	text2.setText(line2);
        }

        return v;
    }
}
