/*
 * Facebook login hooks: perform the button click, register the button, check the token.
 */
package com.quamedor.onedollar.interfaces;

public interface IStartActivityListener {
    void performBtnFacebookClick();

    void registerButtonFacebook();

    void executeCheckFBToken();
}
