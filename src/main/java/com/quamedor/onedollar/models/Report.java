/*
 * Report entry holding an id, a name and an integer status.
 */
package com.quamedor.onedollar.models;

public class Report {

	public int id;
	
	public String name;
	
	public int status;
}
