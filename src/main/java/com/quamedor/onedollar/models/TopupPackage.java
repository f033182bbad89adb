/*
 * Top-up package record with a static helper. fetchPackage scans the list in order and returns the
 * first entry with a matching package_id, or null when none matches or the list is empty.
 */
package com.quamedor.onedollar.models;

import java.util.List;

public class TopupPackage {

	public int package_id;
	public int package_type;
	public int package_value;
	public String package_name;
	public float package_credits;

	public static TopupPackage fetchPackage(List<TopupPackage> source, int packageId) {
		for(TopupPackage tp : source) {
			if(tp.package_id == packageId)
				return tp;
		}

		return null;
	}
}
