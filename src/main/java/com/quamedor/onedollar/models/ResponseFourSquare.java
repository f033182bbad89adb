/*
 * Response body with a confident string and the list of VenueFourSquare venues.
 */
package com.quamedor.onedollar.models;

import java.util.List;

public class ResponseFourSquare {

	public String confident;
	
	public List<VenueFourSquare> venues;
}
