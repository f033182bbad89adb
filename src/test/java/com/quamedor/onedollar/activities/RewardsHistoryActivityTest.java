/*
 * Tests of the rewards history screen's three tabs (running bets, missed and won) and of the
 * second chance, built on draws forced at the local server. drawAmongFour signs up four users who
 * take every ticket of a four-dollar product, so the server draws, then learns each user's place
 * from the product's winner fields. openRewardsHistory opens the screen as the home drawer does
 * and selects a tab, waitForRows polls a tab's list for an exact row count, and pull and
 * loadNextPage fake gestures with raw touch and scroll-state calls. calls() counts finished
 * background tasks, so a test can prove that a tap sent no extra request.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.fragments.CartMissedFragment;
import com.quamedor.onedollar.fragments.CartWonFragment;
import com.quamedor.onedollar.fragments.ShopFragment;
import com.quamedor.onedollar.receiver.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rewards history (running, missed and won bets) and the second chance, for users of a real draw. */
public class RewardsHistoryActivityTest extends AppTestBase {

    /** A call to stubs/server as another user or a test reading its state would make it. */
    public static JSONObject api(String method, String path, String token, String json) throws Exception {
        // Every answer is parsed as a JSON object, so this helper suits only calls that answer
        // with one.
        return new JSONObject(server(method, path, token, json));
    }

    public static String token(String email, String password) throws Exception {
        // The body is JSON here, where HomeActivityTest.token sends a form.
        return api("POST", "users/login/", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").getString("token");
    }

    /**
     * Four new users (password "pw") take the four tickets of a new sponsored product, so the server
     * draws. Returns the product id and the emails of the 1st, 2nd and 3rd winners and of the one who missed.
     */
    public static String[] drawAmongFour(String tag) throws Exception {
        // Staff lists the product at price 4 in category 10.
        String staff = token("staff@onedollar.local", "staff-pass");
        int product = HomeActivityTest.list(staff, "Draw " + tag, 4, 10);
        String[] emails = new String[4];
        for (int i = 0; i < 4; i++) {
            emails[i] = tag + i + "@onedollar.local";
            String t = api("POST", "users/signup/", null, "{\"username\":\"" + tag + i + "\",\"country\":\"US\",\"email\":\""
                    + emails[i] + "\",\"password\":\"pw\"}").getString("token");
            // Each user takes one ticket; the fourth bet fills the product.
            api("POST", "bets/", t, "{\"product\":" + product + "}");
        }
        JSONObject p = api("GET", "products/" + product + "/", staff, null);
        // out[0] is the product id; out[1] to out[4] are filled by place below.
        String[] out = {String.valueOf(product), null, null, null, null};
        // "winner" is an object holding the id, while second and third are plain ids.
        int[] places = {p.getJSONObject("winner").getInt("id"), p.getInt("win_second"), p.getInt("win_third")};
        for (int i = 0; i < 4; i++) {
            int id = api("POST", "users/me/", token(emails[i], "pw"), null).getInt("id");
            // A user matching none of the three places gets 4: one whose id equals win_second goes
            // to out[2].
            int place = id == places[0] ? 1 : id == places[1] ? 2 : id == places[2] ? 3 : 4;
            out[place] = emails[i];
        }
        return out;
    }

    /** A push as Firebase delivers it to the app's messaging service. */
    public static void push(String type, String productId) {
        // A new service is created for each push; the body carries the type again.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app")
                .addData("type", type).addData("product_id", productId).addData("body", type).build());
        // One frame lets what the service posts reach the screen.
        frame();
    }

