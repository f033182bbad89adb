/*
 * Exercises the user profile screen under Robolectric, reaching it the way a user would: from the
 * home drawer for one's own profile, or from a product screen's creator row for someone else's.
 * Small static helpers chain together. open takes the next started intent and builds that
 * activity, waitForName and waitForCount poll until async-loaded views fill in, tab finds the
 * Selling or Sold fragment's grid, and returnResult passes a finished screen's result to its
 * parent. Tests first change server state through api, then drive taps, pulls and dialog choices,
 * and check texts, counts, toasts and the next started screen.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.facebook.FacebookActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.fragments.CartSellingFragment;
import com.quamedor.onedollar.fragments.CartSoldFragment;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.quamedor.onedollar.activities.AccountTest.api;
import static com.quamedor.onedollar.activities.AccountTest.clickDialog;
import static com.quamedor.onedollar.activities.AccountTest.next;
import static com.quamedor.onedollar.activities.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles: one's own from the drawer (with its Selling and Sold tabs), another user's from a product's creator
 * (feedback, report), and the results a profile hands back (logout, the cup) on each route.
 */
public class UserProfileActivityTest extends AppTestBase {

    /** Opens the next screen that the activity started, as Android would. */
    static <T extends Activity> T open(Class<T> type, Activity from) throws Exception {
        // The class check fails fast with a clear message when the tap started some other screen
        // than the one the test expects.
        Intent intent = next(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with the intent attached, so the new screen sees the
        // same extras it would get on a device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it, as Android would. */
    static void returnResult(Activity from, Activity to) {
        // A result can only be handed on once the screen has called finish; checking isFinishing
        // first catches a tap that did not close the screen.
        assertTrue(from.isFinishing());
        // The finished screen's own intent is passed as the request, so Robolectric can match it
        // to the start made for a result and deliver the request code the parent used.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static UserProfileActivity ownProfile(HomeActivity home) throws Exception {
        // The drawer's profile row opens the signed-in user's own profile; every caller logs in as
        // the staff user, which is why the fixed name "Sam Staff" is waited for.
        home.findViewById(R.id.rl_profile).performClick();
        return waitForName(open(UserProfileActivity.class, home), "Sam Staff");
    }

    static UserProfileActivity waitForName(final UserProfileActivity profile, final String name) throws Exception {
        // Waiting on the name makes every later check run only after the loaded profile has been
        // bound to the screen.
        waitFor(() -> name.equals(text(profile, R.id.tv_profile_name)));
        return profile;
    }

    /** A product's screen, opened as the lists open it, once its creator row shows. */
    static ViewProductDetailActivity product(HomeActivity home, int productId, final String creator) throws Exception {
        ViewProductDetailActivity.startProductDetailScreen(home, productId, false);
        final ViewProductDetailActivity product = open(ViewProductDetailActivity.class, home);
        // The creator row is filled only after the product loads; waiting for it makes sure the
        // tap in creatorProfile has a user to open.
        waitFor(() -> creator.equals(text(product, R.id.tvUserName)));
        return product;
    }

    /** The creator's profile from the creator row of a product's screen. */
    static UserProfileActivity creatorProfile(ViewProductDetailActivity product, String name) throws Exception {
        product.findViewById(R.id.rlViewUserDetail).performClick();
        return waitForName(open(UserProfileActivity.class, product), name);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static PullToRefreshGridView tab(UserProfileActivity profile, Class<? extends Fragment> type) {
        // Both tabs live in the profile's support fragment manager; the first fragment of the
        // requested type wins, and a missing one fails the test with the type in the message.
        for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // The pull-to-refresh wrapper holds the real GridView, which waitForCount and bet
                // reach through getRefreshableView.
                return (PullToRefreshGridView) f.getView().findViewById(R.id.gv_cart);
            }
        }
        throw new AssertionError(type);
    }

    static void waitForCount(final PullToRefreshGridView grid, final int count) throws Exception {
        // Counts the adapter's items, not the laid-out children, so rows that are off screen still
        // count.
        waitFor(() -> grid.getRefreshableView().getAdapter().getCount() == count);
    }

    /** Drags the grid down from its top and lets go, as a pull to refresh. */
    static void pullDown(View view) {
        // All three events share one timestamp and make a single gesture: down at y 10, then a
        // 590-pixel drag downward, then release.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    @Test
    public void theStaffSeesTheirProfileAndListingsAndASoldOutOneMovesToSoldOnRefresh() throws Exception {
        UserProfileActivity profile = ownProfile(login("staff@onedollar.local", "staff-pass"));
        assertEquals("United States", text(profile, R.id.tv_profile_address));
        assertEquals(String.format(profile.getString(R.string.item_listings), 4), text(profile, R.id.tv_profile_item_listings));
        assertTrue(text(profile, R.id.tv_profile_date_join).startsWith(profile.getString(R.string.joined_on, "")));
        // The seeded staff user starts with no likes and no cups.
        assertEquals("0", text(profile, R.id.tv_profile_status_number_like));
        assertEquals("0", text(profile, R.id.tv_profile_status_number_cup));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imv_profile_verified_email).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.imv_profile_verified_facebook).getVisibility());
        PullToRefreshGridView selling = tab(profile, CartSellingFragment.class), sold = tab(profile, CartSoldFragment.class);
        // Selling loads the four listings named in the listings label, while Sold starts empty.
        waitForCount(selling, 4);
        waitForCount(sold, 0);

