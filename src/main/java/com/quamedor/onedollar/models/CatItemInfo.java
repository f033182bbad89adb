/*
 * Gson-mapped record whose SerializedName keys match the field names exactly. It holds coins,
 * level, an optional discount, four integer slots, two daily strings, four time strings and the
 * owning user id.
 */
package com.quamedor.onedollar.models;

import com.google.gson.annotations.SerializedName;

public class CatItemInfo {

	@SerializedName("coins")
	public int coins;

	@SerializedName("now")
	public String now;

	@SerializedName("id")
	public int id;

	@SerializedName("level")
	public int level;

	/**
	 * Boxed Double, so a missing or null discount stays null rather than 0, and unboxing it then
	 * would throw.
	 */
	@SerializedName("discount")
	public Double discount;

	@SerializedName("slot_1")
	public int slot_1;

	@SerializedName("slot_2")
	public int slot_2;

	@SerializedName("slot_3")
	public int slot_3;

	@SerializedName("slot_4")
	public int slot_4;

	@SerializedName("daily_1")
	public String daily_1;

	@SerializedName("time_1")
	public String time_1;

	@SerializedName("daily_2")
	public String daily_2;

	@SerializedName("time_2")
	public String time_2;

	@SerializedName("time_3")
	public String time_3;

	@SerializedName("time_4")
	public String time_4;

	@SerializedName("user")
	public int user;
}
