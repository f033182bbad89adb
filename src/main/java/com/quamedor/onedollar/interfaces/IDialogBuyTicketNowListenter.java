/*
 * Outcome of a buy-ticket-now dialog: either buy now or close.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogBuyTicketNowListenter {
    void onBuyNow();

    void onClose();
}
