/*
 * Holds the JSON fields of a user nested inside another object, filled by Gson by field name.
 */
package com.quamedor.onedollar.models;

/**
 * The user who listed a product, or the actor of a notification.
 */
public class Creator {
    private int id;
    private String username;
    private String first_name;
    private String last_name;
    private String avatar;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFullName() {
        // Reuses UserModel's rule for joining the two name parts, so both classes print names the
        // same way.
        return UserModel.fullName(first_name, last_name);
    }
}
