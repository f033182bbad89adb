/*
 * Transaction record: type code, amount, updated credits, a PayPal id string and creation dates.
 */
package com.quamedor.onedollar.models;

public class Transaction {
	public int transaction_type;
	public double amount;
	public float updated_credits;
	public String paypal_id;
	public String creation_date;
	public String creation_date_text;
}
