/*
 * Product summary mapped from the id, title and photos keys: a numeric id, a title and its list of
 * Photo objects.
 */
package com.quamedor.onedollar.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductBetLatestItem {

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("photos")
    public List<Photo> photos;
}
