/*
 * Shows the signed-in user's in-progress bets in a pull-to-refresh list, fetched page by page from
 * "users/me/bets/in_progress/" with the saved token. The first page replaces the held CartItem,
 * and later pages are appended to its results. mUrlGetCartBet holds the next-page cursor, and
 * isLoading and isLoadingMore stop requests from overlapping. After loads, and each time the view
 * is created, a background task joins result ids and passes them to removeBadge. When that task
 * finds no ids it sets isCheckBage, so the next first-page load runs it again. A tooltip appears
 * once results exist and stays until the user closes it.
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
import com.quamedor.onedollar.adapters.CartBetAdapter;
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

public class CartBetFragment extends BaseFragment
        implements IDollarOnItemClick, View.OnClickListener {

    private static final String TAG = CartBetFragment.class.getSimpleName();

    private View mRootView;
    private LinearLayout mLnProgress;
    private PullToRefreshListView mPullRefreshListView;
    private ListView mLvCartBet;
    private CartBetAdapter mCartBetAdapter;
    private TextView mTvNoItem;
    /**
     * Data shared by the adapter, item clicks and the badge task. It is null until the first
     * successful load, is replaced by each first-page load, and grows as later pages are appended
     * to its results list.
     */
    private CartItem mCartBet;
    /**
     * Set by the badge task when it found no ids. The next successful first-page load then runs
     * the task again and clears the flag.
     */
    public boolean isCheckBage;
    /**
     * True from the start of a first-page request until its onFinish. It blocks a second
     * first-page load and any load-more, and onViewCreated checks it before restoring the views.
     */
    public boolean isLoading;
    private boolean isLoadingMore;
    /**
     * Next-page cursor. It is reset to the first-page path before each first load, then set to the
     * response's next value or null. Empty means there are no more pages.
     */
    private String mUrlGetCartBet;
    private LinearLayout mLnToolTip;
    private TextView mTvTipText;
    /**
     * Left at 0 in this class, so the badge task starts from the first result.
     */
    private int indexBadgeRead = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated and wired only once and kept across view recreations. Coming
        // back to the fragment therefore reuses the same views and data without refetching here;
        // onViewCreated handles any reload.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_cart_bet, container, false);
            mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lv_cart_bet);
            mUrlGetCartBet = "users/me/bets/in_progress/";
            mPullRefreshListView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                        @Override
                        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                            // Update the LastUpdatedLabel
                            String label = DateUtils.formatDateTime(
                                    activity,
                                    System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME
                                            | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                            // Passes false so the list stays visible and the pull indicator is
                            // ended instead of showing the full-screen progress.
                            initLoadCartBet(false);
                        }
                    });

            mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase
                    .OnLastItemVisibleListener() {
                @Override
                public void onLastItemVisible() {
                    // Reaching the last row asks for the next page.
                    loadMoreCartBet();
                }
            });

            mLvCartBet = mPullRefreshListView.getRefreshableView();
            registerForContextMenu(mLvCartBet);

            mLnProgress = (LinearLayout) mRootView.findViewById(R.id.layout_prgress_bar_bet);
            mTvNoItem = (TextView) mRootView.findViewById(R.id.tv_noItem_bet);
            mTvNoItem.setText("Here will be shown\nwhat you bet on");

            // Set data
            mCartBetAdapter = new CartBetAdapter(activity, this, mCartBet);
            mPullRefreshListView.setAdapter(mCartBetAdapter);

            // Show dialog description
            mLnToolTip = (LinearLayout) mRootView.findViewById(R.id.ln_tooltip);
            // Kept hidden until showToolTip decides after a load whether results exist.
            mLnToolTip.setVisibility(View.GONE);
            mTvTipText = (TextView) mRootView.findViewById(R.id.tv_tip_text);
            String introText = SharedPrefUtil.loadString(activity,
                    "PREF_TEXT_DRAW_DESCRIPTION",
                    "");
            if (!TextUtils.isEmpty(introText)) {
                mTvTipText.setText(introText);
            }
            mRootView.findViewById(R.id.tv_close_dialog).setOnClickListener(this);
            // The first load uses the full-screen progress view.
            initLoadCartBet(true);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mCartBetAdapter != null) {
            mCartBetAdapter.notifyDataSetChanged();
        }

        // The static flag asks for a full reload when the view is next created. It is cleared
        // right after the load starts, so the reload happens once.
        if (AppConstant.IS_FRESH_CART_BET) {
            initLoadCartBet(true);
            AppConstant.IS_FRESH_CART_BET = false;
        }

        // A reused root view may still show a progress or list state from earlier. When no load is
        // running, this hides the progress and shows either the list or the empty text.
        if (!isLoading) hideOrShowCartBet(true);
        new ConfirmBadgeBetProgressAsynTask().execute();
    }

    public void requestReloadData() {
        if (activity != null) {
            // Also clears the static reload flag, so a following onViewCreated does not start a
            // second load.
            initLoadCartBet(true);
            AppConstant.IS_FRESH_CART_BET = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_close_dialog:
                mLnToolTip.setVisibility(View.GONE);
                // The saved flag makes showToolTip keep the tooltip hidden on every later load.
                SharedPrefUtil.saveBoolean(activity, "PREF_CART_BET_TOOL_TIP_SHOWN", true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCartBetAdapter != null) {
            mCartBetAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the list while the full-screen progress is shown; hideOrShowCartBet later switches
     * back.
     */
    public void showUIProgressBar() {
        mLnProgress.setVisibility(View.VISIBLE);
        mLvCartBet.setVisibility(View.GONE);
        mPullRefreshListView.setVisibility(View.GONE);
    }

    /**
     * Loads the first page and replaces all current data. It loads nothing when offline or when a
     * load is already running; a pull-to-refresh is then ended at once.
     */
    private void initLoadCartBet(final boolean isUseLoadingView) {
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
            // Without this the pull indicator would keep spinning, because no response will arrive
            // to end it.
            if (!isUseLoadingView) mPullRefreshListView.onRefreshComplete();
            return;
        }
        if (isLoading) {
            if (!isUseLoadingView) mPullRefreshListView.onRefreshComplete();
            return;
        }
        isLoading = true;
        if (isUseLoadingView) {
            showUIProgressBar();
        }

        // Resets the cursor so a refresh starts again from the first page, even after paging has
        // moved it on.
        mUrlGetCartBet = "users/me/bets/in_progress/";

        WebServicesManager.get(true, mUrlGetCartBet, null,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Cleared on both success and failure, so later loads are not blocked.
                        isLoading = false;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "initLoadCartBet-onSuccess: " + response);
                        handleInitLoadCartBetSuccess(statusCode, headers, response,
                                isUseLoadingView);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "initLoadCartBet-onFailure: " + errorResponse);
                        handleInitLoadCartBetFail(statusCode, headers, errorResponse,
                                isUseLoadingView);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.e(TAG, "initLoadCartBet-onFailure: " + responseString);
                        // A non-JSON error body reaches the shared failure handler as a null
                        // response.
                        handleInitLoadCartBetFail(statusCode, headers, null, isUseLoadingView);
                    }
                }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
    }

    private void handleInitLoadCartBetSuccess(int statusCode, Header[] headers, JSONObject response,
                                              boolean isUseLoadingView) {
        // The parsed object replaces the old one, so pages appended earlier are dropped.
        CartItem cartBet = new Gson().fromJson(response.toString(), CartItem.class);
        mCartBet = cartBet;
        mCartBetAdapter.updateData(mCartBet);

        // The cursor is cleared first, so a missing or empty next leaves it null and
        // loadMoreCartBet stops fetching.
        mUrlGetCartBet = null;
        if (!TextUtils.isEmpty(cartBet.getNext())) {
            mUrlGetCartBet = cartBet.getNext();
        }
        hideOrShowCartBet(isUseLoadingView);

        // If the badge task earlier ran before any results existed, it set isCheckBage, and it now
        // runs again on the fresh data.
        if (isCheckBage)
            new ConfirmBadgeBetProgressAsynTask().execute();
        isCheckBage = false;

        showToolTip();
    }

    /**
     * The previous mCartBet is kept, so the view shows the old rows, or the empty text if none
     * were loaded.
     */
    private void handleInitLoadCartBetFail(int statusCode, Header[] headers, JSONObject response,
                                           boolean isUseLoadingView) {
        Log.e(TAG, "handleInitLoadCartBetFail: " + response);
        hideOrShowCartBet(isUseLoadingView);
    }

    /**
     * The tooltip is visible only when there is at least one result and the user has not closed
     * it. Its text is reloaded from preferences each time, and an empty preference leaves the
     * current text in place.
     */
    private void showToolTip() {
        if (mCartBet != null && mCartBet.getResults() != null
                && mCartBet.getResults().size() != 0) {
            if (SharedPrefUtil.loadBoolean(activity, "PREF_CART_BET_TOOL_TIP_SHOWN",
                    false)) {
                mLnToolTip.setVisibility(View.GONE);
            } else {
                String introText = SharedPrefUtil.loadString(activity,
                        "PREF_TEXT_DRAW_DESCRIPTION",
                        "");
                if (!TextUtils.isEmpty(introText)) {
                    mTvTipText.setText(introText);
                }
                mLnToolTip.setVisibility(View.VISIBLE);
            }
        } else {
            mLnToolTip.setVisibility(View.GONE);
        }
    }

    /**
     * True closes the full-screen progress, false ends the pull refresh. The list or the empty
     * text is then chosen by result count: zero results or no data shows the "Here will be shown"
     * text.
     */
    public void hideOrShowCartBet(boolean isLoadingView) {
        if (isLoadingView) {
            mLnProgress.setVisibility(View.GONE);
        } else {
            mPullRefreshListView.onRefreshComplete();
        }

        if (mCartBet != null && mCartBet.getResults() != null
                && mCartBet.getResults().size() > 0) {
            mLvCartBet.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
            mTvNoItem.setVisibility(View.GONE);
        } else {
            mTvNoItem.setVisibility(View.VISIBLE);
            mLvCartBet.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.GONE);
        }

    }

    /**
     * Fetches the page named by the cursor and appends it. An empty cursor means no more pages, so
     * only the refresh indicator is finished. Nothing is fetched while a page or a first-page load
     * is on its way, so no page is appended twice.
     */
    private void loadMoreCartBet() {
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
            return;
        }
        // Load more data
        if (TextUtils.isEmpty(mUrlGetCartBet)) {
            mPullRefreshListView.onRefreshComplete();
            return;
        }
        if (isLoading || isLoadingMore) return;
        isLoadingMore = true;

        // The cursor is the next value taken from the previous response and is passed as the
        // request path.
        WebServicesManager.get(false, mUrlGetCartBet, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        isLoadingMore = false;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "loadMoreCartBet: " + response);
                        handleLoadMoreCartBetSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "loadMoreCartBet: " + errorResponse);
                        handleLoadMoreCartBetFailure(statusCode, headers, throwable);
                    }
                }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));

    }

    private void handleLoadMoreCartBetSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
        CartItem cartItem = new Gson().fromJson(response.toString(), CartItem.class);
        if (cartItem != null && cartItem.getResults() != null
                && cartItem.getResults().size() > 0) {
            // New rows are appended to the list held by mCartBet, and the adapter is then told to
            // redraw.
            mCartBet.getResults().addAll(cartItem.getResults());
            mCartBetAdapter.notifyDataSetChanged();
        }

        mUrlGetCartBet = null;
        // As on the first page, a missing or empty next ends paging.
        if (!TextUtils.isEmpty(cartItem.getNext())) {
            mUrlGetCartBet = cartItem.getNext();
        }
        mPullRefreshListView.onRefreshComplete();
        // The task runs again so the appended page's ids are included. It collects from
        // indexBadgeRead, so earlier ids are sent again as well.
        new ConfirmBadgeBetProgressAsynTask().execute();
    }

    private void handleLoadMoreCartBetFailure(int statusCode, Header[] headers, Throwable throwable) {
        // The cursor is unchanged, so the next time the end of the list is reached the same page
        // is requested again.
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public void onItemClick(View v, int position) {
        // Only clicks whose view tag is the adapter's ViewHolder open details. The position
        // indexes into mCartBet's results.
        if (v.getTag() instanceof CartBetAdapter.ViewHolder) {
            // View product detail
            ViewProductDetailActivity.startProductDetailScreen(activity,
                    mCartBet.getResults().get(position).getId(), true);
        }
    }

    @Override
    public void notifyUpdateUI(String typePush) {
        // Any push type leads to a full reload with the progress view, but only while activity is
        // non-null.
        if (activity != null) {
            initLoadCartBet(true);
        }
    }

    /**
     * Builds the comma-separated id list off the main thread from the shared mCartBet, then sends
     * it from onPostExecute on the main thread. The result of removeBadge is only logged.
     */
    public class ConfirmBadgeBetProgressAsynTask extends AsyncTask<String, String, String> {

        private String ids = "";

        @Override
        protected String doInBackground(String... strings) {
            if (mCartBet != null && mCartBet.getResults() != null &&
                    mCartBet.getResults().size() > 0) {

                List<Result> listResult = mCartBet.getResults();
                // For example, ids 5, 8 and 13 give "5,8,13,", and the trailing comma is then cut
                // to leave "5,8,13".
                for (int i = indexBadgeRead; i < listResult.size(); i++) {
                    Result result = mCartBet.getResults().get(i);
                    ids += String.valueOf(result.getId()) + ",";
                }

                if (!TextUtils.isEmpty(ids)) {
                    ids = ids.substring(0, ids.length() - 1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (!TextUtils.isEmpty(ids)) {
                removeBadge(ids, AppConstant.TYPE_BADGE_ACTIVITY, new IBadgeListener() {
                    @Override
                    public void removeBadgeSuccess() {
                        Log.e(TAG, "removeBadge / removeBadgeSuccess");
                    }

                    @Override
                    public void removeBadgeUnsuccess() {
                        Log.e(TAG, "removeBadge / removeBadgeUnsuccess");
                    }
                });
            } else {
                // With nothing to confirm, the flag makes the next successful first-page load
                // retry the task.
                isCheckBage = true;
            }
        }
    }
}
