/*
 * Callbacks a hosting screen offers to the code it hosts: cart, inbox and notification counts,
 * progress and keyboard control, search text, ticket UI refresh, posting, and top-up with a
 * currency and two payment-route flags.
 */
package com.quamedor.onedollar.interfaces;

public interface IBaseActionActivityListener {
    void updateNumberCart(int numberCart);

    void updateNumberInbox(int numberInbox);

    void updateNumberNotification(int numberNotification);

    void updateNumberUI();

    void postFacebook();

    void getProductsParentsOrSister(int instructionType, float minPrice);

    void addOneBuyItem();

    void hideKeyboard();

    void postTopup(int value, String currency, boolean isPaypal, boolean isStripe);

    boolean showDialogCheckVeryEmail();

    void hideProgressDialog();

    void showProgressDialog(String message);

    void setTextSearch(String textSearch);

    void updateUITicket();

    void hideSearch();
}
