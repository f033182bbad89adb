/*
 * A product photo, either mapped by Gson from the server or built by the app for a picture chosen
 * on the device.
 */
package com.quamedor.onedollar.models;

/**
 * A product photo: an uploaded one (id != 0, image is its URL) or one picked on the device (isNew,
 * image is its local path).
 */
public class Photo {
    /**
     * There is no setter, so a photo built on the device keeps id 0. Only Gson fills this field.
     */
    private int id;
    private String image;
    private boolean isNew;

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
