/*
 * Payment choices from a dialog: three fixed amounts, each via PayPal or Stripe, or close.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogPaymentListener {
    void onPay100WithPaypal();

    void onPay50WithPaypal();

    void onPay10WithPaypal();

    void onPay100WithStripe();

    void onPay50WithStripe();

    void onPay10WithStripe();

    void onClose();
}
