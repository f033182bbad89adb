/*
 * Base screen for the app's activities that ties together shared session plumbing: a process-wide
 * list of live activities, a socket connection keyed to the stored auth token, Facebook login and
 * sharing, a receiver for push broadcasts, and a stored queue of win/sold product dialogs. Push
 * broadcasts and dialog callbacks all lead to checkAndShowDialogWinOrSoldProduct. It pops one
 * queued entry, fetches that product and shows its dialog, then pops the next entry when the
 * dialog closes, with isShowingDialogWinOrSoldProduct keeping only one entry in flight. Payments
 * go through postTopup, which stores the new credits, refreshes the profile and may open
 * sister-product or order-confirmation dialogs. Many public methods are empty hooks that
 * subclasses override to refresh their own views, and onActivityResult must keep forwarding
 * results to the Facebook callback manager for login and share results to arrive.
 */
package com.quamedor.onedollar.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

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
import com.quamedor.onedollar.fragments.BaseFragment;
import com.quamedor.onedollar.interfaces.IDialogReviewFeedbackListener;
import com.quamedor.onedollar.interfaces.IDialogWinOrSoldProduct;
import com.quamedor.onedollar.manager.ManagerData;
import com.quamedor.onedollar.manager.ManagerSocket;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.models.SisterProductResult;
import com.quamedor.onedollar.models.UserModel;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.ToastUtils;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.paypal.android.sdk.payments.PayPalPayment;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {

    /**
     * Static, so one value is shared by every instance. onCreate overwrites it with the runtime
     * class name, so it ends up holding the name of the most recently created activity.
     */
    protected static String TAG = BaseAppCompatActivity.class.getSimpleName();
    /**
     * Indeterminate wait dialog owned by showMessageWaiting and dismissWaiting; it is null when
     * none is shown.
     */
    public MaterialDialog mMaterialDialog;
    protected BaseFragment mCurrentFragment;
    /**
     * Whether the Facebook share dialog can present link content. It is computed once in onCreate,
     * picks the share route in postStatusUpdate, and is passed as the allowNoToken argument of
     * performPublish.
     */
    protected boolean canPresentShareDialog;
    /**
     * Share step still owed after a Facebook login or profile load. handlePendingAction consumes
     * it and resets it to NONE before acting on it.
     */
    protected PendingAction pendingAction = PendingAction.NONE;
    /**
     * Every BaseActivity between its onCreate and onDestroy, in creation order, shared across the
     * process. The last element is the most recently created one, which showConfirmationDialog
     * treats as the screen to act on.
     */
    private static ArrayList<BaseActivity> mActivities = new ArrayList<BaseActivity>();
    private BroadcastReceiver mReceiver;
    private IntentFilter mFilter;
    /**
     * Set in onPause and cleared in onResume. The push receiver stays registered while paused and
     * checks this flag to skip dialogs and refreshes for screens that are not in front.
     */
    private boolean isPause;
    /**
     * Non-cancelable progress dialog created in onCreate, so only hideProgressDialog closes it.
     */
    private ProgressDialog mProgressDialog;
    private String title;
    /**
     * Set when publish permission was requested for the app-promotion share. handlePendingAction
     * sees it after login, clears it and starts the post.
     */
    private boolean mIsAccessPulishActionAndShareWithApp = false;
    /**
     * Set when publish permission was requested for sharing a won product through the server. The
     * login callback clears it and shares mProductIdShareWithServer instead of running the pending
     * action.
     */
    private boolean mIsAccessPulishActionAndShareWithServer = false;
    /**
     * Product id remembered while the publish-permission login started from the win dialog is
     * still running.
     */
    private int mProductIdShareWithServer;
    /**
     * True while one win/sold dialog is being fetched or displayed, and
     * checkAndShowDialogWinOrSoldProduct does nothing while it is set. Every path that ends a
     * dialog must therefore clear it and call that method again, or the queue stops advancing.
     */
    protected boolean isShowingDialogWinOrSoldProduct;

    /**
     * Hides the soft keyboard using the window token of the focused view. With no focused view
     * there is no token, so nothing happens.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Routes Facebook login and share results to their callbacks. It only receives them because
     * onActivityResult forwards every result to it.
     */
    protected CallbackManager callbackManager;
    protected ShareDialog shareDialog;

    protected ProfileTracker profileTracker;

    /**
     * Only one deferred action exists; NONE means nothing is owed.
     */
    private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE
    }

    /**
     * Result handler for app-promotion shares made through the share dialog or ShareApi. Only a
     * success is recorded.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("HelloFacebook", "Canceled");
            UiUtil.showToast(BaseActivity.this, "Share is canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
            String alertMessage = error.getMessage();

            UiUtil.showToast(BaseActivity.this, alertMessage);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("HelloFacebook", "Success!");
            String alertMessage = "Share facebook successfully";
            // Remembering the success lets shareFacebook skip its offer dialog on later shares.
            SharedPrefUtil.saveBoolean(BaseActivity.this, "PREF_IS_SHARE_FACEBOOK", true);
            shareFacebookSuccess();
            UiUtil.showToast(BaseActivity.this, alertMessage);
        }

    };

    /**
     * Does nothing in this class. It runs after a successful share, once the success flag has been
     * saved, so an override can act on the completed share.
     */
    public void shareFacebookSuccess(){

    }

    /**
     * Sets up the window, the Facebook login and share callbacks, the push receiver and the
     * progress dialog. Every later helper assumes these fields are set, so subclasses must call
     * through to this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = this.getClass().getSimpleName();
        // Coloring the status bar needs API 21, so older devices keep the theme default.
        // Translucency is cleared and system-bar drawing enabled because the color set here is
        // only drawn with those flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.main_green));
        }
        super.onCreate(savedInstanceState);

        // The contains check keeps the shared list free of duplicate entries.
        if (!mActivities.contains(this)) {
            mActivities.add(this);
        }

        // Only logs the signing-key hash of the installed package; it changes no state.
        getKeyhash();

        /**
         * create socket
         */
        if (ManagerSocket.getInstance().getSocket() == null) {
            // The socket is shared across the app, so only an activity that finds no socket
            // creates one, using the stored auth token or an empty string. onResume then connects
            // it each time the screen returns.
            ManagerSocket.getInstance().createConnect(SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
        // The SDK must be initialized before the callback manager, LoginManager and ShareDialog
        // below are used.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // One login callback serves two flows. On success it either resumes the app-promotion
        // share or, if the win dialog asked for permission, shares that product through the
        // server.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The Facebook token is saved because shareFacebookProductWin sends it to
                        // the server instead of posting from the device.
                        SharedPrefUtil.saveString(BaseActivity.this, "PREF_TOKEN_FB",
                                loginResult.getAccessToken().getToken());
                        // The server flag is checked first and cleared before sharing, so a later
                        // login does not repeat the product share.
                        if (!mIsAccessPulishActionAndShareWithServer) {
                            handlePendingAction();
                        } else {
                            mIsAccessPulishActionAndShareWithServer = false;
                            shareFacebookProductWin(mProductIdShareWithServer);
                        }
                        UiUtil.showToast(BaseActivity.this, "Login facebook success");
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login, or an authorization error, drops any deferred post so
                        // it is not retried on the next profile change. The alert appears only
                        // when something was pending.
                        if (pendingAction != PendingAction.NONE) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                        UiUtil.showToast(BaseActivity.this, "Login facebook cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (pendingAction != PendingAction.NONE
                                && exception instanceof FacebookAuthorizationException) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                        UiUtil.showToast(BaseActivity.this, "Login facebook error");
                    }

                    private void showAlert() {
                        new AlertDialog.Builder(BaseActivity.this)
                                .setMessage("Permission not grant")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });

        // The share dialog reports through the same callback manager as login, so both depend on
        // onActivityResult forwarding results.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        // When the current Facebook profile changes, any post that postStatusUpdate left pending
        // (because it had neither a dialog nor a profile) is retried.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {
                handlePendingAction();
                // It's possible that we were waiting for Profile to be populated in order to
                // post a status update.
            }
        };

        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);

        // Receiver for in-app push broadcasts. It is registered here and unregistered in
        // onDestroy, so it also fires while this activity is paused or in the back stack.
        mFilter = new IntentFilter();
        mFilter.addAction("com.android.onedollar.actionproduct");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String typePush = intent.getStringExtra("INTENT_TYPE_PUSH");
                intent.getStringExtra("INTENT_PUSH_MESSAGE");
                intent.getIntExtra("INTENT_PRODUCT_ID", -1);
                // Defaults to -1 when no user id is stored.
                int idUser = SharedPrefUtil.loadInt(BaseActivity.this, "PREF_ID", -1);

                // Dialogs and refreshes run only in the resumed activity. Paused activities in the
                // back stack still get notifyUpdateUI below.
                if (!isPause) {
                    // A win counts only when the broadcast's winner id equals the stored user id.
                    // If both are missing, both are -1 and the branch still runs. The AppConstant
                    // flags are static booleans, all set to true here.
                    if ("INTENT_TYPE_PUSH_CART_WON".equals(typePush)) {
                        int idWinnerId = intent.getIntExtra("INTENT_WINNER_ID", -1);
                        if (idWinnerId == idUser) {
                            checkAndShowDialogWinOrSoldProduct();
                            AppConstant.IS_FRESH_CART_BET = true;
                            AppConstant.IS_FRESH_CART_WON = true;
                            AppConstant.IS_FRESH_CHAT_WON = true;
                            AppConstant.IS_FRESH_NOTIFICATION = true;
                        }
                    } else if ("INTENT_TYPE_PUSH_CART_FAIL".equals(typePush)) {
                        AppConstant.IS_FRESH_CART_BET = true;
                        AppConstant.IS_FRESH_CART_MISSED = true;
                        AppConstant.IS_FRESH_NOTIFICATION = true;
                    } else if ("INTENT_TYPE_PUSH_CART_SOLD".equals(typePush)) {
                        // Sold events always trigger the queue check, with no match against the
                        // user.
                        checkAndShowDialogWinOrSoldProduct();
                        updateNotification();
                        AppConstant.IS_FRESH_NOTIFICATION = true;
                        AppConstant.IS_FRESH_CHAT_SOLD = true;
                    } else if ("INTENT_PUSH_MESSAGE".equals(typePush)) {
                        updateInbox();
                    } else if ("INTENT_TYPE_PUSH_UPDATE_PROFILE".equals(typePush)) {
                        updateProfile();
                    }
                }

                //notify to current activity update UI
                notifyUpdateUI(typePush);
            }
        };
        // Pairs with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, mFilter);

        // Built with no message, because showProgressDialog sets one each time. It cannot be
        // cancelled by the back key or an outside touch, so the user cannot hide it while a
        // request is in flight.
        mProgressDialog = new ProgressDialog(this,R.style.CustomAlertDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Refreshes the cached profile. Offline it only shows a toast; otherwise it POSTs to the user
     * endpoint with the stored token and, on a JSON object reply, copies every field into
     * preferences.
     */
    public void updateProfile() {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        } else {
            WebServicesManager.post(true, this, "users/me/", null, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    handleUpdateUserProfileSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // The three failure overloads handle object, plain-string and array error
                    // bodies in the same way.
                    ToastUtils.showMessage(BaseActivity.this, "Get profile info error: " + throwable.getMessage(), true);
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    ToastUtils.showMessage(BaseActivity.this, "Get profile info error: " + throwable.getMessage(), true);
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ToastUtils.showMessage(BaseActivity.this, "Get profile info error: " + throwable.getMessage(), true);
                }

            }, SharedPrefUtil.loadString(BaseActivity.this, "PREF_TOKEN", ""));
        }
    }

    /**
     * Maps the server user onto preference keys. The reply must include a country object, since
     * its fields are read without a null check. Credits are stored as a float, and the method ends
     * with updateUITicket so the screen can redraw balances.
     */
    private void handleUpdateUserProfileSuccess(JSONObject response) {
        UserModel user = new Gson().fromJson(response.toString(), UserModel.class);
        SharedPrefUtil.saveString(this, "PREF_FIRSTNAME", user.first_name);
        SharedPrefUtil.saveString(this, "PREF_LAST_NAME", user.last_name);
        SharedPrefUtil.saveString(this, "PREF_USERNAME", user.username);
        SharedPrefUtil.saveString(this, "PREF_FULL_NAME", user.getFullName());
        SharedPrefUtil.saveString(this, "PREF_COUNTRY_ID", user.country.id);
        SharedPrefUtil.saveString(this, "PREF_CURRENCY_CODE", user.country.currency_code);
        SharedPrefUtil.saveString(this, "PREF_COUNTRY_NAME", user.country.name);
        SharedPrefUtil.saveString(this, "PREF_AVATAR", user.avatar);
        SharedPrefUtil.saveString(this, "PREF_PHONE", user.phone);
        SharedPrefUtil.saveInt(this, "PREF_GENDER", user.gender);
        SharedPrefUtil.saveFloat(this, "PREF_CREDIT", user.credits);
        SharedPrefUtil.saveString(this, "PREF_ABOUT", user.about);
        SharedPrefUtil.saveString(this, "PREF_EMAIL", user.email);
        SharedPrefUtil.saveString(this, "PREF_CREATION_DATE", user.creation_date);
        SharedPrefUtil.saveBoolean(this, "PREF_IS_VALID_EMAIL", user.is_email_verified);
        SharedPrefUtil.saveString(this, "PREF_STREET1", user.street1);
        SharedPrefUtil.saveString(this, "PREF_STREET2", user.street2);
        SharedPrefUtil.saveString(this, "PREF_POSTAL_CODE", user.postal_code);
        SharedPrefUtil.saveString(this, "PREF_PROVINCE", user.province);
        SharedPrefUtil.saveString(this, "PREF_CITY", user.city);
        SharedPrefUtil.saveBoolean(this, "PREF_IS_FIRST_TOP_UP", user.is_recharged);

        // These two counters use keys without the PREF_ prefix, so any reader must use the same
        // literal names.
        SharedPrefUtil.saveInt(this,"total_order_promote",user.total_order_promote);
        SharedPrefUtil.saveInt(this,"total_order_count",user.total_order_count);

        updateUITicket();
    }

    /**
     * Hook called for every push broadcast and from the win dialog; it does nothing here.
     * handleShowDialogWinOrSoldProduct calls it with both the won and the sold type, so a screen
     * refreshes both lists.
     */
    public void notifyUpdateUI(String typePush) {

    }

    /**
     * count bought items and ask for feedback on the fifth one
     */
    public void addOneBuyItem() {
        // Counts purchases in preferences, starting from 0. The feedback prompt fires only when
        // the count reaches exactly 5: a stored 4 becomes 5 and shows it, while a stored 5 becomes
        // 6, so later calls never show it again.
        int numberOfBuyItem = SharedPrefUtil.loadInt(this, "PRE_FIRST_TIME_USE_TWO_DOLLARS", 0);
        numberOfBuyItem++;
        SharedPrefUtil.saveInt(this, "PRE_FIRST_TIME_USE_TWO_DOLLARS", numberOfBuyItem);
        if (numberOfBuyItem==5) {
            checkShowTypeDialogFeedback();
        }
    }

    /**
     * Clears the stored win marker, then picks the first feedback dialog. Until the user has
     * followed the store-review link it asks what they think; after that it goes straight to the
     * feedback request.
     */
    public void checkShowTypeDialogFeedback() {
        SharedPrefUtil.saveBoolean(this, "PREF_HAS_WIN_PRODUCT", false);
        boolean isFisrtRatting = SharedPrefUtil.loadBoolean(this, "PREF_FIRST_RATTING", false);
        if (!isFisrtRatting) {
            showDialogWhatDoYouThink();
        } else {
            showDialogCouldYouTellUs();
        }
    }

    /**
     * Hook for message pushes; it runs only in the resumed activity.
     */
    public void updateInbox() {

    }

    /**
     * Hook called on sold pushes, after the queue check.
     */
    public void updateNotification() {

    }

    /**
     * Starts one queued dialog. An id of -1 marks no entry and returns without touching the busy
     * flag. Otherwise the flag is set before the request so other queue checks wait; the product
     * is then fetched, and first prizes go to handleShowDialogWinOrSoldProduct while other prizes
     * go to handleShowDialogWin2ndOr3rd.
     */
    public void showDialogWinOrSoldProduct(final boolean isWin, final int idProduct, final String prize) {
        if (idProduct == -1) {
            return;
        }
        isShowingDialogWinOrSoldProduct = true;
        // Offline, the flag is cleared but the queue is not advanced. The entry was already
        // removed from storage, so it is not shown later.
        if (!ConnectionUtil.hasInternetConnection(BaseActivity.this)) {
            isShowingDialogWinOrSoldProduct = false;
            UiUtil.showToast(BaseActivity.this, getString(R.string.msg_err_no_internet));
        } else {
            Log.e("BaseActivty", "showDialogWinOrSoldProduct");
            WebServicesManager.get(true, String.format("products/%s/", idProduct), null, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e("BaseActivty", "onSuccess showDialogWinOrSoldProduct " + response);
                    if (AppConstant.PRIZE_FIRST.equals(prize)) {
                        handleShowDialogWinOrSoldProduct(response, isWin, idProduct);
                    } else {
                        // For other prizes the flag is cleared before the hook is called, so the
                        // hook decides when the next entry appears.
                        isShowingDialogWinOrSoldProduct = false;
                        handleShowDialogWin2ndOr3rd(response, prize, isWin, idProduct);
                    }
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("BaseActivty", "onFailure showDialogWinOrSoldProduct " + errorResponse);
                    // On failure the entry is dropped and the next one is tried, so one
                    // unreachable product does not block the rest.
                    isShowingDialogWinOrSoldProduct = false;
                    checkAndShowDialogWinOrSoldProduct();
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("BaseActivty", "onFailure showDialogWinOrSoldProduct " + throwable);
                    isShowingDialogWinOrSoldProduct = false;
                    checkAndShowDialogWinOrSoldProduct();
                }

            }, SharedPrefUtil.loadString(BaseActivity.this, "PREF_TOKEN", ""));
        }
    }

    /**
     * Shows the first-prize dialog when the caller marked a win or the product reports a winner,
     * which is the sold case. Otherwise control falls through to the end, which releases the
     * queue.
     */
    public void handleShowDialogWinOrSoldProduct(JSONObject response, final boolean isWin, final int idProduct) {
        if (response != null) {
            final Result result = new Gson().fromJson(response.toString(), Result.class);
            if (isWin || result.getWinner() != null) {
                // Both refresh types are sent because the same dialog serves won and sold
                // products.
                notifyUpdateUI("INTENT_TYPE_PUSH_CART_WON");
                notifyUpdateUI("INTENT_TYPE_PUSH_CART_SOLD");
                final String jsonProduct = response.toString();

                if (result != null) {
                    // The first photo is used; with no photos the URL stays empty.
                    String urlPhoto = "";
                    if (result.getPhotos().size() > 0) {
                        urlPhoto = result.getPhotos().get(0).getImage();
                    }

                    DialogUtil.showDialogWinOrSoldProduct(BaseActivity.this, urlPhoto, isWin, idProduct, new IDialogWinOrSoldProduct() {
                        @Override
                        public void onClose() {
                            isShowingDialogWinOrSoldProduct = false;
                            checkAndShowDialogWinOrSoldProduct();
                        }

                        @Override
                        public void onOK(boolean isWin, boolean isShare) {
                            if (isWin) {
                                // Without publish permission, a login is started and the product
                                // id is saved, and the login callback shares it later. Either way
                                // the win screen opens at once, without waiting for the share.
                                if (isShare) {
                                    if (hasPublishPermission()) {
                                        shareFacebookProductWin(idProduct);
                                    } else {
                                        LoginManager.getInstance().logInWithPublishPermissions(
                                                BaseActivity.this,
                                                Arrays.asList("publish_actions"));
                                        mProductIdShareWithServer = idProduct;
                                        mIsAccessPulishActionAndShareWithServer = true;
                                    }
                                }
                                startWinProduct(result);
                                isShowingDialogWinOrSoldProduct = false;
                                checkAndShowDialogWinOrSoldProduct();
                            } else {
                                // The seller path opens the chat with the raw product JSON.
                                startSoldProduct(jsonProduct);
                                isShowingDialogWinOrSoldProduct = false;
                                checkAndShowDialogWinOrSoldProduct();
                            }
                            // After OK on either path, the first-prize notice is removed on the
                            // server.
                            delWinnerNotification(idProduct, AppConstant.PRIZE_FIRST);
                        }

                    });
                }
                return;
            }
        }
        // nothing to show for this product: the next queued dialog may come
        isShowingDialogWinOrSoldProduct = false;
        checkAndShowDialogWinOrSoldProduct();
    }

    /**
     * remove winner notification after showing congrats dialog.
     */
    protected void delWinnerNotification(int productId, String prize) {
        // Prize constants map to the path codes 1, 2 and 3, and anything else maps to 0. For
        // example, product 42 with the first prize requests products/42/dollars/1. Offline,
        // nothing is sent.
        if (ConnectionUtil.hasInternetConnection(BaseActivity.this)) {
            String prizeParam = "0";
            if (AppConstant.PRIZE_FIRST.equals(prize)) {
                prizeParam = "1";
            } else if (AppConstant.PRIZE_SECOND.equals(prize)) {
                prizeParam = "2";
            } else if (AppConstant.PRIZE_THIRD.equals(prize)) {
                prizeParam = "3";
            }
            String url = String.format("products/%s/dollars/%s", ""+productId,prizeParam);
            WebServicesManager.get(true, url, null, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    // The profile is refreshed when the request ends, whether it succeeded or
                    // failed.
                    updateProfile();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(BaseActivity.class.getSimpleName(), "delWinnerNotification "+response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(BaseActivity.class.getSimpleName(), "delWinnerNotification: "+ statusCode +" / "+errorResponse);
                }
            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
    }

    /**
     * Hook for second and third prizes. The busy flag is already clear when it runs, so an
     * override that shows a dialog should call checkAndShowDialogWinOrSoldProduct when that dialog
     * closes.
     */
    protected void handleShowDialogWin2ndOr3rd(JSONObject response, String prize, boolean isWin, int idProduct) {

    }

    /**
     * Asks the server to share the product using the stored Facebook token rather than posting
     * from the device. The token is empty if no login has stored one.
     */
    public void shareFacebookProductWin(int idProduct) {
        if (ConnectionUtil.hasInternetConnection(BaseActivity.this)) {
            final RequestParams requestParams = new RequestParams();
            requestParams.put("token", SharedPrefUtil.loadString(BaseActivity.this, "PREF_TOKEN_FB", ""));
            WebServicesManager.post(true, BaseActivity.this,
                    String.format("products/%s/share/", idProduct), requestParams, new JsonHttpResponseHandler() {

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            // A reply without a boolean result field throws JSONException, which
                            // is caught and reported the same way as a false result.
                            try {
                                if (response != null) {
                                    if (response.getBoolean("result")) {
                                        UiUtil.showToast(BaseActivity.this, "Share Facebook successfully");
                                    } else {
                                        UiUtil.showToast(BaseActivity.this, "Share Facebook unsuccessfully");
                                    }
                                } else {
                                    UiUtil.showToast(BaseActivity.this, "Share Facebook unsuccessfully");
                                }
                            } catch (Exception e) {
                                UiUtil.showToast(BaseActivity.this, "Share Facebook unsuccessfully");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            UiUtil.showToast(BaseActivity.this, "Share Facebook unsuccessfully");
                        }

                    }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(BaseActivity.this, getString(R.string.msg_err_no_internet));
        }
    }

    /**
     * Replaces any showing wait dialog with a new indeterminate one. The argument only sets
     * whether the user can cancel it; nothing dismisses it automatically.
     */
    public void showMessageWaiting(boolean autoDismiss) {
        if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
            dismissWaiting();
        }

        mMaterialDialog = new MaterialDialog.Builder(this)
                .title(R.string.plaese_wait)
                .content(R.string.updating)
                .cancelable(autoDismiss)
                .progress(true, 0).show();
    }

    /**
     * Logs one Base64 SHA-1 digest for each signing certificate of the installed package. Flag 0
     * is Base64.DEFAULT, which ends the text with a newline. Any failure is only logged.
     */
    public void printHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), 0));
                Log.e(TAG, keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    /**
     * Works even when no dialog exists, and always resets the field to null.
     */
    public void dismissWaiting() {
        if (mMaterialDialog != null) {
            mMaterialDialog.dismiss();
        }
        mMaterialDialog = null;
    }

    /**
     * show the next queued win/sold dialog when none is showing.
     */
    public void checkAndShowDialogWinOrSoldProduct() {
        // Queue entries are strings of the form id,isWin,prize stored under PRE_LIST_ITEM; for
        // example, "42,true,P" gives id 42, isWin true and prize P. The head entry is removed and
        // saved before it is shown, so it can never be shown twice. An entry without exactly three
        // parts is dropped without trying the next one, and a non-numeric id throws
        // NumberFormatException after the entry has been removed.
        if (!isShowingDialogWinOrSoldProduct) {
            Log.e("BaseActivty", "checkAndShowDialogWinOrSoldProduct");
            // The loaded list is copied, so removing the head leaves the collection returned by
            // SharedPrefUtil unchanged.
            List<String> list = new ArrayList<String>(SharedPrefUtil.loadListKey(this, "PRE_LIST_ITEM"));
            if (list.size() > 0) {
                String sIdProduct = list.get(0);
                list.remove(0);
                SharedPrefUtil.saveListKey(BaseActivity.this, "PRE_LIST_ITEM", list);
                Log.e("BaseActiivty", "checkAndShowDialogWinOrSoldProduct: "+sIdProduct);
                if (!TextUtils.isEmpty(sIdProduct)) {
                    String[] array = sIdProduct.split(",");
                    if (array.length == 3) {
                        int idProduct = Integer.parseInt(array[0]);
                        // Anything other than true, ignoring case, parses as false.
                        boolean isWin = Boolean.parseBoolean(array[1]);
                        String prize = array[2];
                        showDialogWinOrSoldProduct(isWin, idProduct, prize);
                    }
                }
            }
        }
    }

    /**
     * Opens the chat for the sold product, marked as the winner chat, with the product JSON passed
     * as a string extra.
     */
    public void startSoldProduct(String jsonProduct) {
        Intent intent = new Intent(BaseActivity.this, ChatUserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("INTENT_CHAT_WINNER", true);
        bundle.putString("INTENT_PRODUCT_DETAIL", jsonProduct);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Hook for the win screen, called with the parsed product after OK.
     */
    public void startWinProduct(Result result) {

    }

    /**
     * First feedback dialog. The left button leads to the store-review request and the right
     * button to the feedback request; the share buttons go straight to SMS, email or Facebook.
     */
    public void showDialogWhatDoYouThink() {
        DialogUtil.showDialogReviewFeedback(this, getString(R.string.what_do_you_think), getString(R.string.love_it), getString(R.string.could_be_better), new IDialogReviewFeedbackListener() {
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
     * The left button opens the email chooser for feedback; declining does nothing.
     */
    public void showDialogCouldYouTellUs() {
        DialogUtil.showDialogReviewFeedback(this, getString(R.string.could_you_tell_us), getString(R.string.send_feedback), getString(R.string.no_thanks), new IDialogReviewFeedbackListener() {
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
     * Once a share has succeeded, later calls post directly. Before that, an offer dialog appears
     * and only its positive button continues.
     */
    public void shareFacebook() {
        boolean isShareFacebook = SharedPrefUtil.loadBoolean(BaseActivity.this, "PREF_IS_SHARE_FACEBOOK", false);
        if (isShareFacebook) {
            onClickPostStatusUpdate();
        } else {
            new MaterialDialog.Builder(this)
                    .title("Want a Free $ now?")
                    .content("Share OneDollar app on your Facebook wall and receive a sponsored dollar for Free")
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
     * The left button releases and advances the win/sold queue and marks that the user went to
     * review, so checkShowTypeDialogFeedback later skips the first dialog. It then opens this
     * package's store listing through a market URI.
     */
    public void showDialogCouldYouLeave() {
        DialogUtil.showDialogReviewFeedback(this, getString(R.string.great_could_you_leave_a_review), getString(R.string.leave_review), getString(R.string.no_thanks), new IDialogReviewFeedbackListener() {
            @Override
            public void onClickLeft() {
                isShowingDialogWinOrSoldProduct = false;
                checkAndShowDialogWinOrSoldProduct();
                SharedPrefUtil.saveBoolean(BaseActivity.this, "PREF_FIRST_RATTING", true);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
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
     * Sends a completed payment to the server. Bet products go to transactions with a type code:
     * the string 1 with a PayPal id, otherwise the integer 3. Other products create a shop order.
     * The progress dialog is hidden at the end of the callback on every path.
     */
    public void postTopup(final int productId, String transactionID, boolean isPaypal, final boolean isBetProduct) {
        if (ConnectionUtil.hasInternetConnection(this)) {
            showProgressDialog("Waiting...");
            JsonObject json = new JsonObject();
            String url = "";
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
                // The product id is sent as a string.
                json.addProperty("product", ""+productId);
                if (isPaypal) {
                    json.addProperty("paypal_id", transactionID);
                }
                if (ManagerData.getInstance().getSelectedUnique() != null) {
                    // The unique id comes from the shared ManagerData selection and is sent only
                    // when one is selected.
                    json.addProperty("unique_id", ManagerData.getInstance().getSelectedUnique().unique_id);
                }
                // discount
                float currentBonus = SharedPrefUtil.loadFloat(this, "PREF_DISCOUNT_BONUS_PERCENT", 0.0f);
                if (currentBonus > 0) {
                    // A stored bonus percent becomes a multiplier: 20 gives 1 + 20/100 = 1.2. A
                    // bonus of zero or less sends no field.
                    json.addProperty("discount_promote", 1+ (currentBonus / 100));
                }
            }
            Log.e(BaseActivity.class.getSimpleName(), "postTopup: "+json);
            String token = SharedPrefUtil.loadString(this, "PREF_TOKEN", "");
            // The body is JSON with token authorization and a 30-second timeout, and the base URL
            // comes from EnviromentConfig.
            Ion.with(this).load(EnviromentConfig.getBaseURL() + url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Token " + token)
                    .setTimeout(30000).setJsonObjectBody(json).asJsonObject()
                    .setCallback( new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // A transport error or an empty body only shows a toast, and the stored
                    // credits are left as they are.
                    if (e != null || result == null) {
                        Log.e("BaseActivity", "payment-error: " + (e != null ? e.getMessage() : null));
                        if (isPaypal) {
                            UiUtil.showToast(BaseActivity.this, "Pay via PayPal unsuccessfully");
                        } else {
                            UiUtil.showToast(BaseActivity.this, "Cannot buy product");
                        }
                    } else {
                        try {
                            Log.e("BaseActivity", "payment-result: " + result.toString());
                            UiUtil.showToast(BaseActivity.this, "Pay successfully");
                            // Credits come from updated_credits. A missing field throws and lands
                            // in the catch below.
                            float credit = result.get("updated_credits").getAsFloat();
                            SharedPrefUtil.saveFloat(BaseActivity.this, "PREF_CREDIT", credit);
                            SharedPrefUtil.saveBoolean(BaseActivity.this, "PREF_IS_FIRST_TOP_UP", false);
                            updateUITicket();
                            updateProfile();
                            if (!isBetProduct) {
                                // For shop orders, reward_tokens from the nested product object is
                                // passed on as the rewards value, which leads to the
                                // sister-product or confirmation dialog.
                                int rewardsToken = result.getAsJsonObject("product_obj").get("reward_tokens").getAsInt();
                                getProductsParentsOrSister(productId, rewardsToken);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // The catch writes back the stored credit unchanged and shows the
                            // PayPal failure message.
                            float credit = SharedPrefUtil.loadFloat(BaseActivity.this, "PREF_CREDIT", 0);
                            SharedPrefUtil.saveFloat(BaseActivity.this, "PREF_CREDIT", credit);
                            UiUtil.showToast(BaseActivity.this, "Pay via PayPal unsuccessfully");
                        }
                    }

                    hideProgressDialog();
                }
            });
        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }
    }

    /**
     * Shows the order confirmation with a view-orders button and a go-to-club button, and both act
     * through the most recently created live activity. The merchant new-order request is sent
     * right after the dialog opens, whatever the user picks.
     */
    protected void showConfirmationDialog(float rewards, boolean isSwapped2Dollars) {
        DialogUtil.showDialogOrderConfirmation(this, rewards, isSwapped2Dollars, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivities.get(mActivities.size() - 1), OrderHistoryActivity.class);
                startActivity(intent);

                AnalyticsLog.logEvent(BaseActivity.this, "Popup_view_order", "Popup_view_order");
                DialogUtil.dismissDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The club button switches tabs only when that activity is a HomeActivity;
                // otherwise it just closes the dialog.
                if (mActivities.get(mActivities.size() - 1) instanceof HomeActivity) {
                    HomeActivity activity = (HomeActivity) mActivities.get(mActivities.size() - 1);
                    activity.goToClubInBet();
                }

                AnalyticsLog.logEvent(BaseActivity.this, "Popup_go_to_club", "Popup_go_to_club");
                DialogUtil.dismissDialog();
            }
        });
        callNewOrderProduct(this);
    }

    /**
     * Hook called after credits or profile fields are stored, so screens can redraw balances.
     */
    public void updateUITicket() {

    }

    /**
     * Hides any current dialog first, then shows the shared one unless the activity is finishing.
     * Errors from showing it are logged and ignored.
     */
    public void showProgressDialog(String message) {
        hideProgressDialog();

        try {
            if (this.mProgressDialog != null && !isFinishing())
            {
                this.mProgressDialog.setMessage(message);
                this.mProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips dismissal when the dialog is not showing or the activity is finishing; exceptions are
     * only logged.
     */
    public void hideProgressDialog() {
        try {
            if (this.mProgressDialog != null && this.mProgressDialog.isShowing() && !isFinishing())
            {
                this.mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an SMS composer with the invite text in the sms_body extra.
     */
    public void startShareSMS() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", "Hey, I am using OneDollar app. You can get awesome products for just $1. Get the app www.app.example");
        startActivity(sendIntent);
    }

    /**
     * Opens a chooser for an email to the feedback address, carrying the invite text.
     */
    public void startShareEmail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "OneDollar");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey, I am using OneDollar app. You can get awesome products for just $1. Get the app www.app.example");
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Sends the same message as startShareEmail but with a blank chooser title; the feedback
     * dialog uses it.
     */
    public void startShareFeedback() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "OneDollar");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey, I am using OneDollar app. You can get awesome products for just $1. Get the app www.app.example");
        startActivity(Intent.createChooser(intent, ""));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so the push receiver acts on this screen again.
        isPause = false;

        AppEventsLogger.activateApp(this);
        // Call the 'activateApp' method to log an app event for use in analytics and advertising
        // reporting.  Do so in the onResume methods of the primary Activities that an app may be
        // launched into.
        ManagerSocket.getInstance().connect(SharedPrefUtil.loadString(BaseActivity.this, "PREF_TOKEN", ""));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Call the 'deactivateApp' method to log an app event for use in analytics and advertising
        // reporting.  Do so in the onPause methods of the primary Activities that an app may be
        // launched into.
        AppEventsLogger.deactivateApp(this);
        // From here on, the receiver skips dialogs for this screen.
        isPause = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only when the whole app is in the background, so moving between the app's
        // own screens keeps the socket open.
        if (CommonUtil.isAppIsInBackground(BaseActivity.this)) {
            ManagerSocket.getInstance().disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed before teardown so showConfirmationDialog and closeAllActivities no longer see
        // this instance.
        if (mActivities.contains(this)) {
            mActivities.remove(this);
        }
        // Subclass cleanup runs before the tracker stops and the receiver is unregistered.
        deAlloc();
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
        unregisterReceiver(mReceiver);
        // The socket is cleared only when no app screen is in the foreground.
        if (CommonUtil.isAppIsInBackground(BaseActivity.this)) {
            ManagerSocket.getInstance().clearSocket();
        }
    }

    protected void deAlloc() {

    }

    /**
     * Finishes every live activity, this one included. Their onDestroy calls, which shrink the
     * list, run later rather than during this loop.
     */
    public void closeAllActivities() {
        for (BaseActivity activity : mActivities) {
            activity.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the back press first. Then an open DialogUtil dialog is closed;
        // otherwise the slide-out exit animation is applied.
        super.onBackPressed();
        if (DialogUtil.isShowing()) {
            DialogUtil.dismissDialog();
        } else {
            overridePendingTransition(R.anim.no_change, R.anim.trans_bottom_out);
        }
    }

    /**
     * Builds a PayPal payment of 5.0 in the stored currency code, with the first dollars-type
     * label. The currency is empty if none is stored.
     */
    protected PayPalPayment get10DollarToBuy(String paymentIntent) {
        PayPalPayment price = new PayPalPayment(new BigDecimal(String.valueOf(5.0)),
                SharedPrefUtil.loadString(this, "PREF_CURRENCY_CODE", ""), getString(R.string.dollars_type_1), paymentIntent);
        return price;
    }

    /**
     * Same as above, with amount 10.0 and the second label.
     */
    protected PayPalPayment get50DollarToBuy(String paymentIntent) {
        PayPalPayment price = new PayPalPayment(new BigDecimal(String.valueOf(10.0)),
                SharedPrefUtil.loadString(this, "PREF_CURRENCY_CODE", ""), getString(R.string.dollars_type_2), paymentIntent);
        return price;
    }

    /**
     * Same as above, with amount 50.0 and the third label.
     */
    protected PayPalPayment get100DollarToBuy(String paymentIntent) {
        PayPalPayment price = new PayPalPayment(new BigDecimal(String.valueOf(50.0)),
                SharedPrefUtil.loadString(this, "PREF_CURRENCY_CODE", ""), getString(R.string.dollars_type_3), paymentIntent);
        return price;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the Facebook login and share callbacks never receive results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Has two modes. If a publish-permission login for the app share has just finished, it clears
     * that flag and re-enters through performPublish; otherwise it takes the owed action, resets
     * it to NONE first and runs it. For example, after a login with the app flag set, the first
     * pass calls performPublish, which sets POST_STATUS_UPDATE and calls back in, and the second
     * pass posts.
     */
    private void handlePendingAction() {

        if (!mIsAccessPulishActionAndShareWithApp) {
            PendingAction previouslyPendingAction = pendingAction;
            // These actions may re-set pendingAction if they are still pending, but we assume they
            // will succeed.
            pendingAction = PendingAction.NONE;

            switch (previouslyPendingAction) {
                case POST_STATUS_UPDATE:
                    postStatusUpdate();
                    break;
                default:
                    break;
            }
        } else {
            mIsAccessPulishActionAndShareWithApp = false;
            // Passing canPresentShareDialog lets the post go ahead without an access token when
            // the dialog is available.
            performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
        }
    }

    public void onClickPostStatusUpdate() {
        // Without publish permission, a login is started and the app flag is set, and the post
        // then runs from the login callback.
        if (!hasPublishPermission()) {
            LoginManager.getInstance().logInWithPublishPermissions(
                    this,
                    Arrays.asList("publish_actions"));
            mIsAccessPulishActionAndShareWithApp = true;
        } else {
            performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
        }
    }


    /**
     * Prefers the share dialog. Otherwise it posts directly through ShareApi when a profile and
     * publish permission exist; otherwise it leaves the action pending for the profile tracker.
     */
    private void postStatusUpdate() {
        Profile profile = Profile.getCurrentProfile();
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(getString(R.string.title_sharing))
                .setContentDescription(getString(R.string.content_sharing))
                .setContentUrl(Uri.parse("www.app.example"))
                .setImageUrl(Uri.parse("http://media.app.example/static/images/image_share_facebook.jpg"))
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
     * True only with a current access token whose granted permissions include publish_actions.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null
                && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * With no token and no share dialog, nothing is queued and nothing happens.
     */
    private void performPublish(PendingAction action, boolean allowNoToken) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null || allowNoToken) {
            pendingAction = action;
            handlePendingAction();
        }
    }

    /**
     * Looks up sister products after a shop order. A reply whose status equals the expected
     * literal opens the combo selection with the rewards; any other status, or a failure, shows
     * the plain confirmation. A null body shows nothing, and offline nothing happens at all.
     */
    public void getProductsParentsOrSister(final int productId, final float rewards) {
        if (ConnectionUtil.hasInternetConnection(this)) {
            showProgressDialog("Waiting...");
            WebServicesManager.get(true, String.format("shop/products/%s/sister", "" + productId), null, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    // Progress is hidden on every outcome, since onFinish runs after both success
                    // and failure.
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    if (response != null) {
                        Type typeResponse = new TypeToken<SisterProductResult>() {
                        }.getType();
                        SisterProductResult productsResponse = new Gson().fromJson(response.toString(), typeResponse);
                        if ("succsess".equals(productsResponse.status)) {
                            showSelectComboProducts(productsResponse, rewards);
                        } else {
                            showConfirmationDialog(rewards, false);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("getProductsParents", "onFailure: " + responseString);
                    showConfirmationDialog(rewards, false);
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    showConfirmationDialog(rewards, false);
                }

            }, SharedPrefUtil.loadString(BaseActivity.this, "PREF_TOKEN", ""));
        }
    }

    /**
     * Hook that receives the sister products and the rewards value.
     */
    protected void showSelectComboProducts(SisterProductResult productResult, float newRewards) {

    }

    /**
     * Static, so any Context can call it. It sends the purchase info built by CommonUtil as UTF-8
     * form data to the merchant new-order endpoint and only logs the outcome.
     */
    public static void callNewOrderProduct(final Context context) {
        RequestParams requestParams = CommonUtil.getBuyingNewProductInfo(context);
        requestParams.setContentEncoding("UTF-8");
        WebServicesManager.post(true, context, "merchants/me/email/new-order/", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    Log.e("Buy Product", "callNewOrderProduct - onSuccess:" + response.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Buy Product", "callNewOrderProduct - onFailure: " + responseString);
            }

        }, SharedPrefUtil.loadString(context, "PREF_TOKEN", ""));
    }

    /**
     * Logs the signing-key hash on every onCreate. It uses the algorithm name SHA, which standard
     * providers map to SHA-1, so it gives the same digest as printHashKey.
     */
    private void getKeyhash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), 0));
                Log.e("hash key", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }
}
