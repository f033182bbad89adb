/*
 * Lists the selling products of the signed-in user or of another user in a pull-to-refresh grid,
 * and lets the viewer open a product or place a one-ticket bet on it. The first GET fills
 * mCartSelling and the adapter. Each pull-up follows the stored next-page URL and appends results,
 * and a pull-down reloads page one. A bet click stores the grid index in mPositionProduct, which
 * buyTicketForItem and addBetToProduct both read, so that index must stay valid until the bet
 * response is handled. PayPal results that come back through onActivityResult can post a top-up
 * and then retry the pending bet.
 */
package com.quamedor.onedollar.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.ViewProductDetailActivity;
import com.quamedor.onedollar.adapters.CartItemAdapter;
import com.quamedor.onedollar.interfaces.IDialogBuyTicketNowListenter;
import com.quamedor.onedollar.interfaces.IDialogConfirm;
import com.quamedor.onedollar.interfaces.IDialogShareFacebookListener;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.PayPalDescription;
import com.quamedor.onedollar.models.PayPalResponse;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing user's selling products
 * 
 */
public class CartSellingFragment extends BaseFragment implements IDollarOnItemClick {

    private static final String TAG = "CartSoldFragment";

    private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGvCartSelling;
    private LinearLayout mLnProgress;
    private CartItemAdapter mAdapterCartSelling;

    /**
     * Inflated once and kept; onCreateView returns it again on later calls, so the loaded list
     * survives view recreation without a new request.
     */
    private View mRootView;
    private TextView mTvNoItem;
    /**
     * Holds page one and every appended page; all position lookups from clicks and bets index into
     * its results list.
     */
    private CartItem mCartSelling;

    /**
     * Next-page URL from the last response, or null when the server gave none; an empty value
     * makes a pull-up end without a request.
     */
    private String mUrlGetCartSelling;
    /**
     * Grid index of the product being bet on; -1 means no bet is pending, and buyTicketForItem
     * then only hides the progress layout.
     */
    private int mPositionProduct;
    private int mUserID;
    /**
     * When true the "me" endpoint is used and mUserID is ignored.
     */
    private boolean mIsCurrentUser;

    /**
     * Must be called before the view is created, because onCreateView starts the first load with
     * these values.
     */
    public void setData(int userId, boolean isCurrentUser) {
        mUserID = userId;
        mIsCurrentUser = isCurrentUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Only the first call builds the views and starts loading; later calls reuse the kept view
        // and skip the reload.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_cart_selling, container, false);
            mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gv_cart);
            // BOTH enables pull-down, which reloads page one, and pull-up, which fetches the next
            // page.
            mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
            mGvCartSelling = mPullRefreshGridView.getRefreshableView();

            mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                    // false makes the pull indicator, not the progress layout, show this reload,
                    // so it is closed with onRefreshComplete.
                    initLoadCartSelling(false);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                    loadMoreCartSelling();
                }
            });

            mGvCartSelling = mPullRefreshGridView.getRefreshableView();
            registerForContextMenu(mGvCartSelling);
            mLnProgress = (LinearLayout) mRootView.findViewById(R.id.layout_prgress_bar);
            mTvNoItem = (TextView) mRootView.findViewById(R.id.tv_noItem);
            mTvNoItem.setVisibility(View.GONE);

            mAdapterCartSelling = new CartItemAdapter(getActivity(), this);
            mGvCartSelling.setAdapter(mAdapterCartSelling);

            // true makes the first load show the progress layout instead of a pull indicator.
            initLoadCartSelling(true);
        }
        return mRootView;
    }

    /**
     * Load user's selling
     * 
     * @param isUseLoadingView
     */
    private void initLoadCartSelling(final boolean isUseLoadingView) {
        // Without a connection only a toast is shown; the first load has not shown the progress
        // layout yet, so only a pull-down needs closing.
        if (ConnectionUtil.hasInternetConnection(getActivity())) {
            if (isUseLoadingView) {
                mLnProgress.setVisibility(View.VISIBLE);
            }

            String url = "users/me/products/selling/";
            // Example: for another user with id 42 the path becomes users/42/products/selling/.
            if (!mIsCurrentUser) {
                url = String.format("users/%s/products/selling/", mUserID);
            }

            // Both failure overloads go to the same handler, passing null when the body was not
            // JSON, so the loading UI is reset however the call fails.
            WebServicesManager.getWithToken(true, url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    handleInitLoadCartSellingSuccess(statusCode, headers, response, isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    handleInitLoadCartSellingFail(statusCode, headers, errorResponse, isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    handleInitLoadCartSellingFail(statusCode, headers, null, isUseLoadingView);
                }

            }, SharedPrefUtil.loadString(getActivity(), "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(getActivity(), getString(R.string.msg_err_no_internet));
            // a pull down ends at once
            if (!isUseLoadingView) {
                mPullRefreshGridView.onRefreshComplete();
            }
        }
    }

    /**
     * Handle response initial from web service
     * 
     * @param statusCode
     * @param headers
     * @param response
     * @param isUseLoadingView
     */
    private void handleInitLoadCartSellingSuccess(int statusCode, Header[] headers, JSONObject response,
            boolean isUseLoadingView) {
        // Replaces the whole list with page one, so a pull-down drops any pages appended before.
        CartItem cart = new Gson().fromJson(response.toString(), CartItem.class);
        mCartSelling = cart;
        mAdapterCartSelling.setData(mCartSelling);
        // Cleared before copying so that a last page with an empty next leaves null, which stops
        // later pull-ups.
        mUrlGetCartSelling = null;
        if (!TextUtils.isEmpty(cart.getNext())) {
            mUrlGetCartSelling = cart.getNext();
        }

        hideOrShowCartSelling(isUseLoadingView);
    }

    /**
     * Closes whichever indicator the request used (the progress layout for the first load, the
     * pull indicator for a pull-down) and then shows the grid.
     */
    public void hideOrShowCartSelling(boolean isLoadingView) {
        if (isLoadingView) {
            mLnProgress.setVisibility(View.GONE);
        } else {
            mPullRefreshGridView.onRefreshComplete();
        }

        mPullRefreshGridView.setVisibility(View.VISIBLE);
        mGvCartSelling.setVisibility(View.VISIBLE);
    }

    /**
     * Handle fail response initial from web service
     * 
     * @param statusCode
     * @param headers
     * @param errorResponse
     * @param isUseLoadingView
     */
    private void handleInitLoadCartSellingFail(int statusCode, Header[] headers, JSONObject errorResponse,
            boolean isUseLoadingView) {
        // Only resets the loading UI; the earlier list and next URL are kept.
        hideOrShowCartSelling(isUseLoadingView);
    }

    /**
     * LoadMore user's selling
     */
    private void loadMoreCartSelling() {
        if (ConnectionUtil.hasInternetConnection(getActivity())) {
            // No next page, so the pull-up indicator is closed at once and nothing is requested.
            if (TextUtils.isEmpty(mUrlGetCartSelling)) {
                mPullRefreshGridView.onRefreshComplete();
            } else {
                // Requests the next-page URL exactly as the previous response gave it.
                WebServicesManager.get(false, mUrlGetCartSelling, null, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "load more " + response);
                        handleLoadMoreCartSellingSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "load more " + errorResponse);
                        handleLoadMoreCartSellingFailure(statusCode, headers, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.e(TAG, "load more " + responseString);
                        handleLoadMoreCartSellingFailure(statusCode, headers, throwable);
                    }

                }, SharedPrefUtil.loadString(getActivity(), "PREF_TOKEN", ""));
            }

        } else {
            UiUtil.showToast(getActivity(), getString(R.string.msg_err_no_internet));
            mPullRefreshGridView.onRefreshComplete();
        }
    }

    /**
     * Handle response LoadMore from web service, save data
     * 
     * @param statusCode
     * @param headers
     * @param response
     */
    private void handleLoadMoreCartSellingSuccess(int statusCode, Header[] headers, JSONObject response) {
        CartItem cart = new Gson().fromJson(response.toString(), CartItem.class);
        // Only a non-empty page is appended to mCartSelling's list, which the adapter shows; this
        // relies on page one having been loaded first.
        if (cart != null && cart.getResults() != null && cart.getResults().size() > 0) {
            mCartSelling.getResults().addAll(cart.getResults());
            mGvCartSelling.setScrollY(mGvCartSelling.getScrollY() - 1);
            mAdapterCartSelling.notifyDataSetChanged();
        }
        // Same next-page rule as the first load: an empty next leaves null and ends paging.
        mUrlGetCartSelling = null;
        if (!TextUtils.isEmpty(cart.getNext())) {
            mUrlGetCartSelling = cart.getNext();
        }
        mPullRefreshGridView.onRefreshComplete();
    }

    /**
     * Handle fail response of LoadMore from web service
     * 
     * @param statusCode
     * @param headers
     * @param throwable
     */
    private void handleLoadMoreCartSellingFailure(int statusCode, Header[] headers, Throwable throwable) {
        // The next URL is left unchanged, so another pull-up retries the same page.
        mPullRefreshGridView.onRefreshComplete();
    }

    /**
     * Show dialog congratulation after user buy ticket
     * 
     * @param ticketNumber
     */
    public void showDialogBuyTicketNow(int ticketNumber) {
        // When the congratulation dialog closes, a second dialog offers a Facebook share through
        // the host listener.
        DialogUtil.showDialogBuyTicketNow(getActivity(), ticketNumber, new IDialogBuyTicketNowListenter() {

            @Override
            public void onClose() {
                DialogUtil.showDialogShareFacebook(getActivity(), new IDialogShareFacebookListener() {

                    @Override
                    public void onShareIt() {
                        // share to facebook
                        if (mListener != null) {
                            mListener.postFacebook();
                        }

                    }

                    @Override
                    public void onNotNow() {
                    }
                });
            }

            @Override
            public void onBuyNow() {
                // Clears the pending position, so a later buyTicketForItem call does nothing but
                // hide the progress layout.
                mPositionProduct = -1;
            }
        });
    }

    /**
     * Event click item product
     */
    @Override
    public void onItemClick(View v, int position) {
        // The tag tells cell kinds apart: a product view holder opens the detail screen, and the
        // string tag "bet" starts a bet.
        if (v.getTag() instanceof CartItemAdapter.ViewHolderProduct) { // User selected a product
            // The position indexes mCartSelling's results, in the same order the adapter shows
            // them.
            ViewProductDetailActivity.startProductDetailScreen(activity,
                    mCartSelling.getResults().get(position).getId(), true);
        } else if (v.getTag().toString().equals("bet")) { // User selected bet
            // Saved before the credit check, so the index is still there for a retry from
            // onActivityResult after a PayPal payment.
            mPositionProduct = position;
            // A bet is only placed when the stored credit covers a one-dollar ticket; below 1.0
            // nothing happens here.
            if (SharedPrefUtil.loadFloat(getActivity(), "PREF_CREDIT", 0F) >= 1) {
                buyTicketForItem();
            }
        }
    }

    /**
     * Send request buy one ticket
     */
    private void buyTicketForItem() {
        // -1 is the no-pending-bet value set by onBuyNow.
        if (mPositionProduct == -1) {
            if (mLnProgress != null) {
                mLnProgress.setVisibility(View.GONE);
            }
        } else if (ConnectionUtil.hasInternetConnection(getActivity())) {
            // Without loaded results there is no product to index, so no request is sent.
            if (mCartSelling == null || mCartSelling.getResults() == null) {
                return;
            }
            mLnProgress.setVisibility(View.VISIBLE);
            // Example: a click at position 3 posts the id of the fourth result as the product
            // field to bets/.
            Result product = mCartSelling.getResults().get(mPositionProduct);
            RequestParams params = new RequestParams();
            params.put("product", product.getId());
            WebServicesManager.post(true, getActivity(), "bets/", params,
                    new JsonHttpResponseHandler() {
                        // onFinish follows success and failure alike, so the progress layout is
                        // always hidden when the call ends.
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            mLnProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e(TAG, "Bet result success " + response);
                            try {
                                // The server's new balance is stored as is, with no local
                                // subtraction; if the field is missing the save is skipped but the
                                // bet is still applied below.
                                float updated_credits = (float) response.getDouble("updated_credits");
                                subtractOneDalar(updated_credits);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Applies the ticket number and sold count even when the credit field
                            // could not be read.
                            addBetToProduct(response);
                            mLnProgress.setVisibility(View.GONE);
                            mListener.addOneBuyItem();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            Log.e(TAG, "bet result fail " + error);
                            // Both failure overloads show the same toast and leave
                            // mPositionProduct set.
                            UiUtil.showShortToast(getString(R.string.bet_fail));
                            mLnProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e(TAG, "Bet result fail " + errorResponse);
                            UiUtil.showShortToast(getString(R.string.bet_fail));
                            mLnProgress.setVisibility(View.GONE);
                        }
                    }, SharedPrefUtil.loadString(getActivity(), "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(getActivity(), getString(R.string.msg_err_no_internet));
        }
    }

    /**
     * Add bet to product
     * 
     * @param response
     */
    public void addBetToProduct(JSONObject response) {
        // A null response leaves the product unchanged.
        if (response == null) {
            return;
        }
        try {
            // Read only so that a missing field throws; a missing product, number or sold_tickets
            // goes to the catch before anything is changed.
            response.getInt("product");
            int number = response.getInt("number");
            int soldTickets = response.getInt("sold_tickets");
            // Uses the pending position rather than the product id in the response, so the list
            // must not have changed since the click.
            Result product = mCartSelling.getResults().get(mPositionProduct);
            if (product.getCurrentUserBets() == null) {
                product.setCurrentUserBets(new ArrayList<Integer>());
            }

            // Adds the bought ticket number, takes the server's sold count, and then redraws the
            // grid.
            product.getCurrentUserBets().add(number);
            product.setSoldTickets(soldTickets);
            mAdapterCartSelling.notifyDataSetChanged();
            String endDate = product.getEndDate();

            // Defaults to true, so the first-bet dialog shows until the user confirms it once;
            // onOK then saves false.
            if (SharedPrefUtil.loadBoolean(getActivity(), "PREF_IS_FIRST_BET", true)) {
                DialogUtil.showDialogFirstForBet(getActivity(), String.valueOf(number),
                        CommonUtil.printDifference(getActivity(), endDate, false), new IDialogConfirm() {

                            @Override
                            public void onOK() {
                                Intent data = new Intent();
                                data.putExtra("EXTRA_FIRST_BET_PRODUCT", true);
                                // setResult comes before finish so that the calling activity
                                // receives the first-bet extra.
                                getActivity().setResult(Activity.RESULT_OK, data);
                                SharedPrefUtil.saveBoolean(getActivity(), "PREF_IS_FIRST_BET", false);
                                getActivity().finish();
                                AnalyticsLog.logEvent(getActivity(), "Tour_2", "Tour_2");
                            }
                        });
            }
        } catch (Exception e) {
            // Any exception, JSON or a bad index alike, is only logged, and the product may then
            // be partly updated.
            Log.e("devuser", "devuser", e);
        }
    }

    /**
     * Save the updated credit and refresh the ticket UI
     * 
     * @param updated_credit
     */
    public void subtractOneDalar(float updated_credit) {
        // Saves the balance the server reported, then asks the host to refresh its ticket display.
        SharedPrefUtil.saveFloat(getActivity(), "PREF_CREDIT", updated_credit);
        mListener.updateUITicket();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9999 is the request code used by startPayPalIntent.
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK that has no confirmation extra is ignored.
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Log.i(TAG, confirm.toJSONObject().toString(4));
                        Log.i(TAG, confirm.getPayment().toJSONObject().toString(4));

                        // Both SDK JSON objects are mapped onto local models with the shared Gson
                        // instance.
                        PayPalResponse result = mGson.fromJson(confirm.toJSONObject().toString(4),
                                PayPalResponse.class);
                        PayPalDescription description = mGson.fromJson(confirm.getPayment().toJSONObject()
                                .toString(4), PayPalDescription.class);

                        // Only the state "approved" posts a top-up with the PayPal payment id; any
                        // other state shows a toast.
                        if ("approved".equals(result.getResponse().getState())) {
                            mListener.postTopup(0, result.getResponse().getId(), true, true);
                        } else {
                            UiUtil.showShortToast("Pay via PayPal unsuccessfull");
                        }
                        // Runs whatever the state, retrying the pending bet; when the position is
                        // -1 it only hides the progress layout.
                        buyTicketForItem();
                    } catch (JSONException e) {
                        // toString(4) can throw JSONException; if it does, the top-up and the
                        // retry are both skipped.
                        Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        } else if (requestCode == 10007) {
            // On success a first-top-up dialog greets the user by the stored first name, and the
            // grid is redrawn.
            if (resultCode == Activity.RESULT_OK) {
                DialogUtil.showDialogFirstTopup(getActivity(),
                        SharedPrefUtil.loadString(getActivity(), "PREF_FIRSTNAME", ""));
                updateUI();
            }
        }
    }

    public void updateUI() {
        // Does nothing before onCreateView has built the adapter.
        if (mAdapterCartSelling != null)
            mAdapterCartSelling.notifyDataSetChanged();
    }

    /**
     * Opens the PayPal SDK payment screen with the app configuration, and the result returns to
     * onActivityResult under code 9999.
     */
    public void startPayPalIntent(PayPalPayment payment) {
        Intent intent = new Intent(getActivity(), PaymentActivity.class);
        intent.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        startActivityForResult(intent, 9999);
    }
}
