/*
 * Venue location with coordinates as doubles, an integer distance, and address, country code,
 * city, state and country strings.
 */
package com.quamedor.onedollar.models;

public class LocationFourSquare {

	public double lat;
	
	public double lng;
	
	public int distance;
	
	public String address;
	
	public String cc;
	
	public String city;
	
	public String state;
	
	public String country;
}
