/*
 * Shows the counts from the intent at once, then loads the user's ratings page by page into one
 * ListFeedback that the adapter redraws after each page.
 */
package com.quamedor.onedollar.activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.FeedbackAdapter;
import com.quamedor.onedollar.models.ListFeedback;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * A user's feedback: the like and dislike counts given by the caller, and the ratings left by
 * other users.
 */
public class FeedbackActivity extends BaseAppCompatActivity {
	private FeedbackAdapter mFeedbackAdapter;
	private ListFeedback mListFeedback;
	private TMKLoadingView mLoadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		((TextView) findViewById(R.id.tv_like)).setText(String.valueOf(getIntent().getIntExtra("INTENT_NUMBER_OF_LIKE", 0)));
		((TextView) findViewById(R.id.tv_dislike)).setText(String.valueOf(getIntent().getIntExtra("INTENT_NUMBER_OF_DISLIKE", 0)));
		mLoadingView = (TMKLoadingView) findViewById(R.id.view_loading);
		mFeedbackAdapter = new FeedbackAdapter(this, null);
		((ListView) findViewById(R.id.lv_feedback)).setAdapter(mFeedbackAdapter);
		mLoadingView.show();
		// Missing count extras above show 0; with no INTENT_USER_ID the request goes to
		// "users/-1/ratings/".
		getFeedback(true, "users/" + getIntent().getIntExtra("INTENT_USER_ID", -1) + "/ratings/");
	}

	/**
	 * Each page is appended, then the next one, an absolute address, is fetched until none is
	 * left.
	 */
	private void getFeedback(final boolean isFirstPage, String url) {
		// isFirstPage is also passed as get's first argument, so later pages, whose addresses are
		// absolute, are requested with false.
		WebServicesManager.get(isFirstPage, url, null, new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after every page, on success or failure.
				mLoadingView.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				ListFeedback page = new Gson().fromJson(response.toString(), ListFeedback.class);
				if (isFirstPage) {
					mListFeedback = page;
				} else {
					// Later pages only add their results; every other field of mListFeedback keeps
					// the first page's values.
					mListFeedback.getResults().addAll(page.getResults());
				}
				mFeedbackAdapter.setData(mListFeedback);
				mFeedbackAdapter.notifyDataSetChanged();
				// isNull is true both for a missing key and for JSON null, so either one ends the
				// chain; with three pages the requests run one after another, never in parallel.
				if (!response.isNull("next")) {
					getFeedback(false, response.optString("next"));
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
		return getString(R.string.feedback_title);
	}
}
