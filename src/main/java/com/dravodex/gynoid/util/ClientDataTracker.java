/*
 * Gathers a snapshot of client data as one JSON object: coarse location with reverse-geocoded
 * address parts, the active data network type, the app version code, and the public fields of
 * Build and of the display metrics. getInstance creates the single tracker once, and the tracker
 * registers itself for location updates. Each location update starts a thread that geocodes the
 * newest fix and swaps in a fresh location object. getClientDataJSON merges that object with the
 * other values on every call, so location keys appear only after a geocode has succeeded.
 */
package com.dravodex.gynoid.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ClientDataTracker implements LocationListener {
	private static final String CLIENTID = "gynoid";
	
	public static final String CLIENTDATA_CLIENTID = "id";
	public static final String CLIENTDATA_CLIENTVERSION = "v";
	
	/**
	 * Location keys are copied into the top level of the result next to the id, version, build,
	 * display and network keys, so each key here must differ from all of those.
	 */
	public static final String CLIENTDATA_LOC_LATITUDE = "la";
	public static final String CLIENTDATA_LOC_LONGITUDE = "lo";
	public static final String CLIENTDATA_LOC_FEATURE = "f";
	public static final String CLIENTDATA_LOC_LOCALITY = "l";
	public static final String CLIENTDATA_LOC_SUBADMIN = "sa";
	public static final String CLIENTDATA_LOC_ADMIN = "a";
	public static final String CLIENTDATA_LOC_COUNTRYCODE = "c";
	public static final String CLIENTDATA_LOC_POSTCODE = "z";
	
	public static final String CLIENTDATA_BUILD = "b";
	public static final String CLIENTDATA_DISPLAY = "d";
	public static final String CLIENTDATA_DATANETWORK = "n";
    
	private ConnectivityManager conMan;
	private TelephonyManager telMan;
	
	// Volatile, as the geocoder thread writes them and other threads read them.
	private volatile Location location;
	/**
	 * Starts as an empty object, so getClientDataJSON can copy it safely before the first fix
	 * arrives.
	 */
	private volatile JSONObject locationJSON = new JSONObject();
	
	private Geocoder geocoder;
	private PackageInfo packageInfo;
	
	/**
	 * Filled once under the class lock in getInstance, then put into every result by reference.
	 */
	private static JSONObject buildInfo;
	private static JSONObject displayInfo;
	
	private static ClientDataTracker instance = null;
	/**
	 * Builds the tracker, location registration and static build/display objects only on the first
	 * call; later calls return the same instance and ignore their context argument.
	 */
	public static ClientDataTracker getInstance(Context context) {
		synchronized (ClientDataTracker.class) {
			if (instance == null) {
				// The singleton outlives its caller, so it keeps the application context rather
				// than the context passed in.
				instance = new ClientDataTracker(context.getApplicationContext());
				
				buildInfo = new JSONObject();
				displayInfo = new JSONObject();
				try {
					for(Field field: Build.class.getFields()) {
						// Build's public fields are static, so the argument to get is ignored;
						// names are lowercased, e.g. MODEL becomes model.
						buildInfo.put(field.getName().toLowerCase(), field.get(Build.class));
					}

					DisplayMetrics metrics = context.getResources().getDisplayMetrics();
					for(Field field: DisplayMetrics.class.getFields()) {
						// Skips static constants such as DENSITY_DEFAULT and keeps only per-device
						// values such as widthPixels.
						if (!Modifier.isStatic(field.getModifiers())) {
							displayInfo.put(field.getName().toLowerCase(), field.get(metrics));
						}
					}
				}
				catch(Exception e) {
					// A failure here leaves whatever fields were already put, and the instance is
					// still returned.
					Log.e("ClientDataTracker", "Build Info", e);
				}
			}
			return instance;
		}
	}

	private ClientDataTracker(Context context) {
		telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		geocoder = new Geocoder(context);
		
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			packageInfo = null;
		}

		setupLocationManager(context);
	}
	
	private void setupLocationManager(Context context) {
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		crit.setAltitudeRequired(false);
		crit.setBearingRequired(false);
		crit.setCostAllowed(false);
		crit.setPowerRequirement(Criteria.POWER_LOW);
		crit.setSpeedRequired(false);

		LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Considers only providers that are enabled now; if none is, getBestProvider gives null,
		// no updates are requested, and location keys never appear.
		String providerName = locMan.getBestProvider(crit, true);
		if (providerName != null) {
			// Updates arrive at most every 600000 ms (10 minutes) and only after a move of 1000
			// metres.
			locMan.requestLocationUpdates(providerName, 600000, 1000, this);
		}
	}
	
	public JSONObject getClientDataJSON() {
		JSONObject json = new JSONObject();
		// Reads the volatile field once, so a swap by the geocoder thread cannot mix two objects
		// during the copy.
		JSONObject jsonLocation = locationJSON;
		
		try { 
			if (jsonLocation != null) {
				Iterator<?> it = jsonLocation.keys();
				while(it.hasNext()) {
					String key = (String)it.next();
					// getString turns the stored doubles into text, so a latitude of 51.5 is sent
					// as "51.5".
					json.put(key, jsonLocation.getString(key));	
				}
			}
			json.put(CLIENTDATA_DATANETWORK, getDataNetworkTypeString());
			json.put(CLIENTDATA_CLIENTID, CLIENTID);
			json.put(CLIENTDATA_CLIENTVERSION, packageInfo.versionCode);
			json.put(CLIENTDATA_BUILD, buildInfo);
			json.put(CLIENTDATA_DISPLAY, displayInfo);
		}
		catch (Exception e) {
			// On failure the keys already put are kept and the partial object is returned.
			Log.e("Gynoid ClientDataTracker", "clientdata JSON", e);
		}
		
		return json;
	}

	/**
	 * Gives "w" when there is no active network or the type is not mobile; on mobile, EDGE, GPRS
	 * and UMTS get their own names and any other radio gives "m", e.g. LTE gives "m".
	 */
	public String getDataNetworkTypeString() {
		NetworkInfo info = conMan.getActiveNetworkInfo();
		String result = "w";
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch(telMan.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_EDGE:
					result = "edge";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					result = "gprs";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					result = "umts";
					break;
				default:
					result = "m";
					break;
				}
			}
			
		}
		return result;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// The thread reads this field rather than the parameter, so a thread started for an
		// earlier fix may geocode a later one.
		this.location = location;
		
		Runnable getLocation = new Runnable() {
			@Override
			public void run() {
				Location loc = ClientDataTracker.this.location;
				if (loc != null) {
					try {
						// Geocoder lookups block, which is why this runs on its own thread; only
						// the first match is used.
						List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
						if (addresses != null && addresses.size() > 0) {
							Address address = addresses.get(0);
							String feature = address.getFeatureName();
							String locality = address.getLocality();
							String subAdmin = address.getSubAdminArea();
							String admin = address.getAdminArea();
							String countryCode = address.getCountryCode();
							String postCode = address.getPostalCode();
							
							JSONObject newJSON = new JSONObject();
							newJSON.put(CLIENTDATA_LOC_LATITUDE, loc.getLatitude());
							newJSON.put(CLIENTDATA_LOC_LONGITUDE, loc.getLongitude());
							// Null address parts are skipped, so the result holds keys only for
							// the parts this address has.
							if (feature != null) {
								newJSON.put(CLIENTDATA_LOC_FEATURE, feature);
							}
							if (locality != null) {
								newJSON.put(CLIENTDATA_LOC_LOCALITY, locality);
							}
							if (subAdmin != null) {
								newJSON.put(CLIENTDATA_LOC_SUBADMIN, subAdmin);
							}
							if (admin != null) {
								newJSON.put(CLIENTDATA_LOC_ADMIN, admin);
							}
							if (countryCode != null) {
								newJSON.put(CLIENTDATA_LOC_COUNTRYCODE, countryCode);
							}
							if (postCode != null) {
								newJSON.put(CLIENTDATA_LOC_POSTCODE, postCode);
							}
							// One volatile write publishes the finished object, so readers see
							// either the old or the new one and never a half-built one.
							locationJSON = newJSON;
						}
					}
					catch (Exception e) {
						Log.e("Gynoid ClientDataTracker", "geocoder", e);
					}
				}
			}
		};
		
		// A new thread is started for each update and is never joined.
		Thread coderThread = new Thread(getLocation);
		coderThread.start();
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
}
