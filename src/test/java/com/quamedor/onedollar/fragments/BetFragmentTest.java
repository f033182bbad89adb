/*
 * Drives BetFragment inside a running HomeActivity under Robolectric, checking what the grid shows
 * against what the server reports through the http, token and list helpers of HomeActivityTest.
 * Each test logs in through AppTestBase, then calls betGrid to wait until the fragment's last
 * request and its grid agree on sponsored or club items. Only after that does a test click, drag
 * or scroll. The fragment loads over the network asynchronously, so every check after a tap polls
 * with waitFor, settle, idle or frame; asserting right after a click would race the reply.
 * Preferences written before login seed the discount countdown. DialogUtil's static dialog and
 * ShadowDialog expose what a bet tap ended in.
 */
package com.quamedor.onedollar.fragments;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.activities.RewardsHistoryActivity;
import com.quamedor.onedollar.manager.ManagerData;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.BonusRewardBottomSheetDialog;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.quamedor.onedollar.activities.HomeActivityTest.betOn;
import static com.quamedor.onedollar.activities.HomeActivityTest.count;
import static com.quamedor.onedollar.activities.HomeActivityTest.drag;
import static com.quamedor.onedollar.activities.HomeActivityTest.fragment;
import static com.quamedor.onedollar.activities.HomeActivityTest.http;
import static com.quamedor.onedollar.activities.HomeActivityTest.idle;
import static com.quamedor.onedollar.activities.HomeActivityTest.indexOf;
import static com.quamedor.onedollar.activities.HomeActivityTest.item;
import static com.quamedor.onedollar.activities.HomeActivityTest.list;
import static com.quamedor.onedollar.activities.HomeActivityTest.text;
import static com.quamedor.onedollar.activities.HomeActivityTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bet tab: sponsored, club and category lists, paging, the discount countdown, bets and their refusals. */
public class BetFragmentTest extends AppTestBase {

    /** Waits until the home screen's bet tab shows the sponsored (or the club) list, and returns its grid. */
    public static View betGrid(HomeActivity home, final boolean sponsored) throws Exception {
        // fragment() finds the BetFragment that the home screen has attached; its fields are read
        // directly while polling.
        final BetFragment bet = fragment(home, BetFragment.class);
        waitFor(() -> {
            // The trailing "&" means the value must be exactly 1 or 0 followed by another
            // parameter, so a request for the other kind never matches. Requiring a non-empty grid
            // keeps an empty list, or one not yet loaded, from passing as shown.
            boolean shown = bet.mDefaultUrl.contains("is_sponsored=" + (sponsored ? 1 : 0) + "&") && count(bet.mPullRefreshGridView) > 0;
            // Every row must agree on is_sponsored. A grid whose URL has already switched but
            // which still holds the previous kind's rows keeps the wait going. The loop stops at
            // the first mismatch because shown is part of its condition.
            for (int i = 0; shown && i < count(bet.mPullRefreshGridView); i++) {
                shown = item(bet.mPullRefreshGridView, i).is_sponsored() == sponsored;
            }
            return shown;
        });
        // This is the pull-to-refresh wrapper, not the inner GridView; cell() and the scrolling
        // test reach the GridView as its child at index 1.
        return bet.mPullRefreshGridView;
    }

