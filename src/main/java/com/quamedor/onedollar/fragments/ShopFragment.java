/*
 * Shows a shop grid of products filtered by a row of category buttons, pages products from the
 * server, runs a timed bonus-discount banner and starts the purchase flows. onCreateView builds
 * the views, points mLoadProductUrl at the first page, requests it, creates the category buttons,
 * then sets up the intro text and bonus banner. Every loaded page is appended to mProducts, and
 * each response replaces mLoadProductUrl with the server's next-page URL. Scrolling to the bottom
 * requests that URL; pull-to-refresh resets it and replaces the list. A buy tap stores
 * mCurrentBuyingProduct, runs a server limit check, an address check and a payment choice, and
 * onActivityResult routes the returned screens by request code. An approved payment confirmation
 * then posts a top-up through mListener.
 */
package com.quamedor.onedollar.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamedor.onedollar.application.EnviromentConfig;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.CCPaymentActivity;
import com.quamedor.onedollar.activities.EditUserProfileActivity;
import com.quamedor.onedollar.activities.PGPaymentActivity;
import com.quamedor.onedollar.activities.ShopProductDetailActivity;
import com.quamedor.onedollar.adapters.ShopProductItemAdapter;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.manager.ManagerData;
import com.quamedor.onedollar.manager.User.UserManager;
import com.quamedor.onedollar.models.Category;
import com.quamedor.onedollar.models.PayPalResponse;
import com.quamedor.onedollar.models.ProductItem;
import com.quamedor.onedollar.models.ProductsResponse;
import com.quamedor.onedollar.models.Unique;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's listener for buy and item taps, as the click listener for closing the
 * intro text, and as the inner grid's scroll listener for paging and category bar visibility.
 */
