/*
 * Tests the claim game tab of HomeActivity and the SpinMiniCatActivity it starts, using server
 * helpers from RewardsHistoryActivityTest to read game state and count requests. signUp creates a
 * fresh user through StartActivity's form. openClaimTab waits until the settings, the tabs and the
 * stopped-discount flag are all in place before selecting the tab. spin plays a started spin
 * screen by hand and passes its result back to the home screen. Robolectric only records started
 * activities, so every spin screen is built from the recorded intent, and its result is delivered
 * explicitly with receiveResult. Time-based behaviour is driven by idling the main looper or by
 * stepping animations directly.
 */
package com.quamedor.onedollar.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.activities.SpinMiniCatActivity;
import com.quamedor.onedollar.activities.StartActivity;
import com.quamedor.onedollar.adapters.ClaimCashAdapter;
import com.quamedor.onedollar.models.Claim;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.views.SlotView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import static com.quamedor.onedollar.activities.ChatUserActivityTest.waitForText;
import static com.quamedor.onedollar.activities.HomeActivityTest.fragment;
import static com.quamedor.onedollar.activities.RewardsHistoryActivityTest.api;
import static com.quamedor.onedollar.activities.RewardsHistoryActivityTest.calls;
import static com.quamedor.onedollar.activities.RewardsHistoryActivityTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The claim game: daily spins and slots for coins, uncaging, and claiming a level's discount for bets. */
public class ClaimFragmentTest extends AppTestBase {

    static HomeActivity signUp(String email) throws Exception {
        // submit fills the sign-up form, taps the button and returns the intent StartActivity
        // started; that intent is what HomeActivity is built from.
        return Robolectric.buildActivity(HomeActivity.class,
                submit(Robolectric.setupActivity(StartActivity.class), email, "pw", R.id.btn_sign_up)).setup().get();
    }

