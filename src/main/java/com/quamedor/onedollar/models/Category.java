/*
 * Category node that can be filled by Gson from the named JSON keys and also written to and
 * rebuilt from an Android Parcel. writeToParcel and the Parcel constructor move the same twelve
 * fields in one fixed order, and CREATOR is how Android rebuilds instances from a Parcel.
 */
package com.quamedor.onedollar.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Category implements Parcelable {

	@SerializedName("id")
	public int id;
	
	@SerializedName("link")
	public String link;
	
	@SerializedName("type")
	public String type;
	
	@SerializedName("name")
	public String name;
	
	@SerializedName("slug")
	public String slug;
	
	@SerializedName("active")
	public boolean active;

	@SerializedName("lft")
	public int lft;
	
	@SerializedName("rght")
	public int rght;
	
	@SerializedName("tree_id")
	public int tree_id;

	@SerializedName("level")
	public int level ;
	
	@SerializedName("parent")
	public int parent;

	@SerializedName("main_level")
	public int main_level;

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.link);
		dest.writeString(this.type);
		dest.writeString(this.name);
		dest.writeString(this.slug);
		// The boolean travels as one byte, 1 for true and 0 for false.
		dest.writeByte(active ? (byte) 1 : (byte) 0);
		dest.writeInt(this.lft);
		dest.writeInt(this.rght);
		dest.writeInt(this.tree_id);
		dest.writeInt(this.level);
		dest.writeInt(this.parent);
		dest.writeInt(this.main_level);
	}

	/**
	 * Explicit no-argument constructor, needed because declaring the Parcel constructor removes
	 * Java's implicit one.
	 */
	public Category() {
	}

	/**
	 * Reads must follow writeToParcel's order exactly; swapping two int reads, such as lft and
	 * rght, would silently exchange their values.
	 */
	protected Category(Parcel in) {
		this.id = in.readInt();
		this.link = in.readString();
		this.type = in.readString();
		this.name = in.readString();
		this.slug = in.readString();
		// Any nonzero byte reads back as true.
		this.active = in.readByte() != 0;
		this.lft = in.readInt();
		this.rght = in.readInt();
		this.tree_id = in.readInt();
		this.level = in.readInt();
		this.parent = in.readInt();
		this.main_level = in.readInt();
	}

	/**
	 * Android finds this static field by the name CREATOR to unmarshal Category objects; newArray
	 * supplies typed arrays for Parcel lists.
	 */
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel source) {
			return new Category(source);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
