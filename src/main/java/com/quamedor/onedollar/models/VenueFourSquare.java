/*
 * Venue with an id, a name, a LocationFourSquare and its list of categories.
 */
package com.quamedor.onedollar.models;

import java.util.List;

public class VenueFourSquare {

	public String id;
	
	public String name;
	
	public LocationFourSquare location;
	
	public List<CategoryFourceSquare> categories;
}
