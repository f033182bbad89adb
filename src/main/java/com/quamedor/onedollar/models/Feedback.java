/*
 * Rating record: author UserModel, target user id, comment, rating type and creation dates.
 */
package com.quamedor.onedollar.models;

public class Feedback {

	public UserModel rating_from;
	
	public int rating_to;
	
	public String comment;
	
	public int rating_type;
	
	public String creation_date;
	
	public String creation_date_text;
}
