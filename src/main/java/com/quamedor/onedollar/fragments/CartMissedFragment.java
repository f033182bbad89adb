/*
 * Shows the user's failed bets in a pull-to-refresh list loaded page by page from
 * "users/me/bets/failed/", plus a spinning second-chance button that appears only while the
 * "catshowhide/" endpoint reports status 1. A first-page load replaces the CartItem held in
 * mCartMiss and the adapter's data, then saves the response's next URL in mUrlGetCartMiss.
 * Reaching the last row uses that URL to append the next page. The flags isLoading and
 * isLoadingMore keep the two kinds of request apart. After data arrives, the ids of the listed
 * results are passed to removeBadge, and a result from SpinCatActivity can switch to the bet cart
 * or the club view.
 */
package com.quamedor.onedollar.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.activities.SpinCatActivity;
import com.quamedor.onedollar.activities.ViewProductDetailActivity;
import com.quamedor.onedollar.adapters.CartMissedAdapter;
import com.quamedor.onedollar.application.OneDollarApplication;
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
 * The inflated view is kept in mRootView and reused, so the list, adapter and listeners are wired
 * once for the fragment's lifetime.
 */
public class CartMissedFragment extends BaseFragment implements IDollarOnItemClick, View.OnClickListener {
    private View mRootView;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * True from the moment a first-page request is sent until its handler's onFinish runs; it
     * gates iniLoadCartMiss and also blocks loadMoreCartMiss.
     */
    public boolean isLoading;
    private boolean isLoadingMore;
    /**
     * Holds the first-page path only while that request is built, then the server's next URL, or
     * null when there is no further page; null or empty makes loadMoreCartMiss only close the
     * refresh header.
     */
    private String mUrlGetCartMiss;
    private TextView mTvNoItem;
    private ListView mLvCartMiss;
    public CartMissedAdapter mCartMissAdapter;
    /**
     * Null until the first successful first-page response, so every reader checks it or its
     * results before use.
     */
    private CartItem mCartMiss;
    private LinearLayout mLnProgress;
    /**
     * Set when the badge task found no ids, so the next successful first-page load runs the task
     * once more; cleared after each successful load.
     */
    private boolean isCheckBage;
    /**
     * Start index for the ids the badge task collects; at 0 every listed result is included.
     */
    private int indexBadgeRead = 0;
    private LinearLayout mLnSecondChanceBtn;
    private ImageView imvCatSecond;
    private Animation mAnimation;
    /**
     * Half the spin of one animation; its sign flips after each spin so the direction alternates.
     */
    private float degree = 360f;
    /**
     * Time in ms of the last catshowhide request; starting at 0 lets the first check through, and
     * later checks need 2000 ms since this value.
     */
    private long lastTimeCheckSecondChance;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Later calls skip this block and return the same root, so no second load or listener set
        // is created.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_cart_miss, null);
            Typeface faceNeon = OneDollarApplication.getInstance().getFaceNeon();

