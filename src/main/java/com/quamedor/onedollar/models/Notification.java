/*
 * Maps one notification from JSON through Gson, with the actor as a nested Creator. The getters
 * keep the JSON key names.
 */
package com.quamedor.onedollar.models;

/**
 * An activity-feed entry: "<actor> <verb>", with the product's image when it is about one.
 */
public class Notification {
    /**
     * Only id is public and it has no getter, so callers read the field directly.
     */
    public int id;
    private int product_id;
    private Creator actor;
    private String verb;
    private String product_image;
    private String timestamp_text;

    public int getProduct_id() {
        return product_id;
    }

    public Creator getActor() {
        return actor;
    }

    public String getVerb() {
        return verb;
    }

    public String getProduct_image() {
        return product_image;
    }

    public String getTimestamp_text() {
        return timestamp_text;
    }
}
