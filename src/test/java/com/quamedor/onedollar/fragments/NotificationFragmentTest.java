/*
 * Tests the live feed and earn tiles of NotificationFragment, both in LiveFeedActivity and in the
 * home screen's event tab, checking balances against the server's. The static helpers are shared
 * with other tests. http turns a server reply into JSON, and credits reads the signed-up user's
 * balance. signUp and openLiveFeed build the screens from intents Robolectric recorded. later,
 * waitForText and waitForCount let delayed and network work finish. Ad and survey outcomes are
 * produced with the static calls finishVideo, clickAd and completeSurvey. The rewards they trigger
 * are then read from the money label, whose cent steps ($5 to $5.1, $5.2 and on) show each payout
 * was counted once.
 */
package com.quamedor.onedollar.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.appnext.ads.fullscreen.FullScreenVideo;
import com.apptracker.android.track.AppTracker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pollfish.main.PollFish;
import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.activities.LeadboltActivity;
import com.quamedor.onedollar.activities.LiveFeedActivity;
import com.quamedor.onedollar.activities.ViewProductDetailActivity;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static com.quamedor.onedollar.activities.ChatUserActivityTest.waitForDialog;
import static com.quamedor.onedollar.activities.HomeActivityTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live feed and the earn tiles of NotificationFragment, in LiveFeedActivity and in the home screen's event tab. */
public class NotificationFragmentTest extends AppTestBase {

    /** Calls stubs/server as another client would and answers its JSON. */
    public static JSONObject http(String method, String path, String token, String json) throws Exception {
        // server returns the reply body as a string; JSONObject throws JSONException when that
        // body is not a JSON object, which fails the calling test.
        return new JSONObject(server(method, path, token, json));
    }

