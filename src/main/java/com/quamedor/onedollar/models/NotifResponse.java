/*
 * Paginated page of NotifItem results, each holding an id, a product id and three win integers.
 */
package com.quamedor.onedollar.models;

import java.util.List;

public class NotifResponse {

	public int count;

	public String next;

	public String previous;

	public List<NotifItem> results;

	public class NotifItem {
		public int id;
		public int product;
		public int win1;
		public int win2;
		public int win3;
	}
}
