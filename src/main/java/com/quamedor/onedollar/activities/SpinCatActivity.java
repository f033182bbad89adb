/*
 * Runs a one-time "spin the cat" screen: the user swipes the cat image to spin it, then a web
 * service decides whether a product was won. onCreate builds the views and, after a 300 ms delay,
 * attaches swipe listeners to the cat area and the bottom strip. A swipe goes to handleSwipeAct,
 * which counts it, updates the label and starts a ten-second rotation. When the spin ends, or the
 * user taps to stop it, stopAnimation calls requestLuckyProduct, and the reply switches the layout
 * to a won or nothing view. Shared state is mCountTimes, the running mAnimation and the label
 * text, which marks when a tap may stop the spin; the two buttons finish with RS_OPEN_CART_BET or
 * RS_OPEN_CLUB.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.OnSwipeTouchListener;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinCatActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Result codes handed back to the caller: 1001 comes from the OK button of the won view, and
     * 1002 comes from the close button.
     */
    public static final int RS_OPEN_CART_BET = 1001;
    public static final int RS_OPEN_CLUB = 1002;
    private static final String TAG = SpinCatActivity.class.getSimpleName();
    /**
     * Number of spins allowed. handleSwipeAct ignores swipes once mCountTimes reaches this, and
     * stopAnimation only asks the server once it has been reached.
     */
    private static final int COUNT_SPIN_TIME = 1;
    private Button mBTClose;
    private ImageView mImvCat;
    private ImageView mImvCatWon;
    /**
     * The spin in progress. It is set by rotateCatImage and cleared by stopAnimation, so null
     * means there is nothing left to stop or report.
     */
    private Animation mAnimation;
    private OnSwipeTouchListener mOnBottomSwipeTouchListener;
    private OnSwipeTouchListener mOnCatSwipeTouchListener;
    private int mCountTimes = 0;
    private TextView mTvSwipeCount;
    private TextView mTvTitle;
    private TMKLoadingView mLoadingView;
    private FrameLayout mRLCatArea;
    private LinearLayout mLNNothing;
    private LinearLayout mLNSwipe;
    private LinearLayout mLNWon;
    private ImageView mImvProductPhoto;
    private TextView tvTicketNumber;
    private Button btnOKWon;
    private View vRootTransparentView;
    private TextView tvDrawIn;
    private TextView tvWonText;
    private ImageView mImvFinger;

    /**
     * The two finger animations start each other from their end listeners. Together they make an
     * endless slide-then-fade loop that stops once the finger is hidden.
     */
    private TranslateAnimation animationToRight;
    private AlphaAnimation fadeOutAnimation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spin_cat);
        initViews();

        // Wait for layout so the cat's position and size are known
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initSwipeListener();
            }
        }, 300);
    }

    private void initViews() {
        this.mLoadingView = (TMKLoadingView) findViewById(R.id.view_loading);
        this.mTvTitle = (TextView) findViewById(R.id.tv_title);
        this.mImvCat = (ImageView) findViewById(R.id.imv_cat);
        this.mImvCat.setVisibility(View.VISIBLE);
        this.mImvCatWon = (ImageView) findViewById(R.id.imv_cat_won);
        this.mImvCatWon.setVisibility(View.INVISIBLE);
        this.mTvSwipeCount = (TextView) findViewById(R.id.tv_swipe_3_times);
        this.mTvSwipeCount.setText("");
        updateSwipeCount();
        this.mLNSwipe = (LinearLayout) findViewById(R.id.ln_swipe_3_times);
        this.mLNSwipe.setVisibility(View.VISIBLE);
        this.mRLCatArea = (FrameLayout) findViewById(R.id.rl_cat_area);
        this.mLNNothing = (LinearLayout) findViewById(R.id.ln_nothing);
        this.mLNNothing.setVisibility(View.GONE);
        this.mBTClose = (Button) findViewById(R.id.btn_close);
        this.mBTClose.setOnClickListener(this);
        this.vRootTransparentView = findViewById(R.id.v_rootview);
        this.vRootTransparentView.setOnClickListener(this);
        this.mLNWon = (LinearLayout) findViewById(R.id.ln_won);
        this.mLNWon.setVisibility(View.GONE);
        this.mImvProductPhoto = (ImageView) findViewById(R.id.imv_won_product);
        this.tvTicketNumber = (TextView) findViewById(R.id.tv_ticket_number);
        this.tvWonText = (TextView) findViewById(R.id.tv_ticket_number_text);
        this.btnOKWon = (Button) findViewById(R.id.btn_ok_won);
        this.btnOKWon.setOnClickListener(this);
        mImvProductPhoto.setVisibility(View.INVISIBLE);
        tvWonText.setVisibility(View.GONE);
        this.tvDrawIn = (TextView) findViewById(R.id.tv_draw_in);
        this.mImvFinger = (ImageView) findViewById(R.id.imv_finger);

        // Runs after mLNSwipe and mImvFinger are assigned, because the hint animation reads both.
        startMovingHandAnimation();
    }

    private void startMovingHandAnimation() {
        // The swipe hint only makes sense while the swipe strip is shown.
        if (mLNSwipe.getVisibility() != View.VISIBLE) return;

        float imgX = mImvFinger.getX();
        float imgY = mImvFinger.getY();
        // The values are deltas from the view's own position, so the finger sweeps 200 px from
        // imgX-100 to imgX+100; with imgX 0 that is -100 to +100.
        animationToRight = new TranslateAnimation(imgX - 100, imgX + 100, imgY, imgY);
        animationToRight.setDuration(1000);
        animationToRight.setFillAfter(false);
        animationToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // updateSwipeCount hides the finger after the swipe, and this check ends the loop
                // at the next animation boundary.
                if (mImvFinger.getVisibility() != View.VISIBLE){
                    mImvFinger.clearAnimation();
                }else {
                    mImvFinger.startAnimation(fadeOutAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        // Starting before fadeOutAnimation is built works because this end listener first reads
        // that field 1000 ms later.
        mImvFinger.startAnimation(animationToRight);
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(500);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mImvFinger.getVisibility() != View.VISIBLE){
                    mImvFinger.clearAnimation();
                }else {
                    mImvFinger.startAnimation(animationToRight);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void initSwipeListener() {
        // Uses the laid-out position and size, which is why onCreate delays this call. Width and
        // height are halved as ints before being added to the float position.
        float centreX = mImvCat.getX() + mImvCat.getWidth() / 2;
        float centreY = mImvCat.getY() + mImvCat.getHeight() / 2;
        this.mOnCatSwipeTouchListener =
                new OnSwipeTouchListener(this, centreX, centreY, false) {
                    public void onSwipeRight(float velocity, int swipeSide) {
                        handleSwipeAct(velocity, 1, swipeSide);
                    }

                    public void onSwipeLeft(float velocity, int swipeSide) {
                        handleSwipeAct(velocity, 0, swipeSide);
                    }

                    @Override
                    public void onSwipeTop(float velocity, int swipeSide) {
                        handleSwipeAct(velocity, 2, swipeSide);
                    }

                    @Override
                    public void onSwipeBottom(float velocity, int swipeSide) {
                        handleSwipeAct(velocity, 3, swipeSide);
                    }
                };
        this.mOnBottomSwipeTouchListener =
                new OnSwipeTouchListener(this, centreX, centreY, true) {
                    public void onSwipeRight(float velocity, int swipeSide) {
                        handleSwipeAct(velocity, 1, 3);
                    }

                    public void onSwipeLeft(float velocity, int swipeSide) {
                        handleSwipeAct(velocity, 0, 3);
                    }


                    public void onSingleTap() {
                        // The comparison is case-sensitive here, unlike the root-view tap in
                        // onClick. A tap only stops the spin after updateSwipeCount has switched
                        // the label to tap_to_stop.
                        if (getString(R.string.tap_to_stop).equals(mTvSwipeCount.getText().toString())) {
                            stopAnimation();
                        }
                    }
                };
        this.mLNSwipe.setOnTouchListener(mOnBottomSwipeTouchListener);
        this.mRLCatArea.setOnTouchListener(mOnCatSwipeTouchListener);
    }

    private void handleSwipeAct(float velocity, int swipeDirection, int swipeSide) {

        // With COUNT_SPIN_TIME 1, the first swipe makes mCountTimes 1 and every later swipe is
        // ignored.
        if (mCountTimes < COUNT_SPIN_TIME) {
            mCountTimes++;
            // Called after the increment so updateSwipeCount sees the count equal to the limit.
            updateSwipeCount();

            // Pick the spin direction from where the swipe happened and which way it went
            float degree = 0;
            // Side 0 spins up swipes to +360 and down swipes to -360, and side 1 does the reverse.
            // Side 2 spins left swipes to -360 and right to +360, and side 3 does the reverse. Any
            // other pair leaves degree 0, so the ten-second animation still runs and still
            // triggers the request, but without turning.
            switch (swipeSide) {
                case 0:
                    if (swipeDirection == 2) {
                        degree = 360;
                    } else if (swipeDirection == 3) {
                        degree = -360;
                    }
                    break;
                case 1:
                    if (swipeDirection == 2) {
                        degree = -360;
                    } else if (swipeDirection == 3) {
                        degree = 360;
                    }
                    break;
                case 2:
                    if (swipeDirection == 0) {
                        degree = -360;
                    } else if (swipeDirection == 1) {
                        degree = 360;
                    }
                    break;
                case 3:
                    if (swipeDirection == 0) {
                        degree = 360;
                    } else if (swipeDirection == 1) {
                        degree = -360;
                    }
                    break;
            }

            rotateCatImage(degree);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                // Losing path: the caller receives RS_OPEN_CLUB.
                AnalyticsLog.logEvent(this, "CART_SC_LOST", "CART_SC_LOST");
                setResult(RS_OPEN_CLUB);
                finish();
                break;
            case R.id.btn_ok_won:
                AnalyticsLog.logEvent(this, "CART_SC_FREE_BET_button", "CART_SC_FREE_BET_button");
                setResult(RS_OPEN_CART_BET);
                finish();
                break;
            case R.id.v_rootview:
                // The overlay view takes taps anywhere while the label reads tap_to_stop. It is
                // hidden after stopping so that further taps no longer reach it.
                if (getString(R.string.tap_to_stop).toLowerCase().equals(mTvSwipeCount.getText().toString().toLowerCase())) {
                    stopAnimation();
                    vRootTransparentView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void updateSwipeCount() {
        // Shows the done text with the overlay hidden for 2 s. Only after that does the label
        // become tap_to_stop and the overlay become clickable again, so an early tap cannot stop
        // the spin.
        if (mCountTimes == COUNT_SPIN_TIME) {
            mTvSwipeCount.setText(getString(R.string.swipe_three_times_done));
            vRootTransparentView.setVisibility(View.GONE);
            this.mTvSwipeCount.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTvSwipeCount.setText(getString(R.string.tap_to_stop));
                    vRootTransparentView.setVisibility(View.VISIBLE);
                }
            }, 2000);
            mTvSwipeCount.setTextColor(getResources().getColor(R.color.gray3));
            // Hiding the finger is what ends the hint loop in startMovingHandAnimation.
            mImvFinger.setVisibility(View.INVISIBLE);
        } else {
            mTvSwipeCount.setText("");
        }
    }

    /**
     * nextInt(10) gives 0 to 9, so the extra is 1/1 to 1/10 of a turn. For degree 360 and nextInt
     * 3, the end angle is (30 + 0.25) * 360 = 10890 degrees; degree 0 gives 0.
     */
    private void rotateCatImage(float degree) {
        // About 30 turns plus a small random extra
        mAnimation = new RotateAnimation(0.0f, (30.0f + 1.0f / (new Random().nextInt(10) + 1)) * degree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Ten seconds with a decelerate factor of 2, so the spin slows strongly toward the end.
        mAnimation.setDuration(10000);
        mAnimation.setInterpolator(new DecelerateInterpolator(2f));

        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // A spin that runs its full length reaches the request through here, the same way
                // a tap does.
                stopAnimation();
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }
        });
        this.mImvCat.startAnimation(mAnimation);
    }

    private void stopAnimation() {
        if (this.mAnimation == null) {
            return;
        }

        // Cleared first: cancel calls the end listener, which comes back here, and a spin that
        // ran out must not ask again on a later tap.
        Animation animation = this.mAnimation;
        this.mAnimation = null;
        // A natural end skips the cancel; a user tap cancels the still-running spin. Without
        // fillAfter, the cat is drawn unrotated again in both cases.
        if (!animation.hasEnded()) {
            Log.e(TAG, "onFinish animation at duration " + animation.getDuration());
            animation.cancel();
            this.mImvCat.clearAnimation();
        }

        {
            // Guards against calls before any swipe has been counted.
            if (mCountTimes >= COUNT_SPIN_TIME) {
                requestLuckyProduct();
                AnalyticsLog.logEvent(this, "CART_SC_SWIPE", "CART_SC_SWIPE");
            }
        }
    }

    /**
     * Switches to the won layout: the won cat image, the product photo, the ticket number and a
     * countdown to the draw.
     */
    private void changeTheCatToWon(String productPhoto, String productNumber, String endDay) {
        mTvTitle.setText(R.string.swipe_to_spin_title_won);
        mLNNothing.setVisibility(View.GONE);
        mLNSwipe.setVisibility(View.GONE);

        mLNWon.setVisibility(View.VISIBLE);

        mImvCat.setVisibility(View.INVISIBLE);
        mImvCatWon.setVisibility(View.VISIBLE);

        mImvProductPhoto.setVisibility(View.VISIBLE);
        // An empty photo URL leaves the photo view visible but without a loaded image.
        if (!TextUtils.isEmpty(productPhoto)) {
            Glide.with(this).load(productPhoto).into(mImvProductPhoto);
        }
        tvWonText.setVisibility(View.VISIBLE);
        tvTicketNumber.setText(productNumber);
        if (TextUtils.isEmpty(endDay)) {
            tvDrawIn.setText("");
        } else {
            // "hh" is the 1 to 12 hour field and the pattern has no AM/PM marker. Parsing uses the
            // device's default time zone. If parsing fails, endDate stays null and tvDrawIn keeps
            // its layout text.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
            Date endDate = null;
            try {
                endDate = formatter.parse(endDay);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (endDate != null) {
                Calendar now = Calendar.getInstance();
                // The result is negative once the draw time has passed; elapsedDays is then 0 or
                // less and neither branch below sets text.
                long different = endDate.getTime() - now.getTimeInMillis();

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;
                long daysInMilli = hoursInMilli * 24;

                long elapsedDays = different / daysInMilli;
                different = different % daysInMilli;

                // Only the hours left over after whole days are kept here. 1.5 days (129,600,000
                // ms) gives elapsedDays 1 and elapsedHours 12, shown as "Draw in 36 hours".
                long elapsedHours = different / hoursInMilli;

                // Less than one whole day left (elapsedDays 0) sets no text. Exactly 1 to just
                // under 2 days is shown in hours. From 2 days up, whole days are shown with the
                // remainder dropped, so 3.6 days reads "Draw in 3 days".
                if (elapsedDays <= 1 && elapsedDays > 0) {
                    tvDrawIn.setText("Draw in " + (elapsedDays * 24 + elapsedHours) + " hours");
                } else if (elapsedDays > 1) {
                    tvDrawIn.setText("Draw in " + elapsedDays + " days");
                }
            }
        }
    }

    /**
     * Shows the nothing layout and keeps the normal cat image. The swipe strip stays hidden
     * because mCountTimes already blocks any further spin.
     */
    private void changeTheCatToNothing() {
        mTvTitle.setText(getString(R.string.swipe_to_spin));
        mLNNothing.setVisibility(View.VISIBLE);
        mLNSwipe.setVisibility(View.GONE);

        mLNWon.setVisibility(View.GONE);

        mImvCat.setVisibility(View.VISIBLE);
        mImvCatWon.setVisibility(View.INVISIBLE);

        mImvProductPhoto.setVisibility(View.INVISIBLE);
        tvWonText.setVisibility(View.GONE);
    }

    private void requestLuckyProduct() {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            // Without a connection only a toast appears. mAnimation has already been cleared, so a
            // later tap or spin end does not reach this method again.
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        } else {
            mLoadingView.show();
            // A missing stored id gives -1, producing the path "users/-1/lucky".
            int userId = SharedPrefUtil.loadInt(this, "PREF_ID", -1);
            JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    // Runs after either success or failure, so the loading view and the tap
                    // overlay are hidden on both paths.
                    super.onFinish();
                    mLoadingView.dismiss();
                    vRootTransparentView.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Only JSON-object bodies reach this overload; parsing and layout switching
                    // happen in handleSuccessData.
                    handleSuccessData(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // Both failure overloads, for a JSON error body or a plain string body, show
                    // the same dialog, and closing it ends the activity.
                    showErrorDialog(SpinCatActivity.this, "Error", "Can not connect to the system. Please check your connection.");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    showErrorDialog(SpinCatActivity.this, "Error", "Can not connect to the system. Please check your connection.");
                }
            };
            // A GET to users/{id}/lucky with the id formatted in the English locale, sending the
            // stored token or "" when none is saved.
            WebServicesManager.get(true, String.format(Locale.ENGLISH, "users/%d/lucky", userId), null, jsonHttpResponseHandler, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
    }

    private void handleSuccessData(JSONObject response) {
        try {
            // Result 1 means won and 0 means nothing. Any other value leaves the screen unchanged
            // with the close button as the only exit. A missing key throws JSONException, which is
            // logged, and the screen stays as it was.
            int result = response.getInt("result");
            if (result == 1) {
                String productPhoto = response.getString("photo");
                String productNumber = response.getString("number");
                String endDay = response.getString("end_day");

                changeTheCatToWon(productPhoto, productNumber, endDay);
            } else if (result == 0) {
                changeTheCatToNothing();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void showErrorDialog(Activity context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be cancelled, so OK is the only way out. That finishes without calling
        // setResult, and the caller gets RESULT_CANCELED.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.create().show();
    }

}
