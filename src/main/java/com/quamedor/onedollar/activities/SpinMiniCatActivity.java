/*
 * Runs a spin-the-cat mini game. A swipe around the cat image, or the spin button, starts a long
 * rotation that slows down. While it turns, a ticker shows random prize numbers. When the rotation
 * ends or the user taps stop, the app asks the server for the real prize. rotateCatImage starts
 * the spin, and its animation listener starts the ticker; at the end it calls stopAnimation, which
 * sends the prize request. The response sets mPrize and isStopRandom, which stop the ticker. A
 * nonzero mPrize locks the game: swipes and back are ignored, and the button becomes collect,
 * which returns RESULT_CAT_OK to the caller.
 */
package com.quamedor.onedollar.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.OnSwipeTouchListener;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Locale;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinMiniCatActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Result code set just before finishing after a collect tap; the prize itself is not put into
     * the result.
     */
    public static final int RESULT_CAT_OK = 200;
    /**
     * Base swipe spin of 10800 degrees, which is 30 full turns. onCreate adds a random 0–359, so a
     * draw of 45 gives 10845. The spin button turns only 360 instead.
     */
    public float mSpinDegrees = 10800;
    private static final String TAG = SpinMiniCatActivity.class.getSimpleName();
    private ImageView imvCat;
    private TextView tvPrize;
    private Button btnStop;
    private FrameLayout lnCatArea;
    /**
     * Sent as the last path segment of the spin request; stays 0 when the intent has no "position"
     * extra.
     */
    private int mPosition;
    private TMKLoadingView mLoadingView;
    /**
     * Static, so one handler is shared by every instance of this activity, and each onCreate
     * replaces it.
     */
    private static Handler handler;
    private OnSwipeTouchListener mOnCatSwipeTouchListener;
    /**
     * The current spin; stopAnimation sets it back to null, so the prize is asked for once per
     * spin.
     */
    private Animation mAnimation;
    /**
     * Set when the prize request ends or cannot be sent; the ticker checks it on each run to
     * decide whether to post itself again.
     */
    private boolean isStopRandom;
    /**
     * Stays 0 until the server returns a nonzero prize; swipes, back and the ticker all test it
     * against 0.
     */
    private int mPrize;
    /**
     * Start time of the current spin in milliseconds; the ticker uses it to lengthen its delay as
     * the spin goes on.
     */
    private long mStartRandomTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spin_mini_cat);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("position")) {
            mPosition = bundle.getInt("position");
        }
        mPrize = 0;
        initViews();
        handler = new Handler();
        // The swipe listener needs the cat's centre, and a view not yet laid out reports zero
        // size, so the listener is built 300 ms later rather than here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initSwipeListener();
            }
        }, 300);

        mSpinDegrees += new Random().nextInt(360);
    }

    private void initViews() {
        imvCat = (ImageView) findViewById(R.id.imv_cat);
        lnCatArea = (FrameLayout) findViewById(R.id.rl_cat_area);
        tvPrize = (TextView) findViewById(R.id.tv_prize);
        btnStop = (Button) findViewById(R.id.btn_close);
        btnStop.setOnClickListener(this);
        mLoadingView = (TMKLoadingView) findViewById(R.id.view_loading);
    }

    @Override
    public void onBackPressed() {
        // Only allow back when didn't get the prize
        if (mPrize == 0) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The random numbers of a spin still running stop with the screen.
        handler.removeCallbacks(randomResultRunnable);
    }

    private void initSwipeListener() {
        // Centre of the cat in its parent's coordinates. The side argument of the swipe callbacks
        // is measured against this point.
        float centreX = imvCat.getX() + imvCat.getWidth() / 2;
        float centreY = imvCat.getY() + imvCat.getHeight() / 2;
        // Directions: 0 = left, 1 = right, 2 = top, 3 = bottom
        mOnCatSwipeTouchListener = new OnSwipeTouchListener(SpinMiniCatActivity.this, centreX, centreY, false) {
            @Override
            public void onSwipeRight(float speed, int side) {
                handleSwipeAct(speed, 1, side);
            }

            @Override
            public void onSwipeLeft(float speed, int side) {
                handleSwipeAct(speed, 0, side);
            }

            @Override
            public void onSwipeTop(float speed, int side) {
                handleSwipeAct(speed, 2, side);
            }

            @Override
            public void onSwipeBottom(float speed, int side) {
                handleSwipeAct(speed, 3, side);
            }
        };
        lnCatArea.setOnTouchListener(mOnCatSwipeTouchListener);
    }

    /**
     * Turns a swipe into a spin direction, like pushing a wheel. On the left side, an upward swipe
     * gives +mSpinDegrees (clockwise on Android) and a downward one gives −; the right side is the
     * mirror. Above the centre, right is + and left is −; below the centre it is the reverse. A
     * swipe along the side's own axis, such as left or right on the left side, leaves degrees at
     * 0, and a 0-degree rotation still starts. Swipes are ignored once a prize is won.
     */
    private void handleSwipeAct(float speed, int swipeDirection, int side) {
        if (mPrize==0){
            float degrees = 0;
            // Sides: 0 = left, 1 = right, 2 = top, 3 = bottom of the cat's centre
            switch (side) {
                case 0:
                    if (swipeDirection == 2) {
                        degrees = mSpinDegrees;
                    } else if (swipeDirection == 3) {
                        degrees = -mSpinDegrees;
                    }
                    break;
                case 1:
                    if (swipeDirection == 2) {
                        degrees = -mSpinDegrees;
                    } else if (swipeDirection == 3) {
                        degrees = mSpinDegrees;
                    }
                    break;
                case 2:
                    if (swipeDirection == 0) {
                        degrees = -mSpinDegrees;
                    } else if (swipeDirection == 1) {
                        degrees = mSpinDegrees;
                    }
                    break;
                case 3:
                    if (swipeDirection == 0) {
                        degrees = mSpinDegrees;
                    } else if (swipeDirection == 1) {
                        degrees = -mSpinDegrees;
                    }
                    break;

            }
            rotateCatImage(degrees);
        }

    }

    @Override
    public void onClick(View v) {
        // The button's label decides the action, compared without regard to case. The spin label
        // starts one 360-degree turn. The collect label returns to the caller after a 1 s loading
        // view. Any other label, such as the "stop" set by rotateCatImage, stops the spin.
        switch (v.getId()) {
            case R.id.btn_close:
                if (getString(R.string.spin_text).toLowerCase().equals(btnStop.getText().toString().toLowerCase())) {
                    rotateCatImage(360);
                } else if (getString(R.string.collect).toLowerCase().equals(btnStop.getText().toString().toLowerCase())) {
                    AnalyticsLog.logEvent(this, "GAME_COLLECT_button", "GAME_COLLECT_button");
                    mLoadingView.show();
                    // The result and finish run 1 s later on the shared handler, while the loading
                    // view is showing.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.dismiss();
                            setResult(RESULT_CAT_OK);
                            finish();
                        }
                    }, 1000);
                } else {
                    AnalyticsLog.logEvent(this, "GAME_STOP_button", "GAME_STOP_button");
                    stopAnimation();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Starts a 10 s rotation from 0 to degree around the image centre, slowing down with factor 2.
     * fillAfter keeps the image at the final angle after the animation ends.
     */
    private void rotateCatImage(final float degree) {
        mAnimation = new RotateAnimation(0, degree, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setDuration(10000);
        mAnimation.setInterpolator(new DecelerateInterpolator(2f));
        mAnimation.setFillAfter(true);
        mAnimation.setFillEnabled(true);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                btnStop.setBackgroundResource(R.drawable.corner_round_background);
                // Reset for each spin, so the ticker runs until the next prize request ends.
                // Removing pending callbacks before re-posting keeps only one ticker chain
                // running.
                isStopRandom = false;
                mStartRandomTime = System.currentTimeMillis();
                handler.removeCallbacks(randomResultRunnable);
                handler.postDelayed(randomResultRunnable, 100);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A spin that runs its full 10 s without a stop tap asks for the prize from here.
                stopAnimation();
            }


        });

        // The animation turns on top of this random start angle of 1 to 360 degrees, so the
        // resting angle differs on each spin even for the same degrees.
        imvCat.setRotation(1 + new Random().nextInt(360));
        imvCat.startAnimation(mAnimation);
        // This label sends the next button tap to stopAnimation.
        btnStop.setText("stop");
    }

    /**
     * Only a running animation is cancelled. The prize is requested once for each animation
     * created.
     */
    private void stopAnimation() {
        if (mAnimation != null) {
            // Cleared first: cancel calls the end listener, which comes back here, and a spin
            // that ran out must not ask again on a later stop.
            Animation animation = mAnimation;
            mAnimation = null;
            if (!animation.hasEnded()) {
                Log.e(TAG, "onFinish animation at duration " + animation.getDuration());
                animation.cancel();
            }
            requestLuckyCoins();
        }
    }

    /**
     * Fetches the prize for mPosition using the stored token. Without a connection no request is
     * made; only the ticker stops, and mPrize stays 0, so swipes can spin again. onFinish ends the
     * ticker and hides the loading view after both success and failure. A failure shows a dialog
     * whose OK closes the screen.
     */
    private void requestLuckyCoins() {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
            isStopRandom = true;
        } else {
            mLoadingView.show();
            // For example, position 3 gives users/me/cat_spin/spin/3/.
            String url = String.format(Locale.ENGLISH, "users/me/cat_spin/spin/%s/", mPosition + "");
            WebServicesManager.get(true, url, null, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    mLoadingView.dismiss();
                    isStopRandom = true;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    handleSuccessData(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    showErrorDialog("Error", "Can not connect to the system. Please check your connection.");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    showErrorDialog("Error", "Can not connect to the system. Please check your connection.");
                }


            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
    }

    /**
     * Reads the integer "prize". A nonzero value is shown, the button turns into collect, and
     * mPrize then ends the ticker and locks swipes and back. Zero shows "X  ?" and play continues.
     * A missing or non-integer field throws, the stack trace is printed, and mPrize keeps its
     * earlier value.
     */
    private void handleSuccessData(JSONObject response) {
        if (response != null) {
            Log.e(TAG, "requestLuckyCoins: " + response.toString());

            try {
                mPrize = response.getInt("prize");

                if (mPrize != 0) {
                    btnStop.setText(getString(R.string.collect));
                    tvPrize.setText("X  " + mPrize);
                } else {
                    tvPrize.setText("X  ?");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing once the activity is finishing. The dialog cannot be cancelled, so OK is the
     * only way out, and OK closes the activity without setting RESULT_CAT_OK.
     */
    private void showErrorDialog(String title, String message) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SpinMiniCatActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            builder.create().show();
            tvPrize.setText("X  ?");
        }
    }

    /**
     * Ticker that shows fake prizes while the cat spins. nextInt(99) gives 0–98 and 0 is raised to
     * 1, so it shows 1–98. Each run re-posts itself after elapsed/13 ms, so it slows with the
     * spin: 1300 ms in, the delay is 100 ms; 6500 ms in, it is 500 ms. It stops posting once
     * isStopRandom is set or a prize is won.
     */
    private Runnable randomResultRunnable = new Runnable() {
        @Override
        public void run() {
            int prize = new Random().nextInt(99);
            if (mPrize == 0) {
                tvPrize.setText("X  " + (prize == 0 ? (++prize) : prize));
            }

            if (!isStopRandom && mPrize == 0) {
                long delta = (System.currentTimeMillis() - mStartRandomTime) / 13;
                handler.postDelayed(randomResultRunnable, delta);
            } else {
                handler.removeCallbacks(randomResultRunnable);
            }
        }
    };
}
