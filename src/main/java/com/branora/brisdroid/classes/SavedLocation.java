/*
 * Represents a saved place by an optional alias, street and suburb. Its setters normalise blank
 * values to null, so every constructor, including the Parcel one, stores null for missing parts.
 * Instances sort by alias, then suburb, then street, ignoring case and with nulls last. They can
 * be passed between Android components either serialised or parcelled, and the parcel layout is
 * the three strings in a fixed order.
 */
package com.branora.brisdroid.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SavedLocation implements Comparable<SavedLocation>, Serializable, Parcelable {

    private static final long serialVersionUID = 6772074942193130596L;

    private String alias = null;
    private String street = null;
    private String suburb = null;

    public SavedLocation(String alias, String street, String suburb) {
        setAlias(alias);
        setStreet(street);
        setSuburb(suburb);
    }

   public SavedLocation(String street, String suburb) {
       this(null, street, suburb);
   }

   public SavedLocation(Parcel parcel) {
	   // Java evaluates arguments left to right, so the three reads consume alias, street and
	   // suburb in the order writeToParcel wrote them.
	   this(parcel.readString(), parcel.readString(), parcel.readString());
   }

    @Override
    public int compareTo(SavedLocation another) {
        int result = 0;

        // The same instance short-circuits to 0. Two fields match when both are null or equal
        // ignoring case. Otherwise a null side ranks after a non-null one; for example, a null
        // alias against "Work" gives 1, putting the null one later.
        if (this != another) {
            // firstly, compare aliases (case-insensitive, nulls sorted last)
            if ((alias == null && another.alias == null) || (alias != null && alias.equalsIgnoreCase(another.alias))) {
                // then, compare suburb (also treating as case-insensitive)
                if ((suburb == null && another.suburb == null) || (suburb != null && suburb.equalsIgnoreCase(another.suburb))) {
                    // finally, compare street (treat as case-insensitive too)
                    if ((street == null && another.street == null) || (street != null && street.equalsIgnoreCase(another.street))) {
                        result = 0;
                    }
                    else {
                        result = street == null ? 1 :
                                 another.street == null ? -1 :
                                 street.compareToIgnoreCase(another.street);
                    }
                }
                else {
                    result = suburb == null ? 1 :
                             another.suburb == null ? -1 :
                             suburb.compareToIgnoreCase(another.suburb);
                }
            }
            else {
                result = alias == null ? 1 :
                         another.alias == null ? -1 :
                         alias.compareToIgnoreCase(another.alias);
            }
        }

        return result;
    }

    public String getAlias() {
        return alias;
    }

    public String getStreet() {
        return street;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setAlias(String newAlias) {
        // Whitespace-only input such as "  " becomes null, while non-blank values are stored
        // untrimmed, so " Home " keeps its spaces. The other two setters follow the same rule.
        if (newAlias == null || newAlias.trim().equals("")) {
            this.alias = null;
        }
        else {
            this.alias = newAlias;
        }
    }

    public void setStreet(String newStreet) {
        if (newStreet == null || newStreet.trim().equals("")) {
            this.street = null;
        }
        else {
            this.street = newStreet;
        }
    }

    public void setSuburb(String newSuburb) {
        if (newSuburb == null || newSuburb.trim().equals("")) {
            this.suburb = null;
        }
        else {
            this.suburb = newSuburb;
        }
    }

    @Override
    public String toString() {
        return String.format("SavedLocation [alias=%s, suburb=%s, street=%s]", alias, suburb, street);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	// same order as read by SavedLocation(Parcel)
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(alias);
		dest.writeString(street);
		dest.writeString(suburb);
	}

	/**
	 * Required by Parcelable so the framework can rebuild instances; it delegates to the Parcel
	 * constructor.
	 */
	public static final Creator<SavedLocation> CREATOR = new Creator<SavedLocation>() {
		@Override
		public SavedLocation createFromParcel(Parcel source) {
			return new SavedLocation(source);
		}

		@Override
		public SavedLocation[] newArray(int size) {
			return new SavedLocation[size];
		}
	};
}
