/*
 * Lists the active saved locations from WeatherDatabase, lets the user toggle whether the current
 * device location is used, and opens the add-location flow. Tapping a row looks up that location's
 * id by its displayed name. It then opens the coordinate editor that matches the saved format,
 * passing the id with mAction 5. The list and the format preference are read once in onCreate,
 * while onResume only relabels the add button when there is nothing to show.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

import java.util.List;

public class LocationsActivity extends XGateActivity {
	WeatherDatabase db = null;
	Button buttonAddLocation;
	SharedPreferences sharedPreferences;

	String mUnitCoordinates; 
	
	Context ctx;

	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setTitle( "Locations" );
		setContentView( R.layout.locations );
		
		ctx = XGateApplication.getAppContext();
		 
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences( ctx );
		// The checkbox and the add button are wired before the database opens, since they need
		// only the preferences loaded above.
		initCurrentLocationCheckBox();
		
		initAddButton();
		
		db = new WeatherDatabase( this );
		
		// Read only in onCreate, so the row listener uses the format that was in force when the
		// screen was created.
		mUnitCoordinates = sharedPreferences.getString( "unit_coordinates", "degrees decimal minutes" );

		// Each row shows the location name itself; the click handler relies on the displayed text
		// being that name.
		List<String> locationsNames = db.getActiveLocationsName();
		ArrayAdapter<String> adapter = null;
		adapter = new ArrayAdapter<String>( this,
				android.R.layout.simple_list_item_1, locationsNames );
			
		final ListView listViewLocations = (ListView) findViewById( R.id.listViewLocations );
		listViewLocations.setAdapter( adapter );
		listViewLocations.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView< ? > parent, View view,
					int position, long id ) {
				Intent intent;
				String name = "";
				try {
					// A simple_list_item_1 row is a TextView; if the cast fails, name stays "" and
					// that empty name is looked up.
					name = ( (TextView) view ).getText().toString();
				} catch ( ClassCastException e ) {
					e.printStackTrace();
				}
				int mId = db.getActiveLocationId( name );

				intent = new Intent();
				if (mUnitCoordinates.equals("degrees decimal minutes")){
					
					intent = new Intent( LocationsActivity.this, SetLocationActivity_ddm.class );

				}else if (mUnitCoordinates.equals("degrees minutes seconds")){
					
					intent = new Intent( LocationsActivity.this, SetLocationActivity_dms.class );

				}else if (mUnitCoordinates.equals("decimal degrees")){
					
					intent = new Intent( LocationsActivity.this, SetLocationActivity_dd.class );

				}
				
				// Sends the looked-up id with mAction 5, whereas the add flows send 2 or 4.
				intent.putExtra( "id", mId );
				intent.putExtra( "mAction", 5 );
				startActivity( intent );
			}
		} );

	}

	@Override
	protected void onResume() {
		super.onResume();
		int mLocationsCount = db.getActiveLocationsCount();
		// With current location on, the count is forced to 1, so the label changes only when there
		// are no active locations and current location is off; e.g. 0 saved locations with the box
		// checked leaves the label unchanged.
		if (sharedPreferences.getBoolean( "get_current_location", true )){
			mLocationsCount = 1;
		}
		
		if (mLocationsCount == 0) {
			buttonAddLocation =  (Button) findViewById( R.id.buttonAddLocation );
			buttonAddLocation.setText( "Add a location" );
		}		
	}

	/**
	 * Current location Checkbox
	 */
	private void initCurrentLocationCheckBox(){
		// The checkbox starts from "get_current_location" (default true), and each toggle writes
		// the new value at once with commit, which onResume reads back.
		CheckBox checkBoxCurrentLocation = (CheckBox) findViewById( R.id.switchCurrentLocation );
		checkBoxCurrentLocation.setChecked( sharedPreferences.getBoolean( "get_current_location", true ) );
		checkBoxCurrentLocation.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if ( isChecked ) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean( "get_current_location", true );
					editor.commit();
					Log.d( "@@@", "get_current_location set to true" );
				} else {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean( "get_current_location", false );
					editor.commit();
					Log.d( "@@@", "get_current_location set to false" );
				}
			}
		} );
	}
	
	/**
	 * Add button
	 */
	private void initAddButton(){
		 
		View.OnClickListener mAddLocationListener = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				buttonAddLocation =  (Button) findViewById( R.id.buttonAddLocation );
				Intent intent = new Intent( LocationsActivity.this, AddLocationActivity.class );
				startActivity( intent );	
			}
		};	
		buttonAddLocation = (Button) findViewById( R.id.buttonAddLocation );
		buttonAddLocation.setOnClickListener( mAddLocationListener );
		registerForContextMenu( buttonAddLocation );
		
	}
	
}
