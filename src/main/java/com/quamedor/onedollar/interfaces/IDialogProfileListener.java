/*
 * Report-user or block-user action chosen from a profile menu.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogProfileListener {
    void onReportUser();

    void onBlockUser();
}
