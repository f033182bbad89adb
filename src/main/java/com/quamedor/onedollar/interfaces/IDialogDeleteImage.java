/*
 * Outcome of a delete-image prompt: confirm with onOk, or cancel.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogDeleteImage {
    void onOk();

    void onCancel();
}
