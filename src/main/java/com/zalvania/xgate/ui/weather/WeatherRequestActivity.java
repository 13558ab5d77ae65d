/*
 * Builds the weather request file and hands it to the connection screen. When the
 * get_current_location preference is on (it defaults to on), onCreate asks GPSTracker for a fix
 * and saves it. If there is no fix, a dialog offers two paths. Yes opens a coordinate-entry screen
 * whose result comes back through onActivityResult. No turns the preference off. Every path that
 * goes on ends in writeInputFile. writeInputFile puts settings, stations (current location first,
 * then the active database locations) and active parameter codes into one JSON object. It writes
 * that object to input.JSON and starts ConnectionActivity, or shows an alert and finishes when no
 * stations or no parameters are left.
 */
package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherRequestActivity extends XGateActivity {
	/**
	 * Application context, so the preferences and database opened with it do not hold on to this
	 * activity.
	 */
	Context mContext;
	SharedPreferences sharedPreferences;
	/**
	 * Request code that ties startActivityForResult to onActivityResult; it is also sent to the
	 * entry screen as the mAction extra.
	 */
	static final int ENTER_CURRENT_LOCATION_REQUEST = 1;
	/**
	 * Current-location station. It is only created when get_current_location is on, starting with
	 * an empty name and 0,0, which writeInputFile treats as no position.
	 */
	LocationsRec mLocationRec;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Fetching Weather");
	    setContentView(R.layout.weather_fetching);
	    mContext = XGateApplication.getAppContext();
	    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	    // A missing preference counts as true, so a fresh install tries the current location
	    // first.
	    if (sharedPreferences.getBoolean("get_current_location", true)) {
	    	// use current location
			mLocationRec = new LocationsRec("",0,0);	

				GPSTracker gps = new GPSTracker(this);
				// The dialog is needed both when location cannot be obtained at all and when the
				// service is on but still waiting for a first fix.
				if (!gps.canGetLocation() || gps.waitingForLocation()) {
					String message = "";
					// The extra line is added only in the second case, the service on but no fix
					// yet.
					if (gps.canGetLocation() && gps.waitingForLocation()) {
						message = message + "Location service is turned ON but no location is available yet.\n";
					}
					message = message + "Do you want to set your current location manually?\nOtherwise, the app will no longer get weather for your Current Location.";
					new AlertDialog.Builder(this)
						.setTitle("Current Location not available")
						.setMessage(message)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) { 
								// enter current location through Dialog
								Intent intent = new Intent();
								// The coordinate format chosen in the settings picks which of the
								// three entry screens opens; the default value selects the
								// degrees-decimal-minutes screen.
								String mUnitCoordinates = sharedPreferences.getString("unit_coordinates", "degrees decimal minutes");			  		
								if (mUnitCoordinates.equals("degrees decimal minutes")) {
									intent = new Intent(WeatherRequestActivity.this, SetLocationActivity_ddm.class);
								}
								else if (mUnitCoordinates.equals("degrees minutes seconds")) {
									intent = new Intent(WeatherRequestActivity.this, SetLocationActivity_dms.class);
								}
								else if (mUnitCoordinates.equals("decimal degrees")) {
									intent = new Intent(WeatherRequestActivity.this, SetLocationActivity_dd.class);
								}
								intent.putExtra("mAction", ENTER_CURRENT_LOCATION_REQUEST);
								startActivityForResult(intent, ENTER_CURRENT_LOCATION_REQUEST);
						    }
						 })
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								SharedPreferences.Editor editor = sharedPreferences.edit();
						        // Turning the preference off makes writeInputFile skip the
						        // current-location station and makes later launches skip the GPS
						        // step.
						        editor.putBoolean("get_current_location", false);
						        editor.commit();
								Toast.makeText(mContext, "Current Location has been switched to OFF", Toast.LENGTH_LONG).show();
								// This call runs after commit, so the preference check inside
								// writeInputFile already reads false.
								writeInputFile();
							}
						 })
						.show();
				}
				else {
					// we are good: current location has been acquired
					mLocationRec.setLatitude(gps.getLatitude());
					mLocationRec.setLongitude(gps.getLongitude());
					Log.d("@@@","Current Location is - \nLat: " + mLocationRec.getLatitude() + "\nLong: " + mLocationRec.getLongitude());
			        SharedPreferences.Editor editor = sharedPreferences.edit();
			        // The fix is also kept as floats in the preferences, while the JSON is built
			        // from the doubles kept in mLocationRec.
			        editor.putFloat("current_location_lat", (float) gps.getLatitude());
			        editor.putFloat("current_location_lon", (float) gps.getLongitude());
			        editor.commit();
			        writeInputFile();
				}
			
	    }
	    else {
	    	writeInputFile();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
	    if (requestCode == ENTER_CURRENT_LOCATION_REQUEST) {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	Bundle res = data.getExtras();
	        	// mLocationRec is non-null here, because this request is only started from the
	        	// branch that created it. The coordinates come from the mLat and mLon double
	        	// extras.
	        	mLocationRec.latitude = res.getDouble("mLat");
	        	mLocationRec.longitude = res.getDouble("mLon");
	    		Log.v("@@@","My Location coordinates: " + String.format("%.5f", mLocationRec.latitude) + " / " + String.format("%.5f", mLocationRec.longitude));
	    		writeInputFile();
	        } else {
	        	// A cancelled location entry sends nothing: back to the weather screen.
	        	finish();
	        }
	    }
	}
	
	private void writeInputFile () {
		WeatherDatabase db = new WeatherDatabase(mContext);
		
		// Both counters stay 0 if a JSONException is thrown, so a failed build falls through to
		// the alert branch rather than writing a file.
		int mStationsCount = 0;
		int mParametersCount = 0;

		// build JSON object with Parameters and Stations
		JSONObject object = new JSONObject();
		try {
			// add "Update" to JSON object
			int mUpdate = sharedPreferences.getInt("update", 1);
			// Update is only added when the stored value is 1, which is also the default; any
			// other value leaves the key out entirely.
			if (mUpdate == 1) {
				object.put("Update", mUpdate);
			}
				// add "Days" to JSON object
				int mDuration = Integer.parseInt(sharedPreferences.getString("duration", "3"));
				object.put("Days", mDuration);
					// add "Hourly" to JSON object
					int mDisplayFrequency = Integer.parseInt(sharedPreferences.getString("display_frequency", "3"));
					object.put("Hourly", mDisplayFrequency);

			// add "STATIONS" to JSON object
			JSONArray listStations = new JSONArray();
			// The preference is read again here, so a No answer in the dialog has already removed
			// the current-location station.
			if (sharedPreferences.getBoolean("get_current_location", true)) {
				Double mLat = mLocationRec.latitude;
				Double mLon = mLocationRec.longitude;
				// Only 0,0 (no position) is skipped, as on the SetLocation screens.
				if (mLat != 0 || mLon != 0) {
					JSONObject mStation = new JSONObject();
					mStation.put("NAME", Config.CURRENT_LOCATION_NAME);
					mStation.put("LATITUDE", mLocationRec.latitude);
					mStation.put("LONGITUDE", mLocationRec.longitude);
					listStations.put(mStation);
				}
			}
			// Database locations follow the current location in the order returned, each with its
			// own name and coordinates.
			List<Integer> activeLocationsId = db.getActiveLocationsId();
			for (int i = 0; i < activeLocationsId.size(); i++) {
				String mName = db.getLocationName(activeLocationsId.get(i));
				double mLat = db.getLocationLat(activeLocationsId.get(i));
				double mLon = db.getLocationLon(activeLocationsId.get(i));
				JSONObject mStation = new JSONObject();
				mStation.put("NAME", mName);
				mStation.put("LATITUDE", mLat);
				mStation.put("LONGITUDE", mLon);
				listStations.put(mStation);
			}
			object.put("STATIONS", listStations);
			mStationsCount = listStations.length();

			// add "Parameters" to JSON object
			JSONArray listParameters = new JSONArray();
			List<String> activeParameters = db.getWx_settingsActiveParameterCodes();
			for (int i = 0; i < activeParameters.size(); i++) {
				listParameters.put(activeParameters.get(i));
			}
			object.put("Parameters", listParameters);
			mParametersCount = listParameters.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// write input.JSON to directory
		if ( mStationsCount > 0 && mParametersCount > 0 ) { 
			String mFileName = Config.WEATHER_OUTBOUND_DIR + "input.JSON";			
			try {		
				// FileWriter without append replaces any earlier input.JSON.
				FileWriter file = new FileWriter(mFileName);
				file.write(object.toString());
				file.flush();
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.v("@@@", object.toString());

			Intent intent = new Intent();
			intent.putExtra("MODE", ConnectionActivity.WEATHER_MODE);
			intent.setClass(this,ConnectionActivity.class); 
			startActivity(intent); 
			// finish removes this screen, so Back from the connection screen does not run the
			// request again.
			finish();
		} 
		else {
			// Parameters are checked first, so when both lists are empty only the parameter alert
			// appears.
			if (mParametersCount == 0) {
				String message = "Please select at least one parameter";
				new AlertDialog.Builder(this)
					.setTitle("No parameter selected")
					.setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// Closing the alert also closes this screen; nothing is written on
							// this path.
							finish();
						}
					})
					.show();
			}
			else if (mStationsCount == 0) {
				String message = "Please select at least one location";
				new AlertDialog.Builder(this)
					.setTitle("No location")
					.setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							finish();
						}
					})
					.show();
			}
		}
	}
}