    /** Opens the rewards history from the home screen's drawer on the given tab. */
    static ActivityController<RewardsHistoryActivity> openRewardsHistory(HomeActivity home, int tab) throws Exception {
        home.findViewById(R.id.ll_your_rewards_history).performClick();
        // Robolectric records the started intent without opening it, so the screen is built from
        // it by hand.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RewardsHistoryActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<RewardsHistoryActivity> screen = Robolectric.buildActivity(RewardsHistoryActivity.class, next).setup();
        final RewardsHistoryActivity history = screen.get();
        // The won list existing means the tabs' fragments are in place before a tab is selected.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return history.findViewById(R.id.lv_cart_won) != null;
            }
        });
        ((TabLayout) history.findViewById(R.id.tab_cart)).getTabAt(tab).select();
        return screen;
    }

    static void waitForRows(final Activity activity, final int listId, final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) activity.findViewById(listId)).getRefreshableView();
                // A child must also be laid out, so the rows are on screen and not only in the
                // adapter.
                return list.getCount() == rows && list.getChildCount() > 0;
            }
        });
    }

    @Test
    public void theMissedTabShowsTheLostDrawAndClearsItsBadge() throws Exception {
        // draw[4] is the user who missed.
        String[] draw = drawAmongFour("miss");
        String token = token(draw[4], "pw");
        // The missed draw sets this user's activity badge to 1 on the server.
        assertEquals(1, api("GET", "users/me/badges/", token, null).getInt("activity"));

        final HomeActivity home = login(draw[4], "pw");
        // the server's push of the second chance names the missed tab
        push("INTENT_TYPE_PUSH_SECOND_CHANCE", draw[0]);
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        final RewardsHistoryActivity history = Robolectric.buildActivity(RewardsHistoryActivity.class, next[0]).setup().get();
        // Item 1 is the missed tab.
        waitFor(() -> ((ViewPager) history.findViewById(R.id.viewpager_cart)).getCurrentItem() == 1);
        waitForRows(history, R.id.lv_cart_miss, 1);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) history.findViewById(R.id.lv_cart_miss)).getRefreshableView();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Showing the missed tab must clear the badge on the server, which is polled through the
        // API.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api("GET", "users/me/badges/", token, null).getInt("activity") == 0;
            }
        });
    }

    @Test
    public void secondChanceFromTheMissedTabEndsInTheBetCartOrTheClub() throws Exception {
        final String[] draw = drawAmongFour("lucky");
        // Tab 1 is the missed tab, where the second chance button shows.
        ActivityController<RewardsHistoryActivity> screen = openRewardsHistory(login(draw[4], "pw"), 1);
        final RewardsHistoryActivity history = screen.get();
        final View button = history.findViewById(R.id.ln_second_chance);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isShown();
            }
        });
        button.performClick();
        Intent started = shadowOf(history).getNextStartedActivity();
        // The history is paused as it would be behind the spin screen.
        screen.pause();
        SpinCatActivity spin = Robolectric.buildActivity(SpinCatActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View cat = spin.findViewById(R.id.rl_cat_area);
        long t = SystemClock.uptimeMillis();
        // A downward swipe on the cat area, from y 10 to y 300 in 40 ms, starts the spin.
        cat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 10, 0));
        cat.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5, 150, 0));
        cat.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, 300, 0));
        // tap-to-stop shows after 2 s; the ten-second spin runs out: the drawing of its last frame ends it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Counted after the swipe's requests are answered, so only later calls add to it.
        long calls = calls();
        Animation spinning = spin.findViewById(R.id.imv_cat).getAnimation();
        // The animation is driven by hand: once at its start, then past its duration, so it ends
        // and its end work runs.
        spinning.getTransformation(t, new Transformation());
        spinning.getTransformation(SystemClock.uptimeMillis() + spinning.getDuration(), new Transformation());
        assertTrue(spinning.hasEnded());
        // a tap while its result loads asks for no second one
        spin.findViewById(R.id.v_rootview).performClick();
        // The one extra call is the result request the ended spin made.
        assertEquals(calls + 1, calls());
        final View won = spin.findViewById(R.id.ln_won), nothing = spin.findViewById(R.id.ln_nothing);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return won.isShown() || nothing.isShown();
            }
        });
        // a lucky spin is a free ticket on an open sponsored product, shown in the bet cart
        int bets = api("GET", "users/me/bets/in_progress/", token(draw[4], "pw"), null).getInt("count");
        // The user's own draw is over, so only a won free ticket counts as a running bet.
        assertEquals(won.isShown() ? 1 : 0, bets);
        spin.findViewById(won.isShown() ? R.id.btn_ok_won : R.id.btn_close).performClick();
        // The result code chosen here decides where the history screen goes next.
        assertEquals(won.isShown() ? SpinCatActivity.RS_OPEN_CART_BET : SpinCatActivity.RS_OPEN_CLUB, shadowOf(spin).getResultCode());
        // The spin's result is handed back to the history by hand, as Robolectric does not return
        // it.
        shadowOf(history).receiveResult(started, shadowOf(spin).getResultCode(), null);
        // back on the rewards history, whose return checks the second chance again (at most every 2 s): it is used
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The real sleep advances wall-clock time as well as looper time, for a check whose 2 s
        // limit may be timed either way.
        Thread.sleep(2000);
        screen.resume();
        if (won.isShown()) {
            waitForRows(history, R.id.lv_cart_bet, 1);
        } else {
            // back to the home screen, which opens the club list
            assertTrue(history.isFinishing());
            assertEquals(ShopFragment.RS_OPEN_CLUB_TAB, shadowOf(history).getResultCode());
        }

        // the button goes, and its cat stops spinning
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !button.isShown();
            }
        });
        spinning = history.findViewById(R.id.imv_cat_second).getAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The same Animation object after 3 s means no new spin was started on the cat.
        assertSame(spinning, history.findViewById(R.id.imv_cat_second).getAnimation());
    }

    /** How many calls the app has made, once they are answered. */
    public static long calls() throws Exception {
        // The count is read after settle(), so it includes only answered calls.
        return ((ThreadPoolExecutor) settle().getThreadPool()).getCompletedTaskCount();
    }

    static void pull(View list) {
        // A pull down from y 10 to y 300, with all event times near zero.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5, 300, 0));
    }

    /** The scroll comes to rest on the last of the first ten rows, and once more before the next page comes. */
    static void loadNextPage(Activity history, int listId, int rows) throws Exception {
        // Ten rows fill the first page.
        waitForRows(history, listId, 10);
        PullToRefreshListView view = (PullToRefreshListView) history.findViewById(listId);
        ListView list = view.getRefreshableView();
        // Row 9 is the last of the first page, so the list rests at its end.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second idle event checks that a page already on its way is not asked for again.
        view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitForRows(history, listId, rows);
        // After settle, a duplicate page would push the count above rows and fail the check below.
        settle();
        assertEquals(rows, list.getCount());
    }

    @Test
    public void theWonAndBetTabsLoadTheirNextPageOnceWhenTheLastRowShows() throws Exception {
        String staff = token("staff@onedollar.local", "staff-pass");
        for (int i = 0; i < 11; i++) {
            // Price 1 is one ticket, so staff's bet fills it and ends its draw at once: one won
            // row per round.
            int product = HomeActivityTest.list(staff, "Solo " + i, 1, 10);
            api("POST", "bets/", staff, "{\"product\":" + product + "}");
            api("GET", "products/" + product + "/dollars/1", staff, null);
            // Price 2 leaves one of two tickets open, so this bet stays running.
            api("POST", "bets/", staff, "{\"product\":" + HomeActivityTest.list(staff, "Duo " + i, 2, 10) + "}");
        }
        RewardsHistoryActivity history = openRewardsHistory(login("staff@onedollar.local", "staff-pass"), 2).get();
        loadNextPage(history, R.id.lv_cart_won, 12);
        ((TabLayout) history.findViewById(R.id.tab_cart)).getTabAt(0).select();
        // The expected count comes from the server, since other running bets may exist besides the
        // eleven Duo ones.
        loadNextPage(history, R.id.lv_cart_bet, api("GET", "users/me/bets/in_progress/", staff, null).getInt("count"));
    }

    @Test
    public void aTabShowsItsProgressNotItsEmptyTextWhileLoading() throws Exception {
        HomeActivity home = login("bob@onedollar.local", "bob-pass");
        home.findViewById(R.id.ll_your_rewards_history).performClick();
        final RewardsHistoryActivity history = Robolectric.buildActivity(RewardsHistoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return history.findViewById(R.id.layout_prgress_bar_bet) != null;
            }
        });
        // While the bet tab loads, its progress shows and its empty text stays hidden.
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_prgress_bar_bet).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.tv_noItem_bet).getVisibility());

        // a refresh asked for while a pull is loading shows its progress until the answer comes
        final View progress = history.findViewById(R.id.layout_prgress_bar_won);
        // Waits for the won tab's first load to end before pulling.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        PullToRefreshListView won = (PullToRefreshListView) history.findViewById(R.id.lv_cart_won);
        pull(won);
        ((CartWonFragment) history.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(2)).notifyUpdateUI(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void aPullWithNoConnectionOrDuringAFullLoadEnds() throws Exception {
        String[] draw = drawAmongFour("off");
        String token = token(draw[4], "pw");
        // the one who missed also wins a draw of one ticket and has a bet running
        int solo = HomeActivityTest.list(token("staff@onedollar.local", "staff-pass"), "Solo off", 1, 10);
        api("POST", "bets/", token, "{\"product\":" + solo + "}");
        // Product 1 is seeded server data, and the bet keeps a running row in the bet tab.
        api("POST", "bets/", token, "{\"product\":1}");
        RewardsHistoryActivity history = openRewardsHistory(login(draw[4], "pw"), 0).get();
        int[] lists = {R.id.lv_cart_bet, R.id.lv_cart_miss, R.id.lv_cart_won};
        for (int id : lists) {
            waitForRows(history, id, 1);
        }
        // the missed tab is pulled while its full reload is on its way
        ((CartMissedFragment) history.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(1)).notifyUpdateUI(null);
        PullToRefreshListView missed = (PullToRefreshListView) history.findViewById(R.id.lv_cart_miss);
        pull(missed);
        settle();
        // Once both answers are in, the pull's loading layout must be hidden.
        assertEquals(View.GONE, missed.getLoadingLayoutProxy().getVisibility());

        // A null active network makes the app see no connection.
        shadowOf(history.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (int id : lists) {
            PullToRefreshListView list = (PullToRefreshListView) history.findViewById(id);
            pull(list);
            // Checked with no settle: offline, a pull must end at once.
            assertEquals(View.GONE, list.getLoadingLayoutProxy().getVisibility());
        }
    }
}
