/*
 * Sets the report layout and puts the error text into tv_error; ErrorActivity relies on both being
 * done when super.onCreate returns.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quamedor.onedollar.R;

/**
 * Shows the crash report that application.ExceptionHandler passes in the "error" extra.
 */
public class ExceptionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception);
        ((TextView) findViewById(R.id.tv_error)).setText(getIntent().getStringExtra("error"));
    }
}
