/*
 * Shows bettable products in a pull-to-refresh grid, filtered by a horizontal category bar that
 * holds the fixed sponsored and club buttons and one button per server category. It pages through
 * the product endpoint and caches each category's data and scroll position, so switching back to a
 * category restores it without a new request. Tapping a cell either opens the product detail
 * screen or places a bet through POST "bets/", and the returned ticket number and sold count are
 * then written into the local list. It also runs a discount countdown, bonus prompts and a looping
 * "latest bets" ticker, all driven by saved preferences. mCurrentCatLoaded keys both caches and
 * lets async callbacks detect that the category changed, and isLoading keeps page loads from
 * overlapping. onCreate builds the caches, onCreateView inflates the view once and starts the
 * first load, and onViewCreated adds the category buttons and starts the ticker.
 */
package com.quamedor.onedollar.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.quamedor.onedollar.application.EnviromentConfig;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.activities.ShopProductDetailActivity;
import com.quamedor.onedollar.activities.ViewProductDetailActivity;
import com.quamedor.onedollar.adapters.CartItemAdapter;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.interfaces.IBonusRewardBottomSheet;
import com.quamedor.onedollar.interfaces.IDialogConfirm;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.manager.ManagerData;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.Category;
import com.quamedor.onedollar.models.PayPalDescription;
import com.quamedor.onedollar.models.PayPalResponse;
import com.quamedor.onedollar.models.ProductItem;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.models.WhoBet;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.BonusRewardBottomSheetDialog;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment to show bet list of one dollar app. In this fragment, the user can see the cat list, buy and bet the items.
 */
