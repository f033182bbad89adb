/*
 * Reports which sister product the user picked, or a choice to swap for cash.
 */
package com.quamedor.onedollar.interfaces;

import com.quamedor.onedollar.models.SisterProductResult;

public interface IDialogGetSisterProducts {
    void onProductSelected(SisterProductResult.Data data);

    void onSwapForCash();
}
