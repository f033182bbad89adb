/*
 * Exercises what the base activities do on every screen, driving the app as Firebase, Facebook,
 * the ad SDKs and the user would. Pushes are delivered by building the messaging service and
 * calling onMessageReceived, and the checks then read the pager, badges, toasts, tray
 * notifications and started intents. The rating prompt is reached by setting the purchase counter
 * to just before the fifth buy. Crash handling is tested by calling the default uncaught-exception
 * handler with process kill shadowed, and video rewards by finishing ad videos and polling the
 * user's credits.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.appnext.ads.fullscreen.FullScreenVideo;
import com.google.firebase.messaging.RemoteMessage;
import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.application.ExceptionHandler;
import com.quamedor.onedollar.fragments.HomeFragment;
import com.quamedor.onedollar.fragments.NotificationFragment;
import com.quamedor.onedollar.fragments.ShopFragment;
import com.quamedor.onedollar.interfaces.IBaseActionActivityListener;
import com.quamedor.onedollar.receiver.MyFirebaseMessagingService;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.quamedor.onedollar.activities.AccountTest.clickDialog;
import static com.quamedor.onedollar.activities.AccountTest.facebookToken;
import static com.quamedor.onedollar.activities.AccountTest.next;
import static com.quamedor.onedollar.activities.HomeActivityTest.fragment;
import static com.quamedor.onedollar.fragments.NotificationFragmentTest.credits;
import static com.quamedor.onedollar.fragments.NotificationFragmentTest.http;
import static com.quamedor.onedollar.fragments.NotificationFragmentTest.later;
import static com.quamedor.onedollar.fragments.NotificationFragmentTest.signUp;
import static com.quamedor.onedollar.fragments.NotificationFragmentTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the base activities do for every screen: pushes, rating prompts, crash reports; and the drawer's pages. */
public class BaseActivityTest extends AppTestBase {

    /**
     * Works like login but returns the controller, so a test can pause and resume home.
     */
    static ActivityController<HomeActivity> openHome(String email, String password) throws Exception {
        Intent next = submit(Robolectric.setupActivity(StartActivity.class), email, password, R.id.btn_login);
        return Robolectric.buildActivity(HomeActivity.class, next).setup();
    }

