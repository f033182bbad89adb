/*
 * Shows a user's sold products in a pull-to-refresh grid, loading page one from the sold-products
 * endpoint and appending later pages by following each response's next value. Pull-down reloads
 * page one and pull-up fetches the stored next URL, and each network path clears whichever loading
 * indicator it started. Tapping a tile either opens product detail or, when stored credit reaches
 * one, posts a bet for that product, then records the returned ticket number and sold count on the
 * cached result and refreshes the adapter. The tapped index lives in mPositionProduct and is read
 * again when the bet response arrives and after a PayPal result, so it links the click, the
 * request and the update. PayPal results come back under request code 9999, trigger a top-up
 * through the host listener and then retry the bet.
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
 * Acts as the click listener handed to CartItemAdapter, so taps on grid tiles and their bet
 * buttons arrive in onItemClick with the tile position.
 */
public class CartSoldFragment extends BaseFragment implements IDollarOnItemClick {
    private final static String TAG = "CartSoldFragment";

    private CartItemAdapter mAdapterCartSold;
    /**
     * Holds every page loaded so far: a pull-down replaces it and a pull-up appends to its result
     * list, so grid positions index into it.
     */
    private CartItem mCartSold;
    private View mRootView;
    private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGvCartSold;
    private LinearLayout mLnProgress;
    private TextView mTvNoItem;
    /**
     * URL of the next page; null or empty means there are no more pages and a pull-up completes at
     * once.
     */
    private String mUrlGetCartSold;

    /**
     * setData must be called before onCreateView, because the first load builds its URL from these
     * two fields.
     */
    private int mUserID;
    private boolean mIsCurrentUser;

    /**
     * Index of the tile whose bet button was last tapped; -1 means the bet was cancelled and
     * buyTicketForItem returns without posting.
     */
    private int mPositionProduct;

