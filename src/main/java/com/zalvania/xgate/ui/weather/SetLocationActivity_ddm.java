/*
 * Lets the user enter or edit a named location as degrees, minutes and thousandths of a minute,
 * with hemisphere radio buttons. It saves the result to the weather location database or, for the
 * current location, to shared preferences. The integer extra mAction picks where the starting
 * coordinates come from: 1 is the stored current location, 2 a GPS fix, 4 an airport record and 5
 * an existing saved location. onCreate loads the coordinates into mLat and mLon, rounds them and
 * spreads them over six number pickers. The save handler reads the pickers back into the same
 * fields, validates them and confirms with dialogs before writing; saving or deleting returns to
 * LocationsActivity, except action 1, which finishes with the coordinates as its result.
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

public class SetLocationActivity_ddm extends XGateActivity {
    /**
     * True when saving inserts a new row, which also turns on the duplicate-name check; actions 1
     * and 5 set it false, so saving either writes preferences or updates the row mId.
     */
    boolean mAdd = true;
    /**
     * Set only from the extras, so an intent with no extras leaves it 0; then none of the action
     * branches run and the pickers start at 0,0.
     */
    int mAction;
    /**
     * Signed decimal degrees, positive for north and east; onCreate fills these fields, the save
     * handler overwrites them from the pickers, and the dialog callbacks read them later.
     */
    double mLat;
    double mLon;
    /**
     * Row id of the saved location (action 5) or airport (action 4); -1 when no id was passed.
     */
    int mId;
    Context mContext;
    SharedPreferences sharedPreferences;
	EditText editTextLocationName;
    Button buttonAddLocation;
    Button buttonDeleteLocation;
    WeatherDatabase db;
    AirportDatabase dba;
    /**
     * Built in the save handler before the confirm dialog is shown, so the dialog's OK callback
     * can insert or edit it.
     */
    LocationsRec mLocationRec;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("Add Location");        
        setContentView(R.layout.location_add_ddm);
        mContext = XGateApplication.getAppContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mLat = 0;
        mLon = 0;
    	mId = -1;
        Intent intent = getIntent();
        // Extras are read only when present; "mAction" defaults to 2, the GPS add mode, when
        // extras exist but lack that key.
        if (intent.getExtras() != null) {
        	mId = intent.getExtras().getInt("id", -1);
        	mLat = intent.getExtras().getDouble("mLat", 0);
        	mLon = intent.getExtras().getDouble("mLon", 0);
        	mAction = intent.getExtras().getInt("mAction", 2);
        }
        db = new WeatherDatabase(this);
        dba = new AirportDatabase(this);
        
        // The keyboard stays hidden on open because coordinates are entered through pickers, not
        // typed.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        editTextLocationName = (EditText) findViewById(R.id.editTextLocationName);
        buttonAddLocation = (Button) findViewById(R.id.buttonAddLocation);
        buttonDeleteLocation = (Button) findViewById(R.id.buttonDeleteLocation);
        // Delete is offered only in action 5, the only mode that has a stored location row to
        // remove.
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
        // Action 1 edits the stored current location. Removing the key listener keeps the name
        // fixed at Config.CURRENT_LOCATION_NAME, which the save handler later checks for to pick the
        // preferences branch.
        if (mAction == 1) {
            editTextLocationName.setText(Config.CURRENT_LOCATION_NAME);
            mLat = sharedPreferences.getFloat("current_location_lat", 0);
            mLon = sharedPreferences.getFloat("current_location_lon", 0);
            editTextLocationName.setKeyListener(null);
            buttonAddLocation.setText("Save Current Location");
            // With the delete button gone, a weight of 1 lets the save button fill the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
       		     LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
            );
            buttonAddLocation.setLayoutParams(params);
        	mAdd = false;
        }
        if (mAction == 2) {
            // A reading of exactly 0,0 counts as no fix, and the stored current location is used
            // instead.
            GPSTracker gps = new GPSTracker(this);
            if (gps.canGetLocation() && (gps.getLatitude() != 0 || gps.getLongitude() != 0)) {
            	mLat = gps.getLatitude();
            	mLon = gps.getLongitude();
            } else {
                mLat = sharedPreferences.getFloat("current_location_lat", 0);
                mLon = sharedPreferences.getFloat("current_location_lon", 0);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
       		     LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
            );
            buttonAddLocation.setLayoutParams(params);
        	mAdd = true;
        }
        if (mAction == 4) {
           // Here mId is an airport id, looked up in the airport database rather than the weather
           // one; because mAdd is true, saving inserts a new location.
           editTextLocationName.setText(dba.getAirportCityName(mId));
           mLat = dba.getAirportLatitude(mId);
           mLon = dba.getAirportLongitude(mId);
           buttonAddLocation.setText("Save location");
           LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      		     LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
           );
           buttonAddLocation.setLayoutParams(params);
           mAdd = true;
        	
        }
        if (mAction == 5) {
           // Here mId is the saved location's row id; because mAdd is false, saving edits that row
           // and the duplicate check is skipped.
           editTextLocationName.setText(db.getLocationName(mId));
           mLat = db.getLocationLat(mId);
           mLon = db.getLocationLon(mId);
           buttonAddLocation.setText("Save location");
           mAdd = false;
        }
        

        // Ranges cover one hemisphere: latitude degrees 0-89, longitude degrees 0-179, minutes
        // 0-59, and 0-999 for thousandths of a minute; the sign comes from the radio buttons.
        NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
        numberPickerLatDeg.setMaxValue(89);
        numberPickerLatDeg.setMinValue(0);
        
        NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
        numberPickerLatMin.setMaxValue(59);
        numberPickerLatDeg.setMinValue(0);
        
        NumberPicker numberPickerLatMinDec = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);
        numberPickerLatMinDec.setMaxValue(999);
        numberPickerLatMinDec.setMinValue(0);
        
        NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
        numberPickerLonDeg.setMaxValue(179);
        numberPickerLonDeg.setMinValue(0);
        
        NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
        numberPickerLonMin.setMaxValue(59);
        numberPickerLonDeg.setMinValue(0);
        
        NumberPicker numberPickerLonMinDec = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);
        numberPickerLonMinDec.setMaxValue(999);
        numberPickerLonMinDec.setMinValue(0);

    	// One sixty-thousandth of a degree is a thousandth of a minute, so this rounding matches
    	// the picker precision; e.g. 10.123456 * 60000 = 607407.36 rounds to 607407, giving
    	// 10.12345 degrees, or 7.407 minutes.
    	mLat = Math.round(mLat * 60000) / 60000.0;
    	mLon = Math.round(mLon * 60000) / 60000.0;
    	numberPickerLatDeg.setValue(GeoMath.getCoordDecDeg(mLat));
    	numberPickerLatMin.setValue(GeoMath.getCoordDecMin(mLat)); 
    	numberPickerLatMinDec.setValue(GeoMath.getCoordDecMinDec(mLat));
    	numberPickerLonDeg.setValue(GeoMath.getCoordDecDeg(mLon));
    	numberPickerLonMin.setValue(GeoMath.getCoordDecMin(mLon));
    	numberPickerLonMinDec.setValue(GeoMath.getCoordDecMinDec(mLon));
    	
    	// Only a strictly positive value selects N or E, so 0 and negative values select S or W.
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
        	public void 
        		onClick(
        				View v) {
        			// onCreate checks one button in each group, so this lookup finds a child; its
        			// label text is passed to GeoMath as the hemisphere.
        			int id = radioGroupLatNS.getCheckedRadioButtonId();
        			View radioButton = radioGroupLatNS.findViewById(id);
        			int radioId = radioGroupLatNS.indexOfChild(radioButton);
        			RadioButton btn = (RadioButton) radioGroupLatNS.getChildAt(radioId);
        			String NS = btn.getText().toString();
        			
        			id = radioGroupLonEW.getCheckedRadioButtonId();
        			radioButton = radioGroupLonEW.findViewById(id);
        			radioId = radioGroupLonEW.indexOfChild(radioButton);
        			RadioButton btn1 = (RadioButton) radioGroupLonEW.getChildAt(radioId);
        			String EW = btn1.getText().toString();
        			
                    // The pickers found in onCreate are non-final locals that this anonymous
                    // listener cannot use, so the handler looks them up again by id.
                    NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
                    NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
                    NumberPicker numberPickerLatMinDec = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);
                    NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
                    NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
                    NumberPicker numberPickerLonMinDec = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);

                    // The picker values and hemisphere labels are turned back into signed decimal
                    // degrees, overwriting the values loaded in onCreate.
                    mLat = GeoMath.convertLatitudeDegMinToDecimal(numberPickerLatDeg.getValue(), numberPickerLatMin.getValue(), numberPickerLatMinDec.getValue(), NS);
					mLon = GeoMath.convertLongitudeDegMinToDecimal(numberPickerLonDeg.getValue(), numberPickerLonMin.getValue(), numberPickerLonMinDec.getValue(), EW);
                    // Round to five decimal places
                    mLat = Math.round(mLat*100000)/100000.0;
                    mLon = Math.round(mLon*100000)/100000.0;
                    String mName = editTextLocationName.getText().toString();
                    // The timestamp is seconds since the epoch, narrowed to int.
                    mLocationRec = new LocationsRec(mName, mLat, mLon, 1, 1, (int) (new Date().getTime()/1000));
                    // Branches are tried in order: a duplicate name in add mode, then an ordinary
                    // name with non-zero coordinates, then the reserved current-location name in
                    // action 1, and otherwise an error message.
                    if (db.getLocationCountName(mName) > 0 && mAdd) {
                    	CharSequence text = "Location cannot be saved as it already exists";
                		AlertDialog.Builder mDialog = new AlertDialog.Builder(SetLocationActivity_ddm.this)
                            .setTitle("Duplicate location")
                            .setMessage(text)
                            .setPositiveButton("OK",
				          		   new DialogInterface.OnClickListener() {
				          		       // OK only closes the dialog; nothing is saved and the
				          		       // screen stays open.
				          		       public void onClick(DialogInterface dialog, int which) {
				          		       }
				          		   });
                		mDialog.show();
                	} else if (mName.length() > 0 && (mLat != 0 || mLon != 0)
                             && !mName.equalsIgnoreCase(Config.CURRENT_LOCATION_NAME)) {
                        // Nothing is written until the user confirms; the message shows the
                        // rounded coordinates converted back to degrees and minutes.
                        CharSequence text = "Are you sure you want save " + mName
                        + "\n" + GeoMath.convertLatitudeDectoDegMin(mLat) + " \n"
                        + GeoMath.convertLongitudeDectoDegMin(mLon);
                		AlertDialog.Builder mDialog = new AlertDialog.Builder(SetLocationActivity_ddm.this)
                            .setTitle("Confirm location")
                            .setMessage(text)
                            .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The insert or edit runs between begin and commit calls
                                        // on the weather database.
                                        db.mBeginTransaction();
                            		    if (mAdd) {

                                            db.insertLocationsTransac(mLocationRec);
                                        } else {
                                		    // An edit targets row mId, so the record gets that id
                                		    // before editLocation is called.
                                		    mLocationRec.setId(mId);
                                            db.editLocation(mLocationRec);
                                        }
                                        db.mCommitTransaction();
                            		    Toast.makeText(getApplicationContext(),
                            		                "Location " + mName + " saved" , Toast.LENGTH_SHORT).show();
                                        // Action 1 returns the coordinates to the calling activity
                                        // and finishes; every other action opens the location
                                        // list.
                                        if (mAction == 1) {
                                            Bundle conData = new Bundle();
                                            conData.putDouble("mLat", mLat);
                                            conData.putDouble("mLon", mLon);
                                            Intent intent = new Intent();
                                            intent.putExtras(conData);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                			Intent intent = new Intent(SetLocationActivity_ddm.this, LocationsActivity.class);
                    		                // With CLEAR_TOP, if LocationsActivity is already in
                    		                // the task, the activities above it, this one
                    		                // included, are closed and the list is brought
                    		                // forward.
                    		                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    		                startActivity(intent);
                                        }
                		        	}
				          		})
                            .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    // Cancel leaves everything unsaved and keeps the editor open.
                                    public void onClick(DialogInterface dialog, int which) {
				          		       }
				          		});
                		mDialog.show();
                	} else if (mName.equalsIgnoreCase(Config.CURRENT_LOCATION_NAME) && mAction == 1
                             && (mLat != 0 || mLon != 0)) {
                		// The current location is stored in preferences rather than the database,
                		// narrowed to float; onCreate reads it back through getFloat in actions 1
                		// and 2.
                		SharedPreferences.Editor editor = sharedPreferences.edit();
                		editor.putFloat("current_location_lat", (float)mLat);
                        editor.putFloat("current_location_lon", (float)mLon);
                        editor.commit();
                        // These are the same result extras as on the confirm path, so the caller
                        // reads "mLat" and "mLon" either way.
                        Bundle conData = new Bundle();
                        conData.putDouble("mLat", mLat);
                        conData.putDouble("mLon", mLon);
                        Intent intent = new Intent();
                        intent.putExtras(conData);
                        setResult(RESULT_OK, intent);
                        finish();
                	} else {
                        // The message checks run in this order: a missing name first, then 0,0
                        // coordinates, then the reserved name. The general text remains only when
                        // none of these match, for example Config.CURRENT_LOCATION_NAME entered outside
                        // action 1 with non-zero coordinates.
                        CharSequence text = "Please enter a name and coordinates for the location";
                    	if (mName.length() == 0) {
                            text = "Please enter a name for the location";
                		} else if (mLat == 0 && mLon == 0) {
                            text = "Please enter valid coordinates for the location";
                        } else if (mName.equalsIgnoreCase(Config.CURRENT_LOCATION_NAME)) {
                            text = "The name of the location cannot be '" + Config.CURRENT_LOCATION_NAME + "'" + "\nPlease enter a valid name for the location";
                        }
                		// The invalid-location dialog only informs; the user stays on the screen
                		// to correct the entry.
                		AlertDialog.Builder mDialog = new AlertDialog.Builder(SetLocationActivity_ddm.this)
                            .setTitle("Invalid location")
                            .setMessage(text)
                            .setPositiveButton("OK",
				          		   new DialogInterface.OnClickListener() {
				          		       public void onClick(DialogInterface dialog, int which) {
				          		       }
				          		   });
                		mDialog.show();
                	}
        		}});
        
        buttonDeleteLocation.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
    	     		// The name is taken from the text field at click time and used only in the
    	     		// messages; the deletion itself is by mId.
    	     		String mName = editTextLocationName.getText().toString();
                	CharSequence text = "Are you sure you want remove " + mName;
               		AlertDialog.Builder mDialog = new AlertDialog.Builder(SetLocationActivity_ddm.this)
                          .setTitle("Remove location")
                          .setMessage(text)
                          .setPositiveButton("OK",
	          		   new DialogInterface.OnClickListener() {
	          		       public void onClick(DialogInterface dialog, int which) {
                        	  // The row is deleted directly, without the begin/commit calls that
                        	  // saving uses, and the user is then sent back to the location list.
                        	  db.deleteLocation(mId);
                    	      Toast.makeText(getApplicationContext(),
                    			            "Location " + mName + " removed" , Toast.LENGTH_SHORT).show();
            	               	Intent intent = new Intent(SetLocationActivity_ddm.this, LocationsActivity.class);
                   	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        	        startActivity(intent);	          		       }
	          		   })
                          .setNegativeButton("Cancel",
	          		   new DialogInterface.OnClickListener() {
	          		       // Cancel keeps the location and leaves the editor open.
	          		       public void onClick(DialogInterface dialog, int which) {
	          		       }
	          		   });
	          		mDialog.show();
            }
        });
    }
    
}
