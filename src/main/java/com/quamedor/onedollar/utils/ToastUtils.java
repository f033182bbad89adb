package com.quamedor.onedollar.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a long toast only when onlyDebug is true; otherwise nothing appears.
 */
public class ToastUtils {
	
	public static void showMessage(Activity context, String message, boolean onlyDebug) {
		if (onlyDebug) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

}