public class ShopFragment extends BaseFragment implements ShopProductItemAdapter.ShopProductItemAdapterListener,
        View.OnClickListener, AbsListView.OnScrollListener {

    private static final String TAG = ShopFragment.class.getSimpleName();

    /**
     * Request code for the product detail screen; onActivityResult also accepts this value as a
     * result code from the payment screens, reading product_id and reward_tokens extras from it.
     */
    public static final int RC_OPEN_PRODUCT_DETAIL = 1231;
    /**
     * Result code from the payment screens that makes onActivityResult pass the returned product
     * id and reward tokens to mListener.
     */
    public static final int RS_OPEN_ORDER_HISTORY = 1232;
    public static final int RS_OPEN_CLUB_TAB = 1233;

    private Activity activity;
    /**
     * True from the start of a product request until its onFinish callback; onScroll requests no
     * further page while it is set.
     */
    private boolean isLoading;

    private TMKLoadingView mLoadingView;
    private PullToRefreshGridView pullRefreshGridView;
    private ShopProductItemAdapter mAdapter;
    private GridView gvCartItem;
    private LinearLayout llLoadMore;
    private HorizontalScrollView hsForCategories;
    private LinearLayout categoryLinear;
    private Button btnSelected;
    private LinearLayout lnNotification;
    private TextView tvCloseNotify;
    private TextView tvTextIntro;
    private List<Category> categories;
    private Category mSelectedCategory;

    /**
     * Keyed by category name, each value is {first visible position, top offset in px}, so
     * categories sharing a name share one saved position.
     */
    private HashMap<String, Integer[]> mCartItemsScrollPositionHash;

    /**
     * Set on each buy tap and read again after the limit check, after the address screen returns
     * and when the payment confirmation arrives.
     */
    private ProductItem mCurrentBuyingProduct;

    //bonus - start
    private LinearLayout lnBonusCountDown;
    private TextView tvBonusInfo;
    private TextView tvCountDownTimer;
    private CountDownTimer mBonusCountDownTimer;
    /**
     * True only while the bonus countdown timer is running.
     */
    private boolean isDiscounting;
    //bonus - end

    /*====== For Load More Purpose ======*/
    private List<ProductItem> mProducts;
    /**
     * Next page to load; null after the server reports no next page, which stops paging.
     */
    private String mLoadProductUrl;
    /**
     * Last visibility passed to listScrollingHandler; it starts at -1, which matches neither
     * VISIBLE nor GONE, so the first check always forwards a value.
     */
    private int visibleTopbarFlag = -1;
    /*====== For Load More Purpose ======*/

    private IListScrollingHandler listScrollingHandler;

    /**
     * Categories travel in the arguments bundle; the cast means the list passed in must be an
     * ArrayList.
     */
    public static ShopFragment newInstance(List<Category> categories) {
        ShopFragment fragment = new ShopFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("categories", (ArrayList<Category>) categories);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListScrollingHandler(IListScrollingHandler scrollingHandler) {
        this.listScrollingHandler = scrollingHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, categories stays null and no category buttons are built.
        if (getArguments() != null) {
            categories = getArguments().getParcelableArrayList("categories");
        }
        // Built once per fragment instance rather than with the view, so saved scroll positions
        // outlive a recreated view.
        mCartItemsScrollPositionHash = new HashMap<>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for preferences, dialogs and intents; several methods do nothing
        // while it is null.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_shop, container, false);
        // Views must exist first, since every later step writes to them.
        initViews(rootView);
        initLoadProductUrl();
        // The request only starts here; its response is handled in a later callback, by which time
        // loadCatogoryButtons has set mSelectedCategory for filtering.
        getShopProducts(false); //get initialize products
        loadCatogoryButtons();
        updateBlueTextIntro();
        checkShowBonus();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(final View rootView) {
        mLoadingView = (TMKLoadingView) rootView.findViewById(R.id.view_loading);
        llLoadMore = (LinearLayout) rootView.findViewById(R.id.ll_load_more);
        pullRefreshGridView = (PullToRefreshGridView) rootView.findViewById(R.id.gv_cart);
        // Only pulling from the top refreshes; loading further pages is done in onScroll.
        pullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        gvCartItem = pullRefreshGridView.getRefreshableView();
        pullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // Resetting to the first page URL, with isPull true, makes the success handler
                // clear mProducts before appending, so the refresh replaces the list.
                initLoadProductUrl();
                getShopProducts(true);
            }
        });

        mAdapter = new ShopProductItemAdapter(activity, this);
        pullRefreshGridView.setAdapter(mAdapter);
        pullRefreshGridView.setListView(gvCartItem);
        pullRefreshGridView.setScrollThreshold(100);
        // Scroll events on the inner grid drive paging and showing or hiding the category bar.
        gvCartItem.setOnScrollListener(this);

        hsForCategories = (HorizontalScrollView) rootView.findViewById(R.id.hs_view_category);
        categoryLinear = (LinearLayout) rootView.findViewById(R.id.category_linear);
        lnNotification = (LinearLayout) rootView.findViewById(R.id.ln_text_notify);
        tvTextIntro = (TextView) rootView.findViewById(R.id.tv_notify_shop);
        tvCloseNotify = (TextView) rootView.findViewById(R.id.tv_close);
        tvCloseNotify.setOnClickListener(this);

        lnBonusCountDown = (LinearLayout) rootView.findViewById(R.id.ln_bonus_countdown);
        tvBonusInfo = (TextView) rootView.findViewById(R.id.tv_bonus_info);
        tvCountDownTimer = (TextView) rootView.findViewById(R.id.tv_bonus_timer);
    }

    /**
     * Restores the bonus banner from saved preferences. The duration is saved in minutes and
     * converted to ms. Example: 30 minutes gives 1,800,000 ms; started 10 minutes ago gives
     * timeLeft 1,200,000 ms, so the timer ticks once a second for 20 minutes.
     */
    public void checkShowBonus() {
        if (activity != null && isAdded()) {
            long timeStarted = SharedPrefUtil.loadLong(activity, "PREF_BONUS_TIME_STARTED", 0L);
            long discountTime = SharedPrefUtil.loadInt(activity, "PREF_DISCOUNT_TIME", 0) * 60 * 1000;
            float discount = SharedPrefUtil.loadFloat(activity, "PREF_DISCOUNT_BONUS_PERCENT", 0f);
            // All three values must be non-zero for a bonus; any zero means no bonus and a reset.
            if (timeStarted != 0 && discountTime != 0 && discount != 0) {
                // Marks the bonus as started so resetNoneBonus later clears the saved bonus
                // values, including when it has already expired below.
                SharedPrefUtil.saveBoolean(activity, "PREF_START_BONUS", true);
                long fromStartedUntilNow = System.currentTimeMillis() - timeStarted;
                long timeLeft = discountTime - fromStartedUntilNow;
                if (timeLeft > 0) {
                    Log.e(TAG, "start count down timer");
                    lnBonusCountDown.setVisibility(View.VISIBLE);
                    // A repeated call cancels the earlier timer so two timers never update the
                    // same text.
                    if (mBonusCountDownTimer != null) {
                        mBonusCountDownTimer.cancel();
                    }
                    mBonusCountDownTimer = new CountDownTimer(timeLeft, 1000) {
                        @Override
                        public void onTick(long l) {
                            // The timer can keep ticking after the fragment is detached, so text
                            // is set only while it is added.
                            if (isAdded() && tvCountDownTimer != null) {
                                tvCountDownTimer.setText(CommonUtil.getCountDownTimeLeftBonus(l, "%shour %smin %ssec", true));
                            }
                        }

                        @Override
                        public void onFinish() {
                            resetNoneBonus();
                            Log.e(TAG, "finish countdown timer");
                        }
                    };
                    mBonusCountDownTimer.start();
                    isDiscounting = true;
                    // The percent is truncated to a whole number, so 12.5 shows as "12%".
                    tvBonusInfo.setText(getString(R.string.bonus_reward, String.valueOf((int) discount) + "%"));
                } else {
                    Log.e(TAG, "cancel count down timer - 0");
                    resetNoneBonus();
                }
            } else {
                Log.e(TAG, "cancel count down timer - 1");
                resetNoneBonus();
            }

            // Whatever the bonus state, the category bar is shown once here unless it is already
            // recorded as visible.
            if (visibleTopbarFlag != View.VISIBLE) {
                listScrollingHandler.onVisibleCategoryBar(View.VISIBLE);
                visibleTopbarFlag = View.VISIBLE;
            }
        }
    }

    /**
     * Hides the banner and stops the timer; the saved bonus values are wiped only if the bonus had
     * been marked as started.
     */
    private void resetNoneBonus() {
        isDiscounting = false;
        if (mBonusCountDownTimer != null) {
            mBonusCountDownTimer.cancel();
        }
        lnBonusCountDown.setVisibility(View.GONE);
        if (SharedPrefUtil.loadBoolean(activity, "PREF_START_BONUS", false)) {
            requestStopShowBonus();
        }
    }

    /**
     * Zeroing these values makes the next checkShowBonus take its no-bonus branch.
     */
    private void requestStopShowBonus() {
        if (activity != null && isAdded()) {
            SharedPrefUtil.saveLong(activity, "PREF_BONUS_TIME_STARTED", 0L);
            SharedPrefUtil.saveFloat(activity, "PREF_DISCOUNT_BONUS_PERCENT", 0f);
            SharedPrefUtil.saveInt(activity, "PREF_DISCOUNT_TIME", 0);
            SharedPrefUtil.saveBoolean(activity, "PREF_START_BONUS", false);
            SharedPrefUtil.saveBoolean(activity, "PREF_BET_SHOW_BONUS", false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close:
                lnNotification.setVisibility(View.GONE);
                // Records the dismissal so updateBlueTextIntro keeps the intro hidden from then
                // on.
                SharedPrefUtil.saveBoolean(activity, "PREF_SHOW_HELPTEXT_SHOP_INTRO", true);
                break;
            default:
                break;
        }
    }

    private void initLoadProductUrl() {
        // Only the first page of 15 items is built here; later pages use the next URL from each
        // response.
        mLoadProductUrl = EnviromentConfig.getBaseURL() + "shop/products/?page_size=15"; //first api
    }

    /**
     * Adds one button per category, using the category id as the button id so changeState can
     * match them. The first category becomes the selection; with an empty list btnSelected stays
     * null and nothing is styled.
     */
    private void loadCatogoryButtons() {
        if (categories != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            for (Category item : categories) {
                Button button = new Button(activity);
                button.setLayoutParams(params);

                button.setText(item.name);
                button.setId(item.id);
                button.setAlpha(0.6f);
                button.setTextColor(getResources().getColor(R.color.main_green));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setAllCaps(true);
                button.setTypeface(OneDollarApplication.getInstance().getFaceLatoRegular());
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        changeState((Button) view);
                    }
                });
                categoryLinear.addView(button);
                if (btnSelected == null) {
                    btnSelected = button;
                    mSelectedCategory = item;
                }
            }

            // Applies the selected style and loads the first category's products into the adapter.
            changeState(btnSelected);
        }
    }

    /**
     * Styles the tapped button as selected, centres it in the bar, saves the grid position under
     * the current category name, switches category, shows its products and restores any position
     * saved for it.
     */
    public void changeState(Button btn) {
        if (btn != null) {
            btnSelected = btn;
            for (int i = 0; i < categoryLinear.getChildCount(); i++) {
                View view = categoryLinear.getChildAt(i);
                if (view instanceof Button) {
                    Button button = (Button) view;
                    if (btn.getId() == button.getId()) {
                        button.setBackgroundResource(R.drawable.button_border);
                        button.setAlpha(1f);
                    } else {
                        button.setBackgroundColor(Color.TRANSPARENT);
                        button.setAlpha(0.6f);
                    }
                }
            }

            scrollToSelectedButton();

            //1) save scrolling location of the current category before switching
            int index = gvCartItem.getFirstVisiblePosition();
            View v = gvCartItem.getChildAt(0);
            // Measured from the padding so restoring puts the row back at the same place; an empty
            // grid has no child and saves 0.
            int top = (v == null) ? 0 : (v.getTop() - gvCartItem.getPaddingTop());
            Integer[] arr = new Integer[]{index, top};
            mCartItemsScrollPositionHash.put(mSelectedCategory.name, arr);

            //2) applying changing category
            for (Category item : categories) {
                // Buttons were given category ids, so the id match finds the tapped category.
                if (item.id == btn.getId()) {
                    mSelectedCategory = item;
                    break;
                }
            }
            mAdapter.setData(getProductsByCategory(mSelectedCategory));
            Integer[] arrPosition = mCartItemsScrollPositionHash.get(mSelectedCategory.name);
            // GridView gets setSelectionFromTop from AbsListView only from API 21, so older
            // devices start at the top.
            if (arrPosition != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gvCartItem.setSelectionFromTop(arrPosition[0], arrPosition[1]);
            }
        }
    }

    /**
     * Scrolls the category bar so the selected button sits near the screen centre; the first
     * category scrolls by -1000 px to reach the start.
     */
    public void scrollToSelectedButton() {
        if (btnSelected != null) {
            Rect myViewRect = new Rect();
            btnSelected.getGlobalVisibleRect(myViewRect);//return false if not visible on screen
            final int left = myViewRect.left;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            final int dWidth = displayMetrics.widthPixels;
            // Example: on a 1080 px wide screen, a 200 px button whose left edge is at 700 gives
            // 200 + 700 - 540 = 360 px to scroll right.
            final int offset = btnSelected.getWidth() + left - dWidth / 2;
            // Runs 100 ms later on the UI thread, reading btnSelected again at that time.
            hsForCategories.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hsForCategories.smoothScrollBy(
                            btnSelected.getId() == categories.get(0).id ? -1000 : offset,
                            0);
                }
            }, 100);
        }
    }

    /**
     * The intro text shows only when saved text exists and it has not been dismissed.
     */
    public void updateBlueTextIntro() {
        if (activity != null) {
            String textIntro = SharedPrefUtil.loadString(activity, "PREF_TEXT_HELPTEXT_SHOP_INTRO", "");
            boolean showed = SharedPrefUtil.loadBoolean(activity, "PREF_SHOW_HELPTEXT_SHOP_INTRO", false);
            if (!TextUtils.isEmpty(textIntro) && !showed) {
                lnNotification.setVisibility(View.VISIBLE);
                tvTextIntro.setText(textIntro);
            } else {
                lnNotification.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-filters already loaded products at once, then requests mLoadProductUrl. isPull chooses
     * the progress display: the pull spinner, or the loading view plus the load-more footer when
     * products are already shown.
     */
    private void getShopProducts(final boolean isPull) {
        if (mProducts != null) {
            mAdapter.setData(getProductsByCategory(mSelectedCategory));
            mAdapter.notifyDataSetChanged();
        }
        // With no connection or no next page there is nothing to request, so only the progress
        // display is cleared.
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            hideLoadingIfNeed(isPull);
        } else {
            Log.e(TAG, "mLoadProductUrl: " + mLoadProductUrl);
            if (mLoadProductUrl == null) {
                hideLoadingIfNeed(isPull);
            } else {
                isLoading = true;
                if (!isPull) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    if (mProducts != null && mProducts.size() > 0) {
                        llLoadMore.setVisibility(View.VISIBLE);
                    }
                }
                WebServicesManager.get(false, mLoadProductUrl, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        handleLoadCartItemSuccess(response, isPull);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }

                    // Runs after success or failure, so isLoading is always cleared and paging can
                    // retry.
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        isLoading = false;
                        hideLoadingIfNeed(isPull);
                    }
                }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
            }
        }
    }

    /**
     * Parses one page, appends it to mProducts (after clearing on a pull), re-filters for the
     * selected category and advances mLoadProductUrl to the next page.
     */
    private void handleLoadCartItemSuccess(JSONObject response, boolean isPull) {
        if (response != null) {
            try {
                Type typeResponse = new TypeToken<ProductsResponse>() {
                }.getType();
                ProductsResponse productsResponse = mGson.fromJson(response.toString(), typeResponse);
                if (productsResponse != null) {
                    List<ProductItem> results = productsResponse.getResults();
                    if (results != null) {
                        if (mProducts == null) {
                            mProducts = new ArrayList<ProductItem>();
                        }
                        if (isPull) {
                            mProducts.clear();
                        }
                        mProducts.addAll(productsResponse.getResults());
                        mAdapter.setData(getProductsByCategory(mSelectedCategory));
                        // A null next URL ends paging; after a parse failure the URL is unchanged,
                        // so the next scroll to the bottom requests the same page again.
                        mLoadProductUrl = productsResponse.getNext();
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        hideLoadingIfNeed(isPull);
    }

    /**
     * Matches the category id against each product's main_level; products without a category are
     * left out. Returns null when nothing is loaded yet or no category is selected.
     */
    private List<ProductItem> getProductsByCategory(Category category) {
        List<ProductItem> results = null;
        if (mProducts != null && category != null) {
            results = new ArrayList<>();
            for (ProductItem item : mProducts) {
                if (item.getCategory() != null && category.id == item.getCategory().main_level) {
                    results.add(item);
                    Log.e(TAG, "Category: " + category.id + "/" + category.name + "\n" + item.getCategory().main_level);
                }
            }
        }
        return results;
    }

    /**
     * Non-pull loads close the loading view and load-more footer; pulls end the refresh spinner
     * after 500 ms.
     */
    private void hideLoadingIfNeed(boolean isPull) {
        if (!isPull) {
            mLoadingView.dismiss();
            if (llLoadMore.getVisibility() == View.VISIBLE) {
                llLoadMore.setVisibility(View.GONE);
            }
        } else {
            pullRefreshGridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullRefreshGridView.onRefreshComplete();
                }
            }, 500);
        }
    }

    @Override
    public void onBuyingClick(ProductItem productItem) {
        // Stored first because the async limit check and later results read this field, not the
        // parameter.
        this.mCurrentBuyingProduct = productItem;
        checkUserHaveReachOrNotLimit(productItem);
        AnalyticsLog.logEvent(activity, "SHOP_HS_BUY_button", "SHOP_HS_BUY_button");
    }

    @Override
    public void onItemClick(ProductItem productItem) {
        ShopProductDetailActivity.startActivity(activity, productItem.getId(), RC_OPEN_PRODUCT_DETAIL);
    }


    /**
     * A product whose shipping value is anything other than "0", null included, needs a delivery
     * address. Without one, the profile screen opens with request code 1214, and onActivityResult
     * retries the purchase when it returns OK.
     */
    private void buyProductItem(ProductItem productItem) {
        String shippingTime = productItem.getShipping();
        if (!"0".equals(shippingTime) && UserManager.getInstance(activity).deliveryAddressIsEmpty()) {
            Intent intent = new Intent(activity, EditUserProfileActivity.class);
            intent.putExtra("EXTRA_FORCE_UDPATE_ADDRESS_FROM_BUYING_SCREEN", true);
            startActivityForResult(intent, 1214);
        } else {
            // The payment choice dialog appears only when this flag is set. Otherwise the payment
            // screen opens, with Google in-app purchase and PayPal.
            boolean needToShowCCPayment = SharedPrefUtil.loadBoolean(activity, "PREF_NEED_TO_SHOW_CC_PAYMENT", false);
            if (needToShowCCPayment) {
                showPaymentOptionDialog(productItem);
            } else {
                startPaymentWithPG(productItem);
            }
        }
    }

    private void showPaymentOptionDialog(final ProductItem productItem) {
        // getPayPrice runs while the dialog is built, so the selected unique is already recorded
        // before either button is tapped.
        DialogUtil.showDialogPaymentCC(activity, productItem, getPayPrice(productItem), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLog.logEvent(activity, "Pay_popup_3dsecure_button", "Pay_popup_3dsecure_button");
                startPaymentWithCC(productItem);
                DialogUtil.dismissDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLog.logEvent(activity, "Pay_popup_Paypal_button", "Pay_popup_Paypal_button");
                startPayPalIntent(productItem);
                DialogUtil.dismissDialog();
            }
        });
    }

    /**
     * Opens the PayPal payment screen with request code 9999 for the product price in the saved
     * currency.
     */
    private void startPayPalIntent(ProductItem product) {
        if (activity != null) {
            // When the product has uniques, the first one's total price is charged and that unique
            // is recorded as selected; else no unique is.
            float dollar = product.getTotalBuyingPrice();
            ManagerData.getInstance().setSelectedUnique(null);
            if (product.getUniques() != null && product.getUniques().size() > 0) {
                dollar = product.getUniques().get(0).getTotalPrice();
                ManagerData.getInstance().setSelectedUnique(product.getUniques().get(0));
            }

            // Building the BigDecimal from the float's string keeps the printed value: 1.99f
            // becomes exactly 1.99, not its binary expansion.
            PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(String.valueOf(dollar)),
                    SharedPrefUtil.loadString(activity, "PREF_CURRENCY_CODE", ""),
                    getString(R.string.dollars_type_at),
                    PayPalPayment.PAYMENT_INTENT_SALE);

            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.config);
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
            startActivityForResult(intent, 9999);
        }
    }

    /**
     * Results return with request code 10001 and share handling with 10002 in onActivityResult.
     */
    private void startPaymentWithCC(ProductItem product) {
        Intent intent = new Intent(activity, CCPaymentActivity.class);
        intent.putExtra("PRODUCT_ITEM", product);
        startActivityForResult(intent, 10001);
    }

    /**
     * Results return with request code 10002 and share handling with 10001 in onActivityResult.
     */
    private void startPaymentWithPG(ProductItem productItem) {
        Intent intent = new Intent(activity, PGPaymentActivity.class);
        intent.putExtra("PRODUCT_ITEM", productItem);
        startActivityForResult(intent, 10002);
    }

    /**
     * Like startPayPalIntent, this also records the first unique as selected (none without
     * uniques), so calling it has a side effect.
     */
    private float getPayPrice(ProductItem productItem) {
        float dollar = productItem.getTotalBuyingPrice();
        ManagerData.getInstance().setSelectedUnique(null);
        if (productItem.getUniques() != null && productItem.getUniques().size() > 0) {
            dollar = productItem.getUniques().get(0).getTotalPrice();
            ManagerData.getInstance().setSelectedUnique(productItem.getUniques().get(0));
        }
        return dollar;
    }

    /**
     * Routes returned screens by request code: 9999 is PayPal, 1214 is the address edit, and 10001
     * and 10002 are the card and PG payment screens. Those two read the same PayPal confirmation
     * extra and can also return product id and reward tokens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                handlePPPostTopup(confirm);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                UiUtil.showToast(activity, "Pay via PayPal error");
            }
        } else if (requestCode == 1214) {
            if (resultCode == Activity.RESULT_OK) {
                if (mCurrentBuyingProduct != null) {
                    // Re-runs the whole purchase check now that an address may have been saved.
                    buyProductItem(mCurrentBuyingProduct);
                }
            }
        } else if (requestCode == 10001 || requestCode == 10002) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                handlePPPostTopup(confirm);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                UiUtil.showToast(activity, "Pay via PayPal error");
            } else if (resultCode == RS_OPEN_ORDER_HISTORY) {
                int rewardToken = data.getIntExtra("reward_tokens", 0);
                int productId = data.getIntExtra("product_id", 0);
                mListener.getProductsParentsOrSister(productId, rewardToken);
            } else if (resultCode == RC_OPEN_PRODUCT_DETAIL) {
                int rewardToken = data.getIntExtra("reward_tokens", 0);
                int productId = data.getIntExtra("product_id", 0);
                mListener.getProductsParentsOrSister(productId, rewardToken);
            }
        }
    }

    /**
     * Logs and parses the confirmation JSON. Only the state "approved" records the purchase info
     * and posts a top-up with the product id and payment id; any other state or a JSON error shows
     * a failure toast, and a null confirmation does nothing.
     */
    private void handlePPPostTopup(PaymentConfirmation confirm) {
        if (confirm != null) {
            try {
                Log.i(TAG, confirm.toJSONObject().toString(4));
                Log.i(TAG, confirm.getPayment().toJSONObject().toString(4));
                PayPalResponse payPalResponse = mGson.fromJson(confirm.toJSONObject().toString(4), PayPalResponse.class);
                if ("approved".equals(payPalResponse.getResponse().getState())) {
                    CommonUtil.setBuyingNewProductInfo(activity,
                            mCurrentBuyingProduct.getCreator(),
                            payPalResponse.getResponse().getId(),
                            mCurrentBuyingProduct.getTitle());
                    mListener.postTopup(mCurrentBuyingProduct.getId(), payPalResponse.getResponse().getId(), true, false);
                } else {
                    UiUtil.showToast(activity, "Pay via PayPal unsuccessfully");
                }
            } catch (JSONException e) {
                Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                UiUtil.showToast(activity, "Pay via PayPal unsuccessfully");
            }
        }
    }

    /**
     * Without a connection the purchase goes on at once. Otherwise the server decides: status 0
     * shows the payment-limit warning, any other status goes on with mCurrentBuyingProduct. A
     * failed request or a response without status stops the purchase, and only the loading view is
     * hidden.
     */
    private void checkUserHaveReachOrNotLimit(final ProductItem productItem) {
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            buyProductItem(productItem);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            WebServicesManager.get(true, "shop/check-before-topup/", null, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    mLoadingView.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    if (response != null) {
                        try {
                            int status = response.getInt("status");
                            if (status == 0) {
                                showWarningPopupLimitOfPayment();
                            } else {
                                buyProductItem(mCurrentBuyingProduct);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    private void showWarningPopupLimitOfPayment() {
        // Warning text saved in preferences takes precedence over the string resource, which is
        // only the default.
        String message = SharedPrefUtil.loadString(activity, "PREF_WARNING_FRAUD", getString(R.string.limit_of_payment));
        DialogUtil.showDialogWarningLimitOfPayment(activity, message);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * At the very top, the category bar is shown. When the last items are on screen, the next page
     * may load. Anywhere between, the bar is hidden. Each show or hide is sent only when it
     * differs from visibleTopbarFlag.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == 0) {
            View v = gvCartItem.getChildAt(0);
            int offset = (v == null) ? 0 : v.getTop();
            // Only an exact top of 0 counts, so a partly scrolled first row keeps the bar in its
            // current state.
            if (offset == 0 && visibleTopbarFlag != View.VISIBLE) {
                listScrollingHandler.onVisibleCategoryBar(View.VISIBLE);
                visibleTopbarFlag = View.VISIBLE;
            }
        } else if (totalItemCount - visibleItemCount == firstVisibleItem) {
            View v = gvCartItem.getChildAt(visibleItemCount - 1);
            // Zero or less means the last child's bottom is within the grid's height; with no
            // child the offset counts as 0.
            int offset = (v == null) ? 0 : v.getBottom() - gvCartItem.getHeight();
            // The next page loads only when the last visible child's bottom has reached the
            // grid's bottom, no request is in flight and the last response gave a next URL.
            if (offset <= 0 && !isLoading && !TextUtils.isEmpty(mLoadProductUrl)) {
                getShopProducts(false);
            }
        } else if (totalItemCount - visibleItemCount > firstVisibleItem) {
            if (visibleTopbarFlag != View.GONE) {
                listScrollingHandler.onVisibleCategoryBar(View.GONE);
                visibleTopbarFlag = View.GONE;
            }
        }
    }
}
