/*
 * Drives the launcher screen under Robolectric through both of its buttons and one refusal. Each
 * test builds StartActivity and passes an email, a password and a button id to the shared submit
 * helper. It then checks the intent that was started, the saved preferences or the latest toast.
 * The sign-up test goes one step further: it builds the home screen from that same intent and
 * reads the balance it shows.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.widget.TextView;

import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher: a new user signs up, a seed user logs in, an empty email is refused. */
public class StartActivityTest extends AppTestBase {

    @Test
    public void signUpOpensHomeWithTheNewUsersBalance() throws Exception {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        Intent next = submit(activity, "newcomer@onedollar.local", "newcomer-pass", R.id.btn_sign_up);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // Building HomeActivity from the exact intent the launcher started means the balance and
        // email checks cover the hand-off from the launcher, not only the home screen on its own.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // stubs/server credits a new user with 5 dollars
        assertEquals("$" + CommonUtil.formatFloat(5f), ((TextView) home.findViewById(R.id.tv_money)).getText().toString());
        assertEquals("newcomer@onedollar.local", SharedPrefUtil.loadString(home, "PREF_EMAIL", ""));
    }

    @Test
    public void aSeedUserLogsIn() throws Exception {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        Intent next = submit(activity, "ann@onedollar.local", "ann-pass", R.id.btn_login);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // No home screen is built in this test, so the username and login flag read back here must
        // already have been saved by the time the launcher started the next screen.
        assertEquals("ann", SharedPrefUtil.loadString(activity, "PREF_USERNAME", ""));
        assertTrue(SharedPrefUtil.loadBoolean(activity, "PREF_LOGIN_STATUS", false));
    }

    @Test
    public void anEmptyEmailIsRefused() throws Exception {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        // A null result means no next screen was started; the refusal shows up only as the toast
        // checked below.
        assertNull(submit(activity, "", "ann-pass", R.id.btn_login));
        assertEquals(activity.getString(R.string.msg_fill_email_password), ShadowToast.getTextOfLatestToast());
    }
}
