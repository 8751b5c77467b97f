package com.branora.brisdroid.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branora.brisdroid.API;
import com.branora.brisdroid.MainApplication;
import com.branora.brisdroid.Network;
import com.branora.brisdroid.adapters.DatabaseAdapter;
import com.branora.brisdroid.classes.MyLocation;
import com.branora.brisdroid.helpers.AppRater;
import com.branora.brisdroid.helpers.ChangeLog;
import com.branora.brisdroid.helpers.LocationManagerManager;
import com.branora.brisdroid.utils.KeyPair;
import com.branora.brisdroid.utils.Log;
import com.branora.brisdroid.utils.Poster;
import com.branora.brisdroid.utils.Utilities;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The main planner form. It validates the input, runs the route search in a background task, and
 * routes the results to the picker activities. It can also fill a side from saved locations,
 * contacts or the nearest stop.
 */
public class JourneyPlannerActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener, TextToSpeech.OnInitListener {
    private static final String LOGTAG = "BrisDroid-Main";

    static final int NOTIFICATION_DISTANCE = 500;

    // Constants for onActivityResult
    static final int LOCATION_ACTIVITY_ID = 10;
    static final int OPTIONS_ACTIVITY_ID = 20;
    static final int CONTACTS_ACTIVITY_ID = 30;

    // Chosen locations for an ambiguous search; -1 when unset
    public static int locationTo = -1;
    public static int locationFrom = -1;


    public static JSONObject routeData = null; // JSON data returned as a result of a search

    // which time mode is searched for in the spinner
    public String[] timeSearchArray = {"LeaveAfter", "ArriveBefore", "FirstServices", "LastServices"};
    public String[] checkedArray = {"false", "true"};
    public ProgressDialog dialog = null;
    public SearchTask searchTask = null;
    // lmm is the LocationManagerManager helper class for GPS and Wifi
    public LocationManagerManager lmm;
    private EditText fromStreet;
    private EditText fromSuburb;
    private EditText toStreet;
    private EditText toSuburb;
    private CheckBox useBus;
    private CheckBox useTrain;
    private CheckBox useFerry;
    private LinearLayout fromButton;
    private LinearLayout toButton;
    private Spinner timeSearchMode;
    // timeLabel is the view for when the time changes
    private TextView timeLabel;
    /**
     * The time is held in 12-hour form. SearchHour is always 1..12 and TimeMeridiem is Calendar.AM
     * or Calendar.PM; every path that sets them keeps this range.
     */
    private int SearchHour;
    private int SearchMinute;
    private int TimeMeridiem;
    private Spinner dateSpinner;
    private ArrayList<String> humanDates = new ArrayList<String>();
    private ArrayList<String> machineDates = new ArrayList<String>();
    // internalStartLocation and internalEndLocation are strings that can be set by other parts of the code to override
    // what is in the form fields. They will already be formed
    private String internalStartLocation = null;
    private String internalEndLocation = null;
    private ActionBar actionBar;

