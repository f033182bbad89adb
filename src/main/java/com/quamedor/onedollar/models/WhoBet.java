/*
 * Bet record: id, user, product id and title, bet number and creation dates.
 */
package com.quamedor.onedollar.models;

public class WhoBet {

	public int id;
	
	public UserModel user;
	
	public int product;
	
	public String product_title;
	
	public int number;
	
	public String creation_date;
	
	public String creation_date_text;
}
