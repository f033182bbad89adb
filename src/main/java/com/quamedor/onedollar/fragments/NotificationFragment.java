/*
 * Drives an earn-and-notifications screen. In live-feed mode it pages the user's notifications
 * from the server into a pull-to-refresh list and clears their badges; otherwise it shows only the
 * reward tasks. Reward tiles (share, invite, rate, a PollFish survey, an in-house survey, and two
 * video-ad tiles backed by Vungle, with Appnext and LeadboltActivity as fallbacks) post
 * transactions to the server. onResume refreshes survey status, ad SDKs and settings, and credits
 * a finished Vungle ad after a short delay. Each credited ad stamps a start time in shared
 * preferences, which drives an eight-hour countdown that disables its tile until it runs out.
 */
package com.quamedor.onedollar.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.quamedor.onedollar.activities.BaseActivity;
import com.quamedor.onedollar.activities.BaseAppCompatActivity;
import com.quamedor.onedollar.activities.LeadboltActivity;
import com.quamedor.onedollar.activities.ViewProductDetailActivity;
import com.quamedor.onedollar.adapters.NotificationAdapter;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.interfaces.IDialogGetMoreFree;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.ListNotification;
import com.quamedor.onedollar.models.Notification;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pollfish.main.PollFish;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Implements IDollarOnItemClick to receive row clicks from NotificationAdapter and
 * View.OnClickListener for every reward tile; one instance serves all tiles, so onClick dispatches
 * on the view id.
 */
public class NotificationFragment extends BaseFragment implements IDollarOnItemClick, View.OnClickListener {

    /**
     * Argument key for the live-feed flag. newInstance writes it and onCreateView reads it back
     * through getArguments().
     */
    public static final String LIVE = "ISLIVE";

    private static final String TAG = NotificationFragment.class.getSimpleName();
    private View mRootView;
    private ListView mLvNotification;
    private TextView mTvNoItem;
    public LinearLayout mLnProgress;

    public LinearLayout mLayoutFBLike;
    public LinearLayout mLayoutFree;
    public LinearLayout mLayoutInstallApp;
    public LinearLayout mLayoutRateUS;

    public LinearLayout mllPollfish;
    public LinearLayout mLNNotification;
    private RelativeLayout mLNCompleteTasks;
    /**
     * Relative URL of the next page to fetch. It is set to the first-page path before the initial
     * request, then replaced by the response's next link, or left null when there is none, which
     * stops load-more.
     */
    private String mUrlGetNotification;
    /**
     * Current notification data, shared by the adapter, the load-more append, item clicks and the
     * badge task. It stays null until the first successful load.
     */
    private ListNotification mListNotification;
    private NotificationAdapter mAdapterNotification;
    private TextView mTvShareTitle;
    private TextView mTvShareDescription;
    private TextView mTvPollfish;
    private TextView mTvPollfishDescription;
    //pull to refresh
    public PullToRefreshListView mPullRefreshListView;
    /**
     * True shows the notification list; false hides it and shows the completed-tasks layout
     * instead. It also picks which host type gets updateProfile and which analytics event names
     * are logged.
     */
    private boolean isLiveFeed;
    private Typeface typefaceRobotoRegular;
    private ImageView mIvInstallApp;
    private TextView mTvInstallAppTimer;
    private TextView mTVComplete;
    private TextView mTvInstallAppTitle;
    private TextView mTvInstallAppDescription;
    /**
     * Start index into the results for badge ids. It begins at 0 and nothing here assigns it, so
     * each badge run covers every loaded result.
     */
    private int indexBadgeRead = 0;

    //For VungLe
    final VunglePub vunglePub = VunglePub.getInstance();
    private String app_id;
    /**
     * Marks that the current Vungle ad came from the second tile, so installApp stamps the second
     * countdown instead of the first; installApp clears it afterwards.
     */
    private boolean isInstallApp2 = false;
    private LinearLayout mLayoutVungLe;
    private ImageView mIvInstallApp2;
    private TextView mTxtTitleVungLe;
    private TextView mTxtDescriptionVungLe;
    private TextView mTvInstallAppTimer2;
    /**
     * Countdown for the second ad tile, kept so a restart can cancel the running one before
     * replacing it.
     */
    private CountDownTimer mInstallAppCountDownTimer2;

    /**
     * Factory that stores the live-feed flag in the arguments bundle, where onCreateView expects
     * to find it.
     */
    public static NotificationFragment newInstance(boolean isLiveFeed) {

        NotificationFragment f = new NotificationFragment();
        Bundle b = new Bundle();
        b.putBoolean(LIVE, isLiveFeed);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is cached, so view lookups, listeners and the first load run only on the
        // first call; later calls return the same view tree.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_notification, container, false);
            // Requires arguments as set by newInstance; a null result from getArguments() would
            // throw here.
            isLiveFeed = getArguments().getBoolean(LIVE);

            mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lv_notification);
            mPullRefreshListView.setOnRefreshListener(onRefreshListener);
            mPullRefreshListView.setOnLastItemVisibleListener(onLastItemVisibleListener);
            // The inner ListView gets the adapter and the context-menu registration, while the
            // pull-to-refresh wrapper handles the refresh and last-item callbacks.
            mLvNotification = mPullRefreshListView.getRefreshableView();
            registerForContextMenu(mLvNotification);

            // mListNotification is still null at this point; the adapter receives real data
            // through setData after the first load.
            mAdapterNotification = new NotificationAdapter(activity, this, mListNotification);
            mLvNotification.setAdapter(mAdapterNotification);

            mLnProgress = (LinearLayout) mRootView.findViewById(R.id.layout_prgress_bar);
            mTvNoItem = (TextView) mRootView.findViewById(R.id.tv_noItem);
            mTvNoItem.setText("See all activities and\nnotifications here");
            mLayoutFree = (LinearLayout) mRootView.findViewById(R.id.layout_get_free);
            mLayoutFree.setOnClickListener(this);
            mLayoutFBLike = (LinearLayout) mRootView.findViewById(R.id.layout_fb_like);
            mLayoutFBLike.setOnClickListener(this);

            mLayoutRateUS = (LinearLayout) mRootView.findViewById(R.id.layout_rate);
            mLayoutRateUS.setOnClickListener(this);
            mTvShareTitle = (TextView) mRootView.findViewById(R.id.tv_fb_like);
            mTvShareDescription = (TextView) mRootView.findViewById(R.id.tv_share_description);

