/*
 * Serves as the shared base for the app's screens, wiring common toolbar views, a progress dialog,
 * the push-broadcast receiver, the socket connection, crash reporting and the Facebook login/share
 * flows into the activity lifecycle. onCreate builds the Facebook callback manager, share dialog,
 * profile tracker and receiver; onResume binds toolbar views and reconnects the socket; onPause,
 * onStop and onDestroy undo that work in reverse. Purchases go through postTopup, which posts to
 * the server, stores the returned credits and, for shop orders, fetches sister products before a
 * confirmation or combo dialog. Feedback dialogs chain into each other based on stored rating
 * flags. Subclasses customise behaviour by overriding the empty hooks and toolbar getters.
 */
package com.quamedor.onedollar.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quamedor.onedollar.application.EnviromentConfig;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.fragments.ShopFragment;
import com.quamedor.onedollar.interfaces.IDialogReviewFeedbackListener;
import com.quamedor.onedollar.manager.ManagerData;
import com.quamedor.onedollar.manager.ManagerSocket;
import com.quamedor.onedollar.models.SisterProductResult;
import com.quamedor.onedollar.models.UserModel;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Subclasses must call through to onCreate, onResume, onPause, onStop and onDestroy, because the
 * Facebook, receiver, socket and progress dialog state is set up and torn down here.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance; onCreate overwrites it with the concrete subclass
     * name, which means it holds the name of the most recently created activity.
     */
    protected static String TAG = BaseAppCompatActivity.class.getSimpleName();
    /**
     * Static registry of live activities: an activity is added in onCreate and removed in
     * onDestroy, so the last element is the most recently created one still alive.
     * showConfirmationDialog reads that last element.
     */
    private static ArrayList<BaseAppCompatActivity> mActivities = new ArrayList<>();
    // element view
    public TextView mTvTitleToolbar;
    public ImageButton mImbBackToolbar;
    public ImageButton mImbSettingToolbar;
    public ImageButton mImbEditToolbar;
    /**
     * One listener instance serves every toolbar view; it dispatches on the clicked view id to the
     * left, right or center hooks.
     */
    public IViewClickListener mIViewClickListener;
    public RelativeLayout mRlToolbarBackground;
    public TextView mTvCancel;
    public TextView mTvMoney;
    /**
     * Holds the dialog from showMessageWaiting so dismissWaiting can close it; null when no such
     * dialog is open.
     */
    public MaterialDialog mMaterialDialog;
    private boolean isShowingDialogWinOrSoldProduct;
    /**
     * Created in onCreate, so showProgressDialog and hideProgressDialog must not be called before
     * onCreate has run.
     */
    private ProgressDialog mProgressDialog;
    private IntentFilter mFilter;
    private BroadcastReceiver mReceiver;
    /**
     * Set false in onResume and true in onPause; the receiver stays registered from onCreate to
     * onDestroy, so this flag is what stops background screens from reacting to push broadcasts.
     */
    private boolean isPause;

    /**
     * Empty hook run from the share callback after a Facebook share succeeds; subclasses override
     * it to grant or show a reward.
     */
    public void shareFacebookSuccess() {
    }

    /**
     * Order matters: the Facebook SDK is initialised before the callback manager, login callback
     * and share dialog are built, and the receiver and progress dialog are created last so every
     * later lifecycle method can rely on them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Replaces the static default so log tags name the subclass rather than this base class.
        TAG = this.getClass().getSimpleName();

        // change system bar color for lollipop or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.main_green));
        }
        super.onCreate(savedInstanceState);
        // Registers the crash handler early so failures in the rest of onCreate are already
        // reported.
        addErrorHandler();
        // The contains check keeps an activity from appearing twice in the static list if onCreate
        // runs again on the same instance.
        if (!mActivities.contains(this)) {
            mActivities.add(this);
        }
        mIViewClickListener = new IViewClickListener();
        // Only opens a socket when none exists yet, so the connection is shared by all activities;
        // the session token comes from preferences and is an empty string when none has been
        // stored.
        if (ManagerSocket.getInstance().getSocket() == null) {
            ManagerSocket.getInstance()
                    .createConnect(SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        // One login callback serves both Facebook flows. After login it stores the Facebook access
        // token, then either resumes the pending status post or, when shareProductOnFacebook
        // started the login, sends the stored product id to the server.
        LoginManager.getInstance()
                .registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // This token is later read by shareFacebookProductWin and sent to the
                        // server as the "token" parameter.
                        SharedPrefUtil
                                .saveString(BaseAppCompatActivity.this, "PREF_TOKEN_FB",
                                        loginResult.getAccessToken().getToken());
                        // When the server-share flag is set, handlePendingAction is skipped
                        // entirely and the flag is cleared before the share request so a later
                        // login does not repeat it.
                        if (!mIsAccessPulishActionAndShareWithServer) {
                            handlePendingAction();
                        } else {
                            mIsAccessPulishActionAndShareWithServer = false;
                            shareFacebookProductWin(mProductIdShareWithServer);
                        }
                        UiUtil.showToast(BaseAppCompatActivity.this, "Login facebook success");
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login only warns about permissions when a status post was
                        // waiting on it; the pending action is cleared so it will not fire on a
                        // later profile change.
                        if (pendingAction != PendingAction.NONE) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                        UiUtil.showToast(BaseAppCompatActivity.this, "Login facebook cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Only authorization failures are treated as a refused permission; other
                        // Facebook errors just show the error toast and leave any pending action
                        // in place.
                        if (pendingAction != PendingAction.NONE
                                && exception instanceof FacebookAuthorizationException) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                        UiUtil.showToast(BaseAppCompatActivity.this, "Login facebook error");
                    }

                    private void showAlert() {
                        new AlertDialog.Builder(BaseAppCompatActivity.this)
                                .setMessage("Permission not grant")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });

        // Share results from the dialog are delivered through the same callback manager, which
        // only works because onActivityResult forwards results to it.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(mCallbackManager, shareCallback);

        // Every profile change re-runs handlePendingAction, so a status post deferred until a
        // profile exists is retried automatically; the tracker is stopped in onDestroy.
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                handlePendingAction();
            }
        };
        // Computed once per activity; when true, postStatusUpdate uses the share dialog and
        // performPublish proceeds even without an access token.
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);

        // react to push broadcasts while this activity is in the foreground
        mFilter = new IntentFilter();
        mFilter.addAction("com.android.onedollar.actionproduct");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive while this screen is paused are dropped rather than
                // queued.
                if (!isPause) {
                    String typePush = intent.getStringExtra("INTENT_TYPE_PUSH");
                    String message = intent.getStringExtra("INTENT_PUSH_MESSAGE");
                    intent.getIntExtra("INTENT_PRODUCT_ID", -1);
                    int idUser =
                            SharedPrefUtil.loadInt(BaseAppCompatActivity.this, "PREF_ID", -1);
                    // A won-cart push only affects this user when the winner id in the intent
                    // matches the stored user id; in that case it records the win and raises the
                    // static refresh flags so the bet, won, chat and notification screens reload.
                    if ("INTENT_TYPE_PUSH_CART_WON".equals(typePush)) {
                        int idWinnerId =
                                intent.getIntExtra("INTENT_WINNER_ID", -1);
                        if (idWinnerId == idUser) {
                            UiUtil.showToast(BaseAppCompatActivity.this, message);
                            SharedPrefUtil
                                    .saveBoolean(BaseAppCompatActivity.this, "PREF_HAS_WIN_PRODUCT", true);
                            AppConstant.IS_FRESH_CART_BET = true;
                            AppConstant.IS_FRESH_CART_WON = true;
                            AppConstant.IS_FRESH_CHAT_WON = true;
                            AppConstant.IS_FRESH_NOTIFICATION = true;
                        }
                    } else if ("INTENT_TYPE_PUSH_CART_FAIL".equals(typePush)) {
                        UiUtil.showToast(BaseAppCompatActivity.this, message);
                        AppConstant.IS_FRESH_CART_BET = true;
                        AppConstant.IS_FRESH_CART_MISSED = true;
                        AppConstant.IS_FRESH_NOTIFICATION = true;
                    } else if ("INTENT_TYPE_PUSH_CART_SOLD".equals(typePush)) {
                        UiUtil.showToast(BaseAppCompatActivity.this, message);
                        AppConstant.IS_FRESH_NOTIFICATION = true;
                        AppConstant.IS_FRESH_CHAT_SOLD = true;
                        AppConstant.IS_FRESH_NOTIFICATION = true;
                    } else if (!"INTENT_PUSH_MESSAGE".equals(typePush)) {
                        if ("INTENT_TYPE_PUSH_UPDATE_PROFILE".equals(typePush)) {
                            updateProfile();
                        }
                    }
                }
            }
        };
        // Registered for the whole activity lifetime and unregistered in onDestroy, so the two
        // calls must stay paired.
        registerReceiver(mReceiver, mFilter);
        // Non-cancelable so the user cannot dismiss it during a payment or request; only
        // hideProgressDialog closes it.
        mProgressDialog = new ProgressDialog(this, R.style.CustomAlertDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Fetches the current user with the stored session token and hands a successful JSON response
     * to handleUpdateUserProfileSuccess; failures are passed to the default handler only, and with
     * no connection a toast is shown and nothing is sent.
     */
    public void updateProfile() {
        if (ConnectionUtil.hasInternetConnection(this)) {
            WebServicesManager.post(true, this, "users/me/", null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            handleUpdateUserProfileSuccess(statusCode, headers, response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }
                    }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }
    }

    /**
     * Maps the user JSON with Gson and copies each field into preferences, which other screens
     * read as the cached profile. It assumes the response has a country object, since its fields
     * are read directly, then calls updateUITicket so the subclass can redraw credits.
     */
    protected void handleUpdateUserProfileSuccess(int statusCode, Header[] headers,
                                                JSONObject response) {
        UserModel user = new Gson().fromJson(response.toString(), UserModel.class);
        SharedPrefUtil.saveString(this, "PREF_FIRSTNAME", user.first_name);
        SharedPrefUtil.saveString(this, "PREF_LAST_NAME", user.last_name);
        SharedPrefUtil.saveString(this, "PREF_USERNAME", user.username);
        SharedPrefUtil.saveString(this, "PREF_FULL_NAME", user.getFullName());
        SharedPrefUtil.saveString(this, "PREF_COUNTRY_ID", user.country.id);
        SharedPrefUtil
                .saveString(this, "PREF_CURRENCY_CODE", user.country.currency_code);
        SharedPrefUtil.saveString(this, "PREF_COUNTRY_NAME", user.country.name);
        SharedPrefUtil.saveString(this, "PREF_AVATAR", user.avatar);
        SharedPrefUtil.saveString(this, "PREF_PHONE", user.phone);
        SharedPrefUtil.saveInt(this, "PREF_GENDER", user.gender);
        SharedPrefUtil.saveFloat(this, "PREF_CREDIT", user.credits);
        SharedPrefUtil.saveString(this, "PREF_ABOUT", user.about);
        SharedPrefUtil.saveString(this, "PREF_EMAIL", user.email);
        SharedPrefUtil
                .saveString(this, "PREF_CREATION_DATE", user.creation_date);
        SharedPrefUtil.saveBoolean(this, "PREF_IS_VALID_EMAIL", user.is_email_verified);
        SharedPrefUtil.saveString(this, "PREF_STREET1", user.street1);
        SharedPrefUtil.saveString(this, "PREF_STREET2", user.street2);
        SharedPrefUtil.saveString(this, "PREF_POSTAL_CODE", user.postal_code);
        SharedPrefUtil.saveString(this, "PREF_PROVINCE", user.province);
        SharedPrefUtil.saveString(this, "PREF_CITY", user.city);
        SharedPrefUtil.saveInt(this, "total_order_promote", user.total_order_promote);
        SharedPrefUtil.saveInt(this, "total_order_count", user.total_order_count);
        updateUITicket();
    }

    /**
     * With the publish permission already granted the share request is sent at once; otherwise a
     * publish login starts, and the product id plus flag are stored so the login callback can
     * finish the share.
     */
    public void shareProductOnFacebook(int idProduct) {
        if (hasPublishPermission()) {
            shareFacebookProductWin(idProduct);
        } else {
            // We need to get new permissions, then complete the action when
            // we get called back.
            LoginManager.getInstance()
                    .logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
            mProductIdShareWithServer = idProduct;
            mIsAccessPulishActionAndShareWithServer = true;
        }
    }

    /**
     * Sends the stored Facebook token to the server's product share endpoint; the int id is
     * formatted with %s, so product 42 becomes "products/42/share/".
     */
    public void shareFacebookProductWin(int idProduct) {
        if (ConnectionUtil.hasInternetConnection(this)) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("token", SharedPrefUtil
                    .loadString(this, "PREF_TOKEN_FB", ""));
            WebServicesManager.post(
                    true,
                    this,
                    String.format("products/%s/share/", idProduct),
                    requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            // A null body, a false "result" or a missing or non-boolean "result"
                            // key (which throws from getBoolean) all end in the unsuccessful
                            // toast.
                            try {
                                if (response != null) {
                                    if (response.getBoolean("result")) {
                                        UiUtil.showToast(BaseAppCompatActivity.this,
                                                "Share Facebook successfully");
                                    } else {
                                        UiUtil.showToast(BaseAppCompatActivity.this,
                                                "Share Facebook unsuccessfully");
                                    }
                                } else {
                                    UiUtil.showToast(BaseAppCompatActivity.this,
                                            "Share Facebook unsuccessfully");
                                }
                            } catch (Exception e) {
                                UiUtil.showToast(BaseAppCompatActivity.this, "Share Facebook unsuccessfully");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            UiUtil.showToast(BaseAppCompatActivity.this,
                                    "Share Facebook unsuccessfully");
                        }
                    }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }
    }

    /**
     * Opens the chat screen in winner mode, passing the product as the raw JSON string the caller
     * supplies.
     */
    public void startSoldProduct(String jsonProduct) {
        Intent intent = new Intent(this, ChatUserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("INTENT_CHAT_WINNER", true);
        bundle.putString("INTENT_PRODUCT_DETAIL", jsonProduct);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Installs ErrorActivity as the crash handler for this activity and enables email reports with
     * a subject built from the app name.
     */
    private void addErrorHandler() {
        String appName = String.format("Error in Our %s App", getString(R.string.app_name));
        ErrorActivity.registerNewErrorHandler(this);
        ErrorActivity.setCurrentActivity(this);
        ErrorActivity.enableEmailReports("reports@shop-service.example", appName);
    }

    /**
     * Counts purchases in preferences across sessions; because the check is an exact equality, the
     * feedback dialog fires once, on the fifth call, and never on later calls.
     */
    public void addOneBuyItem() {
        int numberOfBuyItem = SharedPrefUtil
                .loadInt(this, "PRE_FIRST_TIME_USE_TWO_DOLLARS", 0);
        numberOfBuyItem++;
        SharedPrefUtil.saveInt(this, "PRE_FIRST_TIME_USE_TWO_DOLLARS", numberOfBuyItem);
        if (numberOfBuyItem == 5) {
            checkShowTypeDialogFeedback();
        }
    }

    /**
     * Clears the stored win flag, then shows the opening question until the user has once tapped
     * leave review, after which the feedback request is shown instead.
     */
    public void checkShowTypeDialogFeedback() {
        SharedPrefUtil.saveBoolean(this, "PREF_HAS_WIN_PRODUCT", false);
        boolean isFisrtRatting =
                SharedPrefUtil.loadBoolean(this, "PREF_FIRST_RATTING", false);
        if (!isFisrtRatting) {
            showDialogWhatDoYouThink();
        } else {
            showDialogCouldYouTellUs();
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard only as a soft request, so the system may choose not to
     * show it.
     */
    public void showKeyBoard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * First step of the feedback chain: the left button leads to the store review request, the
     * right button to the feedback request; the share buttons are handled the same way in all
     * three feedback dialogs.
     */
    public void showDialogWhatDoYouThink() {
        DialogUtil.showDialogReviewFeedback(this, getString(R.string.what_do_you_think),
                getString(R.string.love_it), getString(R.string.could_be_better),
                new IDialogReviewFeedbackListener() {
                    @Override
                    public void onClickLeft() {
                        showDialogCouldYouLeave();
                    }

                    @Override
                    public void onClickRight() {
                        showDialogCouldYouTellUs();
                    }

                    @Override
                    public void onShareSMS() {
                        startShareSMS();
                    }

                    @Override
                    public void onShareEmail() {
                        startShareEmail();
                    }

                    @Override
                    public void onShareFacebook() {
                        shareFacebook();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * The left button opens the feedback email chooser; the right button and cancel simply close
     * the dialog.
     */
    public void showDialogCouldYouTellUs() {
        DialogUtil.showDialogReviewFeedback(this, getString(R.string.could_you_tell_us),
                getString(R.string.send_feedback), getString(R.string.no_thanks),
                new IDialogReviewFeedbackListener() {
                    @Override
                    public void onClickLeft() {
                        startShareFeedback();
                    }

                    @Override
                    public void onClickRight() {
                    }

                    @Override
                    public void onShareSMS() {
                        startShareSMS();
                    }

                    @Override
                    public void onShareEmail() {
                        startShareEmail();
                    }

                    @Override
                    public void onShareFacebook() {
                        shareFacebook();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Once a Facebook share has succeeded (the flag is set in the share callback), the post starts
     * directly; before that, an offer dialog is shown and only its positive button starts the
     * post.
     */
    public void shareFacebook() {
        final boolean isShareFacebook = SharedPrefUtil.loadBoolean(this,
                "PREF_IS_SHARE_FACEBOOK", false);
        if (isShareFacebook) {
            onClickPostStatusUpdate();
        } else {
            new MaterialDialog.Builder(this).title("Want a Free $ now?").
                    content("Share OneDollar app on your Facebook wall and receive a sponsored dollar for Free")
                    .positiveText("Share It")
                    .negativeText("Not Now")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            onClickPostStatusUpdate();
                        }
                    }).show();
        }
    }

    /**
     * Asks for a store review; the left button records the rating flag so
     * checkShowTypeDialogFeedback later skips the opening question.
     */
    public void showDialogCouldYouLeave() {
        DialogUtil.showDialogReviewFeedback(this, getString(R.string.great_could_you_leave_a_review),
                getString(R.string.leave_review), getString(R.string.no_thanks),
                new IDialogReviewFeedbackListener() {
                    @Override
                    public void onClickLeft() {
                        isShowingDialogWinOrSoldProduct = false;
                        SharedPrefUtil.saveBoolean(BaseAppCompatActivity.this,
                                "PREF_FIRST_RATTING", true);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The market scheme opens this app's listing, built from the runtime
                        // package name.
                        i.setData(Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(i);
                    }

                    @Override
                    public void onClickRight() {
                    }

                    @Override
                    public void onShareSMS() {
                        startShareSMS();
                    }

                    @Override
                    public void onShareEmail() {
                        startShareEmail();
                    }

                    @Override
                    public void onShareFacebook() {
                        shareFacebook();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Records a completed payment on the server. Bet products post to the transactions endpoint;
     * shop products create an order with optional paypal id, unique id and discount. On success it
     * stores the new credit, refreshes profile and ticket UI, fetches sister products for shop
     * orders and reports through finishedPayment.
     */
    public void postTopup(final int productId, String transactionID, final boolean isPaypal, final boolean isBetProduct) {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        } else {
            showProgressDialog("Waiting...");
            JsonObject json = new JsonObject();
            String url;
            // For bets, a paypal payment sends type "1" as a string together with its paypal id;
            // any other bet payment sends type 3 as a number with no id.
            if (isBetProduct) {
                url = "transactions/";
                if (isPaypal) {
                    json.addProperty("transaction_type", "1");
                    json.addProperty("paypal_id", transactionID);

                } else {
                    json.addProperty("transaction_type", 3);
                }
            } else {
                url = "shop/orders/";
                // The product id is sent as a string, made by concatenating it with an empty
                // string.
                json.addProperty("product", "" + productId);
                if (isPaypal) {
                    json.addProperty("paypal_id", transactionID);
                }
                // unique_id is only added when a unique has been selected in the shared
                // ManagerData singleton.
                if (ManagerData.getInstance().getSelectedUnique() != null) {
                    json.addProperty("unique_id", ManagerData.getInstance().getSelectedUnique().unique_id);
                }
                // The stored percentage becomes a multiplier: a bonus of 20 sends 1 + 20/100 =
                // 1.2. A zero or negative bonus omits the field.
                float currentBonus = SharedPrefUtil.loadFloat(this, "PREF_DISCOUNT_BONUS_PERCENT", 0);
                if (currentBonus > 0){
                    json.addProperty("discount_promote", (1+currentBonus/100));
                }
            }
            Log.e(BaseActivity.class.getSimpleName(), "postTopup: " + json);
            String token = SharedPrefUtil.loadString(this, "PREF_TOKEN", "");
            // Ion posts the JSON body asynchronously with the session token in the Authorization
            // header as "Token <token>"; the timeout is in milliseconds, so 30000 gives 30
            // seconds.
            Ion.with(this)
                    .load(EnviromentConfig.getBaseURL() + url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Token " + token).setTimeout(30000)
                    .setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // Both a transport error and a null body are treated as a failed payment.
                    if (e == null && result != null) {
                        try {
                            Log.e("BaseAppCompatActivity", "payment-result: " + result.toString());
                            UiUtil.showToast(BaseAppCompatActivity.this,
                                    "Pay successfully");
                            // The response must carry a numeric updated_credits; if it is missing,
                            // get returns null and the resulting exception sends control to the
                            // catch branch.
                            float credit = result.get("updated_credits").getAsFloat();
                            SharedPrefUtil.saveFloat(BaseAppCompatActivity.this,
                                    "PREF_CREDIT", credit);
                            SharedPrefUtil.saveBoolean(BaseAppCompatActivity.this, "PREF_IS_FIRST_TOP_UP", false);
                            updateUITicket();
                            updateProfile();

                            // Only shop orders carry product_obj with reward_tokens; the token
                            // count is passed on to choose between the combo and confirmation
                            // dialogs.
                            if (!isBetProduct) {
                                final int rewardsToken = result.getAsJsonObject("product_obj").get("reward_tokens").getAsInt();
                                getProductsParentsOrSister(productId, rewardsToken);
                            }
                            // Runs right after the sister-product request is started, not after it
                            // completes, because that request is asynchronous.
                            finishedPayment(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            float credit =
                                    SharedPrefUtil.loadFloat(BaseAppCompatActivity.this, "PREF_CREDIT",
                                            0);
                            SharedPrefUtil
                                    .saveFloat(BaseAppCompatActivity.this, "PREF_CREDIT", credit);
                            finishedPayment(false);
                            UiUtil.showToast(BaseAppCompatActivity.this,
                                    "Pay via PayPal unsuccessfully");
                        }
                    } else {
                        Log.e("BaseAppCompatActivity", "payment-error:" + (e != null ? e.getMessage() : null));
                        if (isPaypal) {
                            UiUtil.showToast(BaseAppCompatActivity.this,
                                    "Pay via PayPal unsuccessfully");
                        } else {
                            UiUtil.showToast(BaseAppCompatActivity.this, "Cannot buy product");
                        }
                        finishedPayment(false);
                    }
                    // Runs after both the success and failure branches so the waiting dialog
                    // opened at the start always closes.
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Shows the order confirmation with rewards; each button, when the newest live activity is the
     * shop product detail screen, sets a result code and finishes this activity so the caller
     * opens order history or the club tab, then logs an analytics event and closes the dialog. The
     * BaseActivity call runs as soon as the dialog is shown, not on a click.
     */
    protected void showConfirmationDialog(float rewards, boolean isSwapped2Dollars) {
        DialogUtil.showDialogOrderConfirmation(this, rewards, isSwapped2Dollars, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivities.get(mActivities.size() - 1) instanceof ShopProductDetailActivity) {
                    setResult(ShopFragment.RS_OPEN_ORDER_HISTORY);
                    finish();
                }
                AnalyticsLog.logEvent(BaseAppCompatActivity.this, "Popup_view_order", "Popup_view_order");
                DialogUtil.dismissDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivities.get(mActivities.size() - 1) instanceof ShopProductDetailActivity) {
                    setResult(ShopFragment.RS_OPEN_CLUB_TAB);
                    finish();
                }
                AnalyticsLog.logEvent(BaseAppCompatActivity.this, "Popup_go_to_club", "Popup_go_to_club");
                DialogUtil.dismissDialog();
            }
        });
        BaseActivity.callNewOrderProduct(this);
    }

    /**
     * Empty hook called once per postTopup with the outcome; subclasses override it to update
     * their screen.
     */
    public void finishedPayment(boolean success) {

    }

    /**
     * Empty hook with no default behaviour; subclasses provide it.
     */
    public void buyTicketForItem() {

    }

    /**
     * Empty hook called after credits or the profile are stored so subclasses can redraw ticket
     * and credit views.
     */
    public void updateUITicket() {

    }

    /**
     * Hiding first lets a second call replace the message without stacking dialogs.
     */
    public void showProgressDialog(String msg) {
        hideProgressDialog();
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Opens the default SMS app with a prefilled body; no recipient is set.
     */
    public void startShareSMS() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", "One Dollar application very good");
        startActivity(sendIntent);
    }

    /**
     * ACTION_SEND through a chooser, so the user picks the email client; the recipient, subject
     * and body are prefilled.
     */
    public void startShareEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@shop-service.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "One Dollar");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "One Dollar application very good");
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Same prefilled message as startShareEmail, but the chooser has an empty title.
     */
    public void startShareFeedback() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@shop-service.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "One Dollar");
        intent.putExtra(Intent.EXTRA_TEXT, "One Dollar application very good");
        startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * Shows an indeterminate progress dialog; the argument only decides whether back or an outside
     * touch can cancel it. The dialog is kept in mMaterialDialog, replacing any earlier reference.
     */
    public void showMessageWaiting(boolean autoDismiss) {
        mMaterialDialog =
                new MaterialDialog.Builder(this).title(R.string.plaese_wait)
                        .content(R.string.updating).cancelable(autoDismiss).progress(true, 0).show();
    }

    /**
     * Safe to call when nothing is showing; the reference is cleared so a later call does nothing.
     */
    public void dismissWaiting() {
        if (mMaterialDialog != null) {
            mMaterialDialog.dismiss();
        }
        mMaterialDialog = null;
    }

    /**
     * Toolbar binding runs on every resume, not only in onCreate, so views from the current layout
     * are picked up and any changes made by the setters are reset to the getter defaults.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (findViewById(R.id.layout_toolbar) != null) {
            setSupportActionBar((Toolbar) findViewById(R.id.layout_toolbar));
        }
        initActionBar();
        // Logs 'app activate' App Event.
        AppEventsLogger.activateApp(this);
        isPause = false;
        // Reconnects the shared socket each time a screen comes to the front; onStop disconnects
        // it when the whole app goes to the background.
        ManagerSocket.getInstance().connect(SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
    }

    /**
     * Looks up the optional toolbar views and styles them from the overridable getters; each view
     * is checked for null because layouts differ and may omit any of them. All clickable views
     * share mIViewClickListener.
     */
    protected void initActionBar() {
        mTvMoney = (TextView) findViewById(R.id.tv_money);
        mImbBackToolbar = (ImageButton) findViewById(R.id.imb_back_toolbar);
        mImbSettingToolbar = (ImageButton) findViewById(R.id.imb_setting_toolbar);
        mImbEditToolbar = (ImageButton) findViewById(R.id.imb_edit_toolbar);
        mTvTitleToolbar = (TextView) findViewById(R.id.tv_title_toolbar);
        mRlToolbarBackground = (RelativeLayout) findViewById(R.id.rl_toolbar_background);
        mTvCancel = (TextView) findViewById(R.id.tv_left_cancel);

        if (mRlToolbarBackground != null) {
            mRlToolbarBackground.setBackgroundColor(getBackgroundToolbar());
        }

        if (mImbBackToolbar != null) {
            mImbBackToolbar.setOnClickListener(mIViewClickListener);
            mImbBackToolbar.setImageResource(getLeftToolbarImage());
        }

        if (mImbSettingToolbar != null) {
            mImbSettingToolbar.setImageResource(getRightToolbarImage());
            // The right button's visibility comes from isRightToolbarShown, which subclasses
            // override to hide it.
            if (isRightToolbarShown()) {
                mImbSettingToolbar.setVisibility(View.VISIBLE);
            } else {
                mImbSettingToolbar.setVisibility(View.GONE);
            }
            mImbSettingToolbar.setOnClickListener(mIViewClickListener);
        }

        if (mImbEditToolbar != null) {
            mImbEditToolbar.setImageResource(getCenterToolbarImage());
            mImbEditToolbar.setOnClickListener(mIViewClickListener);
        }

        if (mTvTitleToolbar != null) {
            mTvTitleToolbar.setText(getTitleToolbar());
            mTvTitleToolbar.setTextColor(getColorTextCenter());
        }

        if (mTvMoney != null) {
            // The credit view uses the neon typeface held by the application singleton.
            mTvMoney.setTypeface(OneDollarApplication.getInstance().getFaceNeon());
            mTvMoney.setOnClickListener(mIViewClickListener);
        }

        if (mTvCancel != null) {
            mTvCancel.setOnClickListener(mIViewClickListener);
            mTvCancel.setTextColor(getColorTextCancel());
        }
    }

    public int getColorTextCancel() {
        return getResources().getColor(R.color.white);
    }

    public int getColorTextCenter() {
        return getResources().getColor(R.color.main_green);
    }

    /**
     * These setters only take effect after initActionBar has bound the views, and the next
     * onResume overwrites them with the getter defaults.
     */
    public void setImageResouceLeftToolbar(int resource) {
        if (mImbBackToolbar != null) {
            mImbBackToolbar.setImageResource(resource);
        }
    }

    public void setImageResouceRightToolbar(int resource) {
        if (mImbSettingToolbar != null) {
            mImbSettingToolbar.setImageResource(resource);
        }
    }

    public void setImageResourceCenterToolbar(int resource) {
        if (mImbEditToolbar != null) {
            mImbEditToolbar.setImageResource(resource);
        }
    }

    /**
     * Shows exactly one of the settings icon and the money text: true shows the icon and hides the
     * money text, false the reverse.
     */
    public void setShowOrHideIconOrTextTool(boolean isShowIcon) {
        if (isShowIcon) {
            if (mImbSettingToolbar != null) {
                mImbSettingToolbar.setVisibility(View.VISIBLE);
            }

            if (mTvMoney != null) {
                mTvMoney.setVisibility(View.GONE);
            }
        } else {
            if (mImbSettingToolbar != null) {
                mImbSettingToolbar.setVisibility(View.GONE);
            }

            if (mTvMoney != null) {
                mTvMoney.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Takes a drawable or colour resource id, unlike initActionBar, which applies a resolved
     * colour value.
     */
    public void setBackgroundActionBar(int resourceColor) {
        if (mRlToolbarBackground != null) {
            mRlToolbarBackground.setBackgroundResource(resourceColor);
        }
    }

    /**
     * Unlike setShowOrHideIconOrTextTool, this shows or hides the settings icon and the money text
     * together.
     */
    public void setShowOrHideRightToolbar(boolean isShow) {
        if (mImbSettingToolbar != null) {
            if (isShow) {
                mImbSettingToolbar.setVisibility(View.VISIBLE);
            } else {
                mImbSettingToolbar.setVisibility(View.GONE);
            }
        }

        if (mTvMoney != null) {
            if (isShow) {
                mTvMoney.setVisibility(View.VISIBLE);
            } else {
                mTvMoney.setVisibility(View.GONE);
            }
        }
    }

    public void setShowOrHideCenterToolbar(boolean isShow) {
        if (mImbEditToolbar != null) {
            if (isShow) {
                mImbEditToolbar.setVisibility(View.VISIBLE);
            } else {
                mImbEditToolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Calls the superclass back handling directly, so any onBackPressed override in a subclass is
     * bypassed; the exit animation slides the screen out downward.
     */
    protected void onLeftToolbarClick() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_change, R.anim.trans_bottom_out);
    }

    /**
     * Called for both the settings button and the money text; the default does nothing.
     */
    protected void onRightToolbarClick() {
    }

    protected void onCenterToolbarClick() {
    }

    // get element
    protected String getTitleToolbar() {
        return getResources().getString(R.string.app_name);
    }

    /**
     * Defaults the right button to visible; initActionBar applies this on every resume.
     */
    protected boolean isRightToolbarShown() {
        return true;
    }

    protected int getBackgroundToolbar() {
        return getResources().getColor(R.color.white);
    }

    /**
     * Returns full opacity by default.
     */
    protected float getAlphaToolbar() {
        return 1f;
    }

    protected int getLeftToolbarImage() {
        return R.drawable.ic_menu;
    }

    protected int getRightToolbarImage() {
        return R.mipmap.ic_profile_setting_green;
    }

    protected int getCenterToolbarImage() {
        return R.mipmap.ic_profile_edit_grey;
    }

    /**
     * Sets the text and background resource of the money view; it does not change the text colour.
     */
    protected void setTextColorRightToolbar(String str, int resource) {
        if (mTvMoney != null) {
            mTvMoney.setText(str);
            mTvMoney.setBackgroundResource(resource);
        }
    }

    /**
     * Facebook login and share dialog results arrive here; forwarding them to the callback manager
     * is what triggers the login callback and shareCallback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drops the toolbar view references at destroy time; the money, background and cancel views
     * are not cleared here.
     */
    protected void deAlloc() {
        mTvTitleToolbar = null;
        mImbBackToolbar = null;
        mImbSettingToolbar = null;
        mImbEditToolbar = null;
    }

    /**
     * Undoes onCreate: removes this activity from the static list, stops the profile tracker,
     * unregisters the receiver, and clears the shared socket only when the whole app is in the
     * background, so closing one screen leaves the others connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActivities.contains(this)) {
            mActivities.remove(this);
        }
        deAlloc();
        if (mProfileTracker != null) {
            mProfileTracker.stopTracking();
        }
        unregisterReceiver(mReceiver);
        // disconnect socket when close this app
        if (CommonUtil.isAppIsInBackground(this)) {
            ManagerSocket.getInstance().clearSocket();
        }
    }

    /**
     * Disconnects without clearing so onResume can reconnect the same socket when the app returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // disconnect socket when close this app
        if (CommonUtil.isAppIsInBackground(this)) {
            ManagerSocket.getInstance().disconnect();
        }
    }

    /**
     * element view listener
     */
    private class IViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imb_back_toolbar:
                    onLeftToolbarClick();
                    break;
                case R.id.imb_setting_toolbar:
                    onRightToolbarClick();
                    break;
                case R.id.imb_edit_toolbar:
                    onCenterToolbarClick();
                    break;
                case R.id.tv_money:
                    onRightToolbarClick();
                    break;
                case R.id.tv_left_cancel:
                    onLeftToolbarClick();
                    break;
            }
        }
    }

    /**
     * Marks the screen paused so the broadcast receiver ignores pushes until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
        isPause = true;
    }

    /**
     * Records a Facebook post that must wait for login or a profile; POST_STATUS_UPDATE is the
     * only real action.
     */
    private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * True when the share dialog can show link content; set once in onCreate.
     */
    private boolean canPresentShareDialog;

    private CallbackManager mCallbackManager;
    private ProfileTracker mProfileTracker;
    /**
     * Set when postStatusUpdate cannot share yet, and consumed by handlePendingAction after a
     * login or profile change.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Set when onClickPostStatusUpdate had to start a login; tells handlePendingAction to publish
     * instead of replaying the pending action.
     */
    private boolean mIsAccessPulishActionAndShare = false;
    /**
     * Set with mProductIdShareWithServer when shareProductOnFacebook has to log in first; the
     * login callback clears it and sends that product to the server.
     */
    private boolean mIsAccessPulishActionAndShareWithServer = false;
    private int mProductIdShareWithServer;
    private ShareDialog shareDialog;
    /**
     * Receives results from both the share dialog and ShareApi; on success it records the share in
     * preferences and calls shareFacebookSuccess.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("HelloFacebook", "Canceled");
            UiUtil.showToast(BaseAppCompatActivity.this, "Share is canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
            String alertMessage = error.getMessage();
            UiUtil.showToast(BaseAppCompatActivity.this, alertMessage);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("HelloFacebook", "Success!");
            String alertMessage = "Share facebook successfully";
            // This flag makes shareFacebook skip its offer dialog from now on.
            SharedPrefUtil.saveBoolean(BaseAppCompatActivity.this, "PREF_IS_SHARE_FACEBOOK", true);
            shareFacebookSuccess();
            UiUtil.showToast(BaseAppCompatActivity.this, alertMessage);
        }

    };

    /**
     * Replays deferred Facebook work. Example: tap share without permission, so
     * onClickPostStatusUpdate starts a login and sets the flag; the login callback calls here, the
     * else branch clears the flag and calls performPublish, which sets POST_STATUS_UPDATE and
     * calls back in; now the flag is false, so the action is reset to NONE and postStatusUpdate
     * runs.
     */
    private void handlePendingAction() {
        if (!mIsAccessPulishActionAndShare) {
            // The action is cleared before it runs so that postStatusUpdate can set it again if
            // sharing is still impossible, instead of the old value lingering.
            PendingAction previouslyPendingAction = pendingAction;
            // These actions may re-set pendingAction if they are still pending, but we assume they
            // will succeed.
            pendingAction = PendingAction.NONE;

            switch (previouslyPendingAction) {
                case NONE:
                    break;
                case POST_STATUS_UPDATE:
                    postStatusUpdate();
                    break;
            }
        } else {
            mIsAccessPulishActionAndShare = false;
            performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
        }
    }

    /**
     * Entry point for posting the app link: without the publish permission it starts a login and
     * lets the login callback continue through handlePendingAction; with it, it publishes at once.
     */
    public void onClickPostStatusUpdate() {
        if (!hasPublishPermission()) {
            LoginManager.getInstance()
                    .logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
            mIsAccessPulishActionAndShare = true;
        } else {
            performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
        }
    }

    /**
     * Shares the app link with the share dialog when available, otherwise posts directly through
     * ShareApi when a profile and publish permission exist; if neither works, the post is left
     * pending for the next profile change or login.
     */
    private void postStatusUpdate() {
        Profile profile = Profile.getCurrentProfile();
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(getString(R.string.title_sharing))
                .setContentDescription(getString(R.string.content_sharing))
                .setContentUrl(Uri.parse("http://static.shop-service.example/static/images/image_share_facebook.jpg"))
                .build();
        if (canPresentShareDialog) {
            shareDialog.show(linkContent);
        } else if (profile != null && hasPublishPermission()) {
            ShareApi.share(linkContent, shareCallback);
        } else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * Requires a current access token that lists the publish permission; no token means no
     * permission.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Queues the action and runs it immediately when an access token exists or the dialog path
     * does not need one; otherwise nothing happens and the action is not queued.
     */
    private void performPublish(PendingAction action, boolean allowNoToken) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null || allowNoToken) {
            pendingAction = action;
            handlePendingAction();
        }
    }

    /**
     * Looks up sister products after a shop order and opens either the combo chooser or the plain
     * confirmation; every failure path ends in the confirmation so the user always sees one
     * dialog. With no connection it does nothing at all.
     */
    public void getProductsParentsOrSister(int productId, final float rewards) {
        if (ConnectionUtil.hasInternetConnection(this)) {
            showProgressDialog("Waiting...");
            WebServicesManager.get(true,
                    String.format("shop/products/%s/sister", "" + productId), null, new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            // Closing the progress dialog in onFinish covers success and both
                            // failure overloads.
                            super.onFinish();
                            hideProgressDialog();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            if (response != null) {
                                Type typeResponse = new TypeToken<SisterProductResult>() {
                                }.getType();
                                SisterProductResult productsResponse = (new Gson()).fromJson(response.toString(), typeResponse);
                                // Only this exact status string opens the combo chooser; any other
                                // status value falls back to the confirmation dialog.
                                if ("succsess".equals(productsResponse.status)) {
                                    showSelectComboProducts(productsResponse, rewards);
                                } else {
                                    showConfirmationDialog(rewards, false);
                                }
                            }
                        }

                        // The library calls this overload when the error body is not JSON, and the
                        // next one when it is; both fall back to the confirmation dialog.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Log.e("getProductsParents", "onFailure: " + responseString);
                            showConfirmationDialog(rewards, false);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            showConfirmationDialog(rewards, false);
                        }
                    }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }

    }

    /**
     * Empty hook for screens that offer sister products as a combo; it receives the parsed result
     * and the reward tokens.
     */
    protected void showSelectComboProducts(SisterProductResult productResult, float newRewards) {

    }

}
