/*
 * Activity base that declines search requests by returning false.
 */
package com.quamedor.onedollar.cropimage;

import android.app.Activity;

public class NoSearchActivity extends Activity {
	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
