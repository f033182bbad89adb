/*
 * Maps a shop product's detail JSON through Gson into read-only fields. SerializedName ties each
 * snake-case key to its camel-case field, and fields without it must match the JSON key exactly.
 * ProductItem's copy constructor takes most of these values.
 */
package com.quamedor.onedollar.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A shop item's detail (shop/products/{id}/).
 */
public class ShopProductDetail {
    private int id;
    private String title;
    private String description;
    /**
     * Without this annotation Gson would look for a key named retailPrice and leave the field 0.
     */
    @SerializedName("retail_price")
    private float retailPrice;
    @SerializedName("orders_count")
    private int ordersCount;
    @SerializedName("reward_tokens")
    private float rewardTokens;
    @SerializedName("buying_price")
    private float buyingPrice;
    @SerializedName("total_buying_price")
    private float totalBuyingPrice;
    /**
     * A number kept apart from the shipping text below. ProductItem copies the text but not this
     * cost.
     */
    @SerializedName("shipping_cost")
    private float shippingCost;
    private String shipping;
    private List<Photo> photos;
    private List<Unique> uniques;
    /**
     * A nested object here, which is reduced to its id when a ProductItem is built from this
     * detail.
     */
    private Creator creator;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public float getRetailPrice() {
        return retailPrice;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public float getRewardTokens() {
        return rewardTokens;
    }

    public float getBuyingPrice() {
        return buyingPrice;
    }

    public float getTotalBuyingPrice() {
        return totalBuyingPrice;
    }

    public float getShippingCost() {
        return shippingCost;
    }

    public String getShipping() {
        return shipping;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public List<Unique> getUniques() {
        return uniques;
    }

    public Creator getCreator() {
        return creator;
    }
}
