/*
 * Holds only a two-button callback interface for dialogs, with positive and negative answers.
 */
package com.quamedor.onedollar.manager;

public class DialogManager {

    public interface DialogListener {
        void onPositive();

        void onNegative();
    }

}