    /** Opens the claim tab once the home screen has its tabs and the game's levels from the server's settings. */
    static HomeActivity openClaimTab(final HomeActivity home) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the bet tab that a first start opens has also asked the server to stop any discount
                return SharedPrefUtil.loadInt(home, "PREF_DISCOUNT_1", 0) > 0
                        && ((TabLayout) home.findViewById(R.id.tab_layout)).getTabCount() > HomeFragment.CLAIM_TAB_INDEX
                        && SharedPrefUtil.loadBoolean(home, "PREF_CLAIM_STOPPED", false);
            }
        });
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(HomeFragment.CLAIM_TAB_INDEX).select();
        // The full-slot text appears only once the cages have been drawn, so the tab is usable
        // after this.
        waitForText(home.findViewById(R.id.sr_root), home.getString(R.string.slot_full));
        // the tab's own reload of the cages is answered before a cage is tapped (an older answer would come last)
        settle();
        return home;
    }

    /** Spins the cat of the started SpinMiniCatActivity, collects the prize and hands the result back. */
    static int spin(HomeActivity home, Intent started) throws Exception {
        final SpinMiniCatActivity spin = Robolectric.buildActivity(SpinMiniCatActivity.class, started).setup().get();
        // The same button starts the spin, stops it and finally collects, its label changing along
        // the way.
        final TextView button = (TextView) spin.findViewById(R.id.btn_close);
        button.performClick();
        button.performClick();
        // Two taps start and stop the cat; the prize request is answered asynchronously, and only
        // then does the label turn to collect.
        waitForText(button, spin.getString(R.string.collect));
        // The label carries an "X" before the multiplier, so "X3" or "X 3" parses to 3.
        int prize = Integer.parseInt(((TextView) spin.findViewById(R.id.tv_prize)).getText().toString().replace("X", "").trim());
        button.performClick();
        // One second of looper time runs the delayed steps that lead to finish().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(spin.isFinishing());
        // The home screen is handed the spin's own result code, as if Android had returned it.
        shadowOf(home).receiveResult(started, shadowOf(spin).getResultCode(), null);
        return prize;
    }

    @Test
    public void aDailySpinEarnsCoinsAndWaitsForTheNextDay() throws Exception {
        HomeActivity home = openClaimTab(signUp("spinner@onedollar.local"));
        // A new user's label names level 1 as the next one to reach.
        assertEquals(home.getString(R.string.go_to_next_level, 1), ((TextView) home.findViewById(R.id.tv_text_next_discount)).getText().toString());
        home.findViewById(R.id.ln_daily1).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // The first daily tile passes position 1 to the spin screen.
        assertEquals(1, started.getIntExtra("position", 0));
        int prize = spin(home, started);
        // The coin label shows the prize, which implies the new user began without coins.
        waitForText(home.findViewById(R.id.tv_coins), String.valueOf(prize));
        // After the spin, the first daily tile is locked and the next one opens.
        assertFalse(home.findViewById(R.id.ln_daily1).isEnabled());
        assertTrue(home.findViewById(R.id.ln_daily2).isEnabled());
    }

    @Test
    public void aFullCageIsUncagedIntoASlotToSpin() throws Exception {
        HomeActivity home = openClaimTab(signUp("caged@onedollar.local"));
        final SlotView slot = (SlotView) home.findViewById(R.id.slot_3);
        // Slot 3 starts full for a new user, and only a full cage can be uncaged.
        assertEquals(SlotView.SlotType.FULL.mValue, slot.getCurrentType());
        slot.performClick();
        // Uncaging goes through the server, so the slot turns to SPIN only after its reply.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return slot.getCurrentType() == SlotView.SlotType.SPIN.mValue;
            }
        });
        slot.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // The slot passes 30 as its position, unlike the daily tile's 1.
        assertEquals(30, started.getIntExtra("position", 0));
        spin(home, started);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After its spin the slot is empty but has text, so an empty label would not count
                // as done.
                return slot.getCurrentType() == SlotView.SlotType.EMPTY.mValue && !slot.getText().toString().isEmpty();
            }
        });
    }

    @Test
    public void aClaimedLevelDiscountsBetsUntilItsTimeRunsOut() throws Exception {
        // the staff's 12 coins reach level 1: 5% off for 10 minutes (the server's settings)
        final HomeActivity home = openClaimTab(login("staff@onedollar.local", "staff-pass"));
        final View claim = home.findViewById(R.id.btn_claim);
        // The claim button turns on only once the coins have been read against the levels.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return claim.isEnabled();
            }
        });
        // The text is looked up under sr_root so that a view with the same id elsewhere in the
        // home screen is not matched.
        assertEquals(home.getString(R.string.claim_discount_percent, "5%", 10), ((TextView) home.findViewById(R.id.sr_root).findViewById(R.id.tv_discount_percent)).getText().toString());
        claim.performClick();
        // The countdown text has a leading space before the discount info string.
        waitForText(home.findViewById(R.id.ln_discount_countdown), " " + home.getString(R.string.discount_info, "5%"));
        final String token = token("staff@onedollar.local", "staff-pass");
        // The server's game record shows the claim took effect there, as 0.05 and not 5.
        JSONObject game = api("GET", "users/me/cat_spin/", token, null).getJSONArray("results").getJSONObject(0);
        assertEquals(0.05, game.getDouble("discount"), 1e-9);

        // Ten minutes of looper time runs the app's delayed end of the discount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The server is polled until it has cleared the discount; only then does the app
                // show the time-up view.
                return api("GET", "users/me/cat_spin/", token, null).getJSONArray("results").getJSONObject(0).isNull("discount");
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(R.id.ln_discount_timeup).isShown();
            }
        });
    }

    @Test
    public void aSpinAsksForItsPrizeOnceAndItsNumbersStopOffline() throws Exception {
        HomeActivity home = openClaimTab(signUp("runout@onedollar.local"));
        home.findViewById(R.id.ln_daily1).performClick();
        SpinMiniCatActivity spin = Robolectric.buildActivity(SpinMiniCatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TextView button = (TextView) spin.findViewById(R.id.btn_close);
        button.performClick();
        // The request count is taken after the start tap, so the assertion below counts only what
        // the end of the spin and the stop tap send.
        long calls = calls(), t = SystemClock.uptimeMillis();
        // the spin runs out, and stop, still shown while its prize loads, asks for no second one
        Animation spinning = spin.findViewById(R.id.imv_cat).getAnimation();
        // The first call starts the animation at t; the second asks for a time past its duration,
        // so it ends without real time passing.
        spinning.getTransformation(t, new Transformation());
        spinning.getTransformation(SystemClock.uptimeMillis() + spinning.getDuration(), new Transformation());
        assertTrue(spinning.hasEnded());
        button.performClick();
        // One request in total: the one for the prize when the spin ran out.
        assertEquals(calls + 1, calls());
        assertEquals(spin.getString(R.string.collect), button.getText().toString());

        // offline, stop only says so, and the spin's random numbers stop
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A fresh spin screen is built directly from a hand-made intent, because with no network
        // the flow to a started intent is not needed.
        spin = Robolectric.buildActivity(SpinMiniCatActivity.class, new Intent().putExtra("position", 2)).setup().get();
        button = (TextView) spin.findViewById(R.id.btn_close);
        button.performClick();
        // One transformation call starts the animation's clock, so the stop tap lands on a running
        // spin.
        spin.findViewById(R.id.imv_cat).getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
        button.performClick();
        TextView prize = (TextView) spin.findViewById(R.id.tv_prize);
        // The prize text is sampled after 200 ms and again a second later; equal texts show the
        // random numbers stopped cycling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        String shown = prize.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, prize.getText().toString());
    }

    @Test
    public void aCashClaimRowShowsEachAmountInItsOwnField() {
        Claim claim = new Claim();
        claim.now = 5;
        claim.later = 10;
        // A null parent and convertView make the adapter inflate a new row; the 5 and 10 set on
        // the claim show as "5.0" and "10.0".
        View row = new ClaimCashAdapter(RuntimeEnvironment.getApplication(), null, Collections.singletonList(claim)).getView(0, null, null);
        assertEquals("5.0", ((TextView) row.findViewById(R.id.tvNow)).getText().toString());
        assertEquals("10.0", ((TextView) row.findViewById(R.id.tvLater)).getText().toString());
    }

    @Test
    public void offlineTheTabShowsItsRetryAndEndsItsSpinner() throws Exception {
        final HomeActivity home = openClaimTab(signUp("offline@onedollar.local"));
        // The network goes away only after the tab first loaded, so switching to tab 0 and back
        // makes the claim tab reload while offline.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(HomeFragment.CLAIM_TAB_INDEX).select();
        final View claim = fragment(home, ClaimFragment.class).getView();
        waitFor(() -> claim.findViewById(R.id.ln_emptyiew).isShown());
        claim.findViewById(R.id.btn_retry).performClick();
        // The spinner is checked straight after the retry tap: offline, retry must leave it hidden
        // without waiting for anything.
        assertFalse(claim.findViewById(R.id.view_loading).isShown());
    }
}
