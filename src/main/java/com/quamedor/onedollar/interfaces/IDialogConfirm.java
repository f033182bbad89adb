/*
 * Single callback that fires when a confirmation dialog is accepted.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogConfirm {
    void onOK();
}
