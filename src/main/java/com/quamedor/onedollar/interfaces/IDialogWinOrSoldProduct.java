/*
 * Outcome of a win-or-sold dialog: close, or OK carrying two boolean flags.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogWinOrSoldProduct {
    void onOK(boolean isOK, boolean isHide);

    void onClose();
}
