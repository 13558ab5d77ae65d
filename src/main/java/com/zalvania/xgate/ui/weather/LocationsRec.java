/*
 * Holds one saved location: name, coordinates, sort index, status and a timestamp in seconds, with
 * several constructors for partial data.
 */
package com.zalvania.xgate.ui.weather;

public class LocationsRec {
	public int id;
	public String name;
	public double latitude;
	public double longitude;
	public int sortindex;
	public int status;
	public int timestamp;
	
	/**
	 * Does not set id; it stays 0 until setId is called.
	 */
	public LocationsRec(
			String l_name, 
			double l_latitude, 
			double l_longitude, 
			int l_sortindex, 
			int l_status, 
			int l_timestamp ) {
		name = l_name;
		latitude = l_latitude;
		longitude = l_longitude;
		sortindex = l_sortindex;
		status = l_status;
		timestamp = l_timestamp;
	}
	
	/**
	 * Sets only the name and coordinates; sortindex, status and timestamp stay 0.
	 */
	public LocationsRec(
			String l_name, 
			double l_latitude, 
			double l_longitude 
			) {
		name = l_name;
		latitude = l_latitude;
		longitude = l_longitude;
	}
	
	/**
	 * Sets coordinates only; name stays null.
	 */
	public LocationsRec(
			double l_latitude, 
			double l_longitude 
			) {
		latitude = l_latitude;
		longitude = l_longitude;
	}
	
	public LocationsRec() {

	}
	
	public int getId(){
		return id;
	}
	public String getName(){
		return name;
	}
	public double getLatitude(){
		return latitude;
	}
	public double getLongitude(){
		return longitude;
	}
	public int getSortindex(){
		return sortindex;
	}
	public int getStatus(){
		return status;
	}
	public int getTimestamp(){
		return timestamp;
	}

	public void setId( int l_id ){
		id = l_id;
	}
	
	public void setName( String l_name ){
		name = l_name;
	}
	public void setLatitude( double l_latitude ){
		latitude = l_latitude;
	}
	public void setLongitude( double l_longitude ){
		longitude = l_longitude;
	}
	public void setSortindex( int l_sortindex ){
		sortindex = l_sortindex;
	}
	public void setStatus( int l_status ){
		status = l_status;
	}
	/**
	 * Takes no argument and stamps the current time as whole seconds since the epoch, dropping the
	 * milliseconds by integer division (12,345,999 ms gives 12,345 s) before narrowing to int.
	 */
	public void setTimestamp(){
		timestamp = (int) ( System.currentTimeMillis() / 1000 );
	}
	

}