    /**
     * Current time used to initialise the time picker
     */
    final Calendar c = Calendar.getInstance();
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
    // Converts the picker's 24-hour value: 0 gives 12 AM, 12 gives 12 PM, 17 gives 5 PM. It is
    // then rounded like resetTime.
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        SearchHour = hourOfDay;
        if (SearchHour >= 12) {
            SearchHour = SearchHour - 12;
            TimeMeridiem = Calendar.PM;
        } else {
            TimeMeridiem = Calendar.AM;
        }
        if (SearchHour == 0) {
            SearchHour = 12;
        }
        SearchMinute = minute;
        roundTime();
        updateDisplay();
    }
         };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journey_planner);

        // Set up the ActionBar and Drop down menu
        actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(actionBar.getThemedContext(), R.array.menuArray, R.layout.sherlock_spinner_item);
        list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(list, this);
        actionBar.setSelectedNavigationItem(MainApplication.MENU_JOURNEY_PLANNER);

        // Get the default location manager
        lmm = new LocationManagerManager(this);

        // If location error should be shown do so here
        if (lmm.shouldShowError()) {
            String message = "BrisDroid works best with full geolocation capabilities. Accuracy can be improved by changing the following settings:\n\n";
            if (lmm.showWifiError())
                message = message.concat("- Turning on Wifi\n");
            if (lmm.showGPSError())
                message = message.concat("- Turning on GPS\n");
            if (lmm.showNetworkError())
                message = message.concat("- Enabling location services\n");
            // Drops the final newline. The base text already ends in one, so this never cuts
            // visible text even when no item is added.
            message = message.substring(0, message.length() - 1);

            final String settingsAction;
            // Wifi settings are offered only when GPS and network are both available, since then
            // only Wifi can be missing. Otherwise the location settings are opened.
            if (lmm.isGPSAvailable() && lmm.isNetworkAvailable())
                settingsAction = Settings.ACTION_WIFI_SETTINGS;
            else
                settingsAction = Settings.ACTION_LOCATION_SOURCE_SETTINGS;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater factory = LayoutInflater.from(this);
            final View view = factory.inflate(R.layout.location_warning_dialog, null);
            final CheckBox dontShowAgain = (CheckBox) view.findViewById(R.id.checkBox);

            builder.setView(view)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("Check settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // If the user checked the box then update preferences to mark this done
                    if (dontShowAgain.isChecked()) lmm.updatePreferences();

                    Intent optionsIntent = new Intent(settingsAction);
                    startActivity(optionsIntent);
                }
            })
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If the user checked the box then update preferences to mark this done
                    if (dontShowAgain.isChecked()) lmm.updatePreferences();
                }
            });

            builder.show();
        }

        // Set up app rater
        AppRater ar = new AppRater(this);
        ar.appLaunched();


        // Check if internet connectivity is available
        if (!Network.isNetworkAvailable(getApplicationContext())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_no_internet)
            .setCancelable(false)
            .setPositiveButton("Check settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent optionsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(optionsIntent);
                }
            })
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        }

        // Define all the form elements
        fromStreet = (EditText) findViewById(R.id.FromStreet);
        fromSuburb = (EditText) findViewById(R.id.FromSuburb);
        toStreet = (EditText) findViewById(R.id.ToStreet);
        toSuburb = (EditText) findViewById(R.id.ToSuburb);
        useBus = (CheckBox) findViewById(R.id.UseBus);
        useTrain = (CheckBox) findViewById(R.id.UseTrain);
        useFerry = (CheckBox) findViewById(R.id.UseFerry);
        timeSearchMode = (Spinner) findViewById(R.id.TimeSearchMode);
        dateSpinner = (Spinner) findViewById(R.id.dateSpinner);

        // timeLabel is the text field which displays the currently selected time
        timeLabel = (TextView) findViewById(R.id.timeLabel);

        // Entire layouts for the "From" and "To" location buttons
        fromButton = (LinearLayout) findViewById(R.id.fromLabelGroup);
        toButton = (LinearLayout) findViewById(R.id.toLabelGroup);

        // Add a click listener to call the TimePickerDialog
        // TimePickerDialog is a dialogue box included in the Android SDK
        resetTime();
        timeLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Convert 12-hour format back to 24-hour format as requested by the TimePickerDialog
                int hour24Time = SearchHour % 12;
                // 12 counts as 0, then PM adds 12, e.g. 12 AM becomes 0 and 5 PM becomes 17.
                if (TimeMeridiem == Calendar.PM) {
                    hour24Time = hour24Time + 12;
                }
                TimePickerDialog dialog = new TimePickerDialog(JourneyPlannerActivity.this,
                        mTimeSetListener, hour24Time, SearchMinute, false);
                dialog.show();
            }
        });

        // When the user types in a field clear any current internal location setting and change the colour of the
        // relevant fields, whilst also removing any internal locations and resetting their colours
        class MyTextWatcher implements TextWatcher {
            private EditText view;

            public MyTextWatcher(EditText view) {
                this.view = view;
            }

            /**
             * Typing into either field of a side drops that side's internal location, so the typed
             * text is searched instead.
             */
            public void afterTextChanged(Editable s) {
                if (view == fromStreet || view == fromSuburb) {
                    fromStreet.setTextAppearance(JourneyPlannerActivity.this, R.style.NormalText);
                    fromSuburb.setTextAppearance(JourneyPlannerActivity.this, R.style.NormalText);
                    internalStartLocation = null;
                } else {
                    toStreet.setTextAppearance(JourneyPlannerActivity.this, R.style.NormalText);
                    toSuburb.setTextAppearance(JourneyPlannerActivity.this, R.style.NormalText);
                    internalEndLocation = null;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Didn't need the code here but the class can't work without it
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }

        // Each field gets its own watcher so it knows which pair and which internal location to
        // reset. Any setText on these fields, including ones from code, triggers it.
        fromStreet.addTextChangedListener(new MyTextWatcher(fromStreet));
        fromSuburb.addTextChangedListener(new MyTextWatcher(fromSuburb));
        toStreet.addTextChangedListener(new MyTextWatcher(toStreet));
        toSuburb.addTextChangedListener(new MyTextWatcher(toSuburb));


        fromButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<String> items = new ArrayList<String>();
                items.add("Saved locations");
                items.add("My current location");
                items.add("Contacts");

                AlertDialog.Builder builder = new AlertDialog.Builder(JourneyPlannerActivity.this);
                builder.setTitle("Choose Start Location");
                builder.setAdapter(new ArrayAdapter<String>(JourneyPlannerActivity.this, R.drawable.list_item, items), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            selectFavouriteLocation("start");
                        } else if (item == 1) {
                            new NearestStopTask().execute(new String[] {"start"});
                        } else if (item == 2) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
                            startActivityForResult(intent, CONTACTS_ACTIVITY_ID);
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        toButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<String> items = new ArrayList<String>();
                items.add("Saved locations");
                items.add("My current location");
                items.add("Contacts");

                AlertDialog.Builder builder = new AlertDialog.Builder(JourneyPlannerActivity.this);
                builder.setTitle("Choose End Location");
                builder.setAdapter(new ArrayAdapter<String>(JourneyPlannerActivity.this, R.drawable.list_item, items),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            selectFavouriteLocation("end");
                        } else if (item == 1) {
                            new NearestStopTask().execute(new String[] {"end"});
                        } else if (item == 2) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
                            // The +1 tells onActivityResult to fill the end fields.
                            startActivityForResult(intent, CONTACTS_ACTIVITY_ID + 1);
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // If the time search type changes to Last or First then hide the label which allows a user to set the time
        timeSearchMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Hide or show the setting TextView
                if (position >= 2) {
                    timeLabel.setVisibility(View.GONE);
                } else {
                    timeLabel.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                // Don't particularly need this
                // but it has to exist in order to implement OnItemSelectedListener() or something
            }

        });

        // Populate dateSpinner with the 25 dates starting at the current date
        Calendar equivCalendar = Calendar.getInstance(TimeZone.getTimeZone("Australia/Brisbane")); // Start with the calendar object at the present date
        SimpleDateFormat humanFormat = new SimpleDateFormat("EEEE (MMM d)", Locale.US);
        SimpleDateFormat todayFormat = new SimpleDateFormat("EEEE");
        SimpleDateFormat machineFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        for (int i = 0; i < 25; i++) {

            Date newDate = equivCalendar.getTime();
            String humanDate;
            if (i == 0) {
                humanDate = "Today (" + todayFormat.format(newDate) + ")";
            } else if (i == 1) {
                humanDate = "Tomorrow (" + todayFormat.format(newDate) + ")";
            } else {
                humanDate = humanFormat.format(newDate);
            }

            String machineDate = machineFormat.format(newDate);
            humanDates.add(humanDate);
            machineDates.add(machineDate);
            equivCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        ArrayAdapter<String> spinnerArrayAdapter =
            new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, humanDates);

        dateSpinner.setAdapter(spinnerArrayAdapter);

        // If it's the first time this version is run then show the ChangeLog
        ChangeLog cl = new ChangeLog(this);
        // Shown on the first run of a new version, but not on the very first install.
        if (cl.firstRun() && !cl.firstRunEver()) {
            cl.getLogDialog().show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clear any hanging dialogs or tasks
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        dialog = null;
    }

    public void resetFields() {
        Log.i(LOGTAG, "Resetting fields...");
        toStreet.setText("");
        toSuburb.setText("");
        fromStreet.setText("");
        fromSuburb.setText("");
        timeSearchMode.setSelection(0);
        dateSpinner.setSelection(0);
        useBus.setChecked(true);
        useTrain.setChecked(true);
        useFerry.setChecked(true);
        resetTime();
    }

    public void activateSearch() {
        Log.i(LOGTAG, "Loading options...");

        // Check that the suburbs are filled in
        if (fromStreet.getText().length() == 0 && fromSuburb.getText().length() == 0) {
            // Show a toast if the fields haven't been filled in
            Utilities.makeToast(JourneyPlannerActivity.this, "You need to enter a starting location.", Toast.LENGTH_SHORT);
        } else if (toStreet.getText().length() == 0 && toSuburb.getText().length() == 0) {
            Utilities.makeToast(JourneyPlannerActivity.this, "You need to enter an ending location.", Toast.LENGTH_SHORT);
        } else if (fromStreet.getText().toString().equals(toStreet.getText().toString())
                && fromSuburb.getText().toString().equals(toSuburb.getText().toString())) {
            Utilities.makeToast(JourneyPlannerActivity.this, "The starting and ending locations must be different.", Toast.LENGTH_SHORT);
        } else if (!useBus.isChecked() && !useTrain.isChecked() && !useFerry.isChecked()) {
            Utilities.makeToast(JourneyPlannerActivity.this, "You must select at least one transport method.", Toast.LENGTH_SHORT);
        } else {

            // Get the preferences for the page
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);


            // Check if any internal forms are set and change fields on the spot
            String thisFromStreet, thisFromSuburb, thisToStreet, thisToSuburb;

            // An internal location replaces both typed fields. The street is sent empty and the
            // stop name goes in the suburb field.
            if (internalStartLocation != null) {
                thisFromStreet = "";
                thisFromSuburb = internalStartLocation;
            } else {
                thisFromStreet = fromStreet.getText().toString();
                thisFromSuburb = fromSuburb.getText().toString();
            }

            if (internalEndLocation != null) {
                thisToStreet = "";
                thisToSuburb = internalEndLocation;
            } else {
                thisToStreet = toStreet.getText().toString();
                thisToSuburb = toSuburb.getText().toString();
            }



            // Set up the HashMap for the planner form objects
            Map<String, String> options = new HashMap<String, String>();
            options.put("FromStreet", thisFromStreet);
            options.put("FromSuburb", thisFromSuburb);
            options.put("ToStreet", thisToStreet);
            options.put("ToSuburb", thisToSuburb);
            // The spinner position indexes timeSearchArray directly, so the spinner entries must
            // stay in the same order as that array.
            options.put("TimeSearchMode", timeSearchArray[timeSearchMode.getSelectedItemPosition()]);
            // checkedArray index 1 is "true", so a checked box sends "true".
            options.put("UseBus", checkedArray[useBus.isChecked() ? 1 : 0]);
            options.put("UseTrain", checkedArray[useTrain.isChecked() ? 1 : 0]);
            options.put("UseFerry", checkedArray[useFerry.isChecked() ? 1 : 0]);

            options.put("SearchHour", Integer.toString(SearchHour));
            options.put("SearchMinute", Integer.toString(SearchMinute));
            options.put("TimeMeridiem", Utilities.ampm(TimeMeridiem));

            // Send the date as the yyyy-MM-dd value in machineDates currently selected by the spinner
            options.put("SearchDate", machineDates.get(dateSpinner.getSelectedItemPosition()));


            // Add advanced preferences
            options.put("MaximumWalkingDistance", settings.getString("planner_walkingDistance", "1000"));
            options.put("WalkingSpeed", settings.getString("planner_walkingSpeed", "Normal"));
            options.put("Priority", settings.getString("planner_priority", "Timeliness"));
            options.put("IncludeNonTranslinkServices", Boolean.toString(settings.getBoolean("planner_nonTranslink", true)));

            // Set by an earlier ambiguous search. They are sent only when not -1, then both are
            // reset so a choice applies to a single search.
            if (locationTo != -1) {
                options.put("ToLocation", Integer.toString(locationTo));
            }
            if (locationFrom != -1) {
                options.put("FromLocation", Integer.toString(locationFrom));
            }

            locationTo = -1;
            locationFrom = -1;
            Log.i(LOGTAG, "Here goes nothing...");

            searchTask = new SearchTask();
            searchTask.execute(options);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the location picker reruns the search, which now carries locationTo and
        // locationFrom.
        if (requestCode == LOCATION_ACTIVITY_ID) {
            // If the results were normal, regenerate the POST data based on the given alternative

            if (resultCode == RESULT_OK) {
                activateSearch();
            }

        } else if (requestCode == OPTIONS_ACTIVITY_ID) {
            if (resultCode == RESULT_OK) {

                Utilities.makeToast(JourneyPlannerActivity.this, "You selected option " + Integer.toString(RoutePickerActivity.selectedOption), Toast.LENGTH_LONG);

                // A JSON failure leaves journey null. toString then throws, and the catch shows a
                // toast instead of opening the map.
                JSONObject journey = null;
                try {
                    journey = RoutePickerActivity.json.getJSONObject("options").getJSONObject("route_" + Integer.toString(RoutePickerActivity.selectedOption));
                } catch (JSONException e) {
                    Log.e(LOGTAG, "JSONException: " + e.getMessage());
                }
                Intent intent = new Intent(this, MapViewerActivity.class);

                try {
                    intent.putExtra("json", journey.toString());
                } catch (NullPointerException e) {
                    Log.e(LOGTAG, "Failed to get journey JSON for route.");

                    Utilities.makeToast(JourneyPlannerActivity.this, "An unexpected error occurred, please try again later.", Toast.LENGTH_SHORT);

                    return;
                }

                startActivity(intent);
            }
        } else if (requestCode == CONTACTS_ACTIVITY_ID || requestCode == CONTACTS_ACTIVITY_ID + 1) {
            if (resultCode == RESULT_OK) {

                // Indicates which location is being set
                boolean fromLocation;
                if (requestCode == CONTACTS_ACTIVITY_ID) {
                    fromLocation = true;
                } else {
                    fromLocation = false;
                }

                Uri contactData = data.getData();

                // This c is the cursor and hides the Calendar field c inside this block. An empty
                // result changes nothing.
                Cursor c = managedQuery(contactData, null, null, null, null);
                if (c.moveToFirst()) {

                    int indexAddress = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
                    int indexStreet = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                    int indexSuburb = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);

                    String address = c.getString(indexAddress);
                    String street = c.getString(indexStreet);
                    String suburb = c.getString(indexSuburb);

                    String finalStreet;
                    String finalSuburb;
                    int comma;

                    // If both are set then the components are present, set street and suburb fields properly
                    if (street != null && suburb != null) {

                        finalStreet = street;
                        finalSuburb = suburb;

                    } else if (street != null) {
                        // If only the street is set, then the whole address is present, seperate it by a comma if present

                        // The whole address will be set but we can try and seperate it
                        comma = street.indexOf(',');
                        if (comma != -1) {
                            // Then a comma is present and can seperate the two correctly
                            finalStreet = street.substring(0, comma);
                            finalSuburb = street.substring(comma + 2);
                        } else {
                            // If no comma is set then just make the street the user inputted string
                            // It is considered better to have a correct street and no suburb than a comma-less
                            // suburb and no street
                            finalStreet = street;
                            finalSuburb = "";
                        }

                    } else if (suburb != null) {
                        // Otherwise there's only a suburb present, set the street to be blank...
                        finalStreet = "";
                        finalSuburb = suburb;
                    } else {
                        // Or the user has clicked on a contact with no address somehow, forget the world
                        return;
                    }

                    if (fromLocation) {
                        // Fill the fields
                        fromStreet.setText(finalStreet);
                        fromSuburb.setText(finalSuburb);
                    } else {
                        toStreet.setText(finalStreet);
                        toSuburb.setText(finalSuburb);
                    }

                    Log.i(LOGTAG, "Full Address: " + address);
                    Log.i(LOGTAG, "Street: " + street);
                    Log.i(LOGTAG, "Suburb: " + suburb);
                }

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.journey_planner, menu);
        // Item 0 is the debug entry, so it must stay first in the menu resource.
        if (!MainApplication.DEBUG) {
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId ()) {
        case R.id.debug:

            // Very useful for when you don't want to fill in every single bloody form item
            fromSuburb.setText(Utilities.getRandomSuburb());
            toSuburb.setText(Utilities.getRandomSuburb());
            SearchHour = 12;
            SearchMinute = 0;
            TimeMeridiem = Calendar.PM;
            useBus.setChecked(true);
            useTrain.setChecked(true);
            activateSearch();

            break;
        case R.id.find:
            activateSearch();
            break;
        case R.id.advanced:
            Intent advancedActivity = new Intent(getBaseContext(), JourneyPlannerAdvancedActivity.class);
            startActivity(advancedActivity);
            break;

        case R.id.reverse:
            Editable tempStreet = toStreet.getText();
            Editable tempSuburb = toSuburb.getText();

            // Saved before any setText, because each setText below runs a watcher that nulls the
            // internal location for that side. The swapped values are written back only after all
            // four fields are set.
            String tempInternalStart = internalStartLocation;
            String tempInternalEnd = internalEndLocation;

            toStreet.setText(fromStreet.getText());
            toSuburb.setText(fromSuburb.getText());

            fromStreet.setText(tempStreet);
            fromSuburb.setText(tempSuburb);

            internalStartLocation = tempInternalEnd;
            internalEndLocation = tempInternalStart;
            updateLocationColours();

            break;
        case R.id.preferences:
            Intent settingsActivity = new Intent(getBaseContext(), PreferencesActivity.class);
            startActivity(settingsActivity);
            break;
        }
        return true;
    }


    // Allow user to select a favourite location (place) by displaying a dialog of all
    // available places
    public void selectFavouriteLocation(final String startOrEnd) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The database and cursor stay open while the dialog shows. They are closed on dismiss,
        // which also follows an item click; the empty case closes them at once.
        final DatabaseAdapter database = new DatabaseAdapter(this);
        database.open();
        final Cursor cursor = database.fetchAllLocations();

        // If there are no places then show a message
        if (cursor.getCount() == 0) {

            Utilities.makeToast(JourneyPlannerActivity.this, "You don't have any saved locations.", Toast.LENGTH_SHORT);

            cursor.close();
            database.close();

            // And take the user to the saved locations activity
            Intent intent = new Intent(getApplicationContext(), FavouriteLocationsActivity.class);
            startActivity(intent);

        } else {

            // Otherwise populate the dialog with the location data
            final String[] from = new String[] { "suburb", "street" };
            final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.inverted_list_item_2, cursor, from, new int[] { R.id.text2, R.id.text1 });

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Get the location id
                    long id = adapter.getItemId(which);
                    Cursor c = database.fetchLocation(id);

                    String street = c.getString(c.getColumnIndex("street"));
                    String suburb = c.getString(c.getColumnIndex("suburb"));
                    c.close();

                    // setText here runs the watchers, so a saved location replaces any internal
                    // location on that side.
                    if (startOrEnd.equals("start")) {
                        fromStreet.setText(street);
                        fromSuburb.setText(suburb);
                    } else {
                        toStreet.setText(street);
                        toSuburb.setText(suburb);
                    }

                }
            });
            AlertDialog alert = builder.create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    cursor.close();
                    database.close();

                }
            });
            alert.show();
        }
    }

    // Possible problems that can occur in an error dialog
    static final Map<String, String> ERRORS = new HashMap<String, String>() {
        {
            put("NO-RESULTS", "No results were found for the locations and time provided.");
            put("UNDEFINED-PROBLEM", "An undefined error has occurred. Please try again.");
            put("NETWORK-ERROR", "The server could not be contacted. Check your connectivity and try again.");
            put("PARSE-ERROR", "The server was contactable, but returned incorrect data. Please try again.");
            put("BAD-FROM-LOCATION", "Your starting location could not be recognised. Try a different location.");
            put("BAD-TO-LOCATION", "Your ending location could not be recognised. Try a different location.");
        }};

        public void showErrorDialog(String error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Log.i(LOGTAG, "Building an error dialog for " + error);

            builder.setMessage(ERRORS.get(error))
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

    // Class that searches using API.routeWithOptions, called from activateSearch
    private class SearchTask extends AsyncTask <Map <String, String>, Void, Void> {

        // Result of the search: an error array, a status string or the route JSON
        private Object data;

        // onPreExecute() is run when the thread is about to be started. It can manipulate the UI.
        @Override
        protected void onPreExecute() {
            // The dialog is cancellable; cancel(true) makes AsyncTask call onCancelled instead of
            // onPostExecute.
            dialog = ProgressDialog.show(JourneyPlannerActivity.this, "", "Loading. Please wait...", true, true, new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface which) {
                    cancel(true);
                }
            });
        }

        // doInBackground runs the background thread itself. It can't directly manipulate the UI.
        @Override
        protected Void doInBackground(Map<String, String>... options) {


            data = API.routeWithOptions(options[0]);

            return null;

        }

        // onPostExecute() is run after the task is complete, returning its return value It can manipulate the UI.
        @Override
        protected void onPostExecute(Void res) {

            // kill the dialog
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // data is a String[] {"error", code}, the String "ambiguous", or otherwise the route
            // JSON. A String[] not starting with "error", or any other String, does nothing.
            if (data instanceof String[]) {

                String result[] = (String[]) data;

                // If there was an error, show it
                if (result[0].equals("error")) {
                    Log.e(LOGTAG, "Error detected: " + result[1]);
                    showErrorDialog(result[1]);
                }

            } else if (data instanceof String) {

                // Ambiguous location
                if (((String) data).equals("ambiguous")) {
                    Intent intent = new Intent(JourneyPlannerActivity.this, LocationPickerActivity.class);

                    // Either value is null when that side was typed rather than set internally.
                    intent.putExtra("fromLocation", internalStartLocation);
                    intent.putExtra("toLocation", internalEndLocation);
                    startActivityForResult(intent, LOCATION_ACTIVITY_ID);
                }

            } else {
                // All is normal, show the route picker.
                Log.i(LOGTAG, "API returned a JSONObject (as expected)");

                // Move on to the route picker activity
                Intent intent = new Intent(JourneyPlannerActivity.this, RoutePickerActivity.class);
                intent.putExtra("jsonString", data.toString());
                startActivityForResult(intent, OPTIONS_ACTIVITY_ID);

            }
        }

        // Called when the user presses the cancel button on the ProgressDialog
        @Override
        protected void onCancelled() {

            // kill the dialog
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Utilities.makeToast(JourneyPlannerActivity.this, "Search cancelled.", Toast.LENGTH_SHORT);
        }

    }

    // Convenience subroutine for resetting the time label
    public void resetTime() {

        // c is read once, when the activity object is built, so every reset returns to that
        // moment, not the current clock. Calendar.HOUR is 0..11, so 0 is shown as 12.
        SearchHour = c.get(Calendar.HOUR);
        if (SearchHour == 0) {
            // If the hour is 0, it is better to be 12:45pm than 0:45pm
            SearchHour = 12;
        }
        SearchMinute = c.get(Calendar.MINUTE);
        TimeMeridiem = c.get(Calendar.AM_PM);

        // Round minutes
        roundTime();

        updateDisplay();
    }

    // Round minutes
    private void roundTime() {

        // Round up to the next multiple of five minutes
        SearchMinute = (int) (Math.ceil((double) SearchMinute / 5) * 5.00);

        // 60 minutes rolls into the next hour, e.g. 3:58 becomes 4:00.
        if (SearchMinute == 60) {
            // This happens if SearchMinute is above 55
            SearchMinute = 0;
            SearchHour++;
            // The roll from 11 to 12 crosses noon or midnight and toggles TimeMeridiem, e.g.
            // 11:58am becomes 12:00pm.
            if (SearchHour == 12) {
                if (TimeMeridiem == Calendar.AM) {
                    TimeMeridiem = Calendar.PM;
                } else {
                    TimeMeridiem = Calendar.AM;
                }
            }
        }

        // The hour is kept in 1..12, so the roll from 12 gives 13, which wraps to 1.
        if (SearchHour == 13) {
            SearchHour = 1;
        }

    }

    // Convenience subroutine for changing the display
    private void updateDisplay() {
        // Hour and minute are separated by a colon, followed by the lowercased meridiem with no
        // space.
        timeLabel.setText(
            new StringBuilder()
            .append(Utilities.pad(SearchHour)).append(":")
            .append(Utilities.pad(SearchMinute))
            .append(Utilities.ampm(TimeMeridiem).toLowerCase())
            );
    }

    // Convenience subroutine for changing the colour of the location fields if they are using
    // internal location
    private void updateLocationColours() {

        // This only ever applies LocationText. The watcher is what switches back to NormalText.
        if (internalStartLocation != null) {

            fromStreet.setTextAppearance(this, R.style.LocationText);
            fromSuburb.setTextAppearance(this, R.style.LocationText);
        }

        if (internalEndLocation != null) {

            toStreet.setTextAppearance(this, R.style.LocationText);
            toSuburb.setTextAppearance(this, R.style.LocationText);
        }

        Log.i(LOGTAG, "Start location: " + internalStartLocation);
        Log.i(LOGTAG, "End location: " + internalEndLocation);

    }

    @Override
    protected void onResume() {
        super.onResume();

        actionBar.setSelectedNavigationItem(MainApplication.MENU_JOURNEY_PLANNER);

        // Restart TTS (unless already running)
        boolean useTTS = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useTextToSpeech", false);
        if (useTTS && MainApplication.TTS == null) { // If it's enabled but doesn't exist yet
            // Begin loading it
            MainApplication.TTS = new TextToSpeech(this, this);
        } else if (!useTTS && MainApplication.TTS != null) {
            MainApplication.TTS.shutdown();
            MainApplication.TTS = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The internal locations are not held by any view, so they are saved here by hand.
        outState.putString("internalStartLocation", internalStartLocation);
        outState.putString("internalEndLocation", internalEndLocation);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Assigned after super, which restores the field text. A watcher firing on that text would
        // otherwise clear these values again.
        internalStartLocation = savedState.getString("internalStartLocation");
        internalEndLocation = savedState.getString("internalEndLocation");

        updateLocationColours();

    }

    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Utilities.handleActionBarNavigation(this, itemPosition, this);
        return true;
    }


    // Finds the stop nearest to the current location and uses it as the start or end location
    private class NearestStopTask extends AsyncTask <String, Void, String> {
        Location location = null;
        Float accuracy;
        String startOrEnd;
        String stopName;
        String stopDistance;
        volatile Boolean locationFound = false;

        Boolean usingGPS;
        Boolean useMyLocation = true;

        // Error codes
        static final int NO_ERROR = 0;
        static final int NO_LOCATION = 1;
        static final int NO_STOPS = 2;
        static final int WEBPAGE_ERROR = 3;
        static final int OUTSIDE_QLD = 4;

        // 0 for no errors, 1 for can't get location, 2 for no stops found, 3 for webpage error, 4 for outside Queensland
        int result = NO_ERROR;

        // Listener for the MyLocation helper
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location loc) {
                location = loc;
                locationFound = true;
            }
        };

        @Override
        protected void onPreExecute() {

            // With neither GPS nor network, the task is cancelled here, and onCancelled shows the
            // location-services message because result is NO_LOCATION.
            if (!lmm.isGPSAvailable() && !lmm.isNetworkAvailable()) {
                result = NO_LOCATION;
                cancel(true);
            }

            // Cancellable ProgressDialog to show the location is being determined
            dialog = ProgressDialog.show(JourneyPlannerActivity.this, "", "Getting current location...", true, true,
                    new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface which) {
                    cancel(true);
                }
            });

            // Initialise the location manager
            LocationManager locManager = lmm.getLocationManager();


            // Decide how the location is determined. usingGPS defaults to false
            usingGPS = false;
            // Provider choice, in order: no network provider means GPS is the last resort. Wifi on
            // means the network through MyLocation. GPS available means GPS. Otherwise the network
            // without Wifi takes the last known fix of the best provider, with no listener.
            if (!lmm.isNetworkAvailable()) {
                // A 'last resort'
                usingGPS = true;
            } else if (lmm.isWifiEnabled()) {
                // If Wifi is enabled, then use the network rather than GPS
                usingGPS = false;
            } else if (lmm.isGPSAvailable()) {
                usingGPS = true;
            } else {
                // If only the network is available without Wifi, then don't use MyLocation, use the last known
                // location of the best provider instead
                usingGPS = false;
                useMyLocation = false;
            }

            if (usingGPS || useMyLocation) {
                // The second argument is always the opposite of usingGPS.
                MyLocation myLocation = new MyLocation(usingGPS, usingGPS ? false : true);
                myLocation.getLocation(JourneyPlannerActivity.this, locationResult);
            } else {
                location = locManager.getLastKnownLocation(lmm.getBestProvider());
            }

            Log.i(LOGTAG, "GPS: " + usingGPS);
            Log.i(LOGTAG, "MyLocation: " + useMyLocation);
        }

        // Look up the nearest stop for the current location and return its name
        @Override
        protected String doInBackground(String... args) {

            startOrEnd = args[0];

            // Wait for accurate GPS value if GPS is used
            if (usingGPS || useMyLocation) {
                while (locationFound == false);
            }

            if (location == null) {
                Log.e(LOGTAG, "Location is null!");
                result = NO_LOCATION;
                return null;
            }

            accuracy = location.getAccuracy();
            Log.i(LOGTAG, "Received location: " + location.getLatitude() + ", " + location.getLongitude());
            Log.i(LOGTAG, "Accuracy: " + accuracy);

            // To bound Queensland
            if ((location.getLatitude() > -20) || (location.getLatitude() < -30)
                    || (location.getLongitude() < 137) || (location.getLongitude() > 154)) {
                Log.e(LOGTAG, "You are outside of Queensland!");
                result = OUTSIDE_QLD;
                return null;
            }


            String baseURL = "http://mobile.jp.translink.com.au";
            String url = baseURL + "/travel-information/stops-and-stations/stops-near-you";

            ArrayList<KeyPair> params = new ArrayList<KeyPair>();
            params.add(new KeyPair("street", ""));
            // The coordinates are sent in the suburb field as "lat, long", e.g. "-27.47, 153.02".
            // The 1000 walking distance matches the "within 1km" message.
            params.add(new KeyPair("suburb", location.getLatitude() + ", " + location.getLongitude()));
            params.add(new KeyPair("WalkingDistance", "1000"));

            Log.i(LOGTAG, "Posting to " + url);

            Poster poster = new Poster();

            String html = null;
            try {
                // Bind to the source
                html = poster.getData(getApplicationContext(), url, params);
            } catch (IOException e) {
                e.printStackTrace();
            }


            if (html == null) {
                result = WEBPAGE_ERROR;
                return null;
            }

            Document doc = Jsoup.parse(html, baseURL);
            // Check many results are available
            if (doc.select("table").size() == 0) {
                // Might be a url if there's one result
                if (doc.select("title").first().text().equals("Object moved")) {

                    String newURL = doc.select("a").first().attr("abs:href");
                    Log.i(LOGTAG, "New page: " + newURL);

                    try {
                        // Bind to the source
                        html = poster.getData(getApplicationContext(), newURL);
                    } catch (IOException e) {
                        // html still holds the redirect page, so the error is given here.
                        e.printStackTrace();
                        result = WEBPAGE_ERROR;
                        return null;
                    }

                    doc = Jsoup.parse(html, baseURL);

                } else {
                    result = NO_STOPS;
                    return null;
                }
            }


            // Row 0 is the table header, so index 1 is the nearest stop.
            Element row = doc.getElementsByTag("tr").get(1);

            Elements links = row.getElementsByTag("a");

            // When a row has two links, the stop name is in the second one; otherwise it is in the
            // first.
            if (links.size() == 2) {
                stopName = links.get(1).text();
            } else {
                stopName = links.get(0).text();
            }

            // The second cell of the row holds the distance text shown in the toast.
            stopDistance = row.getElementsByTag("td").get(1).text();


            result = NO_ERROR;
            return stopName;

        }

        @Override
        protected void onPostExecute(String closestStop) {

            // remove dialog
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (closestStop == null) {
                if (result == NO_LOCATION) {
                    Utilities.makeToast(JourneyPlannerActivity.this, "Your current location could not be found.", Toast.LENGTH_LONG);
                } else if (result == NO_STOPS || result == OUTSIDE_QLD) {
                    Utilities.makeToast(JourneyPlannerActivity.this, "No stop could be found within 1km of your current location.", Toast.LENGTH_LONG);
                } else if (result == WEBPAGE_ERROR) {
                    Utilities.makeToast(JourneyPlannerActivity.this, "There was an error communicating with TransLink.", Toast.LENGTH_LONG);
                }
            } else {

                Log.i(LOGTAG, "Stop found: " + closestStop);
                Log.i(LOGTAG, "Distance: " + stopDistance);

                // Set fields
                if (startOrEnd.equals("start")) {
                    // The fields are set before the internal location on purpose. setText runs the
                    // watchers, which null internalStartLocation or internalEndLocation and reset
                    // the style. Assigning the stop afterwards, then calling
                    // updateLocationColours, keeps both. Because both sides use the same "My
                    // Location" text, choosing current location for start and end fails the "must
                    // be different" check in activateSearch.
                    fromStreet.setText("My Location");
                    fromSuburb.setText("My Location");
                    internalStartLocation = closestStop;
                } else {
                    toStreet.setText("My Location");
                    toSuburb.setText("My Location");
                    internalEndLocation = closestStop;
                }

                updateLocationColours();

                Utilities.makeToast(JourneyPlannerActivity.this, "Closest stop is " + stopDistance + " away (margin of error +/- " + accuracy + "m)", Toast.LENGTH_LONG);
            }
        }

        // Called when the user presses the cancel button on the ProgressDialog
        @Override
        protected void onCancelled() {

            // kill the dialog
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // NO_LOCATION here can only come from the early cancel in onPreExecute. A user cancel
            // leaves result at NO_ERROR.
            if (result == NO_LOCATION) {
                Utilities.makeToast(JourneyPlannerActivity.this, "Cannot get location without GPS or location services.", Toast.LENGTH_LONG);
            } else {
                Utilities.makeToast(JourneyPlannerActivity.this, "Search cancelled.", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {

            Log.i(LOGTAG, "TextToSpeech successfully loaded.");

        } else {
            Log.e(LOGTAG, "TextToSpeech failed to load!");
            // A failed engine is shut down and the shared reference cleared, so the next onResume
            // can try again.
            MainApplication.TTS.shutdown();
            MainApplication.TTS = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release TTS resources
        if (MainApplication.TTS != null) {
            MainApplication.TTS.shutdown();
            MainApplication.TTS = null;
        }

    }
}
