/*
 * Product variant holding size, color, quantity, prices and a sales count, filled by Gson and also
 * able to be written to and rebuilt from an Android Parcel. getTotalPrice adds buying_price and
 * shipping_cost. writeToParcel and the Parcel constructor move all eight fields in one matching
 * order.
 */
package com.quamedor.onedollar.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Unique implements Parcelable {

	@SerializedName("unique_id")
	public String unique_id;

	@SerializedName("quantity")
	public int quantity;

	@SerializedName("buying_price")
	public float buying_price;

	@SerializedName("shipping_cost")
	public float shipping_cost;

	@SerializedName("id")
	public int id;

	@SerializedName("size")
	public String size;

	@SerializedName("color")
	public String color;

	@SerializedName("product_sold")
	public int product_sold;

	public float getTotalPrice() {
		// Float sum: for example, 9.5 plus 2.25 gives 11.75, while values with no exact binary
		// form can round slightly.
		return buying_price + shipping_cost;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.unique_id);
		dest.writeInt(this.quantity);
		dest.writeFloat(this.buying_price);
		dest.writeFloat(this.shipping_cost);
		dest.writeInt(this.id);
		dest.writeString(this.size);
		dest.writeString(this.color);
		dest.writeInt(this.product_sold);
	}

	/**
	 * Explicit no-argument constructor, required once the Parcel constructor exists.
	 */
	public Unique() {
	}

	/**
	 * Reads mirror writeToParcel step by step; quantity, id and product_sold are all ints, so a
	 * misordered read would swap them without any error.
	 */
	protected Unique(Parcel in) {
		this.unique_id = in.readString();
		this.quantity = in.readInt();
		this.buying_price = in.readFloat();
		this.shipping_cost = in.readFloat();
		this.id = in.readInt();
		this.size = in.readString();
		this.color = in.readString();
		this.product_sold = in.readInt();
	}

	/**
	 * Static CREATOR that Android's Parcel machinery uses to rebuild Unique objects and arrays of
	 * them.
	 */
	public static final Parcelable.Creator<Unique> CREATOR = new Parcelable.Creator<Unique>() {
		@Override
		public Unique createFromParcel(Parcel source) {
			return new Unique(source);
		}

		@Override
		public Unique[] newArray(int size) {
			return new Unique[size];
		}
	};
}
