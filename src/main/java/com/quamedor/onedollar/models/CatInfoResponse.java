/*
 * One page of a paginated listing: total count, next and previous page strings, and CatItemInfo
 * results.
 */
package com.quamedor.onedollar.models;

import java.util.List;

public class CatInfoResponse {

	public int count;
	
	public String next;
	
	public String previous;
	
	public List<CatItemInfo> results;
}
