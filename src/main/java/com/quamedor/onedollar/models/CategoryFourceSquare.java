/*
 * Venue category entry with an id, three name forms and an IconFourSquare icon.
 */
package com.quamedor.onedollar.models;

public class CategoryFourceSquare {

	public String id;
	
	public String name;
	
	public String pluralName;
	
	public String shortName;
	
	public IconFourSquare icon;
}
