/*
 * Runs a product search screen: the user picks a category, a sort order and a new or used status,
 * and the fragment queries the "products/" endpoint and shows the matches in a pull-to-refresh
 * grid with paging. Showing the fragment loads categories once, and hiding it resets every
 * criterion. onSearch builds a heading and calls initLoadCartItem, whose success handler also
 * resets the criteria when results exist; pulling up follows the server's next-page URL. Grid
 * clicks either open a product's detail or post a bet to "bets/". The shared mCartItem holds the
 * listed results and mPositionProduct ties a bet click to the later response update.
 */
package com.quamedor.onedollar.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.ViewProductDetailActivity;
import com.quamedor.onedollar.adapters.CartItemAdapter;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.Category;
import com.quamedor.onedollar.models.PayPalDescription;
import com.quamedor.onedollar.models.PayPalResponse;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives grid clicks through IDollarOnItemClick (onItemClick) and clicks on the two status radio
 * buttons through OnClickListener; onSearch and showCriteriaSearch are also called from outside.
 */
public class SearchFragment extends  BaseFragment implements IDollarOnItemClick, OnClickListener {

    private static final String TAG = "SearchFragment";

    private static final String TYPE_CATEGORY = "category";
    private static final String TYPE_SORT_BY = "sort_by";

    /**
     * Wraps mGvCartItem: pulling down re-runs the current query and pulling up loads the next
     * page.
     */
    private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGvCartItem;

    private View mRootView;
    private CartItemAdapter mCartItemAdapter;
    /**
     * Last search response; load-more appends to its results list, so adapter positions and
     * onItemClick positions index into it.
     */
    private CartItem mCartItem;
    /**
     * Position of the last "bet" click, read by addBetToProduct and again after a payment returns.
     */
    private int mPositionProduct;

    //      CRITERIA
    private ScrollView mLayoutCriteria;
    private LinearLayout mLnCategory;
    private LinearLayout mLnSortBy;

    //area status
    private RadioButton mRbStatusNew;
    private RadioButton mRbStatusUsed;

    //area search
    private TextView mTvSearch;
    private String mTextSearch;

    //area recent search
    private ImageView mIvClearRecentSearch;
    private LinearLayout mLnRecentSearch;
    private LinearLayout mLnContaintRecentSearch;

    private List<Category> mListCategory;
    private List<String> mListSortBy;
    /**
     * Radio buttons of the category rows, tagged with the Integer category id; the sort rows'
     * buttons are tagged with their label string.
     */
    private List<RadioButton> mListRbCheckCategory;
    private List<RadioButton> mListRbCheckSortby;

    /**
     * Server order_by value from getTypeSort, e.g. "-price"; mNameTypeSortBy holds the label shown
     * in the result heading.
     */
    private String mTypeSortBy;
    private String mNameTypeSortBy;
    /**
     * Status filter sent as is_new: -1 sends nothing, 1 means new, 0 means used.
     */
    private int mStateNew=-1;

    private String mCategoryName;
    /**
     * -1 means no category filter, and only then is the category parameter left out of the query.
     */
    private int mCategoryId = -1;

    /**
     * Next-page URL from the last response, null when the server returned no next page.
     */
    private String mUrlSearchProduct;

