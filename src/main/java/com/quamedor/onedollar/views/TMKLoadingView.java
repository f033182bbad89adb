/*
 * Covers its area with a frame that holds one centred spinner. Callers switch it with show() and
 * dismiss(), which change only its visibility. While it is shown, it takes the taps on its area.
 */
package com.quamedor.onedollar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full-area loading view: a centred spinner that show() and dismiss() turn on and off.
 */
public class TMKLoadingView extends FrameLayout {

    public TMKLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Taps on the loading area do not reach the views behind it.
        setClickable(true);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        // GONE rather than INVISIBLE, so the view also gives up its space in the layout.
        setVisibility(GONE);
    }
}
