/*
 * Shows a static page inflated from a layout, with no state or logic of its own.
 */
package com.quamedor.onedollar.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quamedor.onedollar.R;

/**
 * How the app works: a page of text shown from the drawer's add button to users who are not staff.
 */
public class HowWorkFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_how_work, container, false);
	}
}