    /** Firebase hands the app a push from the server. */
    static void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("onedollar@fcm.googleapis.com");
        // Data come as key and value pairs: push("type", "X", "body", "Y") adds type=X and body=Y.
        // An odd count throws at data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        later(0);
    }

    static String latestDialogText(int id) {
        // Reads a TextView by id from the newest dialog; an id that the dialog lacks makes getText
        // throw.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void pushesUpdateTheOpenScreenAndTheTrayNotificationReplaysAWinOnce() throws Exception {
        ActivityController<HomeActivity> controller = openHome("ann@onedollar.local", "ann-pass");
        final HomeActivity home = controller.get();
        final ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager_home);
        // Waits until home has moved its pager off the first tab by itself, so the later move to
        // the claim tab is a real change.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() != 0;
            }
        });
        push("type", "INTENT_TYPE_PUSH_CART_FAIL", "body", "Not this time");
        // A missed-cart push raises both fresh flags; the event tab clears the notification flag
        // later.
        assertTrue(AppConstant.IS_FRESH_CART_MISSED && AppConstant.IS_FRESH_NOTIFICATION);
        push("type", "INTENT_TYPE_PUSH_GAME_CAT", "body", "Your cats are ready");
        later(600);
        // A game push switches home to the claim tab.
        assertEquals(HomeFragment.CLAIM_TAB_INDEX, pager.getCurrentItem());
        // the event tab took the refresh
        assertFalse(AppConstant.IS_FRESH_NOTIFICATION);

        push("type", "INTENT_TYPE_PUSH_SECOND_CHANCE", "body", "A second chance");
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(home).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // A second-chance push opens the rewards history and passes the push type along.
        Intent history = started[0];
        assertEquals(RewardsHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("INTENT_TYPE_PUSH_SECOND_CHANCE", history.getStringExtra("pushType"));

        // Changes the balance on the server directly; only the profile push that follows makes
        // home reload and show $6.
        http("POST", "transactions/", SharedPrefUtil.loadString(home, "PREF_TOKEN", ""), "{\"transaction_type\":3}");
        push("type", "INTENT_TYPE_PUSH_UPDATE_PROFILE", "body", "Profile updated");
        waitForText(home, R.id.tv_money, "$6");
        // a chat message counts into the inbox badge
        final TextView inbox = (TextView) home.findViewById(R.id.tv_menu_number_message);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(inbox.getText().toString());
            }
        });
        // the home screen's reloads (and their inbox count) have landed
        settle();
        push("type", "INTENT_PUSH_MESSAGE", "body", "Hi");
        // Checked right after the push with no reload: the badge counts up from 1 to 2 at once.
        assertEquals("2", inbox.getText().toString());

        // the user has left the app when the win arrives; the tray notification opens home, which shows the win
        controller.pause();
        push("type", "INTENT_TYPE_PUSH_CART_WON", "body", "You won the watch", "product_id", "7", "winner_id", "2");
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification tray = null;
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            // Keeps the last notification whose text matches; if none matches, tray stays null and
            // the next line throws.
            tray = "You won the watch".equals(shadowOf(shown).getContentText().toString()) ? shown : tray;
        }
        Intent open = shadowOf(tray.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // A second home is built from the tray intent, as tapping the notification would do.
        ActivityController<HomeActivity> opened = Robolectric.buildActivity(HomeActivity.class, open).setup();
        final String won = home.getString(R.string.you_won_contact_the_seller);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    TextView message = (TextView) dialog.findViewById(R.id.dialog_sold_or_win_product_textview_message);
                    if (dialog.isShowing() && message != null && won.equals(message.getText().toString())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Pausing and resuming the opened home after the win dialog has shown must leave the
        // stored pending-item list empty, so the win is not shown again.
        opened.pause().resume();
        later(0);
        assertTrue(SharedPrefUtil.loadListKey(home, "PRE_LIST_ITEM").isEmpty());

        // the other screens show a push's message
        opened.get().findViewById(R.id.ll_get_bonus).performClick();
        // The live feed built from the button's intent is now the front screen, and a push there
        // shows as a toast.
        Robolectric.buildActivity(LiveFeedActivity.class, shadowOf(opened.get()).getNextStartedActivity()).setup();
        push("type", "INTENT_TYPE_PUSH_CART_FAIL", "body", "Not this time");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Not this time".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aShareOnFacebookFromTheRatingPromptEarnsADollar() throws Exception {
        final HomeActivity home = signUp("sharer@onedollar.local");
        // the profiles that the home screen and its event tab reload at the start have landed
        settle();
        // The expected balance is the stored credit plus one dollar, formatted the way the screen
        // shows it.
        String earned = "$" + CommonUtil.formatFloat(SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0) + 1);
        fifthPurchase(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_share_facebook).performClick();
        // Confirming the share dialog starts Facebook's login for the right to post.
        clickDialog(DialogAction.POSITIVE);
        // Facebook asks for the right to post, then shows its share page
        Intent login = next(home);
        // The first Facebook screen is a login that asks for publish_actions, and it is answered
        // with a token holding that right.
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, facebookToken(home, login, "publish_actions"));
        Intent share = next(home);
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        // A successful protocol result with an empty bundle completes the share, and the reward
        // follows.
        shadowOf(home).receiveResult(share, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share, new Bundle(), null));
        waitForText(home, R.id.tv_money, earned);
        assertTrue(SharedPrefUtil.loadBoolean(home, "PREF_IS_SHARE_FACEBOOK", false));
    }

    @Test
    public void drawerOpensFaqAndTermsServedByTheServer() throws Exception {
        HomeActivity home = login("ann@onedollar.local", "ann-pass");
        home.findViewById(R.id.ll_faq).performClick();
        BrowserActivity faq = Robolectric.buildActivity(BrowserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("FAQ", ((TextView) faq.findViewById(R.id.tv_title_toolbar)).getText().toString());
        // The FAQ page is loaded from the test server's pages path.
        String url = shadowOf((android.webkit.WebView) faq.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("http://localhost:8765/api/pages/faq/", url);
        home.findViewById(R.id.ll_term_and_service).performClick();
        Intent terms = shadowOf(home).getNextStartedActivity();
        // Only the intent is checked here: the path is relative, like the FAQ's, whose loaded URL
        // shows the base URL put in front of it.
        assertEquals("pages/terms/", terms.getStringExtra("EXTRA_BROWSER_URL"));
        assertEquals("Terms of service", terms.getStringExtra("EXTRA_BROWSER_TITLE"));
    }

    /** Stands in for the process's end, which would end the test's JVM too. */
    @Implements(Process.class)
    public static class ShadowEndedProcess {
        @Implementation
        protected static void killProcess(int pid) {
            // Throwing stops the handler at the point where the process would end, and the test
            // catches this exception.
            throw new IllegalStateException("process ended");
        }
    }

    @Test
    @Config(shadows = ShadowEndedProcess.class)
    public void anUncaughtExceptionShowsTheCrashReportAndOffersItByEmail() throws Exception {
        HomeActivity home = login("ann@onedollar.local", "ann-pass");
        home.findViewById(R.id.ll_get_bonus).performClick();
        LiveFeedActivity feed = Robolectric.buildActivity(LiveFeedActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // By the time a screen is up, the app has installed its own default handler.
        assertTrue(handler instanceof ExceptionHandler);
        try {
            // Called on the test thread directly; the handler starts the error screen from the
            // live feed before it ends the process.
            handler.uncaughtException(Thread.currentThread(), new IllegalArgumentException("broken screen"));
        } catch (IllegalStateException ended) {
            assertEquals("process ended", ended.getMessage());
        }
        ErrorActivity report = Robolectric.buildActivity(ErrorActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        String text = ((TextView) report.findViewById(R.id.tv_error)).getText().toString();
        assertTrue(text.contains("IllegalArgumentException: broken screen") && text.contains("Model: ") && text.contains("SDK: "));
        report.findViewById(R.id.tv_error).performClick();
        // The tap starts a chooser whose wrapped intent is the email.
        Intent email = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("reports@shop-service.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(text, email.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The user's fifth purchase, as the shop and bet screens count them. */
    static void fifthPurchase(Context screen) {
        // Sets the stored purchase count to 4, so the addOneBuyItem call that follows is the fifth
        // purchase, which brings up the rating prompt.
        SharedPrefUtil.saveInt(screen, "PRE_FIRST_TIME_USE_TWO_DOLLARS", 4);
        ((IBaseActionActivityListener) screen).addOneBuyItem();
    }

    @Test
    public void ratingPromptAfterTheFifthPurchase() throws Exception {
        HomeActivity home = login("ann@onedollar.local", "ann-pass");
        home.findViewById(R.id.ll_get_bonus).performClick();
        LiveFeedActivity feed = Robolectric.buildActivity(LiveFeedActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        fifthPurchase(feed);
        // The first prompt asks what the user thinks, and its share-on-Facebook choice leads to
        // the free-dollar offer.
        assertEquals(feed.getString(R.string.what_do_you_think), latestDialogText(R.id.textview_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_share_facebook).performClick();
        assertEquals("Want a Free $ now?", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        fifthPurchase(home);
        // The left button on the prompt leads to the review request, and the left button there
        // opens the store page.
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_left).performClick();
        assertEquals(home.getString(R.string.great_could_you_leave_a_review), latestDialogText(R.id.textview_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_left).performClick();
        assertEquals("market://details?id=com.quamedor.onedollar", shadowOf(home).getNextStartedActivity().getDataString());

        // rated already: the next prompt asks what could be better
        fifthPurchase(home);
        // Once the user has rated, the prompt text changes and its left button opens an email
        // chooser for feedback.
        assertEquals(home.getString(R.string.could_you_tell_us), latestDialogText(R.id.textview_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_left).performClick();
        Intent feedback = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@app.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // shared by email from the live feed's prompt: an email app can take it
        fifthPurchase(feed);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_share_email).performClick();
        Intent email = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing by email from the feed's prompt builds a plain-text intent.
        assertEquals("text/plain", email.getType());
    }

    @Test
    public void productScreensPayForWatchedVideosFromVungleOrElseAppnext() throws Exception {
        HomeActivity home = signUp("watcher@onedollar.local");
        // the home screen's event tab, which sets up the Vungle videos too, is there before the product screen
        fragment(home, NotificationFragment.class);
        ViewProductDetailActivity.startProductDetailScreen(home, 1, true);
        ActivityController<ViewProductDetailActivity> product = Robolectric.buildActivity(ViewProductDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        product.get().findViewById(R.id.tv_install_app_get_rewards).performClick();
        // The Vungle video is reported as fully watched, and the screen is then paused and resumed
        // as it would be when a full-screen video closes over it.
        VunglePub.finishVideo(true);
        product.pause().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each video adds 0.1: 5.1 after the first and 5.2 after the second. The exact
                // double comparison relies on credits returning exactly those values.
                return credits(home) == 5.1;
            }
        });

        ShopProductDetailActivity.startActivity(home, 101, ShopFragment.RC_OPEN_PRODUCT_DETAIL);
        ShopProductDetailActivity shop = Robolectric.buildActivity(ShopProductDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // no Vungle video in stock: the Appnext video plays instead
        VunglePub.getInstance().init(shop, "", new String[0], new VungleInitListener() {
            public void onSuccess() {
            }

            public void onFailure(Throwable throwable) {
            }
        });
        shop.findViewById(R.id.tv_install_app_get_rewards).performClick();
        // The Appnext video is reported as finished; its reward arrives with no pause and resume
        // of the screen.
        FullScreenVideo.finishVideo(true, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return credits(home) == 5.2;
            }
        });
    }
}
