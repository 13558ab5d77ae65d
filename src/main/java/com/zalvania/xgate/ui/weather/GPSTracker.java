package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Gives the device position from the GPS or network provider. When a provider is on but has no
 * position yet, it listens for the first one and waitingForLocation stays true until it comes.
 */
public class GPSTracker implements LocationListener {

	private final Context mContext;
	private LocationManager locationManager;
	private boolean canGetLocation = false;
	public boolean waitingForLocation = false;
	/**
	 * Both are 0 until a position arrives. Check canGetLocation and waitingForLocation before
	 * using them.
	 */
	private double latitude = 0;
	private double longitude = 0;

	public GPSTracker(Context context) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = null;
			// GPS is tried first. The network provider's last position is used only when GPS has
			// none. canGetLocation becomes true if either provider is on.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.isProviderEnabled(provider)) {
					canGetLocation = true;
					if (location == null) {
						// The result can be null even when the provider is on.
						location = locationManager.getLastKnownLocation(provider);
					}
				}
			}
			if (location != null) {
				// waitingForLocation is still false here, so this only stores the position; no
				// listener was registered on this path.
				onLocationChanged(location);
			} else if (canGetLocation) {
				waitingForLocation = true;
				for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
					if (locationManager.isProviderEnabled(provider)) {
						// Zero time and zero distance ask for every update. Updates come on the
						// calling thread's looper, so the tracker must be made on a thread that
						// has one, such as the main thread.
						locationManager.requestLocationUpdates(provider, 0, 0, this);
					}
				}
			}
		} catch (SecurityException e) {
			// no location permission: same as location services off
			canGetLocation = false;
			waitingForLocation = false;
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	/** Location services are on but no position has come yet. */
	public boolean waitingForLocation() {
		return waitingForLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Offers to open the location settings. */
	public void showSettingsAlert() {
		// The dialog and the startActivity call both need mContext to be an Activity.
		new AlertDialog.Builder(mContext).setTitle("Location settings")
				.setMessage("Location services are not enabled. Do you want to go to the settings menu?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		if (waitingForLocation) {
			waitingForLocation = false;
			// One removeUpdates stops both providers, so the first position from either one ends
			// the wait.
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
