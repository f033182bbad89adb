/*
 * Icon reference split into a prefix string and a suffix string.
 */
package com.quamedor.onedollar.models;

public class IconFourSquare {

	public String prefix;
	
	public String suffix;
}
