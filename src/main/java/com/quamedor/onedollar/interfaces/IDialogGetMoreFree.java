/*
 * Outcome of a get-more-free dialog: close it, or make a selection.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogGetMoreFree {
    void onClose();

    void onSelect();
}
