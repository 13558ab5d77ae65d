/*
 * Plain holder for one airport: id, ICAO and IATA codes, name, city, country and coordinates, with
 * public fields that are also reachable through getters and setters.
 */
package com.zalvania.xgate.ui.weather;

public class AirportRec {
	public int id;
	public String icao_code;
	public String iata_code;
	public String airport_name;
	public String city;
	public String country;
	public double latitude;
	public double longitude;
	
	/**
	 * Copies each argument into its field without checks, so nulls and coordinates of any range
	 * pass straight through.
	 */
	public AirportRec(int a_id,
			String a_icao_code,
			String a_iata_code,
			String a_airport_name,
			String a_city,
			String a_country,
			double a_latitude,
			double a_longitude
			) {
		id = a_id;
		icao_code = a_icao_code;
		iata_code = a_iata_code;
		airport_name = a_airport_name;
		city = a_city;
		country = a_country;
		latitude = a_latitude;
		longitude = a_longitude;
	}
	
	/**
	 * Leaves the strings null and the numbers 0 until the setters fill them in.
	 */
	public AirportRec() {

	}
	
	
	public int getId(){
		return id;
	}
	public String getIcao_code(){
		return icao_code;
	}
	public String getIata_code(){
		return iata_code;
	}
	public String getAirport_name(){
		return airport_name;
	}
	public String getCity(){
		return city;
	}
	public String getCountry(){
		return country;
	}
	public double getLatitude(){
		return latitude;
	}
	public double getLongitude(){
		return longitude;
	}
	
	public void setId( int a_id ){
		id = a_id;
	}
	
	public void setIcao_code( String a_icao_code ){
		icao_code = a_icao_code;
	}
	public void setIata_code( String a_iata_code ){
		iata_code = a_iata_code;
	}
	public void setAirport_name( String a_airport_name ){
		airport_name = a_airport_name;
	}
	public void setCity( String a_city ){
		city = a_city;
	}
	public void setCountry( String a_country ){
		country = a_country;
	}
	public void setLatitude( double a_latitude ){
		latitude = a_latitude;
	}
	public void setLongitude( double a_longitude ){
		longitude = a_longitude;
	}

	
	

}
