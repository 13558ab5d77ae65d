/*
 * Shows the add-location screen and wires two buttons. One opens a coordinate-entry screen chosen
 * by the saved coordinate format, and the other opens the airport search. The format preference is
 * read in onResume, so a change made elsewhere is picked up each time the screen returns, before
 * either button can be pressed.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

public class AddLocationActivity extends XGateActivity {
	LocationsRec mLocationRec;

	Button buttonUseExistingReportLocation;
	Button buttonAddCurrentLocation;
	Button buttonEnterLocationManually;
	Button buttonByAirportCode; 

	/**
	 * Holds the "unit_coordinates" preference; the manual-entry listener reads it, so onResume
	 * must load it before any click.
	 */
	String mUnitCoordinates; 
	
	@Override  
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setTitle( "Add Locations" );
		setContentView( R.layout.locations_add );
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are rebound on every resume; setting a listener again simply replaces the one
		// already on the button.
		initEnterLocationManuallyButton();
		initByAirportCodeButton();

		Context ctx = XGateApplication.getAppContext();
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences( ctx );

		// When the preference was never saved it defaults to "degrees decimal minutes", which
		// selects the ddm entry screen.
		mUnitCoordinates =  preferences.getString( "unit_coordinates", "degrees decimal minutes" );
	}

	/**
	 * Manual Add button
	 */

	View.OnClickListener mEnterLocationManuallyListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			Intent intent;
			buttonEnterLocationManually =  (Button) findViewById( R.id.buttonEnterLocationManually );
			intent = new Intent();
			// Picks one of three entry screens by exact string match on the saved format, e.g.
			// "decimal degrees" opens SetLocationActivity_dd.
			if (mUnitCoordinates.equals("degrees decimal minutes")){
				
				intent = new Intent( AddLocationActivity.this, SetLocationActivity_ddm.class );

			}else if (mUnitCoordinates.equals("degrees minutes seconds")){
				
				intent = new Intent( AddLocationActivity.this, SetLocationActivity_dms.class );

			}else if (mUnitCoordinates.equals("decimal degrees")){
				
				intent = new Intent( AddLocationActivity.this, SetLocationActivity_dd.class );

			}
			// The chosen screen receives mAction 2; other callers in this package send 4 from the
			// airport search and 5 from the saved-locations list.
			intent.putExtra( "mAction", 2);
			startActivity( intent );
		}
	};
	
	private void initEnterLocationManuallyButton(){
		buttonEnterLocationManually = (Button) findViewById( R.id.buttonEnterLocationManually );
		buttonEnterLocationManually.setOnClickListener( mEnterLocationManuallyListener );
		registerForContextMenu( buttonEnterLocationManually );
		
	}

	/**
	 *  By Airport code button
	 */

	View.OnClickListener mByAirportCodeListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			buttonByAirportCode =  (Button) findViewById( R.id.buttonByAirportCode );
			// No extras are sent; the search screen loads its own airport list.
			Intent intent = new Intent( AddLocationActivity.this, SearchLocationActivity.class );
			startActivity( intent );
			
		}
	};
	
	private void initByAirportCodeButton(){
		buttonByAirportCode = (Button) findViewById( R.id.buttonByAirportCode );
		buttonByAirportCode.setOnClickListener( mByAirportCodeListener );
		registerForContextMenu( buttonByAirportCode );
		
	}

	

}
