/*
 * Comment text with its product id, author, target user and creation dates.
 */
package com.quamedor.onedollar.models;

public class Comment {

	public String to_user;
	
	public String comment;
	
	public int product;
	
	public UserModel user;
	
	public String creation_date;
	
	public String creation_date_text;
}
