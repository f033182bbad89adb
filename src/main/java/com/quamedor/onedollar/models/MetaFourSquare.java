/*
 * Response metadata: an integer code and a request id string.
 */
package com.quamedor.onedollar.models;

public class MetaFourSquare {

	public int code;
	
	public String requestId;
}