    @Test
    public void theListsFilterPageAndRefresh() throws Exception {
        // a discount claimed in the game counts down on the bet tab
        SharedPrefUtil.saveLong(RuntimeEnvironment.getApplication(), "PREF_CLAIM_TIME_STARTED", System.currentTimeMillis());
        // The claim start is set to now so the claim is still running when the bet tab opens.
        // These values are stored before login so they already exist when the home screen creates
        // the tab.
        SharedPrefUtil.saveInt(RuntimeEnvironment.getApplication(), "PREF_CLAIM_TIME", 30);
        // A 0.2 share shows as "20%" in the info line. A $1 bet becomes 1 × (1 − 0.2) = 0.8, which
        // the first cell must show as "$" plus formatFloat(0.8f).
        SharedPrefUtil.saveFloat(RuntimeEnvironment.getApplication(), "PREF_DISCOUNT_DOLLAR_PERCENT", 0.2f);
        final View grid = betGrid(login("staff@onedollar.local", "staff-pass"), true);
        final View root = fragment((HomeActivity) grid.getContext(), BetFragment.class).getView();
        // The countdown only appears once the tab has read the claim, so it is polled rather than
        // asserted.
        waitFor(() -> root.findViewById(R.id.ln_discount_countdown).getVisibility() == View.VISIBLE);
        assertTrue(text(root.findViewById(R.id.tv_discount_info)).contains("20%"));
        // cell() inflates a fresh row for the item, so the price comes from the adapter's binding
        // and not from whatever row happens to be on screen.
        assertEquals("$" + CommonUtil.formatFloat(0.8f), text(cell(grid, "Red City Bike").findViewById(R.id.tv_bet)));

        assertTrue(titles(grid).contains("Red City Bike"));
        for (int i = 0; i < count(grid); i++) {
            assertTrue(item(grid, i).is_sponsored());
        }
        // The switch to the club list answers asynchronously, hence the wait on a known club title
        // before checking the flags.
        root.findViewById(R.id.btn_club).performClick();
        waitFor(() -> titles(grid).contains("Used Teal Guitar"));
        for (int i = 0; i < count(grid); i++) {
            assertFalse(item(grid, i).is_sponsored());
        }
        root.findViewById(11).performClick(); // the "Bikes" category
        // Both orders are accepted because the test does not fix the order in which the server
        // sorts these two items.
        waitFor(() -> titles(grid).equals("[Orange Skateboard, Red City Bike]") || titles(grid).equals("[Red City Bike, Orange Skateboard]"));
        // a category's first page that comes after another one is chosen is not shown there
        final boolean[] electronics = new boolean[1];
        // The observer sees every data change, including short-lived ones. It raises the flag if
        // the grid ever held the phone case without the bike, which would mean the earlier
        // category's page was shown.
        com.quamedor.onedollar.activities.HomeActivityTest.adapter(grid).registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                electronics[0] |= titles(grid).contains("Purple Phone Case") && !titles(grid).contains("Red City Bike");
            }
        });
        // The three taps follow each other without waiting, so replies for the first two
        // selections can arrive after the last one is chosen.
        root.findViewById(10).performClick(); // "Electronics"
        root.findViewById(R.id.btn_sponsored).performClick();
        root.findViewById(12).performClick(); // "Home"
        waitFor(() -> titles(grid).contains("Green Desk Lamp"));
        // settle lets any late reply land before the flag is read; without it, a stale page
        // arriving afterwards would go unnoticed.
        settle();
        assertFalse(electronics[0]);

        // bob lists 16 club items: a pull refreshes the club list, its end loads the next page
        String bob = token("bob@onedollar.local", "bob-pass");
        for (int i = 1; i <= 16; i++) {
            list(bob, "Vase " + i, 9, 12);
        }
        root.findViewById(R.id.btn_club).performClick();
        // A 400-pixel pull refreshes the club list, which is the only way the new items reach the
        // grid, since it was loaded before they existed.
        drag(grid, 10, 400);
        // The first page holds 15 items even though more exist, which shows the paging size the
        // later counts build on.
        waitFor(() -> count(grid) == 15);
        idle(5);
        // Child 1 of the wrapper is the GridView that actually scrolls and reports visible
        // positions.
        GridView cells = (GridView) ((android.view.ViewGroup) grid).getChildAt(1);
        // the last row only peeks in: no page yet
        while (cells.getLastVisiblePosition() < 14) {
            cells.scrollListBy(20);
        }
        assertFalse(root.findViewById(R.id.ll_load_more).isShown());
        // its end: the next page, which a category chosen before it comes does not get
        for (int i = 0; i < 100 && !root.findViewById(R.id.ll_load_more).isShown(); i++) {
            cells.scrollListBy(20);
        }
        root.findViewById(11).performClick();
        settle();
        // With the category chosen while page two was in flight, only the category's 2 items
        // remain, so the late page was not appended to it.
        assertEquals(2, count(grid));
        root.findViewById(R.id.btn_club).performClick();
        // frame() between scroll steps lets layout run, so the grid's scroll position updates and
        // the end of the list triggers the load again.
        for (int i = 0; i < 100 && count(grid) < 18; i++) {
            cells.scrollListBy(20);
            frame();
        }
        // 18 is the whole club list: a first page of 15 plus a second page of 3.
        waitFor(() -> count(grid) == 18);
    }

    @Test
    public void aBetFromTheGridTakesACreditAndShowsItsTicket() throws Exception {
        final View grid = betGrid(login("bob@onedollar.local", "bob-pass"), true);
        final HomeActivity home = (HomeActivity) grid.getContext();
        // the profiles that the home screen and its event tab reload at the start have landed
        settle();
        // The credit is read only after settle, so that profile reloads that land late cannot
        // change it during the bet.
        float credit = SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0);
        betOn(grid, "Red City Bike");
        waitFor(() -> DialogUtil.isShowing());
        // One bet costs $1: with a credit of 5, the label must read "$" plus formatFloat(4).
        waitFor(() -> ("$" + CommonUtil.formatFloat(credit - 1)).equals(text(home.findViewById(R.id.tv_money))));
        // The ticket number in the dialog must also be in the product's own bet list;
        // Integer.valueOf throws if the label is not a number, which fails the test.
        String number = text(DialogUtil.mDialog.findViewById(R.id.tv_ticket_number));
        Result product = item(grid, indexOf(grid, "Red City Bike"));
        assertTrue(product.getCurrentUserBets().contains(Integer.valueOf(number)));
        // the server holds the ticket
        JSONObject held = new JSONObject(http("GET", "products/" + product.getId() + "/", SharedPrefUtil.loadString(home, "PREF_TOKEN", ""), null));
        assertTrue(held.getJSONArray("current_user_bets").toString().contains(number));

        // the first-bet dialog leads to the running bets, and shows only once
        DialogUtil.mDialog.findViewById(R.id.btn_check_its_progress).performClick();
        // Robolectric records the started intent without launching it, so the target class is
        // compared on the intent itself.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RewardsHistoryActivity.class.getName(), next.getComponent().getClassName());
        betOn(grid, "Blue Headphones");
        waitFor(() -> text(home.findViewById(R.id.tv_money)).equals("$" + CommonUtil.formatFloat(credit - 2)));
        // Ten idle steps give a second first-bet dialog time to appear; it must not, although the
        // credit dropped again.
        idle(10);
        assertFalse(DialogUtil.isShowing());
    }

    @Test
    public void creditSpentElsewhereIsRefusedThenTheBonusSheetShows() throws Exception {
        HomeActivity home = login("staff@onedollar.local", "staff-pass");
        View grid = betGrid(home, true);
        home.findViewById(R.id.btn_club).performClick();
        // betGrid is called again to wait until the club list has replaced the sponsored one, not
        // just until the button was tapped.
        grid = betGrid(home, false);
        // the staff spends the credit on another device
        String staff = token("staff@onedollar.local", "staff-pass");
        // Bets for product 1 are posted from a separate session until the server refuses for lack
        // of credit. The assertion fails the test if that takes 110 attempts or more, and the
        // bound of 120 keeps the loop finite.
        for (int i = 0; i < 120 && !http("POST", "bets/", staff, "product=1").contains("NOT_ENOUGH_CREDITS"); i++) {
            assertTrue(i < 110);
        }
        // The app still believes it has credit, so this tap reaches the server and is refused
        // there.
        String club = item(grid, 0).getTitle();
        betOn(grid, club);
        // Checking for btn_live_feed tells the refusal dialog apart from any other dialog
        // DialogUtil might be showing.
        waitFor(() -> DialogUtil.isShowing() && DialogUtil.mDialog.findViewById(R.id.btn_live_feed) != null);
        DialogUtil.dismissDialog();
        // back in the app the balance is the server's: a bet tap offers the shop
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        grid = betGrid(home, false);
        final View money = home.findViewById(R.id.tv_money);
        // Only once "$0" is shown does the app know the credit is gone, so the following tap is
        // decided locally.
        waitFor(() -> "$0".equals(text(money)));
        betOn(grid, item(grid, 0).getTitle());
        // No wait is needed here: with no credit, the tap opens the bonus sheet synchronously
        // instead of sending a bet.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BonusRewardBottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anUnverifiedEmailMayNotBet() throws Exception {
        final View grid = betGrid(login("ann@onedollar.local", "ann-pass"), true);
        betOn(grid, "Red City Bike");
        idle(5);
        // The refusal is read from the text of the latest dialog's whole window, so it does not
        // depend on which view holds the message.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("is not verified"));
        // The credit stays at the 5 given at sign-up, so the refused bet cost nothing.
        assertEquals(5f, SharedPrefUtil.loadFloat(grid.getContext(), "PREF_CREDIT", 0), 0.001);
    }

    @Test
    public void aViewMadeAgainKeepsOneCategoryBarAndOneLatestBetsTicker() throws Exception {
        HomeActivity home = login("ann@onedollar.local", "ann-pass");
        betGrid(home, true);
        BetFragment bet = fragment(home, BetFragment.class);
        // The ticker only runs once latest bets exist, so they must have loaded before the text
        // watcher counts changes.
        waitFor(() -> ManagerData.getInstance().getLatestBets() != null && !ManagerData.getInstance().getLatestBets().isEmpty());
        ViewGroup bar = (ViewGroup) bet.getView().findViewById(R.id.category_linear);
        int buttons = bar.getChildCount();
        for (int i = 0; i < 3; i++) {
            // Each detach and attach pair with commitNow tears down and rebuilds the fragment's
            // view synchronously; three rounds would show any setup that adds buttons or starts a
            // ticker again on every rebuild.
            bet.getFragmentManager().beginTransaction().detach(bet).commitNow();
            bet.getFragmentManager().beginTransaction().attach(bet).commitNow();
        }
        // An unchanged child count means the category buttons were not added a second time.
        assertEquals(buttons, bar.getChildCount());
        // one ticker: a new name every 3 s
        final int[] names = new int[1];
        ((TextView) bet.getView().findViewById(R.id.tv_latest_bet_name_1)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                names[0]++;
            }
        });
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Thirty seconds at one name per 3 s gives about 10 changes; 8 to 12 allows for the start
        // and end falling between ticks. Four tickers running at once would give about 40.
        assertTrue(names[0] + " names", names[0] >= 8 && names[0] <= 12);
    }

    private static String titles(View grid) {
        // The output copies List.toString's "[a, b]" form, so a whole grid can be compared with a
        // literal string; an empty grid gives "[]".
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < count(grid); i++) {
            out.append(i > 0 ? ", " : "").append(item(grid, i).getTitle());
        }
        return out.append("]").toString();
    }

    private static View cell(View grid, String title) {
        // Passing a null convertView makes the adapter inflate and bind a new row, using the inner
        // GridView as parent.
        return com.quamedor.onedollar.activities.HomeActivityTest.adapter(grid)
                .getView(indexOf(grid, title), null, (android.view.ViewGroup) ((android.view.ViewGroup) grid).getChildAt(1));
    }
}
