/*
 * Builds a modal spinner dialog with no title and a transparent window background, so only the
 * spinner shows over the screen.
 */
package com.quamedor.onedollar.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Borderless dialog holding only a spinner, shown while a request runs.
 */
public class TMKProgressDialog extends Dialog {

    public TMKProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps cannot close it, so the code that showed it must dismiss
        // it.
        setCancelable(false);
    }
}
