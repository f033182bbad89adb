/*
 * Maps a user from JSON through Gson into public fields named exactly as the JSON keys, so
 * renaming a field breaks its mapping.
 */
package com.quamedor.onedollar.models;

/**
 * A user as the API sends it (users/me/, users/{id}/, and nested in products, comments, messages).
 */
public class UserModel {
    public int id;
    public String first_name;
    public String last_name;
    public String username;
    public String avatar;
    public String email;
    public String phone;
    public String about;
    public String creation_date;
    public int gender;
    public float credits;
    public boolean is_email_verified;
    public boolean is_recharged;
    public int total_order_promote;
    public int total_order_count;
    public String street1;
    public String street2;
    public String postal_code;
    public String province;
    public String city;
    public Country country;
    public int likes_count;
    public int dislikes_count;
    public int winners_count;
    public int product_listing_count;
    public String fb_uid;
    public String gp_uid;

    public String getFullName() {
        return fullName(first_name, last_name);
    }

    /**
     * "First Last", leaving out a missing part.
     */
    static String fullName(String first, String last) {
        // Missing parts become empty strings before joining, and trim then drops the spare space.
        // A first name alone gives "First " and then "First", and both null give "".
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }
}
