/*
 * List item click callback that reports the tapped view and its position.
 */
package com.quamedor.onedollar.interfaces;

import android.view.View;

public interface IDollarOnItemClick {
    void onItemClick(View v, int position);
}
