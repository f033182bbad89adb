/*
 * Lets a page ask its host to show or hide the category bar.
 */
package com.quamedor.onedollar.fragments;

public interface IListScrollingHandler {
    void onVisibleCategoryBar(int visible);
}