    private TMKLoadingView mLoadingView;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept, so setup and listener wiring run once and later calls return
        // the same hierarchy.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_search, container,false);
            mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gv_cart);
            mPullRefreshGridView.setMode(Mode.BOTH);
            mGvCartItem = mPullRefreshGridView.getRefreshableView();
            mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                    // false marks the pull-down path, whose completion ends the pull indicator
                    // instead of the loading view.
                    initLoadCartItem(false);
                }
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                    loadMoreCartItem();
                }
            });

            // Passing this as the callback routes both card clicks and bet clicks to onItemClick.
            mCartItemAdapter = new CartItemAdapter(getActivity(), this);
            mPullRefreshGridView.setAdapter(mCartItemAdapter);

            mListRbCheckCategory = new ArrayList<>();
            mListRbCheckSortby = new ArrayList<>();

            mLayoutCriteria = (ScrollView) mRootView.findViewById(R.id.layout_criteria);
            mLnCategory = (LinearLayout) mRootView.findViewById(R.id.ln_category);


            //area status
            mRbStatusNew = (RadioButton) mRootView.findViewById(R.id.radiocheck_new);
            mRbStatusNew.setOnClickListener(this);
            mRbStatusUsed = (RadioButton) mRootView.findViewById(R.id.radiocheck_use);
            mRbStatusUsed.setOnClickListener(this);

            //area search
            mTvSearch = (TextView) mRootView.findViewById(R.id.tv_textsearch);

            //area recent search
            mIvClearRecentSearch = (ImageView) mRootView.findViewById(R.id.iv_clear_recent_search);
            mIvClearRecentSearch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearRecentSearch();
                }
            });
            mLnRecentSearch = (LinearLayout) mRootView.findViewById(R.id.layout_recent_search);
            mLnContaintRecentSearch = (LinearLayout) mRootView.findViewById(R.id.ln_containt_recent_search);


            //area sortby
            mListSortBy = new ArrayList<>();
            // The list order sets the row order; getTypeSort maps each label back to a server key
            // by string comparison, so the labels must be distinct.
            mListSortBy.add(getString(R.string.most_popular));
            mListSortBy.add(getString(R.string.highest_chance_to_win));
            mListSortBy.add(getString(R.string.biggest_values));
            mListSortBy.add(getString(R.string.latest_products));
            mListSortBy.add(getString(R.string.almost_finished));
            mLnSortBy = (LinearLayout) mRootView.findViewById(R.id.ln_sortby);
            initViewSortBy();

            mLoadingView = (TMKLoadingView) mRootView.findViewById(R.id.view_loading);
            // Hidden at start; it is shown only while a request runs.
            mLoadingView.dismiss();

        }
        return mRootView;
    }

    /**
     * Removes every recent-search row and hides the section; nothing is stored, so the list lives
     * only as long as these views.
     */
    public void clearRecentSearch() {
        mLnContaintRecentSearch.removeAllViews();
        mLnRecentSearch.setVisibility(View.GONE);
    }

    /**
     * Each call appends a new row, even when the same text is already listed. Tapping the row
     * hands its text back through mListener.setTextSearch.
     */
    public void addRecentSearch(final String text) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_recent_search, null);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.setTextSearch(text);
            }
        });

        TextView tvRecentSearch = (TextView) view.findViewById(R.id.textview_recent_search);
        tvRecentSearch.setText(text);
        mLnContaintRecentSearch.addView(view);
        mLnRecentSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one row per sort label. The row, its radio button and its title all run the same
     * handler, so a tap anywhere selects that sort. The container and button list are cleared
     * first so repeated calls don't duplicate rows.
     */
    public void initViewSortBy() {
        mLnSortBy.removeAllViews();
        mListRbCheckSortby.clear();
        for (int i = 0; i < mListSortBy.size(); i++) {
            final String typeSort = mListSortBy.get(i);
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_category, null);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckTypeSort(typeSort);
                    mTypeSortBy = getTypeSort(typeSort);
                    mNameTypeSortBy = typeSort;
                }
            });
            view.setTag(typeSort);

            RadioButton rbCheck = (RadioButton) view.findViewById(R.id.radiobutton_check);
            rbCheck.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckTypeSort(typeSort);
                    mTypeSortBy = getTypeSort(typeSort);
                    mNameTypeSortBy = typeSort;
                }
            });
            // setCheckTypeSort matches buttons by this label tag.
            rbCheck.setTag(typeSort);

            TextView tvTitle = (TextView) view.findViewById(R.id.textview_title);
            tvTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckTypeSort(typeSort);

                    mTypeSortBy = getTypeSort(typeSort);
                    mNameTypeSortBy = typeSort;
                }
            });
            tvTitle.setTag(typeSort);
            tvTitle.setText(typeSort);

            mListRbCheckSortby.add(rbCheck);
            mLnSortBy.addView(view);
        }
    }

    /**
     * Compares against the localized strings, so the same resources must supply both the row
     * labels and these checks. Example: the biggest_values label gives "-price". A label that
     * matches none gives "", which initLoadCartItem treats as no order_by.
     */
    public String getTypeSort(String typeSort) {
        String result = "";
        if (getString(R.string.most_popular).equals(typeSort)) {
            result = "-sold_tickets";
        } else if (getString(R.string.highest_chance_to_win).equals(typeSort)) {
            result = "price";
        } else if (getString(R.string.biggest_values).equals(typeSort)) {
            result = "-price";
        } else if (getString(R.string.latest_products).equals(typeSort)) {
            result = "-creation_date";
        } else if (getString(R.string.almost_finished).equals(typeSort)) {
            result = "finish";
        }
        return result;
    }

    /**
     * Checks the button whose tag equals the label and unchecks the others; a value matching no
     * label, such as "-1", unchecks them all.
     */
    public void setCheckTypeSort(String typeSort) {

        for (RadioButton radioButton: mListRbCheckSortby) {
            if (typeSort.equals(radioButton.getTag())) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
        }
    }

    /**
     * Needs mListCategory to be non-null, so it runs only after the category response is parsed;
     * it rebuilds the rows from scratch like initViewSortBy.
     */
    public void initViewCategory() {
        mLnCategory.removeAllViews();
        mListRbCheckCategory.clear();
        for (int i = 0; i < mListCategory.size(); i++) {
            final Category category = mListCategory.get(i);
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_category, null);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckCategory(category.id);
                    mCategoryId = category.id;
                    mCategoryName = category.name;
                }
            });
            // The id is autoboxed to an Integer tag, which setCheckCategory casts back.
            view.setTag(category.id);

            RadioButton rbCheck = (RadioButton) view.findViewById(R.id.radiobutton_check);
            rbCheck.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckCategory(category.id);
                    mCategoryId = category.id;
                    mCategoryName = category.name;
                }
            });
            rbCheck.setTag(category.id);

            TextView tvTitle = (TextView) view.findViewById(R.id.textview_title);
            tvTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckCategory(category.id);

                    mCategoryId = category.id;
                    mCategoryName = category.name;
                }
            });
            tvTitle.setTag(category.id);
            tvTitle.setText(category.name);
            mListRbCheckCategory.add(rbCheck);
            mLnCategory.addView(view);
        }
    }

    /**
     * Passing -1 unchecks every button unless a category really has id -1.
     */
    public void setCheckCategory(int id) {
        for (RadioButton radioButton: mListRbCheckCategory) {
            int rbId = (int) radioButton.getTag();
            if (id == rbId) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
        }
    }

    /**
     * On show, categories are fetched only while none are loaded, so a failed or empty load is
     * retried on the next show. On hide, every criterion and the search text are reset, the same
     * reset a successful search performs, so the next visit starts clean.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (mListCategory == null || mListCategory.size() <= 0) {
                initLoadCategory();
            }
        } else {
            mListener.hideKeyboard();
            mListener.hideSearch();
            setCheckCategory(-1);
            setCheckTypeSort("-1");
            mCategoryId = -1;
            mTypeSortBy = "";
            mStateNew = -1;
            mRbStatusNew.setChecked(false);
            mRbStatusUsed.setChecked(false);
            mListener.setTextSearch("");
        }
    }

    /**
     * GETs "categories/" and expects a JSON array. onFinish dismisses the loading view after
     * either outcome. When offline, only a toast appears and mListCategory stays as it was.
     */
    private void initLoadCategory() {
        if (ConnectionUtil.hasInternetConnection(getActivity())) {
            mLoadingView.show();
            WebServicesManager.get(true, "categories/", null, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                    mLoadingView.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "load data " + response);
                    handleInitLoadCategoryItemSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "load data " + errorResponse);
                    handleInitLoadCategoryItemFailure(statusCode, headers, throwable);
                }
            });
        } else {
            UiUtil.showToast(getActivity(), getString(R.string.msg_err_no_internet));
        }
    }

    /**
     * Gson needs the TypeToken to keep the List<Category> element type when parsing the array; the
     * rows are then rebuilt.
     */
    public void handleInitLoadCategoryItemSuccess(int statusCode, Header[] headers, JSONArray response) {
        Type listType = new TypeToken<List<Category>>() {
        }.getType();
        mListCategory = mGson.fromJson(response.toString(), listType);
        initViewCategory();
    }

    public void handleInitLoadCategoryItemFailure(int statusCode, Header[] headers, Throwable throwable) {
        UiUtil.showToast(getActivity(), "Can not get category list");
    }

    /**
     * The heading prefers the typed text and falls back to the category name, then appends the
     * sort label. Example: empty text, category "Phones" and the biggest_values label give "Phones
     * - " plus that label; text "shoe" with no sort gives "shoe". The result is quoted and placed
     * into the result_for format.
     */
    @Override
    public void onSearch(String text) {
        mTextSearch = text;
        String heading = "";
        if (!TextUtils.isEmpty(text)) {
            heading = text;
        } else if (!TextUtils.isEmpty(mCategoryName)) {
            heading = mCategoryName;
        }

        if (!TextUtils.isEmpty(heading)) {
            heading += !TextUtils.isEmpty(mNameTypeSortBy) ? " - " + mNameTypeSortBy : "";
        } else {
            heading += !TextUtils.isEmpty(mNameTypeSortBy) ? mNameTypeSortBy : "";
        }

        mTvSearch.setText(String.format(getString(R.string.result_for), "\"" + heading + "\""));

        if (!TextUtils.isEmpty(text)) {
            addRecentSearch(text);
        }
        // The query uses mTextSearch, mTypeSortBy, mCategoryId and mStateNew, which stay set until
        // a search finds results, so a pull-down refresh before that repeats the same query.
        initLoadCartItem(true);

        // The labels are cleared only after the request URL has been built, so the next heading
        // won't reuse them. The ids used by the query are kept until a search returns results.
        mCategoryName = "";
        mNameTypeSortBy = "";
    }

    /**
     * isUseLoadingView true shows the full-screen loading view. False means the call came from a
     * pull-down, and completion must instead end the pull indicator through hideUILoading.
     * Example: text "shoe", sort "price", category 3 and status used give
     * "products/?search_query=shoe&order_by=price&category=3&is_new=0".
     */
    private void initLoadCartItem(final boolean isUseLoadingView) {
        if (ConnectionUtil.hasInternetConnection(getActivity())) {
            if (isUseLoadingView) {
                mLoadingView.show();
            }
            // Uri.encode escapes the text so spaces or '&' don't break the query, e.g. "red shoe"
            // becomes "red%20shoe".
            String searchUrl = String.format("products/?search_query=%s", Uri.encode(mTextSearch));
            if (!TextUtils.isEmpty(mTypeSortBy)) {
                searchUrl += "&order_by=" + mTypeSortBy;
            }
            if (mCategoryId != -1) {
                searchUrl += "&category=" + mCategoryId;
            }
            if (mStateNew != -1) {
                searchUrl += "&is_new=" + mStateNew;
            }

            // There is no onFinish here, so each success and failure path calls hideUILoading
            // itself. Both failure overloads are handled, for JSON and for plain-text error
            // bodies. The stored token is passed as the last argument.
            WebServicesManager.get(true,searchUrl, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "load data " + response);
                    handleInitLoadCartItemSuccess(statusCode, headers, response, isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "load data " + errorResponse);
                    handleInitLoadCartItemFailure(statusCode, headers, throwable, isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    handleInitLoadCartItemFailure(statusCode, headers, throwable, isUseLoadingView);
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
     * Switches between the criteria panel and the results: true hides the criteria and shows the
     * grid and heading, false does the reverse.
     */
    public void showListViewData(boolean isShow) {
        if (isShow) {
            mLayoutCriteria.setVisibility(View.GONE);
            mGvCartItem.setVisibility(View.VISIBLE);
            mTvSearch.setVisibility(View.VISIBLE);
            mPullRefreshGridView.setVisibility(View.VISIBLE);
        } else {
            mLayoutCriteria.setVisibility(View.VISIBLE);
            mGvCartItem.setVisibility(View.GONE);
            mTvSearch.setVisibility(View.GONE);
            mPullRefreshGridView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the adapter data with this first page rather than appending to it, and stores the
     * next-page URL. With zero results a toast appears and the criteria panel returns with the
     * choices kept, so the user can adjust them. Otherwise the keyboard and search bar are hidden
     * and every criterion is reset.
     */
    private void handleInitLoadCartItemSuccess(int statusCode, Header[] headers, JSONObject response, boolean isUseLoadingView) {
        CartItem cartItem= new Gson().fromJson(response.toString(), CartItem.class);
        mCartItem = cartItem;
        mCartItemAdapter.setData(mCartItem);

        mUrlSearchProduct = null;
        if (!TextUtils.isEmpty(cartItem.getNext())) {
            mUrlSearchProduct = cartItem.getNext();
        }
        hideUILoading(isUseLoadingView);
        showListViewData(true);
        if (cartItem.getResults().size() == 0) {
            UiUtil.showToast(getActivity(), "Can't find result");
            showListViewData(false);
        } else {
            mListener.hideKeyboard();
            mListener.hideSearch();
            setCheckCategory(-1);
            setCheckTypeSort("-1");
            mCategoryId = -1;
            mTypeSortBy = "";
            mStateNew = -1;
            mRbStatusNew.setChecked(false);
            mRbStatusUsed.setChecked(false);
            mListener.setTextSearch("");
        }
    }

    /**
     * Any failure ends the matching indicator and returns to the criteria panel, leaving the
     * criteria as chosen.
     */
    private void handleInitLoadCartItemFailure(int statusCode, Header[] headers, Throwable throwable, boolean isUseLoadingView) {
        hideUILoading(isUseLoadingView);
        showListViewData(false);
    }

    /**
     * An empty next URL means the last page was reached, so the pull just ends. Otherwise the full
     * URL returned by the server is requested, and onFinish ends the pull after any outcome.
     */
    private void loadMoreCartItem() {
        if (ConnectionUtil.hasInternetConnection(getActivity())) {
            if (TextUtils.isEmpty(mUrlSearchProduct)) {
                mPullRefreshGridView.onRefreshComplete();
            } else {
                WebServicesManager.get(false, mUrlSearchProduct, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        mPullRefreshGridView.onRefreshComplete();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "load more " + response);
                        handleLoadMoreCartItemSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "load more " + errorResponse);
                        handleLoadMoreCartItemFailure(statusCode, headers, throwable);
                    }
                }, SharedPrefUtil.loadString(getActivity(), "PREF_TOKEN", ""));
            }
        } else {
            UiUtil.showToast(getActivity(), getString(R.string.msg_err_no_internet));
            mPullRefreshGridView.onRefreshComplete();
        }
    }

    /**
     * Appends to mCartItem's list, the object handed to the adapter by setData, so
     * notifyDataSetChanged shows the new rows. This needs an earlier successful first load to
     * supply mCartItem. Updating the next URL lets successive pulls walk the pages until the
     * server sends none.
     */
    private void handleLoadMoreCartItemSuccess(int statusCode, Header[] headers, JSONObject response) {
        CartItem cartItem = new Gson().fromJson(response.toString(), CartItem.class);
        if (cartItem != null && cartItem.getResults() != null && cartItem.getResults().size() > 0) {
            mCartItem.getResults().addAll(cartItem.getResults());
            mGvCartItem.setScrollY(mGvCartItem.getScrollY()-1);
            mCartItemAdapter.notifyDataSetChanged();
        }
        mUrlSearchProduct = null;
        if (!TextUtils.isEmpty(cartItem.getNext())) {
            mUrlSearchProduct = cartItem.getNext();
        }
        mPullRefreshGridView.onRefreshComplete();
        showListViewData(true);
    }

    private void handleLoadMoreCartItemFailure(int statusCode, Header[] headers, Throwable throwable) {
        mPullRefreshGridView.onRefreshComplete();
        showListViewData(true);
    }

    /**
     * The tag decides the action: a ViewHolderProduct opens the detail screen for the result id at
     * that position. A tag reading "bet" stores the position and places a bet only while the
     * stored credit is above zero, so a credit of 0 does nothing.
     */
    @Override
    public void onItemClick(View v, int position) {

        if (v.getTag() instanceof CartItemAdapter.ViewHolderProduct) {
            ViewProductDetailActivity.startProductDetailScreen(activity,
                    mCartItem.getResults().get(position).getId(),
                    true);
        } else {
            if (v.getTag().toString().equals("bet")) {
                mPositionProduct = position;
                float credit = SharedPrefUtil.loadFloat(getActivity(), "PREF_CREDIT", 0);
                // Only buy when the user still has credit
                if (!(credit <= 0)) {
                    buyTicketForItem(position);
                }
            }
        }

    }

    /**
     * Builds a sale payment in the stored currency code and launches it with request code 9999,
     * which onActivityResult checks. The amount goes through String.valueOf, so 1.1f becomes
     * BigDecimal "1.1" instead of the long binary expansion new BigDecimal(1.1f) would give.
     */
    private void startPayPalIntent(float dollar) {
        PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(String.valueOf(dollar)),
                SharedPrefUtil.loadString(getActivity(), "PREF_CURRENCY_CODE", ""),
                getString(R.string.dollars_type_at),
                PayPalPayment.PAYMENT_INTENT_SALE);

        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION,
                AppConstant.config);
        intent.putExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT,
                thingToBuy);
        startActivityForResult(intent, 9999);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                // Reached only on RESULT_OK for request 9999. The confirmation and payment are
                // read back as JSON into PayPalResponse and PayPalDescription.
                PaymentConfirmation confirm =
                        data.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Log.i(TAG, confirm.toJSONObject().toString(4));
                        Log.i(TAG, confirm.getPayment().toJSONObject().toString(4));
                        PayPalResponse payPalResponse =
                                mGson.fromJson(confirm.toJSONObject().toString(4),
                                        PayPalResponse.class);
                        PayPalDescription description =
                                mGson.fromJson(confirm.getPayment().toJSONObject().toString(4),
                                        PayPalDescription.class);
                        // An "approved" state passes the payment id to mListener.postTopup; any
                        // other state shows a toast.
                        if ("approved".equals(payPalResponse.getResponse().getState())) {
                            mListener.postTopup(0,
                                    payPalResponse.getResponse().getId(),
                                    true, true);
                        } else {
                            UiUtil.showShortToast("Pay via PayPal unsuccessfull");
                        }

                        // Runs after the approval check for the position stored at the bet click.
                        buyTicketForItem(mPositionProduct);
                    } catch (JSONException e) {
                        Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == com.paypal.android.sdk.payments.PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i(
                        TAG,
                        "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        } else if (requestCode == 10007
                && resultCode == Activity.RESULT_OK) {
            DialogUtil.showDialogFirstTopup(getActivity(),
                    SharedPrefUtil.loadString(getActivity(), "PREF_FIRSTNAME", ""));
            updateUI();
        }
    }

    /**
     * The adapter is null until onCreateView has run, hence the check.
     */
    public void updateUI() {
        if (mCartItemAdapter != null) {
            mCartItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Position -1 only dismisses the loading view. Otherwise the position must index into
     * mCartItem's results. The method POSTs the product id to "bets/"; on success it stores the
     * returned credit, records the bet on the item and notifies mListener. onFinish also dismisses
     * the loading view, so it closes after every outcome.
     */
    private void buyTicketForItem(final int position) {
        if (position == -1) {
            if (mLoadingView != null) {
                mLoadingView.dismiss();
            }
            return;
        }
        if (ConnectionUtil.hasInternetConnection(getActivity())) {
            if (mCartItem != null && mCartItem.getResults() != null) {
                mLoadingView.show();
                Result result = mCartItem.getResults().get(position);
                RequestParams requestParams = new RequestParams();
                requestParams.put("product", result.getId());
                WebServicesManager.post(true, getActivity(),"bets/", requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        hideUILoading(true);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "Bet result success " + response);

                        try {
                            // If "updated_credits" is missing, the JSONException is caught, the
                            // stored credit stays unchanged, and the bet is still added to the
                            // item below.
                            float updatedCredit = (float) response.getDouble("updated_credits");
                            subtractOneDalar(updatedCredit);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        addBetToProduct(response);
                        hideUILoading(true);
                        mListener.addOneBuyItem();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.e(TAG, "bet result fail " + throwable);
                        UiUtil.showShortToast(getString(R.string.bet_fail));
                        hideUILoading(true);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "Bet result fail " + errorResponse);
                        UiUtil.showShortToast(getString(R.string.bet_fail));
                        hideUILoading(true);
                    }
                }, SharedPrefUtil.loadString(getActivity(), "PREF_TOKEN", ""));
            }
        } else {
            UiUtil.showToast(getActivity(), getString(R.string.msg_err_no_internet));
        }
    }

    private void hideUILoading(boolean isUseLoadingView) {
        if (isUseLoadingView) {
            mLoadingView.dismiss();
        } else {
            mPullRefreshGridView.onRefreshComplete();
        }
    }

    /**
     * A missing or non-numeric "product", "number" or "sold_tickets" throws before the item is
     * touched, and the catch leaves the item unchanged. The item comes from mPositionProduct,
     * which matches the bet's position when the bet started from onItemClick. Example: bets [4]
     * with number 7 and sold_tickets 12 become [4, 7] and 12.
     */
    public void addBetToProduct(JSONObject response) {
        if (response == null) {
            return;
        }
        try {
            response.getInt("product");
            int number = response.getInt("number");
            int soldTicket = response.getInt("sold_tickets");

            Result result = mCartItem.getResults().get(mPositionProduct);
            if (result.getCurrentUserBets() == null) {
                result.setCurrentUserBets(new ArrayList<Integer>());
            }
            result.getCurrentUserBets().add(number);
            result.setSoldTickets(soldTicket);
            mCartItemAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Log.e("devtag", "devtag", ex);
        }
    }
    /**
     * Stores the credit value the server returned instead of computing it locally, then asks
     * mListener to refresh the ticket display.
     */
    public void subtractOneDalar(float updatedCredit) {
        SharedPrefUtil.saveFloat(getActivity(), "PREF_CREDIT", updatedCredit);
        mListener.updateUITicket();
    }

    /**
     * The two buttons are kept mutually exclusive by hand: new sets mStateNew to 1 and used sets
     * it to 0.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.radiocheck_new) {
            mRbStatusNew.setChecked(true);
            mRbStatusUsed.setChecked(false);
            mStateNew = 1;
        } else if (v.getId() == R.id.radiocheck_use) {
            mRbStatusNew.setChecked(false);
            mRbStatusUsed.setChecked(true);
            mStateNew = 0;
        }
    }

    /**
     * Returns to the criteria panel; the results and paging state stay as they are.
     */
    @Override
    public void showCriteriaSearch() {
        showListViewData(false);
    }
}
