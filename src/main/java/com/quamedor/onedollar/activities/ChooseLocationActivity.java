/*
 * Runs a venue search around the last network location each time the screen opens, the query text
 * changes or a permission answer arrives, and replaces the adapter's list with each answer. A tap
 * on a row turns the venue at that position into result extras and closes the screen.
 */
package com.quamedor.onedollar.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.LocationAdapter;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.ModelFourSquare;
import com.quamedor.onedollar.models.VenueFourSquare;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.List;

/**
 * Picks a venue near the user, searched by the typed text, and returns it in the location_*
 * extras that SellItemActivity reads.
 */
public class ChooseLocationActivity extends BaseAppCompatActivity implements IDollarOnItemClick {
	private LocationAdapter mLocationAdapter;
	/**
	 * The list last given to the adapter, so a row position indexes it directly.
	 */
	private List<VenueFourSquare> mVenues;
	private EditText mEdtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_list);
		mLocationAdapter = new LocationAdapter(this, this, null);
		((ListView) findViewById(R.id.lv_choose)).setAdapter(mLocationAdapter);
		mEdtSearch = (EditText) findViewById(R.id.edt_search);
		mEdtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including each typed character, sends a new request; there is no
				// delay and no minimum length.
				searchVenues();
			}
		});
		// Only coarse location is asked for; whether it is granted or not, the first search goes
		// out at once below and another one after the answer.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		}
		searchVenues();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs whatever the grant result or request code, so a refusal still repeats the search,
		// this time without a location.
		searchVenues();
	}

	/**
	 * Without a known location the search is centred on 0,0.
	 */
	private void searchVenues() {
		Location location = null;
		try {
			// The network provider's cached fix may be null when it has none; a SecurityException
			// is thrown when the permission is missing, which also leaves location null.
			location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			// no location permission
		}
		RequestParams params = new RequestParams();
		// A fix at latitude 40.4 and longitude -3.7 is sent as "40.4,-3.7".
		params.put("ll", location == null ? "0,0" : location.getLatitude() + "," + location.getLongitude());
		params.put("query", mEdtSearch.getText().toString());
		WebServicesManager.get(true, "venues/search/", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The venue list sits under response.venues of the parsed answer.
				mVenues = new Gson().fromJson(response.toString(), ModelFourSquare.class).response.venues;
				mLocationAdapter.setData(mVenues);
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
	}

	@Override
	public void onItemClick(View v, int position) {
		VenueFourSquare venue = mVenues.get(position);
		Intent data = new Intent();
		data.putExtra("location_id", venue.id);
		data.putExtra("location_name", venue.name);
		// Without a location object only the id and name go back, and the caller finds the other
		// location_* extras absent.
		if (venue.location != null) {
			data.putExtra("location_address", venue.location.address);
			data.putExtra("location_city", venue.location.city);
			data.putExtra("location_state", venue.location.state);
			data.putExtra("location_country", venue.location.country);
			data.putExtra("location_lat", venue.location.lat);
			data.putExtra("location_lng", venue.location.lng);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected int getLeftToolbarImage() {
		return R.mipmap.ic_back_green;
	}

	@Override
	protected boolean isRightToolbarShown() {
		return false;
	}

	@Override
	protected String getTitleToolbar() {
		return getString(R.string.location);
	}
}
