/*
 * Checks whether the network location provider, the GPS provider and Wi-Fi are available, and
 * decides which warnings about them to show. Each show*Error method is true only when its feature
 * is off and its preference flag, which defaults to true, is still set. shouldShowError combines
 * the three, and updatePreferences clears the flags for features that are off now.
 */
package com.branora.brisdroid.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class LocationManagerManager {

	private LocationManager lm;
	private ConnectivityManager cm;
	private SharedPreferences settings;
	
	public LocationManagerManager(Context context) {
		this.lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.settings = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public Boolean isNetworkAvailable() {
		// This checks whether the network location provider is enabled, not whether there is data
		// connectivity.
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	public Boolean isGPSAvailable() {
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public Boolean isWifiEnabled() {
		NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isAvailable();
	}
	
	public Boolean isEverythingEnabled() {
		if (isNetworkAvailable() && isGPSAvailable() && isWifiEnabled()) {
			return true;
		} else {
			return false;
		}
	}
	
	// @return What we should use to find the location
	public String getBestProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Passing true limits the choice to providers that are currently enabled.
		return lm.getBestProvider(criteria, true);
	}
	
	public Boolean shouldShowError() {
		boolean useLocationFeatures = settings.getBoolean("useLocationFeatures", true);
		// If the user want to use location features in the settings
		if (!useLocationFeatures) {
			return false;
		// If we have the three things available
		} else if (!showWifiError() && !showGPSError() && !showNetworkError()) {
			return false;
		} else {
			return true;
		}
	}
	
	public Boolean showWifiError() {
		if (!isWifiEnabled() && (settings.getBoolean("showWifiError", true))) {
			return true;
		} else {
			return false;
		}
	}
	
	public Boolean showGPSError() {
		if (!isGPSAvailable() && (settings.getBoolean("showGPSError", true))) {
			return true;
		} else {
			return false;
		}
	}
	
	public Boolean showNetworkError() {
		if (!isNetworkAvailable() && (settings.getBoolean("showNetworkError", true))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only features that are off right now get their flags cleared, so their warnings stay hidden
	 * from then on, while the flags of features that are on are left as they are.
	 */
	public void updatePreferences() {
		SharedPreferences.Editor editor = settings.edit();
		if (!isWifiEnabled()) {
			editor.putBoolean("showWifiError", false);
		}
		if (!isGPSAvailable()) {
			editor.putBoolean("showGPSError", false);
		}
		if (!isNetworkAvailable()) {
			editor.putBoolean("showNetworkError", false);
		}
		editor.commit();
	}
	
	public LocationManager getLocationManager() {
		return this.lm;
	}

}