    /** The signed-up user's credits as the server holds them. */
    public static double credits(Activity activity) throws Exception {
        // The token the app stored is used, so the balance is the signed-in user's; a missing
        // token is sent as an empty string.
        return http("POST", "users/me/", SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""), null).getDouble("credits");
    }

    /** Signs a new user up from the launcher ($5 free credit) and waits for the app settings on home. */
    public static HomeActivity signUp(String email) throws Exception {
        // The password is derived from the email, so every sign-up gets its own account.
        Intent next = submit(Robolectric.setupActivity(com.quamedor.onedollar.activities.StartActivity.class), email, "pass-" + email, R.id.btn_sign_up);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // The earn tiles depend on those settings, so tests built on this helper can check tile
        // visibility right away.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SharedPrefUtil.loadBoolean(home, "PREF_LIVE_RATE_STAR_STATUS", false);
            }
        });
        return home;
    }

    static ActivityController<LiveFeedActivity> openLiveFeed(HomeActivity home) throws Exception {
        // the home screen's event tab comes first, as when a user taps: it too sets up the Vungle
        // videos, and only the screen that set them up last hears how a video ended
        fragment(home, NotificationFragment.class);
        // Tapping the bonus entry only records the intent; the live feed is built from it, and the
        // controller is returned so callers can pause and resume it.
        home.findViewById(R.id.ll_get_bonus).performClick();
        return Robolectric.buildActivity(LiveFeedActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Lets time pass on the main looper, for the app's delayed steps. */
    public static void later(long millis) {
        // idleFor runs every task posted with a delay up to that time, in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void waitForText(final Activity activity, final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The whole label must equal the text, so "$5.1" does not match "$5.15".
                return text.equals(((TextView) activity.findViewById(id)).getText().toString());
            }
        });
    }

    static void waitForCount(final ListView list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is null until the first page is set, which is checked before asking
                // for its count.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    @Test
    public void liveFeedPagesRefreshesOpensProductsAndClearsTheBadge() throws Exception {
        // A second account logs in through the API and writes 11 comments on product 5, one more
        // than the first page of 10 shown below.
        String ann = http("POST", "users/login/", null, "{\"email\":\"ann@onedollar.local\",\"password\":\"ann-pass\"}").getString("token");
        for (int i = 0; i < 11; i++) {
            http("POST", "products/5/comments/", ann, "{\"comment\":\"nice " + i + "\"}");
        }
        HomeActivity home = login("bob@onedollar.local", "bob-pass");
        LiveFeedActivity feed = openLiveFeed(home).get();
        PullToRefreshListView pull = (PullToRefreshListView) feed.findViewById(R.id.lv_notification);
        ListView list = pull.getRefreshableView();
        waitForCount(list, 10);
        // a comment reads as a comment, not as a win
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_message)).getText().toString().startsWith("commented on"));

        // scrolled to the end: the next page comes, and the badge of the notifications read is cleared
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Reporting 10 of 10 items visible from the top puts the list at its end; the idle state
        // change that follows is what triggers the next page.
        scroll.onScroll(list, 0, 10, 10);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitForCount(list, 11);
        final String bob = SharedPrefUtil.loadString(feed, "PREF_TOKEN", "");
        // The badge is cleared on the server, which is polled because the app sends that call on
        // its own.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return http("GET", "users/me/badges/", bob, null).getInt("common") == 0;
            }
        });

        // pulled down: the first page again
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp; the 400-pixel move is past the pull threshold, so
        // the release refreshes instead of snapping back.
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 400, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 400, 0));
        // After the refresh only the first 10 remain, so the second page was replaced and not
        // kept.
        waitForCount(list, 10);

        list.getAdapter().getView(0, null, list).performClick();
        Intent product = shadowOf(feed).getNextStartedActivity();
        assertEquals(ViewProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // The top row, a comment on product 5, opens that product's detail screen.
        assertEquals(5, product.getIntExtra("INTENT_PRODUCT_ID", 0));
    }

    @Test
    public void liveFeedShowsTheBalanceAndHowToGetRewardsLeadsToTheShop() throws Exception {
        HomeActivity home = login("ann@onedollar.local", "ann-pass");
        home.findViewById(R.id.ll_get_bonus).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        LiveFeedActivity feed = Robolectric.buildActivity(LiveFeedActivity.class, open).setup().get();
        // The live feed shows the $5 credit a new user starts with, formatted with formatFloat.
        assertEquals("$" + CommonUtil.formatFloat(5f), ((TextView) feed.findViewById(R.id.tv_money)).getText().toString());
        feed.findViewById(R.id.tv_money).performClick();
        DialogUtil.mDialog.findViewById(R.id.btn_shop).performClick();
        assertTrue(feed.isFinishing());
        // Tapping the money opens DialogUtil's dialog; its shop button finishes the feed with
        // result code 10011, which the home screen handles below.
        assertEquals(10011, shadowOf(feed).getResultCode());

        // home first takes a new user to the sponsored products of the bet tab, then to the shop
        final ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager_home);
        // The pager is first waited off item 0, so the move back to 0 afterwards can only come
        // from the delivered result.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() != 0;
            }
        });
        shadowOf(home).receiveResult(open, 10011, null);
        // The home screen switches pages after a delay, which 600 ms of looper time covers.
        later(600);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void earnTilesShowAsSettingsSayAndRateInviteAndShareOpenTheirScreens() throws Exception {
        HomeActivity home = signUp("rater@onedollar.local");
        LiveFeedActivity feed = openLiveFeed(home).get();
        // A freshly signed-up user with settings loaded sees all six earn tiles.
        for (int id : new int[]{R.id.layout_get_free, R.id.layout_fb_like, R.id.layout_rate, R.id.ll_install_app, R.id.ll_Pollfish, R.id.ll_vungle}) {
            assertEquals(View.VISIBLE, feed.findViewById(id).getVisibility());
        }

        // a phone with no store app: nothing opens, nothing is credited, the tile stays
        shadowOf(feed.getApplication()).checkActivities(true);
        feed.findViewById(R.id.layout_rate).performClick();
        shadowOf(feed.getApplication()).checkActivities(false);
        // Five seconds pass with the tile still shown, so a failed open neither pays nor hides it.
        later(5000);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.layout_rate).getVisibility());
        feed.findViewById(R.id.layout_rate).performClick();
        // With checks off the intent is only recorded, so the store URI built from the package id
        // can be compared.
        assertEquals("market://details?id=com.quamedor.onedollar", shadowOf(feed).getNextStartedActivity().getDataString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A rating pays $1, taking the server's balance from 5 to 6.
                return credits(feed) == 6;
            }
        });
        later(5000);
        // The tile hides after a delay, which the second 5 seconds cover.
        assertEquals(View.GONE, feed.findViewById(R.id.layout_rate).getVisibility());

        feed.findViewById(R.id.layout_get_free).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_you_gift).performClick();
        Intent sms = shadowOf(feed).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        String code = SharedPrefUtil.loadString(feed, "PREF_REFERRAL_CODE", "");
        // The invite opens an SMS whose body carries the stored referral code between "/referal/"
        // and "&"; the length check keeps an empty code from passing.
        assertTrue(code.length() > 0 && sms.getStringExtra("sms_body").contains("/referal/" + code + "&"));

        feed.findViewById(R.id.layout_fb_like).performClick();
        // The like tile opens whatever share URL the settings stored, not a fixed one.
        assertEquals(SharedPrefUtil.loadString(feed, "PREF_TEXT_SHARE_URL", ""), shadowOf(feed).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoAndInstallAdsPayOnlyWhenWatched() throws Exception {
        ActivityController<LiveFeedActivity> controller = openLiveFeed(signUp("viewer@onedollar.local"));
        LiveFeedActivity feed = controller.get();
        feed.findViewById(R.id.ll_vungle).performClick();
        VunglePub.finishVideo(true);
        // Pausing and resuming the feed is what makes it read the finished video's outcome.
        controller.pause().resume();
        later(2500);
        // A completed video pays 10 cents: $5 becomes $5.1 after the 2.5-second delay.
        waitForText(feed, R.id.tv_money, "$5.1");

        // no Vungle video in stock: the install tile plays the Appnext video instead
        VunglePub.getInstance().init(feed, "", new String[0], new VungleInitListener() {
            public void onSuccess() {
            }

            public void onFailure(Throwable throwable) {
            }
        });
        feed.findViewById(R.id.ll_install_app).performClick();
        // Ending that video without an install shows a toast and pays nothing.
        FullScreenVideo.finishVideo(false, false);
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());

        // while Appnext has no ad ready (its one ad is out), the tile opens the Leadbolt offer
        feed.findViewById(R.id.ll_install_app).performClick();
        feed.findViewById(R.id.ll_install_app).performClick();
        // The second tap started the offer screen; it is built from its intent and its result is
        // handed back with receiveResult.
        Intent offer = shadowOf(feed).getNextStartedActivity();
        LeadboltActivity leadbolt = Robolectric.buildActivity(LeadboltActivity.class, offer).setup().get();
        AppTracker.clickAd();
        leadbolt.findViewById(R.id.im_close).performClick();
        shadowOf(feed).receiveResult(offer, shadowOf(leadbolt).getResultCode(), shadowOf(leadbolt).getResultIntent());
        // A clicked offer pays 10 cents: $5.1 becomes $5.2.
        waitForText(feed, R.id.tv_money, "$5.2");

        FullScreenVideo.finishVideo(true, true);
        // The earlier video now finishing with an install pays another 10 cents, and its countdown
        // appears.
        waitForText(feed, R.id.tv_money, "$5.3");
        assertEquals(View.VISIBLE, feed.findViewById(R.id.tv_install_app_countdown).getVisibility());
    }

    @Test
    public void surveysPayInTheEventTab() throws Exception {
        final HomeActivity home = signUp("surveyed@onedollar.local");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The survey tile is looked up again on each poll because it may not exist until
                // the event tab is built.
                return home.findViewById(R.id.ll_own_survey) != null && home.findViewById(R.id.ll_own_survey).getVisibility() == View.VISIBLE;
            }
        });
        home.findViewById(R.id.ll_own_survey).performClick();
        DialogUtil.mDialog.findViewById(R.id.btn_yes).performClick();
        // Answering both questions pays 50 cents, taking $5 to $5.5, and hides the tile.
        DialogUtil.mDialog.findViewById(R.id.btn_100_200).performClick();
        waitForText(home, R.id.tv_money, "$5.5");
        assertEquals(View.GONE, home.findViewById(R.id.ll_own_survey).getVisibility());
        // another dialog of the home screen may come after it
        waitForDialog("You earn ¢50");

        home.findViewById(R.id.ll_Pollfish).performClick();
        // The completed survey pays 50 cents once the 1-second delay has run, taking $5.5 to $6.
        PollFish.completeSurvey();
        later(1000);
        waitForText(home, R.id.tv_money, "$6");
    }
}