    public void setData(int userID, boolean isCurrentUser) {
        mUserID = userID;
        mIsCurrentUser = isCurrentUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The root view is kept across view recreation, so the grid, adapter and loaded data
        // survive and the first load runs only on the first inflation.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_cart_sold, container, false);
            mPullRefreshGridView =
                    (PullToRefreshGridView) mRootView.findViewById(R.id.gv_cart);
            // BOTH enables pull-down (reload page one) and pull-up (load the next page) on the
            // same grid.
            mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
            mGvCartSold = mPullRefreshGridView.getRefreshableView();
            mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                    initLoadCartSold(false);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                    loadMoreCartSold();
                }
            });

            mGvCartSold = mPullRefreshGridView.getRefreshableView();
            registerForContextMenu(mGvCartSold);

            mLnProgress = (LinearLayout) mRootView.findViewById(R.id.layout_prgress_bar);
            mTvNoItem = (TextView) mRootView.findViewById(R.id.tv_noItem);
            mTvNoItem.setVisibility(View.GONE);

            mAdapterCartSold = new CartItemAdapter(getActivity(), this);
            mGvCartSold.setAdapter(mAdapterCartSold);

            // true shows the full-screen progress bar instead of relying on the pull indicator,
            // since no pull started this load.
            initLoadCartSold(true);
        }
        return mRootView;
    }

    /**
     * isUseLoadingView selects which indicator to clear when the request ends: true for the
     * progress bar, false for a pull-down already in progress.
     */
    private void initLoadCartSold(final boolean isUseLoadingView) {
        if (ConnectionUtil.hasInternetConnection(getActivity())) {
            if (isUseLoadingView) {
                mLnProgress.setVisibility(View.VISIBLE);
            }

            String url = "users/me/products/sold/";
            if (!mIsCurrentUser) {
                // For another user the id is formatted into the path, e.g. mUserID 42 gives
                // "users/42/products/sold/".
                url = String.format("users/%s/products/sold/", mUserID);
            }
            // Both failure overloads end in the same handler; the string-body variant passes a
            // null error object, which that handler ignores.
            WebServicesManager.getWithToken(true, url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    handleInitLoadCartSoldSuccess(statusCode, headers, response, isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    handleInitLoadCartSoldFail(statusCode, headers, errorResponse, isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    handleInitLoadCartSoldFail(statusCode, headers, null, isUseLoadingView);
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

    private void handleInitLoadCartSoldSuccess(int statusCode, Header[] headers, JSONObject response,
        boolean isUseLoadingView) {
        // The parsed page replaces mCartSold entirely, so pages appended by earlier pull-ups are
        // dropped on a reload.
        CartItem cartSold = new Gson().fromJson(response.toString(), CartItem.class);
        mCartSold = cartSold;
        mAdapterCartSold.setData(mCartSold);

        // Load more
        mUrlGetCartSold = null;
        // The URL is reset first so a page without a next value leaves paging finished rather than
        // keeping an older link.
        if (!TextUtils.isEmpty(cartSold.getNext())) {
            mUrlGetCartSold = cartSold.getNext();
        }

        hideOrShowCartSold(isUseLoadingView);
    }

    /**
     * Used for both success and failure, so after a failed reload the grid stays visible with
     * whatever data it held before.
     */
    public void hideOrShowCartSold(boolean isLoadingView) {
        if (isLoadingView) {
            mLnProgress.setVisibility(View.GONE);
        } else {
            mPullRefreshGridView.onRefreshComplete();
        }
        mGvCartSold.setVisibility(View.VISIBLE);
        mPullRefreshGridView.setVisibility(View.VISIBLE);
    }

    private void handleInitLoadCartSoldFail(int statusCode, Header[] headers, JSONObject errorResponse,
                                            boolean isUseLoadingView) {
        hideOrShowCartSold(isUseLoadingView);
    }

    private void loadMoreCartSold() {
        if (ConnectionUtil.hasInternetConnection(getActivity())) {
            // No stored next page means the list is complete; the pull-up indicator is closed
            // immediately without a request.
            if (TextUtils.isEmpty(mUrlGetCartSold)) {
                mPullRefreshGridView.onRefreshComplete();
            } else {
                // The stored next value is passed as the request URL as is, unlike the first load,
                // which builds a relative path.
                WebServicesManager.get(false, mUrlGetCartSold, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "load more " + response);
                        handleLoadMoreCartSoldSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                        JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "load more " + errorResponse);
                        handleLoadMoreCartSoldFailure(statusCode, headers, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.e(TAG, "load more " + responseString);
                        handleLoadMoreCartSoldFailure(statusCode, headers, throwable);
                    }
                }, SharedPrefUtil.loadString(getActivity(), "PREF_TOKEN", ""));
            }
        } else {
            UiUtil.showToast(getActivity(), getString(R.string.msg_err_no_internet));
            mPullRefreshGridView.onRefreshComplete();
        }
    }

    private void handleLoadMoreCartSoldSuccess(int statusCode, Header[] headers, JSONObject response) {
        CartItem cartSold = new Gson().fromJson(response.toString(), CartItem.class);
        // Only pages with results are appended to the existing result list; an empty page changes
        // nothing but still updates the next link below.
        if (cartSold != null && cartSold.getResults() != null && cartSold.getResults().size() > 0) {
            mCartSold.getResults().addAll(cartSold.getResults());
            mGvCartSold.setScrollY(mGvCartSold.getScrollY() - 1);
            mAdapterCartSold.notifyDataSetChanged();
        }

        // Load more
        mUrlGetCartSold = null;
        // Resetting before reading next ends paging when the last page arrives, e.g. a page with
        // next empty leaves mUrlGetCartSold null.
        if (!TextUtils.isEmpty(cartSold.getNext())) {
            mUrlGetCartSold = cartSold.getNext();
        }

        mPullRefreshGridView.onRefreshComplete();
    }


    private void handleLoadMoreCartSoldFailure(int statusCode, Header[] headers, Throwable throwable) {
        mPullRefreshGridView.onRefreshComplete();
    }

    @Override
    public void onItemClick(View v, int position) {
        // The view's tag tells the two tap targets apart: a product view holder opens the detail
        // screen, the tag string "bet" starts a bet.
        if (v.getTag() instanceof CartItemAdapter.ViewHolderProduct) {
            ViewProductDetailActivity
                .startProductDetailScreen(activity, mCartSold.getResults().get(position).getId(), true);
        } else if (v.getTag().toString().equals("bet")) {
            // The position is saved before the credit check, so even a tap with too little credit
            // updates which product a later PayPal retry would bet on.
            mPositionProduct = position;
            float credit = SharedPrefUtil.loadFloat(getActivity(), "PREF_CREDIT", 0f);
            // Credit must cover a one-dollar ticket for a tap to buy anything. A stored 1.0 places
            // a bet; below that, the tap only records the position.
            if (credit >= 1f) {
                buyTicketForItem();
            }
        }
    }

    public void showDialogBuyTicketNow(int numberTicket) {
        DialogUtil.showDialogBuyTicketNow(getActivity(), numberTicket, new IDialogBuyTicketNowListenter() {
            @Override
            public void onBuyNow() {
                // Choosing buy now clears the pending position, so the bet retried after a PayPal
                // result returns without posting.
                mPositionProduct = -1;
            }

            @Override
            public void onClose() {
                // Closing the buy dialog leads to a share prompt; sharing is delegated to the host
                // listener only when one is attached.
                DialogUtil.showDialogShareFacebook(getActivity(), new IDialogShareFacebookListener() {
                    @Override
                    public void onShareIt() {
                        if (mListener != null) {
                            mListener.postFacebook();
                        }
                    }

                    @Override
                    public void onNotNow() {
                    }
                });
            }
        });
    }

    private void buyTicketForItem() {
        // A cleared position stops here and only hides the progress bar, which a preceding flow
        // may have left visible.
        if (mPositionProduct == -1) {
            if (mLnProgress != null) {
                mLnProgress.setVisibility(View.GONE);
            }
            return;
        } else if (ConnectionUtil.hasInternetConnection(getActivity())) {
            // Guards against a tap or PayPal retry arriving before any page has loaded.
            if (mCartSold == null || mCartSold.getResults() == null) {
                return;
            }

            mLnProgress.setVisibility(View.VISIBLE);
            // Reads the product at the saved tap position; an index beyond the loaded results
            // throws here.
            Result result = mCartSold.getResults().get(mPositionProduct);
            RequestParams requestParams = new RequestParams();
            requestParams.put("product", result.getId());
            WebServicesManager
                .post(true, getActivity(), "bets/", requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        mLnProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "Bet result success " + response);
                        // subtract one dollar
                        try {
                            // The stored credit becomes the value the response reports, not a
                            // local minus-one; if that field is missing the exception is logged,
                            // credit stays unchanged and the ticket is still recorded below.
                            float creditUpdate = (float) response.getDouble("updated_credits");
                            subtractOneDalar(creditUpdate);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        addBetToProduct(response);
                        mLnProgress.setVisibility(View.GONE);
                        // mListener is called here without a null check, unlike the share
                        // callback.
                        mListener.addOneBuyItem();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.e(TAG, "bet result fail " + throwable);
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
     * Applies a successful bet response to the cached product at mPositionProduct and redraws the
     * grid; the first bet ever also shows a one-time dialog.
     */
    public void addBetToProduct(JSONObject response) {
        if (response == null) {
            return;
        }

        try {
            // The value is discarded, but the call throws when "product" is missing, skipping
            // every update below.
            response.getInt("product");
            int ticketNumber = response.getInt("number");
            int soldTicket = response.getInt("sold_tickets");
            Result result =
                mCartSold.getResults().get(mPositionProduct);
            if (result.getCurrentUserBets() == null) {
                result.setCurrentUserBets(new ArrayList<Integer>());
            }
            // The ticket number is appended to the user's bets, e.g. bets [5] with number 9 become
            // [5, 9], while sold_tickets replaces the count rather than adding to it.
            result.getCurrentUserBets().add(ticketNumber);
            result.setSoldTickets(soldTicket);
            mAdapterCartSold.notifyDataSetChanged();

            String endDateString = result.getEndDate();
            // The flag defaults to true, and only confirming the dialog saves false, so the dialog
            // returns on the next bet if it is dismissed another way.
            boolean isFirstBet = SharedPrefUtil.loadBoolean(getActivity(), "PREF_IS_FIRST_BET", true);
            if (isFirstBet) {
                DialogUtil.showDialogFirstForBet(getActivity(),
                    String.valueOf(ticketNumber), CommonUtil.printDifference(getActivity(), endDateString, false),
                    new IDialogConfirm() {
                        @Override
                        public void onOK() {
                            Intent intent = new Intent();
                            intent.putExtra("EXTRA_FIRST_BET_PRODUCT", true);
                            // Confirming finishes the host activity with RESULT_OK and the
                            // first-bet extra, handing control back to its caller.
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            SharedPrefUtil.saveBoolean(getActivity(), "PREF_IS_FIRST_BET", false);
                            getActivity().finish();
                            AnalyticsLog.logEvent(getActivity(), "Tour_2", "Tour_2");
                        }
                    });
            }
        } catch (Exception ex) {
            // Any failure, from a missing JSON field to a bad index, is logged and swallowed,
            // leaving updates made before it in place.
            Log.e("cartdev", "cartdev", ex);
        }
    }

    /**
     * Saves creditUpdate as the new stored credit without subtracting anything, then asks the host
     * to refresh its ticket display.
     */
    public void subtractOneDalar(float creditUpdate) {
        SharedPrefUtil.saveFloat(getActivity(), "PREF_CREDIT", creditUpdate);
        mListener.updateUITicket();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9999 is the request code used by startPayPalIntent, so only PayPal results enter this
        // branch.
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm =
                    data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Log.i(TAG, confirm.toJSONObject().toString(4));
                        Log.i(TAG, confirm.getPayment().toJSONObject().toString(4));
                        PayPalResponse payPalResponse =
                            mGson.fromJson(confirm.toJSONObject()
                                    .toString(4),
                                PayPalResponse.class);

                        PayPalDescription payPalDescription =
                            mGson.fromJson(confirm.getPayment().toJSONObject().toString(4), PayPalDescription.class);
                        // Only an approved state starts a top-up, passing the PayPal response id
                        // to the host listener.
                        if ("approved".equals(payPalResponse.getResponse().getState())) {
                            mListener.postTopup(0, payPalResponse.getResponse().getId(), true, true);
                        } else {
                            UiUtil.showShortToast("Pay via PayPal unsuccessfull");
                        }
                        // The bet is retried whether or not the payment was approved, using the
                        // position saved by the last bet tap.
                        buyTicketForItem();
                    } catch (JSONException e) {
                        Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == 2) {
                Log.i(TAG,
                    "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        } else if (requestCode == 10007 && resultCode == Activity.RESULT_OK) {
            String firstName = SharedPrefUtil.loadString(getActivity(), "PREF_FIRSTNAME", "");
            // After this result the top-up dialog greets the stored first name and the grid is
            // redrawn.
            DialogUtil.showDialogFirstTopup(getActivity(), firstName);
            updateUI();
        }
    }

    /**
     * Safe to call before the view exists, because the adapter is checked for null.
     */
    public void updateUI() {
        if (mAdapterCartSold != null) {
            mAdapterCartSold.notifyDataSetChanged();
        }
    }

    public void startPayPalIntent(PayPalPayment payPalPayment) {
        Intent intent = new Intent(getActivity(), PaymentActivity.class);
        // The PayPal configuration comes from AppConstant; the result returns to onActivityResult
        // under 9999.
        intent.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment);
        startActivityForResult(intent, 9999);
    }
}
