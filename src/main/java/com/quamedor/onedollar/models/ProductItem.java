/*
 * Maps a shop product from JSON, with SerializedName tying snake-case keys to camel-case fields.
 * It can also be built from a ShopProductDetail to carry that product onward. It is Parcelable by
 * writing itself as one Gson JSON string and reading that string back. Every field Gson maps
 * therefore survives the trip, and the two sides stay in step without field-by-field code.
 */
package com.quamedor.onedollar.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A shop item (shop/products/, OrderHistory.product_obj). creator is the seller's id. It travels in
 * Intents as its JSON text.
 */
public class ProductItem implements Parcelable {
    private int id;
    private String title;
    private String store;
    private String shipping;
    private List<Photo> photos;
    private List<Unique> uniques;
    @SerializedName("reward_tokens")
    private float rewardTokens;
    @SerializedName("buying_price")
    private float buyingPrice;
    @SerializedName("retail_price")
    private float retailPrice;
    @SerializedName("total_buying_price")
    private float totalBuyingPrice;
    private Category category;
    /**
     * An id only, where ShopProductDetail holds a whole Creator. The copy constructor reduces one
     * to the other.
     */
    private int creator;

    public ProductItem() {
    }

    /**
     * ShopProductDetail has no store or category field, so a product built this way has both null.
     */
    public ProductItem(ShopProductDetail detail) {
        id = detail.getId();
        title = detail.getTitle();
        shipping = detail.getShipping();
        photos = detail.getPhotos();
        uniques = detail.getUniques();
        rewardTokens = detail.getRewardTokens();
        retailPrice = detail.getRetailPrice();
        buyingPrice = detail.getBuyingPrice();
        totalBuyingPrice = detail.getTotalBuyingPrice();
        // A detail without a creator gives 0 instead of failing on the null.
        creator = detail.getCreator() == null ? 0 : detail.getCreator().getId();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStore() {
        return store;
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

    public float getRewardTokens() {
        return rewardTokens;
    }

    public float getBuyingPrice() {
        return buyingPrice;
    }

    public float getRetailPrice() {
        return retailPrice;
    }

    public float getTotalBuyingPrice() {
        return totalBuyingPrice;
    }

    public Category getCategory() {
        return category;
    }

    public int getCreator() {
        return creator;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes as a single string, so createFromParcel must read back exactly one
        // string.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<ProductItem> CREATOR = new Parcelable.Creator<ProductItem>() {
        @Override
        public ProductItem createFromParcel(Parcel source) {
            // Parses the string written above with a default Gson, the same kind that wrote it.
            return new Gson().fromJson(source.readString(), ProductItem.class);
        }

        @Override
        public ProductItem[] newArray(int size) {
            // Only allocates the array, and its entries stay null.
            return new ProductItem[size];
        }
    };
}
