/*
 * Drives one product's detail screen. It reads a product id and a discount flag from the launching
 * intent, then fetches the product, its three latest comments, its latest bets and related
 * products from the web service, and shows price, ticket counts, winners and the current user's
 * ticket numbers. onCreate sets up the ad SDKs, views and the related grid once; onResume
 * re-fetches the product, credit label and latest bets and checks for a pending video reward each
 * time the screen returns. Buying a ticket posts to the service, stores the returned credit and
 * adds the returned ticket number to the in-memory model before redrawing. Ad callbacks only set
 * flags, which vungleResume or onAdClosed later turn into a credit request, and several dialogs
 * end the screen with a result code for the caller.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.ads.fullscreen.FullScreenVideo;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnVideoEnded;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.PagerListImageAdapter;
import com.quamedor.onedollar.adapters.RelatedProductsAdapter;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.interfaces.IBaseActionActivityListener;
import com.quamedor.onedollar.interfaces.IDialogConfirm;
import com.quamedor.onedollar.interfaces.IDialogGetMoreFree;
import com.quamedor.onedollar.interfaces.IDialogProductDetailListener;
import com.quamedor.onedollar.models.Comment;
import com.quamedor.onedollar.models.ListComment;
import com.quamedor.onedollar.models.PayPalDescription;
import com.quamedor.onedollar.models.PayPalResponse;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.models.UserModel;
import com.quamedor.onedollar.models.WhoBet;
import com.quamedor.onedollar.models.WhoBetsResponse;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.ImageLoader;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.AutoScrollViewPager;
import com.quamedor.onedollar.views.viewpagerindicator.CirclePageIndicator;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener: onClick dispatches on the clicked view's id, so each clickable
 * view registered in initViews needs a matching case there. It also fills the listener interface;
 * several of those methods are empty here because this screen has no search, cart or counters.
 */
