/*
 * Country entry with a string id, a display name and a currency code.
 */
package com.quamedor.onedollar.models;

public class Country {

	public String id;
	
	public String name;
	
	public String currency_code;
}
