/*
 * Lists the bets placed on one product, page by page, in a pull-to-refresh list. onCreate reads
 * INTENT_PRODUCT_ID and wires two triggers, pulling down and reaching the last row, which together
 * with onResume all call loadUserBets. loadUserBets keeps at most one request in flight through
 * mIsLoading and follows the server's paging: an empty mNextPageUrl means the first page, a URL
 * means the next one, and null means no pages remain. Each answer is appended to the adapter, so a
 * pull fetches the next page rather than reloading from the top, and both handlers clear the flag
 * and end whichever indicator the call started.
 */
package com.quamedor.onedollar.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.WhoBetAdapter;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.WhoBet;
import com.quamedor.onedollar.models.WhoBetsResponse;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class ListUserBetActivity extends BaseAppCompatActivity implements IDollarOnItemClick {
    private static final String TAG = ListUserBetActivity.class.getSimpleName();
    private ListView mLvWhoBet;
    private Gson mGson;
    private WhoBetAdapter mWhoBetAdapter;
    /**
     * Full-screen spinner used by non-pull loads; pulls use the list header's refresh state
     * instead.
     */
    private TMKLoadingView mLoadingView;
    /**
     * Paging cursor: empty before the first page, then set from each answer's next field; once it
     * is null, loads make no request and only clear their indicator.
     */
    private String mNextPageUrl = "";
    /** True while a page is on its way: its answer moves mNextPageUrl on, so no other load asks for it again. */
    private boolean mIsLoading;
    /**
     * -1 when the intent lacks the extra; the value is formatted into the first page's path as it
     * is.
     */
    private int mProductId;
    private PullToRefreshListView mPullRefreshListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_user_bet);
        if (getIntent() != null) {
            mProductId = getIntent().getIntExtra("INTENT_PRODUCT_ID", -1);
        }
        mGson = new Gson();
        mLoadingView = (TMKLoadingView) findViewById(R.id.view_loading);
        mWhoBetAdapter = new WhoBetAdapter(this, this, new ArrayList<WhoBet>());
        // Set the Pull-To-Refresh ListView layout
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listview_whobet);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(ListUserBetActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // The header label shows the local date and time of this pull, abbreviated, before
                // the load starts.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Passing true means only the header's refresh state is ended afterwards, never
                // the full-screen spinner.
                loadUserBets(mProductId, true);
            }
        });
        // Set On Last Item Visible Listener for loading more items
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            // Scrolling to the last row loads the next page behind the full-screen spinner;
            // mIsLoading drops repeated calls while a page is still on its way.
            @Override
            public void onLastItemVisible() {
                // load more
                loadUserBets(mProductId, false);
            }
        });

        // Get list view from Pull To Refresh listview
        mLvWhoBet = mPullRefreshListView.getRefreshableView();
        mLvWhoBet.setAdapter(mWhoBetAdapter);
    }

    /**
     * Three outcomes: no network shows a toast and ends the indicator, a request in flight drops
     * the call, and otherwise the next page is fetched. For example, the first call for product 42
     * requests products/42/bets/?version=2 with the base URL attached; if that answer's next is a
     * full URL, the following call passes it with needAttachBaseUrl false.
     */
    private void loadUserBets(int productId, final boolean isPull) {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
            hideLoadingIfNeed(isPull);
        } else if (mIsLoading) {
            // The page on its way clears its own indicator; a pull only ends its header.
            if (isPull) {
                hideLoadingIfNeed(isPull);
            }
        } else {
            if (!isPull) {
                // The spinner is shown even when mNextPageUrl is null, and hidden again right
                // below in that case.
                mLoadingView.setVisibility(View.VISIBLE);
            }
            Log.e(TAG, "mNextPageUrl: " + mNextPageUrl);
            // Null means the last answer had no next page, so no request is made.
            if (mNextPageUrl == null) {
                hideLoadingIfNeed(isPull);
            } else {
                // First page uses a relative path; later pages use the absolute "next" URL
                final boolean needAttachBaseUrl = mNextPageUrl.length() == 0;
                // Set before the request is sent so a scroll or pull arriving before the answer is
                // dropped; only the success and error handlers clear it.
                mIsLoading = true;

                // The saved PREF_TOKEN string, empty if none, goes as the last argument; all three
                // onFailure overloads route to the same error handler so every failure form clears
                // mIsLoading.
                WebServicesManager.get(needAttachBaseUrl, needAttachBaseUrl ?
                                String.format("products/%s/bets/?version=2", productId) : mNextPageUrl,
                        null, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                handleGetUserBetsSuccess(response, isPull);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                handleGetUserBetsError(statusCode, isPull);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                handleGetUserBetsError(statusCode, isPull);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                handleGetUserBetsError(statusCode, isPull);
                            }
                        }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {
    }

    public void handleGetUserBetsSuccess(JSONObject response, boolean isPull) {
        // Cleared first so the flag drops even when the body is null or fails to parse.
        mIsLoading = false;
        if (response != null) {
            try {
                Type typeResponse = new TypeToken<WhoBetsResponse>() {
                }.getType();
                WhoBetsResponse whoBetsResponse = mGson.fromJson(response.toString(), typeResponse);
                if (whoBetsResponse != null) {
                    List<WhoBet> whoBets = whoBetsResponse.results;
                    if (whoBets != null) {
                        // Appended, never replaced, so a pull or a resume adds the next page below
                        // what is already shown.
                        mWhoBetAdapter.appendData(whoBets);
                    }
                    // Stored even when null, which ends paging; on a parse error or a null body
                    // the cursor stays put and the same page is asked for again next time.
                    mNextPageUrl = whoBetsResponse.next;
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        hideLoadingIfNeed(isPull);
    }

    /**
     * Leaves mNextPageUrl unchanged, so the next trigger retries the same page.
     */
    public void handleGetUserBetsError(int statusCode, boolean isPull) {
        mIsLoading = false;
        hideLoadingIfNeed(isPull);
        Log.e(TAG, "handleGetUserBetsError: " + String.valueOf(statusCode));
    }

    /**
     * Non-pull calls hide the spinner at once; pull calls end the header's refresh after 500 ms
     * through a Handler bound to the calling thread's looper.
     */
    private void hideLoadingIfNeed(boolean isPull) {
        if (!isPull) {
            mLoadingView.setVisibility(View.GONE);
        } else {
            // Call onRefreshComplete when the list has been refreshed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPullRefreshListView.onRefreshComplete();
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the first page is
        // requested here and each later resume appends the following page.
        loadUserBets(mProductId, false);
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getTitleToolbar() {
        return getString(R.string.who_bet);
    }
}