public class ViewProductDetailActivity extends BaseAppCompatActivity implements IBaseActionActivityListener,
        View.OnClickListener {
    private static final String TAG = "ViewProduct";
    /**
     * Gate for buyTicketForItem, which does nothing while this is false. The bet button click sets
     * it back to true, and onRightToolbarClick sets it to false before showing the rewards dialog.
     */
    private boolean isBuying = true;

    private Result mProductModel;
    private Gson mGson;

    private ImageView mIvAvatar;
    private TextView mTvBet;
    private TextView mTvUserName;
    private TextView mTvTotalBet;
    private TextView mTvListNumberBet;
    private TextView mTvTime;
    private RelativeLayout mRlListNumberBet;
    private LinearLayout mLnViewUserDetail;
    private LinearLayout mLnRelatedProducts;
    private TextView mTvTapToClose;
    /**
     * Static, so it is shared by every instance of this activity. displayLatestBetsUI replaces it
     * with a new Handler on each call, and the fade-in listener in betDisplayingRunnable posts the
     * next step through whichever handler is current.
     */
    private static Handler sDisplayBetHandler;
    private ImageView mCupView;
    private LinearLayout ll_bet;
    // do we need to show the full bet number
    private boolean isShowFullBetNumber = false;

    // data for products
    private int mProductID;
    private TextView mTvProductDetailNumber;
    private TextView mTvProductDetailDescription;
    private TextView mTvProductDetailName;
    private ImageButton imbReport;
    private AutoScrollViewPager mVpListImageProduct;
    private PagerListImageAdapter mPagerListImageAdapter;
    private LinearLayout mLoadingView;
    /**
     * Comes from the launching intent. It is read by displayUI to choose the discounted price and
     * background, and it is passed unchanged to related products opened from the grid.
     */
    private boolean mIsDiscounting;
    private FrameLayout mFlBet;
    private FrameLayout mFlWinnerSecond;
    private FrameLayout mFlWinnerThird;

    private FrameLayout mFlWinner;
    private TextView mTvUserNameWinner;
    private TextView mTvNumberWinner;
    private ImageView mIvAvartaWinner;
    private RelativeLayout mLayoutWinnerNumber;
    private LinearLayout mLayoutWinnerName;

    private TextView mTvUserNameWinnerSecond;
    private TextView mTvNumberWinnerSecond;
    private ImageView mIvAvartaWinnerSecond;
    private LinearLayout mLayoutWinnerNameSecond;
    private RelativeLayout mLayoutWinnerNumberSecond;

    private TextView mTvUserNameWinnerThird;
    private TextView mTvNumberWinnerThird;
    private ImageView mIvAvartaWinnerThird;
    private LinearLayout mLayoutWinnerNameThird;
    private RelativeLayout mLayoutWinnerNumberThird;

    private TextView mTvBetForFree;
    private TextView mTvViewAllComment;
    private LinearLayout mLayoutShowHideComment;
    private LinearLayout mLayoutViewComment;
    private RelativeLayout mRlPosComment;
    private TextView mTvTextDateDeal;
    private ImageView mIvNextDeal;
    private RelativeLayout mRLBetDeal;
    private ImageView mIvWhoBet;
    private CirclePageIndicator mIndicator;
    private TextView mTvDollarIcon;
    private TextView mTvRetailPrice;
    private TextView mTvInstallApp;
    private ImageView mIvShowMoreDescription;

    /**
     * Stays null until the related-products request returns a non-empty array, so the adapter is
     * created with a null list and gets its data later through setData.
     */
    private List<Result> mRelatedProducts;
    private GridView mGvRelated;
    private RelatedProductsAdapter mRelatedProductsAdapter;
    private LinearLayout lnLatestBets;
    /**
     * Holds up to ten prebuilt rows, one per latest bet. betDisplayingRunnable adds them to
     * lnLatestBets one at a time, using mBetDisplayIndex as its cursor.
     */
    private List<TextView> mTvLatestBets;
    private ProgressBar progressBarTickets;

    private OnAdClicked onAdClicked;
    private OnAdClosed onAdClosed;
    private OnVideoEnded onVideoEnded;
    private FullScreenVideo fullscreen;
    private OnAdError onAdError;
    String placementID;
    private OnAdLoaded onAdLoaded;
    private ScrollView mScrollView;

    /**
     * Index into mTvLatestBets of the next row to add. displayLatestBetsUI resets it to zero, and
     * each run of betDisplayingRunnable advances it by one.
     */
    private int mBetDisplayIndex = 0;

    /**
     * Shared SDK instance, taken once when the activity object is built. initVungleSDK,
     * vungleResume and showVungLe all act on it.
     */
    final VunglePub vunglePub = VunglePub.getInstance();
    private String app_id;
    /**
     * One-element array built in initVungleSDK. Element 0 is the only placement that is checked
     * for playability and played.
     */
    private String[] placement_list;
    private boolean iswasCallToActionClicked;
    /**
     * Set to true by onAdEnd and read once by vungleResume, which asks for the video reward and
     * then clears it, so each finished video leads to at most one reward request.
     */
    private boolean isOpenVungLe;
    /**
     * Set to true only by the full-screen ad's click callback and reset by openAppNext before each
     * showing. onAdClosed asks for a reward only when this flag and isShowGooglePlay are both
     * true.
     */
    private boolean isCliskInstall = false;
    private boolean isShowGooglePlay = false;

    /**
     * Opens the detail screen only when a connection is present; otherwise it shows a toast and
     * launches nothing. The id and discount flag travel as intent extras read back in onCreate.
     * Request code 10009 makes this screen's setResult calls reach the caller's onActivityResult,
     * and the transition is set right after the start so it applies to this launch.
     */
    public static void startProductDetailScreen(Activity activity, int productID, boolean isDiscounting) {
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, activity.getString(R.string.msg_err_no_internet));
        } else {
            Intent detailProduct = new Intent(activity, ViewProductDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("INTENT_PRODUCT_ID", productID);
            bundle.putBoolean("INTENT_PRODUCT_DISCOUNT", isDiscounting);
            detailProduct.putExtras(bundle);
            activity.startActivityForResult(detailProduct, 10009);
            activity.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ad SDKs are set up before the layout is inflated. initViews must run before
        // initRelatedProductsGrid and the earn-button animation, because both use views it binds.
        // The product itself is not requested here but in onResume, so mProductModel stays null
        // until the first response arrives.
        super.onCreate(savedInstanceState);
        setupAppNext();
        initVungleSDK();
        setContentView(R.layout.activity_detail_product);
        if (getIntent() != null) {
            // A missing extra leaves the id at -1, and every later request would then be built for
            // product -1.
            this.mProductID = getIntent().getIntExtra("INTENT_PRODUCT_ID", -1);
            this.mIsDiscounting = getIntent().getBooleanExtra("INTENT_PRODUCT_DISCOUNT", false);
        }
        mGson = new Gson();
        initViews();
        initRelatedProductsGrid();
        loadRelatedProduct();
        startDimAnimationForEarnButton();
    }

    /**
     * Binds every view and registers click targets. The related-products section, cup icon,
     * bet-for-free label and show-more arrow all start hidden, and later data decides whether each
     * is shown.
     */
    private void initViews() {
        ll_bet = (LinearLayout) findViewById(R.id.ll_bet);
        mLnRelatedProducts = (LinearLayout) findViewById(R.id.ln_related_product);
        mLnRelatedProducts.setVisibility(View.GONE);
        mCupView = (ImageView) findViewById(R.id.cup_view);
        mCupView.setVisibility(View.GONE);

        mLoadingView = (LinearLayout) findViewById(R.id.layout_prgress_bar);
        mIvAvatar = (ImageView) findViewById(R.id.ivAvatar);
        mTvBet = (TextView) findViewById(R.id.iv_bet);
        lnLatestBets = (LinearLayout) findViewById(R.id.ln_latest_bets);
        mFlBet = (FrameLayout) findViewById(R.id.fl_bet);
        mFlBet.setOnClickListener(this);
        progressBarTickets = (ProgressBar) findViewById(R.id.progressBarTickets);
        mTvRetailPrice = (TextView) findViewById(R.id.tv_retail_price);
        Typeface face = OneDollarApplication.getInstance().getFaceNeon();

        mTvBet.setTypeface(face);

        mTvDollarIcon = (TextView) findViewById(R.id.tv_dollar_ic);
        mTvDollarIcon.setTypeface(face);

        mTvBetForFree = (TextView) findViewById(R.id.tv_bet_for_free);
        mTvBetForFree.setOnClickListener(this);
        // The label text comes from a preference key, with a string resource as the fallback.
        // startDimAnimationForEarnButton and the tv_bet_for_free click case repeat this same
        // lookup, so the case-insensitive comparison holds until code elsewhere changes the label.
        mTvBetForFree.setText(SharedPrefUtil.loadString(this, "text_try_a_new_app",
                getString(R.string.bet_for_free)));
        mTvBetForFree.setVisibility(View.GONE);

        mIvShowMoreDescription = (ImageView) findViewById(R.id.imvShowMoreDes);
        mIvShowMoreDescription.setVisibility(View.GONE);

        findViewById(R.id.rl2).setOnClickListener(this);

        mVpListImageProduct = (AutoScrollViewPager) findViewById(R.id.viewpager_list_image_product);
        mPagerListImageAdapter = new PagerListImageAdapter(this);
        // Keeps two image pages on each side of the current page alive in the pager, so swiping to
        // nearby photos does not rebuild them.
        mVpListImageProduct.setOffscreenPageLimit(2);
        mVpListImageProduct.setAdapter(mPagerListImageAdapter);

        mTvProductDetailNumber = (TextView) findViewById(R.id.tvProductDetailNumber);
        mTvProductDetailDescription = (TextView) findViewById(R.id.tvProductDetailDescription);
        mTvProductDetailName = (TextView) findViewById(R.id.tvProductDetailName);
        mTvUserName = (TextView) findViewById(R.id.tvUserName);
        mTvTotalBet = (TextView) findViewById(R.id.tv_totalBet);

        mTvTapToClose = (TextView) findViewById(R.id.tv_tap_to_close);
        mTvTapToClose.setOnClickListener(this);

        mTvListNumberBet = (TextView) findViewById(R.id.tv_listNumberBet);
        mTvListNumberBet.setOnClickListener(this);
        mTvTime = (TextView) findViewById(R.id.tvProductDetailTime);
        mRlListNumberBet = (RelativeLayout) findViewById(R.id.rl_listNumberBet);
        mRlListNumberBet.setOnClickListener(this);

        mLnViewUserDetail = (LinearLayout) findViewById(R.id.rlViewUserDetail);
        mLnViewUserDetail.setOnClickListener(this);
        mRlPosComment = (RelativeLayout) findViewById(R.id.rlPosComment);
        mRlPosComment.setOnClickListener(this);

        imbReport = (ImageButton) findViewById(R.id.imv_report);
        imbReport.setOnClickListener(this);

        mFlWinner = (FrameLayout) findViewById(R.id.fl_layout_winner);
        mTvUserNameWinner = (TextView) findViewById(R.id.tv_username_winner);
        mTvNumberWinner = (TextView) findViewById(R.id.tv_number_winner);
        mIvAvartaWinner = (ImageView) findViewById(R.id.iv_avarta_winner);
        mLayoutWinnerName = (LinearLayout) findViewById(R.id.layout_winner_name);
        mLayoutWinnerNumber = (RelativeLayout) findViewById(R.id.layout_winner_numer);

        // for second winner
        mFlWinnerSecond = (FrameLayout) findViewById(R.id.fl_layout_winner_second);
        mTvUserNameWinnerSecond = (TextView) findViewById(R.id.tv_username_winner_second);
        mTvNumberWinnerSecond = (TextView) findViewById(R.id.tv_number_winner_second);
        mIvAvartaWinnerSecond = (ImageView) findViewById(R.id.iv_avarta_winner_second);
        mLayoutWinnerNameSecond = (LinearLayout) findViewById(R.id.layout_winner_name_second);
        mLayoutWinnerNumberSecond = (RelativeLayout) findViewById(R.id.layout_winner_numer_second);
        TextView tvIconNumber = (TextView) findViewById(R.id.iv_number_winner_second);
        tvIconNumber.setTypeface(face);

        //for third winner
        mFlWinnerThird = (FrameLayout) findViewById(R.id.fl_layout_winner_third);
        mTvUserNameWinnerThird = (TextView) findViewById(R.id.tv_username_winner_third);
        mTvNumberWinnerThird = (TextView) findViewById(R.id.tv_number_winner_third);
        mIvAvartaWinnerThird = (ImageView) findViewById(R.id.iv_avarta_winner_third);
        mLayoutWinnerNameThird = (LinearLayout) findViewById(R.id.layout_winner_name_third);
        mLayoutWinnerNumberThird = (RelativeLayout) findViewById(R.id.layout_winner_numer_third);
        TextView tvIconNumberThird = (TextView) findViewById(R.id.iv_number_winner_third);
        tvIconNumberThird.setTypeface(face);

        mTvViewAllComment = (TextView) findViewById(R.id.textview_viewallcomment);
        mLayoutShowHideComment = (LinearLayout) findViewById(R.id.layout_show_hide_comment);

        mTvTextDateDeal = (TextView) findViewById(R.id.textview_date_deal);
        mIvNextDeal = (ImageView) findViewById(R.id.ic_next_deal);
        mRLBetDeal = (RelativeLayout) findViewById(R.id.layout_bet_deal);
        mRLBetDeal.setOnClickListener(this);

        mIvWhoBet = (ImageView) findViewById(R.id.iv_who_bet);
        mIvWhoBet.setOnClickListener(this);

        mLayoutViewComment = (LinearLayout) findViewById(R.id.rlViewAllComment);
        mLayoutViewComment.setOnClickListener(this);

        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        // The two dimensions set the scroll threshold. It equals the product image height minus
        // the bet bar height, which is the scroll offset at which the image has scrolled up behind
        // the bar.
        final int defaultHeightImage = getResources().getDimensionPixelOffset(
                R.dimen.default_profile_view_product_image_size);
        final int defaultHeightImageBet = getResources().getDimensionPixelOffset(
                R.dimen.view_product_detail_layout_bet_height);
        // Recomputed on every scroll change. For example, with a 300px image and a 60px bet bar
        // the threshold is 240, so at scrollY 241 the action bar turns green and at 240 or less it
        // turns transparent again.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = mScrollView.getScrollY();
                if (scrollY > (defaultHeightImage - defaultHeightImageBet)) {
                    setBackgroundActionBar(R.color.main_green);
                } else {
                    setBackgroundActionBar(android.R.color.transparent);
                }
            }
        });


        //indicator
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // Binding the indicator to the same pager makes its dots follow both manual swipes and
        // auto-scroll.
        mIndicator.setViewPager(mVpListImageProduct);
        mIndicator.setStrokeColor(getResources().getColor(android.R.color.transparent));
        mIndicator.setFillColor(getResources().getColor(R.color.white));
        mIndicator.setPageColor(getResources().getColor(R.color.gray3));

        mTvInstallApp = (TextView) findViewById(R.id.tv_install_app_get_rewards);
        // Same preference-with-fallback pattern as the bet-for-free label, applied to the bottom
        // earn button. Clicks on that button always go to the video path.
        mTvInstallApp.setText(SharedPrefUtil.loadString(this, "text_watch_videos", getString(R.string.install_app_get_rewards)));
        findViewById(R.id.tv_install_app_get_rewards).setOnClickListener(this);
    }

    /**
     * Runs two seconds after each displayUI. The pager moves every 5000 ms, wraps from the last
     * page back to the first, and stops when the user touches it. The null check covers calls made
     * before initViews has bound the pager.
     */
    private void startAutoSlideImages() {
        if (mVpListImageProduct != null) {
            mVpListImageProduct.startAutoScroll();
            mVpListImageProduct.setInterval(5000);
            mVpListImageProduct.setCycle(true);
            mVpListImageProduct.setStopScrollWhenTouch(true);
        }
    }


    /**
     * Creates the grid adapter with mRelatedProducts, which is still null at this point. A tap on
     * a related item opens another instance of this screen for that item, carrying the current
     * discount flag, and logs an analytics event.
     */
    private void initRelatedProductsGrid() {
        mGvRelated = (GridView) findViewById(R.id.gv_related_product);
        mRelatedProductsAdapter = new RelatedProductsAdapter(this, mRelatedProducts,
                new RelatedProductsAdapter.RelatedProductsAdapterListener() {
                    @Override
                    public void onItemClick(Result item) {

                        ViewProductDetailActivity.startProductDetailScreen(ViewProductDetailActivity.this,
                                item.getId(), mIsDiscounting);
                        AnalyticsLog.logEvent(ViewProductDetailActivity.this, "PD_related",
                                "PD_related");
                    }
                });
        mGvRelated.setAdapter(mRelatedProductsAdapter);
    }


    /**
     * Sizes the grid so that all rows fit inside the outer ScrollView and the grid does not scroll
     * by itself. For a 1080px-wide display, each cell is 1080/3-30 = 330px. Seven items give 7/3 =
     * 2 rows plus one for the remainder, so 3 rows and a height of 3*330 + 3*5 = 1005px. An empty
     * or null list keeps the zero-height params and leaves the section hidden.
     */
    private void adjustGridviewLayout() {
        int iDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        int iImageWidth = iDisplayWidth / 3 - 30;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        if (mRelatedProducts != null && mRelatedProducts.size() > 0) {
            mLnRelatedProducts.setVisibility(View.VISIBLE);
            int rows = mRelatedProducts.size() / 3;
            if (mRelatedProducts.size() % 3 != 0) {
                rows += 1;
            }
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rows * iImageWidth
                    + rows * 5);
        }
        mGvRelated.setLayoutParams(params);
        mGvRelated.setColumnWidth(iImageWidth);
        mGvRelated.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        mRelatedProductsAdapter.setImageSize(iImageWidth, iImageWidth);
        // Changing the grid height moves the content, so the scroll view is sent back to the top.
        this.mScrollView.scrollTo(0, 0);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Each return to the foreground re-fetches the product and refreshes the credit label. It
        // also restarts the latest-bets ticker and, when a video has ended, asks for the reward.
        // This is how changes made on other screens, such as a new bet or a top-up, show up here.
        super.onResume();
        getProductDetail(mProductID);
        updateUITicket();
        getLatestBets();
        vungleResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit transition must be set right after the activity finishes in order to apply to
        // the closing animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Returns the ticket-number strip to its collapsed form: a fixed short height, one line
     * centered vertically, content width, no left margin on the total count, and the tap-to-close
     * label hidden. It changes the same properties that showFullListBet sets, so any property
     * added to one must be restored in the other.
     */
    public void hideFullListBet() {
        ViewGroup.LayoutParams layoutParamsRlListNumberBet = mRlListNumberBet.getLayoutParams();
        layoutParamsRlListNumberBet.height = getResources().getDimensionPixelOffset(
                R.dimen.view_product_detail_number_height);
        mRlListNumberBet.setLayoutParams(layoutParamsRlListNumberBet);

        mTvListNumberBet.setSingleLine(true);
        mTvListNumberBet.setGravity(Gravity.CENTER_VERTICAL);
        // Lets the text scroll inside the fixed height when the numbers do not fit.
        mTvListNumberBet.setMovementMethod(new ScrollingMovementMethod());
        mTvListNumberBet.setPadding(getResources().getDimensionPixelSize(
                R.dimen.view_product_detail_number_paddingLeft), 0, getResources().getDimensionPixelSize(
                R.dimen.view_product_detail_number_paddingRight), 0);

        RelativeLayout.LayoutParams layoutParamsTvListNumberBet = (RelativeLayout.LayoutParams) mTvListNumberBet
                .getLayoutParams();
        layoutParamsTvListNumberBet.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mTvListNumberBet.setLayoutParams(layoutParamsTvListNumberBet);

        RelativeLayout.LayoutParams layoutParamsTvTotalBet = (RelativeLayout.LayoutParams) mTvTotalBet.getLayoutParams();
        layoutParamsTvTotalBet.leftMargin = 0;
        mTvTotalBet.setLayoutParams(layoutParamsTvTotalBet);

        mTvTapToClose.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_bet:
                // The top-up-to-unlock check comes first, and when it applies no purchase is
                // tried. Otherwise isBuying is set back to true, because onRightToolbarClick may
                // have cleared it. The stored credit is only a local check: the server can still
                // reject the bet with NOT_ENOUGH_CREDITS, which buyTicketForItem handles.
                if (CommonUtil.needToShowTopupToUnlockPopup(this, mProductModel)) {
                    showDialogTopupToUnlock();
                } else {
                    isBuying = true;
                    float userCredit = SharedPrefUtil.loadFloat(this, "PREF_CREDIT",
                            0F);
                    if (userCredit > 0) {
                        buyTicketForItem();
                    } else {
                        showDialogHowToGetRewards();
                    }

                    AnalyticsLog.logEvent(this, "PD_BET_button", "PD_BET_button");
                }
                break;
            case R.id.imv_report:
                showReportDialog();
                break;

            case R.id.iv_who_bet:
                // The product id comes from the intent, not from the loaded model, so this works
                // before the product response arrives.
                Intent whoBet = new Intent(this, ListUserBetActivity.class);
                whoBet.putExtra("INTENT_PRODUCT_ID", mProductID);
                startActivity(whoBet);
                AnalyticsLog.logEvent(this, "BET_PD_whobet", "BET_PD_whobet");
                break;

            case R.id.layout_bet_deal:
                // Passes the full product model as JSON so the chat screen does not have to fetch
                // it again. The extra INTENT_CHAT_WINNER is set to false for this entry point.
                Intent chatIntent = new Intent(this, ChatUserActivity.class);
                Bundle bundle = new Bundle();
                String strJsonProductDetail = mGson.toJson(mProductModel);
                bundle.putString("INTENT_PRODUCT_DETAIL", strJsonProductDetail);
                bundle.putBoolean("INTENT_CHAT_WINNER", false);
                chatIntent.putExtras(bundle);
                startActivity(chatIntent);
                break;
            case R.id.rl2:
                // Works as a toggle keyed on the current max-lines value. Any value other than 3,
                // including the layout's initial value if that differs, collapses to three lines
                // with a down arrow; exactly 3 expands to unlimited lines with an up arrow. Only
                // the expand path logs an event.
                if (mTvProductDetailDescription.getMaxLines() != 3) {
                    mTvProductDetailDescription.setMaxLines(3);
                    mIvShowMoreDescription.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    mTvProductDetailDescription.setMaxLines(Integer.MAX_VALUE);
                    mIvShowMoreDescription.setImageResource(R.drawable.ic_arrow_up);
                    AnalyticsLog
                            .logEvent(this, "PD_open_close_description", "PD_open_close_description");
                }
                break;
            case R.id.rlViewUserDetail:
                if (mProductModel != null) {
                    Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
                    // Compares the creator with the stored user id, which defaults to -1, so the
                    // profile screen knows whether it is showing the viewer's own profile. Its
                    // RESULT_OK under request 10008 is passed back to this screen's caller in
                    // onActivityResult.
                    int currentUserId = SharedPrefUtil.loadInt(this, "PREF_ID", -1);
                    int otherUserId = mProductModel.getCreator().getId();
                    intent.putExtra("INTENT_IS_CURRENT_USER", currentUserId == otherUserId);
                    intent.putExtra("INTENT_USER_ID", otherUserId);
                    startActivityForResult(intent, 10008);
                }
                break;
            case R.id.rl_listNumberBet:
                // Tapping the container always expands and sets the flag to true, so the next tap
                // on the number text itself collapses.
                this.showFullListBet();
                isShowFullBetNumber = true;
                break;
            // Opens the same comment screen with the same extras as the view-all row below. This
            // path also logs an analytics event.
            case R.id.rlPosComment:
                if (mProductModel != null) {
                    AnalyticsLog.logEvent(this, "PD_post", "PD_post");
                    Intent intent = new Intent(getApplicationContext(), CommentActivity.class);
                    intent.putExtra("INTENT_PRODUCT_ID", mProductModel.getId());
                    intent.putExtra("INTENT_SHOW_COMMENT", true);
                    startActivity(intent);
                }
                break;
            case R.id.rlViewAllComment:
                if (mProductModel != null) {
                    Intent intent = new Intent(getApplicationContext(), CommentActivity.class);
                    intent.putExtra("INTENT_PRODUCT_ID", mProductModel.getId());
                    intent.putExtra("INTENT_SHOW_COMMENT", true);
                    startActivity(intent);
                }
                break;

            case R.id.tv_listNumberBet:
                // A plain toggle: the flag records the state the strip is in now and is flipped
                // after the layout change.
                if (!isShowFullBetNumber) {
                    this.showFullListBet();
                } else {
                    this.hideFullListBet();
                }
                isShowFullBetNumber = !isShowFullBetNumber;
                break;

            case R.id.tv_tap_to_close:
                this.hideFullListBet();
                isShowFullBetNumber = false;
                break;

            case R.id.tv_bet_for_free:
                // The label is compared, ignoring case, with the stored or default earn text. When
                // they match, a rewarded video is played and the pulsing animation is stopped.
                // When they differ, for example after vungleResume or onAdClosed has reset the
                // label to the bet_for_free resource and the stored text differs from it, the
                // get-more-free dialog is shown instead and its select action sends an invite.
                if (SharedPrefUtil.loadString(this, "text_try_a_new_app", getString(R.string.bet_for_free))
                        .toUpperCase()
                        .equals(mTvBetForFree.getText().toString().toUpperCase())) {
                    showVungLe();
                    AnalyticsLog.logEvent(this, "PD_EARN_chartboost",
                            "PD_EARN_chartboost");
                    mTvBetForFree.clearAnimation();
                } else {
                    DialogUtil.showDialogGetMoreFree(this, new IDialogGetMoreFree() {
                        @Override
                        public void onSelect() {
                            CommonUtil.sendMessageInviteUseApp(ViewProductDetailActivity.this);
                        }

                        @Override
                        public void onClose() {
                        }
                    });
                    AnalyticsLog.logEvent(this, "BET_PD_betforfree",
                            "BET_PD_betforfree");
                }
                break;

            case R.id.tv_install_app_get_rewards:
                // Always goes to the video path, with no label comparison, and logs a separate
                // analytics event from the one above.
                showVungLe();
                AnalyticsLog.logEvent(this, "PD_EARN_CHARTBOOST_bottom",
                        "PD_EARN_CHARTBOOST_bottom");

                break;
        }
    }

    @Override
    protected void onLeftToolbarClick() {
        // Calls the superclass back handler directly, skipping this class's onBackPressed
        // override, so the transition is set again here to give the same exit animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Runs only while the label still matches the stored earn text, which holds right after
     * initViews. The two animations restart each other when they end, pulsing the alpha between
     * 0.3 and 1.0. Each leg takes 1000 ms after a 500 ms offset, so a full cycle lasts 3 s and
     * repeats until clearAnimation is called in onClick.
     */
    private void startDimAnimationForEarnButton() {
        if (SharedPrefUtil.loadString(this, "text_try_a_new_app",
                getString(R.string.bet_for_free))
                .toUpperCase()
                .equals(mTvBetForFree.getText().toString().toUpperCase())) {
            final Animation fadeIn = new AlphaAnimation(0.3f, 1.0f);
            fadeIn.setDuration(1000);
            fadeIn.setStartOffset(500);
            final Animation fadeOut = new AlphaAnimation(1.0f, 0.3f);
            fadeOut.setDuration(1000);
            fadeOut.setStartOffset(500);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mTvBetForFree.startAnimation(fadeOut);
                }
            });
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mTvBetForFree.startAnimation(fadeIn);
                }
            });
            mTvBetForFree.startAnimation(fadeOut);
        }
    }

    private void showDialogTopupToUnlock() {
        // Each dialog button dismisses the dialog, logs its own event and finishes with a distinct
        // result code, 10015 or 10011. The caller that started this screen with request code 10009
        // receives that code.
        DialogUtil.showDialogTopupToUnlock(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dismissDialog();
                AnalyticsLog.logEvent(ViewProductDetailActivity.this, "popup_gotosponsored",
                        "popup_gotosponsored");
                ViewProductDetailActivity.this.setResult(10015);
                ViewProductDetailActivity.this.finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dismissDialog();
                AnalyticsLog.logEvent(ViewProductDetailActivity.this, "popup_gotoshop",
                        "popup_gotoshop");
                ViewProductDetailActivity.this.setResult(10011);
                ViewProductDetailActivity.this.finish();
            }
        });
    }

    /**
     * Expands the ticket-number strip to its maximum height with multi-line, top-left aligned,
     * full-width text and bottom padding. It shifts the total count right by a margin and shows
     * the tap-to-close label. hideFullListBet undoes each of these changes.
     */
    public void showFullListBet() {
        ViewGroup.LayoutParams layoutParamsRlListNumberBet = mRlListNumberBet.getLayoutParams();
        layoutParamsRlListNumberBet.height = getResources().getDimensionPixelOffset(
                R.dimen.view_product_detail_number_height_max);
        mRlListNumberBet.setLayoutParams(layoutParamsRlListNumberBet);

        mTvListNumberBet.setSingleLine(false);
        mTvListNumberBet.setGravity(Gravity.LEFT | Gravity.TOP);
        mTvListNumberBet.setMovementMethod(new ScrollingMovementMethod());
        mTvListNumberBet.setPadding(
                getResources().getDimensionPixelSize(R.dimen.view_product_detail_number_paddingLeft_max),
                0,
                getResources().getDimensionPixelSize(R.dimen.view_product_detail_number_paddingRight_max),
                getResources().getDimensionPixelSize(R.dimen.view_product_detail_number_paddingBottom_max));

        RelativeLayout.LayoutParams layoutParamsTvListNumberBet = (RelativeLayout.LayoutParams) mTvListNumberBet
                .getLayoutParams();
        layoutParamsTvListNumberBet.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mTvListNumberBet.setLayoutParams(layoutParamsTvListNumberBet);

        RelativeLayout.LayoutParams layoutParamsTvTotalBet = (RelativeLayout.LayoutParams) mTvTotalBet.getLayoutParams();
        layoutParamsTvTotalBet.leftMargin = getResources().getDimensionPixelOffset(
                R.dimen.view_product_detail_textview_total_number_max);
        mTvTotalBet.setLayoutParams(layoutParamsTvTotalBet);
        mTvTapToClose.setVisibility(View.VISIBLE);

    }

    // buy a ticket for this item
    @Override
    public void buyTicketForItem() {

        // Needs a connection, a loaded product and isBuying true; without a loaded product or with
        // isBuying false it returns without any feedback. It posts the product id to bets/ with
        // the stored token. On success the order matters: first the returned credit is stored and
        // shown, then the returned ticket number is added to the model, and only then does the
        // base class's addOneBuyItem run.
        if (ConnectionUtil.hasInternetConnection(this)) {


            if (this.mProductModel != null && isBuying) {
                showProgressDialog("Processing data");
                RequestParams rq = new RequestParams();
                rq.put("product", mProductModel.getId());
                WebServicesManager.post(true, this, "bets/", rq, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        hideProgressDialog();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "Bet result success " + response);
                        try {
                            // The server sends back the new balance, and that value is stored
                            // instead of subtracting locally. If the key is missing, the exception
                            // is logged and the bet is still added below.
                            float updatedCredit = (float) response.getDouble("updated_credits");
                            ViewProductDetailActivity.this.subtractOneDalar(updatedCredit);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        // add bet to product
                        ViewProductDetailActivity.this.addBetToProduct(response);

                        hideProgressDialog();

                        ViewProductDetailActivity.this.addOneBuyItem();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.e(TAG, "bet result fail " + throwable);
                        UiUtil.showShortToast(getString(R.string.bet_fail));
                        hideProgressDialog();
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "Bet result fail " + errorResponse);
                        try {
                            String message = errorResponse.getString("detail");
                            if ("NOT_ENOUGH_CREDITS".equals(message)) {
                                showDialogHowToGetRewards();
                            } else {
                                UiUtil.showShortToast(getString(R.string.bet_fail));
                            }
                        } catch (Exception ex) {
                            Log.d("BetFragment", "Error", ex);
                            UiUtil.showShortToast(getString(R.string.bet_fail));
                        }

                        hideProgressDialog();
                    }
                }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
            }
        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }
    }


    /**
     * Despite its name, it stores the balance it is given instead of subtracting one, and then
     * redraws the toolbar credit label from preferences.
     */
    public void subtractOneDalar(float updatedCredit) {
        // update content to top bar
        SharedPrefUtil.saveFloat(this, "PREF_CREDIT", updatedCredit);
        updateUITicket();
    }

    /**
     * Two exits, each dismissing the dialog, logging and finishing with result code 10012 or 10011
     * so the caller can go to the matching screen.
     */
    private void showDialogHowToGetRewards() {
        DialogUtil.showDialogHowToGetRewards(this, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.dismissDialog();
                        AnalyticsLog.logEvent(ViewProductDetailActivity.this,
                                "popup_howtoget_BONUS FEED",
                                "popup_howtoget_BONUS FEED");
                        ViewProductDetailActivity.this.setResult(10012);
                        ViewProductDetailActivity.this.finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.dismissDialog();
                        AnalyticsLog.logEvent(ViewProductDetailActivity.this, "popup_howtoget_SHOP",
                                "popup_howtoget_SHOP");
                        ViewProductDetailActivity.this.setResult(10011);
                        ViewProductDetailActivity.this.finish();
                    }
                });
    }

    /**
     * Add bet to this product.
     *
     * @param response
     *            is response from server
     */
    public void addBetToProduct(JSONObject response) {
        if (response != null) {
            try {
                int numberBet = response.getInt("number");
                int soldTickets = response.getInt("sold_tickets");

                mProductModel.getCurrentUserBets().add(numberBet);
                updateListBet();
                mProductModel.setSoldTickets(soldTickets);
                // A non-empty end date marks a date-based draw, which makes updateTicket show the
                // sold count alone.
                updateTicket(soldTickets, mProductModel.getTotalTickets(),
                        !TextUtils.isEmpty(mProductModel.getEndDate()));

                if (SharedPrefUtil.loadBoolean(this, "PREF_IS_FIRST_BET", true)) {
                    DialogUtil.showDialogFirstForBet(this, String.valueOf(numberBet), CommonUtil
                            .printDifference(this, mProductModel.getEndDate(), false), new IDialogConfirm() {
                        @Override
                        public void onOK() {

                            // update for tour guide
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("EXTRA_FIRST_BET_PRODUCT", true);
                            ViewProductDetailActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                            SharedPrefUtil.saveBoolean(ViewProductDetailActivity.this, "PREF_IS_FIRST_BET", false);

                            finish();
                            AnalyticsLog.logEvent(ViewProductDetailActivity.this, "Tour_2",
                                    "Tour_2");
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e("jdoe", "jdoe", ex);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the result is from paypal
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                // The confirmation is read from a fixed extra key, and a missing confirmation
                // leaves the branch without any message.
                PaymentConfirmation confirm = data
                        .getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirm != null) {
                    try {
                        Log.i("ViewProduct", confirm.toJSONObject().toString(4));
                        Log.i(TAG, confirm.getPayment().toJSONObject().toString(4));
                        // Both objects are parsed with Gson from the SDK's JSON text; the indent
                        // of 4 only affects the logged text, not the parsing.
                        PayPalResponse resPaypal = mGson.fromJson(confirm
                                .toJSONObject().toString(4), PayPalResponse.class);
                        PayPalDescription desPaypal = mGson.fromJson(confirm
                                .getPayment().toJSONObject().toString(4), PayPalDescription.class);

                        // Only the state "approved" triggers the base-class postTopup with the
                        // payment id; any other state shows a failure toast.
                        if ("approved".equals(resPaypal.getResponse().getState())) {
                            this.postTopup(0, resPaypal.getResponse().getId(), true, true);
                        } else {
                            UiUtil.showToast(this, "Pay via PayPal unsuccessfull");
                        }
                        // Runs after both branches above, so a purchase is tried whether or not
                        // the payment was approved. It still needs a loaded product and isBuying
                        // true to send anything.
                        this.buyTicketForItem();
                    } catch (JSONException e) {
                        Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                        UiUtil.showToast(this, "Pay via PayPal unsuccessfull");
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == 2) {
                Log.i(TAG,
                        "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                UiUtil.showToast(this, "Pay via PayPal error");
            }
        } else if (requestCode == 10003 && resultCode == Activity.RESULT_OK) {
            // The edit screen reports a deletion through this extra, and this screen then closes
            // itself.
            boolean isDeleted = data.getBooleanExtra("INTENT_IS_DELETE_PRODUCT", false);
            if (isDeleted) {
                this.finish();
            }
        } else if (requestCode == 10007 && resultCode == Activity.RESULT_OK) {
            DialogUtil.showDialogFirstTopup(ViewProductDetailActivity.this,
                    SharedPrefUtil.loadString(ViewProductDetailActivity.this, "PREF_FIRSTNAME", ""));
        } else if (requestCode == 10008 && resultCode == Activity.RESULT_OK) {
            // Forwards the profile screen's result and data unchanged to this screen's own caller,
            // then closes.
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (requestCode == 10013
                && resultCode == 10011) {
            // A 10011 result under request 10013 is passed up to the caller with the same code.
            setResult(10011);
            finish();
        }
    }

    @Override
    protected void onRightToolbarClick() {
        if (mProductModel.getCreator() != null && mProductModel.getCreator().getId() != SharedPrefUtil.loadInt(
                this, "PREF_ID", -1)) {
            isBuying = false;
            showDialogHowToGetRewards();
        }
    }

    @Override
    public void updateUITicket() {
        float userCredit = SharedPrefUtil.loadFloat(this, "PREF_CREDIT", 0F);
        if (userCredit == 0f) {
            setTextColorRightToolbar("$" + CommonUtil.formatFloat(userCredit), R.drawable.shape_bg_rewards_text_red);
        } else {
            setTextColorRightToolbar("$" + CommonUtil.formatFloat(userCredit),
                    R.drawable.shape_bg_rewards_text);
        }
    }

    @Override
    protected int getBackgroundToolbar() {
        // Starts transparent so the toolbar sits over the product image; the scroll listener in
        // initViews switches it between green and transparent afterwards.
        return getResources().getColor(android.R.color.transparent);
    }

    @Override
    protected float getAlphaToolbar() {
        return 1;
    }

    @Override
    protected boolean isRightToolbarShown() {
        return false;
    }

    @Override
    protected int getLeftToolbarImage() {
        return R.mipmap.ic_back_green;
    }

    /**
     * Shows the loading view and requests products/{id}/ with the stored token. Success goes to
     * handleGetProductSuccess, and both failure overloads go to handleGetProductError, which are
     * the only places that hide the loading view again. Without a connection it shows a toast and
     * the current content stays as it is.
     */
    public void getProductDetail(int productID) {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            WebServicesManager.get(true, String.format("products/%s/", productID), null, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "getProductDetail-onSuccess " + response);
                    handleGetProductSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "getProductDetail-onFailure " + errorResponse);
                    handleGetProductError(statusCode, headers, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    handleGetProductError(statusCode, headers, null);
                }
            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
    }

    /**
     * Replaces the whole model with the parsed response, draws it, and only then asks for
     * comments, so comments are always fetched after a product update. A null response only hides
     * the loading view.
     */
    public void handleGetProductSuccess(int statusCode, Header[] headers, JSONObject response) {
        mLoadingView.setVisibility(View.GONE);
        if (response != null) {
            mProductModel = mGson.fromJson(response.toString(), Result.class);
            displayUI();
            this.initLoadComment();

        }
    }

    /**
     * Requests at most three comments by adding limit=3 to the query. The id comes from the
     * intent, not the model. Only the JSON failure overload is overridden, so a failure with a
     * plain-text body leaves the comment section as it was.
     */
    private void initLoadComment() {
        if (ConnectionUtil.hasInternetConnection(this)) {
            mLoadingView.setVisibility(View.GONE);
            String urlGetComment = String.format("products/%s/comments/", mProductID) + "?limit=3";
            WebServicesManager.get(true, urlGetComment, null, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                    mLoadingView.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "initLoadComment-onSuccess " + response);
                    handleInitLoadCommentSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "initLoadComment-onFailure " + errorResponse);
                    handleInitLoadCommentFail(statusCode, headers, errorResponse);
                }
            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }
    }

    private void handleInitLoadCommentSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Removes the previous rows first, because onResume re-runs this chain and would otherwise
        // stack duplicate comments.
        this.mLayoutShowHideComment.removeAllViews();
        ListComment listComment = new Gson().fromJson(response.toString(), ListComment.class);
        if (listComment.getResults() == null || listComment.getResults().size() <= 0) {
            mLayoutViewComment.setVisibility(View.GONE);
        } else {
            mLayoutViewComment.setVisibility(View.VISIBLE);
            // The header shows the server's total count, which can be larger than the number of
            // rows loaded.
            mTvViewAllComment.setText(String.format(getString(R.string.view_all_comment),
                    String.valueOf(listComment.getCount())));
            // The loop goes from the last result down to max(size-3, 0), so it shows at most three
            // rows in reverse order. With 3 results it adds indexes 2, 1 and 0; with 5 results it
            // adds 4, 3 and 2.
            int limit = listComment.getResults().size() - 3;
            if (limit < 0) {
                limit = 0;
            }
            for (int i = listComment.getResults().size() - 1; i >= limit; i--) {
                Comment comment = listComment.getResults().get(i);
                View layoutComment = this.getLayoutInflater().inflate(R.layout.item_view_comment, null);
                TextView tvComment = (TextView) layoutComment.findViewById(R.id.textview_comment);
                // Only the user's full name is wrapped in bold tags, and Html.fromHtml turns the
                // whole line into styled text.
                String sComment = "<b>" + comment.user.getFullName() + "</b> : " + comment.comment;
                tvComment.setText(Html.fromHtml(sComment));
                mLayoutShowHideComment.addView(layoutComment);
            }

        }
    }

    private void handleInitLoadCommentFail(int statusCode, Header[] headers, JSONObject response) {
        mLoadingView.setVisibility(View.GONE);
        mLayoutViewComment.setVisibility(View.GONE);
    }

    /**
     * Hides the loading view and the comment section; the product views keep whatever they showed
     * before.
     */
    public void handleGetProductError(int statusCode, Header[] headers, JSONObject errorResponse) {
        mLoadingView.setVisibility(View.GONE);
        mLayoutViewComment.setVisibility(View.GONE);
    }

    /**
     * Draws the whole product. Ticket price is a string and must parse as a float. With a stored
     * discount fraction p, the price becomes price - p*price: for example 1.00 with p = 0.2 gives
     * 0.80, together with the discount background. A zero fraction or a false discount flag keeps
     * the original price and background.
     */
    public void displayUI() {
        float ticketPriceOriginal = Float.parseFloat(mProductModel.getTicketPrice());
        float discountPercent = SharedPrefUtil.loadFloat(this,
                "PREF_DISCOUNT_DOLLAR_PERCENT", 0.0f);
        float ticketPriceNew;
        if (mIsDiscounting && discountPercent != 0) {
            ticketPriceNew = ticketPriceOriginal - (discountPercent * ticketPriceOriginal);
            mFlBet.setBackgroundResource(R.drawable.corner_round_background_discount);
        } else {
            ticketPriceNew = ticketPriceOriginal;
            mFlBet.setBackgroundResource(R.drawable.corner_round_background);
        }

        mTvBet.setText(CommonUtil.formatFloat(ticketPriceNew));

        // Products without an end date are drawn when all tickets sell, so they get a progress bar
        // from sold to total. Date-based products make the bar INVISIBLE, which keeps its space in
        // the layout.
        if (TextUtils.isEmpty(mProductModel.getEndDate())) {
            progressBarTickets.setVisibility(View.VISIBLE);
            progressBarTickets.setMax(mProductModel.getTotalTickets());
            progressBarTickets.setProgress(mProductModel.getSoldTickets());
        } else {
            progressBarTickets.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(mProductModel.getRetailPrice())) {
            mTvRetailPrice.setVisibility(View.VISIBLE);
            mTvRetailPrice.setText("worth $" + mProductModel.getRetailPrice());
        } else {
            mTvRetailPrice.setVisibility(View.INVISIBLE);
        }

        mTvProductDetailDescription.setText(mProductModel.getDescription());
        // Waits 200 ms so the text has a layout to measure. The show-more arrow is shown only when
        // the last visible line reports ellipsized characters, meaning the text was cut. A layout
        // that is still null leaves the arrow unchanged.
        mTvProductDetailDescription.postDelayed(new Runnable() {
            @Override
            public void run() {
                Layout layout = mTvProductDetailDescription.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    if (lines > 0) {
                        int ellipsisCount = layout.getEllipsisCount(lines - 1);
                        if (ellipsisCount > 0) {
                            mIvShowMoreDescription.setVisibility(View.VISIBLE);
                        } else {
                            mIvShowMoreDescription.setVisibility(View.GONE);
                        }
                    } else {
                        mIvShowMoreDescription.setVisibility(View.GONE);
                    }
                }
            }
        }, 200);
        mTvProductDetailName.setText(mProductModel.getTitle());

        updateTicket(mProductModel.getSoldTickets(), mProductModel.getTotalTickets(), !TextUtils.isEmpty(mProductModel
                .getEndDate()));

        // update user info
        mTvUserName.setText(mProductModel.getCreator().getUsername());
        if (!TextUtils.isEmpty(mProductModel.getCreator().getAvatar())) {
            ImageLoader.loadImageFromURL(this, mIvAvatar, mProductModel.getCreator().getAvatar(),
                    R.drawable.ic_launcher);
        } else {
            ImageLoader.loadImageFromRes(this, mIvAvatar, R.drawable.ic_launcher);
        }

        mPagerListImageAdapter.setData(mProductModel.getPhotos());
        mPagerListImageAdapter.notifyDataSetChanged();
        updateListBet();

        // Auto-scroll starts two seconds after drawing, giving the pager time to take in the new
        // photos.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAutoSlideImages();
            }
        }, 2000);

    }

    /**
     * Chooses the ticket label format. With sold 12 and total 50 and no end date, it shows
     * "12/50". A total of 0 or a date-based draw shows only "12".
     */
    public void updateTicket(int soldTicket, int totalTicket, boolean hasEndDate) {
        if ((totalTicket == 0) || (hasEndDate)) {
            mTvProductDetailNumber.setText(String.valueOf(soldTicket));
        } else {
            mTvProductDetailNumber.setText(String.valueOf(soldTicket) + "/" + String.valueOf(totalTicket));
        }
    }


    /**
     * update list bet of current user to product
     */
    public void updateListBet() {
        if (mProductModel != null) {
            if (mProductModel.getWinner() != null) {
                mFlWinner.setVisibility(View.VISIBLE);
                mRlListNumberBet.setVisibility(View.GONE);
                String textNumberWinner = "Ticket <b>" + mProductModel.getWinNumber() + "<b>";
                String textUserNameWinner = mProductModel.getWinner().getFullName();
                // Pads the name to 17 characters so the name row has a steady width for the
                // alignment below.
                textUserNameWinner = this.generateSpace(textUserNameWinner);
                mTvUserNameWinner.setText(" " + textUserNameWinner);
                if (!TextUtils.isEmpty(mProductModel.getWinner().avatar)) {
                    ImageLoader.loadImageFromURL(this, mIvAvartaWinner, mProductModel.getWinner().avatar,
                            R.drawable.ic_launcher);
                } else {
                    ImageLoader.loadImageFromRes(this, mIvAvartaWinner, R.drawable.ic_launcher);
                }

                mTvNumberWinner.setText(Html.fromHtml(textNumberWinner));
                // Widths are only known after layout, so they are read in posted runnables, the
                // number's width inside the name's. When the name block is wider, the number text
                // is set to that width minus a padding dimension: a 400px name block with 40px
                // padding gives 360px. Otherwise the number keeps its own width.
                mLayoutWinnerName.post(new Runnable() {
                    public void run() {
                        final int widthLayoutWinnerName = mLayoutWinnerName.getWidth();
                        mLayoutWinnerNumber.post(new Runnable() {
                            @Override
                            public void run() {
                                final int widthLayoutWinnerNumber = mLayoutWinnerNumber.getWidth();
                                final int MAX_PADDING_LEFT_NUMBER_TO_NAME = (int) getResources().getDimension(
                                        R.dimen.view_product_detail_layout_name_winner_padding_left);
                                if (widthLayoutWinnerName > widthLayoutWinnerNumber) {
                                    ViewGroup.LayoutParams layoutParams = mTvNumberWinner.getLayoutParams();
                                    layoutParams.width = (widthLayoutWinnerName - MAX_PADDING_LEFT_NUMBER_TO_NAME);
                                    mTvNumberWinner.setLayoutParams(layoutParams);
                                }
                            }
                        });

                    }
                });
                // for second winner
                if (mProductModel.getWinSecondNumber() != 0) {
                    mFlWinnerSecond.setVisibility(View.VISIBLE);
                    mTvUserNameWinnerSecond.setText("...");
                    mTvNumberWinnerSecond.setText(Html.fromHtml("Ticket <b>" + mProductModel.getWinSecondNumber()
                            + "<b>"));
                    //load info user  by id
                    loadWinnersById(mProductModel.getWinSecond(), AppConstant.PRIZE_SECOND);
                } else {
                    mFlWinnerSecond.setVisibility(View.GONE);
                }
                // for third
                if (mProductModel.getWinThirdNumber() != 0) {
                    mFlWinnerThird.setVisibility(View.VISIBLE);
                    mTvUserNameWinnerThird.setText("...");
                    mTvNumberWinnerThird.setText(Html.fromHtml("Ticket <b>" + mProductModel.getWinThirdNumber() + "<b>"));
                    //load  info user  by id
                    loadWinnersById(mProductModel.getWinThird(), AppConstant.PRIZE_THIRD);
                } else {
                    mFlWinnerThird.setVisibility(View.GONE);
                }

                // A finished product gets a transparent bar, no center or right icons, and the
                // white back arrow.
                setBackgroundActionBar(android.R.color.transparent);
                setShowOrHideCenterToolbar(false);
                setShowOrHideRightToolbar(false);
                setImageResouceLeftToolbar(R.mipmap.ic_back_white);

                // Only the winner sees the deal panel. Days are the remaining time divided by one
                // day in milliseconds and truncated, so 19.6 days shows 19. Anything above 30 is
                // shown as 30. Zero or less, or any failure to parse the end date, hides the panel
                // and shows "Closed".
                if (mProductModel.getWinner().id == SharedPrefUtil.loadInt(this, "PREF_ID", -1)) {
                    mRLBetDeal.setBackgroundResource(R.drawable.corner_round_background_dislike);
                    mRLBetDeal.setClickable(true);
                    mTvBet.setVisibility(View.GONE);
                    mRLBetDeal.setVisibility(View.VISIBLE);
                    mIvNextDeal.setVisibility(View.VISIBLE);
                    mTvTextDateDeal.setVisibility(View.VISIBLE);
                    try {
                        Calendar calendar = Calendar.getInstance();
                        long currentMilliSecond = calendar.getTimeInMillis();
                        // the deal stays open for 30 days after the end date
                        long dateProductMillSecond = CommonUtil.formatLongDate(mProductModel.getEndDate())
                                + 2592000000L;
                        long difference = dateProductMillSecond - currentMilliSecond;
                        int days = (int) (difference / (1000 * 60 * 60 * 24));
                        if (days > 0) {
                            if (days > 30) {
                                mTvTextDateDeal.setText(String.format(getString(R.string.day_left_finish_deal),
                                        String.valueOf(30)));
                                mTvTime.setText("30 days left");
                            } else {
                                mTvTextDateDeal.setText(String.format(getString(R.string.day_left_finish_deal),
                                        String.valueOf(days)));
                                mTvTime.setText(CommonUtil.printDifference(this, mProductModel.getEndDate(), false));
                            }
                        } else {
                            mRLBetDeal.setVisibility(View.GONE);
                            mTvTime.setText("Closed");
                        }
                    } catch (Exception e) {
                        mRLBetDeal.setVisibility(View.GONE);
                        mTvTime.setText("Closed");
                    }
                } else {
                    // Viewers other than the winner see a gray bet area with the cup icon instead
                    // of the price, and the deal panel is neither visible nor clickable.
                    mFlBet.setBackgroundResource(R.drawable.corner_round_background_gray);
                    ll_bet.setVisibility(View.GONE);
                    mCupView.setVisibility(View.VISIBLE);
                    mRLBetDeal.setClickable(false);
                    mRLBetDeal.setVisibility(View.GONE);
                    mIvNextDeal.setVisibility(View.GONE);
                    mTvTextDateDeal.setVisibility(View.GONE);
                    mTvBet.setVisibility(View.GONE);
                    mTvTime.setText("Closed");
                }
            } else if (mProductModel.getCreator().getId() == SharedPrefUtil.loadInt(this, "PREF_ID", -1)) {
                mRLBetDeal.setBackgroundResource(R.drawable.corner_round_background_dislike);
                mRLBetDeal.setVisibility(View.GONE);
                mIvNextDeal.setVisibility(View.GONE);
                mTvTextDateDeal.setVisibility(View.GONE);
                mFlWinner.setVisibility(View.GONE);
                mFlBet.setVisibility(View.GONE);
                mTvBet.setVisibility(View.GONE);
                mRlListNumberBet.setVisibility(View.GONE);
                setImageResouceLeftToolbar(R.mipmap.ic_back_white);
                setBackgroundActionBar(android.R.color.transparent);
                setShowOrHideIconOrTextTool(true);
                setImageResourceCenterToolbar(R.mipmap.ic_profile_edit_grey);
                setShowOrHideRightToolbar(false);
                if (!TextUtils.isEmpty(mProductModel.getEndDate())) {
                    String strDate = CommonUtil.printDifference(this, mProductModel.getEndDate(),
                            false);
                    // printDifference signals a past date by returning the literal "Closed", which
                    // is shown as it is; any other result is prefixed with "Draw in".
                    if ("Closed".equals(strDate)) {
                        mTvTime.setText(strDate);
                    } else {
                        mTvTime.setText("Draw in " + strDate);
                    }
                } else {
                    mTvTime.setText("Draw when all tickets are sold");
                }
            } else {
                mFlWinner.setVisibility(View.GONE);
                // Three states follow: no ticket limit (total 0) shows the price; sold equal to
                // total shows a gray, unclickable "Closing..." panel; otherwise the price is shown
                // and the deal panel stays hidden.
                if (mProductModel.getTotalTickets() == 0) {
                    mRLBetDeal.setBackgroundResource(R.drawable.corner_round_background_dislike);
                    mRLBetDeal.setClickable(true);
                    mRLBetDeal.setVisibility(View.GONE);
                    mIvNextDeal.setVisibility(View.GONE);
                    mTvTextDateDeal.setVisibility(View.GONE);
                    mTvBet.setVisibility(View.VISIBLE);
                    mTvTextDateDeal.setText("");
                } else if (mProductModel.getSoldTickets() == mProductModel.getTotalTickets()) {
                    mRLBetDeal.setVisibility(View.VISIBLE);
                    mRLBetDeal.setBackgroundResource(R.drawable.corner_round_background_gray);
                    mRLBetDeal.setClickable(false);
                    mIvNextDeal.setVisibility(View.GONE);
                    mTvTextDateDeal.setVisibility(View.VISIBLE);
                    mTvBet.setVisibility(View.GONE);
                    mTvTextDateDeal.setText("Closing...");
                } else {
                    mRLBetDeal.setBackgroundResource(R.drawable.corner_round_background_dislike);
                    mRLBetDeal.setVisibility(View.GONE);
                    mRLBetDeal.setClickable(true);
                    mIvNextDeal.setVisibility(View.GONE);
                    mTvTextDateDeal.setVisibility(View.GONE);
                    mTvBet.setVisibility(View.VISIBLE);
                    mTvTextDateDeal.setText("");
                }
                setShowOrHideIconOrTextTool(false);
                // The user's numbers are shown without the list brackets: [12, 45] becomes "12,
                // 45", with 2 as the count. With no bets the strip is INVISIBLE, which keeps its
                // space in the layout.
                if (mProductModel.getCurrentUserBets().size() > 0) {
                    mRlListNumberBet.setVisibility(View.VISIBLE);
                    mTvListNumberBet.setText(mProductModel.getCurrentUserBets().toString().replace("[", "")
                            .replace("]", ""));
                    mTvTotalBet.setText(String.valueOf(mProductModel.getCurrentUserBets().size()));
                } else {
                    mRlListNumberBet.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(mProductModel.getEndDate())) {
                    String strDate = CommonUtil.printDifference(this, mProductModel.getEndDate(),
                            false);
                    if ("Closed".equals(strDate)) {
                        mTvTime.setText(strDate);
                    } else {
                        mTvTime.setText("Draw in " + strDate);
                    }
                } else {
                    mTvTime.setText("Draw when all tickets are sold");
                }
            }

        }
    }

    /**
     * Appends spaces up to 17 characters. "Ann" gains 14 spaces, null or empty input gives 17
     * spaces, and text of 17 or more characters comes back unchanged because the loop runs zero
     * times.
     */
    public String generateSpace(String text) {
        String textNew = "";
        int i = 0;
        if (TextUtils.isEmpty(text)) {
            i = 17;
        } else {
            textNew = text;
            i = 17 - text.length();
        }
        for (int j = 0; j < i; j++) {
            textNew += " ";
        }
        return textNew;
    }

    @Override
    protected void onCenterToolbarClick() {
        // Non-creators get the report and share dialog. The creator opens the edit screen with the
        // model as JSON, and request code 10003 lets onActivityResult close this screen when the
        // product was deleted.
        if (mProductModel.getCreator().getId() != SharedPrefUtil.loadInt(this, "PREF_ID", -1)) {
            showReportDialog();
        } else {
            Intent intent = new Intent(ViewProductDetailActivity.this, SellItemActivity.class);
            intent.putExtra("INTENT_IS_EDIT_PRODUCT", true);
            intent.putExtra("INTENT_PRODUCT_DETAIL", mGson.toJson(mProductModel));
            startActivityForResult(intent, 10003);
        }
    }

    @Override
    protected int getCenterToolbarImage() {
        return R.mipmap.report_icon;
    }

    @Override
    public void shareFacebookSuccess() {
        // Hands a completed share to the base-class postTopup with a fixed description.
        postTopup(1, "Facebook Sharing", false, true);
    }

    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
    }

    @Override
    public void postFacebook() {
        this.onClickPostStatusUpdate();
    }

    @Override
    public void hideSearch() {
    }

    @Override
    public void setTextSearch(String text) {
    }

    @Override
    public void updateNumberCart(int number) {
    }

    @Override
    public void updateNumberInbox(int number) {
    }

    @Override
    public void updateNumberNotification(int number) {
    }

    @Override
    public void updateNumberUI() {
    }

    @Override
    public boolean showDialogCheckVeryEmail() {
        boolean isVeryEmail = SharedPrefUtil.loadBoolean(this, "PREF_IS_VALID_EMAIL", false);
        String faceUID = SharedPrefUtil.loadString(this, "PREF_FB_UUID", "");
        return !TextUtils.isEmpty(faceUID) || isVeryEmail;
    }

    /**
     * Show report dialog
     */
    private void showReportDialog() {
        // The report option opens the report screen for this product id. The share option sends
        // plain text through the system chooser, with the first photo's image value as the text
        // when the product has any photos.
        DialogUtil.showDialogProductDetail(this, new IDialogProductDetailListener() {
            @Override
            public void onReportListing() {
                Intent intent = new Intent(ViewProductDetailActivity.this, ReportListingActivity.class);
                intent.putExtra("INTENT_ID_USER_OR_PRODUCT_REPORT", mProductID);
                intent.putExtra("INTENT_REPORT_PRODUCT", true);
                ViewProductDetailActivity.this.startActivity(intent);
            }

            @Override
            public void onShare() {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TITLE, getString(R.string.title_sharing));
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_sharing));

                if (mProductModel.getPhotos() != null && mProductModel.getPhotos().size() > 0) {
                    share.putExtra(Intent.EXTRA_TEXT, mProductModel.getPhotos().get(0).getImage());
                }

                ViewProductDetailActivity.this.startActivity(Intent.createChooser(share, "Share Image!"));
            }
        });
    }

    /**
     * Requests the bet list with version=2 and hands the parsed results to displayLatestBetsUI.
     * Malformed JSON is logged. Failures use the handler's default callbacks, so the ticker simply
     * does not start. Without a connection nothing is requested.
     */
    private void getLatestBets() {
        if (ConnectionUtil.hasInternetConnection(this)) {
            String urlGetWhoBets = String.format("products/%s/bets/?version=2", String.valueOf(this.mProductID));
            WebServicesManager.get(true, urlGetWhoBets, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    if (response != null) {
                        try {
                            // Turn json string to collections
                            Type typeResponse = new TypeToken<WhoBetsResponse>() {
                            }.getType();
                            WhoBetsResponse whoBetsResponse = mGson.fromJson(response.toString(), typeResponse);
                            if (whoBetsResponse != null) {
                                displayLatestBetsUI(whoBetsResponse.results);
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));

        }
    }

    /**
     * Builds at most ten rows, each reading "name bet when" and using the bet id as its view id.
     * It resets the cursor and stop flag, then starts the ticker on a new Handler. The margins are
     * raw pixels. Rows already in lnLatestBets are not removed here.
     */
    private void displayLatestBetsUI(List<WhoBet> whoBets) {
        if(whoBets == null) {
            return;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 8, 0, 0);
        params.gravity = Gravity.BOTTOM;

        mTvLatestBets = new ArrayList<>();
        mBetDisplayIndex = 0;
        mIsStopDisplaying = false;
        for (WhoBet whoBet : whoBets) {
            if (mTvLatestBets.size() == 10) {
                break;
            }
            TextView tvLatestBet = (TextView) getLayoutInflater().inflate(R.layout.item_bet_latest, null);
            tvLatestBet.setLayoutParams(params);

            tvLatestBet.setId(whoBet.id);
            String name = whoBet.user.first_name;
            String created = whoBet.creation_date_text;
            tvLatestBet.setText(name + " bet " + created);
            mTvLatestBets.add(tvLatestBet);
        }

        sDisplayBetHandler = new Handler();
        sDisplayBetHandler.post(betDisplayingRunnable);
    }

    /**
     * Set once the ticker runs past the last row. The next fade-out end then empties the container
     * instead of removing one row.
     */
    private boolean mIsStopDisplaying;
    /**
     * Each run adds the next row and fades it in over 1500 ms. When a fade-in ends, the next run
     * is posted at once, and if three or more rows are showing, the oldest fades out over 1000 ms
     * and is removed, so about three rows scroll past. Once every row has been added, the next run
     * sets the stop flag and the following fade-out clears the container. With fewer than three
     * bets no fade-out fires, so those rows stay.
     */
    private Runnable betDisplayingRunnable = new Runnable() {
        @Override
        public void run() {

            if (mBetDisplayIndex >= mTvLatestBets.size()) {
                mIsStopDisplaying = true;
                return;
            }

            final TextView tvSampleBet = mTvLatestBets.get(mBetDisplayIndex);
            if (lnLatestBets != null) {
                lnLatestBets.addView(tvSampleBet);
            }

            final AlphaAnimation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
            animationFadeIn.setDuration(1500);
            animationFadeIn.setStartOffset(0);
            animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posting instead of calling directly lets the listener return before the next
                    // row is added.
                    sDisplayBetHandler.postDelayed(betDisplayingRunnable, 0);

                    if (lnLatestBets != null && lnLatestBets.getChildCount() >= 3) {
                        AlphaAnimation animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
                        animationFadeOut.setDuration(1000);
                        animationFadeOut.setStartOffset(0);
                        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (lnLatestBets != null) {
                                    // Index 0 is always the oldest row, because rows are added at
                                    // the end.
                                    lnLatestBets.removeViewAt(0);
                                    if (mIsStopDisplaying) {
                                        lnLatestBets.removeAllViews();
                                    }
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        if (lnLatestBets != null) {
                            View child = lnLatestBets.getChildAt(0);
                            child.startAnimation(animationFadeOut);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            tvSampleBet.startAnimation(animationFadeIn);

            mBetDisplayIndex += 1;

        }
    };

    /**
     * Asks the shop endpoint to credit a video reward. Only a status of "1" in the reply triggers
     * the base-class updateProfile. Failures are logged only, and the loading view is hidden in
     * onFinish on every path.
     */
    private void addMoneyForVideoAds() {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            RequestParams requestParams = new RequestParams();
            requestParams.put("transaction_type", 7);
            WebServicesManager.post(true, this, "shop/get/dollars/", requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                    mLoadingView.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "addMoneyForVideoAds-onSuccess: " + response);
                    if (response != null) {
                        try {
                            if ("1".equals(response.getString("status"))) {
                                updateProfile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "addMoneyForVideoAds-onFailure: " + errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e(TAG, "addMoneyForVideoAds-onFailure: " + responseString);
                }
            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
    }

    /**
     * Called only from onCreate, unlike the product request, so the related grid is not refreshed
     * on resume. The endpoint answers with a JSON array, handled by the array overload of
     * onSuccess.
     */
    private void loadRelatedProduct() {
        if (ConnectionUtil.hasInternetConnection(this)) {
            WebServicesManager.get(true, String.format("products/%s/other-users-bet-on/", mProductID), null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            super.onSuccess(statusCode, headers, response);
                            handleGetRelatedProductSuccess(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e(TAG, "loadRelatedProduct-onFailure: " + errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Log.e(TAG, "loadRelatedProduct-onFailure: " + responseString);
                        }
                    }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
    }

    /**
     * Parses the array into a list of products. Only a non-empty list updates the adapter and
     * sizes and shows the grid; an empty one leaves the section hidden.
     */
    public void handleGetRelatedProductSuccess(JSONArray response) {
        if (response != null) {
            try {
                // Turn json string to collections
                Type typeResponse = new TypeToken<List<Result>>() {
                }.getType();
                mRelatedProducts = mGson.fromJson(response.toString(), typeResponse);
                if (mRelatedProducts != null && mRelatedProducts.size() > 0) {
                    mRelatedProductsAdapter.setData(mRelatedProducts);
                    adjustGridviewLayout();
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * load info  user win  by Id
     *
     * @param userId
     */

    private void loadWinnersById(int userId, final String prizeType) {
        if (AppConstant.PRIZE_SECOND.equals(prizeType)) {
            mFlWinnerSecond.setVisibility(View.GONE);
        }
        if (AppConstant.PRIZE_THIRD.equals(prizeType)) {
            mFlWinnerThird.setVisibility(View.GONE);
        }

        if (ConnectionUtil.hasInternetConnection(this)) {
            String urlGetProfile = String.format("users/%s/", userId + "");
            WebServicesManager.get(true, urlGetProfile, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "loadWinnersById: " + response);
                    if (response != null) {
                        try {
                            UserModel user = new Gson().fromJson(response.toString(), UserModel.class);
                            if (user != null) {
                                if (AppConstant.PRIZE_SECOND.equals(prizeType)) {
                                    mFlWinnerSecond.setVisibility(View.VISIBLE);
                                    mTvUserNameWinnerSecond.setText(user.getFullName());
                                    if (!TextUtils.isEmpty(user.avatar)) {
                                        ImageLoader.loadImageFromURL(ViewProductDetailActivity.this, mIvAvartaWinnerSecond,
                                                user.avatar, R.drawable.ic_launcher);
                                    } else {
                                        ImageLoader.loadImageFromRes(ViewProductDetailActivity.this, mIvAvartaWinnerSecond,
                                                R.drawable.ic_launcher);
                                    }
                                } else if (AppConstant.PRIZE_THIRD.equals(prizeType)) {
                                    mFlWinnerThird.setVisibility(View.VISIBLE);
                                    mTvUserNameWinnerThird.setText(user.getFullName());
                                    if (!TextUtils.isEmpty(user.avatar)) {
                                        ImageLoader.loadImageFromURL(ViewProductDetailActivity.this, mIvAvartaWinnerThird,
                                                user.avatar, R.drawable.ic_launcher);
                                    } else {
                                        ImageLoader.loadImageFromRes(ViewProductDetailActivity.this, mIvAvartaWinnerThird,
                                                R.drawable.ic_launcher);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "loadWinnersById: " + errorResponse);
                }
            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
    }

    /**
     * Reads the app id and single placement from resources. The event listener is installed only
     * after a successful init, replacing any earlier listeners, so onAdEnd cannot fire before
     * then; a failed init is only logged.
     */
    private void initVungleSDK() {
        app_id = getString(R.string.vungle_api_id);
        placement_list = new String[]{
                getString(R.string.vungle_placement_id)
        };

        vunglePub.init(this, app_id, placement_list, new VungleInitListener() {

            @Override
            public void onSuccess() {
                // Setup vungle event listener
                vunglePub.clearAndSetEventListeners(vungleDefaultListener);

            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

    }

    /**
     * Forwards the lifecycle call to the SDK. If a video ended while this screen was covered, it
     * resets the label, requests the reward once and clears the flag so later resumes do not
     * repeat the request.
     */
    public void vungleResume() {
        vunglePub.onResume();
        if (isOpenVungLe) {
            mTvBetForFree.setText(getString(R.string.bet_for_free));
            addMoneyForVideoAds();
            isOpenVungLe = false;
        }
    }

    /**
     * Plays the video when the SDK is ready and the placement has an ad, clearing both flags
     * first. A ready SDK with no playable ad falls back to the full-screen ad in openAppNext, but
     * an uninitialized SDK only shows a toast, with no fallback.
     */
    public void showVungLe() {
        if (vunglePub != null && vunglePub.isInitialized()) {
            if (vunglePub.isAdPlayable(placement_list[0])) {
                vunglePub.playAd(placement_list[0], null);
                iswasCallToActionClicked = false;
                isOpenVungLe = false;
            } else {
                openAppNext();
            }
        } else {
            Toast.makeText(this, getString(R.string.placement_is_not_ready), Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Only onAdEnd changes state: it records the call-to-action flag and marks the video as ended
     * for vungleResume. The other callbacks only log.
     */
    private final VungleAdEventListener vungleDefaultListener = new VungleAdEventListener() {
        @Override
        public void onAdEnd(@NonNull final String placementReferenceId, final boolean wasSuccessFulView,
                            final boolean wasCallToActionClicked) {
            Log.d(TAG, "onAdEnd: " + placementReferenceId + " ,wasSuccessfulView: " + wasSuccessFulView
                    + " ,wasCallToActionClicked: " + wasCallToActionClicked);
            ViewProductDetailActivity.this.iswasCallToActionClicked = wasCallToActionClicked;
            isOpenVungLe = true;
        }

        @Override
        public void onAdStart(@NonNull final String placementReferenceId) {
            Log.d(TAG, "onAdStart: " + placementReferenceId);
        }

        @Override
        public void onUnableToPlayAd(@NonNull final String placementReferenceId, String reason) {
            Log.d(TAG, "onUnableToPlayAd: " + placementReferenceId + " ,reason: " + reason);
        }

        @Override
        public void onAdAvailabilityUpdate(@NonNull final String placementReferenceId, final boolean isAdAvailable) {
            Log.d(TAG, "onAdAvailabilityUpdate: " + placementReferenceId + " isAdAvailable: " + isAdAvailable);

        }
    };

    /**
     * Wires the full-screen ad's callbacks and preloads the first ad. A video end sets
     * isShowGooglePlay and a click sets isCliskInstall. On close the next ad is loaded and a
     * reward is requested only when both flags are set, meaning the video ended and the ad was
     * clicked.
     */
    private void setupAppNext() {
        onVideoEnded = new OnVideoEnded() {
            @Override
            public void videoEnded() {
                isShowGooglePlay = true;
            }
        };
        onAdLoaded = new OnAdLoaded() {
            @Override
            public void adLoaded(String banner) {
            }
        };
        onAdError = new OnAdError() {
            @Override
            public void adError(String error) {
            }
        };
        onAdClosed = new OnAdClosed() {

            @Override
            public void onAdClosed() {
                Log.e(TAG, "didDismissInterstitial");
                // Reloads right away so the next openAppNext finds an ad already loaded.
                fullscreen.loadAd();
                if (mTvBetForFree != null && isCliskInstall && isShowGooglePlay) {
                    mTvBetForFree.setText(getString(R.string.bet_for_free));
                    addMoneyForVideoAds();
                }
            }
        };
        onAdClicked = new OnAdClicked() {
            @Override
            public void adClicked() {
                Log.e(TAG, "didClickInterstitial");
                isCliskInstall = true;
                AnalyticsLog.logEvent(ViewProductDetailActivity.this, "PD_LF_EARN_Install_button_tapping_area",
                        "PD_LF_EARN_Install_button_tapping_area");
            }
        };


        placementID = getResources().getString(R.string.placementID);
        fullscreen = new FullScreenVideo(this, placementID);
        fullscreen.setOnAdClickedCallback(onAdClicked);
        fullscreen.setOnAdClosedCallback(onAdClosed);
        fullscreen.setOnAdErrorCallback(onAdError);
        fullscreen.setOnAdLoadedCallback(onAdLoaded);
        fullscreen.setOnVideoEndedCallback(onVideoEnded);
        fullscreen.setBackButtonCanClose(true);
        fullscreen.setShowClose(true);
        fullscreen.loadAd();
    }

    /**
     * Clears both reward flags before each showing, so a reward needs a new video end and click.
     * When no ad is loaded yet, it shows a toast and starts loading for the next tap.
     */
    private void openAppNext() {
        if (fullscreen.isAdLoaded()) {
            isCliskInstall = false;
            isShowGooglePlay = false;
            fullscreen.showAd();
        } else {
            Toast.makeText(this, "It is not ready. Please try again",
                    Toast.LENGTH_LONG).show();
            fullscreen.loadAd();
        }
    }
}