            mTVComplete = (TextView) mRootView.findViewById(R.id.tv_complete_tasks);
            typefaceRobotoRegular = OneDollarApplication.getInstance().getFaceRobotoRegular();
            mTVComplete.setTypeface(typefaceRobotoRegular);
            mLNCompleteTasks = (RelativeLayout) mRootView.findViewById(R.id.ll_complete_tasks);
            mLNNotification = (LinearLayout) mRootView.findViewById(R.id.ll_list_notification);

            mLayoutInstallApp = (LinearLayout) mRootView.findViewById(R.id.ll_install_app);
            mLayoutInstallApp.setOnClickListener(this);
            mIvInstallApp = (ImageView) mRootView.findViewById(R.id.iv_install_app);
            mTvInstallAppTimer = (TextView) mRootView.findViewById(R.id.tv_install_app_countdown);
            mTvInstallAppTitle = (TextView) mRootView.findViewById(R.id.tv_install_app);
            mTvInstallAppDescription = (TextView) mRootView.findViewById(R.id.tv_install_app_description);
            // The install tile starts in its enabled look with the timer hidden;
            // startTimerToGetNextRewardFromInstallApp switches it once settings arrive.
            mIvInstallApp.setBackgroundResource(R.drawable.app_install_blue_on);
            mTvInstallAppTimer.setVisibility(View.INVISIBLE);

            // Tile texts are read from shared preferences, with the literal text as fallback. They
            // are read only here, inside the cached-view branch, so later preference changes
            // appear only after the view is rebuilt.
            String installTitle = SharedPrefUtil.loadString(activity, "PREF_INSTALL_APP_TITLE", "Earn everyday $ - install new app");
            String installDescription = SharedPrefUtil.loadString(activity, "PREF_INSTALL_APP_DESCRIPTION", "Discover a new game, a new app crafted for you. Earn you $ daily.");
            mTvInstallAppTitle.setText(installTitle);
            mTvInstallAppDescription.setText(installDescription);

            String shareText = SharedPrefUtil.loadString(activity, "PREF_TEXT_SHARE", "Share your idea and earn");
            String shareTextDescription = SharedPrefUtil.loadString(activity, "PREF_TEXT_SHARE_DESCRIPTION", "Every month $25 are given away to the 5 best suggestions.");

            mTvShareTitle.setText(shareText);
            mTvShareDescription.setText(shareTextDescription);
            //check earn link and don't display if rate
            boolean isOpenedGoogleStoreForRate = SharedPrefUtil.loadBoolean(getContext(), "PREF_IS_RATE_APP", false);
            if (isOpenedGoogleStoreForRate) {
                mLayoutRateUS.setVisibility(View.GONE);
            }

            //Pollfish
            mllPollfish = (LinearLayout) mRootView.findViewById(R.id.ll_Pollfish);
            mTvPollfish = (TextView) mRootView.findViewById(R.id.tv_Pollfish);
            // mTVCashEarnded is declared further down with the other survey fields; setupSurvey
            // always hides it.
            mTVCashEarnded = (TextView) mRootView.findViewById(R.id.tv_cash_earned);
            mTvPollfishDescription = (TextView) mRootView.findViewById(R.id.tv_Pollfish_description);
            mllPollfish.setOnClickListener(this);

