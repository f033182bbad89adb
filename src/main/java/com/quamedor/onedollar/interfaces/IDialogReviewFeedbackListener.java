/*
 * Review-feedback dialog callbacks: share by Facebook, email or SMS, left, right, cancel.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogReviewFeedbackListener {
    void onShareFacebook();

    void onShareEmail();

    void onShareSMS();

    void onClickLeft();

    void onClickRight();

    void onCancel();
}