            TextView tvSecondchance=(TextView) mRootView.findViewById(R.id.tv_secondchance_text);
            tvSecondchance.setTypeface(faceNeon);
            TextView tvSecondchanceText1=(TextView) mRootView.findViewById(R.id.tv_secondchance_text_1);
            tvSecondchanceText1.setTypeface(faceNeon);
            mLnSecondChanceBtn = (LinearLayout) mRootView.findViewById(R.id.ln_second_chance);
            mLnSecondChanceBtn.setOnClickListener(this);
            // Stays hidden until checkSecondChance hears status 1 from the server.
            mLnSecondChanceBtn.setVisibility(View.GONE);
            imvCatSecond = (ImageView) mRootView.findViewById(R.id.imv_cat_second);
            mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lv_cart_miss);
            mPullRefreshListView.setOnRefreshListener(onRefreshListener);
            mPullRefreshListView.setOnLastItemVisibleListener(onLastItemVisibleListener);
            // The inner ListView; visibility is toggled on both it and its pull-to-refresh
            // wrapper.
            mLvCartMiss = mPullRefreshListView.getRefreshableView();
            registerForContextMenu(mLvCartMiss);
            mTvNoItem = (TextView) mRootView.findViewById(R.id.tv_noItem_miss);
            mTvNoItem.setText("Here will be shown\n" +
                    "what you missed\n\nYou will see who\nare the winners");
            mLnProgress = (LinearLayout) mRootView.findViewById(R.id.layout_prgress_bar_miss);
            // mCartMiss is still null here; the data reaches the adapter later through setData.
            mCartMissAdapter = new CartMissedAdapter(activity, this, mCartMiss);
            mPullRefreshListView.setAdapter(mCartMissAdapter);
            // First load uses the full-screen progress view rather than the pull header.
            iniLoadCartMiss(true);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On first creation onCreateView has already started a load. While that request runs, both
        // calls below load nothing because of the isLoading guard.
        if (AppConstant.IS_FRESH_CART_MISSED) {
            iniLoadCartMiss(true);
            AppConstant.IS_FRESH_CART_MISSED = false;
        }
        iniLoadCartMiss(false);
        // The task reads mCartMiss when it runs; if no response has arrived yet it finds no ids
        // and sets isCheckBage, so the first successful load reruns it with real data.
        new ConfirmBadgeBetMissedAsynTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-asks on every resume, but checkSecondChance drops calls closer than 2000 ms to the
        // previous one.
        checkSecondChance();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ln_second_chance:
                // Request code 10014 is matched again in onActivityResult.
                startActivityForResult(new Intent(activity, SpinCatActivity.class), 10014);
                AnalyticsLog.logEvent(activity, "CART_SC_button", "CART_SC_button");
                break;
            default:
                break;
        }
    }

    /**
     * Showing restarts the spin; hiding cancels the current animation, and the delayed callback in
     * startCatSecondChanceAnimation then stops because it checks visibility.
     */
    private void showHideSecondChanceButton(boolean isShow) {
        if (isShow) {
            mLnSecondChanceBtn.setVisibility(View.VISIBLE);
            startCatSecondChanceAnimation();
        } else {
            mLnSecondChanceBtn.setVisibility(View.GONE);
            if (mAnimation != null)
                mAnimation.cancel();
        }
    }

    /**
     * The progress view replaces both the empty text and the list until hideOrShowCartMissed picks
     * one of them.
     */
    public void showUIProgressBar() {
        mLnProgress.setVisibility(View.VISIBLE);
        mTvNoItem.setVisibility(View.GONE);
        mLvCartMiss.setVisibility(View.GONE);
    }

    /**
     * Starts the first-page load. A call made while a request is in flight loads nothing, and no
     * connection only shows a toast; either way a pull-to-refresh header is closed at once.
     * isUseLoadingView picks the full-screen progress view (true) or the pull-to-refresh header
     * (false).
     */
    private void iniLoadCartMiss(final boolean isUseLoadingView) {

        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
            if (!isUseLoadingView) mPullRefreshListView.onRefreshComplete();
        } else if (!isLoading) {
            isLoading = true;
            if (isUseLoadingView) {
                showUIProgressBar();
            }
            // Resets paging to the first page; a next-page request cannot start meanwhile because
            // loadMoreCartMiss also checks isLoading.
            mUrlGetCartMiss = "users/me/bets/failed/";
            // The token comes from shared preferences under PREF_TOKEN, with an empty string when
            // none is stored.
            WebServicesManager.get(true, mUrlGetCartMiss, null, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish follows both success and failure, so the flag is always released
                    // and later loads can start.
                    isLoading = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    handleInitLoadCartMissSuccess(statusCode, headers, response, isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // Failure with a JSON body only restores the view; the previously loaded
                    // mCartMiss stays shown.
                    handleInitLoadCartMissFail(isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // The plain-string failure form is handled the same way, so either error body
                    // ends the progress state.
                    handleInitLoadCartMissFail(isUseLoadingView);
                }
            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        } else if (!isUseLoadingView) {
            mPullRefreshListView.onRefreshComplete();
        }
    }

    private void handleInitLoadCartMissSuccess(int statusCode, Header[] headers, JSONObject response,
                                               boolean isUseLoadingView) {
        // Gson maps the whole response into a new CartItem that replaces any earlier pages, so
        // after a refresh only the first page is listed until the last row is reached again.
        CartItem cartItem = new Gson().fromJson(response.toString(), CartItem.class);
        mCartMiss = cartItem;
        mCartMissAdapter.setData(mCartMiss);
        // Cleared first so a missing or empty next value leaves null, which stops further paging.
        mUrlGetCartMiss = null;
        if (!TextUtils.isEmpty(cartItem.getNext())) {
            mUrlGetCartMiss = cartItem.getNext();
        }

        hideOrShowCartMissed(isUseLoadingView);

        // Example: on first creation the badge task ran before data arrived, found no ids and set
        // isCheckBage; this run repeats it with the loaded results.
        if (isCheckBage) {
            new ConfirmBadgeBetMissedAsynTask().execute();
        }
        // Cleared so later refreshes skip the badge call unless the task again finds nothing.
        isCheckBage = false;

    }

    /**
     * isUseLoadingView must match the mode used to start the load, so the same indicator that was
     * opened gets closed.
     */
    public void hideOrShowCartMissed(boolean isUseLoadingView) {
        // for pull to refresh remove the header bar and go back to normal view
        if (isUseLoadingView) {
            mLnProgress.setVisibility(View.GONE);
        } else {
            mPullRefreshListView.onRefreshComplete();
        }
        // A null cart, null results or zero results all count as empty, e.g. a failed first load
        // before any success shows the message text.
        if (mCartMiss == null || mCartMiss.getResults() == null || mCartMiss.getResults().size() <= 0) {
            mTvNoItem.setVisibility(View.VISIBLE);
            mLvCartMiss.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.GONE);
        } else {
            mLvCartMiss.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
            mTvNoItem.setVisibility(View.GONE);
        }
    }

    /**
     * Only the view state changes; no data is cleared and no retry is made.
     */
    private void handleInitLoadCartMissFail(final boolean isUseLoadingView) {
        hideOrShowCartMissed(isUseLoadingView);
    }

    private PullToRefreshBase.OnRefreshListener onRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Do work to refresh the list here.
            String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

            // Update the LastUpdatedLabel
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

            // Pull mode: the header is closed later by hideOrShowCartMissed, or at once when no
            // load starts.
            iniLoadCartMiss(false);

            // A pull also refreshes the second-chance button, within the same 2000 ms spacing.
            checkSecondChance();
        }
    };

    private PullToRefreshBase.OnLastItemVisibleListener onLastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {

        @Override
        public void onLastItemVisible() {

            // Fires each time the last row comes into view; loadMoreCartMiss decides whether
            // anything is fetched.
            loadMoreCartMiss();

        }
    };

    /**
     * Appends the next page using the URL saved from the previous response. Nothing is asked for
     * while a page, or a first-page load that reset the URL, is on its way.
     */
    private void loadMoreCartMiss() {
        // Without a connection only the toast shows; the header state is left as it is.
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
        } else if (TextUtils.isEmpty(mUrlGetCartMiss)) {
            // No next page: this only closes any open refresh state.
            mPullRefreshListView.onRefreshComplete();
        } else if (!isLoading && !isLoadingMore) {
            isLoadingMore = true;
            WebServicesManager.get(false, mUrlGetCartMiss, null, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                    isLoadingMore = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "load more " + response);
                    handleLoadMoreCartMissSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "load more " + errorResponse);
                    handleLoadMoreCartMissFailure(statusCode, headers, throwable);
                }
            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    private void handleLoadMoreCartMissSuccess(JSONObject response) {
        CartItem cartItem = new Gson().fromJson(response.toString(), CartItem.class);
        if (cartItem != null && cartItem.getResults() != null && cartItem.getResults().size() > 0) {
            // New rows are appended into mCartMiss's own results list and the adapter is told to
            // redraw.
            mCartMiss.getResults().addAll(cartItem.getResults());
            mCartMissAdapter.notifyDataSetChanged();
        }
        // Same next-URL rule as the first page: a last page with an empty next leaves null, so
        // later last-row events only close the header.
        mUrlGetCartMiss = null;
        if (!TextUtils.isEmpty(cartItem.getNext())) {
            mUrlGetCartMiss = cartItem.getNext();
        }
        mPullRefreshListView.onRefreshComplete();
    }

    private void handleLoadMoreCartMissFailure(int statusCode, Header[] headers, Throwable throwable) {
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Builds a comma-separated id list off the main thread and hands it to removeBadge on the main
     * thread; ids lives in the instance, so each run uses a new task.
     */
    private class ConfirmBadgeBetMissedAsynTask extends AsyncTask<String, String, String> {

        private String ids = "";

        @Override
        protected String doInBackground(String... params) {
            if (mCartMiss != null && mCartMiss.getResults() != null
                    && mCartMiss.getResults().size() > 0) {
                List<Result> listResult = mCartMiss.getResults();
                // Example: results with ids 5, 9 and 12 and indexBadgeRead 0 build "5,9,12," which
                // is trimmed below to "5,9,12".
                for (int i = indexBadgeRead; i < listResult.size(); i++) {
                    Result result = mCartMiss.getResults().get(i);
                    ids += (String.valueOf(result.getId()) + ",");
                }

                // drop the trailing comma
                if (!TextUtils.isEmpty(ids))
                    ids = ids.substring(0, ids.length() - 1);
            }

            // The return value is unused; onPostExecute reads the ids field.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (!TextUtils.isEmpty(ids)) {
                // removeBadge receives the id list with the activity badge type, and its result is
                // reported through the listener.
                removeBadge(ids, AppConstant.TYPE_BADGE_ACTIVITY, new IBadgeListener() {
                    @Override
                    public void removeBadgeSuccess() {
                        if (mCartMiss != null && mCartMiss.getResults() != null
                                && mCartMiss.getResults().size() > 0) {
                        }
                    }

                    @Override
                    public void removeBadgeUnsuccess() {
                    }
                });
            } else {
                // Nothing to confirm yet, so the next successful first-page load runs the task
                // again.
                isCheckBage = true;
            }
        }
    }


    @Override
    public void onItemClick(View clickView, int position) {
        // The click position indexes straight into the loaded results; the result's id and true
        // are passed to the detail screen.
        ViewProductDetailActivity.startProductDetailScreen(activity, mCartMiss.getResults().get(position).getId(),
                true);
    }

    @Override
    public void notifyUpdateUI(String typePush) {
        if (activity != null) {
            // A push refresh reloads with the full-screen progress view, only while the fragment
            // has an activity.
            iniLoadCartMiss(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RS_OPEN_CART_BET marks the bet cart for refresh and asks the parent CartFragment to
        // update it. RS_OPEN_CLUB switches the home screen to the club view.
        if (requestCode == 10014) {
            if (resultCode == SpinCatActivity.RS_OPEN_CART_BET) {
                if (getParentFragment() instanceof CartFragment) {
                    AppConstant.IS_FRESH_CART_BET = true;
                    ((CartFragment) getParentFragment()).requestUpdateCart(CartBetFragment.class.getName());
                }
            } else if (resultCode == SpinCatActivity.RS_OPEN_CLUB) {
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).goToClubInBet();
                } else {
                    // the rewards history returns to the home screen, which opens the club list
                    activity.setResult(ShopFragment.RS_OPEN_CLUB_TAB);
                    activity.finish();
                }
            }
        }
    }

    public void checkSecondChance() {
        // Example: a call at 11,000 ms after one at 10,000 ms is dropped (1,000 < 2,000); a call
        // at 12,000 ms proceeds.
        if (activity != null && ConnectionUtil.hasInternetConnection(activity)
                && System.currentTimeMillis() - lastTimeCheckSecondChance >= 2000) {
            // Stamped before the request, so a failed request also counts toward the 2000 ms
            // spacing.
            lastTimeCheckSecondChance = System.currentTimeMillis();
            String url = "catshowhide/";
            WebServicesManager.get(true, url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        if (response != null) {
                            int status = response.getInt("status");
                            // Status 1 shows the button and any other value hides it; a missing
                            // status key throws, is caught below and leaves the button as it was.
                            if (status == 1) {
                                showHideSecondChanceButton(true);
                            } else {
                                showHideSecondChanceButton(false);
                            }
                            Log.e("checkSecondChance", "Status: " + status);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("checkSecondChance", "Error: " + responseString);
                    // A plain-string failure hides the button, so it is not left showing from an
                    // older answer.
                    showHideSecondChanceButton(false);
                }

            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    /**
     * Spins the icon through 2 * degree degrees in 1000 ms, i.e. 720 at first. Each end waits 1000
     * ms, flips the sign and spins again while the button shows, so the direction alternates: +720,
     * then -720.
     */
    private void startCatSecondChanceAnimation() {
        // Rotates about the icon's centre (0.5, 0.5 of its own size) from 0 to twice degree, so
        // the spin always starts from the unrotated position.
        mAnimation = new RotateAnimation(0, 2 * degree, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setDuration(1000);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // after a pause, spin again in the opposite direction
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // cancelled by hiding: spins on only while shown
                        if (mLnSecondChanceBtn.getVisibility() != View.VISIBLE) return;
                        // Example: 360 becomes -360, so the next spin runs from 0 to -720, and the
                        // one after that back to +720.
                        degree *= -1;
                        startCatSecondChanceAnimation();
                    }
                }, 1000);
            }
        });
        // mAnimation now points at this newest animation, which is the one
        // showHideSecondChanceButton cancels when hiding.
        imvCatSecond.startAnimation(mAnimation);
    }
}
