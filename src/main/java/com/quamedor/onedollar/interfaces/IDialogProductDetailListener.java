/*
 * Report-listing or share action chosen from a product detail menu.
 */
package com.quamedor.onedollar.interfaces;

public interface IDialogProductDetailListener {
    void onReportListing();

    void onShare();
}
