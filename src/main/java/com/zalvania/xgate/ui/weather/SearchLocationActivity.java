/*
 * Airport search screen. On start it lists every airport from AirportDatabase, and each edit of
 * the text box reruns the substring search and replaces the list adapter. Tapping a row turns its
 * position back into an airport id using the last search text. It then opens the coordinate editor
 * for the saved format with that id and mAction 4.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

import java.util.ArrayList;

public class SearchLocationActivity extends XGateActivity {
	WeatherDatabase db;
	AirportDatabase dba;
	String mUnitCoordinates; 
	
    private ListView lv;
    private EditText et;
     
    private ArrayList<String> array_sort = new ArrayList<String>();
    int textlength = 0;
    /**
     * Last text typed, kept so a click can repeat the query that produced the visible list.
     */
    String searchString = "";
     
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setTitle( "Add Location" );
        setContentView(R.layout.location_search);
         
        db = new WeatherDatabase( this );
        dba = new AirportDatabase( this );
        
        Context ctx = XGateApplication.getAppContext();
 		SharedPreferences preferences = PreferenceManager
 			.getDefaultSharedPreferences( ctx );
 		
 		mUnitCoordinates =  preferences.getString( "unit_coordinates", "degrees decimal minutes" );
 		
        lv = (ListView) findViewById( R.id.ListView01 );
        et = (EditText) findViewById( R.id.EditText01 );
        // An empty search returns all airports sorted by name.
        array_sort = dba.getAirportLike( "" );
        lv.setAdapter(new ArrayAdapter( this, android.R.layout.simple_list_item_1, array_sort ) );
         
         et.addTextChangedListener( new TextWatcher() {
              
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
                 
                textlength = et.getText().length();
                // Clears the list still held by the current adapter before a new list replaces it.
                array_sort.clear();
                searchString = et.getText().toString();
                // Each keystroke runs a new query; e.g. typing "par" shows airports whose codes,
                // name, city or country contain "par".
                array_sort = dba.getAirportLike( searchString );
                
                lv.setAdapter(new ArrayAdapter( SearchLocationActivity.this, android.R.layout.simple_list_item_1, array_sort ) );
             }
              
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
                 
            }
              
            @Override
            public void afterTextChanged( Editable s )
            {
                 
            }
        });
         
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView< ? > parent, View view,
					int position, long id ) {

				 // A position maps to an id only because getAirportIdLike repeats getAirportLike's
				 // filter and ordering for the same searchString; it returns -1 when the position
				 // has no row.
				 int mAirportId = dba.getAirportIdLike( searchString, position );

				Intent intent = new Intent();
				  
				if (mUnitCoordinates.equals("degrees decimal minutes")){
					
					intent = new Intent( SearchLocationActivity.this, SetLocationActivity_ddm.class );

				}else if (mUnitCoordinates.equals("degrees minutes seconds")){
					
					intent = new Intent( SearchLocationActivity.this, SetLocationActivity_dms.class );

				}else if (mUnitCoordinates.equals("decimal degrees")){
					
					intent = new Intent( SearchLocationActivity.this, SetLocationActivity_dd.class );

				}
						// The id is the airport table's id, sent under the same "id" key that
						// LocationsActivity uses for saved-location ids.
						intent.putExtra( "id", mAirportId );
						intent.putExtra( "mAction", 4 );
						startActivity( intent );				
			}
});
    }
}
