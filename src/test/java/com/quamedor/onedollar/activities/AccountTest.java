/*
 * Covers the account flows end to end against the test server: start-screen login, a Facebook
 * login completed with a token built by hand, a remembered login, email verification, logout, and
 * the drawer's balance and bonus figures. Its static helpers are shared with other tests. next and
 * waitForToast poll through waitFor, facebookToken builds the result the Facebook login screen
 * returns, openDrawer runs the drawer's slide, and api sends raw HTTP with the stored token.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs of the launcher and the drawer: log in (refused, Facebook, remembered), verify email, log out,
 * and the balance and order-bonus progress the drawer shows.
 */
public class AccountTest extends AppTestBase {

    /** Waits for the next screen that the activity starts. */
    public static Intent next(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The assignment inside the lambda keeps the intent it sees, because
        // getNextStartedActivity takes it off Robolectric's queue.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** FacebookActivity's answer to the login it was started for: the SDK's own result, a token with these permissions. */
    public static Intent facebookToken(Activity activity, Intent facebook, String... permissions) throws Exception {
        // Reads the login request that the SDK packed into the intent it started, so the result
        // answers that exact request.
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token is issued for the app's own Facebook app id with the permissions given;
        // declined permissions and the expiry are passed as null.
        AccessToken token = new AccessToken("fb-token-of-carol", activity.getString(R.string.facebook_app_id), "4242",
                Arrays.asList(permissions), null, AccessTokenSource.WEB_VIEW, null, new Date(), null);
        // createTokenResult is not public, so it is looked up by reflection on the SDK's nested
        // LoginClient.Result class; its parameter types must match the request's class.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The result goes under the login fragment's result key, the counterpart of the request
        // key read above.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
    }

    /** Taps the menu icon and waits for the drawer to have slid open. */
    public static void openDrawer(HomeActivity home) throws Exception {
        final DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.iv_menu).performClick();
        // Robolectric draws nothing: each frame's scroll of the drawer's slide is run as a draw would
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
    }

    /** Waits for a toast with this text. */
    public static void waitForToast(final String text) throws Exception {
        // Only the latest toast is compared, so a matching toast that another toast has since
        // covered does not count.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks a button of the MaterialDialog on screen. */
    public static void clickDialog(DialogAction which) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
    }

    /** A call to stubs/server with the token in the prefs, as plain HTTP; answers the body. */
    public static String api(Activity activity, String method, String path, String form) throws Exception {
        return server(method, path, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""), form);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ((EditText) start.findViewById(R.id.edt_email)).setText("ann@onedollar.local");
        ((EditText) start.findViewById(R.id.edt_password)).setText("not-her-pass");
        start.findViewById(R.id.btn_login).performClick();
        // Waiting for the refusal toast makes sure the checks below run after the answer has been
        // handled.
        waitForToast("Wrong email or password.");
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(SharedPrefUtil.loadBoolean(start, "PREF_LOGIN_STATUS", false));
    }

    @Test
    public void facebookLoginSignsInThroughTheSdkCallback() throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.btn_facebook).performClick();
        Intent facebook = next(start);
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());

        // Returns the built token as the Facebook activity's result, as if the user had logged in
        // there.
        shadowOf(start).receiveResult(facebook, Activity.RESULT_OK, facebookToken(start, facebook, "public_profile", "email"));

        assertEquals(HomeActivity.class.getName(), next(start).getComponent().getClassName());
        assertTrue(SharedPrefUtil.loadBoolean(start, "PREF_LOGIN_STATUS", false));
        assertFalse(SharedPrefUtil.loadString(start, "PREF_FB_UUID", "").isEmpty());
        // the email that Facebook hands over, which the profile requires
        assertFalse(SharedPrefUtil.loadString(start, "PREF_EMAIL", "").isEmpty());
    }

    @Test
    public void aLoggedInUserGoesStraightHomeOnTheNextStart() throws Exception {
        // The first start logs in and stores the login; the second start reads it and goes home at
        // once.
        submit(Robolectric.setupActivity(StartActivity.class), "bob@onedollar.local", "bob-pass", R.id.btn_login);
        StartActivity again = Robolectric.setupActivity(StartActivity.class);
        assertEquals(HomeActivity.class.getName(), next(again).getComponent().getClassName());
        // The start screen finishes itself after handing over to home.
        assertTrue(again.isFinishing());
    }

    @Test
    public void anUnverifiedUserIsOfferedAResendOrLogout() throws Exception {
        HomeActivity home = login("ann@onedollar.local", "ann-pass");
        home.findViewById(R.id.rl_profile).performClick();
        // POSITIVE resends the verification email; NEGATIVE, further down, logs out.
        clickDialog(DialogAction.POSITIVE);
        waitForToast("Email sent, check your emails");
        assertNull(shadowOf(home).getNextStartedActivity());

        // the profile reloads of the start land before the logout, not after
        settle();
        home.findViewById(R.id.rl_profile).performClick();
        clickDialog(DialogAction.NEGATIVE);
        assertEquals(StartActivity.class.getName(), next(home).getComponent().getClassName());
        assertFalse(SharedPrefUtil.loadBoolean(home, "PREF_LOGIN_STATUS", false));
        assertEquals("", SharedPrefUtil.loadString(home, "PREF_TOKEN", ""));
        assertEquals("", SharedPrefUtil.loadString(home, "PREF_EMAIL", ""));
        assertTrue(home.isFinishing());
    }

    @Test
    public void aVerifiedUserIsTakenToTheProfile() throws Exception {
        HomeActivity home = login("bob@onedollar.local", "bob-pass");
        home.findViewById(R.id.rl_profile).performClick();
        assertEquals(EditUserProfileActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void theDrawerShowsTheBalanceAndTheOrderBonusProgress() throws Exception {
        final HomeActivity home = login("ann@onedollar.local", "ann-pass");
        assertEquals("$5", ((TextView) home.findViewById(R.id.tv_money)).getText().toString());
        // settings/ arrive after the start; the drawer reads them when it opens
        waitFor(() -> SharedPrefUtil.loadInt(home, "history_threshold", 0) > 0);
        openDrawer(home);
        // For this account the threshold is 50, the reward is 5 and nothing has been spent yet, so
        // the bar's maximum is 50 and 50 remain.
        assertEquals("For every $50 you spend, get $5 in rewards",
                ((TextView) home.findViewById(R.id.tv_order_history_progress)).getText().toString());
        assertEquals(50, ((ProgressBar) home.findViewById(R.id.progressBarBonus)).getMax());
        assertEquals("$50 to go", ((TextView) home.findViewById(R.id.tv_togoprogress)).getText().toString());
        // An account that is not a club member sees the offer to join, not the member panel.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_become_club_member).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_club_member).getVisibility());
    }
}
