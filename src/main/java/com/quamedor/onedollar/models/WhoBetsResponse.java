/*
 * Paginated page of WhoBet results with a count and next and previous page strings.
 */
package com.quamedor.onedollar.models;

import java.util.List;

public class WhoBetsResponse {

	public int count;
	
	public String next;
	
	public String previous;
	
	public List<WhoBet> results;
}
