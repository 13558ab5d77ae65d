/*
 * Shows a form for one weather location: a name plus latitude and longitude, each entered as whole
 * degrees and thousandths on number pickers, with hemisphere radio buttons. onCreate reads the
 * launch extras and picks starting values by action code: the stored current location (1), GPS
 * with a stored fallback (2), an airport record (4) or a saved location (5). It rounds those
 * values to three places and loads them into the pickers. The save handler rebuilds the
 * coordinates from the pickers. It then either writes the current location to shared preferences
 * and returns it as a result, or, after confirmation, inserts or updates a LocationsRec in the
 * weather database. The delete handler removes the saved record by id, and it and non-action-1
 * saves return to LocationsActivity.
 */
package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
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

public class SetLocationActivity_dd extends XGateActivity {

    Button buttonAddLocation, buttonDeleteLocation;
    /**
     * mId keys either an airport (action 4) or a saved location (actions 5 and delete) and stays
     * -1 when no extras arrive. mAction stays 0 without extras and defaults to 2 when extras lack
     * it.
     */
    int mId, mAction;
    /**
     * Working coordinates in signed decimal degrees, overwritten first by the chosen source and
     * later by the picker values on save.
     */
    double mLat, mLon;
    /**
     * Record built on each save click and read later by the confirm dialog's OK handler, so it
     * must be assigned before that dialog is shown.
     */
    LocationsRec mLocationRec;
    Context mContext;
    EditText editTextLocationName;
    WeatherDatabase db;
    AirportDatabase dba;
    SharedPreferences sharedPreferences;
    /**
     * True means save inserts a new record and rejects duplicate names. False means save updates
     * mId (action 5) or stores the current location (action 1).
     */
    boolean mAdd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Add Location");
        setContentView(R.layout.location_add_dd);

        // Preferences come from the application context, so they are the same default file
        // whichever activity writes the current location.
        mContext = XGateApplication.getAppContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        mLat = 0;
        mLon = 0;
        mId = -1;
        Intent intent = getIntent();
        if ((intent.getExtras() != null)) {
            mId = intent.getExtras().getInt("id", -1);
            mLat = intent.getExtras().getDouble("mLat", 0);
            mLon = intent.getExtras().getDouble("mLon", 0);
            mAction = intent.getExtras().getInt("mAction", 2);
        }

        db = new WeatherDatabase(this);
        dba = new AirportDatabase(this);

        // Keeps the keyboard closed on entry, since most input here is through pickers and radio
        // buttons.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        editTextLocationName = (EditText) findViewById(R.id.editTextLocationName);

        buttonAddLocation = (Button) findViewById(R.id.buttonAddLocation);
        buttonDeleteLocation = (Button) findViewById(R.id.buttonDeleteLocation);

        // Only editing an existing location (action 5) allows deleting it
        if (mAction != 5) {
            buttonDeleteLocation.setVisibility(View.GONE);
        } else {
            buttonDeleteLocation.setVisibility(View.VISIBLE);
        }

        final RadioGroup radioGroupLatNS = (RadioGroup) findViewById(R.id.radioLatNS);
        final RadioButton radioButtonLatN = (RadioButton) findViewById(R.id.radioLatN);
        final RadioButton radioButtonLatS = (RadioButton) findViewById(R.id.radioLatS);

        final RadioGroup radioGroupLonEW = (RadioGroup) findViewById(R.id.radioLonEW);
        final RadioButton radioButtonLonE = (RadioButton) findViewById(R.id.radioLonE);
        final RadioButton radioButtonLonW = (RadioButton) findViewById(R.id.radioLonW);

        // Action 1: set the stored current location
        if (mAction == 1) {
            editTextLocationName.setText(Config.CURRENT_LOCATION_NAME);
            // Stored as floats, so the values carry float precision. They read 0,0 when nothing
            // has been stored yet, which the save checks later reject as invalid coordinates.
            mLat = sharedPreferences.getFloat("current_location_lat", 0);
            mLon = sharedPreferences.getFloat("current_location_lon", 0);
            // A null key listener blocks typing, so the name cannot be changed away from
            // Config.CURRENT_LOCATION_NAME.
            editTextLocationName.setKeyListener(null);
            buttonAddLocation.setText("Save Current Location");

            // The delete button is gone for this action, so a full-width, weight-1 layout lets the
            // add button fill the space.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
            );

