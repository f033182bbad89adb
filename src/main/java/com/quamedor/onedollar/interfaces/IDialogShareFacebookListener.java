/*
 * Answer from a Facebook share prompt: share it now, or not now.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogShareFacebookListener {
    void onShareIt();

    void onNotNow();
}
