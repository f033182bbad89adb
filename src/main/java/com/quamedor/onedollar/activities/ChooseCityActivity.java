/*
 * Fetches the country list once on create, fills a single-choice list with the names in server
 * order and checks the entry whose id matches the caller's; a tap returns that country at once.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.models.Country;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;

import java.util.List;

/**
 * Picks a country from the server's list, the one of the "id" extra checked. Returns its "name"
 * and "id".
 */
public class ChooseCityActivity extends BaseAppCompatActivity {
	private ListView mLvCountry;
	private List<Country> mCountries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_list);
		// The shared list layout has a search field that this screen does not filter with, so it
		// is hidden.
		findViewById(R.id.edt_search).setVisibility(View.GONE);
		mLvCountry = (ListView) findViewById(R.id.lv_choose);
		mLvCountry.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mLvCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The position indexes mCountries directly, which holds because the adapter is
				// filled from it in the same order.
				data.putExtra("name", mCountries.get(position).name);
				data.putExtra("id", mCountries.get(position).id);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		getCountries();
	}

	private void getCountries() {
		// Only success is handled; on failure the list stays empty.
		WebServicesManager.get(true, "countries/", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);
				// A TypeToken keeps the generic element type, so Gson builds Country objects
				// rather than maps.
				mCountries = new Gson().fromJson(response.toString(), new TypeToken<List<Country>>() {
				}.getType());
				ArrayAdapter<String> adapter = new ArrayAdapter<>(ChooseCityActivity.this,
						android.R.layout.simple_list_item_single_choice);
				mLvCountry.setAdapter(adapter);
				String selectedId = getIntent().getStringExtra("id");
				for (int i = 0; i < mCountries.size(); i++) {
					adapter.add(mCountries.get(i).name);
					// With no "id" extra selectedId is null and no row is checked; the adapter is
					// set before the loop, and each add refreshes the list.
					if (mCountries.get(i).id.equals(selectedId)) {
						mLvCountry.setItemChecked(i, true);
					}
				}
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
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
		return getString(R.string.choose_country);
	}
}