            buttonAddLocation.setLayoutParams(params);
            mAdd = false;
        }

        //Action to show current location in coordinate fields - used as if going to add
        if (mAction == 2) {

            GPSTracker gps = new GPSTracker(SetLocationActivity_dd.this);

            // check if GPS enabled
            if (gps.canGetLocation() && (gps.getLatitude() != 0 || gps.getLongitude() != 0)) {
                mLat = gps.getLatitude();
                mLon = gps.getLongitude();
            } else {
                mLat = sharedPreferences.getFloat("current_location_lat", 0);
                mLon = sharedPreferences.getFloat("current_location_lon", 0);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
            );
            buttonAddLocation.setLayoutParams(params);
            mAdd = true;
        }

        // Action 4: add a location taken from the airport database
        if (mAction == 4) {
            // Action 4 prefills name and coordinates from the airport database using mId as the
            // airport key. It keeps mAdd true, so the result is saved as a new location.
            editTextLocationName.setText(dba.getAirportCityName(mId));
            mLat = dba.getAirportLatitude(mId);
            mLon = dba.getAirportLongitude(mId);
            buttonAddLocation.setText("Save location");

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
            );
            buttonAddLocation.setLayoutParams(params);
            mAdd = true;
        }

        // Action 5: edit an existing saved location
        if (mAction == 5) {
            // Action 5 leaves the default button layout because the delete button stays visible
            // beside it.
            editTextLocationName.setText(db.getLocationName(mId));
            mLat = db.getLocationLat(mId);
            mLon = db.getLocationLon(mId);
            buttonAddLocation.setText("Save location");
            mAdd = false;
        }

        final NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
        numberPickerLatDeg.setMaxValue(89);
        numberPickerLatDeg.setMinValue(0);

        final NumberPicker numberPickerLatDec = (NumberPicker) findViewById(R.id.numberPickerLatDec);
        // The decimal pickers hold thousandths of a degree, 0 to 999, which is why the coordinates
        // are rounded to three places below.
        numberPickerLatDec.setMaxValue(999);
        numberPickerLatDec.setMinValue(0);

        final NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
        numberPickerLonDeg.setMaxValue(179);
        numberPickerLonDeg.setMinValue(0);

        final NumberPicker numberPickerLonDec = (NumberPicker) findViewById(R.id.numberPickerLonDec);
        numberPickerLonDec.setMaxValue(999);
        numberPickerLonDeg.setMinValue(0);

        // Rounds to three places to match the thousandths pickers, e.g. 51.50735 becomes
        // round(51507.35)=51507, giving 51.507. GeoMath then splits each value into the degree and
        // decimal picker values.
        mLat = Math.round(mLat * 1000) / 1000.0;
        mLon = Math.round(mLon * 1000) / 1000.0;
        numberPickerLatDeg.setValue(GeoMath.getCoordDecDeg(mLat));
        numberPickerLatDec.setValue(GeoMath.getCoordDecDec(mLat));
        numberPickerLonDeg.setValue(GeoMath.getCoordDecDeg(mLon));
        numberPickerLonDec.setValue(GeoMath.getCoordDecDec(mLon));
        // Only strictly positive values select N or E. Zero and negative values select S or W, so
        // a coordinate of 0 shows as the southern or western hemisphere.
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

        buttonAddLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checked id is mapped to its child index and back to the RadioButton. The
                // label text of that button is what GeoMath receives as the hemisphere.
                int id_lat = radioGroupLatNS.getCheckedRadioButtonId();
                View radioButton_lat = radioGroupLatNS.findViewById(id_lat);
                int radioId_lat = radioGroupLatNS.indexOfChild(radioButton_lat);
                RadioButton btn = (RadioButton) radioGroupLatNS.getChildAt(radioId_lat);
                String NS = btn.getText().toString();

                //the EW radiogroup
                int id_lon = radioGroupLonEW.getCheckedRadioButtonId();
                View radioButton_lon = radioGroupLonEW.findViewById(id_lon);
                int radioId_lon = radioGroupLonEW.indexOfChild(radioButton_lon);
                RadioButton btn1 = (RadioButton) radioGroupLonEW.getChildAt(radioId_lon);
                String EW = btn1.getText().toString();

                // Looks up the same picker views that onCreate configured, reading their current
                // values at click time.
                final NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
                final NumberPicker numberPickerLatDec = (NumberPicker) findViewById(R.id.numberPickerLatDec);
                final NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
                final NumberPicker numberPickerLonDec = (NumberPicker) findViewById(R.id.numberPickerLonDec);

                mLat = GeoMath.convertLatitudeDegDecimalToDecimal(
                        numberPickerLatDeg.getValue(),
                        numberPickerLatDec.getValue(),
                        NS
                );

                mLon = GeoMath.convertLongitudeDegDecimalToDecimal(
                        numberPickerLonDeg.getValue(),
                        numberPickerLonDec.getValue(),
                        EW
                );

                // Rounds to five places to remove floating error from the degree-plus-thousandths
                // conversion. For example, a raw result of 51.50699999 becomes 51.507.
                mLat = Math.round(mLat * 100000.0) / 100000.0;
                mLon = Math.round(mLon * 100000.0) / 100000.0;

                final String mName = editTextLocationName.getText().toString();

                // The trailing argument is the current time in whole seconds since the epoch, cast
                // to int. The two 1 values are passed unchanged to the record.
                mLocationRec = new LocationsRec(
                        mName,
                        mLat, mLon,
                        1, 1,
                        (int) (new Date().getTime() / 1000)
                );

                // Checks for duplicates by name only, and only when adding. Editing an existing
                // location or saving the current location can reuse a name that already exists.
                if ((db.getLocationCountName(mName) > 0) && mAdd) {
                    CharSequence text = "Location cannot be saved as it already exists";
                    new AlertDialog.Builder(SetLocationActivity_dd.this)
                            .setTitle("Duplicate location")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();
                } else if (mName.length() > 0 && (mLat != 0 || mLon != 0) && !mName.equalsIgnoreCase(Config.CURRENT_LOCATION_NAME)) {
                    CharSequence text = "Are you sure you want save " + mName + "\n" + GeoMath.convertLatitudeDectoDec(mLat) + " \n" + GeoMath.convertLongitudeDectoDec(mLon);
                    new AlertDialog.Builder(SetLocationActivity_dd.this)
                            .setTitle("Confirm location")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // The insert or the update runs inside one begin/commit pair
                                    // on the weather database, so only one of them is written per
                                    // confirmation.
                                    db.mBeginTransaction();
                                    if (mAdd) {
                                        db.insertLocationsTransac(mLocationRec);
                                    } else {
                                        // Edits reuse the id from the launch extras so the update
                                        // replaces the record that was opened rather than adding a
                                        // new row.
                                        mLocationRec.setId(mId);
                                        db.editLocation(mLocationRec);
                                    }
                                    db.mCommitTransaction();

                                    Toast.makeText(getApplicationContext(), "Location " + mName + " saved", Toast.LENGTH_SHORT).show();
                                    // Action 1 hands the saved coordinates back to the caller as
                                    // "mLat" and "mLon" extras and closes. Other actions go back
                                    // to the list.
                                    if (mAction == 1) {
                                        Bundle conData = new Bundle();
                                        conData.putDouble("mLat", mLat);
                                        conData.putDouble("mLon", mLon);
                                        Intent intent = new Intent();
                                        intent.putExtras(conData);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        // return to the existing locations list instead of stacking a new one
                                        Intent intent = new Intent(SetLocationActivity_dd.this, LocationsActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                } else if (mName.equalsIgnoreCase(Config.CURRENT_LOCATION_NAME) && mAction == 1 && (mLat != 0 || mLon != 0)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putFloat("current_location_lat", (float) mLat);
                    editor.putFloat("current_location_lon", (float) mLon);
                    // commit writes synchronously, so the stored values are in place before the
                    // result is returned and the activity finishes.
                    editor.commit();
                    Bundle conData = new Bundle();
                    conData.putDouble("mLat", mLat);
                    conData.putDouble("mLon", mLon);
                    Intent intent = new Intent();
                    intent.putExtras(conData);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // The message tests run in order: an empty name wins over 0,0 coordinates,
                    // which win over the reserved-name case. The generic text remains only if none
                    // of those tests matches.
                    CharSequence text = "Please enter a name and coordinates for the location";
                    if (mName.length() == 0) {
                        text = "Please enter a name for the location";
                    } else if (mLat == 0 && mLon == 0) {
                        text = "Please enter valid coordinates for the location";
                    } else if (mName.equalsIgnoreCase(Config.CURRENT_LOCATION_NAME) && mAction != 1) {
                        text = "The name of the location cannot be '" + Config.CURRENT_LOCATION_NAME + "'\nPlease enter a valid name for the location";
                    }
                    new AlertDialog.Builder(SetLocationActivity_dd.this)
                            .setTitle("Invalid location")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                }
            }
        });

        buttonDeleteLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the name from the text field for the prompt and toast only. The record
                // removed is chosen by mId, and the button is visible only for action 5.
                final String mName = editTextLocationName.getText().toString();
                CharSequence text = "Are you sure you want remove " + mName;
                new AlertDialog.Builder(SetLocationActivity_dd.this)
                        .setTitle("Remove location")
                        .setMessage(text)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes directly without the begin/commit pair used for saving.
                                db.deleteLocation(mId);
                                Toast.makeText(getApplicationContext(), "Location " + mName + " removed", Toast.LENGTH_SHORT).show();

                                // return to the existing locations list instead of stacking a new one
                                Intent intent = new Intent(SetLocationActivity_dd.this, LocationsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        });
    }
}
