/*
 * Shows the user's won bets in a pull-to-refresh list, which is paged by following the next link
 * each response carries. A first-page load from "users/me/bets/won/" replaces the adapter data,
 * and load-more requests started when the last row shows append to that same results list. The
 * isLoading and isLoadingMore flags hold at most one request of each kind in flight. A badge task
 * joins the loaded result ids and passes them to removeBadge; if nothing is loaded yet it sets
 * isCheckBage, so the next successful first-page load runs it again.
 */
package com.quamedor.onedollar.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.ViewProductDetailActivity;
import com.quamedor.onedollar.adapters.CartWonAdapter;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Rows report taps through IDollarOnItemClick, with the position used as an index into the loaded
 * results.
 */
public class CartWonFragment extends BaseFragment implements IDollarOnItemClick {

	private LinearLayout mLnProgress;
	private View mRootView;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mLvCartWon;
	/**
	 * Null until the first successful load, and hideOrShowCartWon treats null as an empty list;
	 * load-more pages are appended to its results.
	 */
	private CartItem mCartWon;
	private CartWonAdapter mCartWonAdapter;
	/**
	 * Set when a first-page request starts and cleared in its onFinish; it also blocks load-more
	 * while a first page is on its way.
	 */
	public boolean isLoading;
	private boolean isLoadingMore;
	/**
	 * The paging cursor: set to the first-page path, then to the response's next link, or null
	 * when there is none, which ends load-more.
	 */
	private String mUrlGetCartWon;
	private TextView mTvNoItem;
	/**
	 * Set by the badge task when no ids were loaded, and cleared after the next first-page
	 * success.
	 */
	public boolean isCheckBage;
	
	/**
	 * Never changed here, so the badge task sends every loaded id.
	 */
	private int indexBadgeRead = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The root view is kept, so when the view is created again the list, adapter and loaded
		// data are reused and neither setup nor the first load runs twice.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_cart_win, container, false);

			mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lv_cart_won);
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// reload without the full-screen progress view
					initLoadCartWon(false);
				}
			});
			mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
				@Override
				public void onLastItemVisible() {
					loadMoreCartWon();
				}
			});
			mLvCartWon = mPullRefreshListView.getRefreshableView();
			// The list view is taken from the pull-to-refresh wrapper, and visibility changes
			// later are applied to both of them.
			registerForContextMenu(mLvCartWon);

			mLnProgress = (LinearLayout) mRootView.findViewById(R.id.layout_prgress_bar_won);
			mTvNoItem = (TextView) mRootView.findViewById(R.id.tv_noItem_won);
			mTvNoItem.setText("Here will be shown\nwhat you won\n\nYou can contact the\nseller to get/collect\nyour product");

			mCartWonAdapter = new CartWonAdapter(activity, this, mCartWon);
			mPullRefreshListView.setAdapter(mCartWonAdapter);

			// first load
			initLoadCartWon(true);

		}
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// On first creation onCreateView has already started a load, so these calls return early
		// through isLoading. On reuse, the fresh flag gives a reload behind the progress view, and
		// the call at 101 is then dropped the same way.
		if (AppConstant.IS_FRESH_CART_WON) {
			initLoadCartWon(true);
			AppConstant.IS_FRESH_CART_WON = false;
		}
		initLoadCartWon(false);
		// Runs before the reload finishes, so on first creation it finds no results and sets
		// isCheckBage instead.
		new ConfirmBadgeBetWonAsynTask().execute();
	}

	/**
	 * Hides the list until hideOrShowCartWon picks what to show.
	 */
	public void showUIProgressBar() {
		mLnProgress.setVisibility(View.VISIBLE);
		mLvCartWon.setVisibility(View.GONE);
		mPullRefreshListView.setVisibility(View.GONE);
	}

	/**
	 * Init load Cart Won
	 */
	private void initLoadCartWon(final boolean isUseLoadingView) {
		if (!ConnectionUtil.hasInternetConnection(activity)) {
			UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
			// a pull-to-refresh ends at once
			if (!isUseLoadingView) mPullRefreshListView.onRefreshComplete();
		} else {
			// A second first-page request is dropped while one is still in flight.
			if (isLoading) {
				return;
			}
			// Show progress bar
			if (isUseLoadingView) {
				showUIProgressBar();
			}

			isLoading = true;
			// Resets paging to the first page, so a fresh load replaces any pages that were
			// appended before.
			mUrlGetCartWon = "users/me/bets/won/";
			// The request is sent with the token saved in preferences, which defaults to an empty
			// string.
			WebServicesManager.get(true, mUrlGetCartWon, null, new JsonHttpResponseHandler() {

				@Override
				public void onFinish() {
					super.onFinish();
					// Runs after success or failure, so a failed request still frees the flag.
					isLoading = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);

					Log.e(TAG, "onSuccess EditUserProfileAct " + response);
					handleInitLoadCartWonSuccess(statusCode, headers, response, isUseLoadingView);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);

					Log.e(TAG, "onFailure EditUserProfileAct " + errorResponse);
					handleInitLoadCartWonFail(statusCode, headers, errorResponse, isUseLoadingView);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);

					Log.e(TAG, "onFailure EditUserProfileAct " + responseString);
					handleInitLoadCartWonFail(statusCode, headers, null, isUseLoadingView);
				}
			}, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
		}
	}

	private void handleInitLoadCartWonSuccess(int statusCode, Header[] headers, JSONObject response, boolean isUseLoadingView) {
		// The parsed page replaces the whole list in the adapter.
		CartItem cartItem = new Gson().fromJson(response.toString(), CartItem.class);
		mCartWon = cartItem;
		mCartWonAdapter.setData(mCartWon);

		// Cleared first, so a page with an empty next link stops paging.
		mUrlGetCartWon = null;
		if (!TextUtils.isEmpty(cartItem.getNext())) {
			mUrlGetCartWon = cartItem.getNext();
		}

		hideOrShowCartWon(isUseLoadingView);

		// confirm badge
		if (isCheckBage) {
			new ConfirmBadgeBetWonAsynTask().execute();
		}
		isCheckBage = false;
	}

	/**
	 * hide or show layout cart won
	 */
	public void hideOrShowCartWon(boolean isLoadingView) {
		// The flag chooses the indicator to dismiss: the full-screen progress layout or the
		// pull-to-refresh spinner.
		if (isLoadingView) {
			mLnProgress.setVisibility(View.GONE);
		} else {
			mPullRefreshListView.onRefreshComplete();
		}
		// For example, a response with zero results shows the no-item text and hides the list.
		if (mCartWon != null && mCartWon.getResults() != null && mCartWon.getResults().size() > 0) {
			mLvCartWon.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mTvNoItem.setVisibility(View.GONE);
		} else {
			// show message no item
			mTvNoItem.setVisibility(View.VISIBLE);
			mLvCartWon.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.GONE);
		}
	}

	/**
	 * The previous mCartWon is kept, so data from an earlier load stays on screen.
	 */
	private void handleInitLoadCartWonFail(int statusCode, Header[] headers, JSONObject response, boolean isUseLoadingView) {
		// set layout
		hideOrShowCartWon(isUseLoadingView);
	}

	/**
	 * Load more Cart Won
	 */
	private void loadMoreCartWon() {
		if (!ConnectionUtil.hasInternetConnection(activity)) {
			UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
		} else {
			// With no next link the pull indicator is ended and no request is made.
			if (TextUtils.isEmpty(mUrlGetCartWon)) {
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			// A page, or a first-page load that reset the link, still on its way is not asked for again.
			if (isLoading || isLoadingMore) {
				return;
			}
			isLoadingMore = true;

			// The next link is passed as received, in place of the relative first-page path.
			WebServicesManager.get(false, mUrlGetCartWon, null, new JsonHttpResponseHandler() {

				@Override
				public void onFinish() {
					super.onFinish();
					isLoadingMore = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);

					Log.e(TAG, "load more " + response);
					handleLoadMoreCartWonSuccess(statusCode, headers, response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);

					Log.e(TAG, "load more " + errorResponse);
					handleLoadMoreCartWonFailure(statusCode, headers, throwable);
				}
			}, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
		}
	}

	private void handleLoadMoreCartWonSuccess(int statusCode, Header[] headers, JSONObject response) {
		CartItem cartItem = new Gson().fromJson(response.toString(), CartItem.class);
		// An empty page adds nothing, but its next link is still read below.
		if (cartItem != null && cartItem.getResults() != null && cartItem.getResults().size() > 0) {
			mCartWon.getResults().addAll(cartItem.getResults());
			mCartWonAdapter.notifyDataSetChanged();
		}

		mUrlGetCartWon = null;
		if (!TextUtils.isEmpty(cartItem.getNext())) {
			mUrlGetCartWon = cartItem.getNext();
		}
		// Ends the pull indicator for this page.
		mPullRefreshListView.onRefreshComplete();

	}

	private void handleLoadMoreCartWonFailure(int statusCode, Header[] headers, Throwable throwable) {
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void onItemClick(View v, int position) {
		// Opens the detail screen for the tapped result's id.
		ViewProductDetailActivity.startProductDetailScreen(activity, mCartWon.getResults().get(position).getId(), true);
	}

	@Override
	public void notifyUpdateUI(String typePush) {
		// A push update forces a full reload behind the progress view and clears the fresh flag,
		// so onViewCreated does not reload again.
		if (activity != null) {
			initLoadCartWon(true);
			AppConstant.IS_FRESH_CART_WON = false;
		}
	}

	/**
	 * Collects the ids of won bets and clears their badge; if none are loaded yet,
	 * marks the badge to be confirmed after the next successful load.
	 */
	class ConfirmBadgeBetWonAsynTask extends AsyncTask<String, String, String>{
		private String ids = "";
		@Override
		protected String doInBackground(String... params) {
			// Reads the shared results from a background thread.
			if (mCartWon != null && mCartWon.getResults() != null && mCartWon.getResults().size() > 0) {
				List<Result> listResult = mCartWon.getResults();
				// For results with ids 4, 7 and 9 this builds "4,7,9," and the substring below
				// drops the trailing comma, giving "4,7,9".
				for (int i = indexBadgeRead; i < listResult.size(); i++) {
					Result result = mCartWon.getResults().get(i);
					ids += result.getId() + ",";
				}
				if (!TextUtils.isEmpty(ids)) {
					ids = ids.substring(0, ids.length() - 1);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(ids)) {
				// removeBadge receives the joined ids with the activity badge type.
				removeBadge(ids, AppConstant.TYPE_BADGE_ACTIVITY, new IBadgeListener() {

					@Override
					public void removeBadgeSuccess() {
						if (mCartWon != null && mCartWon.getResults() != null && mCartWon.getResults().size() > 0) {

						}
					}

					@Override
					public void removeBadgeUnsuccess() {

					}
				});
			}else {
				// No ids were found, so the next successful first-page load starts this task
				// again.
				isCheckBage = true;
			}
		}

	}

}
