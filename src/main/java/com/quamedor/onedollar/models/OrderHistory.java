/*
 * Order record kept in private fields behind getters and setters, most of them plain
 * pass-throughs. Two accessors add behaviour: getProduct_obj never hands back null, and
 * getVariationString searches the attached product's uniques for a given id and formats its size
 * and color. The reward_tokens field is reached through the camel-case getRewardTokens and
 * setRewardTokens, while the other accessors keep the snake_case field names.
 */
package com.quamedor.onedollar.models;

import android.text.TextUtils;

public class OrderHistory {
    private int id;

    private float amount;

    private int channel;

    private int product;

    private float reward_tokens;

    /**
     * May be null; getVariationString checks it directly instead of going through the getter.
     */
    private ProductItem product_obj;

    private String transaction_code;

    private String transaction_id;

    private String payer_firstname;

    private String payer_lastname;

    private String payer_email;

    private String creation_date;

    private UserModel user;

    /**
     * getVariationString only checks whether this is empty; the lookup key is its variationId
     * argument.
     */
    private String variation;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public ProductItem getProduct_obj() {
        // The fallback is a fresh ProductItem on each call and is not stored, so edits to it are
        // lost; attach a product with setProduct_obj.
        return product_obj == null ? new ProductItem() : product_obj;
    }

    public float getRewardTokens() {
        return reward_tokens;
    }

    public void setRewardTokens(float tokens) {
        this.reward_tokens = tokens;
    }

    public void setProduct_obj(ProductItem product_obj) {
        this.product_obj = product_obj;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getTransaction_code() {
        return transaction_code;
    }

    public void setTransaction_code(String transaction_code) {
        this.transaction_code = transaction_code;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public String getPayer_firstname() {
        return payer_firstname;
    }

    public void setPayer_firstname(String payer_firstname) {
        this.payer_firstname = payer_firstname;
    }

    public String getPayer_lastname() {
        return payer_lastname;
    }

    public void setPayer_lastname(String payer_lastname) {
        this.payer_lastname = payer_lastname;
    }

    public String getPayer_email() {
        return payer_email;
    }

    public void setPayer_email(String payer_email) {
        this.payer_email = payer_email;
    }

    public String getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(String creation_date) {
        this.creation_date = creation_date;
    }

    public int getProduct() {
        return product;
    }

    public void setProduct(int product) {
        this.product = product;
    }

    public String getVariation() {
        return variation;
    }

    public void setVariation(String variation) {
        this.variation = variation;
    }

    public String getVariationString(String variationId) {
        // Returns "" when no variation is set, the product is missing or it has no uniques list.
        if (TextUtils.isEmpty(this.variation) || product_obj == null || product_obj.getUniques() == null)
            return "";

        // Returns on the first match, so if two entries share a unique_id, the earlier one in the
        // list wins.
        for (Unique unique : product_obj.getUniques()) {
            // unique_id is the receiver, so a Unique with a null unique_id throws
            // NullPointerException, while a null variationId simply never matches.
            if (unique.unique_id.equals(variationId)) {
                // For example, size M and color Red give "M - Red"; a null size or color prints as
                // null.
                return unique.size + " - " + unique.color;
            }
        }

        return "";
    }
}
