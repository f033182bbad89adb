/*
 * Runs the cat-spin claim screen: it fetches the user's spin state from "users/me/cat_spin/",
 * keeps the first result in mCatItemInfo, and updateUI turns it into the two daily spin buttons,
 * four slots, coin totals, claim discount and level progress bar. Clicks all go through onClick,
 * which opens the spin activities, sends uncage or claim requests, or shows the help dialog. A
 * spin started for a result, a finished uncage and a finished claim each lead back to
 * getMiniCatsInformation, so the screen is always redrawn from fresh server data. The daily cats
 * and the second-chance cat spin in a timed loop that a per-cat degree field also controls, where
 * -1 means stop. checkSecondChance runs on every resume to decide whether the second-chance button
 * is shown.
 */
package com.quamedor.onedollar.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.activities.SpinCatActivity;
import com.quamedor.onedollar.activities.SpinMiniCatActivity;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.models.CatInfoResponse;
import com.quamedor.onedollar.models.CatItemInfo;
import com.quamedor.onedollar.models.CatSlotPosition;
import com.quamedor.onedollar.utils.ClaimDiscountUtil;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.SlotView;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener, this fragment, serves every clickable view, so onClick tells the views apart by
 * id.
 */
public class ClaimFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = ClaimFragment.class.getSimpleName();

    /**
     * Request code for SpinMiniCatActivity. onActivityResult only reloads when this code comes
     * back with RESULT_CAT_OK.
     */
    private static final int RC_SPIN_CAT = 123;

    /**
     * Kept after the first inflation, so a later onCreateView returns the same view tree and skips
     * initViews. Views, listeners and loaded data therefore survive view recreation.
     */
    private View mRootView;
    private TMKLoadingView mLoadingView;
    private TextView tvCoins, tvTotalOfCoins;
    private Button btnClaim;
    private SlotView slot1, slot2, slot3, slot4;

    private TextView tvDaily1, tvDaily2;
    private LinearLayout lnDaily1, lnDaily2;

    private ScrollView srRoot;
    private LinearLayout lnEmptyView;

    /**
     * First element of the results from the last successful load, and null before that. updateUI
     * reads its fields without a null check, so it is only called right after this is assigned.
     */
    private CatItemInfo mCatItemInfo;

    private ImageView ivHelp;

    private LinearLayout lnNotification;
    private TextView tvCloseNotify, tvTextIntro;

    private FrameLayout frTotalProgress;
    private View vProgress;

    private TextView tvTextGoToNextLevel;

    private TextView tvDiscountPercent;

    private ImageView imvDaily1, imvDaily2;
    private Animation mDaily1Animation, mDaily2Animation;

    /**
     * Also used as a stop flag. It is reset to 360 on each start, so the rotation is always 0 to
     * 720 degrees, and stopCatAnimation sets it to -1 to end the loop.
     */
    private float daily1Degree = 360f;
    private float daily2Degree = 360f;

    private ImageView imvSecondChanceCat;
    private LinearLayout lnSecondChance;

    private Animation mSecondChanceAnimation;
    /**
     * Same role as daily1Degree, but for the second-chance cat loop.
     */
    private float secondChanceDegree = 360f;

    public static ClaimFragment newInstance() {
        return new ClaimFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CAT_OK for a spin started through spinToGetCoins reloads the data. Any
        // other result leaves the screen unchanged.
        if (requestCode == RC_SPIN_CAT && resultCode == SpinMiniCatActivity.RESULT_CAT_OK) {
            // The loading view is shown here and dismissed again in the reload's onFinish.
            mLoadingView.show();
            getMiniCatsInformation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflating and binding happen only once, while mRootView is still null.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_claim, container, false);
            initViews();
        }

        return mRootView;
    }

    private void initViews() {

        srRoot = (ScrollView) mRootView.findViewById(R.id.sr_root);
        // Kept hidden until a load succeeds. showHideEmptyView(false) is the only place that makes
        // it visible.
        srRoot.setVisibility(View.INVISIBLE);

        mLoadingView = (TMKLoadingView) mRootView.findViewById(R.id.view_loading);

        lnEmptyView = (LinearLayout) mRootView.findViewById(R.id.ln_emptyiew);
        // Hidden at start. It is shown whenever a load fails, has no results or runs without a
        // connection.
        lnEmptyView.setVisibility(View.GONE);

        lnSecondChance = (LinearLayout) mRootView.findViewById(R.id.ln_second_chance);
        imvSecondChanceCat = (ImageView) mRootView.findViewById(R.id.imv_cat_second);

        lnSecondChance.setOnClickListener(this);
        // Starts hidden. Only checkSecondChance, through showHideSecondChanceButton, makes it
        // visible.
        lnSecondChance.setVisibility(View.GONE);

        // Both second-chance labels use the application's neon typeface.
        Typeface face = OneDollarApplication.getInstance().getFaceNeon();
        ((TextView) mRootView.findViewById(R.id.tv_secondchance_text)).setTypeface(face);
        ((TextView) mRootView.findViewById(R.id.tv_secondchance_text_1)).setTypeface(face);

        lnDaily1 = (LinearLayout) mRootView.findViewById(R.id.ln_daily1);
        lnDaily2 = (LinearLayout) mRootView.findViewById(R.id.ln_daily2);

        tvDaily1 = (TextView) mRootView.findViewById(R.id.tv_daily1);
        tvDaily2 = (TextView) mRootView.findViewById(R.id.tv_daily2);

        imvDaily1 = (ImageView) mRootView.findViewById(R.id.imv_daily_1);
        imvDaily2 = (ImageView) mRootView.findViewById(R.id.imv_daily_2);

        tvDiscountPercent = (TextView) mRootView.findViewById(R.id.tv_discount_percent);
        tvTextGoToNextLevel = (TextView) mRootView.findViewById(R.id.tv_text_next_discount);
        frTotalProgress = (FrameLayout) mRootView.findViewById(R.id.fr_total_progress);
        vProgress = mRootView.findViewById(R.id.v_progress);

        tvCoins = (TextView) mRootView.findViewById(R.id.tv_coins);
        btnClaim = (Button) mRootView.findViewById(R.id.btn_claim);
        tvTotalOfCoins = (TextView) mRootView.findViewById(R.id.tv_total_coins);

        ivHelp = (ImageView) mRootView.findViewById(R.id.iv_help);

        slot1 = (SlotView) mRootView.findViewById(R.id.slot_1);
        slot2 = (SlotView) mRootView.findViewById(R.id.slot_2);
        slot3 = (SlotView) mRootView.findViewById(R.id.slot_3);
        slot4 = (SlotView) mRootView.findViewById(R.id.slot_4);

        // Every listener below is this fragment, so each click ends up in the onClick switch.
        btnClaim.setOnClickListener(this);
        ivHelp.setOnClickListener(this);
        lnDaily1.setOnClickListener(this);
        lnDaily2.setOnClickListener(this);

        slot1.setOnClickListener(this);
        slot2.setOnClickListener(this);
        slot3.setOnClickListener(this);
        slot4.setOnClickListener(this);

        // The retry button triggers a full reload with the loading view shown.
        mRootView.findViewById(R.id.btn_retry).setOnClickListener(this);

        lnNotification = (LinearLayout) mRootView.findViewById(R.id.ln_text_notify);
        tvTextIntro = (TextView) mRootView.findViewById(R.id.tv_notify_shop);
        tvCloseNotify = (TextView) mRootView.findViewById(R.id.tv_close);
        tvCloseNotify.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs the first data load as soon as the view exists. A cached root view from an earlier
        // inflation still gets a fresh load here.
        getMiniCatsInformation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, including the return from SpinCatActivity, so the second-chance
        // button follows the server each time.
        checkSecondChance();
    }

    /**
     * Uses OR, so a reload runs if either the activity reference is set or the fragment is added.
     */
    public void requrestReloadData() {
        if (activity != null || isAdded()) {
            getMiniCatsInformation();
        }
    }

    private void updateUI() {

        // The intro banner text falls back to a string resource when no title is stored. It is
        // shown only while the text is non-empty and the user has not closed it. The close button
        // saves PREF_SHOW_HELPTEXT_CLAIM_INTRO as true.
        String title = SharedPrefUtil.loadString(activity, "PREF_TEXT_GAME_TITLE", getString(R.string.text_claim_to_get_discount));
        boolean showed = SharedPrefUtil.loadBoolean(activity, "PREF_SHOW_HELPTEXT_CLAIM_INTRO", false);

        if (!TextUtils.isEmpty(title) && !showed) {
            lnNotification.setVisibility(View.VISIBLE);
            tvTextIntro.setText(title);
        } else {
            lnNotification.setVisibility(View.GONE);
        }

        // A non-empty result is shown as the remaining time and disables the daily button. An
        // empty result means the spin is available, so the button turns green, reads "spin" and
        // its cat starts rotating.
        String daily1TimeLeft = CommonUtil.getDailyTimeLeft(mCatItemInfo.now, mCatItemInfo.daily_1, false);
        if (!TextUtils.isEmpty(daily1TimeLeft)) {
            tvDaily1.setText(daily1TimeLeft);
            tvDaily1.setTextColor(getResources().getColor(R.color.gray_heavy));
            lnDaily1.setBackgroundResource(R.drawable.bg_spin_claim_gray);
            lnDaily1.setEnabled(false);
            stopCatAnimation(imvDaily1);

            // Only the daily 1 state is mirrored to a parent HomeFragment's cat animation. Daily 2
            // never touches the parent.
            Fragment homeFragment = getParentFragment();
            if (homeFragment instanceof HomeFragment) {
                ((HomeFragment) homeFragment).stopCatAnimation();
            }

        } else {
            tvDaily1.setText(getString(R.string.spin));
            tvDaily1.setTextColor(getResources().getColor(R.color.green_light1));
            lnDaily1.setBackgroundResource(R.drawable.bg_spin_claim_green);
            lnDaily1.setEnabled(true);
            startCatAnimation(imvDaily1);

            Fragment homeFragment = getParentFragment();
            if (homeFragment instanceof HomeFragment) {
                ((HomeFragment) homeFragment).startCatAnimation();
            }
        }

        // Same rule as daily 1: non-empty text disables the button, empty text enables spinning.
        String daily2TimeLeft = CommonUtil.getDailyTimeLeft(mCatItemInfo.now, mCatItemInfo.daily_2, false);
        if (!TextUtils.isEmpty(daily2TimeLeft)) {
            tvDaily2.setText(daily2TimeLeft);
            tvDaily2.setTextColor(getResources().getColor(R.color.gray_heavy));
            lnDaily2.setBackgroundResource(R.drawable.bg_spin_claim_gray);
            lnDaily2.setEnabled(false);
            stopCatAnimation(imvDaily2);

        } else {
            tvDaily2.setText(getString(R.string.spin));
            tvDaily2.setTextColor(getResources().getColor(R.color.green_light1));
            lnDaily2.setBackgroundResource(R.drawable.bg_spin_claim_green);
            lnDaily2.setEnabled(true);
            startCatAnimation(imvDaily2);
        }

        // A positive discount enables the claim button and shows the discount text. Zero or less
        // disables the button and makes the text INVISIBLE, so its space in the layout is kept.
        int discount = ClaimDiscountUtil.getInstance(activity).getDiscountOfCurrentLevel();
        if (discount > 0) {
            int timeOfDiscount = ClaimDiscountUtil.getInstance(activity).getDiscountTimeOfCurrentLevel();
            // With a discount of 10 and a discount time of 3, the resource is formatted with "10%"
            // and 3. The same "10%" substring is then passed to UiUtil.spanString with a color and
            // 1.5f.
            String textDiscountInfo = getString(R.string.claim_discount_percent, discount + "%", timeOfDiscount);
            tvDiscountPercent.setText(textDiscountInfo, TextView.BufferType.SPANNABLE);
            tvDiscountPercent.setVisibility(View.VISIBLE);

            UiUtil.spanString(tvDiscountPercent, textDiscountInfo, discount + "%", getResources().getColor(R.color.discount_color_1), 1.5f, null);

            btnClaim.setEnabled(true);
            btnClaim.setBackgroundResource(R.drawable.corner_round_background);
        } else {
            tvDiscountPercent.setVisibility(View.INVISIBLE);
            btnClaim.setEnabled(false);
            btnClaim.setBackgroundResource(R.drawable.corner_round_background_gray);
        }

        // set slot data
        slot1.setData(mCatItemInfo.slot_1, mCatItemInfo.time_1, mCatItemInfo.now);
        slot2.setData(mCatItemInfo.slot_2, mCatItemInfo.time_2, mCatItemInfo.now);
        slot3.setData(mCatItemInfo.slot_3, mCatItemInfo.time_3, mCatItemInfo.now);
        slot4.setData(mCatItemInfo.slot_4, mCatItemInfo.time_4, mCatItemInfo.now);

        //set Coins
        tvCoins.setText(String.valueOf(mCatItemInfo.coins));

        // set progress discount
        ClaimDiscountUtil claimDiscountUtil = ClaimDiscountUtil.getInstance(activity);
        // The level comes from ClaimDiscountUtil, not from mCatItemInfo.level. The label shows the
        // next level, so level 3 gives 4.
        int level = claimDiscountUtil.getLevel();

        String textNextLevel = getString(R.string.go_to_next_level, level + 1);
        tvTextGoToNextLevel.setText(textNextLevel);

        // Uses the frame's measured width. Before the first layout pass that width is 0, so the
        // bar is given width 0.
        calculateCurrentProgess(level);

        // The total shown here comes from ClaimDiscountUtil, while tvCoins above shows
        // mCatItemInfo.coins.
        tvTotalOfCoins.setText(String.valueOf(claimDiscountUtil.getTotalOfCoins()));

        // Runs last, after the daily cat animations may have called
        // CommonUtil.udpateSpinBadgeNumber, so it reads the badge preference as those calls left
        // it.
        showCatBadgeIconIfNeed();
    }

    /**
     * Splits the bar into 8 equal parts. Each finished level fills one part, and the level in
     * progress adds a share of the next part. Level 8 fills the bar and switches to the finished
     * background.
     */
    private void calculateCurrentProgess(int level) {
        int widthOfBound = frTotalProgress.getMeasuredWidth();

        // Example: a width of 800 at level 3 gives 3 * 800 / 8 = 300 pixels before the partial
        // part is added.
        int widthOfProgressView = level * widthOfBound / 8;
        if (level < 8) {
            int coinsToNextLevel = ClaimDiscountUtil.getInstance(activity).getRequireCoinsOfNextLevel(level);
            int totalCoinsOfNextLevel = ClaimDiscountUtil.getInstance(activity).getRequireCoinsOfLevel(level + 1);

            int widthOfBoundOfEachPart = widthOfBound / 8;
            // The formula reads coinsToNextLevel as the coins still missing. Continuing the
            // example, with 200 coins for the next level and 50 still missing, each part is 100
            // and the extra is (200 - 50) * 100 / 200 = 75, for a bar of 375. Integer division
            // drops any remainder.
            int extra = (totalCoinsOfNextLevel - coinsToNextLevel) * widthOfBoundOfEachPart / totalCoinsOfNextLevel;
            widthOfProgressView += extra;
        }

        // Replaces the bar's layout params. The width is in pixels and the height fills the frame.
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                widthOfProgressView,
                FrameLayout.LayoutParams.MATCH_PARENT);
        vProgress.setLayoutParams(params);

        // Only exactly 8 counts as finished. Every other level uses the running background.
        if (level == 8) {
            vProgress.setBackgroundResource(R.drawable.bg_level_progress_finished);
        } else {
            vProgress.setBackgroundResource(R.drawable.bg_level_progress_run);
        }
        vProgress.invalidate();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_claim:
                onClaimClick();
                break;

            case R.id.btn_retry:
                mLoadingView.show();
                getMiniCatsInformation();
                break;

            case R.id.iv_help:
                onHelpClick();
                break;

            case R.id.ln_daily1:
                onDailyClick(1);
                break;

            case R.id.ln_daily2:
                onDailyClick(2);
                break;

            // Started with plain startActivity, so this activity's result never reaches
            // onActivityResult. Coming back goes through onResume, which checks the second chance
            // again.
            case R.id.ln_second_chance:
                startActivity(new Intent(activity, SpinCatActivity.class));
                AnalyticsLog.logEvent(activity, "Game_SC_button", "Game_SC_button");
                break;

            case R.id.slot_1:
                onSlotClick(1);
                break;

            case R.id.slot_2:
                onSlotClick(2);
                break;

            case R.id.slot_3:
                onSlotClick(3);
                break;

            case R.id.slot_4:
                onSlotClick(4);
                break;

            case R.id.tv_close:
                // Closing hides the banner and saves the flag, so updateUI keeps it hidden on
                // every later load.
                lnNotification.setVisibility(View.GONE);
                SharedPrefUtil.saveBoolean(activity, "PREF_SHOW_HELPTEXT_CLAIM_INTRO", true);
                break;

            default:
                break;
        }
    }

    /**
     * Picks the daily cat by view id. It rotates 720 degrees around its center in 1000 ms, and
     * when that ends, a restart is posted 1000 ms later, so one cycle lasts 2 seconds until the
     * stop flag is -1.
     */
    private void startCatAnimation(final ImageView imageView) {
        if (imageView.getId() == R.id.imv_daily_1) {
            daily1Degree = 360f;
            mDaily1Animation = new RotateAnimation(0f, daily1Degree * 2, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            mDaily1Animation.setDuration(1000);
            mDaily1Animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

                @Override
                public void onAnimationStart(android.view.animation.Animation animation) {
                }

                @Override
                public void onAnimationRepeat(android.view.animation.Animation animation) {
                }

                @Override
                public void onAnimationEnd(android.view.animation.Animation animation) {
                    // The Handler is created in the animation callback, which runs on the main
                    // thread, so the delayed restart also runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // daily1Degree is -1 only after stopCatAnimation. It is checked when the
                            // delayed run fires, not when the animation ends, so a restart that
                            // was already posted is still stopped. The sign flip only keeps the
                            // value away from -1, because each start resets it to 360.
                            if (daily1Degree != -1f) {
                                daily1Degree = daily1Degree * -1;
                                startCatAnimation(imvDaily1);
                            }
                        }
                    }, 1000);
                }
            });
            imvDaily1.startAnimation(mDaily1Animation);

        } else if (imageView.getId() == R.id.imv_daily_2) {
            daily2Degree = 360f;
            mDaily2Animation = new RotateAnimation(0f, daily2Degree * 2, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            mDaily2Animation.setDuration(1000);
            mDaily2Animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

                @Override
                public void onAnimationStart(android.view.animation.Animation animation) {
                }

                @Override
                public void onAnimationRepeat(android.view.animation.Animation animation) {
                }

                @Override
                public void onAnimationEnd(android.view.animation.Animation animation) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Same stop check as for daily 1. Only stopCatAnimation sets
                            // daily2Degree to -1.
                            if (daily2Degree != -1f) {
                                daily2Degree = daily2Degree * -1;
                                startCatAnimation(imvDaily2);
                            }
                        }
                    }, 1000);
                }
            });
            imvDaily2.startAnimation(mDaily2Animation);
        }

        // Runs at the end of every call, including each delayed restart, for either cat and even
        // for an id that matches neither.
        CommonUtil.udpateSpinBadgeNumber(activity, 1);
    }

    /**
     * Cancels the current rotation, drops the reference and sets the stop flag, so a restart that
     * is already posted sees -1 and does nothing.
     */
    private void stopCatAnimation(ImageView imageView) {
        if (imageView.getId() == R.id.imv_daily_1) {
            if (mDaily1Animation != null) {
                mDaily1Animation.cancel();
                mDaily1Animation = null;
                // The flag is set only when an animation exists. If none was started, daily1Degree
                // keeps its value, and a later start resets it anyway.
                daily1Degree = -1f;
            }
        } else if (imageView.getId() == R.id.imv_daily_2) {
            if (mDaily2Animation != null) {
                mDaily2Animation.cancel();
                mDaily2Animation = null;
                daily2Degree = -1f;
            }
        }
    }

    /**
     * Without a connection no request is made; the loading view is dismissed and the empty view
     * with its retry is shown.
     */
    private void getMiniCatsInformation() {
        if (ConnectionUtil.hasInternetConnection(activity)) {

            // The response is handled in the JsonHttpResponseHandler callbacks. The token comes
            // from PREF_TOKEN, with an empty string when none is stored.
            WebServicesManager.get(true, "users/me/cat_spin/", null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e(TAG, "getMiniCatsInformation-onSuccess: " + response);
                            if (response != null) {
                                try {
                                    // Gson parses the JSON text into CatInfoResponse. Only a
                                    // non-empty results list counts as success, and just its first
                                    // entry is used.
                                    Type typeResponse = new TypeToken<CatInfoResponse>() {
                                    }.getType();
                                    CatInfoResponse data = new Gson().fromJson(response.toString(), typeResponse);
                                    if (data != null && data.results != null && data.results.size() > 0) {
                                        // The spin badge count is reset to 0 before updateUI runs,
                                        // so the badge shown afterwards reflects only what happens
                                        // during this update.
                                        SharedPrefUtil.saveInt(activity, "PREF_SPIN_BADGE_NUMBER", 0);

                                        mCatItemInfo = data.results.get(0);

                                        // The loaded coins and level are saved to preferences
                                        // before the UI is drawn.
                                        SharedPrefUtil.saveInt(activity, "PREF_MINI_CAT_COINS", mCatItemInfo.coins);
                                        SharedPrefUtil.saveInt(activity, "PREF_MINI_CAT_LEVEL", mCatItemInfo.level);

                                        // The UI is updated before the empty view is hidden. If
                                        // updateUI throws, the catch below shows the empty view
                                        // and srRoot stays as it was.
                                        updateUI();
                                        showHideEmptyView(false);
                                    } else {
                                        showHideEmptyView(true);
                                    }
                                } catch (Exception e) {
                                    // Catches both Gson parse errors and any exception from
                                    // updateUI, and treats them as an empty result.
                                    e.printStackTrace();
                                    showHideEmptyView(true);
                                }
                            } else {
                                showHideEmptyView(true);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            // A failed request shows the empty view. onFinish still dismisses the
                            // loading view.
                            Log.e(TAG, "getMiniCatsInformation-onFailure: " + responseString);
                            showHideEmptyView(true);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // Runs after either success or failure, so the loading view is always
                            // dismissed once the request ends.
                            mLoadingView.dismiss();
                        }

                    }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        } else {
            // Without a connection no request is sent, so the loading view is dismissed here
            // directly.
            mLoadingView.dismiss();
            showHideEmptyView(true);
        }
    }

    /**
     * Showing the empty view does not hide srRoot. After an earlier success, both can be visible
     * at once.
     */
    private void showHideEmptyView(boolean isShow) {
        if (isShow) {
            lnEmptyView.setVisibility(View.VISIBLE);
        } else {
            lnEmptyView.setVisibility(View.GONE);
            srRoot.setVisibility(View.VISIBLE);
        }
    }

    private void showCatBadgeIconIfNeed() {
        // A positive stored count shows that number on the claim tab. Zero or less clears the tab
        // badge.
        int number = SharedPrefUtil.loadInt(activity, "PREF_SPIN_BADGE_NUMBER", 0);
        // Only a parent HomeFragment is updated. Any other parent leaves all badges unchanged.
        if (getParentFragment() instanceof HomeFragment) {
            if (number > 0) {
                ((HomeFragment) getParentFragment()).updateBadgeNumber(HomeFragment.CLAIM_TAB_INDEX, number, true);
            } else {
                ((HomeFragment) getParentFragment()).updateBadgeNumber(HomeFragment.CLAIM_TAB_INDEX, 0, false);
            }
        }
    }

    private void showHideSecondChanceButton(boolean isShow) {
        if (isShow) {
            lnSecondChance.setVisibility(View.VISIBLE);
            // Each show builds a new animation and resets secondChanceDegree to 360, which clears
            // an earlier -1 stop.
            startSecondChanceCatAnimation();
        } else {
            lnSecondChance.setVisibility(View.GONE);
            // mSecondChanceAnimation is kept, not cleared. Setting secondChanceDegree to -1 is what
            // stops the pending restart in startSecondChanceCatAnimation.
            if (mSecondChanceAnimation != null) {
                mSecondChanceAnimation.cancel();
                secondChanceDegree = -1f;
            }
        }
    }

    /**
     * Same loop as the daily cats: 720 degrees in 1000 ms, a 1000 ms pause, then a restart unless
     * secondChanceDegree is -1.
     */
    private void startSecondChanceCatAnimation() {
        secondChanceDegree = 360f;
        mSecondChanceAnimation = new RotateAnimation(0f, secondChanceDegree * 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mSecondChanceAnimation.setDuration(1000);
        mSecondChanceAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The check runs when the delayed runnable fires, so hiding the button during the
                // pause still stops the loop.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (secondChanceDegree != -1f) {
                            secondChanceDegree = secondChanceDegree * -1;
                            startSecondChanceCatAnimation();
                        }
                    }
                }, 1000);
            }
        });
        imvSecondChanceCat.startAnimation(mSecondChanceAnimation);
    }

    private void onDailyClick(int index) {
        AnalyticsLog.logEvent(activity, "Game_daily_spin", "Game_daily_spin");

        // Index 1 spins DAILY_1. Any other index spins DAILY_2.
        if (index == 1) {
            spinToGetCoins(CatSlotPosition.DAILY_1.value);
        } else {
            spinToGetCoins(CatSlotPosition.DAILY_2.value);
        }
    }

    private void onClaimClick() {
        AnalyticsLog.logEvent(activity, "Game_claim_bonus", "Game_claim_bonus");
        claimRequest();
    }

    private void onHelpClick() {
        AnalyticsLog.logEvent(activity, "Game_help", "Game_help");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SharedPrefUtil.loadString(activity, "PREF_TEXT_GAME_TITLE_HELP", "Help"));
        builder.setMessage(SharedPrefUtil.loadString(activity, "PREF_TEXT_GAME_TEXT_HELP", "Here is title of helptext game."));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps the slot index to its position and the slot view's current type. A SPIN slot opens the
     * spin activity and a FULL slot sends an uncage request. Any other type, or an index outside 1
     * to 4 that leaves position at 0, does nothing.
     */
    private void onSlotClick(int slotIndex) {
        int position = 0;
        int slotType = SlotView.SlotType.Unknown.mValue;
        switch (slotIndex) {
            case 1:
                position = CatSlotPosition.SLOT_1.value;
                slotType = slot1.getCurrentType();
                break;

            case 2:
                position = CatSlotPosition.SLOT_2.value;
                slotType = slot2.getCurrentType();
                break;

            case 3:
                position = CatSlotPosition.SLOT_3.value;
                slotType = slot3.getCurrentType();
                break;

            case 4:
                position = CatSlotPosition.SLOT_4.value;
                slotType = slot4.getCurrentType();
                break;

            default:
                break;
        }
        if (position != 0 && slotType == SlotView.SlotType.SPIN.mValue) {
            AnalyticsLog.logEvent(activity, "GAME_SPIN_button", "GAME_SPIN_button");
            spinToGetCoins(position);

        } else if (position != 0 && slotType == SlotView.SlotType.FULL.mValue) {
            AnalyticsLog.logEvent(activity, "Game_uncage", "Game_uncage");
            uncageCatSpin(position);
        }
    }

    /**
     * The position is passed as the "position" extra. Starting for a result with RC_SPIN_CAT lets
     * onActivityResult reload the data after a successful spin.
     */
    private void spinToGetCoins(int position) {
        Intent intent = new Intent(activity, SpinMiniCatActivity.class);
        intent.putExtra("position", position);
        startActivityForResult(intent, RC_SPIN_CAT);
    }

    /**
     * Without a connection, the user gets only a toast and nothing is sent.
     */
    private void uncageCatSpin(int position) {
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
        } else {
            mLoadingView.show();

            // The position goes into the path, so a position of 3 gives
            // "users/me/cat_spin/uncage/3/".
            String url = String.format("users/me/cat_spin/uncage/%s/", String.valueOf(position));
            WebServicesManager.get(true, url, null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e(TAG, "uncageCatSpin-onSuccess: " + response);
                            if (response != null) {
                                // The reload is asynchronous. This request's onFinish dismisses
                                // the loading view while the reload may still be running.
                                getMiniCatsInformation();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            // A failure is only logged. The screen keeps its current data.
                            Log.e(TAG, "uncageCatSpin-onFailure: " + responseString);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            mLoadingView.dismiss();
                        }

                    }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    /**
     * Claims the current discount, then reloads the screen, stores the claim state in preferences
     * and moves to the club screen when hosted by HomeActivity.
     */
    private void claimRequest() {
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
        } else {
            mLoadingView.show();
            WebServicesManager.get(true, "users/me/cat_spin/claim/", null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e(TAG, "claimRequest-onSuccess: " + response);
                            if (response != null) {
                                // The reload is started before the claim details are saved. It
                                // runs asynchronously and redraws the screen with the post-claim
                                // state.
                                getMiniCatsInformation();
                                try {
                                    // The start time is saved before the JSON fields are read. If
                                    // "discount" or "discountTime" is missing, the JSONException
                                    // skips the remaining saves but keeps this timestamp.
                                    SharedPrefUtil.saveLong(activity, "PREF_CLAIM_TIME_STARTED", System.currentTimeMillis());
                                    // The discount is read as a double and stored as a float.
                                    SharedPrefUtil.saveFloat(activity, "PREF_DISCOUNT_DOLLAR_PERCENT", (float) response.getDouble("discount"));
                                    SharedPrefUtil.saveInt(activity, "PREF_CLAIM_TIME", response.getInt("discountTime"));
                                    SharedPrefUtil.saveBoolean(activity, "PREF_CLAIM_STOPPED", false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Navigation happens after any successful non-null response, even
                                // when reading the claim fields failed.
                                if (activity instanceof HomeActivity) {
                                    ((HomeActivity) activity).goToClubInBet();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Log.e(TAG, "claimRequest-onFailure: " + responseString);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            mLoadingView.dismiss();
                        }

                    }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    /**
     * Does nothing without an activity reference or a connection. No loading view is shown for
     * this request.
     */
    public void checkSecondChance() { // call API
        if (activity != null && ConnectionUtil.hasInternetConnection(activity)) {

            WebServicesManager.get(true, "catshowhide/", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        if (response != null) {
                            // getInt throws when "status" is missing. The catch below then leaves
                            // the button as it was.
                            int status = response.getInt("status");

                            // Only status 1 shows the button. Any other value hides it and sets
                            // the stop flag for its animation.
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

                    // A failed request hides the button, the same as a status other than 1.
                    showHideSecondChanceButton(false);
                }

            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));

        }

    }

}
