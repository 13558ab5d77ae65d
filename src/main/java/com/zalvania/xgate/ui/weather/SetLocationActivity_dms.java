package com.zalvania.xgate.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.Date;

public class SetLocationActivity_dms extends XGateActivity {
	EditText editTextLocationName;
	Button buttonAddLocation;
	Button buttonDeleteLocation;
	WeatherDatabase db;
	AirportDatabase dba;
	boolean mAdd = true;
	int mAction;
	int mId;
	double mLat;
	double mLon;
	Context mContext;
	SharedPreferences sharedPreferences;
	LocationsRec mLocationRec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Add Location");
		setContentView(R.layout.location_add_dms);

		mContext = XGateApplication.getAppContext();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Action
		// 1 = Add location from current location
		// 2 = Add location from GPS location
		// 4 = Add location from airport
		// 5 = Amend (or delete existing location)

		// Defaults
		mLat = 0;
		mLon = 0;
		mId = -1;

		// See if the lat, lon and id have been passed
		Intent intent = getIntent();
		// Without extras mAction stays 0, so none of the action branches run, the delete button is
		// hidden and a new location is added at 0,0.
		if (intent.getExtras() != null) {
			mId = intent.getExtras().getInt("id", -1);
			mLat = intent.getExtras().getDouble("mLat", 0);
			mLon = intent.getExtras().getDouble("mLon", 0);
			mAction = intent.getExtras().getInt("mAction", 1);
		}

		db = new WeatherDatabase(this);
		dba = new AirportDatabase(this);

		// Do not pop up a keyboard by default
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		editTextLocationName = (EditText) findViewById(R.id.editTextLocationName);
		buttonAddLocation = (Button) findViewById(R.id.buttonAddLocation);
		buttonDeleteLocation = (Button) findViewById(R.id.buttonDeleteLocation);

		// Deleting is only offered when amending, because only then does mId name a row in the
		// weather database.
		if (mAction != 5) {
			buttonDeleteLocation.setVisibility(View.GONE); // Remove the delete button
		} else {
			buttonDeleteLocation.setVisibility(View.VISIBLE); // Show the delete button
		}

		// Find the radio buttons
		final RadioGroup radioGroupLatNS = (RadioGroup) findViewById(R.id.radioLatNS);
		RadioButton radioButtonLatN = (RadioButton) findViewById(R.id.radioLatN);
		RadioButton radioButtonLatS = (RadioButton) findViewById(R.id.radioLatS);
		
		final RadioGroup radioGroupLonEW = (RadioGroup) findViewById(R.id.radioLonEW);
		RadioButton radioButtonLonE = (RadioButton) findViewById(R.id.radioLonE);
		RadioButton radioButtonLonW = (RadioButton) findViewById(R.id.radioLonW);

		if (mAction == 1) { // From current location
			editTextLocationName.setText(Config.CURRENT_LOCATION_NAME);
			// Get the current location
			mLat = sharedPreferences.getFloat("current_location_lat", 0);
			mLon = sharedPreferences.getFloat("current_location_lon", 0);
			editTextLocationName.setKeyListener(null); // Prevent editing of the name
			buttonAddLocation.setText("Save Current Location");
			// A weight of 1 lets the save button fill the row, since the delete button is hidden
			// for this action.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f );
			buttonAddLocation.setLayoutParams(params);
			mAdd = false;
		}

		if (mAction == 2) { // From GPS location if possible
			// Get the current location
			GPSTracker gps = new GPSTracker(this);
			// A fix of exactly 0,0 is taken as no fix, and the last saved current location is used
			// instead.
			if (gps.canGetLocation() && (gps.getLatitude() != 0 || gps.getLongitude() != 0)) { 
				mLat = gps.getLatitude();
				mLon = gps.getLongitude();
			} else {
				// Use the last known values
				mLat = sharedPreferences.getFloat("current_location_lat", 0);
				mLon = sharedPreferences.getFloat("current_location_lon", 0);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f );
			buttonAddLocation.setLayoutParams(params);
			mAdd = true;
		}

