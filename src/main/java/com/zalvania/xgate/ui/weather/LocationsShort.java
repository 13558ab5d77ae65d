/*
 * Minimal name-and-coordinates record, the row type that MySimpleArrayAdapter shows in each list
 * row.
 */
package com.zalvania.xgate.ui.weather;

public class LocationsShort {
	public String name;
	public double latitude;
	public double longitude;
	
	public LocationsShort(
			String l_name, 
			double l_latitude, 
			double l_longitude 
			) {
		name = l_name;
		latitude = l_latitude;
		longitude = l_longitude;
	}
	
	/**
	 * Leaves the name null and both coordinates 0 until the setters run.
	 */
	public LocationsShort() {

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

	public void setName( String l_name ){
		name = l_name;
	}
	public void setLatitude( double l_latitude ){
		latitude = l_latitude;
	}
	public void setLongitude( double l_longitude ){
		longitude = l_longitude;
	}
	
}
