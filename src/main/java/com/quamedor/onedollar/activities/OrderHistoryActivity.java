/*
 * Shows the user's shop orders in a pull-to-refresh list, loaded page by page from the server.
 * onCreate builds the views, points mNextPageUrl at the first page and requests it. Each
 * successful response appends its results to mOderHistories and stores the server's next-page URL,
 * so reaching the last visible row fetches the following page. A pull resets the URL to the first
 * page and replaces the list instead of appending. Adapter callbacks open a shipping-address
 * dialog or the product detail screen.
 */
package com.quamedor.onedollar.activities;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.quamedor.onedollar.application.EnviromentConfig;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.OrderHistoryAdapter;
import com.quamedor.onedollar.models.OrderHistory;
import com.quamedor.onedollar.models.OrderHistoryResponse;
import com.quamedor.onedollar.models.UserModel;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrderHistoryActivity extends BaseAppCompatActivity implements OrderHistoryAdapter.OrderHistoryAdapterListener {
	private static final String TAG = OrderHistoryActivity.class.getSimpleName();
	/**
	 * Starts null and is handed to the adapter that way; it is created on the first successful
	 * response and then reused, cleared on each pull.
	 */
	private List<OrderHistory> mOderHistories;
	private ListView listView;
	private PullToRefreshListView mPullRefreshListView;
	private OrderHistoryAdapter mAdapter;
	/**
	 * URL of the next page to request. It becomes null once a response carries no next page, and
	 * from then on scrolling loads nothing until a pull resets it.
	 */
	private String mNextPageUrl;
	private TextView mTVIntro;
	private TMKLoadingView mLoadingView;
	private TextView mNoRecordsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);
		initViews();
		initLoadingDataURL();
		// false selects the loading-view indicator, since no pull gesture is in progress on first
		// load.
		getOrderHistories(false);
		loadDataIntoUI();

	}

	private void initLoadingDataURL() {
		mNextPageUrl = EnviromentConfig.getBaseURL() + "shop/orders/";
	}

	private void initViews() {
		mLoadingView = (TMKLoadingView) findViewById(R.id.view_loading);
		mNoRecordsView = (TextView) findViewById(R.id.tv_noRecord);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listview_history);
		mTVIntro = (TextView) findViewById(R.id.tv_order_intro);
		listView = mPullRefreshListView.getRefreshableView();
		mAdapter = new OrderHistoryAdapter(this, mOderHistories);
		mAdapter.setListener(this);
		listView.setAdapter(mAdapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(OrderHistoryActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Must run before the request: after paging, mNextPageUrl points past the loaded
				// pages or is null, and the pull clears the list, so fetching that URL would drop
				// the earlier pages.
				initLoadingDataURL();
				getOrderHistories(true);
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				getOrderHistories(false);
			}
		});
	}

	private void loadDataIntoUI() {
		String introText = SharedPrefUtil.loadString(this, "PREF_TEXT_ORDER_HISTORY_INTRO", "");
		mTVIntro.setText(introText);
	}

	@Override
	public void onShippingAddressClick(OrderHistory orderHistory) {
		showShippingAddressPopup(orderHistory);
	}

	@Override
	public void onProductClick(OrderHistory orderHistory) {
		// Opens the product only for a non-null order whose amount and reward tokens are both
		// non-zero; any other order ignores the tap.
		if (orderHistory != null && orderHistory.getAmount() != 0.0f && orderHistory.getRewardTokens() != 0.0f) {
			ShopProductDetailActivity.startActivity(this, orderHistory.getProduct_obj().getId(), 0);
		}
	}

	@Override
	protected int getLeftToolbarImage() {
		return R.mipmap.ic_back_green;
	}

	@Override
	protected int getBackgroundToolbar() {
		return getResources().getColor(R.color.white);
	}

	@Override
	protected String getTitleToolbar() {
		return getString(R.string.order_history_menu);
	}

	/**
	 * isPull picks the indicator: true means the pull spinner is already showing and must be
	 * completed, false means the loading view is shown and dismissed. Offline, the call returns
	 * quietly, only closing a pull spinner so it does not stay stuck.
	 */
	private void getOrderHistories(final boolean isPull) {
		if (!ConnectionUtil.hasInternetConnection(this)) {
			if (isPull) {
				mPullRefreshListView.onRefreshComplete();
			}
			return;
		}
		if (!isPull) {
			mLoadingView.show();
		}
		Log.e(TAG, "mNextPageUrl: " + mNextPageUrl);
		// Null means the last page was already loaded; the loading view shown just above is closed
		// again before returning.
		if (mNextPageUrl == null) {
			mLoadingView.dismiss();
			return;
		}
		WebServicesManager.get(false, mNextPageUrl, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				handleLoadItemsSuccess(response, isPull);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (isPull) {
					mPullRefreshListView.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (isPull) {
					mPullRefreshListView.onRefreshComplete();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// On failure neither the list nor mNextPageUrl changes, so the next scroll to the
				// end asks for the same page again; every outcome closes the loading view.
				mLoadingView.dismiss();
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));

	}

	/**
	 * A null response or malformed JSON leaves the list and mNextPageUrl untouched, but the
	 * matching indicator is still closed below.
	 */
	private void handleLoadItemsSuccess(JSONObject response, boolean isPull) {
		if (response != null) {
			try {
				Type typeResponse = new TypeToken<OrderHistoryResponse>() {
				}.getType();
				OrderHistoryResponse data = new Gson().fromJson(response.toString(), typeResponse);
				if (data != null && data.getResults() != null) {
					if (mOderHistories == null) {
						mOderHistories = new ArrayList<OrderHistory>();
					}
					if (isPull) {
						// Clearing only on a pull is correct because only a pull resets the URL to
						// page one; a scroll load appends page two after page one.
						mOderHistories.clear();
					}
					mOderHistories.addAll(data.getResults());
					mAdapter.setData(mOderHistories);
					// The server's next link, possibly null, decides whether the next last-item
					// event loads anything.
					mNextPageUrl = data.getNext();
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		if (!isPull) {
			mLoadingView.dismiss();
		} else {
			// The pull spinner is closed 500 ms later rather than immediately.
			mPullRefreshListView.postDelayed(new Runnable() {

				@Override
				public void run() {
					mPullRefreshListView.onRefreshComplete();
				}
			}, 500);
		}
	}

	/**
	 * Builds one line per address field, writing an empty value for each null field; the Country
	 * line is left out entirely when the user has no country object.
	 */
	private void showShippingAddressPopup(OrderHistory orderHistory) {
		String title = getString(R.string.shipping_address);
		String message = "";
		UserModel user = orderHistory.getUser();

		message += "Full name: " + (user.getFullName() == null ? "" : user.getFullName()) + "\n";
		message += "Street 1: " + (user.street1 == null ? "" : user.street1) + "\n";
		message += "Street 2: " + (user.street2 == null ? "" : user.street2) + "\n";
		message += "City: " + (user.city == null ? "" : user.city) + "\n";
		message += "Postal code: " + (user.postal_code == null ? "" : user.postal_code) + "\n";
		if (user.country != null) {
			message += "Country: " + (user.country.name == null ? "" : user.country.name) + "\n";
		}
		message += "Province: " + (user.province == null ? "" : user.province) + "\n";
		message += "Phone: " + (user.phone == null ? "" : user.phone);
		DialogUtil.showDialogShippingAddress(this, title, message);
	}
}
