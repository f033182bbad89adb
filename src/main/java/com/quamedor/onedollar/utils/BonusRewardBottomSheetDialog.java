/*
 * Shows a bottom-sheet dialog that offers a shop discount, lists shop products in a horizontal row
 * and can count down the time left on a bonus. onCreate builds the views through create(), which
 * sets the percent text, fetches the first product page over HTTP and then checks the stored bonus
 * timer. Product taps and the button forward to the IBonusRewardBottomSheet callback. The bonus
 * state lives in shared preferences under three keys; when the countdown is missing or ends,
 * resetNoneBonus zeroes those keys and hides the dialog. isShowTimer switches the timer, the
 * button's target and the hide callback together.
 */
package com.quamedor.onedollar.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quamedor.onedollar.application.EnviromentConfig;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.ShopBonusAdapter;
import com.quamedor.onedollar.adapters.ShopProductItemAdapter;
import com.quamedor.onedollar.interfaces.IBonusRewardBottomSheet;
import com.quamedor.onedollar.models.ProductItem;
import com.quamedor.onedollar.models.ProductsResponse;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class BonusRewardBottomSheetDialog extends BottomSheetDialog implements View.OnClickListener,
        ShopProductItemAdapter.ShopProductItemAdapterListener {

    @SuppressLint("StaticFieldLeak")
    private static BonusRewardBottomSheetDialog instance;
    private Context context;
    private View bottomSheetView;
    private BottomSheetBehavior bottomSheetBehavior;
    private Button btnViewAll;
    protected Gson mGson = new Gson();
    /**
     * For getting Products
     */
    private RecyclerView mListCart;
    private String mLoadProductUrl;
    private TMKLoadingView mLoadingView;
    private List<ProductItem> productItems;
    private IBonusRewardBottomSheet iBonusRewardBottomSheet;

    private TextView mTVPersentBonus;
    private TextView mTVTimeBonus;
    private CountDownTimer mBonusCountDownTimer;
    private ShopBonusAdapter shopBonusAdapter;
    private int persentBonus;
    private int timeBonus;
    private boolean isShowTimer;

    /**
     * isShowTimer chooses timer mode: it keeps the countdown text, makes the button call onViewall
     * instead of onOpenShop, and makes onStop call onHide.
     */
    public BonusRewardBottomSheetDialog(@NonNull Context context, IBonusRewardBottomSheet iBonusRewardBottomSheet, int persentBonus, int timeBonus, boolean isShowTimer) {
        super(context);
        this.context = context;
        this.iBonusRewardBottomSheet = iBonusRewardBottomSheet;
        this.persentBonus = persentBonus;
        this.timeBonus = timeBonus;
        this.isShowTimer = isShowTimer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views exist only after this runs, so the other methods that touch them need onCreate
        // to have run first.
        create();
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        Log.d("BSB", "hidden");
    }

    /**
     * A percent of zero or less shows the no-discount text; 15 shows the shop_now text filled with
     * "15%".
     */
    public void create() {
        bottomSheetView = getLayoutInflater().inflate(R.layout.layout_discount_bottom_sheet, null);
        setContentView(bottomSheetView);
        btnViewAll = (Button) bottomSheetView.findViewById(R.id.btn_view_all);
        btnViewAll.setOnClickListener(this);
        mListCart = (RecyclerView) bottomSheetView.findViewById(R.id.list_cart);
        mLoadingView = (TMKLoadingView) bottomSheetView.findViewById(R.id.view_loading);

        mTVPersentBonus = (TextView) bottomSheetView.findViewById(R.id.tv_persent_bonus);
        if (persentBonus <= 0) {
            mTVPersentBonus.setText(context.getString(R.string.shop_now_discount0));
        } else {
            mTVPersentBonus.setText(context.getString(R.string.shop_now, persentBonus + "%"));
        }
        mTVTimeBonus = (TextView) bottomSheetView.findViewById(R.id.tv_time_bonus);
        if (!isShowTimer) {
            mTVTimeBonus.setVisibility(View.GONE);
        }
        //getParent is the secret here!
        bottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());

        // The URL must be set before getShopProducts, which does nothing while it is null.
        initLoadProductUrl();
        getShopProducts();
        // In timer mode this can hide the dialog right away if no live bonus is stored.
        checkShowBonus();
    }

    private void initLoadProductUrl() {
        mLoadProductUrl = EnviromentConfig.getBaseURL() + "shop/products/";
    }

    /**
     * Sends a GET with the stored login token, or an empty string if none is saved. onFinish hides
     * the loading view on success and failure alike.
     */
    private void getShopProducts() {
        if (mLoadProductUrl != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            WebServicesManager.get(false, mLoadProductUrl, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    handleLoadCartItemSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    mLoadingView.setVisibility(View.GONE);
                }
            }, SharedPrefUtil.loadString(context, "PREF_TOKEN", ""));
        }
    }

    /**
     * Parses the JSON into ProductsResponse and appends its results to productItems, so repeated
     * pages add up rather than replace. The next-page URL from the response replaces
     * mLoadProductUrl; a null value makes a later getShopProducts call do nothing. Malformed JSON
     * is only printed, and the loading view is hidden in every case.
     */
    private void handleLoadCartItemSuccess(JSONObject response) {
        if (response != null) {
            try {
                Type typeResponse = new TypeToken<ProductsResponse>() {
                }.getType();
                ProductsResponse productsResponse = mGson.fromJson(response.toString(), typeResponse);

                if (productsResponse != null) {
                    List<ProductItem> results = productsResponse.getResults();
                    if (results != null) {
                        if (productItems == null) {
                            productItems = new ArrayList<>();
                        }
                        productItems.addAll(productsResponse.getResults());
                        setupListData();
                        mLoadProductUrl = productsResponse.getNext();
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        mLoadingView.setVisibility(View.GONE);
    }

    public int getPersentBonus() {
        return persentBonus;
    }

    public int getTimeBonus() {
        return timeBonus;
    }

    /**
     * Builds a new adapter over the whole productItems list on each call, so the row shows every
     * item loaded so far.
     */
    private void setupListData() {
        mListCart.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mListCart.setLayoutManager(layoutManager);

        shopBonusAdapter = new ShopBonusAdapter(context, this);
        shopBonusAdapter.setData(productItems);

        mListCart.setAdapter(shopBonusAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_view_all:
                if (isShowTimer) {
                    iBonusRewardBottomSheet.onViewall();
                } else {
                    iBonusRewardBottomSheet.onOpenShop();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("STOP", "STOP");
        if (isShowTimer) {
            iBonusRewardBottomSheet.onHide();
        }
    }

    /**
     * Both product callbacks log the same analytics event and pass the item on through
     * onItemClickBtoom.
     */
    @Override
    public void onBuyingClick(ProductItem productItem) {
        AnalyticsLog.logEvent(context, "2_3_order_popup_thumbnails", "2_3_order_popup_thumbnails");
        iBonusRewardBottomSheet.onItemClickBtoom(productItem);
    }

    @Override
    public void onItemClick(ProductItem productItem) {
        AnalyticsLog.logEvent(context, "2_3_order_popup_thumbnails", "2_3_order_popup_thumbnails");
        iBonusRewardBottomSheet.onItemClickBtoom(productItem);
    }

    /**
     * Only acts in timer mode. The stored start time is in milliseconds and the stored duration in
     * minutes, turned into milliseconds. Example: a 30 minute bonus started 10 minutes ago gives
     * 1,800,000 - 600,000 = 1,200,000 ms, a 20 minute countdown that ticks each second. If any of
     * the three stored values is zero or no time is left, the bonus is reset.
     */
    public void checkShowBonus() {
        if (isShowTimer) {
            long timeStarted = SharedPrefUtil.loadLong(context, "PREF_BONUS_TIME_STARTED", 0);
            long discountTime = SharedPrefUtil.loadInt(context, "PREF_DISCOUNT_TIME", 0) * 60 * 1000;

            float discount = SharedPrefUtil.loadFloat(context, "PREF_DISCOUNT_BONUS_PERCENT", 0);

            if (timeStarted != 0 && discountTime != 0 && discount != 0) { // All data received
                long fromStartedUntilNow = System.currentTimeMillis() - timeStarted;
                long timeLeft = discountTime - fromStartedUntilNow;
                if (timeLeft > 0) {
                    // Cancelling an earlier timer keeps two countdowns from writing the same text
                    // view.
                    if (null != mBonusCountDownTimer) {
                        mBonusCountDownTimer.cancel();
                    }
                    mBonusCountDownTimer = new CountDownTimer(timeLeft, 1000) {

                        public void onTick(long millisUntilFinished) {
                            if (mTVTimeBonus != null) {
                                mTVTimeBonus.setText("End in " + CommonUtil.getCountDownTimeLeftBonus(millisUntilFinished, "%shour %smin %ssec", true));
                            }
                        }

                        // When the countdown runs out, the bonus is cleared and the dialog hidden.
                        public void onFinish() {
                            resetNoneBonus();
                        }

                    };
                    mBonusCountDownTimer.start();
                    isDiscounting = true;
                } else {
                    resetNoneBonus();
                }
            } else {
                resetNoneBonus();
            }
        }
    }

    /**
     * True only while a countdown started by checkShowBonus is running.
     */
    private boolean isDiscounting;

    /**
     * Stops the countdown, hides the timer text, wipes the stored bonus and hides the dialog.
     */
    private void resetNoneBonus() {
        isDiscounting = false;
        if (mBonusCountDownTimer != null) {
            mBonusCountDownTimer.cancel();
        }
        mTVTimeBonus.setVisibility(View.GONE);
        requestStopShowBonus();
        hide();
    }

    /**
     * Zeroing the three keys makes the next checkShowBonus see no bonus and reset again.
     */
    private void requestStopShowBonus() {
        SharedPrefUtil.saveLong(context, "PREF_BONUS_TIME_STARTED", 0);
        SharedPrefUtil.saveFloat(context, "PREF_DISCOUNT_BONUS_PERCENT", 0);
        SharedPrefUtil.saveInt(context, "PREF_DISCOUNT_TIME", 0);
    }
}