        // the last ticket of product 4 is bought elsewhere: the draw closes it
        api(profile, "POST", "bets/", "product=4");
        // The pull makes Selling fetch again; product 4 then drops out, so the count goes from 4
        // to 3.
        pullDown(selling);
        waitForCount(selling, 3);
        profile.findViewById(R.id.tv_sold).performClick();
        // Idling the main looper lets the tab switch finish before the Sold grid is pulled.
        shadowOf(Looper.getMainLooper()).idle();
        pullDown(sold);
        // The closed product now shows in Sold, so the count goes from 0 to 1.
        waitForCount(sold, 1);

        // the tabs' share button asks Facebook for the right to post
        profile.postFacebook();
        // The permission request goes through Facebook's own activity, so that activity is the
        // next screen started.
        assertEquals(FacebookActivity.class.getName(), next(profile).getComponent().getClassName());
    }

    @Test
    public void anotherUsersProfileShowsTheirListingsAndFeedback() throws Exception {
        HomeActivity home = login("ann@onedollar.local", "ann-pass");
        // Ann rates user 3, Bob, before his profile opens, so it shows one like and the feedback
        // screen shows one row.
        api(home, "POST", "rating/", "rating_to=3&rating_type=1&comment=Quick+and+friendly");
        final UserProfileActivity profile = creatorProfile(product(home, 5, "bob"), "Bob Ray");
        assertEquals("1", text(profile, R.id.tv_profile_status_number_like));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tv_money).getVisibility());
        assertEquals("$5", text(profile, R.id.tv_money));
        waitForCount(tab(profile, CartSellingFragment.class), 2);
        waitForCount(tab(profile, CartSoldFragment.class), 1);

        profile.findViewById(R.id.layout_profile_status_number_like).performClick();
        // Tapping the like count opens the feedback list for the profile being viewed.
        final FeedbackActivity feedback = open(FeedbackActivity.class, profile);
        assertEquals("1", text(feedback, R.id.tv_like));
        final ListView list = (ListView) feedback.findViewById(R.id.lv_feedback);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // getView is called directly on the adapter with no convert view, which binds a fresh row
        // without waiting for a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Quick and friendly", ((TextView) row.findViewById(R.id.tvFeedback)).getText().toString());
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    public void aUserIsReported() throws Exception {
        UserProfileActivity profile = creatorProfile(product(login("ann@onedollar.local", "ann-pass"), 5, "bob"), "Bob Ray");
        // On someone else's profile this toolbar button shows a choice list rather than the edit
        // screen; its first item leads to reporting.
        profile.findViewById(R.id.imb_edit_toolbar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent report = shadowOf(profile).peekNextStartedActivity();
        // The report intent carries the viewed user's id, 3, under the extra that user reports and
        // product reports share.
        assertEquals(3, report.getIntExtra("INTENT_ID_USER_OR_PRODUCT_REPORT", -1));
        final ReportListingActivity reports = open(ReportListingActivity.class, profile);
        final ListView list = (ListView) reports.findViewById(R.id.lv_report);
        // Two report reasons load for a user; tapping the first sends it, and the toast names the
        // reason.
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).performClick();
        waitForToast("Report Spam successfully.");
    }

    @Test
    public void aLogoutOnTheProfileOrItsEditScreenLogsOut() throws Exception {
        HomeActivity home = login("staff@onedollar.local", "staff-pass");
        UserProfileActivity profile = ownProfile(home);
        profile.findViewById(R.id.imb_edit_toolbar).performClick();
        // On one's own profile the same button starts the edit screen for a result with request
        // code 10009; peeking leaves that intent in place for open to take next.
        assertEquals(10009, shadowOf(profile).peekNextStartedActivityForResult().requestCode);
        EditUserProfileActivity edit = open(EditUserProfileActivity.class, profile);
        edit.findViewById(R.id.btn_logout).performClick();
        // Confirming the dialog finishes the edit screen, which returnResult then checks.
        clickDialog(DialogAction.POSITIVE);
        returnResult(edit, profile);
        // The logout result must be handed on one hop at a time, from edit to profile and from
        // profile to home; home then starts the launcher and the login flag reads false.
        returnResult(profile, home);
        assertEquals(StartActivity.class.getName(), next(home).getComponent().getClassName());
        assertFalse(SharedPrefUtil.loadBoolean(home, "PREF_LOGIN_STATUS", false));
    }

    @Test
    public void aProfileReachedThroughAProductHandsItsResultHome() throws Exception {
        HomeActivity home = login("staff@onedollar.local", "staff-pass");
        ViewProductDetailActivity product = product(home, 1, "staff");
        UserProfileActivity profile = creatorProfile(product, "Sam Staff");
        // the cup closes the profile with no data: nothing opens
        profile.findViewById(R.id.layout_profile_status_number_cup).performClick();
        // The result goes from profile to product to home; the product screen in between passes it
        // on, and home starts nothing for a cup result.
        returnResult(profile, product);
        returnResult(product, home);
        assertNull(shadowOf(home).getNextStartedActivity());

        // A fresh product and profile are opened because the first pair has already finished.
        product = product(home, 1, "staff");
        profile = creatorProfile(product, "Sam Staff");
        // The settings button on a profile reached through a product leads to a logout once the
        // dialog is confirmed, and the same two hops bring home back to the launcher.
        profile.findViewById(R.id.imb_setting_toolbar).performClick();
        clickDialog(DialogAction.POSITIVE);
        returnResult(profile, product);
        returnResult(product, home);
        assertEquals(StartActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void aProfileThatFailedToLoadOpensNoFeedbackAndARotationKeepsTwoTabs() throws Exception {
        HomeActivity home = login("ann@onedollar.local", "ann-pass");
        // Id 999 makes the profile load fail, as the error toast below shows.
        Intent intent = new Intent(home, UserProfileActivity.class).putExtra("INTENT_USER_ID", 999);
        ActivityController<UserProfileActivity> screen = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        waitForToast(home.getString(R.string.msg_err_load_profile));
        // With no profile loaded, tapping the like count starts nothing.
        screen.get().findViewById(R.id.layout_profile_status_number_like).performClick();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        // turned, the screen is made again from its saved state
        Bundle state = new Bundle();
        // Saving the live controller's state captures the fragments that a rotation would keep.
        screen.saveInstanceState(state);
        UserProfileActivity turned = Robolectric.buildActivity(UserProfileActivity.class, intent).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring must not add the tabs again on top of the restored ones, so exactly two
        // fragments remain.
        assertEquals(2, turned.getSupportFragmentManager().getFragments().size());
    }

    /** Taps the bet button of the grid's row of the product. */
    static void bet(PullToRefreshGridView grid, int productId) throws Exception {
        final GridView list = grid.getRefreshableView();
        // Waiting for the first rows gives the loop something to scan; a product id that is never
        // found fails the test with that id.
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are Result models matched by product id, so the row's position in the grid
            // does not matter.
            if (((Result) list.getAdapter().getItem(i)).getId() == productId) {
                // The row view is bound to that item, so its bet button acts on this product.
                list.getAdapter().getView(i, null, list).findViewById(R.id.rl_bet).performClick();
                return;
            }
        }
        throw new AssertionError(productId);
    }

    @Test
    public void aUserWithOneDollarBetsFromAProfileAndAPullWithNoConnectionEnds() throws Exception {
        // Sign-up goes straight to the API with a JSON body, skipping the screens, and its token
        // pays for the bets below.
        String token = RewardsHistoryActivityTest.api("POST", "users/signup/", null, "{\"username\":\"dollar\",\"country\":\"US\","
                + "\"email\":\"dollar@onedollar.local\",\"password\":\"pw\"}").getString("token");
        // four of the five dollars a new user gets go on the staff's headphones
        for (int i = 0; i < 4; i++) {
            RewardsHistoryActivityTest.api("POST", "bets/", token, "{\"product\":2}");
        }
        final HomeActivity home = login("dollar@onedollar.local", "pw");
        // Five dollars minus four one-dollar bets leaves 1; waiting for the saved credit to read 1
        // means home has loaded this user.
        waitFor(() -> SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0) == 1);
        // on Bob's sold tab the bet goes out, and the server refuses the closed draw
        UserProfileActivity bob = creatorProfile(product(home, 5, "bob"), "Bob Ray");
        // Product 7 has to be in Bob's Sold grid, or bet fails the test.
        bet(tab(bob, CartSoldFragment.class), 7);
        waitForToast(bob.getString(R.string.bet_fail));
        // on the staff's selling tab the last dollar buys a ticket
        UserProfileActivity staff = creatorProfile(product(home, 2, "staff"), "Sam Staff");
        PullToRefreshGridView selling = tab(staff, CartSellingFragment.class);
        bet(selling, 2);
        // The last dollar goes on product 2, so the saved credit drops from 1 to 0.
        waitFor(() -> SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 1) == 0);

        // A null active network tells the app there is no connection; the pull must then end at
        // once, which the assertion right after it checks without waiting.
        shadowOf(staff.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pullDown(selling);
        assertEquals(View.GONE, selling.getLoadingLayoutProxy().getVisibility());
        staff.findViewById(R.id.tv_sold).performClick();
        // As before, idling lets the switch to Sold finish before the Sold grid is looked up and
        // pulled.
        shadowOf(Looper.getMainLooper()).idle();
        PullToRefreshGridView sold = tab(staff, CartSoldFragment.class);
        pullDown(sold);
        assertEquals(View.GONE, sold.getLoadingLayoutProxy().getVisibility());
    }
}