public class BetFragment extends BaseFragment implements IDollarOnItemClick,
        View.OnClickListener, AbsListView.OnScrollListener, IBonusRewardBottomSheet{

    /**
     * Request code handed to ShopProductDetailActivity.startActivity when a product in the bonus
     * bottom sheet is tapped.
     */
    public static final int RC_OPEN_PRODUCT_DETAIL = 1231;

    private static final String TAG = "BetFragment";
    /**
     * Query fragments that changeState appends to the product URL. The same strings serve as cache
     * keys and values of mCurrentCatLoaded, so handleInitLoadCartItemSuccess compares against
     * CAT_TYPE_CLUB to decide whether to sort.
     */
    private static final String CAT_TYPE_SPONSORED = "is_sponsored=1";
    private static final String CAT_TYPE_CLUB = "is_sponsored=0";

    /**
     * Inflated once and kept for the life of the fragment instance, so later onCreateView calls
     * skip all setup and return the same tree with its listeners and loaded data.
     */
    private View mRootView;

    /**
     * The filter of the network request.
     */
    public String mUrlGetProduct;
    /**
     * First-page URL of the selected category, for example base +
     * "products/?category=7&page_size=15". mUrlGetProduct is what initLoadCartItem actually
     * requests, and refresh and retry copy this value back into it.
     */
    public String mDefaultUrl;

    public PullToRefreshGridView mPullRefreshGridView;
    public GridView mGvCartItem;
    public Button sponsoredBtn;
    public Button clubBtn;

    /**
     * View id of the selected category button, or -1 when none has been chosen in this view. Fixed
     * buttons use resource ids and server categories use Category.id. The value survives
     * recreation through onSaveInstanceState, so initCategoryBtns can reselect it.
     */
    public int mSelectedBtnId;
    private CartItemAdapter mCartItemAdapter;
    private List<Category> mCategories;
    /**
     * The product pages now shown. The same object is stored in mCartItemsHash, so pages appended
     * by load-more also grow the cached copy. buyTicketForItem and addBetToProduct index into its
     * results with mPositionProduct.
     */
    private CartItem mCartItem;

    // last visibility sent to the category bar
    private int visibleTopbarFlag = -1;
    private TextView tvTextIntro;
    private ImageView imvShowBonus;
    private LinearLayout lnNotification;
    private TMKLoadingView mLoadingView;
    private FloatingActionButton fabAddProduct;

    // fields for loading the position of GridViewItem
    private HashMap<String, CartItem> mCartItemsHash;
    /**
     * Per category key, {first visible adapter position, top offset in pixels} captured just
     * before switching away, for example {6, 12}.
     */
    private HashMap<String, Integer[]> mCartItemsScrollPositionHash;
    /**
     * Cache key of the shown category: a CAT_TYPE constant or "category=<id>". It is null until
     * the first initLoadCartItem sets it to "", so the load started from onCreateView is cached
     * under "".
     */
    private String mCurrentCatLoaded;
    private LinearLayout mLNCategories;
    /**
     * True while a claim countdown runs. It is passed to the product detail screen when a cell is
     * opened.
     */
    private boolean isDiscounting;

    private RelativeLayout rlLatestBets;
    private TextView tvLatestBetName;
    private TextView tvLatestBetName_0;
    private LinearLayout lnEmptyView;
    private LinearLayout llLoadMore;

    /**
     * Adapter position of the product being bet on. onItemClick sets it before buyTicketForItem,
     * and it is read again when the bet response arrives and after a payment result. A value of -1
     * makes buyTicketForItem only dismiss the loading view.
     */
    private int mPositionProduct;
    private RelativeLayout rlDiscountCountDown;
    private LinearLayout lnDiscountTimesUp;
    private TextView tvDiscountInfo;
    private TextView tvCountDownTimer;
    private CountDownTimer mDiscountCountDownTimer;
    public HorizontalScrollView hsForCategories;

    private Button selectedBtn;
    /**
     * Set when initLoadCartItem or loadMoreCartItem starts a request and cleared in its onFinish.
     * While it is true, onScroll starts no page load and pull-to-refresh only closes its
     * indicator.
     */
    private boolean isLoading;
    /**
     * Static, yet replaced in every onCreate. It posts the delayed steps of the latest-bets
     * ticker.
     */
    private static Handler handler;
    /**
     * Number of the current latest-bets cycle. A cycle stops once this has moved past the number
     * it started with.
     */
    private int latestBetsCycle;
    /**
     * Text that last slid into the ticker. It is copied onto the outgoing view when the slide-out
     * starts.
     */
    private String strLatestBetPrevious;
    /**
     * Receives category-bar visibility changes from onScroll, which calls it without a null check,
     * so it must be set before the grid scrolls.
     */
    private IListScrollingHandler listScrollingHandler;
    /**
     * The bottom sheet shown last. onViewall and onOpenShop hide it.
     */
    private BonusRewardBottomSheetDialog myBottomSheetDialog;
    private boolean isshowPersent = false;


    /**
     * Container of the bonus button and its percent label. checkShowBonus shows it in place of the
     * add-product button.
     */
    private FrameLayout mFLPersentBonus;
    private TextView mTVPersentBonus;

    public void setListScrollingHandler(IListScrollingHandler listScrollingHandler) {
        this.listScrollingHandler = listScrollingHandler;
    }

    /**
     * Categories travel in the arguments under "mCategories". The cast requires an ArrayList of
     * Parcelable items, and any other List type throws ClassCastException.
     */
    public static BetFragment newInstance(List<Category> categories) {
        BetFragment fragment = new BetFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("mCategories", (ArrayList<? extends Parcelable>) categories);
        fragment.setArguments(args);
        return fragment;
    }

    public BetFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCategories = getArguments().getParcelableArrayList("mCategories");
        }
        mCartItemsHash = new HashMap<>();
        mCartItemsScrollPositionHash = new HashMap<>();
        handler = new Handler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selected button id is persisted. The caches, scroll positions and URLs are
        // rebuilt after process death.
        outState.putInt("selected_btn_id", mSelectedBtnId);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every view creation starts unselected unless a saved id is restored on the next line.
        mSelectedBtnId = -1;
        if (savedInstanceState != null) {
            mSelectedBtnId = savedInstanceState.getInt("selected_btn_id");
        }

        // Runs only for the first view. A later call after onDestroyView reuses mRootView with its
        // adapter, listeners and data already in place.
        if (mRootView == null) {
            // The first load has no page_size. mDefaultUrl is the URL that refresh and retry go
            // back to; a reused view keeps that of the selected category.
            mUrlGetProduct = EnviromentConfig.getBaseURL() + "products/?is_sponsored=1";
            mDefaultUrl = mUrlGetProduct;
            mRootView = inflater.inflate(R.layout.fragment_bet, container, false);
            rlLatestBets = (RelativeLayout) mRootView.findViewById(R.id.ln_text_latest_bets);
            tvLatestBetName_0 = (TextView) mRootView.findViewById(R.id.tv_latest_bet_name_0);
            tvLatestBetName = (TextView) mRootView.findViewById(R.id.tv_latest_bet_name_1);
            lnEmptyView = (LinearLayout) mRootView.findViewById(R.id.ln_emptyiew);
            lnEmptyView.setVisibility(View.GONE);
            llLoadMore = (LinearLayout) mRootView.findViewById(R.id.ll_load_more);
            mRootView.findViewById(R.id.btn_retry).setOnClickListener(this);
            rlDiscountCountDown = (RelativeLayout) mRootView.findViewById(R.id.ln_discount_countdown);
            lnDiscountTimesUp = (LinearLayout) mRootView.findViewById(R.id.ln_discount_timeup);
            tvDiscountInfo = (TextView) mRootView.findViewById(R.id.tv_discount_info);
            tvCountDownTimer = (TextView) mRootView.findViewById(R.id.tv_discount_timer);
            lnDiscountTimesUp.setOnClickListener(this);
            mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gv_cart);
            // Only a pull at the top refreshes. Paging at the bottom is started from onScroll.
            mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mGvCartItem = mPullRefreshGridView.getRefreshableView();
            mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
                @Override
                public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                    // A pull during a running load does not queue a second request; it only closes
                    // the indicator after the delay in hideUILoading.
                    if (isLoading) {
                        hideUILoading(false);
                    } else {
                        // The refresh goes back to the category's first page, and the false
                        // argument keeps the full-screen loading view hidden so the pull indicator
                        // is what gets closed.
                        mUrlGetProduct = mDefaultUrl;
                        initLoadCartItem(false);
                    }
                }
            });
            mCartItemAdapter = new CartItemAdapter(activity, this);
            mPullRefreshGridView.setAdapter(mCartItemAdapter);
            mLoadingView = (TMKLoadingView) mRootView.findViewById(R.id.view_loading);
            fabAddProduct = (FloatingActionButton) mRootView.findViewById(R.id.fab_add_product);
            mFLPersentBonus = (FrameLayout) mRootView.findViewById(R.id.fab_show_bonus);
            imvShowBonus = (ImageView) mRootView.findViewById(R.id.fab_bonus);
            mTVPersentBonus = (TextView) mRootView.findViewById(R.id.tv_persent_bonus);
            mPullRefreshGridView.setIStateScroll(new PullToRefreshAdapterViewBase.IStateScroll() {
                @Override
                public void onScrollUp() {
                    fabAddProduct.hide();
                }

                @Override
                public void onScrollDown() {
                    fabAddProduct.show();
                }
            });
            mPullRefreshGridView.setListView(mGvCartItem);
            mPullRefreshGridView.setScrollThreshold(100);

            fabAddProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is no instanceof check here, unlike the other navigation calls, so the
                    // host must be HomeActivity.
                    HomeActivity homeActivity = (HomeActivity) activity;
                    homeActivity.showDialogChooseActionPicture();
                }
            });
            mGvCartItem.setOnScrollListener(this);

            // The first load starts before the category buttons exist and before mCurrentCatLoaded
            // is set, and it uses the full-screen loading view.
            initLoadCartItem(true);

            hsForCategories = (HorizontalScrollView) mRootView.findViewById(R.id.hs_view_category);

            sponsoredBtn = (Button) mRootView.findViewById(R.id.btn_sponsored);
            clubBtn = (Button) mRootView.findViewById(R.id.btn_club);
            mLNCategories = (LinearLayout) mRootView.findViewById(R.id.category_linear);

            sponsoredBtn.setOnClickListener(mClickListener);
            clubBtn.setOnClickListener(mClickListener);

            // Club starts dimmed because sponsored is the default selection. changeState later
            // sets alpha to 1 for the selected button and 0.6 for the others among the children of
            // mLNCategories.
            clubBtn.setAlpha(0.6f);

            sponsoredBtn.setTypeface(OneDollarApplication.getInstance().getFaceLatoRegular());
            clubBtn.setTypeface(OneDollarApplication.getInstance().getFaceLatoRegular());

            // Default selection. onResume reads its id, so it must be non-null before the fragment
            // resumes.
            selectedBtn = sponsoredBtn;

            lnNotification = (LinearLayout) mRootView.findViewById(R.id.ln_text_notify);
            tvTextIntro = (TextView) mRootView.findViewById(R.id.tv_notify_shop);
            mRootView.findViewById(R.id.tv_close).setOnClickListener(this);

            setupFabBonus();

        }

        return mRootView;
    }

    /**
     * First decides which floating button is visible, then wires the bonus button. If the bonus
     * has not started it opens the shop with the bonus popup, otherwise it opens the plain shop.
     */
    public void setupFabBonus(){
        checkShowBonus();
        imvShowBonus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int totalorderCount = SharedPrefUtil.loadInt(getActivity(), "total_order_count", -1);
                boolean flagStartBonus = SharedPrefUtil.loadBoolean(activity, "PREF_START_BONUS", false);
                if (!flagStartBonus) {
                    openShopAndShowBonus(totalorderCount);
                } else {
                    if (activity instanceof  HomeActivity) {
                        ((HomeActivity) activity).goToShop();
                    }
                }
            }
        });
    }

    public void checkShowAddProduct(){
        // Staff status is read from preferences on each call, so a change takes effect the next
        // time the bonus state is checked.
        boolean isStaff = SharedPrefUtil.loadBoolean(activity, "PREF_IS_STAFF", false);
        if (!isStaff) {
            fabAddProduct.setVisibility(View.GONE);
        } else {
            // Fab Add product is only shown for staff.
            fabAddProduct.setVisibility(View.VISIBLE);
        }
    }

    public void checkShowBonus(){
        // While the bonus flag is set, the bonus button replaces the add-product button. Its label
        // formats order_sale_off_2nd with a percent sign, for example 20 becomes "20%". Without
        // the flag, the staff rule decides.
        boolean flag = SharedPrefUtil.loadBoolean(getActivity(), "PREF_BET_SHOW_BONUS", false);
        if (flag) {
            fabAddProduct.setVisibility(View.GONE);
            mFLPersentBonus.setVisibility(View.VISIBLE);
            mTVPersentBonus.setText(getActivity().getString(R.string.persent_bonus, SharedPrefUtil.loadInt(getActivity(), "order_sale_off_2nd", 0) + "%"));
        } else {
            checkShowAddProduct();
            mFLPersentBonus.setVisibility(View.GONE);
        }
    }

    public void openShopAndShowBonus(int totalorderCount) {
        // Logs the analytics event even when the host is not HomeActivity and no navigation
        // follows.
        AnalyticsLog.logEvent(activity, "2_3_order_popup_FAB_in_bet", "2_3_order_popup_FAB_in_bet");
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).goToShopAndShowBonus();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs on every view creation, including a reused root view. That is why initCategoryBtns
        // skips ids already present. The ticker always starts at entry 0.
        super.onViewCreated(view, savedInstanceState);
        initCategoryBtns();
        updateBlueTextIntro();
        startLatestBetsAnimation(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the latest-bets cycle of this view; onViewCreated starts a new one.
        latestBetsCycle++;
    }

    /**
     * Add all cat buttons to the category bar.
     */
    public void initCategoryBtns(){
        // With null categories the bar keeps only the two fixed buttons and no reselection
        // happens.
        if (mCategories != null) {
            // One params object is shared by every generated button: width wraps the text and
            // height fills the bar.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            for (Category item : mCategories) {
                // A reused root view already holds the buttons of an earlier view creation.
                if (mLNCategories.findViewById(item.id) != null) continue;
                Button button = new Button(activity);
                button.setLayoutParams(params);
                button.setText(item.name);
                // The server category id becomes the view id, and changeState turns it into
                // "category=<id>" in the default branch of its switch.
                button.setId(item.id);
                button.setAlpha(0.6f);
                button.setTextColor(getResources().getColor(R.color.main_green));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setAllCaps(true);
                button.setTypeface(OneDollarApplication.getInstance().getFaceLatoRegular());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeState((Button) view);
                    }
                });
                mLNCategories.addView(button);

                // Remembers the generated button whose id matches the restored selection.
                if (button.getId() == mSelectedBtnId) {
                    selectedBtn = button;
                }
            }

            // Reapplies a restored selection, which shows the cached data or loads it and restores
            // the scroll position.
            if (mSelectedBtnId != -1) {
                changeState(selectedBtn);
            }
        }
    }

    /**
     * Shared listener of the two fixed buttons. Generated buttons have their own listener that
     * does the same thing.
     */
    public View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeState((Button) v);
        }
    };

    /**
     * Select the given category button and show its products.
     * @param btn the category button to select
     */
    public void changeState(Button btn) {
        // A null button changes nothing, not even the styling or the URL.
        if (btn != null) {
            selectedBtn = btn;
            mSelectedBtnId = btn.getId();
        } else return;

        // change style for category
        for (int i=0; i<mLNCategories.getChildCount(); i++) {
            View view = mLNCategories.getChildAt(i);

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

        // Saves the position of the category being left, under the old key, before the key
        // changes. For example, first visible position 6 with a child top of 20 and padding of 8
        // is stored as {6, 12}.
        int index = mGvCartItem.getFirstVisiblePosition();
        View v = mGvCartItem.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - mGvCartItem.getPaddingTop());

        Integer[] arr = new Integer[] {index, top};
        mCartItemsScrollPositionHash.put(mCurrentCatLoaded, arr);

        // change the load product url
        mDefaultUrl = EnviromentConfig.getBaseURL() + "products/?";
        switch (btn.getId()) {
            case R.id.btn_sponsored:
                mDefaultUrl += CAT_TYPE_SPONSORED;
                mCurrentCatLoaded = CAT_TYPE_SPONSORED;
                break;
            case R.id.btn_club:
                mDefaultUrl += CAT_TYPE_CLUB;
                mCurrentCatLoaded = CAT_TYPE_CLUB;
                break;
            default:
                String cat = "category=" + btn.getId();
                mDefaultUrl += cat;
                mCurrentCatLoaded = cat;
                break;
        }
        mDefaultUrl += "&page_size=15";

        mUrlGetProduct = mDefaultUrl;
        // A category loaded before is shown from the cache, appended pages included, with no
        // request. Only a category never loaded triggers initLoadCartItem with the full-screen
        // loading view.
        if (mCartItemsHash.get(mCurrentCatLoaded) != null) {
            mCartItem = mCartItemsHash.get(mCurrentCatLoaded);
            mCartItemAdapter.setData(mCartItem);
        } else {
            initLoadCartItem(true);
        }
        // Restores the saved offset only on API 21 and later. On older versions the grid stays
        // where it was.
        Integer[] arrPosition = mCartItemsScrollPositionHash.get(mCurrentCatLoaded);
        if (arrPosition != null) {
            Log.e(TAG, "---mCurrentCatLoaded: " + mCurrentCatLoaded + " / " + arrPosition[0] + "-" + arrPosition[1]);
            if (Build.VERSION.SDK_INT >= 21) {
                mGvCartItem.setSelectionFromTop(arrPosition[0], arrPosition[1]);
            }
        }
        // Posts onRefreshComplete after 500 ms so that any pull indicator left open is closed.
        hideUILoading(false);
    }

    /**
     * Scrolls the bar so the selected button comes into view after a 100 ms delay. Sponsored
     * scrolls left by its own width. Other buttons scroll by width + left - screenWidth/2: on a
     * 1080 px screen a 200 px button at left 900 gives 200 + 900 - 540 = 560 px to the right,
     * moving its right edge to the middle.
     */
    public void scrollToSelectedButton() {
        if (selectedBtn != null) {
            Rect myViewRect = new Rect();
            selectedBtn.getGlobalVisibleRect(myViewRect);
            int left = myViewRect.left;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int dWidth = displayMetrics.widthPixels;
            final int offset;
            if (selectedBtn.getId() == sponsoredBtn.getId()) {
                offset = - (selectedBtn.getWidth());
            } else {
                offset = (selectedBtn.getWidth() + left - dWidth/2);
            }

            hsForCategories.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hsForCategories.smoothScrollBy(offset, 0);
                }
            }, 100);
        }
    }

    /**
     * Check the countdown timer and reset the discount button of the item.
     */
    public void checkClaimTimer() {
        // Does nothing when detached. The preferences give the claim start time in ms, its length
        // in minutes (multiplied by 60000) and the discount as a fraction.
        if (activity == null || !isAdded()) return;
        long timeStarted = SharedPrefUtil.loadLong(activity, "PREF_CLAIM_TIME_STARTED", 0);
        long discountTime = SharedPrefUtil.loadInt(activity, "PREF_CLAIM_TIME",0) * 60 * 1000;
        float discount = SharedPrefUtil.loadFloat(activity, "PREF_DISCOUNT_DOLLAR_PERCENT",0);

        // Any of the three values being zero means there is no active claim, so the discount UI is
        // reset.
        if (timeStarted == 0 || discountTime == 0 || discount == 0) {
            Log.e(TAG, "cancel count down timer - 1");
            resetNoneDiscount();
            return;
        }
        // For example, a 30-minute claim is 1,800,000 ms; if it started 10 minutes ago, timeLeft
        // is 1,200,000 ms.
        long fromStartedUntilNow = System.currentTimeMillis() - timeStarted;
        long timeLeft = discountTime - fromStartedUntilNow;

        if (timeLeft > 0) {
            Log.e(TAG, "start count down timer");
            rlDiscountCountDown.setVisibility(View.VISIBLE);
            // Cancels any earlier timer so only one updates the label.
            if (mDiscountCountDownTimer != null) mDiscountCountDownTimer.cancel();
            mDiscountCountDownTimer = new CountDownTimer(timeLeft, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Ticks that arrive after the fragment is detached are ignored.
                    if (!isAdded()) return;
                    if (tvCountDownTimer != null) {
                        tvCountDownTimer.setText(CommonUtil.getCountDownTimeLeft(millisUntilFinished, "%s:%s:%s", true));
                    }
                }

                public void onFinish() {
                    // When time runs out, the server is asked to stop the claim, and the times-up
                    // notice appears once it confirms.
                    requestStopClaim(true);
                    Log.e(TAG, "finish countdown timer");
                }
            };
            mDiscountCountDownTimer.start();

            mCartItemAdapter.setDiscountPercent(discount);
            isDiscounting = true;
            // The discount is a fraction, so 0.25 shows as "25%" after (int)(discount * 100).
            tvDiscountInfo.setText(" " + getString(R.string.discount_info, String.valueOf((int) (discount * 100)) + "%"));
        } else {
            Log.e(TAG, "cancel count down timer - 0");
            resetNoneDiscount();
        }
    }

    /**
     * Hides both countdown views and clears the adapter discount. It asks the server to stop the
     * claim unless PREF_CLAIM_STOPPED is already true. A successful stop sets that flag and calls
     * this method again, so the second pass sends no request.
     */
    private void resetNoneDiscount() {
        isDiscounting = false;
        if (mDiscountCountDownTimer != null) mDiscountCountDownTimer.cancel();
        rlDiscountCountDown.setVisibility(View.GONE);
        lnDiscountTimesUp.setVisibility(View.GONE);
        if (!SharedPrefUtil.loadBoolean(activity, "PREF_CLAIM_STOPPED", false)) requestStopClaim(false);
        mCartItemAdapter.setDiscountPercent(0);
    }

    private void showTimesupNotif() {
        lnDiscountTimesUp.setVisibility(View.VISIBLE);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes the cells whenever the fragment is shown again after being hidden.
        if (!hidden) {
            if (mCartItemAdapter != null) {
                mCartItemAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCartItemAdapter != null) {
            mCartItemAdapter.notifyDataSetChanged();
        }
        // When sponsored is selected, reselecting it shows the cached or freshly loaded data and
        // restores the saved scroll position each time the fragment resumes.
        if (selectedBtn.getId() == sponsoredBtn.getId()) {
            changeState(sponsoredBtn);
        }
    }

    /**
     * Skipped when offline. On a "success" status it zeroes the three claim preferences, marks the
     * claim stopped and resets the UI; needShowTimeup additionally shows the times-up notice. A
     * failure only logs, so PREF_CLAIM_STOPPED stays false and the next reset tries again.
     */
    private void requestStopClaim(final boolean needShowTimeup) {
        if (ConnectionUtil.hasInternetConnection(activity)) {
            WebServicesManager.get(true, "users/me/cat_spin/stopdiscount/", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "requestStopClaim-onSuccess: "+response);
                    if (response != null) {
                        try {
                            if ("success".equals(response.getString("status"))) {
                                SharedPrefUtil.saveLong(activity, "PREF_CLAIM_TIME_STARTED", 0L);
                                SharedPrefUtil.saveFloat(activity, "PREF_DISCOUNT_DOLLAR_PERCENT", 0f);
                                SharedPrefUtil.saveInt(activity, "PREF_CLAIM_TIME", 0);
                                SharedPrefUtil.saveBoolean(activity, "PREF_CLAIM_STOPPED", true);
                                resetNoneDiscount();
                                if (needShowTimeup) {
                                    showTimesupNotif();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e(TAG, "requestStopClaim-onFailure: "+responseString);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    /**
     * Load the product list from server with the current url.
     * @param isUseLoadingView
     */
    public void initLoadCartItem(final boolean isUseLoadingView) {
        // Offline: shows a toast and hides whichever indicator this call was meant to use, then
        // returns without touching isLoading.
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
            hideUILoading(isUseLoadingView);
            return;
        }
        showHideEmptyView(false);
        if (isUseLoadingView) mLoadingView.show();
        // Made non-null so the equals checks in the callbacks below cannot throw.
        if (mCurrentCatLoaded == null) {
            mCurrentCatLoaded = "";
        }
        // This snapshot is compared with mCurrentCatLoaded in every callback below. It is a local
        // captured by this load's callbacks, so a later load cannot overwrite it.
        final String previousCategory = mCurrentCatLoaded;
        isLoading = true;
        Log.e(TAG, "load url "+mUrlGetProduct);
        WebServicesManager.get(false, mUrlGetProduct,  null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(TAG, "load data "+response);
                // A response for a category that is no longer selected is dropped, but onFinish
                // still hides the indicator and clears isLoading.
                if (mCurrentCatLoaded.equals(previousCategory)) {
                    handleInitLoadCartItemSuccess(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (mCurrentCatLoaded.equals(previousCategory)) {
                    showHideEmptyView(true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (mCurrentCatLoaded.equals(previousCategory)) {
                    showHideEmptyView(true);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows both success and failure, so the indicator and the loading flag
                // are always reset.
                hideUILoading(isUseLoadingView);
                isLoading = false;
            }
        }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
    }

    /**
     * Handle the response from server about the list of product. Action: the club list is sorted, the result is cached
     * for the current category and the list scrolls back to the top.
     * @param response
     */
    private void handleInitLoadCartItemSuccess(JSONObject response) {
        // A response that arrives after detach is ignored.
        if (!isAdded()) return;
        CartItem cartItem = new Gson().fromJson(response.toString(), CartItem.class);
        // A null parse result counts as a failure and shows the empty view.
        if (cartItem == null) {
            showHideEmptyView(true);
            return;
        }
        mCartItem = cartItem;

        // Club results are sorted before caching, so the shuffled order stays the same while the
        // cache is reused.
        if (CAT_TYPE_CLUB.equals(mCurrentCatLoaded)) {
            sortHotItems();
        }

        mCartItemsHash.put(mCurrentCatLoaded, mCartItem);
        mCartItemAdapter.setData(mCartItem);
        // An empty first page immediately tries the next-page link.
        if (mCartItem != null) {
            if (mCartItem.getResults() == null || mCartItem.getResults().size() == 0 ) {
                loadMoreCartItem();
            }
        }
        mGvCartItem.smoothScrollToPosition(0);
    }

    /**
     * Showing the empty view also clears the adapter data; hiding it leaves the data as it is.
     */
    private void showHideEmptyView(boolean isShow) {
        if (isShow) {
            lnEmptyView.setVisibility(View.VISIBLE);
            mCartItemAdapter.setData(null);
        } else {
            lnEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Put the items created this week first and shuffle the rest of the list.
     */
    private void sortHotItems() {
        // Works in place on mCartItem's list. Items created this week are removed, the rest are
        // shuffled with a nanoTime-seeded Random, and the removed items go back at the front in
        // their original order. For example [A(new), B, C(new), D] becomes [A, C] followed by a
        // shuffle of [B, D].
        if (mCartItem == null || mCartItem.getResults() == null) return;
        List<Result> results = mCartItem.getResults();
        List<Result> thisWeekItems = new ArrayList<>();
        Iterator<Result> iterator = mCartItem.getResults().iterator();
        while (iterator.hasNext()) {
            Result item = iterator.next();
            if (item.created_this_week) {
                thisWeekItems.add(item);
                iterator.remove();
            }
        }
        long seed = System.nanoTime();
        Collections.shuffle(results, new Random(seed));
        if (thisWeekItems.size() > 0) {
            results.addAll(0, thisWeekItems);
        }
    }

    /**
     * handle the action when the user want to buy an item, action: first the amount of credit will be reduced and
     * the ticket pocket gained a new ticket.
     */
    private void buyTicketForItem () {
        // -1 means there is no target product, so only the loading view is dismissed.
        if (mPositionProduct == -1) {
            if (mLoadingView != null) {
                mLoadingView.dismiss();
            }
            return;
        }
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
            return;
        }
        // The product is looked up again by mPositionProduct. Its end date is captured for the
        // first-bet dialog, and its id is the only request parameter.
        if (mCartItem != null && mCartItem.getResults() != null) {
            mLoadingView.show();
            Result result = mCartItem.getResults().get(mPositionProduct);
            final String endDate = result.getEndDate();
            RequestParams requestParams = new RequestParams();
            requestParams.put("product", result.getId());
            WebServicesManager.post(true, activity, "bets/", requestParams, new JsonHttpResponseHandler() {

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
                        // The server reports the new credit total. A missing key skips the credit
                        // update, but the bet is still recorded below.
                        final float updatedCredit = (float) response.getDouble("updated_credits");
                        subtractOneDalar(updatedCredit);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Order: the credit is stored first, then the ticket is added to the product,
                    // then the listener counts one more bought item.
                    addBetToProduct(response, endDate);
                    hideUILoading(true);
                    mListener.addOneBuyItem();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e(TAG, "bet result fail " + throwable);
                    UiUtil.showShortToast("Bet fail - No more ticket left.");
                    hideUILoading(true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // Skips the handling once the fragment is detached.
                    if (!isDetached()) {
                        Log.e(TAG, "Bet result fail " + errorResponse);
                        // e.g. Fail reason: {"detail":"NOT_ENOUGH_CREDITS"}
                        try {
                            // A detail of FREE_CREDITS_FOR_SPONSORED_PRODUCT_ONLY shows the top-up
                            // dialog, NOT_ENOUGH_CREDITS shows the rewards dialog, and any other
                            // value toasts a generic failure. A null body or missing key throws
                            // into the catch, which toasts the same generic failure.
                            String message = errorResponse.getString("detail");
                            if ("FREE_CREDITS_FOR_SPONSORED_PRODUCT_ONLY".equals(message)) {
                                showDialogTopupToUnlock();
                            } else if ("NOT_ENOUGH_CREDITS".equals(message)) {
                                if (activity instanceof HomeActivity) {
                                    ((HomeActivity) activity).showHowToGetReWardsDialog(true);
                                }
                            } else {
                                UiUtil.showShortToast(getString(R.string.bet_fail));
                            }
                        } catch (Exception ex) {
                            Log.d(TAG, "Error", ex);
                            UiUtil.showShortToast(getString(R.string.bet_fail));
                        }
                        hideUILoading(true);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "Bet result fail " + errorResponse);
                }
            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    /**
     * Handle the bet action when adding a bet to an item.
     * @param response
     * @param endDate
     */
    public void addBetToProduct(JSONObject response, String endDate) {
        if (response != null) {
            try {
                // The value is discarded, but getInt throws when "product" is missing, so such a
                // response skips the whole update.
                response.getInt("product");
                int number = response.getInt("number");
                int soldTicket = response.getInt("sold_tickets");
                Result result = mCartItem.getResults().get(mPositionProduct);
                if (result.getCurrentUserBets() == null) {
                    result.setCurrentUserBets(new ArrayList<Integer>());
                }
                // Adds the returned ticket number to the user's bets and replaces the sold count
                // with the server's value before the grid redraws.
                result.getCurrentUserBets().add(number);
                result.setSoldTickets(soldTicket);
                mCartItemAdapter.notifyDataSetChanged();
                AppConstant.IS_FRESH_CART_BET = true;
                // The first-bet dialog keeps appearing after each bet until the user taps OK,
                // which saves the flag as false.
                if (SharedPrefUtil.loadBoolean(activity, "PREF_IS_FIRST_BET", true)) {
                    DialogUtil.showDialogFirstForBet(activity, String.valueOf(number), CommonUtil.printDifference(activity, endDate, false), new IDialogConfirm() {
                        @Override
                        public void onOK() {
                            if (activity instanceof  HomeActivity) {
                                ((HomeActivity) activity).goToBetInCart();
                            }
                            SharedPrefUtil.saveBoolean(activity, "PREF_IS_FIRST_BET", false);
                            AnalyticsLog.logEvent(activity, "Tour_2", "Tour_2");
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Store the credit returned by the server and refresh the ticket UI.
     * @param updatedCredit
     */
    public void subtractOneDalar(float updatedCredit) {
        // Stores the total returned by the server rather than subtracting locally, then asks the
        // listener to redraw the ticket display.
        SharedPrefUtil.saveFloat(activity, "PREF_CREDIT", updatedCredit);
        mListener.updateUITicket();
    }

    /**
     * To load more cart item in the list. The action will be executed in the bottom of the list.
     */
    private void loadMoreCartItem() {
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
            return;
        }
        // Without loaded data there is no next link to follow.
        if (mCartItem == null) return;
        String loadMoreUrl = mCartItem.getNext();
        // No next link means the last page is loaded, so the indicator closes and no request is
        // made.
        if (TextUtils.isEmpty(loadMoreUrl)) {
            mPullRefreshGridView.onRefreshComplete();
            return;
        }

        isLoading = true;
        llLoadMore.setVisibility(View.VISIBLE);
        // The page belongs to the category selected now; it is dropped if another one is selected
        // before it arrives.
        final String category = mCurrentCatLoaded;
        Log.e(TAG, "loadMoreURL: " + loadMoreUrl);
        WebServicesManager.get(false, loadMoreUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                mPullRefreshGridView.onRefreshComplete();
                // onFinish runs for every outcome: it hides the footer, closes the indicator and
                // allows the next load.
                if (llLoadMore.getVisibility() == View.VISIBLE) {
                    llLoadMore.setVisibility(View.GONE);
                }
                isLoading=false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(TAG, "load more " + response);
                if (mCurrentCatLoaded.equals(category)) {
                    handleLoadMoreCartItemSuccess(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e(TAG, "load more " + errorResponse);
                // Unlike success, the failure path is not guarded by the category check.
                handleLoadMoreCartItemFailure();
            }
        }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
    }

    /**
     * To handle the response after calling API to load more item in the list. The action: the new items will be added
     * to the bottom of the list.
     * @param response the response from the api server
     */
    private void handleLoadMoreCartItemSuccess(JSONObject response) {
        // Ignores pages that arrive after detach. A non-empty page advances the next and previous
        // links and appends its results to mCartItem, which is also the cached object.
        if (!isAdded()) return;
        CartItem nextPage = new Gson().fromJson(response.toString(), CartItem.class);
        if (nextPage != null) {
            if(nextPage.getResults() != null && nextPage.getResults().size() > 0 ) {
                mCartItem.setNext(nextPage.getNext());
                mCartItem.setPrevious(nextPage.getPrevious());
                mCartItem.getResults().addAll(nextPage.getResults());
                mGvCartItem.setScrollY(mGvCartItem.getScrollY() - 1);
                mCartItemAdapter.notifyDataSetChanged();
            }
        }
        mPullRefreshGridView.onRefreshComplete();
        if (mUrlGetProduct != null) {
            if (mCartItem != null) {
                // Keeps fetching while fewer than two results are loaded. For example, an empty
                // page 1 followed by a page 2 with one item makes loadMoreCartItem run again for
                // page 3, until the next link is empty.
                if (mCartItem.getResults() == null || mCartItem.getResults().size() < 2) {
                    loadMoreCartItem();
                }
            }
        }
    }

    /**
     * Handle the action when loading more item in the list is unsuccessful. The loading indicator will be hidden.
     */
    private void handleLoadMoreCartItemFailure() {
        if (!isAdded()) return;
        mPullRefreshGridView.onRefreshComplete();
    }

    /**
     * Hide the loading view, or finish the pull-to-refresh indicator after a short delay.
     */
    private void hideUILoading(boolean isUseLoadingView) {
        // True dismisses the full-screen loading view at once; false closes the pull indicator 500
        // ms later.
        if (isUseLoadingView) {
            mLoadingView.dismiss();
        } else {
            mPullRefreshGridView.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshGridView.onRefreshComplete();
                        }
                    }, 500);
        }
    }

    /**
     * Handle the action when user wants to get item from the list.
     * @param position the selected position of the item in the list
     */
    @Override
    public void onItemClick(View v, int position) {
        // Proceeds only when the listener's e-mail check returns true. A tap on the product part
        // of a cell opens details. Otherwise a bonus popup may consume the tap, and only the "bet"
        // tag goes on to bet.
        if (mListener.showDialogCheckVeryEmail()) {
            Result result = mCartItemAdapter.getItem(position);
            if (result != null) {
                if (v.getTag() instanceof CartItemAdapter.ViewHolderProduct) {
                    ViewProductDetailActivity.startProductDetailScreen(activity, result.getId(), isDiscounting);
                } else if (!needShowingPopupLowPrice(result)) {
                    // check the bet click
                    if (v.getTag().toString().equals("bet")) {
                        // A product with a winner, or with all tickets sold (for example 100 of
                        // 100), opens details instead of betting.
                        if (result.getWinner() != null || (result.getWinner() == null && result.getSoldTickets() == result.getTotalTickets())) {
                            ViewProductDetailActivity.startProductDetailScreen(activity, result.getId(), isDiscounting);
                        } else {
                            // check if user's credit is not enough for current bet but the current campaign is free
                            if (CommonUtil.needToShowTopupToUnlockPopup(activity, result)) {
                                // show popup "Get extra credit"
                                showDialogTopupToUnlock();
                            } else {
                                // Users cannot bet on products they created themselves
                                if (result.getCreator().getId() != SharedPrefUtil.loadInt(activity, "PREF_ID", -1)) {
                                    // The position is stored before the credit check so that
                                    // buyTicketForItem, or a later payment result, knows the
                                    // target.
                                    mPositionProduct = position;
                                    float credit = SharedPrefUtil.loadFloat(activity, "PREF_CREDIT", 0);
                                    // Only a positive saved credit attempts the bet. Zero or less
                                    // shows the rewards dialog instead.
                                    if (credit > 0) {
                                        buyTicketForItem();
                                    } else {
                                        if(activity instanceof HomeActivity) {
                                            ((HomeActivity)activity).showHowToGetReWardsDialog(true);
                                        }
                                    }
                                } else {
                                    UiUtil.showToast(activity, "Product is created by yours. You can not buy the product");
                                    }
                                // Logged for every bet tap that did not need the top-up popup,
                                // including the own-product and no-credit cases.
                                AnalyticsLog.logEvent(activity, "BET_HS_BET_button", "BET_HS_BET_button");
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true when a bonus UI handled the tap, so onItemClick stops. With PREF_BET_SHOW_BONUS
     * set, the tap is always consumed: it goes to the shop, or it clears the flag and swaps the
     * buttons back. Without the flag, it shows the discount sheet, the low-price sheet with zero
     * values, or nothing.
     */
    private boolean needShowingPopupLowPrice(Result result) {
        boolean shown = false;
        int totalorderCount = SharedPrefUtil.loadInt(getActivity(), "total_order_count", -1);
        boolean flagBetShowBonus = SharedPrefUtil.loadBoolean(getActivity(), "PREF_BET_SHOW_BONUS", false);
        boolean flagStartBonus = SharedPrefUtil.loadBoolean(activity, "PREF_START_BONUS", false);
        float currentCredit = SharedPrefUtil.loadFloat(getActivity(), "PREF_CREDIT", 0f);
        // The ticket price is a string parsed as a float, so it must be numeric or
        // NumberFormatException propagates.
        boolean needToShowShopBonus = CommonUtil.needToShowShopBonus(totalorderCount, currentCredit, Float.parseFloat(result.getTicketPrice()));
        boolean needToShowShopBounsLowPrice = CommonUtil.needToShowShopBonusLowPrice(totalorderCount, currentCredit, Float.parseFloat(result.getTicketPrice()));
        if (flagBetShowBonus) {
            if (needToShowShopBonus) {
                if (!flagStartBonus) {
                    openShopAndShowBonus(totalorderCount);
                } else {
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).goToShop();
                    }
                }
            } else {
                SharedPrefUtil.saveBoolean(getActivity(), "PREF_BET_SHOW_BONUS", false);
                checkShowBonus();
            }
            shown = true;
        } else  {
            if (needToShowShopBonus) {
                openBottomSheet(totalorderCount);
                shown = true;
            } else if (needToShowShopBounsLowPrice){
                myBottomSheetDialog = new BonusRewardBottomSheetDialog(getActivity(), this, 0, 0, false);
                myBottomSheetDialog.setCanceledOnTouchOutside(true);
                myBottomSheetDialog.show();
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Show the dialog - upgrading your account to get more free credits for joining in the free item.
     */
    public void showDialogTopupToUnlock() {
        DialogUtil.showDialogTopupToUnlock(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dismissDialog();
                changeState(sponsoredBtn);
                AnalyticsLog.logEvent(activity, "popup_gotosponsored", "popup_gotosponsored");
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dismissDialog();
                if (activity instanceof  HomeActivity) {
                    ((HomeActivity) activity).goToShop();
                    AnalyticsLog.logEvent(activity, "popup_gotoshop", "popup_gotoshop");
                }
            }
        });
    }

    /**
     * Uses the shared payment configuration from AppConstant. The result returns to
     * onActivityResult under request code 9999.
     */
    public void startPayPalIntent(PayPalPayment payPalPayment) {
        Intent intent = new Intent(activity, PaymentActivity.class);

        intent.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.config);

        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment);
        startActivityForResult(intent, 9999);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 9999 with RESULT_OK and a confirmation, both confirmation JSONs are
        // parsed with the inherited mGson. An "approved" state posts the top-up id through the
        // listener, otherwise a toast appears. Either way, buyTicketForItem then retries with the
        // stored mPositionProduct.
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Log.i(TAG, confirm.toJSONObject().toString(4));
                        Log.i(TAG, confirm.getPayment().toJSONObject().toString(4));
                        PayPalResponse payPalResponse = mGson.fromJson(confirm.toJSONObject().toString(4), PayPalResponse.class);
                        PayPalDescription description = mGson.fromJson(confirm.getPayment().toJSONObject().toString(4), PayPalDescription.class);
                        if ("approved".equals(payPalResponse.getResponse().getState())) {
                            mListener.postTopup(0, payPalResponse.getResponse().getId(), true, true);
                        } else {
                            UiUtil.showShortToast("Pay via PayPal unsuccessfull");
                        }
                        buyTicketForItem();
                    } catch (JSONException e) {
                        Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        } else if (requestCode == 10007) {
            if (resultCode == Activity.RESULT_OK) {
                DialogUtil.showDialogFirstTopup(activity, SharedPrefUtil.loadString(activity, "PREF_FIRSTNAME", ""));
                updateUI();
            }
        }
    }

    public void updateUI() {
        if (mCartItemAdapter != null) {
            mCartItemAdapter.notifyDataSetChanged();
        }
    }

    public void updateBlueTextIntro() {
        if (activity == null) return;
        // The saved intro text may contain "%d", which is replaced with the formatted credit. The
        // banner stays hidden when the text is empty or the user closed it before, since tv_close
        // saves PREF_SHOW_HELPTEXT_BET_INTRO.
        String textIntro = SharedPrefUtil.loadString(activity, "PREF_TEXT_HELPTEXT_BET_INTRO", "");
        boolean showed = SharedPrefUtil.loadBoolean(activity, "PREF_SHOW_HELPTEXT_BET_INTRO", false);
        String creadit = CommonUtil.formatFloat(SharedPrefUtil.loadFloat(activity, "PREF_CREDIT", 0));
        textIntro = textIntro.replace("%d", creadit);
        if (TextUtils.isEmpty(textIntro) || showed) {
            lnNotification.setVisibility(View.GONE);
        } else {
            lnNotification.setVisibility(View.VISIBLE);
            tvTextIntro.setText(textIntro);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry hides the empty view and reloads the category's first page with the
            // full-screen loading view.
            case R.id.btn_retry:
                showHideEmptyView(false);
                mUrlGetProduct = mDefaultUrl;
                initLoadCartItem(true);
                break;
            case R.id.tv_close:
                lnNotification.setVisibility(View.GONE);
                SharedPrefUtil.saveBoolean(activity, "PREF_SHOW_HELPTEXT_BET_INTRO", true);
                break;
            case R.id.ln_discount_timeup:
                lnDiscountTimesUp.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Animate the notification to notify users about the latest bets
     * @param index
     */
    private void startLatestBetsAnimation(int index) {
        // A missing or empty list, or an index past its end, hides the ticker and stops the cycle.
        final List<WhoBet> lst = ManagerData.getInstance().getLatestBets();
        if (lst == null || lst.size() == 0 || index >= lst.size()) {
            rlLatestBets.setVisibility(View.GONE);
            return;
        }
        rlLatestBets.setVisibility(View.VISIBLE);
        // The cycle number is captured so that a delayed step posted for a destroyed view can see
        // that onDestroyView advanced the counter, and then stop.
        final int cycle = latestBetsCycle;
        WhoBet whoBet = lst.get(index);
        final String text = whoBet.user.getFullName() + " spent $1 on " + whoBet.product_title;
        tvLatestBetName.setText(text);
        // Each entry slides in over 2 s and is held for 1 s. The old text then slides out on the
        // second view while the next entry starts sliding in, which gives one new entry about
        // every 3 s.
        YoYo.with(Techniques.SlideInUp)
                .duration(2000)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        strLatestBetPrevious = text;
                        // After a 1-second pause, the previous text slides out on the second view
                        // while the next entry starts sliding in. Each cycle schedules the next
                        // one, and only an empty list or the end of the view stops it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (cycle != latestBetsCycle) return;
                                YoYo.with(Techniques.SlideOutUp)
                                        .duration(2000)
                                        .interpolate(new AccelerateDecelerateInterpolator())
                                        .withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                tvLatestBetName_0.setText(strLatestBetPrevious);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        })
                                        .playOn(tvLatestBetName_0);
                                List<WhoBet> lst = ManagerData.getInstance().getLatestBets();
                                if (lst != null && lst.size() > 0) {
                                    // The next entry is picked at random from the current list, so
                                    // the same entry can appear twice in a row.
                                    int index = new Random().nextInt(lst.size());
                                    startLatestBetsAnimation(index);
                                }
                            }
                        }, 1000);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(tvLatestBetName);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Show the action bar based on the top position of the scrolling list.
     * @param view the view will be scrolled
     * @param firstVisibleItem the index of the first visible cell (ignore if visibleItemCount == 0)
     * @param visibleItemCount the number of visible cells
     * @param totalItemCount the number of items in the list adaptor
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Three cases: at the exact top the category bar is shown; with the last row fully visible
        // the next page loads; in between the bar is hidden. At the bottom the bar is neither
        // shown nor hidden.
        boolean isTop = false;
        if (firstVisibleItem == 0) {
            View v = mGvCartItem.getChildAt(0);
            // Counts as the top only when the first child's top is exactly 0, so a top of -5 is
            // still treated as scrolled.
            int offset = (v == null) ? 0 : v.getTop();
            if (offset == 0) {
                isTop = true;
            }
        } else if (totalItemCount - visibleItemCount == firstVisibleItem) {
            // The next page loads once the last visible child's bottom reaches the grid's bottom
            // and nothing is loading.
            View v = mGvCartItem.getChildAt(visibleItemCount - 1);
            int offset = (v == null) ? 0 : v.getBottom() - mGvCartItem.getHeight();
            if (offset <= 0 && !isLoading) {
                loadMoreCartItem();
            }
        } else if (totalItemCount - visibleItemCount > firstVisibleItem && visibleTopbarFlag != View.GONE) {
            listScrollingHandler.onVisibleCategoryBar(View.GONE);
            visibleTopbarFlag = View.GONE;
        }

        // The bar is shown only on the change into the top state, not on every frame while at the
        // top.
        if(isTop && visibleTopbarFlag != View.VISIBLE) {
            listScrollingHandler.onVisibleCategoryBar(View.VISIBLE);
            visibleTopbarFlag = View.VISIBLE;
        }
    }

    /**
     * The percent depends on the order count: 1 uses order_sale_off_2nd, 2 uses
     * order_sale_off_3rd, and any other count gives 0. The time comes from order_time_promote.
     */
    public void openBottomSheet(int totalorderCount) {

        final int persentDiscount;
        final int timeDiscount;
        //case: First popup is done, showing second popup
        timeDiscount  = SharedPrefUtil.loadInt(getActivity(), "order_time_promote", 0);
        if (totalorderCount == 1) {
            persentDiscount = SharedPrefUtil.loadInt(getActivity(), "order_sale_off_2nd", 0);
        } else if (totalorderCount == 2) {
            //case total order count equal = 2, showing third popup
            persentDiscount = SharedPrefUtil.loadInt(getActivity(), "order_sale_off_3rd", 0);
        } else  {
            persentDiscount = 0;
        }
        // The bonus start time is saved only the first time, so reopening the sheet keeps the
        // original start. Duration and percent are overwritten on every call.
        if (SharedPrefUtil.loadLong(activity, "PREF_BONUS_TIME_STARTED", 0L) == 0){
            SharedPrefUtil.saveLong(activity, "PREF_BONUS_TIME_STARTED", System.currentTimeMillis());
        }
        SharedPrefUtil.saveInt(activity, "PREF_DISCOUNT_TIME", timeDiscount);
        SharedPrefUtil.saveFloat(activity, "PREF_DISCOUNT_BONUS_PERCENT", persentDiscount);

        myBottomSheetDialog = new BonusRewardBottomSheetDialog(getActivity(), this ,persentDiscount, timeDiscount, true);
        myBottomSheetDialog.setCanceledOnTouchOutside(true);
        myBottomSheetDialog.show();
    }

    @Override
    public void onViewall() {
        //show fragment shop
        AnalyticsLog.logEvent(activity, "2_3_order_popup_Viewallbutton", "2_3_order_popup_Viewallbutton");
        // Hides the sheet, then goes to the plain shop if the bonus already started, or to the
        // shop with the bonus popup if not.
        myBottomSheetDialog.hide();
        if (SharedPrefUtil.loadBoolean(activity, "PREF_START_BONUS", false)){
            if ( activity instanceof HomeActivity){
                ((HomeActivity) activity).goToShop();
            }
        } else {
            if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).goToShopAndShowBonus();
            }
        }

    }

    @Override
    public void onBuyingClickBottom(ProductItem productItem) {
        //do nothing

    }

    @Override
    public void onItemClickBtoom(ProductItem productItem) {

        // Opens the shop product detail with RC_OPEN_PRODUCT_DETAIL as its request code.
        ShopProductDetailActivity.startActivity(activity, productItem.getId(), RC_OPEN_PRODUCT_DETAIL);
    }

    //Don't set time discount
    @Override
    public void onHide() {
        // Closing the sheet sets the bet bonus flag and rewires the buttons, so the bonus button
        // replaces add-product and later bet taps take the flagged branch of
        // needShowingPopupLowPrice.
        SharedPrefUtil.saveBoolean(getActivity(), "PREF_BET_SHOW_BONUS", true);
        setupFabBonus();
        AnalyticsLog.logEvent(activity, "2_3_order_popup_close_shadow_area", "2_3_order_popup_close_shadow_area");
    }

    @Override
    public void onOpenShop() {
        // Hides the last sheet, then opens the plain shop when the host is HomeActivity.
        myBottomSheetDialog.hide();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).goToShop();
        }
    }


}
