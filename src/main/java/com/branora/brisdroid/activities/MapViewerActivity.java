package com.branora.brisdroid.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branora.brisdroid.MainApplication;
import com.branora.brisdroid.classes.JourneyLeg;
import com.branora.brisdroid.classes.Stop;
import com.branora.brisdroid.utils.KeyPair;
import com.branora.brisdroid.utils.Poster;
import com.branora.brisdroid.utils.Utilities;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapViewerActivity extends SherlockMapActivity implements TextToSpeech.OnInitListener {

	private static final String LOGTAG = "BrisDroid-MapViewer";
	/**
	 * Shared by the ongoing journey notification and the proximity alert, so each replaces the
	 * other.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final int TWO_MINUTES = 1000 * 60 * 2;

    private RelativeLayout infoBox;
    private RelativeLayout accessLayout;
    private LinearLayout accessLayoutSmall;
    private LinearLayout accessLayoutLarge;
    private TextView accessHeader1;
    private TextView accessHeader2;
    private TextView accessSubText;
    private TextView accessInbound;
    private TextView accessOutbound;
    private TextView accessPlatforms;
    private TextView accessHeight;
	private TextView textStopName;
	private TextView textSnippet;
	private RelativeLayout errorBox;
	private TextView errorText;
	private Drawable drawable;
	private int currentJourney;
	private int currentStop;
	private MapView mapView;
	private List<Overlay> mapOverlays;
	private MapController mc;

	private MapOverlay overlay;
	private List<GeoPoint> geoPoints;
	private ArrayList<JourneyLeg> journey;
	private boolean showAccess;
	private boolean highContrast;

	private LocationListener locationListener;
	private LocationManager locationManager;
	private MyLocationOverlay myLocationOverlay;

	// For ongoing journey
	private NotificationManager mNotificationManager;
	private Location currentLocation = null;

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}

	private ActionBar actionBar;

	private JSONObject json;

	private boolean allowedToAnimate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

  		setContentView(R.layout.map_viewer);

		// Initiate the action bar
		actionBar = getSupportActionBar();
		actionBar.setTitle("");

		// Obtain user preferences
  		SharedPreferences settings = PreferenceManager
  				.getDefaultSharedPreferences(this);
  		boolean useLocation = settings.getBoolean("useLocationFeatures", true);
  		highContrast = settings.getBoolean("useHighContrast", false);
        showAccess = settings.getBoolean("useAccessibility", false);

        // ************** Location tracking ***************

		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Called when a new location is found by the network location provider.
				if(isBetterLocation(location, currentLocation)) {
					currentLocation = location;
					try {
						checkProximityToDestination();
					} catch (JSONException e) {
						Log.i(LOGTAG, "Destination is not currently available.");
					}
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {}

			public void onProviderEnabled(String provider) {}

			public void onProviderDisabled(String provider) {}
		};

		// Register the listener with the Location Manager to receive location updates
		if(useLocation) {
			try {
				// Zero minimum time and distance request every update the network provider
				// produces. An IllegalArgumentException here means that provider does not exist on
				// the device.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				Log.i(LOGTAG,"Registering location updates.");
			} catch(IllegalArgumentException e) {
				Log.e(LOGTAG,"No network location available on this device.");
			}
		} else {
			Log.i(LOGTAG,"Location updates disabled according to preferences.");
		}

        // ****************** Map configuration
  		mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(false);
		mapOverlays = mapView.getOverlays();

		if(highContrast) {
			drawable = getResources().getDrawable(R.drawable.dot_white);
		} else {
			drawable = getResources().getDrawable(R.drawable.dot_blue);
		}

		overlay = new MapOverlay(drawable);
		mc = mapView.getController();
		geoPoints = new ArrayList<GeoPoint>();


  		// ****************** Info Boxes
    	infoBox = (RelativeLayout) findViewById(R.id.infoBox);
		textStopName = (TextView) findViewById(R.id.stopName);
    	textSnippet = (TextView) findViewById(R.id.snippet);

    	errorBox = (RelativeLayout) findViewById(R.id.errorBox);
    	// INVISIBLE rather than GONE keeps the box's space in the layout.
    	errorBox.setVisibility(View.INVISIBLE);
    	errorText = (TextView) findViewById(R.id.errorText);

        // Access layouts
        accessLayout = (RelativeLayout) findViewById(R.id.layoutAccess);
        accessLayoutSmall = (LinearLayout) findViewById(R.id.layoutAccessSmall);
        accessLayoutLarge = (LinearLayout) findViewById(R.id.layoutAccessLarge);
        accessHeader1 = (TextView) findViewById(R.id.textAccessHeader1);
        accessHeader2 = (TextView) findViewById(R.id.textAccessHeader2);
        accessSubText = (TextView) findViewById(R.id.textAccess2);
        accessInbound = (TextView) findViewById(R.id.textAccessInbound);
        accessOutbound = (TextView) findViewById(R.id.textAccessOutbound);
        accessPlatforms = (TextView) findViewById(R.id.textAccessBetween);
        accessHeight = (TextView) findViewById(R.id.textAccessHeight);

        // The access layout starts in its small state, or is hidden if not wanted
        if(showAccess) {
            accessLayout.setVisibility(View.VISIBLE);
            accessLayoutSmall.setVisibility(View.VISIBLE);
            accessLayoutLarge.setVisibility(View.GONE);
        } else {
            accessLayout.setVisibility(View.GONE);
        }

		journey = new ArrayList<JourneyLeg>();

		// Without the extra, nothing else is set up. Every notification from this app is cancelled
		// so no stale "journey in progress" entry remains.
		if(getIntent().getStringExtra("json") == null) {
			Log.e(LOGTAG, "Cannot open MapViewer without json extra!");
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
			this.finish();
		} else {

			try {
				json = new JSONObject(getIntent().getStringExtra("json"));
			} catch (JSONException e1) {
				Log.e(LOGTAG, "JSONException: " + e1.getMessage());
			}

			// Handle the user's location
			if(useLocation) {
				myLocationOverlay = new MyLocationOverlay(this, mapView);
				myLocationOverlay.enableMyLocation();

				// Setup a task which is run upon finding the user's location
				Runnable runnable = new Runnable(){
					public void run(){
						double lat = myLocationOverlay.getLastFix().getLatitude();
						double lng = myLocationOverlay.getLastFix().getLongitude();
						Log.i(LOGTAG, "Location found [overlay] " + String.valueOf(lat) + ", " + String.valueOf(lng));
						GeoPoint g = myLocationOverlay.getMyLocation();

						if(g != null) {
							// The gate is still closed for the first 3 seconds, so an early first
							// fix does not pull the map away from the initial zoom to the first
							// stop.
							if(allowedToAnimate) mc.animateTo(g);
						} else {
							Log.w(LOGTAG, "Not animating to my current location, is null.");
						}
					}};
				myLocationOverlay.runOnFirstFix(runnable);
				mapOverlays.add(myLocationOverlay);
			}

			int stopTotal = 0;

			try {
				int legs = json.getInt("legCount");

				for(int legIndex = 0; legIndex < legs; legIndex++) {
					JSONObject thisLeg = json.getJSONObject("leg_" + Integer.toString(legIndex));
					JSONObject stops = thisLeg.getJSONObject("stops");
					// One less than the stop count is the index of the leg's last stop.
					int stopCount = thisLeg.getInt("stopCount");
					int lastStop = stopCount - 1;

					JourneyLeg tmpLeg = new JourneyLeg(
							legIndex,
							Utilities.formatStopName(thisLeg.getString("shortRouteName"), false),
							thisLeg.getString("method"));

					journey.add(tmpLeg);

					Log.i(LOGTAG,"JSON: " + thisLeg.toString());

					for(int stopIndex = 0; stopIndex < stopCount; stopIndex++) {
						stopTotal++;
						JSONObject thisStop = stops.getJSONObject("stop_" + Integer.toString(stopIndex));

						// Set a stop type for this stop
						String stopType = null;
						// The first stop of the whole journey and the last stop of the final leg
						// take priority over the per-leg types. For a middle leg of 4 stops the
						// types run transferFirst, normal, secondLast, transferLast. In a 2-stop
						// leg the stop at index 0 is transferFirst, never secondLast, because the
						// index-0 test comes first.
						if(legIndex == 0 && stopIndex == 0) {
							stopType = "first";
						} else if(legIndex == legs - 1 && stopIndex == lastStop) {
							stopType = "last";
						} else {
							if(stopIndex == 0) {
								stopType = "transferFirst";
							} else if(stopIndex == lastStop) {
								stopType = "transferLast";
							} else if(stopIndex == lastStop - 1) {
								stopType = "secondLast";
							} else {
								stopType = "normal";
							}
						}

						Stop tmpStop = new Stop(
								legIndex,
								stopIndex,
								thisStop,
								stopType);

						journey.get(legIndex).addStop(tmpStop);
						addStopToMap(tmpStop, overlay);
					}
				}
			} catch (JSONException e1) {
				Log.e(LOGTAG,"JSONException: " + e1.getMessage());
			}

			Log.i(LOGTAG,"Markers in overlay: "+ Integer.toString(overlay.size()) +" / "+Integer.toString(stopTotal));

			if(overlay.size() == 0) {
				showMessage("No GPS coordinates are available for the stops in this journey. You will be unable to view stops on the map.");
				GeoPoint brisbane = createGeoPointFromLatLong(-27.470933, 153.023502);
				zoomToPoint(brisbane);
			} else {
				// Doubling the marker count tests whether fewer than half the stops have
				// coordinates without a division. With 10 stops and 4 markers, 8 < 10 shows the
				// warning. With 5 markers, 10 is not less than 10, so no warning. It is only shown
				// when location features are on.
				if((overlay.size() + overlay.size()) < stopTotal && useLocation) {
					showMessage("Less than half of the stops in your journey have GPS coordinates available. Navigation may not be optimal.");
				}

				// If the activity was resumed from destruction, don't animate to first stop
				if(savedInstanceState == null) {
					// Item 0 is the first stop that has coordinates, which need not be the
					// journey's first stop.
					zoomToPoint(overlay.getItem(0).getPoint());
				}
			}
			
			if(savedInstanceState != null && savedInstanceState.containsKey("journey")) {
				// If the activity was resumed from destruction, index by saved journey and stop ID
				currentJourney = savedInstanceState.getInt("journey");
				currentStop = savedInstanceState.getInt("stop");
				mc.animateTo(new GeoPoint(savedInstanceState.getInt("mapLatitude"), savedInstanceState.getInt("mapLongitude")));
				mc.setZoom(savedInstanceState.getInt("mapZoom"));
			} else {
				// Otherwise start at the beginning of the journey
				currentJourney = 0;
				currentStop = 0;
			}

			// This requires the restored or initial indexes to name an existing stop, so the
			// journey must hold at least one leg with a stop. It runs before the stop overlay is
			// added to the map.
			selectStop(currentJourney,currentStop,false);
			mapOverlays.add(overlay);

			// For a persistent notification
			Intent notificationIntent = new Intent(this, MapViewerActivity.class);
			// Tapping the notification returns to the existing activity at the top of the task
			// instead of stacking a second map viewer.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			Notification notification = new NotificationCompat.Builder(this)
			.setTicker("Journey started")
			.setSmallIcon(R.drawable.ic_stat_notification)
			.setContentTitle("BrisDroid")
			.setContentText("Journey in progress")
			.setWhen(0)
			.setOngoing(true)
			.setContentIntent(contentIntent)
			.getNotification();

			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(NOTIFICATION_ID, notification);

			mapView.invalidate();

			// Only allow animating to the user's location after a short delay
			Runnable animateTimeTask = new Runnable(){
				public void run(){
					allowedToAnimate = true;
				}
			};
			Handler allowAnimation = new Handler();
			// Opens the gate for animating to the user's location 3000 ms after creation.
			allowAnimation.postDelayed(animateTimeTask, 3000);
		}
	}

	private void openNavigation() {
		Stop firstStop = journey.get(currentJourney).getStop(0);
		GeoPoint location = firstStop.getGeopoint();
		if(location == null) {
			showMessage("Unfortunately we do not have location information for your first stop, so we are unable to help you get there.");
		} else {
			// E6 values are microdegrees. -27470933 becomes -27.470933.
			double lat = ((double)location.getLatitudeE6()) / 1000000;
			double lng = ((double)location.getLongitudeE6()) / 1000000;
			Log.i(LOGTAG, "Navigating to " + lat + ", " + lng);

			// mode=w asks the navigator for walking directions to the current leg's first stop.
			String uri = "google.navigation:ll=" + lat + "," + lng + "&mode=w";
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.map_viewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.previousStop:
			changeStop("previous");
			break;
		case R.id.nextStop:
			changeStop("next");
			break;
		case R.id.navigate:
			AlertDialog.Builder nav = new AlertDialog.Builder(this);
			nav.setTitle("Launch Navigation?");
			nav.setMessage("Proceeding will launch the navigator, which will assist you in getting to your stop. Are you sure you wish to do this?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					openNavigation();
					dialog.cancel();
				}})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					dialog.cancel();
				}});
			AlertDialog alert = nav.create();
			alert.show();
			break;

		case R.id.report:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Declared final so the dialog listener can capture the name.
			final String currentStopName = journey.get(currentJourney).getStop(currentStop).stopName;
			builder.setTitle("Report stop location")
			.setMessage("You are reporting the following stop as having an incorrect location:\n" + currentStopName)
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new ReportStopTask().execute(currentStopName);
				}
			});
			builder.show();
			break;

		case R.id.stop:
			endJourney();
			break;
		}

		return true;
	}

	private void endJourney() {
		// Cancel the persistent notification.
		mNotificationManager.cancel(NOTIFICATION_ID);
		// Location updates and the location overlay are stopped here, before finishing.
		locationManager.removeUpdates(locationListener);
		if(myLocationOverlay != null) myLocationOverlay.disableMyLocation();
		this.finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The indexes and the map's position are read back in onCreate when the activity is
		// recreated.
		outState.putInt("journey",currentJourney);
		outState.putInt("stop",currentStop);

		// Save the position of the map when the instance is destroyed                
		GeoPoint point = mapView.getMapCenter();
		outState.putInt("mapLatitude", point.getLatitudeE6());
		outState.putInt("mapLongitude", point.getLongitudeE6());
		outState.putInt("mapZoom", mapView.getZoomLevel()); 
	}

	void changeStop(String direction) {
		if(direction == "next") {
			// If this is already the last stop of the whole journey, don't do anything
			if(currentJourney + 1 >= journey.size() && currentStop + 1 >= journey.get(currentJourney).stopCount()) {
				return;

			// If this is the last stop of this leg, move on to the next leg
			} else if (currentStop + 1 == journey.get(currentJourney).stopCount()) {
				currentJourney++;
				currentStop = 0;

			// In other cases there will be another stop later in this leg
			} else {
				currentStop++;
			}
		} else if(direction == "previous") {
			// If this is already the first stop of the whole journey, don't do anything
			if(currentJourney == 0 && currentStop == 0) {
				return;
			} else {
				// First check moving back onto the previous leg
				if(currentStop - 1 == -1) {
					currentJourney--;
					currentStop = journey.get(currentJourney).stopCount()-1;
				} else {
					currentStop--;
				}
			}
		} else {
			// An unknown direction leaves the indexes unchanged, but the current stop is still
			// reselected below.
			Log.e(LOGTAG,"changeStop() - bad direction!");
		}

		selectStop(currentJourney,currentStop,false);
		GeoPoint newLocation = journey.get(currentJourney).getStop(currentStop).getGeopoint();

		// A stop without coordinates is still selected and announced, but the map does not move.
		if(newLocation != null) {
			mc.animateTo(newLocation);
		}
	}

	/**
	 * Creates a new GeoPoint using a more simple latitude and longitude
	 * @param latitude
	 * @param longitude
	 * @return GeoPoint
	 */
	GeoPoint createGeoPointFromLatLong(double latitude, double longitude) {

		Log.v(LOGTAG,"Generating GeoPoint from " + latitude + "/" + longitude + "...");
		// Convert the lat/lng pair to microdegrees
		GeoPoint g = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));

		// Every point made here is recorded, including the fallback centre, and
		// getNumberOfGeoPoints counts them.
		geoPoints.add(g);
		return g;
	}

	/**
	 * @return int The number of GeoPoints in the current journey
	 */
	int getNumberOfGeoPoints() {
		return geoPoints.size();
	}

	void useNavigation(GeoPoint destination) {
		String lng = ""+((double)destination.getLongitudeE6())/1000000;
		String lat = ""+((double)destination.getLatitudeE6())/1000000;
		Log.i(LOGTAG,"Starting maps intent to "+lat+","+lng);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?daddr="+lat+","+lng));
		startActivity(intent);
	}

	StopOverlay addStopToMap(Stop stop, MapOverlay overlay) {	
		StopOverlay o = null;
		if(stop.getGeopoint() == null) {
			Log.w(LOGTAG,"Can't add "+stop.shortStopName+", no GPS data");
		} else {
			Log.i(LOGTAG,"Adding stop to map... "+stop.shortStopName);

			int markerToUse;
			if(highContrast) {
				markerToUse = stop.contrastMarker;
			} else {
				markerToUse = stop.marker;
			}

			// Stops without coordinates get no marker, so overlay indexes do not line up with stop
			// indexes. The journey and stop ids carried here let a tap find the right stop.
			o = new StopOverlay(stop.getGeopoint(), stop.journeyId, stop.stopId, markerToUse);
			overlay.addOverlay(o);
		}
		return o;
	}

	/**
	 * Centres the map on a GeoPoint and zooms in
	 * @param p
	 */
	void zoomToPoint(GeoPoint p) {
		Log.i(LOGTAG,"ZoomZoom!");
		mc.animateTo(p);
		// Zoom level 15.
		mc.setZoom(15);
	}

	/**
	 * Clears all data from the map
	 */
	void clearMap() {
		Log.i(LOGTAG,"Clearing map!");
		// This removes every overlay, including the user-location overlay. The new stop overlay is
		// not on the map until it is added to mapOverlays.
		mapOverlays.clear();
		geoPoints.clear();
		overlay = new MapOverlay(drawable);
	}

	public class MapOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable marker = null;

		public MapOverlay(Drawable marker) {
			// boundCenterBottom anchors the marker's bottom centre on the point.
			super(boundCenterBottom(marker));
			this.marker = marker;
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			// ItemizedOverlay reads its items only through populate(), so it must run after every
			// change to the item list, including the empty start.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			boundCenterBottom(marker);
		}

		@Override
		protected boolean onTap(int index) {
			// The cast holds only while addStopToMap is the sole source of items, since addOverlay
			// accepts any OverlayItem.
			StopOverlay item = (StopOverlay) getItem(index);
			selectStop(item.journeyId,item.stopId,true);
			return true;
		}
	}

	public class StopOverlay extends OverlayItem {
		public int journeyId;
		public int stopId;
		public int defaultMarker;

		public StopOverlay(GeoPoint point, int tmpJourneyId, int tmpStopId, int marker) {
			super(point, "", "");
			journeyId = tmpJourneyId;
			stopId = tmpStopId;

			defaultMarker = marker;

			int dWidth = drawable.getIntrinsicWidth();
			int dHeight = drawable.getIntrinsicHeight();

			Drawable draw = getResources().getDrawable(marker);
			// These bounds put the marker's bottom centre on the stop. They use the shared dot's
			// size, so a 20x30 dot gives (-10,-30,10,0) for every stop marker.
			draw.setBounds(-dWidth/2, -dHeight, dWidth/2, 0);
			setMarker(draw);
		}
	}


	public void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MapViewerActivity.this);
		builder.setMessage(msg).setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void selectStop(int tmpJourneyId, int tmpStopId, boolean mapClick) {

		JourneyLeg tmpLeg = journey.get(tmpJourneyId);
		Stop tmpStop = tmpLeg.getStop(tmpStopId);

		// The indexes are updated here so map taps and saved state follow the same selection.
		currentJourney = tmpJourneyId;
		currentStop = tmpStopId;

		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_viewer_action_bar));

		if(tmpLeg.method.equals("bus")) {
			actionBar.setIcon(R.drawable.ic_action_bus);
		} else if (tmpLeg.method.equals("train")) {
			actionBar.setIcon(R.drawable.ic_action_train);
		} else if (tmpLeg.method.equals("ferry")) {
			actionBar.setIcon(R.drawable.ic_action_ferry);
		} else {
			actionBar.setIcon(R.drawable.icon);
		}

		// If displaying accessibility instructions, configure views
		if(showAccess) {
			// The view is in the base (smallest) layout state when being initiated, clicking
			// on the access view expands it.
			accessLayout.setOnClickListener(null);
			accessLayout.setFocusable(false);
			accessLayout.setVisibility(View.VISIBLE);
			accessLayoutSmall.setVisibility(View.VISIBLE);
			accessLayoutLarge.setVisibility(View.GONE);

			// If the access type is completely unknown, display generic text
			if(tmpStop.accessType == null) {
				accessLayout.setBackgroundColor(getResources().getColor(R.color.grey_transparent));
				accessHeader1.setText("Accessibility information unavailable");
				accessSubText.setVisibility(View.GONE);
			} else {
				accessSubText.setVisibility(View.VISIBLE);
				accessSubText.setText(tmpStop.accessSubText);

				// Fully accessible (bus stop)
				if(tmpStop.accessType == 10) {
					accessLayout.setBackgroundColor(getResources().getColor(R.color.stop_green));
					accessHeader1.setText("This stop is fully accessible");
				// Not accessible bus stop
				} else if(tmpStop.accessType == 20) {
					accessLayout.setBackgroundColor(getResources().getColor(R.color.stop_red));
					accessHeader1.setText("This stop is not accessible");
				// Partially accessible (bus stop)
				} else if(tmpStop.accessType == 21) {
					accessLayout.setBackgroundColor(getResources().getColor(R.color.stop_yellow));
					accessHeader1.setText("This stop is partially accessible");
				// Assume fully accessible (bus stop)
				} else if(tmpStop.accessType == 22) {
					accessLayout.setBackgroundColor(getResources().getColor(R.color.stop_green));
					accessHeader1.setText("This stop is fully accessible");
				// Otherwise display a larger box because there is more data to show
				} else {
					accessLayout.setFocusable(true);
					accessLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Expanding is one-way. The listener removes itself, and the box
							// returns to small only on the next selection.
							accessLayoutSmall.setVisibility(View.GONE);
							accessLayoutLarge.setVisibility(View.VISIBLE);
							accessLayout.setFocusable(false);
							accessLayout.setOnClickListener(null);
						}
					});

					accessInbound.setText(tmpStop.accessInbound);
					accessOutbound.setText(tmpStop.accessOutbound);

					accessHeight.setText(tmpStop.accessHeight);

					if(tmpStop.accessPlatforms == null) {
						accessPlatforms.setVisibility(View.GONE);
					} else {
						accessPlatforms.setVisibility(View.VISIBLE);
						accessPlatforms.setText(tmpStop.accessPlatforms);
					}

					if(tmpStop.accessType == 1) { // Fully accessible (station)
						accessLayout.setBackgroundColor(getResources().getColor(R.color.stop_green));
						accessHeader1.setText("This station is fully accessible");
						accessHeader2.setText("This station is fully accessible");
					} else if(tmpStop.accessType == 2) { // Partially accessible (station)
						accessLayout.setBackgroundColor(getResources().getColor(R.color.stop_yellow));
						accessHeader1.setText("This station is partially accessible");
						accessHeader2.setText("This station is partially accessible");
					} else if(tmpStop.accessType == 3) { // Stairs (station)
						accessLayout.setBackgroundColor(getResources().getColor(R.color.stop_red));
						accessHeader1.setText("This station has stairs");
						accessHeader2.setText("This station has stairs");
					}
				}
			}
		}

		infoBox.setBackgroundColor(getResources().getColor(tmpStop.colour));
		textSnippet.setText(tmpStop.description + " - " + tmpStop.time);

		// Depending on what leg of the journey this stop is from,
		// set different name display properties
		String visibleName;
		if(tmpLeg.method.equals("train") || tmpLeg.method.equals("ferry")) {
			visibleName = tmpStop.shortStopName;
		} else {
			visibleName = tmpStop.shortStopName;
		}
		textStopName.setText(Utilities.formatStopName(visibleName, false));

		actionBar.setTitle(tmpLeg.displayName);
		
		if(tmpStop.stopType.equals("transferLast") || tmpStop.stopType.equals("last")) {
			actionBar.setSubtitle("Get off the " + tmpLeg.method + " at this stop");
		} else if(tmpStop.stopType.equals("secondLast")) {
			if(tmpLeg.method.equals("bus")) {
				actionBar.setSubtitle("Ring the bell after this stop");
			} else {
				actionBar.setSubtitle("Your stop is approaching");
			}
		} else if(tmpStop.stopType.equals("transferFirst") || tmpStop.stopType.equals("first")) {
			actionBar.setSubtitle("Get on the " + tmpLeg.method + " at this stop");
		} else {
			actionBar.setSubtitle(null);
		}

		if(tmpStop.getGeopoint() == null) {
			errorBox.setVisibility(View.VISIBLE);
			if(tmpStop.warning != null) {
				errorText.setText("This stop does not exist in the database.");
			} else {
				errorText.setText("Location information for this stop is unavailable.");
			}
		} else {
			errorBox.setVisibility(View.INVISIBLE);
		}

		String speak = textStopName.getText() + ". ";
		if(actionBar.getSubtitle() != null) {
			// The time's dot is swapped for a colon so it is spoken as a clock time. For example,
			// "10.35" becomes "10:35". The time is spoken only when there is a subtitle.
			speak = speak + actionBar.getSubtitle() + " at " + tmpStop.time.replace(".", ":");
		}
		Utilities.speak(speak);
	}


	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * @return true if the new Location should replace the current fix
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {

		// A new location is always better than no location
		boolean isBetter = false;
		if (currentBestLocation == null) {
			isBetter = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// TWO_MINUTES is 120000 ms, compared against fix times in milliseconds.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				isBetter = true;
				// If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Null-safe comparison: two null providers count as the same, and one null provider does
		// not match a named one.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Check whether two locations are within 500 metres of each other
	 * @param Location locationA
	 * @param Location locationB
	 * @return boolean
	 */
	public boolean isClose(Location locationA, Location locationB) {
		boolean close = false;

		// Returns false when either location is missing, when both are the same object, or when
		// the distance is exactly 0. Only a distance strictly between 0 and 500 metres counts as
		// close.
		if(locationA == null || locationB == null) {
			Log.w(LOGTAG, "Location was null, cannot test proximity.");
		} else if(locationA == locationB) {
			Log.w(LOGTAG, "LocationA and LocationB are identical. Assuming this is incorrect.");
		}
		else {
			float distance = locationA.distanceTo(locationB);

			if(distance == 0.0f) {
				Log.w(LOGTAG, "isClose() Distance is zero, assuming fault.");
			} else if(distance < JourneyPlannerActivity.NOTIFICATION_DISTANCE) {
				Log.i(LOGTAG, "Location is sufficiently close.");
				close = true;
			}
		}
		return close;
	}

	/**
	 * Notify the user if they are coming close to their destination stop
	 * @throws JSONException
	 */
	public void checkProximityToDestination() throws JSONException {
		Log.i(LOGTAG, "Checking if new location is close to destination...");
		/*
		 * Obtain the last stop of the current leg
		 * and create a Location object containing that stop's GPS data
		 */
		JourneyLeg currentLeg = journey.get(currentJourney);
		Stop lastStopOfLeg =
				currentLeg.getStop(currentLeg.stopCount()-1);
		Location destinationStop = lastStopOfLeg.getLocation();
		
		/*
		 * If the current location has been established and the destination is within a
		 * telling distance, notify the user!
		 */
		if(destinationStop != null && isClose(destinationStop, currentLocation)) {
			Log.i(LOGTAG,"Notifying user that destination is approaching...");
			Intent notificationIntent = new Intent(this, MapViewerActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(this)
			.setTicker("Your stop approaches!")
			.setSmallIcon(R.drawable.ic_stat_notification)
			.setContentTitle("BrisDroid")
			.setContentText("Your stop approaches!")
			.setWhen(0)
			.setContentIntent(contentIntent);

			Notification notification = builder.getNotification();

			// In this pattern the first value is the delay before vibrating. The rest alternate on
			// and off times in milliseconds, giving four 100 ms pulses with 100 ms gaps.
			notification.vibrate = new long[] { 0L, 100L, 100L, 100L, 100L, 100L, 100L, 100L, 100L};

			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The same NOTIFICATION_ID is used as the ongoing journey notification, so this
			// replaces it with one that is not ongoing. It is posted again on every qualifying
			// location update while the user stays within range.
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	class ReportStopTask extends AsyncTask<String, Void, Void> {
		/**
		 * This runs off the UI thread because it makes a network request.
		 */
		protected Void doInBackground(String... stopName) {

			Poster poster = new Poster();
			String url = "http://api.transit-reports.example/report-fault.php";

			ArrayList<KeyPair> params = new ArrayList<KeyPair>();
			params.add(new KeyPair("stopName",stopName[0]));

			try {
				String html = poster.getData(getApplicationContext(), url, params);
				// Only a reply of exactly "yes" counts as success.
				if(html.equals("yes")) {
					Log.i(LOGTAG,"Report successfully sent.");
				} else {
					Log.e(LOGTAG,"Report error! "+html);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}

		/**
		 * The toast appears whether or not the report was accepted.
		 */
		protected void onPostExecute(Void unused) {
			Utilities.makeToast(MapViewerActivity.this, "Thanks for the report!", Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager
  				.getDefaultSharedPreferences(this);
		boolean useTTS = settings.getBoolean("useTextToSpeech", false);
		// A shared engine is created only when speech is enabled and none exists yet. onInit
		// reports back to this activity.
		if(useTTS && MainApplication.TTS == null) {
			MainApplication.TTS = new TextToSpeech(this, this);
		} else if(!useTTS && MainApplication.TTS != null) {
			MainApplication.TTS.shutdown();
			MainApplication.TTS = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A map closed without ending the journey, e.g. on rotation, stops listening too.
		locationManager.removeUpdates(locationListener);
		if(myLocationOverlay != null) myLocationOverlay.disableMyLocation();
	}
	
	@Override
	public void onBackPressed() {
    	// Back asks for confirmation instead of finishing, because ending the journey also stops
    	// the notifications and location updates.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("End journey?")
    		.setMessage("You will be taken back to the journey planner," 
    	+ " and will not receive notifications when your stop approaches!")
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, final int id) {
    				endJourney();
    			}
    		})
    	.setNegativeButton("Cancel", null);
    	builder.show();
	}

	@Override
	public void onInit(int status) {
		if(status == TextToSpeech.SUCCESS) {
			Log.i(LOGTAG,"TextToSpeech successfully loaded.");
		} else {
			Log.e(LOGTAG,"TextToSpeech failed to load!");
			// On failure the shared engine is shut down and cleared so later speech calls find
			// none.
			MainApplication.TTS.shutdown();
			MainApplication.TTS = null;
		}
	}
}