            //VungLe
            mTxtTitleVungLe = (TextView) mRootView.findViewById(R.id.tv_title_vungle);
            mTxtDescriptionVungLe = (TextView) mRootView.findViewById(R.id.tv_vungle_description);
            mLayoutVungLe = (LinearLayout) mRootView.findViewById(R.id.ll_vungle);
            mTvInstallAppTimer2 = (TextView) mRootView.findViewById(R.id.tv_install_app2_countdown);
            // The second ad tile also starts enabled with its timer hidden; initAdsViewForVungLe,
            // called from onResume, decides whether its countdown runs.
            mTvInstallAppTimer2.setVisibility(View.INVISIBLE);
            mIvInstallApp2 = (ImageView) mRootView.findViewById(R.id.iv_vungle);
            mIvInstallApp2.setBackgroundResource(R.drawable.earn_ads);
            mLayoutVungLe.setOnClickListener(this);
            //our own survey
            initOwnSurvey(true);
            configUI();
        }

        // Recreated on every call, but always bound to the main looper, so delayed reward credits
        // and SDK callbacks change views on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        return mRootView;
    }

    /**
     * init some components on screen
     */
    public void configUI() {
        // Each flag defaults to false, so a tile is hidden unless its live status preference was
        // stored as true. This code only hides tiles; it never makes one visible again.
        boolean flagLayoutFree = SharedPrefUtil.loadBoolean(activity, "PREF_LIVE_GIVE_5_GET_5_STATUS", false);
        boolean flagLayoutFBLike = SharedPrefUtil.loadBoolean(activity, "PREF_LIVE_SHARING_STATUS", false);
        boolean flagLayoutRateUS = SharedPrefUtil.loadBoolean(activity, "PREF_LIVE_RATE_STAR_STATUS", false);

        //Apply condition
        if (!flagLayoutFBLike) {
            mLayoutFBLike.setVisibility(View.GONE);
        }

        if (!flagLayoutFree) {
            mLayoutFree.setVisibility(View.GONE);
        }

        if (!flagLayoutRateUS) {
            mLayoutRateUS.setVisibility(View.GONE);
        }

        // The initial load uses the full-screen progress layout rather than the pull-to-refresh
        // header.
        setupListNotification(isLiveFeed, true);
    }

    /**
     * init UI for our own survey
     */
    private void initOwnSurvey(boolean hide) {
        // The block is shown only when hide is false and the our_own_survey_hide_show preference
        // is true; in every other case it is set to GONE. Title and description fall back to
        // string resources.
        if (!hide && SharedPrefUtil.loadBoolean(activity, "our_own_survey_hide_show", false)) {
            mRootView.findViewById(R.id.ll_own_survey).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.ll_own_survey).setOnClickListener(this);

            mTitleOwnSurvey = (TextView) mRootView.findViewById(R.id.tv_title_own_survey);
            mDescriptionOwnSurvey = (TextView) mRootView.findViewById(R.id.tv_description_own_survey);

            String titleOwn = SharedPrefUtil.loadString(activity, "PREF_OWN_SURVEY_TITLE", getString(R.string.title_own_survey));
            String descripOwn = SharedPrefUtil.loadString(activity, "PREF_OWN_SURVEY_DESRIPTION", getString(R.string.desription_own_survey));

            mTitleOwnSurvey.setText(titleOwn);
            mDescriptionOwnSurvey.setText(descripOwn);
        } else {
            mRootView.findViewById(R.id.ll_own_survey).setVisibility(View.GONE);
        }
    }

    public void setupListNotification(boolean isLiveFeed, boolean isUseLoadingView) {
        // Only the live feed fetches from the server; in the other mode the list is hidden and no
        // request is made. isUseLoadingView picks which indicator is shown and later dismissed:
        // the progress layout when true, the pull-to-refresh header when false.
        if (isLiveFeed) {
            mLNNotification.setVisibility(View.VISIBLE);
            mLNCompleteTasks.setVisibility(View.GONE);

            initLoadNotification(isUseLoadingView);

        } else {
            mLNNotification.setVisibility(View.GONE);
            mLNCompleteTasks.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume refreshes the in-house survey status, the survey tile, Vungle init (which
        // rebuilds placement_list) and the second ad tile, and only then decides on a reward.
        requestGetOwnSurveyStatus();
        initTakeASurvey();
        initVungleSDK();
        initAdsViewForVungLe();
        vunglePub.onResume();

        // isOpenVungLe is set by the Vungle listener's onAdEnd. On return from an ad, installApp
        // runs after 2500 ms and posts the reward, and the completion of that post reloads
        // settings. The flag is cleared at once, so the credit runs once per ad. Otherwise
        // settings are reloaded without stamping any countdown.
        if (isOpenVungLe) {
            mLnProgress.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    installApp();
                }
            }, 2500);

            isOpenVungLe = false;

        } else {
            getAppSettings(false, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // AppConstant.IS_FRESH_NOTIFICATION is a global flag. When it is set and the fragment
        // becomes visible, the list reloads and the flag is cleared so the reload does not repeat.
        if (!hidden && AppConstant.IS_FRESH_NOTIFICATION) {
            setupListNotification(isLiveFeed, true);
            AppConstant.IS_FRESH_NOTIFICATION = false;
        }

        if (!hidden) {
            // Every time the fragment is shown, the badge task runs over the results currently
            // loaded.
            new ConfirmBadgeNotificationAsynTask().execute();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_fb_like: {
                // PREF_IS_OPENED_FACEBOOK is written as soon as the view intent starts, whatever
                // the user then does on the opened page.
                String strShareUrl = SharedPrefUtil.loadString(activity, "PREF_TEXT_SHARE_URL", "https://social.example/page/posts/0");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strShareUrl));
                startActivity(intent);
                SharedPrefUtil.saveBoolean(getContext(), "PREF_IS_OPENED_FACEBOOK", true);
                AnalyticsLog.logEvent(getContext(), "EARN_share_idea", "EARN_share_idea");
            }
            break;
            // Shows the invite dialog; only its select button sends the invite message, and close
            // does nothing.
            case R.id.layout_get_free:
                DialogUtil.showDialogGetMoreFree(activity, new IDialogGetMoreFree() {
                    @Override
                    public void onSelect() {
                        CommonUtil.sendMessageInviteUseApp(activity);
                    }

                    @Override
                    public void onClose() {
                    }
                });
                AnalyticsLog.logEvent(getContext(), "EARN_give5", "EARN_give5");
                break;
            case R.id.layout_rate: {
                // Opens the store page for this package. If no app handles the market URI,
                // ActivityNotFoundException skips both the transaction post and the delayed hide,
                // and only the analytics event below is logged.
                Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    getContext().startActivity(goToMarket);
                    // The no-connection toast is informational only; the post below is still
                    // attempted.
                    if (!ConnectionUtil.hasInternetConnection(getContext())) {
                        UiUtil.showToast(getContext(), getString(R.string.msg_err_no_internet));
                    }
                    String url = "transactions/";

                    RequestParams requestParams = new RequestParams();
                    // Transaction type 3 is posted for the rate action; the response is only
                    // logged.
                    requestParams.put("transaction_type", 3);
                    requestParams.setContentEncoding("UTF-8");

                    WebServicesManager.post(true, getContext(), url, requestParams, new JsonHttpResponseHandler() {

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e(TAG, "onSuccess EditUserProfileAct " + response.toString());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e(TAG, "onFailure EditUserProfileAct " + errorResponse);
                        }
                    }, SharedPrefUtil.loadString(getContext(), "PREF_TOKEN", ""));

                    // After 5000 ms the rate flag is saved and the tile hidden, which also keeps
                    // it hidden when the view is built again.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SharedPrefUtil.saveBoolean(getContext(), "PREF_IS_RATE_APP", true);
                            mLayoutRateUS.setVisibility(View.GONE);
                        }
                    }, 5000);

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                AnalyticsLog.logEvent(activity, "EARN_rate5", "EARN_rate5");
            }
            break;
            case R.id.ll_Pollfish:
                PollFish.show();
                AnalyticsLog.logEvent(activity, "EARN_survey", "EARN_survey");
                break;
            case R.id.ll_install_app:
                // Clicks are ignored while the countdown text is visible, that is, during the
                // eight-hour wait after a credited ad.
                if (mTvInstallAppTimer.getVisibility() == View.INVISIBLE) {
                    if (isLiveFeed) {
                        AnalyticsLog.logEvent(getContext(), "LF_ads1_piggybank", "LF_ads1_piggybank");
                    } else {
                        AnalyticsLog.logEvent(getContext(), "EARN_ads1_piggybank", "EARN_ads1_piggybank");
                    }
                    // Index 0 selects the first Vungle placement. If no ad is playable there,
                    // Appnext is tried, and LeadboltActivity opens when Appnext has nothing
                    // loaded.
                    adsIndexClicked = 0;
                    if (vunglePub.isAdPlayable(placement_list[0])) {
                        showVungLe();
                    } else {
                        openAppNext();
                    }
                }
                break;
            case R.id.ll_own_survey:
                displayOwnSurveyDialog();
                break;
            case R.id.ll_vungle:
                // Same timer gate as the first tile, but only Vungle placement 1 is used.
                // isInstallApp2 is set even when the ad can't play, so the next installApp stamps
                // the second timer.
                if (mTvInstallAppTimer2.getVisibility() == View.INVISIBLE) {
                    AnalyticsLog.logEvent(activity, "EARN_ads2_coins_stack", "EARN_ads2_coins_stack");
                    adsIndexClicked = 1;
                    showVungLe();
                    isInstallApp2 = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the empty text and the list while loading; hideOrShowNotification later restores one
     * of them.
     */
    public void showUIProgressBar() {
        mLnProgress.setVisibility(View.VISIBLE);
        mTvNoItem.setVisibility(View.GONE);
        mLvNotification.setVisibility(View.GONE);
    }
    //Notification UI

    private PullToRefreshBase.OnRefreshListener onRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // The pull header's last-updated label shows the current date and time, abbreviated.
            String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

            // Passing false means progress ends through onRefreshComplete in
            // hideOrShowNotification, not through the progress layout.
            setupListNotification(isLiveFeed, false);
        }
    };

    private PullToRefreshBase.OnLastItemVisibleListener onLastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {
        @Override
        public void onLastItemVisible() {
            // Fetches the next page when mUrlGetNotification holds one.
            loadMoreNotification();
        }
    };

    private void initLoadNotification(final boolean isUseLoadingView) {
        // Returns silently when detached from an activity. Without a connection only a toast is
        // shown, and any running indicator is left as it is.
        if (isAdded() && activity != null) {
            if (!ConnectionUtil.hasInternetConnection(activity)) {
                UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));

            } else {
                if (isUseLoadingView) {
                    showUIProgressBar();
                }

                // Resets paging to the first page, so a refresh replaces the list rather than
                // appending to it.
                mUrlGetNotification = "users/me/notifications/";
                // Success and failure both go through hideOrShowNotification, so the indicator
                // chosen by isUseLoadingView is always dismissed.
                WebServicesManager.get(true, mUrlGetNotification, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "onSuccess EditUserProfileAct " + response);

                        handleInitLoadNotificationSuccess(statusCode, headers, response, isUseLoadingView);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "onFailure EditUserProfileAct " + errorResponse);

                        handleInitLoadNotificationFail(statusCode, headers, errorResponse, isUseLoadingView);
                    }
                }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
            }
        }
    }

    private void handleInitLoadNotificationSuccess(int statusCode, Header[] headers, JSONObject response, boolean isUseLoadingView) {
        // Parses the whole response with Gson into ListNotification and replaces the current data,
        // so the adapter now shows only this first page.
        ListNotification listNotification = new Gson().fromJson(response.toString(),
                ListNotification.class);
        mListNotification = listNotification;
        mAdapterNotification.setData(mListNotification);
        mAdapterNotification.notifyDataSetChanged();
        // An empty or missing next link leaves the URL null, which makes loadMoreNotification just
        // close the refresh indicator.
        mUrlGetNotification = null;
        if (!TextUtils.isEmpty(listNotification.getNext())) {
            mUrlGetNotification = listNotification.getNext();
        }

        hideOrShowNotification(isUseLoadingView);

        // If an earlier badge run found no results, it set isCheckBage, so the run is repeated now
        // that data exists; the flag is then cleared either way.
        if (isCheckBage) {
            new ConfirmBadgeNotificationAsynTask().execute();
        }
        isCheckBage = false;
    }

    public void hideOrShowNotification(boolean isLoadingView) {
        // Ends whichever indicator was used: the progress layout for initial loads, the pull
        // header for refreshes.
        if (isLoadingView) {
            mLnProgress.setVisibility(View.GONE);
        } else {
            mPullRefreshListView.onRefreshComplete();
        }
        if ((mListNotification != null) && (mListNotification.getResults() != null) &&
                (mListNotification.getResults().size() > 0)) {
            mLvNotification.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
            mTvNoItem.setVisibility(View.GONE);

            // The list is sized to fit its results instead of scrolling on its own: height is the
            // result count times 90dp in pixels. For example, if 90dp converts to 180px, 4 results
            // give 720px. Load-more appends do not pass through here, so the height is set only
            // after a first-page load.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (mListNotification.getResults().size()) * (int) UiUtil.dpToPx(activity, 90));
            mPullRefreshListView.setLayoutParams(params);
        } else {
            // With no results, or after a failed first load with no earlier data, the empty text
            // replaces the list.
            mTvNoItem.setVisibility(View.VISIBLE);
            mLvNotification.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.GONE);
        }
    }

    private void handleInitLoadNotificationFail(int statusCode, Header[] headers, JSONObject response, boolean isUseLoadingView) {
        // Failure keeps the previous data; only visibility and the indicator are updated from it.
        hideOrShowNotification(isUseLoadingView);
    }

    private void loadMoreNotification() {
        if (ConnectionUtil.hasInternetConnection(activity)) {
            // No next page remains, so only the pull-to-refresh indicator is closed.
            if (TextUtils.isEmpty(mUrlGetNotification)) {
                mPullRefreshListView.onRefreshComplete();

            } else {
                WebServicesManager.get(false, mUrlGetNotification, null, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e(TAG, "load more " + response);

                        handleLoadMoreNotificationSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "load more " + errorResponse);

                        handleLoadMoreNotificationFailure(statusCode, headers, throwable);
                    }
                }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
            }

        } else {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));
        }
    }

    private void handleLoadMoreNotificationSuccess(int statusCode, Header[] headers, JSONObject response) {
        ListNotification listNotification = new Gson().fromJson(response.toString(),
                ListNotification.class);
        if (listNotification != null && listNotification.getResults() != null
                && listNotification.getResults().size() > 0) {
            // New results are appended to the existing list. An empty page leaves the list
            // unchanged but still updates the next link below.
            mListNotification.getResults().addAll(listNotification.getResults());
            mAdapterNotification.notifyDataSetChanged();
        }
        mUrlGetNotification = null;
        // The new next link replaces the old one; an empty link stops paging.
        if (!TextUtils.isEmpty(listNotification.getNext())) {
            mUrlGetNotification = listNotification.getNext();
        }
        // Closes the indicator; the badge run that follows covers the whole list, including the
        // page just added.
        mPullRefreshListView.onRefreshComplete();
        //check bagde for load more notification
        new ConfirmBadgeNotificationAsynTask().execute();
    }

    private void handleLoadMoreNotificationFailure(int statusCode, Header[] headers, Throwable throwable) {
        // Only the indicator and a toast change. mUrlGetNotification stays the same, so reaching
        // the last item again retries the same page.
        mPullRefreshListView.onRefreshComplete();
        UiUtil.showToast(activity, getString(R.string.msg_err_load_notification_fail));
    }

    @Override
    public void onItemClick(View v, int position) {
        // Only rows tagged with one of the adapter's two holder types open a product; position
        // indexes into mListNotification's results.
        if ((v.getTag() instanceof NotificationAdapter.ViewHolder) || (v.getTag() instanceof NotificationAdapter.ProductViewHolder)) {
            int productID = mListNotification.getResults().get(position).getProduct_id();
            openProductDetail(productID);
        }
    }

    public void openProductDetail(int productID) {
        ViewProductDetailActivity.startProductDetailScreen(activity, productID, true);
    }

    @Override
    public void notifyUpdateUI(String typePush) {
        // Reloads with the progress layout and clears the global fresh flag, so onHiddenChanged
        // does not reload a second time.
        setupListNotification(isLiveFeed, true);
        AppConstant.IS_FRESH_NOTIFICATION = false;
    }

    /**
     * Start count down timer if install app was clicked
     */
    public void startTimerToGetNextRewardFromInstallApp() {
        // The start time is stored in ms, and 0 means no countdown. Example: stamped 3 hours ago,
        // fromStartedUntilNow is 10800000 and timeLeft is 28800000 - 10800000 = 18000000 ms, a
        // 5-hour countdown. Stamped 9 hours ago, timeLeft is negative, so the tile is re-enabled
        // and the stored time reset to 0.
        long timeStarted = SharedPrefUtil.loadLong(activity, "PREF_INSTALL_APP_START_TIMER_TIME", 0);
        if (timeStarted != 0) {
            //-- should count down loading
            long fromStartedUntilNow = System.currentTimeMillis() - timeStarted;
            long countTime = 28800000L;// 8 hours in milliseconds
            long timeLeft = countTime - fromStartedUntilNow;
            if (timeLeft > 0) {
                Log.e(TAG, "start count down timer");
                // Cancels any earlier timer so two timers never write to the same text view.
                if (mInstallAppCountDownTimer != null) {
                    mInstallAppCountDownTimer.cancel();
                }
                //enable install app feature and set timer
                enableInstallAppCountdownTimer(true);
                mCountDownString = getString(R.string.install_app_countdown);
                // Ticks every second. Each tick formats the remaining ms with
                // CommonUtil.getCountDownTimeLeft into the install_app_countdown string, and skips
                // the update once the fragment is detached.
                mInstallAppCountDownTimer = new CountDownTimer(timeLeft, 1000) {
                    @Override
                    public void onTick(long l) {
                        if (isAdded() && mTvInstallAppTimer != null) {
                            String timer = CommonUtil.getCountDownTimeLeft(l, "%sh %smin %ss", true);
                            mTvInstallAppTimer.setText(String.format(mCountDownString, timer));
                        }
                    }

                    @Override
                    public void onFinish() {
                        // When time runs out, the tile is re-enabled and its stored start time
                        // cleared.
                        enableInstallAppCountdownTimer(false);
                        Log.e(TAG, "finish countdown timer");
                    }
                };
                mInstallAppCountDownTimer.start();
            } else {
                Log.e(TAG, "cancel count down timer - 0");
                enableInstallAppCountdownTimer(false);
            }

        } else {
            //-- remove countdown loading
            Log.e(TAG, "cancel count down timer - 1");
            enableInstallAppCountdownTimer(false);
        }
    }

    /**
     * enable countDown timer for install app feature
     */
    private void enableInstallAppCountdownTimer(boolean isEnable) {
        // Enabled means the countdown shows: grey icon, with title and description hidden.
        // Disabling restores the tile and writes 0, so a later start does not resume an old
        // countdown.
        if (isEnable) {
            mIvInstallApp.setImageResource(R.drawable.app_install_grey);
            mTvInstallAppTitle.setVisibility(View.INVISIBLE);
            mTvInstallAppDescription.setVisibility(View.INVISIBLE);
            mTvInstallAppTimer.setVisibility(View.VISIBLE);
        } else {
            mIvInstallApp.setImageResource(R.drawable.app_install_blue_on);
            mTvInstallAppTitle.setVisibility(View.VISIBLE);
            mTvInstallAppDescription.setVisibility(View.VISIBLE);
            mTvInstallAppTimer.setVisibility(View.INVISIBLE);
            SharedPrefUtil.saveLong(activity, "PREF_INSTALL_APP_START_TIMER_TIME", 0);
        }
    }

    private void addMoneyReward(final int type, final boolean isStartTime, final boolean isStartTime2) {
        // Posts transaction_type to shop/get/dollars/. isStartTime and isStartTime2 take effect
        // only after the request finishes, through getAppSettings. Without a connection nothing is
        // posted and no countdown is stamped.
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));

        } else {
            mLnProgress.setVisibility(View.VISIBLE);
            RequestParams requestParams = new RequestParams();
            requestParams.put("transaction_type", type);

            Log.e(TAG, "===== Calling: shop/get/dollars/");
            Log.e(TAG, "===== Params: " + requestParams.toString());
            WebServicesManager.post(true, activity, "shop/get/dollars/", requestParams, new JsonHttpResponseHandler() {

                // onFinish runs after success or failure alike, so settings are reloaded and the
                // requested countdown stamped whatever the reward post returned.
                @Override
                public void onFinish() {
                    super.onFinish();
                    mLnProgress.setVisibility(View.GONE);

                    // get settings
                    getAppSettings(isStartTime, isStartTime2);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "addMoneyForVideoAds-onSuccess: " + response);

                    if (response != null) {
                        try {
                            String status = response.getString("status");
                            if ("1".equals(status)) {
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    throwable.printStackTrace();
                    Log.e(TAG, "addMoneyForVideoAds-onFailure: " + errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    throwable.printStackTrace();
                    Log.e(TAG, "addMoneyForVideoAds-onFailure..: " + responseString);
                }
            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    public void getAppSettings(final boolean isStartTime, final boolean isStartTime2) {
        if (ConnectionUtil.hasInternetConnection(activity)) {
            // On success, settings are saved before the tiles are rebuilt, and the start times are
            // stamped before initTryANewApp, so the first countdown starts at once. The second
            // countdown is picked up only by initAdsViewForVungLe on the next onResume. Without a
            // connection nothing is requested or stamped.
            WebServicesManager.get(true, "settings/", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    Log.e(TAG, "getAppSettings " + response);
                    // The response is ignored when the fragment has no activity.
                    if (activity != null && response != null) {
                        CommonUtil.saveAppSettingsParams(activity, response);
                        initTakeASurvey();
                        if (isStartTime) {
                            SharedPrefUtil.saveLong(activity, "PREF_INSTALL_APP_START_TIMER_TIME", System.currentTimeMillis());
                        }

                        if (isStartTime2) {
                            SharedPrefUtil.saveLong(activity, "PREF_INSTALL_APP_START_TIMER_TIME2", System.currentTimeMillis());
                        }

                        initTryANewApp();

                        // The profile refresh goes to whichever host type matches the mode; a host
                        // of the other type is not refreshed.
                        if (isLiveFeed) {
                            if (activity instanceof BaseAppCompatActivity) {
                                ((BaseAppCompatActivity) activity).updateProfile();
                            }
                        } else {
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).updateProfile();
                            }
                        }
                    }
                }
            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    private TextView mDescriptionOwnSurvey;
    private TextView mTitleOwnSurvey;
    private TextView mTVCashEarnded;

    //======================Pollfish
    private void initTakeASurvey() {
        // Tile visibility follows PREF_SURVEY_APP_HIDE_SHOW, hidden by default. While the tile is
        // shown, PollFish is initialised again on every call.
        if (SharedPrefUtil.loadBoolean(activity, "PREF_SURVEY_APP_HIDE_SHOW", false)) {
            setUpPollfish();
            setupSurvey();
            mllPollfish.setVisibility(View.VISIBLE);
        } else {
            mllPollfish.setVisibility(View.GONE);
        }
    }

    //Interface Pollfish
    public void setUpPollfish() {
        // Built with the survey key resource and the window's decor view as its layout. hide()
        // right after init keeps the survey out of view until the tile calls PollFish.show().
        PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder(activity.getResources().getString(R.string.survey_key))
                .userLayout((ViewGroup) activity.getWindow().getDecorView())
                .customMode(true)
                .releaseMode(true)
                .build();
        PollFish.initWith(getActivity(), paramsBuilder);
        PollFish.hide();
    }

    public void setupSurvey() {
        String surveyTitle = SharedPrefUtil.loadString(activity, "PREF_SURVEYL_APP_TITLE", "Earn another ¢10 - Take a survey");
        String surveyDescription = SharedPrefUtil.loadString(activity, "PREF_SURVEY_APP_DESCRIPTION", activity.getResources().getString(R.string.before_pollfish));
        mTvPollfish.setText(surveyTitle);
        mTvPollfishDescription.setText(surveyDescription);
        // The cash-earned label is always hidden here; survey title and description fall back to a
        // literal and a string resource.
        mTVCashEarnded.setVisibility(View.GONE);
    }

    // Submit cash for Pollfish
    public void onPollfishSurveyCompleted() {
        // Credits a completed survey with transaction type 9; no countdown is stamped.
        addMoneyReward(9, false, false);
    }

    // Called when a survey is not available
    public void onPollfishSurveyNotAvailable() {
    }

    //Vung Le SDK
    private boolean isOpenVungLe;
    private Handler handler;

    private void initAdsViewForVungLe() {
        // Tile and countdown follow ADS_HIDE_SHOW_2. When the tile is hidden, the second start
        // time is cleared, so a stale countdown does not resume if the tile returns.
        if (SharedPrefUtil.loadBoolean(activity, "ADS_HIDE_SHOW_2", false)) {
            startTimerToGetNextRewardFromInstallApp2();
            mLayoutVungLe.setVisibility(View.VISIBLE);
        } else {
            mLayoutVungLe.setVisibility(View.GONE);
            SharedPrefUtil.saveLong(activity, "PREF_INSTALL_APP_START_TIMER_TIME2", 0);
        }
    }

    private void initVungleSDK() {
        Log.e(TAG, "initVungleSDK: " + adsIndexClicked);

        // placement_list is rebuilt here on each resume: index 0 backs the install tile and index
        // 1 the second tile, matching adsIndexClicked.
        app_id = getString(R.string.vungle_api_id);
        placement_list = new String[]{getString(R.string.vungle_placement_id_ads_1), getString(R.string.vungle_placement_id)};
        mLnProgress.setVisibility(View.VISIBLE);
        // Progress stays visible until the SDK reports success or failure; both paths hide it
        // through the main-looper handler.
        vunglePub.init(activity, app_id, placement_list, new VungleInitListener() {
            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLnProgress.setVisibility(View.GONE);
                    }
                });
                // Event listeners are installed only after a successful init, so onAdEnd, and with
                // it the resume credit, depends on init succeeding.
                vunglePub.clearAndSetEventListeners(vungleDefaultListener);
            }

            @Override
            public void onFailure(final Throwable throwable) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLnProgress.setVisibility(View.GONE);
                    }
                });

                throwable.printStackTrace();
                Log.e(TAG, "VungLe init failed. " + throwable.getMessage());
            }
        });

        // Second-tile texts come from preferences with string-resource fallbacks and are refreshed
        // on every resume.
        String vungleTitle = SharedPrefUtil.loadString(activity, "PREF_INSTALL_APP_TITLE2", activity.getResources().getString(R.string.vungle_title));
        String vungleDescription = SharedPrefUtil.loadString(activity, "PREF_INSTALL_APP_DESCRIPTION2", activity.getResources().getString(R.string.vungle_description));
        mTxtTitleVungLe.setText(vungleTitle);
        mTxtDescriptionVungLe.setText(vungleDescription);
    }

    /**
     * Countdown for the first tile. mCountDownString is shared by both timers and always holds the
     * same format resource.
     */
    private CountDownTimer mInstallAppCountDownTimer;
    private String mCountDownString;

    //=========Vungle
    public void startTimerToGetNextRewardFromInstallApp2() {
        // Same eight-hour logic as the first timer, but keyed on
        // PREF_INSTALL_APP_START_TIMER_TIME2 and driving the second tile's views.
        long timeStarted = SharedPrefUtil.loadLong(activity, "PREF_INSTALL_APP_START_TIMER_TIME2", 0);
        if (timeStarted != 0) {
            //-- should count down loading
            long fromStartedUntilNow = System.currentTimeMillis() - timeStarted;
            long countTime = 28800000L;// 8 hours in milliseconds
            long timeLeft = countTime - fromStartedUntilNow;

            if (timeLeft > 0) {
                Log.e(TAG, "start count down timer");
                if (mInstallAppCountDownTimer2 != null) {
                    mInstallAppCountDownTimer2.cancel();
                }
                //enable install app feature and set timer
                enableInstallAppCountdownTimer2(true);
                mCountDownString = getString(R.string.install_app_countdown);
                mInstallAppCountDownTimer2 = new CountDownTimer(timeLeft, 1000) {
                    @Override
                    public void onTick(long l) {
                        if (isAdded() && mTvInstallAppTimer2 != null) {
                            String timer = CommonUtil.getCountDownTimeLeft(l, "%sh %smin %ss", true);
                            mTvInstallAppTimer2.setText(String.format(mCountDownString, timer));
                        }
                    }

                    @Override
                    public void onFinish() {
                        enableInstallAppCountdownTimer2(false);
                        Log.e(TAG, "finish countdown timer");
                    }
                };
                mInstallAppCountDownTimer2.start();
            } else {
                Log.e(TAG, "cancel count down timer - 0");
                enableInstallAppCountdownTimer2(false);
            }

        } else {
            //-- remove countdown loading
            Log.e(TAG, "cancel count down timer - 1");
            enableInstallAppCountdownTimer2(false);
        }
    }

    /**
     * Mirrors enableInstallAppCountdownTimer for the second tile, including clearing its stored
     * start time on disable.
     */
    private void enableInstallAppCountdownTimer2(boolean isEnable) {
        if (isEnable) {
            mIvInstallApp2.setImageResource(R.drawable.earn_ads2_grey_icon);
            mTxtTitleVungLe.setVisibility(View.INVISIBLE);
            mTxtDescriptionVungLe.setVisibility(View.INVISIBLE);
            mTvInstallAppTimer2.setVisibility(View.VISIBLE);
        } else {
            mIvInstallApp2.setImageResource(R.drawable.earn_ads);

            mTxtTitleVungLe.setVisibility(View.VISIBLE);
            mTxtDescriptionVungLe.setVisibility(View.VISIBLE);
            mTvInstallAppTimer2.setVisibility(View.INVISIBLE);
            SharedPrefUtil.saveLong(activity, "PREF_INSTALL_APP_START_TIMER_TIME2", 0);
        }
    }

    // Listens to SDK events
    private final VungleAdEventListener vungleDefaultListener = new VungleAdEventListener() {

        @Override
        public void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessFulView, boolean wasCallToActionClicked) {
            Log.d(TAG, "onAdEnd: " + placementReferenceId + " ,wasSuccessfulView: " + wasSuccessFulView + " ,wasCallToActionClicked: " + wasCallToActionClicked);
            // Set on every ad end, whatever wasSuccessFulView reports; onResume reads it to credit
            // the reward.
            isOpenVungLe = true;
        }

        @Override
        public void onAdStart(@NonNull String placementReferenceId) {
            Log.d(TAG, "onAdStart: " + placementReferenceId);
        }

        @Override
        public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {
            Log.d(TAG, "onUnableToPlayAd: " + placementReferenceId + " ,reason: " + reason);
        }

        @Override
        public void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean isAdAvailable) {
            Log.d(TAG, "onAdAvailabilityUpdate: " + placementReferenceId + " isAdAvailable: " + isAdAvailable);
        }

    };

    /**
     * Credits type 7 and stamps the countdown of whichever tile launched the ad, then resets the
     * tile marker to the first tile.
     */
    public void installApp() {
        if (isInstallApp2) {
            addMoneyReward(7, false, true);
        } else {
            addMoneyReward(7, true, false);
        }

        isInstallApp2 = false;
    }

    private String[] placement_list;
    private int adsIndexClicked = 0;

    public void showVungLe() {
        // Ensure that the Vungle SDK has been initialized successfully
        if (vunglePub != null && vunglePub.isInitialized()) {
            // Ensure that there is at least one ad available for the default placement
            if (vunglePub.isAdPlayable(placement_list[adsIndexClicked])) {
                // isOpenVungLe is cleared as play starts, so only the coming onAdEnd sets it.
                vunglePub.playAd(placement_list[adsIndexClicked], null);
                isOpenVungLe = false;
            } else {
                // The same not-ready toast covers both an unplayable placement and an SDK that has
                // not finished initialising.
                Toast.makeText(activity, getString(R.string.placement_is_not_ready), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, getString(R.string.placement_is_not_ready), Toast.LENGTH_LONG).show();
        }
    }
    /*======================================
     * APPNEXT SDK
     */

    private void initTryANewApp() {
        // The tile is shown only when adv_hide_show is true; then Appnext is set up and any
        // running countdown resumed. When the tile is hidden, the first start time is cleared.
        if (SharedPrefUtil.loadBoolean(activity, "adv_hide_show", false)) {
            mLayoutInstallApp.setVisibility(View.VISIBLE);
            setupAppNext();
            startTimerToGetNextRewardFromInstallApp();
        } else {
            SharedPrefUtil.saveLong(activity, "PREF_INSTALL_APP_START_TIMER_TIME", 0);
            mLayoutInstallApp.setVisibility(View.GONE);
        }

    }

    String placementID;
    /**
     * Flags tracked across one Appnext showing; onAdClosed reads them to decide on the reward.
     */
    private boolean didClickInterstitial;
    private FullScreenVideo fullscreen;
    private boolean didDismissInterstitial;
    private boolean isShowGooglePlay;
    private OnVideoEnded onVideoEnded;
    private OnAdLoaded onAdLoaded;
    private OnAdError onAdError;
    private OnAdClosed onAdClosed;
    private OnAdClicked onAdClicked;

    private void openAppNext() {
        // A loaded Appnext video is shown and the click, dismiss and video-ended flags are reset
        // for this showing. Otherwise LeadboltActivity opens instead, and a new Appnext load
        // starts for the next click.
        if (fullscreen.isAdLoaded()) {
            fullscreen.showAd();
            didClickInterstitial = false;
            didDismissInterstitial = false;
            isShowGooglePlay = false;
        } else {
            openLeadBolt();
            fullscreen.loadAd();
        }
    }

    public void setupAppNext() {
        onVideoEnded = new OnVideoEnded() {
            @Override
            public void videoEnded() {
                // Set when the video finishes; this is one of the conditions checked for the
                // reward on close.
                isShowGooglePlay = true;
            }
        };

        onAdLoaded = new OnAdLoaded() {
            @Override
            public void adLoaded(String s) {

            }
        };
        onAdError = new OnAdError() {
            @Override
            public void adError(String s) {

            }
        };
        onAdClosed = new OnAdClosed() {
            @Override
            public void onAdClosed() {
                Log.e(TAG, "didDismissInterstitial");
                didDismissInterstitial = true;
                // Starts loading the next video right away, so openAppNext can show it on the next
                // click.
                fullscreen.loadAd();
                // didDismissInterstitial was set just above, so the reward depends on a click and
                // a finished video during this showing; otherwise a toast with a preference text,
                // or its fallback, is shown.
                if ((didClickInterstitial) && (didDismissInterstitial) && (isShowGooglePlay)) {
                    addMoneyReward(7, true, false);
                } else {
                    Toast.makeText(activity, SharedPrefUtil.loadString(activity, "PREF_INSTALL_APPS_OS_NOTIF1", "App not installed"), Toast.LENGTH_LONG).show();
                }
            }
        };
        onAdClicked = new OnAdClicked() {
            @Override
            public void adClicked() {
                Log.e(TAG, "didClickInterstitial");
                // Records the click for the close check and logs an event named by mode.
                didClickInterstitial = true;

                if (isLiveFeed) {
                    AnalyticsLog.logEvent(activity, "LF_EARN_Install_button_tapping_area", "LF_EARN_Install_button_tapping_area");
                } else {
                    AnalyticsLog.logEvent(activity, "HS_BONUS_EARN_Install_button_tapping_area", "HS_BONUS_EARN_Install_button_tapping_area");
                }
            }
        };

        placementID = activity.getString(R.string.placementID);
        // Creates the video with the placementID resource, wires every callback, lets the back
        // button and a close button end it, and starts the first load.
        fullscreen = new FullScreenVideo(activity, placementID);
        fullscreen.setOnAdClickedCallback(onAdClicked);
        fullscreen.setOnAdClosedCallback(onAdClosed);
        fullscreen.setOnAdErrorCallback(onAdError);
        fullscreen.setOnAdLoadedCallback(onAdLoaded);
        fullscreen.setOnVideoEndedCallback(onVideoEnded);
        fullscreen.setBackButtonCanClose(true);
        fullscreen.setShowClose(true);
        fullscreen.loadAd();
    }

    /*======================================
     * LEAD BOLT SDK
     */

    public void openLeadBolt() {
        // Passes the mode and uses request code 10016; the result is delivered to the host
        // activity.
        Intent intent = new Intent(activity, LeadboltActivity.class);
        intent.putExtra("LiveFeed", isLiveFeed);
        activity.startActivityForResult(intent, 10016);
    }

    /**
     * Credits type 7 and stamps the first countdown only when isInstall is true.
     */
    public void onLeadBoltCompleted(boolean isInstall) {
        if (isInstall) {
            addMoneyReward(7, true, false);
        }
    }

    /***********************
     ========Start Survey Our own
     *************************/

    private void displayOwnSurveyDialog() {
        // First dialog: one button posts choice 0 at once; the other opens the second dialog,
        // whose buttons post choices 1 to 3.
        DialogUtil.showDialogOwnSurvey_1(activity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dismissDialog();
                requestMoneyForOwnSurvey(0);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displaySurveySecondDialog();
            }
        });
    }

    private void displaySurveySecondDialog() {
        DialogUtil.showDialogOwnSurvey_2(activity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dismissDialog();
                requestMoneyForOwnSurvey(1);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dismissDialog();
                requestMoneyForOwnSurvey(2);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dismissDialog();
                requestMoneyForOwnSurvey(3);
            }
        });
    }

    private void showThankYouAfterFromOwnSurvey() {
        // The reward amount is read from PREF_OWN_SURVEY_REWARD, default 0, and formatted by
        // CommonUtil.formatFloat.
        float rewardsOwn = SharedPrefUtil.loadFloat(activity, "PREF_OWN_SURVEY_REWARD", 0);
        DialogUtil.showDialogInfo(activity, null, "You earn ¢" + CommonUtil.formatFloat(rewardsOwn));

        if (isLiveFeed) {
            if (activity instanceof BaseAppCompatActivity) {
                ((BaseAppCompatActivity) activity).updateProfile();
            }
        } else {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).updateProfile();
            }
        }
    }

    private void requestMoneyForOwnSurvey(int index) {
        if (!ConnectionUtil.hasInternetConnection(activity)) {
            UiUtil.showToast(activity, getString(R.string.msg_err_no_internet));

        } else {
            mLnProgress.setVisibility(View.VISIBLE);
            RequestParams requestParams = new RequestParams();
            // choices holds the answer index, 0 to 3, chosen in the dialogs.
            requestParams.put("choices", index);

            Log.e(TAG, "===== Params: " + requestParams.toString());
            WebServicesManager.post(true, activity, "users/me/survey/", requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    // onFinish runs for success and failure alike, so the survey block is hidden
                    // after any answer is sent.
                    super.onFinish();
                    mLnProgress.setVisibility(View.GONE);

                    // hide UI Our own survey
                    initOwnSurvey(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "requestMoneyForOwnSurvey-onSuccess: " + response);

                    showThankYouAfterFromOwnSurvey();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    throwable.printStackTrace();
                    Log.e(TAG, "requestMoneyForOwnSurvey-onFailure: " + errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    throwable.printStackTrace();
                    Log.e(TAG, "requestMoneyForOwnSurvey-onFailure..: " + responseString);
                }
            }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        }
    }

    /**
     * No connection check is made before this request. The status decides visibility: 1 hides the
     * block; any other value lets initOwnSurvey show it when the preference allows. A missing
     * status is caught and printed.
     */
    private void requestGetOwnSurveyStatus() {
        WebServicesManager.get(true, "users/me/survey/", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Log.e(TAG, "requestGetOwnSurveyStatus " + response);
                if (response != null) {
                    try {
                        int status = response.getInt("status");
                        if (status == 1) {
                            initOwnSurvey(true);
                        } else {
                            initOwnSurvey(false);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                throwable.printStackTrace();
                Log.e(TAG, "requestGetOwnSurveyStatus onFailure: " + errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                throwable.printStackTrace();
                Log.e(TAG, "requestGetOwnSurveyStatus onFailure: " + responseString);
            }
        }, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
    }

    /**
     * Confirm list badge notification before loading notification to show
     */
    private class ConfirmBadgeNotificationAsynTask extends AsyncTask<String, String, String> {

        /**
         * Comma-joined ids, built in the background and read back in onPostExecute.
         */
        private String ids = "";

        @Override
        protected String doInBackground(String... params) {
            // Joins the ids of results from indexBadgeRead onward. For example, ids 5, 7 and 9
            // build "5,7,9,", and the trailing comma is cut to give "5,7,9". This reads
            // mListNotification off the main thread.
            if ((mListNotification != null)
                    && (mListNotification.getResults() != null && mListNotification.getResults().size() > 0)) {
                List<Notification> listNotification = mListNotification.getResults();
                for (int i = indexBadgeRead; i < listNotification.size(); i++) {
                    Notification notification = listNotification.get(i);
                    ids += String.valueOf(notification.id) + ",";
                }

                if (!TextUtils.isEmpty(ids)) {
                    ids = ids.substring(0, ids.length() - 1);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // With ids present, removeBadge is called with TYPE_BADGE_COMMON. With none,
            // isCheckBage asks the next successful first-page load to run the task again.
            if (!TextUtils.isEmpty(ids)) {
                removeBadge(ids, AppConstant.TYPE_BADGE_COMMON, new IBadgeListener() {
                    @Override
                    public void removeBadgeSuccess() {
                        if ((mListNotification != null)
                                && (mListNotification.getResults() != null && mListNotification.getResults().size() > 0)) {
                        }
                    }

                    @Override
                    public void removeBadgeUnsuccess() {

                    }
                });
            } else {
                isCheckBage = true;
            }
        }
    }

    /**
     * Set when a badge run had nothing to send; handleInitLoadNotificationSuccess reads it and
     * clears it.
     */
    public boolean isCheckBage;
}
