package com.midanix.lightwaverf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The phone's position (GPS, else network) with its city and country. The last known location
 * is read at once, so it works on a thread without a Looper; updates are requested only on a
 * thread that has one, and stopUsingGPS removes them.
 */
public class GPSTracker implements LocationListener {

	private final String TAG = "GPSTracker";

	// minimum time (ms) and distance (m) between updates
	private static final long MIN_TIME_BW_UPDATES = 60000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context context;
	private LocationManager locationManager;
	private boolean updatesRequested = false;
	private boolean canGetLocation = false;
	private double latitude = 0;
	private double longitude = 0;
	private String city = "";
	private String country = "";

	public GPSTracker(Context context) {
		this.context = context;
		// Reads the position at once, on the constructing thread; later updates arrive only if
		// that thread has a Looper.
		getLocation();
	}

	private void getLocation() {
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Without the service the tracker stays at 0, 0 with canGetLocation false.
			if (locationManager == null) {
				return;
			}
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			String provider = null;
			// GPS wins when both are on; only the chosen provider is asked for updates.
			if (gpsEnabled) {
				provider = LocationManager.GPS_PROVIDER;
			} else if (networkEnabled) {
				provider = LocationManager.NETWORK_PROVIDER;
			}
			if (provider == null) {
				Log.d(TAG, "No location provider enabled");
				return;
			}

			// requestLocationUpdates with a listener needs a Looper on the calling thread, or it
			// throws.
			if (Looper.myLooper() != null) {
				locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				// Lets stopUsingGPS skip removeUpdates when nothing was registered.
				updatesRequested = true;
			}

			Location location = locationManager.getLastKnownLocation(provider);
			// GPS may be on without a fix yet: the network's last position will do.
			if (location == null && gpsEnabled && networkEnabled) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				setLocation(location);
				// getFromLocation is synchronous, so construction waits for the geocoder's answer.
				lookUpAddress();
			}
		} catch (SecurityException e) {
			Log.d(TAG, "No location permission: " + e);
		} catch (RuntimeException e) {
			Log.d(TAG, "getLocation: " + e);
		}
	}

	private void setLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		canGetLocation = true;
	}

	/**
	 * City and country by reverse geocoding; both stay "" when there is no geocoder or no answer.
	 */
	private void lookUpAddress() {
		try {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// Null parts become "", so getCity and getCountry never return null.
				city = (address.getLocality() == null) ? "" : address.getLocality();
				country = (address.getCountryName() == null) ? "" : address.getCountryName();
			}
		} catch (IOException e) {
			Log.d(TAG, "Geocoder: " + e);
		} catch (RuntimeException e) {
			Log.d(TAG, "Geocoder: " + e);
		}
	}

	/**
	 * True once a position is known.
	 */
	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * Offers the location settings. Posted to the UI thread, so any thread may call it; it needs
	 * an Activity to show on.
	 */
	public void showSettingsAlert() {
		if (!(context instanceof Activity)) {
			Log.d(TAG, "showSettingsAlert: no activity to show on");
			return;
		}
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A dialog needs a live window, and the activity may have started finishing before
				// this ran.
				if (activity.isFinishing()) {
					return;
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(activity.getString(R.string.location));
				alertDialogBuilder.setMessage("Location is not available. Open the location settings?");
				alertDialogBuilder.setPositiveButton(activity.getString(R.string.settings), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				alertDialogBuilder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				alertDialogBuilder.create().show();
			}
		});
	}

	public void stopUsingGPS() {
		// Calling it again, or when no updates were requested, does nothing.
		if (locationManager != null && updatesRequested) {
			locationManager.removeUpdates(this);
			updatesRequested = false;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			// Only the coordinates follow updates; city and country keep the values from
			// construction.
			setLocation(location);
		}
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
