/*
 * Hosts the logged-in home screen: a drawer menu, a toolbar with the rewards balance and inbox
 * badge, and three fragments (home, search, how-it-works) stacked in one container and switched by
 * hiding all of them and showing one through showOrHideFragment. onCreate checks the stored login
 * flag, binds views and listeners, starts the PayPal service and fetches top-up packages. Each
 * onResume first replays any push payload left in the launching intent, then appDataInitial
 * refreshes user info, badges, settings, categories and winner notifications from the web service.
 * Counts, balances, tokens and profile fields live in SharedPrefUtil preferences, which the
 * network callbacks write and the UI methods read. onActivityResult routes the results of the
 * screens this activity launches, by request code, into navigation, logout, cropping or combo
 * ordering.
 */
package com.quamedor.onedollar.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.cropimage.CropImageIntentBuilder;
import com.quamedor.onedollar.fragments.CartFragment;
import com.quamedor.onedollar.fragments.HomeFragment;
import com.quamedor.onedollar.fragments.HowWorkFragment;
import com.quamedor.onedollar.fragments.InboxFragment;
import com.quamedor.onedollar.fragments.NotificationFragment;
import com.quamedor.onedollar.fragments.SearchFragment;
import com.quamedor.onedollar.fragments.ShopFragment;
import com.quamedor.onedollar.interfaces.IBaseActionActivityListener;
import com.quamedor.onedollar.interfaces.IDialogConfirm;
import com.quamedor.onedollar.interfaces.IDialogGetSisterProducts;
import com.quamedor.onedollar.manager.User.UserManager;
import com.quamedor.onedollar.models.Badge;
import com.quamedor.onedollar.models.Category;
import com.quamedor.onedollar.models.NotifResponse;
import com.quamedor.onedollar.models.SisterProductResult;
import com.quamedor.onedollar.receiver.MyFirebaseMessagingService;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.ImageUtils;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.quamedor.onedollar.utils.PushUtils;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.ToastUtils;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements OnClickListener, IBaseActionActivityListener,
		PollfishSurveyCompletedListener, PollfishOpenedListener, PollfishClosedListener,
		PollfishSurveyReceivedListener, PollfishSurveyNotAvailableListener, PollfishUserNotEligibleListener{

    private final static String TAG = HomeActivity.class.getSimpleName();
	private ImageView mIvMenu, mIvBack, mIvCancelSearh, mIvDoneSearch;
	private DrawerLayout mDrawerLayout;
	private RelativeLayout mLayoutHome, mLayoutSearch;
	private LinearLayout mLNBecomeMember, mLNYouAreMember, mLNEmptyView;
	private TextView mTvMenuNumberMessage, mTvNumberMessage, mTvTitle,
			mTvUseCoin, mTvUserCity, tvCurrentRewards, mTvMoney;
	private TextView homeTitle;

	private EditText mEdtSearch;
	private TextView mTvSpentProgress, mTVToGoProgress;
	private ProgressBar progressBarBonus;
	private SearchFragment mFragmentSearch;
	private HowWorkFragment mFragmentHowWork;
	private HomeFragment mHomeFragment;
    /**
     * Settings from the settings/ endpoint, held as a flat key-to-string map; it is public so
     * other code can read it, and it is replaced as a whole on each successful fetch.
     */
    public Map<String, String> mapQuote = new HashMap<>();
    /**
     * Top-level categories shown on the home fragment; once filled, later appDataInitial runs
     * reuse this list instead of calling categories/test/ again.
     */
    private List<Category> mCategories;
    private Gson mGson;
    /**
     * Combo product chosen while the delivery address was empty, kept together with
     * mNewRewardsForCombo until the profile screen returns under request code 1215, when the order
     * is finally placed with them.
     */
    private SisterProductResult.Data mSelectedComboProductTemp;
    private float mNewRewardsForCombo;
    /**
     * Attempts made by getAppSettings and getBadge since appDataInitial last reset them; they cap
     * the retries started from the failure callbacks.
     */
    private int mCountSettingsAPICall = 0;
    private int mCountGettingBagdeNumberAPICall = 0;

	// Keep copy previous name fragment
	private String mPreviousNameFragment;
    /**
     * Set only when the drawer's message entry opens the inbox; onBackPressed uses it to choose
     * between going back to the previous fragment and finishing.
     */
    private boolean isFirstStartInbox;
    /**
     * True after a search is submitted; while set, the menu icon shows a back arrow and a tap on
     * it returns to the home fragment instead of toggling the drawer.
     */
    private boolean mIsModeSearch;
    /**
     * File path of a camera capture in progress, set when the camera is launched under request
     * code 10001 and cleared once the crop screen is started.
     */
    private String urlTempPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		homeTitle = (TextView) findViewById(R.id.iv_home_title);
		homeTitle.setTypeface(OneDollarApplication.getInstance().getFaceNeon());
		setMainTitle();

        FacebookSdk.sdkInitialize(getApplicationContext());

		// Check login or not
		boolean isOnline = SharedPrefUtil.loadBoolean(this, "PREF_LOGIN_STATUS", false);
		// The login flag is checked before anything else; logout finishes this activity, and the
		// early return means none of the views below are bound, so code reached from logout cannot
		// rely on them.
		if (!isOnline) {
			logout();
			return;
		}
		int userId = SharedPrefUtil.loadInt(this, "PREF_ID", -1);
		// Only a positive stored id counts as a signed-in user, so the push token is registered
		// only then; -1 is the default when no id is saved.
		if (userId > 0) {
            PushUtils.registerNotificationKey(this, FirebaseInstanceId.getInstance().getToken());
        }
		overridePendingTransition(R.anim.in_from_right, R.anim.no_change);
		startServicePayPal();

		mGson = new Gson();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(drawerListener);
		mIvMenu = (ImageView) findViewById(R.id.iv_menu);
		mIvMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Outside search mode the icon toggles the drawer, logging an event only when it
                // opens; inside search mode it acts as back, clearing the mode and restoring the
                // menu icon.
                if (!mIsModeSearch) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START);
                        AnalyticsLog.logEvent(HomeActivity.this,"HS_open_drawer_icon", "HS_open_drawer_icon");
                    }
                } else {
                    mIsModeSearch = false;
                    mIvMenu.setImageResource(R.drawable.ic_menu);
                    showOrHideFragment(HomeFragment.class.getName());
                }
			}
		});

		// These drawer and toolbar views all route into onClick below, which switches on the view
		// id.
		findViewById(R.id.rl_profile).setOnClickListener(this);
		findViewById(R.id.ll_get_bonus).setOnClickListener(this);
		findViewById(R.id.ll_faq).setOnClickListener(this);
		findViewById(R.id.ll_term_and_service).setOnClickListener(this);
		findViewById(R.id.ll_order_history).setOnClickListener(this);
		findViewById(R.id.ll_become_club_member).setOnClickListener(this);
		findViewById(R.id.ll_club_member).setOnClickListener(this);
		findViewById(R.id.ll_message).setOnClickListener(this);
        findViewById(R.id.ll_your_rewards_history).setOnClickListener(this);
        findViewById(R.id.btn_retry).setOnClickListener(this);
		progressBarBonus = (ProgressBar) findViewById(R.id.progressBarBonus);
		mTvSpentProgress = (TextView) findViewById(R.id.tv_order_history_progress);
        mTVToGoProgress = (TextView) findViewById(R.id.tv_togoprogress);
		mTvMenuNumberMessage = (TextView) findViewById(R.id.tv_menu_number_message);
		mTvNumberMessage = (TextView) findViewById(R.id.tv_number_message);
		mTvTitle = (TextView) findViewById(R.id.tv_title);

		mTvMoney = (TextView) findViewById(R.id.tv_money);
		mTvMoney.setTypeface(OneDollarApplication.getInstance().getFaceNeon());
		mTvMoney.setOnClickListener(this);

		mIvBack = (ImageView) findViewById(R.id.imb_back_toolbar);
		mIvBack.setOnClickListener(this);
		mLayoutHome = (RelativeLayout) findViewById(R.id.layout_home);
		mLayoutSearch = (RelativeLayout) findViewById(R.id.layout_search);
		mLNEmptyView = (LinearLayout) findViewById(R.id.ln_emptyiew);

		mTvUserCity = (TextView) findViewById(R.id.tv_city);
		mTvUseCoin = (TextView) findViewById(R.id.lv_left_menu_textview_use_coin);
        tvCurrentRewards = (TextView) findViewById(R.id.tv_rewards_current);
		mLNBecomeMember = (LinearLayout) findViewById(R.id.ll_become_club_member);
		mLNYouAreMember = (LinearLayout) findViewById(R.id.ll_club_member);

		// Runs after the title, toolbar, layout and badge views are bound, because
		// showOrHideFragment and showOrHideSearch write to them as soon as the home fragment is
		// shown.
		initHomeScreenPages();

		// Disable search
		mIvCancelSearh = (ImageView) findViewById(R.id.iv_cancel);
		mIvCancelSearh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling a search returns to the home fragment and restores the menu icon,
				// whatever fragment was showing.
				mIsModeSearch = false;
				mIvMenu.setImageResource(R.drawable.ic_menu);
				showOrHideFragment(HomeFragment.class.getName());
			}
		});
		mIvDoneSearch = (ImageView) findViewById(R.id.iv_done);
		mIvDoneSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting switches the menu icon to a back arrow and passes the current text to
                // the current fragment; an empty box still triggers the search.
                mIvMenu.setImageResource(R.drawable.ic_back_white);
                mIsModeSearch = true;
                if (mCurrentFragment != null) {
                    mCurrentFragment.onSearch(mEdtSearch.getText().toString());
                }
            }
        });
		mEdtSearch = (EditText) findViewById(R.id.edittext_searh);
        mEdtSearch.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger lifted within 50 pixels of the box's right edge, where textWatcher
                // places the clear icon, wipes the text and consumes the event; any other touch
                // falls through to normal editing.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (mEdtSearch.getRight() - 50)) {
                        // Tap on the right drawable clears the search text
                        mEdtSearch.setText("");
                        mEdtSearch.clearFocus();
                        return true;
                    }
                }
                return false;
            }
        });
		mEdtSearch.addTextChangedListener(textWatcher);

		// The feedback check runs only when the win flag has been stored.
		if (SharedPrefUtil.loadBoolean(this, "PREF_HAS_WIN_PRODUCT", false)) {
			checkShowTypeDialogFeedback();
		}

		// Get the top-up packages
		getTopupPakcages();

        initChartBoost();
	}

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = getIntent().getExtras();
        // A launch from a tapped push notification carries google.sent_time or type among the
        // intent extras.
        if (bundle != null && (bundle.containsKey("google.sent_time") || bundle.containsKey("type"))) {
            Map<String, String> data = new HashMap<>();
            String body= "";
            // Every extra except the send time is copied as a string into data, and the body value
            // is also kept apart as the message text; for example, extras {google.sent_time, type,
            // body, product} yield a three-entry map plus the body string.
            for (String key : bundle.keySet()) {
                if (key.equalsIgnoreCase("google.sent_time")) {
                    continue;
                }
                if (key.equalsIgnoreCase("body")) {
                    body = bundle.getString(key);
                }
                Log.d("[google.sent_time]", "Key: " + key + " Value: " + bundle.getString(key));
                data.put(key, bundle.getString(key));
            }
            MyFirebaseMessagingService.handlePushNotification(this, body, data);
            //remove body, google time and type, so the push is handled once
            getIntent().removeExtra("body");
            getIntent().removeExtra("google.sent_time");
            getIntent().removeExtra("type");

        }
        // Runs on every resume, not only the first, so coming back from any launched screen
        // refreshes balances, badges, settings, categories and winners.
        appDataInitial();
    }

    private void appDataInitial() {
        // init user interface
        showInforUser();
        updateUITicket();
        updateNumberUI();
        // Get the badge counts
        mCountGettingBagdeNumberAPICall = 0;
        // The counter reset just above gives getBadge two attempts per resume.
        getBadge();
        // Check and show the Won/Soild Dialog
        checkAndShowDialogWinOrSoldProduct();
        updateProfile();
        // Resetting here gives getAppSettings three attempts per resume.
        mCountSettingsAPICall = 0;
        getAppSettings();
        getCategoryList();

        // Check winners popup notification
        checkWinnersNotification();

    }

    private void initHomeScreenPages() {
		// All three fragments are created once and added to the same container, each in its own
		// transaction; showOrHideFragment then hides them all and shows the home one, so only home
		// is visible from the start.
		mHomeFragment = new HomeFragment();
        mHomeFragment.setIBaseActionActivityListener(this);
		mFragmentSearch = new SearchFragment();
		mFragmentSearch.setListener(HomeActivity.this);
		mFragmentHowWork = new HowWorkFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mHomeFragment).commit();
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mFragmentSearch).commit();
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mFragmentHowWork).commit();
		showOrHideFragment(HomeFragment.class.getName());
	}

    private void initChartBoost() {
        Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        // Notify the beginning of the user session. Must not be dependent on user actions or any prior network requests.
        Chartboost.onCreate(this);
        // Preload an interstial
        Chartboost.cacheInterstitial("Default");
    }

    private void handleWinnersPopup(String winnerId, int productId, String prize, boolean isWin) {
        // The stored id is turned into a string to compare with the winner id, so a winner
        // notification for another user does nothing here; the -1 default never matches the
        // positive ids passed from checkWinnersNotification.
        int idUser = SharedPrefUtil.loadInt(this, "PREF_ID", -1);
        //Check Won products
        if (String.valueOf(idUser).equals(winnerId)) {
            AppConstant.IS_FRESH_CART_WON = true;
            // The win is queued first, then the showing flag is cleared and the dialog check runs,
            // so the queued win can be displayed even when a dialog had been marked as showing.
            MyFirebaseMessagingService.addQueueProductWin(this, productId, isWin, prize);
            // Check and show the Won/Soild Dialog
            isShowingDialogWinOrSoldProduct = false;
            checkAndShowDialogWinOrSoldProduct();
        }
    }

    public void showOrHideSearch(boolean isSearch) {
		// Search mode swaps the home toolbar layout for the search layout; leaving it restores the
		// home layout, hides the back arrow, shows the menu icon and balance, and refreshes the
		// inbox badges from preferences.
		if (isSearch) {
			mLayoutSearch.setVisibility(View.VISIBLE);
			mLayoutHome.setVisibility(View.GONE);
		} else {

			mLayoutHome.setVisibility(View.VISIBLE);
			mLayoutSearch.setVisibility(View.GONE);
			mIvBack.setVisibility(View.GONE);
            if (mIvMenu != null) {
                mIvMenu.setVisibility(View.VISIBLE);
            }
			mTvMoney.setVisibility(View.VISIBLE);

			int numberInbox = SharedPrefUtil.loadInt(this, "PREF_NUMBER_INBOX", 0);
			// Negative stored counts, which updateNumberInbox can produce by adding a negative
			// delta, are treated as zero here so both badges hide.
			if (numberInbox < 0) {
				numberInbox = 0;
			}
			if (numberInbox == 0) {
				mTvNumberMessage.setVisibility(View.INVISIBLE);
				mTvMenuNumberMessage.setVisibility(View.INVISIBLE);
			} else {
				mTvNumberMessage.setText(String.valueOf(numberInbox));
				mTvMenuNumberMessage.setText(String.valueOf(numberInbox));
				mTvNumberMessage.setVisibility(View.VISIBLE);
				mTvMenuNumberMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Update the rewards balance UI
	 */
	@Override
	public void updateUITicket() {
		float creadit = SharedPrefUtil.loadFloat(this, "PREF_CREDIT", 0);
        // A zero balance gets the red background; any other value gets the normal shape.
        if(creadit == 0) {
            mTvMoney.setBackgroundResource(R.drawable.shape_bg_rewards_text_red);
        } else {
            mTvMoney.setBackgroundResource(R.drawable.shape_bg_rewards_text);
        }
		// The same "$"-prefixed string feeds both the toolbar chip and the drawer's rewards
		// sentence, so the two show the same amount.
		String strRewards = "$" + CommonUtil.formatFloat(creadit);
        mTvMoney.setText(strRewards);
		tvCurrentRewards.setText(getString(R.string.you_have_rewards, strRewards));
	}

	public void startServicePayPal() {
		// The service is started with the shared AppConstant.config and stopped in onDestroy;
		// startPayPalIntent passes the same configuration to the payment screen.
		Intent intent = new Intent(HomeActivity.this, PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.config);
		startService(intent);
	}

	public void showOrHideFragment(String fragment) {
		// The inbox name is never recorded as the previous fragment, so
		// backFromInboxFragmentToPreviousFragment gets a non-inbox name to return to.
		if (!InboxFragment.class.getName().equals(fragment)) {
			mPreviousNameFragment = fragment;
		}
		// Each of the three fragments is hidden in its own transaction before the chosen one is
		// shown in a new transaction, so whichever fragment was visible before the call is hidden.
		getSupportFragmentManager().beginTransaction().hide(mHomeFragment).commit();
		getSupportFragmentManager().beginTransaction().hide(mFragmentSearch).commit();
		getSupportFragmentManager().beginTransaction().hide(mFragmentHowWork).commit();

		// The keyboard is left up only when switching to search, where the user is about to type.
		if (!SearchFragment.class.getName().equals(fragment)) {
			hideKeyboard();
		}
		// The plain title is hidden by default and shown again only for the how-it-works page.
		mTvTitle.setVisibility(View.GONE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (HomeFragment.class.getName().equals(fragment)) {
			mCurrentFragment = mHomeFragment;
			homeTitle.setVisibility(View.VISIBLE);
			showOrHideSearch(false);
			if (mCurrentFragment == mFragmentSearch) {
				ft.setCustomAnimations(R.anim.no_change, R.anim.trans_bottom_out);
			}
			ft.show(mHomeFragment).commitAllowingStateLoss();
		} else if (SearchFragment.class.getName().equals(fragment)) {
			// The current fragment is set first so showCriteriaSearch runs on the search fragment,
			// which then slides in from the bottom.
			mCurrentFragment = mFragmentSearch;
			showOrHideSearch(true);
			if (mCurrentFragment != null) {
				mCurrentFragment.showCriteriaSearch();
			}
			ft.setCustomAnimations(R.anim.trans_bottom_in, R.anim.no_change);
			ft.show(mFragmentSearch).commitAllowingStateLoss();
		} else if (HowWorkFragment.class.getName().equals(fragment)) {
			homeTitle.setVisibility(View.GONE);
			mCurrentFragment = mFragmentHowWork;
			showOrHideSearch(false);
			mTvTitle.setVisibility(View.VISIBLE);
			mTvTitle.setText(R.string.how_it_works);
			if (mCurrentFragment == mFragmentSearch) {
				ft.setCustomAnimations(R.anim.no_change, R.anim.trans_bottom_out);
			}
			ft.show(mFragmentHowWork).commitAllowingStateLoss();
		} else {
			getSupportFragmentManager().beginTransaction().hide(mHomeFragment).commit();
		}
	}

	/**
	 * Set main title
	 */
	public void setMainTitle() {
		// The comparison ignores case, so the text and font are reset only when the shown title
		// differs from the app name.
		if (!homeTitle.getText().toString().toLowerCase().equals(getString(R.string.app_name).toLowerCase())) {
			homeTitle.setTypeface(OneDollarApplication.getInstance().getFaceNeon());
			homeTitle.setText(R.string.app_name);
		}
	}

	/**
	 * Set title with Neon Font
	 * @param title
	 */
	public void setTitleWithNeonFont(String title) {
		// Same case-insensitive check as setMainTitle, for any title: passing "Shop" while "SHOP"
		// is shown changes nothing.
		if (!homeTitle.getText().toString().toLowerCase().equals(title.toLowerCase())) {
			homeTitle.setTypeface(OneDollarApplication.getInstance().getFaceNeon());
			homeTitle.setText(title);
		}
	}

	/**
	 * Get the App settings
	 */
	public void getAppSettings() {
		// Offline, the call returns before touching the retry counter, so no attempt is used up.
		if (!ConnectionUtil.hasInternetConnection(this)) {
			return;
		}

        // Counts attempts since appDataInitial reset it; the JSONObject failure callback retries
        // while the count is below 3, so counts 1 and 2 retry and count 3 stops, three attempts in
        // all.
        mCountSettingsAPICall++;
        Log.e(TAG, "getAppSettings - " + mCountSettingsAPICall);
		WebServicesManager.get(true, "settings/", null, new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.e(TAG, "getAppSettings "+ response);
				// Check activity
				if (isFinishing() || response == null) {
					return;
				}

				// The whole response object is read as string keys to string values into mapQuote,
				// the raw JSON is also persisted through CommonUtil, and the home fragment is then
				// told to refresh its intro text.
				Type type = new TypeToken<Map<String, String>>() {
				}.getType();
				mapQuote = mGson.fromJson(response.toString(), type);
                CommonUtil.saveAppSettingsParams(HomeActivity.this, response);
                if (mHomeFragment != null) {
                    mHomeFragment.requestUpdateIntroText();
                }
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e(TAG, "getAppSettings: " + statusCode + " / " + errorResponse );

                // Only this failure variant retries; the string and array variants just show the
                // error toast.
                if (mCountSettingsAPICall < 3) {
                    getAppSettings();
                }
				ToastUtils.showMessage(HomeActivity.this, "Get Settings error: " + throwable.getMessage(), true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				ToastUtils.showMessage(HomeActivity.this, "Get Settings error: " + throwable.getMessage(), true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ToastUtils.showMessage(HomeActivity.this, "Get Settings error: " + throwable.getMessage(), true);
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
	}

    /**
     * Check Winners notification
     */
    private void checkWinnersNotification() {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            return;
        }

        WebServicesManager.get(true, "users/me/getnoti/", null, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(TAG, "checkWinnersNotification "+ response);
                // Check activity
                if (isFinishing() || response == null) {
                    return;
                }

                Type typeResponse = new TypeToken<NotifResponse>() {
                }.getType();

                NotifResponse data = new Gson().fromJson(response.toString(), typeResponse);
                // An empty or missing result list leaves existing notifications and dialogs
                // untouched.
                if (data != null && data.results != null && data.results.size() > 0) {
                    // With results, the app's status-bar notifications are cancelled and any open
                    // winner dialogs are dismissed first, so the popups rebuilt below replace them
                    // rather than stack on them.
                    NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancelAll();
                    DialogUtil.dismissAllWinnerDialogs();
                    for (NotifResponse.NotifItem item : data.results) {

                        // Each item names up to three winners; a zero or negative id means no
                        // winner in that place, and each positive one goes through
                        // handleWinnersPopup, which acts only for the current user. For example,
                        // win1=0 and win2=42 for user 42 queue only a second-prize popup.
                        if (item.win1 > 0) {
                            handleWinnersPopup("" + item.win1, item.product, AppConstant.PRIZE_FIRST, true);
                        }
                        if (item.win2 > 0) {
                            handleWinnersPopup("" + item.win2, item.product, AppConstant.PRIZE_SECOND, true);
                        }
                        if (item.win3 > 0) {
                            handleWinnersPopup("" + item.win3, item.product, AppConstant.PRIZE_THIRD, true);
                        }
                    }
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e(TAG, "checkWinnersNotification: " + statusCode + " / " + errorResponse);
            }
        }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
    }

	/**
	 * Get the Top up packages
	 */
	public void getTopupPakcages() {
		if (!ConnectionUtil.hasInternetConnection(this)) {
			return;
		}

		// The package list is saved as the raw JSON array through SharedPrefUtil; a failure only
		// logs.
		WebServicesManager.get(true, "topuppackages/", null, new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);
				Log.e(TAG, "getTopupPakcages"+ response);
				// Check activity
				if (isFinishing() || response == null) {
					return;
				}
				SharedPrefUtil.saveTopupPackages(HomeActivity.this, response);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e(TAG, "getTopupPakcages"+ responseString);
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
	}

    private void getCategoryList() {
        // The empty view is hidden up front and shown again only when offline or when the request
        // fails; its retry button reruns appDataInitial.
        toggleEmptyView(false);
        // A non-empty cached list goes straight to the home fragment with no request.
        if(mCategories != null && mCategories.size() >0) {
            mHomeFragment.updateCategories(mCategories);
        } else {
            if (!ConnectionUtil.hasInternetConnection(this)) {
                toggleEmptyView(true);
                return;
            }

            // The progress dialog shown here is hidden by the success callback and by the string
            // and object failure callbacks.
            showProgressDialog("Loading...");
            Log.e(TAG, "getCategoryList: " + "categories/test/");

            WebServicesManager.get(true, "categories/test/", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    // The array is read as a list of Category; a null list shows a toast instead
                    // of updating.
                    Type listType = new TypeToken<List<Category>>() {}.getType();
                    List<Category> results = mGson.fromJson(response.toString(),listType);

                    if (results != null) {


                        updateCategories(results);
                    } else {
                        Toast.makeText(HomeActivity.this, "Categories data is empty", Toast.LENGTH_SHORT).show();
                    }
                    hideProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    toggleEmptyView(true);
                    hideProgressDialog();
                    // Passing null leaves mCategories as it was and pushes it to the home
                    // fragment.
                    updateCategories(null);
                    Toast.makeText(HomeActivity.this, "Can not get the Categories", Toast.LENGTH_SHORT).show();
                    ToastUtils.showMessage(HomeActivity.this, "Get Categories error: " + throwable.getMessage(), true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    toggleEmptyView(true);
                    hideProgressDialog();
                    updateCategories(null);
                    Toast.makeText(HomeActivity.this, "Can not get the Categories", Toast.LENGTH_SHORT).show();
                    ToastUtils.showMessage(HomeActivity.this, "Get Categories error: " + throwable.getMessage(), true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ToastUtils.showMessage(HomeActivity.this, "Get Categories error: " + throwable.getMessage(), true);
                }
            });
        }
    }

    private void updateCategories(List<Category> results) {
        // Results are appended to mCategories, which is created on first use; null input skips
        // straight to pushing the current list.
        if (results != null) {
            if (mCategories == null) {
                mCategories = new ArrayList<>();
            }
            for (Category item : results) {

                // Skip shop categories without link and child categories
                if (!TextUtils.isEmpty(item.link) || !"shop".equals(item.type.toLowerCase())) {
                    if(item.parent != 0) continue;
                    mCategories.add(item);
                }
            }
        }
        // The home fragment receives mCategories, which stays null if nothing has ever been
        // loaded.
        mHomeFragment.updateCategories(mCategories);
    }

    private void toggleEmptyView(boolean isShow){
        // INVISIBLE rather than GONE keeps the empty view's space in the layout.
        if(isShow) {
            mLNEmptyView.setVisibility(View.VISIBLE);
        } else {
            mLNEmptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
	 * Show the information for user
	 */
	private void showInforUser() {
		boolean isOnline = SharedPrefUtil.loadBoolean(this, "PREF_LOGIN_STATUS", false);
		// The text comes from the stored country name and is set only while logged in.
		if (isOnline) {
			mTvUserCity.setText(SharedPrefUtil.loadString(this, "PREF_COUNTRY_NAME", ""));
		}
	}

	/**
	 * Show dialog to notify that your email has not been verified.
	 */
	@Override
	public boolean showDialogCheckVeryEmail() {
		// An account counts as verified when it has a Facebook id or the stored email-verified
		// flag is set; only when both are missing is the dialog shown and false returned.
		boolean isVerifyEmail = SharedPrefUtil.loadBoolean(this, "PREF_IS_VALID_EMAIL", false);
		String faceUID = SharedPrefUtil.loadString(this, "PREF_FB_UUID", "");
		boolean isVerify = true;
		if (TextUtils.isEmpty(faceUID) && !isVerifyEmail) {
			isVerify = false;
			String email = SharedPrefUtil.loadString(this, "PREF_EMAIL", "");
			new MaterialDialog.Builder(this)
					.content(email + " is not verified. Check your email and click on the verification link. After validating, you must logout and restart the APP")
					.positiveText(getString(R.string.resend_link)).negativeText(getString(R.string.logout))
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							// Resend Verification email
							if (ConnectionUtil.hasInternetConnection(HomeActivity.this)) {
								// Resend shows a waiting message and posts to email/verify/ with
								// the stored token; on failure it toasts and reopens this same
								// dialog so the user can try again.
								showMessageWaiting(false);
								WebServicesManager.post(true, HomeActivity.this,
										String.format("email/verify/"), null, new JsonHttpResponseHandler() {
											@Override
											public void onFinish() {
												super.onFinish();
											}

											@Override
											public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
												super.onSuccess(statusCode, headers, response);
												UiUtil.showToast(HomeActivity.this, "Email sent, check your emails");
												dismissWaiting();
											}

											@Override
											public void onFailure(int statusCode, Header[] headers, Throwable throwable,
													JSONObject errorResponse) {
												super.onFailure(statusCode, headers, throwable, errorResponse);
												UiUtil.showToast(HomeActivity.this, "Email can't sent");
												showDialogCheckVeryEmail();
												dismissWaiting();
											}
										}, SharedPrefUtil.loadString(HomeActivity.this, "PREF_TOKEN", ""));
							} else {
								UiUtil.showToast(HomeActivity.this, getString(R.string.msg_err_no_internet));
							}
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							// Call logout
							dialog.dismiss();
							logout();
						}
					}).show();
		}

		// Callers such as the profile entry in onClick stop when this is false, leaving the dialog
		// as the only response.
		return isVerify;
	}

	/**
	 * Send message Invite use app
	 */
	public void sendMessageInviteUseApp() {
		CommonUtil.sendMessageInviteUseApp(this);
	}

	@Override
	public void onClick(View v) {
		// Entries that leave this screen set this flag so the drawer closes; others, such as retry
		// and the balance chip, leave it open.
		boolean needHiddenMenu = false;
		switch (v.getId()) {

            case R.id.btn_retry:
                // Retry hides the empty view and reruns the full resume refresh, including the
                // category request.
                toggleEmptyView(false);
                appDataInitial();

                break;
			case R.id.imb_back_toolbar:
				backFromInboxFragmentToPreviousFragment();
				break;
			case R.id.iv_add:
				// Staff users pick a photo to start a new listing; everyone else is shown the
				// how-it-works page.
				boolean isStaf = SharedPrefUtil.loadBoolean(this, "PREF_IS_STAFF", false);
				if (!isStaf) {
					showOrHideFragment(HowWorkFragment.class.getName());
				} else {

					showDialogChooseActionPicture();
				}
				break;
			case R.id.iv_search:
				showOrHideFragment(SearchFragment.class.getName());
				break;
			case R.id.rl_profile:
				needHiddenMenu = true;
				// When the email check fails the method returns here, so the drawer is not closed
				// and no profile screen opens.
				if (showDialogCheckVeryEmail()) {

					boolean isStaff = SharedPrefUtil.loadBoolean(this, "PREF_IS_STAFF", false);
					// Staff open their own profile and others the edit-profile screen, both under
					// request code 10005, whose OK result with EXTRA_LOGOUT_APP logs out in
					// onActivityResult.
					if (isStaff) {
						Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
						intent.putExtra("INTENT_IS_CURRENT_USER", true);
						intent.putExtra("INTENT_USER_ID",
								SharedPrefUtil.loadInt(this, "PREF_ID", -1));
						startActivityForResult(intent, 10005);
					} else {
						Intent intentEditProfile = new Intent(getApplicationContext(), EditUserProfileActivity.class);
						startActivityForResult(intentEditProfile, 10005);
						overridePendingTransition(R.anim.trans_top_in, R.anim.trans_top_out);
					}
				} else {
					return;
				}
				break;

			case R.id.ll_get_bonus:
                goToLiveFeed();
				AnalyticsLog.logEvent(this, "D_Getbonusreferral", "D_Getbonusreferral");
				needHiddenMenu = true;
				break;
			case R.id.ll_faq:
				startBrowserActivity(AppConstant.URL_FAQ, getString(R.string.faq));
				needHiddenMenu = true;
				break;
			case R.id.ll_order_history:
				AnalyticsLog.logEvent(this, "D_Order-history", "D_Order-history");
                startActivity(new Intent(this, OrderHistoryActivity.class));
				needHiddenMenu = true;
				break;
			case R.id.ll_term_and_service:
				startBrowserActivity(AppConstant.URL_TOS, getString(R.string.term_of_services));
				needHiddenMenu = true;
				break;
			case R.id.ll_become_club_member:
				AnalyticsLog.logEvent(this, "D_become a_club_member", "D_become a_club_member");
				needHiddenMenu = true;
				showBecomeMemberShipDialog();
				break;
			case R.id.ll_club_member:
				needHiddenMenu = true;
                goToClubInBet();
				break;
			case R.id.tv_money:
				showHowToGetReWardsDialog(false);
				break;
			case R.id.ll_message:
				// The flag makes the back button return to the last non-inbox fragment instead of
				// finishing.
				isFirstStartInbox = true;
				startActivity(new Intent(this, InboxActivity.class));
				needHiddenMenu = true;
				break;
            case R.id.ll_your_rewards_history:
                AnalyticsLog.logEvent(this, "D_Reward-progress", "D_Reward-progress");
                needHiddenMenu = true;
                goToRewardsHistory(null);
                break;
		}

		// The drawer is closed 300 ms later on the main thread; the null check covers deAlloc
		// having cleared the field in the meantime.
		if (needHiddenMenu) {
			// Hidden menu
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mDrawerLayout!=null){
                        mDrawerLayout.closeDrawers();
                    }
                }
            }, 300);
		}
	}

	/**
	 * Back from inbox fragment to previous fragment
	 */
	public void backFromInboxFragmentToPreviousFragment() {
		// Home, cart and notification names are passed on to showOrHideFragment; an unknown or
		// empty name falls back to home.
		if (!TextUtils.isEmpty(mPreviousNameFragment)) {
			if (HomeFragment.class.getName().equals(mPreviousNameFragment)) {
				showOrHideFragment(HomeFragment.class.getName());
			} else if (CartFragment.class.getName().equals(mPreviousNameFragment)) {
				showOrHideFragment(CartFragment.class.getName());
			} else if (NotificationFragment.class.getName().equals(mPreviousNameFragment)) {
				showOrHideFragment(NotificationFragment.class.getName());
			} else {
				showOrHideFragment(HomeFragment.class.getName());
			}
		} else {
			showOrHideFragment(HomeFragment.class.getName());
		}

		// Cleared after the switch, even though showOrHideFragment has just recorded the new name,
		// so a second back press with isFirstStartInbox set finishes the activity.
		mPreviousNameFragment = null;
	}

	/**
	 * Win product
	 *
	 * @param result Product model
	 */
	@Override
	public void startWinProduct(com.quamedor.onedollar.models.Result result) {
		// The win flow runs through an AsyncTask that waits one second before choosing a screen.
		new StartWinProductAsynTask(result).execute();
	}

	/**
	 * Check that the user's delivery information is complete
	 *
	 * @return True if information already, False is not have information
	 */
	public boolean checkValidateInfo() {
		// Delivery information is complete only when all nine stored fields are non-empty; a
		// single empty field, such as the province, makes the result false.
		String firstName = SharedPrefUtil.loadString(this, "PREF_FIRSTNAME", "");
		String lastName = SharedPrefUtil.loadString(this, "PREF_LAST_NAME", "");
		String countryName = SharedPrefUtil.loadString(this, "PREF_COUNTRY_NAME", "");
		String email = SharedPrefUtil.loadString(this, "PREF_EMAIL", "");
		String phone = SharedPrefUtil.loadString(this, "PREF_PHONE", "");
		String street = SharedPrefUtil.loadString(this, "PREF_STREET1", "");
		String postCode = SharedPrefUtil.loadString(this, "PREF_POSTAL_CODE", "");
		String province = SharedPrefUtil.loadString(this, "PREF_PROVINCE", "");
		String city = SharedPrefUtil.loadString(this, "PREF_CITY", "");

		return !(TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(countryName)
				|| TextUtils.isEmpty(email) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(street)
				|| TextUtils.isEmpty(postCode) || TextUtils.isEmpty(province) || TextUtils.isEmpty(city))
		;
	}

	/**
	 * Start browser activity
	 *
	 * @param url   Link need opent
	 * @param title Title of action bar
	 */
	public void startBrowserActivity(String url, String title) {
		Intent intent = new Intent(this, BrowserActivity.class);
		intent.putExtra("EXTRA_BROWSER_URL", url);
		intent.putExtra("EXTRA_BROWSER_TITLE", title);
		startActivity(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	public void showDialogChooseActionPicture() {
		// Choice 0 picks from the gallery under 12032; choice 1 launches the camera under 10001
		// and keeps the returned path in urlTempPhoto for the crop step in onActivityResult; any
		// other choice just closes the dialog.
		String[] arr = getResources().getStringArray(R.array.camera1);

		UiUtil.showSingleChoiceDialog(this, "", arr, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					PhotoUtils.choosePhoto(HomeActivity.this, 12032);
				} else if (which == 1) {
					urlTempPhoto = PhotoUtils.capturePhoto(HomeActivity.this, 10001);
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Logout app
	 */
	public void logout() {
		// Clear pref and remove data

        int idUser = SharedPrefUtil.loadInt(this, "PREF_ID", -1);
        // The push key is unregistered while the stored id is still readable, before clearUserData
        // removes the user.
        if (idUser > 0) {
            PushUtils.unregisterNotificationKey(this, FirebaseInstanceId.getInstance().getToken());
        }

        // Resets the static freshness flags so a later login does not inherit them.
        AppConstant.IS_FRESH_CART_BET = false;
		AppConstant.IS_FRESH_CART_WON = false;
		AppConstant.IS_FRESH_CART_MISSED = false;
		AppConstant.IS_FRESH_CHAT_SOLD = false;
		AppConstant.IS_FRESH_CHAT_SOLD = false;
		AppConstant.IS_FRESH_NOTIFICATION = false;

		// Remove User from UserManager
		UserManager.getInstance(this).clearUserData();

		// LogOut Facebook
		LoginManager.getInstance().logOut();

		// Other open activities are closed before the start screen opens and this one finishes, so
		// the start screen is left on top.
		closeAllActivities();
		Intent intent = new Intent(this, StartActivity.class);
		startActivity(intent);
		finish();
	}

	public void showHowToGetReWardsDialog(final boolean isShowBalance) {
		// The first button sends the user to the live feed tab and the second to the shop, each
		// dismissing the dialog first.
		DialogUtil.showDialogHowToGetRewards(this, isShowBalance, new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.dismissDialog();
				goToLiveFeedInTab();
				AnalyticsLog.logEvent(HomeActivity.this, "popup_howtoget_BONUS FEED", "popup_howtoget_BONUS FEED");
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.dismissDialog();
				goToShop();
				AnalyticsLog.logEvent(HomeActivity.this, "popup_howtoget_SHOP", "popup_howtoget_SHOP");
			}
		});
	}

	private void showBecomeMemberShipDialog() {
		DialogUtil.showDialogBecomeClubMembership(this, new OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsLog.logEvent(HomeActivity.this, "D_bceome_club-popup_SHOP", "D_bceome_club-popup_SHOP");
				goToShop();
				DialogUtil.dismissDialog();
			}
		});
	}

	public void goToShop() {
		// These navigation helpers bring the home fragment forward first when something else is
		// showing, then ask it to change its inner tab; they do nothing when it was never created.
		if (mHomeFragment != null) {
			if (mCurrentFragment != mHomeFragment) {
				showOrHideFragment(HomeFragment.class.getName());
			}
			mHomeFragment.goToShop();
		}
	}

	public void goToShopAndShowBonus() {
		if (mHomeFragment != null) {
			if (mCurrentFragment != mHomeFragment) {
				showOrHideFragment(HomeFragment.class.getName());
			}
			mHomeFragment.goToShopAndShowBonus();
		}
	}

	public void goToBetInCart() {
		// Reuses the rewards history screen with the cart push type.
		goToRewardsHistory("INTENT_TYPE_PUSH_GO_BET_IN_CART");
	}

	public void goToClubInBet() {
		if (mHomeFragment != null) {
			if(mCurrentFragment != mHomeFragment) {
				showOrHideFragment(HomeFragment.class.getName());
			}
			mHomeFragment.goToClubInBet();
		}
	}

    public void goToSponsoredInBet() {
        if (mHomeFragment != null) {
            if(mCurrentFragment != mHomeFragment) {
                showOrHideFragment(HomeFragment.class.getName());
            }
            mHomeFragment.goToSponsoredInBet();
        }
    }

    private void goToRewardsHistory(String pushType) {
        // The push type, possibly null, travels as the pushType extra; the screen returns under
        // 1231, whose result codes open the order history or the club tab.
        Intent intent = new Intent(this, RewardsHistoryActivity.class);
        intent.putExtra("pushType", pushType);
        startActivityForResult(intent, 1231);
    }

    private void goToLiveFeed() {
        // Returns under request code 10013, which onActivityResult handles together with 10009.
        Intent intent = new Intent(this, LiveFeedActivity.class);
        startActivityForResult(intent, 10013);
    }

	private void goToLiveFeedInTab() {
        if(mHomeFragment != null) {
            if (mCurrentFragment != mHomeFragment) {
                showOrHideFragment(HomeFragment.class.getName());
            }
            mHomeFragment.goToLiveFeedTab();
        }
	}

	public void startPayPalIntent(PayPalPayment payPalPayment) {
		// The payment screen gets the same PayPal configuration as the service plus the payment
		// itself, and returns under 9999.
		Intent intent = new Intent(this, PaymentActivity.class);

		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.config);

		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment);

		startActivityForResult(intent, 9999);
	}

	public void startStripePaymentIntent(int package_type) {
		// The package type is handed as PACKAGE_TYPE to the card payment screen, which returns
		// under 9988.
		Intent intent = new Intent(this, CCPaymentActivity.class);
		intent.putExtra("PACKAGE_TYPE",package_type);
		startActivityForResult(intent, 9988);
	}

	@Override
	protected void deAlloc() {
		// Clears references; the delayed drawer close in onClick checks mDrawerLayout for null
		// because of this.
		mDrawerLayout = null;
		mTvUserCity = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera result: the capture path stored by showDialogChooseActionPicture is required; a
		// progress dialog stays up for five seconds, then the crop screen starts under 10006 and
		// the path is cleared so it is used only once.
		if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
			if (!TextUtils.isEmpty(urlTempPhoto)) {
				// Wait before cropping the captured photo
				final ProgressDialog progressDialog = ProgressDialog.show(this, "Waiting...", "");

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Crop the captured photo after 5s
						CropImageIntentBuilder cropImageIntentBuilder = ImageUtils.getCropImageIntentBuilder(urlTempPhoto);
						startActivityForResult(cropImageIntentBuilder.getIntent(HomeActivity.this), 10006);
						urlTempPhoto = null;
						progressDialog.hide();
					}
				}, 5000);
			}
		} else if (requestCode == 12032 && resultCode == Activity.RESULT_OK) {
			// Gallery result: the chosen photo's path goes to the crop screen at once, also under
			// 10006.
			String url = PhotoUtils.getPhotoPath(this, data);
			CropImageIntentBuilder cropImageIntentBuilder = ImageUtils.getCropImageIntentBuilder(url);
			startActivityForResult(cropImageIntentBuilder.getIntent(HomeActivity.this), 10006);

		} else if (requestCode == 10005 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				boolean isNeedLogout = data.getBooleanExtra("EXTRA_LOGOUT_APP", false);
				if (isNeedLogout) {
					logout();
				}
			}
		} else if (requestCode == 10006 && resultCode == Activity.RESULT_OK) {
			try {
				File output = new File(data.getAction().replace("file://", ""));

				startCreateProductActivity(output.getPath());
			} catch (Exception e) {
			}
		} else if (requestCode == 10007 && resultCode == Activity.RESULT_OK) {
			// After request 10007 succeeds, the first top-up dialog greets the user by the stored
			// first name.
			DialogUtil.showDialogFirstTopup(this, SharedPrefUtil.loadString(this, "PREF_FIRSTNAME", ""));
		} else if (requestCode == 10009 || requestCode == 10013) {
			if (resultCode == RESULT_OK) {
				// A logout chosen on the profile screen reached through these screens logs out; no
				// data is no first bet. A first bet jumps straight to the rewards history in cart mode.
				if (data != null && data.getBooleanExtra("EXTRA_LOGOUT_APP", false)) {
					logout();
				} else if (data != null && data.getBooleanExtra("EXTRA_FIRST_BET_PRODUCT", false)) {
					goToRewardsHistory("INTENT_TYPE_PUSH_GO_BET_IN_CART");
				}

			} else if (resultCode == 10012) {
                // Result code 10012 from these screens reopens the live feed, 10011 goes to the
                // shop and 10015 to the sponsored tab of the home fragment.
                goToLiveFeed();
                AnalyticsLog.logEvent(this, "HS_LF_icon", "HS_LF_icon");
			} else if (resultCode == 10011) {
				goToShop();
			} else if (resultCode == 10015) {
				goToSponsoredInBet();
			}
		} else if (requestCode == 10010) {
			if (resultCode == Activity.RESULT_OK) {
				// On return from the edit-profile screen opened by the win task, home is shown
				// only when the result asks for it.
				if (data != null && data.getBooleanExtra("EXTRA_BACK_TO_HOME", false)) {
					showOrHideFragment(HomeFragment.class.getName());
				}
			}
		} else if (requestCode == 1215) {
			if (resultCode == Activity.RESULT_OK) {
				// The combo order deferred in showSelectComboProducts is sent now that the address
				// was filled in; nothing is sent when no product was stashed.
				if (mSelectedComboProductTemp != null) {
					DialogUtil.dismissDialog();
					requestUpdateSelectedComboProduct(mSelectedComboProductTemp.id, mNewRewardsForCombo);
				}
			}
		} else if (requestCode == 10016) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The InstallApp flag from the result is passed on to the home fragment.
                    boolean isInstall = data.getBooleanExtra("InstallApp", false);
                    if (mHomeFragment != null) {
                        mHomeFragment.onLeadBoltCompleted(isInstall);
                    }
                }
            }
		} else if (requestCode == 1231) {
			// 1232 opens the order history and 1233 opens the club tab (also from the rewards history).
			if (resultCode == ShopFragment.RS_OPEN_ORDER_HISTORY) {
				startActivity(new Intent(this, OrderHistoryActivity.class));
			} else if (resultCode == ShopFragment.RS_OPEN_CLUB_TAB) {
                goToClubInBet();
            }
		}
	}

	public void startCreateProductActivity(String url) {
		// The cropped image path goes to SellItemActivity as a new product, not an edit.
		Intent intentCreateProduct = new Intent(getApplicationContext(), SellItemActivity.class);
		intentCreateProduct.putExtra("INTENT_IS_EDIT_PRODUCT", false);
		intentCreateProduct.putExtra("INTENT_URL_PRODUCT_IMAGE", url);
		startActivity(intentCreateProduct);
	}

	@Override
	public void onPause() {
        super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stop paypal
		stopService(new Intent(this, com.paypal.android.sdk.payments.PayPalService.class));

		// The PayPal service started in onCreate is stopped before the base teardown.
		super.onDestroy();
	}

	@Override
	protected void handleShowDialogWin2ndOr3rd(JSONObject response, final String prize, boolean isWin, final int idProduct) {
		// The JSON becomes a Result; the dialog appears when isWin is set or the product has a
		// winner, and its OK button logs an event and then clears the winner notification for this
		// product and prize through delWinnerNotification.
		if (response != null) {
			final com.quamedor.onedollar.models.Result result = new Gson().fromJson(response.toString(), com.quamedor.onedollar.models.Result.class);
			if ((isWin || result.getWinner() != null)
					&& result != null) {
				DialogUtil.showDialogWon2ndOr3rd(HomeActivity.this, prize, result, new IDialogConfirm() {
					@Override
					public void onOK() {
						AnalyticsLog.logEvent(HomeActivity.this, "WIN_2_3rd_price_collect_button",
								"WIN_2_3rd_price_collect_button");
						delWinnerNotification(idProduct, prize);
					}
				});
			}
		}
	}

	@Override
	public void shareFacebookSuccess() {
		// A successful Facebook share is turned into a top-up through postTopup.
		postTopup(1, "Facebook Sharing", false, true);
	}

	@Override
	public void hideKeyboard() {
		super.hideKeyboard();
	}

	/**
	 * Post a status update to Facebook
	 */
	@Override
	public void postFacebook() {
		onClickPostStatusUpdate();
	}

	@Override
	public void hideSearch() {
		showOrHideSearch(false);
	}

	@Override
	public void setTextSearch(String text) {
		// Filling the search box also updates its right icon through textWatcher.
		mEdtSearch.setText(text);
	}

	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Non-empty text shows the clear icon that the touch listener treats as a clear
			// button; empty text shows the search icon.
			if (s.toString().length() > 0) {
				mEdtSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_clear_search), null);
			} else {
				mEdtSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_search_white), null);
			}
		}
		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	public void updateInbox() {
		updateNumberUI();
	}

	/**
	 * Get the badge counts
	 */
	public void getBadge() {
		// Offline, a toast is shown and no attempt is counted.
		if (!ConnectionUtil.hasInternetConnection(this)) {
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
			return;
		}

        // Counted per call since appDataInitial reset it; the JSONObject failure retries while the
        // count is below 2, so at most two requests are made per resume.
        mCountGettingBagdeNumberAPICall++;
		WebServicesManager.get(true, "users/me/badges/", null, new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.e(TAG, "getBadge " + response);
				if (response != null) {
					// The three server counts are stored as the cart, inbox and notification
					// badges, replacing any local adjustments, and the inbox badge is redrawn.
					Badge bagde = mGson.fromJson(response.toString(), Badge.class);
					SharedPrefUtil.saveInt(HomeActivity.this, "PREF_NUMBER_CART", bagde.activity);
					SharedPrefUtil.saveInt(HomeActivity.this, "PREF_NUMBER_INBOX", bagde.chat);
					SharedPrefUtil.saveInt(HomeActivity.this, "PREF_NUMBER_NOTIFICATION", bagde.common);
					updateNumberUI();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								  JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.e(TAG, "getBadge " + errorResponse);
                if (mCountGettingBagdeNumberAPICall < 2) {
                    getBadge();
                }
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
	}

	@Override
	public void updateNumberUI() {
		int numberInbox = SharedPrefUtil.loadInt(this, "PREF_NUMBER_INBOX", 0);
		// Only the inbox count drives the two visible badges; any non-zero value is shown as is.
		if (numberInbox == 0) {
			mTvNumberMessage.setVisibility(View.INVISIBLE);
			mTvMenuNumberMessage.setVisibility(View.INVISIBLE);
		} else {
			mTvNumberMessage.setText(String.valueOf(numberInbox));
			mTvMenuNumberMessage.setText(String.valueOf(numberInbox));
			mTvNumberMessage.setVisibility(View.VISIBLE);
			mTvMenuNumberMessage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void updateNumberCart(int number) {
		// Adds a signed delta to the stored cart count: 3 stored plus -1 saves 2. Only the inbox
		// badge is redrawn afterwards.
		int numberCart = SharedPrefUtil.loadInt(this, "PREF_NUMBER_CART", 0);
		int numberCartNew = numberCart + number;
		SharedPrefUtil.saveInt(this, "PREF_NUMBER_CART", numberCartNew);

		// Update the UI
		updateNumberUI();
	}

	@Override
	public void updateNumberInbox(int number) {
		// Same delta update for the inbox: 2 stored plus 1 saves 3 and shows 3 on both badges.
		int numberInbox = SharedPrefUtil.loadInt(this, "PREF_NUMBER_INBOX", 0);
		int numberInboxNew = numberInbox + number;
		SharedPrefUtil.saveInt(this, "PREF_NUMBER_INBOX", numberInboxNew);

		// Update the UI
		updateNumberUI();
	}

	@Override
	public void updateNumberNotification(int number) {
		// Same delta update for notifications; the redraw shows only the inbox count.
		int numberNotification = SharedPrefUtil.loadInt(this, "PREF_NUMBER_NOTIFICATION", 0);
		int numberNotificationxNew = numberNotification + number;
		SharedPrefUtil.saveInt(this, "PREF_NUMBER_NOTIFICATION", numberNotificationxNew);

		// Update the UI
		updateNumberUI();
	}

    @Override
    public void notifyUpdateUI(String typePush) {
        // A second-chance push opens the rewards history with that type, a game-category push is
        // forwarded to the home fragment, and other types are ignored.
        if ("INTENT_TYPE_PUSH_SECOND_CHANCE".equals(typePush)) {
            goToRewardsHistory(typePush);
        } else if ("INTENT_TYPE_PUSH_GAME_CAT".equals(typePush)) {
            if(mHomeFragment != null) {
                mHomeFragment.notifyUpdateUI(typePush);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // An open dialog takes the back press first.
        if(DialogUtil.isShowing()) {
            DialogUtil.dismissDialog();
        } else {
            // Without the inbox flag, back finishes with a slide-down; with it, the previous
            // fragment is restored while one is recorded, and the activity finishes once that name
            // has been cleared.
            if (!isFirstStartInbox) {
                finish();
                overridePendingTransition(R.anim.no_change, R.anim.trans_bottom_out);
            } else if (!TextUtils.isEmpty(mPreviousNameFragment)) {
                backFromInboxFragmentToPreviousFragment();
            } else {
                finish();
                overridePendingTransition(R.anim.no_change, R.anim.trans_bottom_out);
            }
        }
    }


	/**
	 * Only the opened callback does work: each time the drawer opens, it refreshes the bonus
	 * progress and the membership entries from preferences.
	 */
	private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerClosed(View view) {
		}
		@Override
		public void onDrawerOpened(View view) {
			// A threshold of zero hides both progress texts. Otherwise the bar runs from 0 to the
			// threshold; with threshold 50 and total 20 the bar sits at 20 of 50, the first text
			// quotes 50 with the bonus reward, and the second says 30 to go.
			int history_threshold = SharedPrefUtil.loadInt(HomeActivity.this, "history_threshold", 0);
			if (history_threshold == 0) {
				mTvSpentProgress.setVisibility(View.GONE);
                mTVToGoProgress.setVisibility(View.GONE);
			} else {
				mTvSpentProgress.setText(getString(R.string.for_every_spent, history_threshold, SharedPrefUtil.loadInt(HomeActivity.this, "history_bonus_reward", 0)));
				int total_order_promote = SharedPrefUtil.loadInt(HomeActivity.this, "total_order_promote", 0);
                progressBarBonus.setMax(history_threshold);
                progressBarBonus.setProgress(total_order_promote);

                mTVToGoProgress.setText(getString(R.string.to_go_spent, history_threshold - total_order_promote));
			}

			// Show Become member or you are membership
			boolean isOrdered = SharedPrefUtil.loadBoolean(HomeActivity.this, "first_pay_already", false);
			// The first_pay_already flag chooses between the become-member and you-are-member
			// entries.
			if (isOrdered) {
				mLNBecomeMember.setVisibility(View.GONE);
				mLNYouAreMember.setVisibility(View.VISIBLE);
			} else {
				mLNBecomeMember.setVisibility(View.VISIBLE);
				mLNYouAreMember.setVisibility(View.GONE);
			}
		}
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}
		@Override
		public void onDrawerStateChanged(int newState) {
		}
	};

	@Override
	protected void showSelectComboProducts(SisterProductResult productResult, final float newRewards) {
		// Any combo choice stashed by an earlier dialog is dropped before a new one opens.
		mNewRewardsForCombo = 0;
		mSelectedComboProductTemp = null;
		DialogUtil.showDialogSisterProducts(this, productResult, new IDialogGetSisterProducts() {
			@Override
			public void onSwapForCash() {
				requestSwapComboForCash(newRewards);
				AnalyticsLog.logEvent(HomeActivity.this, "SHOP_combo_swap4cash", "SHOP_combo_swap4cash");
			}

			@Override
			public void onProductSelected(SisterProductResult.Data item) {
				// An empty delivery address defers the order: the product and rewards are stashed
				// and the profile screen opens under 1215 with the forced-address flag; otherwise
				// the order is sent at once.
				if(UserManager.getInstance(HomeActivity.this).deliveryAddressIsEmpty()) {
					mNewRewardsForCombo = newRewards;
					mSelectedComboProductTemp = item;
					Intent intent = new Intent(HomeActivity.this, EditUserProfileActivity.class);
					intent.putExtra("EXTRA_FORCE_UDPATE_ADDRESS_FROM_BUYING_SCREEN", true);
					startActivityForResult(intent, 1215);
				} else {
					DialogUtil.dismissDialog();
					requestUpdateSelectedComboProduct(item.id, newRewards);
				}
				AnalyticsLog.logEvent(HomeActivity.this, "SHOP_combo_free_product", "SHOP_combo_free_product");
			}
		});
	}

	private void requestUpdateSelectedComboProduct(int productId, final float newRewards) {
		if (!ConnectionUtil.hasInternetConnection(this)) {
			// Offline, no order is sent and nothing is confirmed.
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
			return;
		}

		// Both product and free_item carry the same id; the progress dialog is hidden in onFinish,
		// which runs after success and failure alike.
		showProgressDialog("Waiting...");
		String url = "shop/orders/";
		RequestParams requestParams = new RequestParams();
		requestParams.put("product", "" + productId);
		requestParams.put("free_item", "" + productId);
		requestParams.setContentEncoding("UTF-8");
		Log.e(TAG, requestParams.toString());

		WebServicesManager.post(true, this, url, requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Log.e("ComboProduct", "requestUpdateSelectedComboProduct - onSuccess:" + response.toString());
					// Success shows the product confirmation, with false meaning not cash, for the
					// rewards passed in.
					showConfirmationDialog(newRewards, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e("ComboProduct", "requestUpdateSelectedComboProduct - onFailure: " + responseString);
				// A string failure closes the open dialog and shows no confirmation.
				DialogUtil.dismissDialog();
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
	}

	private void requestSwapComboForCash(final float newRewards) {
		// Offline, the product confirmation still shows after the toast.
		if (!ConnectionUtil.hasInternetConnection(this)) {
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
			showConfirmationDialog(newRewards, false);
			return;
		}

		showProgressDialog("Waiting...");
		RequestParams requestParams = new RequestParams();
		requestParams.put("transaction_type", 8);
		WebServicesManager.post(true, this, "shop/get/dollars/", requestParams, new JsonHttpResponseHandler() {
					// onFinish runs after success and after failure alike, so the profile refresh
					// always follows the request; the cash confirmation follows only a success.
					@Override
					public void onFinish() {
						super.onFinish();
						hideProgressDialog();
						updateProfile();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						showConfirmationDialog(newRewards, true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						Log.e(TAG, "loadRelatedProduct-onFailure: " + errorResponse);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						Log.e(TAG, "loadRelatedProduct-onFailure: " + responseString);
					}
				}, SharedPrefUtil.loadString(this, "PREF_TOKEN", "")
		);
	}

    /**
     * The one-second sleep runs off the main thread; onPostExecute then picks the screen on the
     * main thread. With complete delivery info, a chat screen opens with the gift flag and the
     * product as JSON; otherwise the edit-profile screen opens with the product under 10010.
     */
    public class StartWinProductAsynTask extends AsyncTask<String, String, String> {

        private com.quamedor.onedollar.models.Result result;

        public StartWinProductAsynTask(com.quamedor.onedollar.models.Result result) {
            this.result = result;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Start chat activity
            if (checkValidateInfo()) {
                Intent intent = new Intent(HomeActivity.this, ChatUserActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("INTENT_CHAT_WINNER", false);
                bundle.putBoolean("EXTRA_GIVE_A_GIFT", true);
                bundle.putString("INTENT_PRODUCT_DETAIL", mGson.toJson(result));
                intent.putExtras(bundle);
                startActivity(intent);
            } else {

                // Start Edit profile activity
                Intent intent = new Intent(HomeActivity.this, EditUserProfileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("INTENT_PRODUCT_DETAIL", mGson.toJson(result));
                intent.putExtras(bundle);
                startActivityForResult(intent, 10010);
            }
        }
    }

	@Override
	public void onPollfishOpened() {
		Log.d("Pollfish", "onPollfishOpened()");
	}

	@Override
	public void onPollfishClosed() {

	}

	@Override
	public void onPollfishSurveyCompleted(boolean playfulSurvey, int surveyPrice) {
		Log.d("Pollfish", "onPollfishSurveyCompleted(" + playfulSurvey + " , " + surveyPrice + ")");
		// A completed survey asks the home fragment to update with true.
		if (mHomeFragment != null) {
			mHomeFragment.requestUpdatePollfish(true);
		}
	}

	@Override
	public void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice) {

	}

	@Override
	public void onPollfishSurveyNotAvailable() {
		Log.d("Pollfish", "onPollfishSurveyNotAvailable()");
		// An unavailable survey asks the home fragment to update with false.
		if (mHomeFragment != null) {
			mHomeFragment.requestUpdatePollfish(false);
		}
	}

	@Override
	public void onUserNotEligible() {

	}
}
