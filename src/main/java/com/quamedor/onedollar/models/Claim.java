/*
 * Two double amounts, now and later, held as public fields.
 */
package com.quamedor.onedollar.models;

public class Claim {

	public double now;

	public double later;
}
