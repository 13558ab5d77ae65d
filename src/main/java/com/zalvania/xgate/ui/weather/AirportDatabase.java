/*
 * Gives read-only access to a bundled SQLite airport table. The constructor opens the database
 * through SQLiteAssetHelper, and each method runs one query, reads the first row or all rows, and
 * closes its cursor before returning. Lookups by id return "" or 0 when no row matches.
 * getAirportLike builds the display strings for a list, and getAirportIdLike maps a list position
 * back to an airport id by running the same filter and ordering, so the two queries must be kept
 * in step.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class AirportDatabase {
	private static final String DATABASE_NAME = "airport.db";
	private static final int DATABASE_VERSION = 1;
	SQLiteDatabase db;
	Context mContext;
	
	AssetHelper assetHelper;
	public AirportDatabase( Context context ) {
		assetHelper = new AssetHelper( context );
		// The database is opened once here and held for the object's lifetime; every query method
		// below uses this handle.
		db = assetHelper.getReadableDatabase();
		
	}
	
	public class AssetHelper extends SQLiteAssetHelper {
		public AssetHelper( Context context ){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			// With forced upgrade, raising DATABASE_VERSION makes the library replace the local
			// copy with the asset file instead of looking for upgrade scripts.
			setForcedUpgrade();
		}
	}
	
	public int getAirportCount() {
		int mCount = 0;
		String mString;
		mString = "SELECT count(*) as mCount FROM airports";
		Cursor c = db.rawQuery( mString, null );
		if ( c.moveToFirst() ) {
			mCount = c.getInt( c.getColumnIndex( "mCount" ) );
		}
		c.close();
		return mCount;
	}
	
	public int getDistinctAirportCount() {
		int mCount = 0;
		String mString;
		// DISTINCT counts a repeated name once and skips NULL names, so this can be lower than
		// getAirportCount.
		mString = "SELECT count(DISTINCT name) as mCount FROM airports";
		Cursor c = db.rawQuery( mString, null );
		if ( c.moveToFirst() ) {
			mCount = c.getInt( c.getColumnIndex( "mCount" ) );
		}
		c.close();
		return mCount;
	}

	public String getAirportName( int mAirportId ) {
		String name = "";
		String mString = "SELECT name FROM airports WHERE id=" + mAirportId;  
		
		Cursor c = db.rawQuery( mString, null );
		if ( c.moveToFirst() ) {
			name = c.getString( c.getColumnIndex( "name" ) );
		}
		c.close();
		return name;
	}
	
	public int getAirportCountName( String mName ) {
		int mCount = 0;
		String mString;
		mString = "SELECT count(name) as mCount FROM airports WHERE name = ?";
		// The name is bound as a parameter; a null argument becomes the text "null" through
		// String.valueOf.
		Cursor c = db.rawQuery( mString, new String[] { String.valueOf( mName ) } );
		if ( c.moveToFirst() ) {
			mCount = c.getInt( c.getColumnIndex( "mCount" ) );
		}
		c.close();
		return mCount;
	}
	
	public String getAirportCityName( int mAirportId ) {
		String name = "";
		// Joins city and country with a dash, e.g. "London" and "UK" give "London - UK".
		String mString = "SELECT  city || ' - ' || country as full_name FROM airports WHERE id=" + mAirportId;  
		
		Cursor c = db.rawQuery( mString, null );
		if ( c.moveToFirst() ) {
			name = c.getString( c.getColumnIndex( "full_name" ) );
		}
		c.close();
		return name;
	}

	public double getAirportLatitude( int mAirportId ) {
		double latitude = 0;
		String mString = "SELECT latitude FROM airports WHERE id=" + mAirportId;  
		
		Cursor c = db.rawQuery( mString, null );
		if ( c.moveToFirst() ) {
			latitude = c.getDouble( c.getColumnIndex( "latitude" ) );
		}
		c.close();
		return latitude;
	}

	public double getAirportLongitude( int mAirportId ) {
		double longitude = 0;
		String mString = "SELECT longitude FROM airports WHERE id=" + mAirportId;  
		
		Cursor c = db.rawQuery( mString, null );
		if ( c.moveToFirst() ) {
			longitude = c.getDouble( c.getColumnIndex( "longitude" ) );
		}
		c.close();
		return longitude;
	}

	public ArrayList<String> getAirportLike( String searchString ) {
		String mString;
		Cursor c;
		String[] params = new String[5] ; 
		ArrayList<String>  array_sort= new ArrayList<String>();

		// A non-empty search is wrapped in % so all five columns match it as a substring, e.g.
		// "lhr" becomes "%lhr%"; SQLite LIKE ignores ASCII case by default, and a % or _ typed by
		// the user acts as a wildcard.
		if (searchString.length() >0 ) { // search string > 0
			params[0] = "%" +searchString + "%"; 
			params[1] = params[0];
			params[2] = params[0];
			params[3] = params[0];
			params[4] = params[0];
		
			// Builds one display string per airport: a codes line, a name line, then city and
			// country. For example, icao "EGLL" and iata "LHR" give "EGLL, LHR\nHeathrow\nLondon,
			// UK"; with an empty iata the first line is just "EGLL", and with both codes empty the
			// codes line and its newline are dropped.
			mString = "SELECT ( icao || "
			+ "CASE "
			+ "WHEN (length(iata) > 0 AND length(icao) > 0) THEN ', ' "
			+ "ELSE  '' "
			+ "END "
			+ "|| "
			+ "iata || "
			+ "CASE "
			+ " WHEN (length(iata) > 0 OR length(icao) > 0) THEN '\n' "
			+ " ELSE  '' "
			+ "END || "
			+ " name || '\n' || "
			+ " city || ', ' || "
			+ " country "
			+ " ) as airport_loc "
			+ " FROM airports "
			+ " WHERE (icao LIKE ? OR iata LIKE ? OR name LIKE ? OR city LIKE ? OR country LIKE ? ) "
			+ " ORDER BY name ASC"; 
			c = db.rawQuery( mString, params );			
		
		}else{
			// An empty search lists every airport with the same display format and the same name
			// order.
			mString = "SELECT ( icao || "
			+ "CASE "
			+ "WHEN (length(iata) > 0 AND length(icao) > 0) THEN ', ' "
			+ "ELSE  '' "
			+ "END "
			+ "|| "
			+ "iata || "
			+ "CASE "
			+ " WHEN (length(iata) > 0 OR length(icao) > 0) THEN '\n' "
			+ " ELSE  '' "
			+ "END || "
			+ " name || '\n' || "
			+ " city || ', ' || "
			+ " country "
			+ " ) as airport_loc "
			+ " FROM airports "
			+ " ORDER BY name ASC"; 
			
			params[0] = "'" + searchString + "'";
			c = db.rawQuery( mString, null );			
		}
		
		// Reads column 0 of each row in cursor order; on an empty result moveToFirst leaves the
		// cursor after the last row, so the list stays empty.
		c.moveToFirst();
		
		while ( ! c.isAfterLast() ){
			String mName = c.getString( 0 ); 	
			array_sort.add( mName );
			c.moveToNext();
		}
		c.close();
		return array_sort;
	}

	public int getAirportIdLike( String searchString,  int position ) {
		String mString;
		Cursor c;
		String[] params = new String[5] ; 
		int id = -1;

		
		if (searchString.length() >0 ) { // search string > 0
			params[0] = "%" +searchString + "%"; 
			params[1] = params[0];
			params[2] = params[0];
			params[3] = params[0];
			params[4] = params[0];
		
			// Uses the same WHERE and ORDER BY as getAirportLike, so row n here is the airport
			// shown at list position n.
			mString = "SELECT id "
			+ " FROM airports "
			+ " WHERE (icao LIKE ? OR iata LIKE ? OR name LIKE ? OR city LIKE ? OR country LIKE ? ) "
			+ " ORDER BY name ASC"; 
			c = db.rawQuery( mString, params );			
		
		}else{
			mString = "SELECT id "
			+ " FROM airports "
			+ " ORDER BY name ASC"; 
			
			params[0] = "'" + searchString + "'";
			c = db.rawQuery( mString, null );			
		}
		
		// Returns -1 when the position lies past the end of the result.
		if (c.moveToPosition( position ) ){
			id = c.getInt( c.getColumnIndex( "id" ) );
		}
		c.close();
		return id;
	}


}
