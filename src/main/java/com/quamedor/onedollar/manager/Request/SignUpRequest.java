/*
 * Sign-up payload that is at once a plain object with Gson-named fields and a JSONObject itself.
 * initRequest copies the fields into JSON entries, so field changes made after that call show up
 * only once it runs again.
 */
package com.quamedor.onedollar.manager.Request;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpRequest extends JSONObject {

    @SerializedName("username")
    public String username;

    @SerializedName("country")
    public String country;

    @SerializedName("email")
    public String email;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("fb_token")
    public String fb_token;

    @SerializedName("password")
    public String password;

    public SignUpRequest() {
    }

    public SignUpRequest initRequest() throws JSONException {
        // Each key is removed before the put, and org.json's put with a null value removes the
        // key, so null fields are left out.
        remove("username");
        put("username", username);

        remove("country");
        put("country", country);

        remove("email");
        put("email", email);

        remove("avatar");
        put("avatar", avatar);

        // Password and Facebook token are exclusive: both keys are cleared first, then a non-null
        // password is sent, or else fb_token is.
        remove("fb_token");
        remove("password");
        if (password != null) {
            put("password", password);
        } else {
            put("fb_token", fb_token);
        }
        return this;
    }
}