		if (mAction == 4) { // From airport
			// For action 4, mId is an airport id in the airport database, not a location id. It is
			// only used for this lookup.
			editTextLocationName.setText(dba.getAirportCityName(mId)); // Show the name but allow it to be edited
			mLat = dba.getAirportLatitude(mId);
			mLon = dba.getAirportLongitude(mId);
			buttonAddLocation.setText("Save location");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f );
			buttonAddLocation.setLayoutParams(params);
			mAdd = true;
		}

		if (mAction == 5) { // Amend location
			editTextLocationName.setText(db.getLocationName(mId)); // Show the name but allow it to be edited
			mLat = db.getLocationLat(mId);
			mLon = db.getLocationLon(mId);
			buttonAddLocation.setText("Save location");
			mAdd = false;
		}
		
	    NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
	    // The ranges keep degrees below 90 and 180 and minutes and seconds from 0 to 59, so the
	    // poles and the antimeridian themselves cannot be entered.
	    numberPickerLatDeg.setMaxValue(89);
	    numberPickerLatDeg.setMinValue(0);

	    NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
	    numberPickerLatMin.setMaxValue(59);
	    numberPickerLatDeg.setMinValue(0);

	    NumberPicker numberPickerLatSec = (NumberPicker) findViewById(R.id.numberPickerLatSec);
	    numberPickerLatSec.setMaxValue(59);
	    numberPickerLatSec.setMinValue(0);

	    NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
	    numberPickerLonDeg.setMaxValue(179);
	    numberPickerLonDeg.setMinValue(0);

	    NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
	    numberPickerLonMin.setMaxValue(59);
	    numberPickerLonDeg.setMinValue(0);

	    NumberPicker numberPickerLonSec = (NumberPicker) findViewById(R.id.numberPickerLonSec);
	    numberPickerLonSec.setMaxValue(59);
	    numberPickerLonSec.setMinValue(0);
	    
	    // The pickers show the magnitude as degrees, minutes and seconds. The hemisphere is set
	    // separately by the radio buttons below.
	    mLat = Math.round(mLat * 3600) / 3600.0;
	    mLon = Math.round(mLon * 3600) / 3600.0;
	    numberPickerLatDeg.setValue(GeoMath.getCoordDecDeg(mLat));
	    numberPickerLatMin.setValue(GeoMath.getCoordDecMin(mLat));
	    numberPickerLatSec.setValue(GeoMath.getCoordDecSec(mLat));
	    
	    numberPickerLonDeg.setValue(GeoMath.getCoordDecDeg(mLon));
	    numberPickerLonMin.setValue(GeoMath.getCoordDecMin(mLon));
	    numberPickerLonSec.setValue(GeoMath.getCoordDecSec(mLon));
	    
	    // Exactly 0 selects S and W. Since 0 is rejected on save, this only matters for a
	    // coordinate on the equator or the prime meridian.
	    if (mLat > 0) {
	    	radioButtonLatN.setChecked(true);
	    } else {
	    	radioButtonLatS.setChecked(true);
	    }

	    if (mLon > 0) {
	    	radioButtonLonE.setChecked(true);
	    } else {
	    	radioButtonLonW.setChecked(true);
	    }

		// Save location
		buttonAddLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Get the values from the dialog
				
				// Is latitude N/S
				int id = radioGroupLatNS.getCheckedRadioButtonId();
				// Resolves the checked button through its index in the group. Its label text (N/S
				// or E/W) is what the conversion uses for the hemisphere.
				View radioButton = radioGroupLatNS.findViewById(id);
				int radioId = radioGroupLatNS.indexOfChild(radioButton);
				RadioButton btn = (RadioButton) radioGroupLatNS.getChildAt(radioId);
				String NS = btn.getText().toString();
				
				// Is longitude E/W
				id = radioGroupLonEW.getCheckedRadioButtonId();
				radioButton = radioGroupLonEW.findViewById(id);
				radioId = radioGroupLonEW.indexOfChild(radioButton);
				RadioButton btn1 = (RadioButton) radioGroupLonEW.getChildAt(radioId);
				String EW = btn1.getText().toString();
				
				NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
			    NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
			    NumberPicker numberPickerLatSec = (NumberPicker) findViewById(R.id.numberPickerLatSec);
			    
			    NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);   
			    NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
			    NumberPicker numberPickerLonSec = (NumberPicker) findViewById(R.id.numberPickerLonSec);
			    
				// Convert to decimal
				mLat = GeoMath.convertLatitudeDegMinSecToDecimal(numberPickerLatDeg.getValue(), numberPickerLatMin.getValue(), numberPickerLatSec.getValue(), NS);
				mLon = GeoMath.convertLongitudeDegMinSecToDecimal(numberPickerLonDeg.getValue(), numberPickerLonMin.getValue(), numberPickerLonSec.getValue(), EW);
				
				// Round
				mLat = Math.round(mLat*Math.pow(10,6))/Math.pow(10,6);
				mLon = Math.round(mLon*Math.pow(10,6))/Math.pow(10,6);

				String mName = editTextLocationName.getText().toString();
				// Timestamp in whole seconds since the epoch, held in an int.
				mLocationRec = new LocationsRec(mName, mLat, mLon, 1, 1, (int) (new Date().getTime()/1000));

				// Check that this name has not already been used
				if (db.getLocationCountName(mName) > 0 && mAdd) {
					final CharSequence text = "Location cannot be saved as it already exists";
					// Let the user know that the location already exists
					new AlertDialog.Builder(SetLocationActivity_dms.this)
							.setTitle("Duplicate location")
							.setMessage(text)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
										}
									}).show();

				} else {

					// At least one of lat and lon must be non-zero, the location cannot be called Config.CURRENT_LOCATION_NAME and there must be a name
					if (mName.length() > 0 && (mLat != 0 || mLon != 0) && mName.equalsIgnoreCase(Config.CURRENT_LOCATION_NAME) == false) {

						final CharSequence text = 
							"Are you sure you want save " + mName + "\n"
							+ GeoMath.convertLatitudeDectoDegMinSec(mLat) + " \n"
							+ GeoMath.convertLongitudeDectoDegMinSec(mLon);

						// Confirm the location in a dialog
						new AlertDialog.Builder(SetLocationActivity_dms.this)
								.setTitle("Confirm location")
								.setMessage(text)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Carry out the add or edit in a transaction
												db.mBeginTransaction();
												if (mAdd)
													db.insertLocationsTransac(mLocationRec);
												else {
													// Amending overwrites the existing row by id rather
													// than inserting a new one.
													mLocationRec.setId(mId);
													db.editLocation(mLocationRec);
												}
												db.mCommitTransaction();

												// Let the user know which location was added and go back to the location
												// manager
												Toast.makeText(
														getApplicationContext(),
														"Location " + mName + " saved",
														Toast.LENGTH_SHORT).show();

												// If this was from the current
												// location then just return
												if (mAction == 1) {
													// Create a bundle object
													Bundle conData = new Bundle();
													// Store the location in the
													// bundle
													conData.putDouble("mLat", mLat);
													conData.putDouble("mLon", mLon);
													// Create an intent
													Intent intent = new Intent();
													// Stash the bundle in the
													// intent then return
													// to the calling activity
													intent.putExtras(conData);
													// Send back to the calling activity
													setResult(Activity.RESULT_OK, intent);
													// Finished
													finish();
												} else {
													// Go to the location activity
													Intent intent = new Intent(
															SetLocationActivity_dms.this,
															LocationsActivity.class);
													// Clears everything above an existing
													// LocationsActivity, so pressing back does not
													// return to this form.
													intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);
												}

											}
										})
								.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Do nothing
											}
										}).show();

					} else {

						// Store the current location
						if (mName.equalsIgnoreCase(Config.CURRENT_LOCATION_NAME)
								&& mAction == 1
								&& (mLat != 0 || mLon != 0)) {
							SharedPreferences.Editor editor = sharedPreferences.edit();
							// Stored as float, matching how the actions 1 and 2 defaults are read
							// back, so precision beyond float is lost here.
							editor.putFloat("current_location_lat", (float) mLat);
							editor.putFloat("current_location_lon", (float) mLon);
							editor.commit();
							// Create a bundle object
							Bundle conData = new Bundle();
							// Store the location in the bundle
							conData.putDouble("mLat", mLat);
							conData.putDouble("mLon", mLon);
							// Create an intent
							Intent intent = new Intent();
							// Stash the bundle in the intent then return to the
							// calling activity
							intent.putExtras(conData);
							// Send back to the calling activity
							setResult(Activity.RESULT_OK, intent);
							// Finished
							finish();
						} else {

							CharSequence text = "Please enter a name and coordinates for the location";

							// If there is no name or coordinates at least one must be missing...
							if (mName.length() == 0) {
								text = "Please enter a name for the location";
							} else {
								if (mLat == 0 && mLon == 0) {
									text = "Please enter valid coordinates for the location";
								} else {
									// Warn the user
									if (mName.equalsIgnoreCase(Config.CURRENT_LOCATION_NAME)) {
										text = "The name of the location cannot be '" + Config.CURRENT_LOCATION_NAME + "'\nPlease enter a valid name for the location";
									}
								}
							}

							// Let the user know what is missing
							new AlertDialog.Builder(SetLocationActivity_dms.this)
									.setTitle(
											"No name or coordinates for the location")
									.setMessage(text)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						}
					}
				}
			}

		});

		// Delete location
		buttonDeleteLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Check that they are sure
				final String mName = editTextLocationName.getText()
						.toString();
				final CharSequence text = "Are you sure you want remove "
						+ mName;

				// Let the user delete
				new AlertDialog.Builder(SetLocationActivity_dms.this)
						.setTitle("Remove location")
						.setMessage(text)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										// Delete the location
										db.deleteLocation(mId);

										// Let the user know the location has been deleted
										Toast.makeText(getApplicationContext(),
												"Location " + mName + " removed",
												Toast.LENGTH_SHORT).show();

										// Go straight to the locations
										Intent intent = new Intent(SetLocationActivity_dms.this, LocationsActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						}).show();

			}
		});
	}

}
