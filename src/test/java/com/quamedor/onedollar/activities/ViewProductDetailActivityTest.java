/*
 * Drives the product detail screen under Robolectric, together with the screens it starts: who
 * bet, report, share, the creator's profile, the edit screen and the comments. A test logs in,
 * taps the product's cell in the bet tab's grid and builds the detail screen from the intent that
 * home started. mHome and mDetailIntent are kept so that a result can later be handed back to
 * home. Server state is set up beforehand through token and http, and waitFor polls until each
 * async view shows the expected text or count. Dialog buttons are reached through
 * DialogUtil.mDialog.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.fragments.BetFragment;
import com.quamedor.onedollar.fragments.SearchFragment;
import com.quamedor.onedollar.manager.ManagerSocket;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.quamedor.onedollar.activities.HomeActivityTest.adapter;
import static com.quamedor.onedollar.activities.HomeActivityTest.count;
import static com.quamedor.onedollar.activities.HomeActivityTest.drag;
import static com.quamedor.onedollar.activities.HomeActivityTest.fragment;
import static com.quamedor.onedollar.activities.HomeActivityTest.http;
import static com.quamedor.onedollar.activities.HomeActivityTest.idle;
import static com.quamedor.onedollar.activities.HomeActivityTest.indexOf;
import static com.quamedor.onedollar.activities.HomeActivityTest.scrollToEnd;
import static com.quamedor.onedollar.activities.HomeActivityTest.text;
import static com.quamedor.onedollar.activities.HomeActivityTest.token;
import static com.quamedor.onedollar.fragments.BetFragmentTest.betGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product screen and what opens from it: who bet, report, share, the creator, the edit, the comments. */
public class ViewProductDetailActivityTest extends AppTestBase {

    /**
     * Set by open, or directly by a test that reaches the product another way; detail reads the
     * next started intent from it.
     */
    private HomeActivity mHome;
    /**
     * The intent the detail screen was started with, kept so a test can pass it to mHome as the
     * request when handing the detail's result back.
     */
    private Intent mDetailIntent;

    /** Logs in, taps the product's cell in the bet tab's sponsored list and opens the product screen it starts. */
    private ActivityController<ViewProductDetailActivity> open(String email, String password, String title) throws Exception {
        mHome = login(email, password);
        // true picks the sponsored list of the bet tab.
        View grid = betGrid(mHome, true);
        // Cells are built with the wrapper's second child as parent, the same child the comments
        // test casts to its ListView; clicking the cell makes home start the product screen.
        adapter(grid).getView(indexOf(grid, title), null, (ViewGroup) ((ViewGroup) grid).getChildAt(1)).performClick();
        return detail(title);
    }

    private ActivityController<ViewProductDetailActivity> detail(final String title) throws Exception {
        // getNextStartedActivity removes the intent, so each call sees the next screen started
        // from home.
        mDetailIntent = shadowOf(mHome).getNextStartedActivity();
        final ActivityController<ViewProductDetailActivity> detail = Robolectric.buildActivity(ViewProductDetailActivity.class, mDetailIntent).setup();
        // Waiting for the title means the product has loaded before the caller reads any other
        // field.
        waitFor(() -> text(detail.get().findViewById(R.id.tvProductDetailName)).equals(title));
        return detail;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void theProductScreenShowsTheProductAndItsPeople() throws Exception {
        // a busy product: the staff holds ten more tickets
        String staff = token("staff@onedollar.local", "staff-pass");
        // Ten extra staff bets push the who-bet list past one page: 10 rows show first and 13 once
        // the next page loads.
        for (int i = 0; i < 10; i++) {
            http("POST", "bets/", staff, "product=1");
        }
        final ViewProductDetailActivity detail = open("bob@onedollar.local", "bob-pass", "Red City Bike").get();
        // products its other bettors bet on
        waitFor(() -> detail.findViewById(R.id.ln_related_product).isShown());
        // Each field is checked against the seeded Red City Bike record, including its two photos
        // in the pager.
        assertEquals("A light red city bike.", text(detail.findViewById(R.id.tvProductDetailDescription)));
        assertEquals("worth $150.00", text(detail.findViewById(R.id.tv_retail_price)));
        assertTrue(text(detail.findViewById(R.id.tvProductDetailTime)).startsWith("Draw in 9 days"));
        assertEquals("1, 2", text(detail.findViewById(R.id.tv_listNumberBet)));
        assertEquals("staff", text(detail.findViewById(R.id.tvUserName)));
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.viewpager_list_image_product)).getAdapter().getCount());

        // who bet, scrolled by a finger: its window opens in touch mode, where the list keeps no selected row that
        // a new layout would scroll back to
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        detail.findViewById(R.id.iv_who_bet).performClick();
        final ListUserBetActivity whoBet = next(detail, ListUserBetActivity.class);
        waitFor(() -> count(whoBet.findViewById(R.id.listview_whobet)) == 10);
        // its end loads the next page
        scrollToEnd(whoBet.findViewById(R.id.listview_whobet));
        // 13 is the first page's 10 rows plus the remaining bets on this product.
        waitFor(() -> count(whoBet.findViewById(R.id.listview_whobet)) == 13);
        // the creator's profile
        detail.findViewById(R.id.rlViewUserDetail).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        // The creator row starts the profile with the creator's user id, 1 for the staff.
        assertEquals(1, profile.getIntExtra("INTENT_USER_ID", -1));
        // report
        detail.findViewById(R.id.imv_report).performClick();
        // The report button shows a list dialog kept in DialogUtil.mDialog; item 0 reports and
        // item 1 shares.
        ListView choices = ((AlertDialog) DialogUtil.mDialog).getListView();
        choices.performItemClick(null, 0, 0);
        final ReportListingActivity report = next(detail, ReportListingActivity.class);
        final ListView reasons = (ListView) report.findViewById(R.id.lv_report);
        // Three reasons load for a product; the first one is sent, and the toast names it.
        waitFor(() -> reasons.getAdapter().getCount() == 3);
        reasons.getAdapter().getView(0, null, reasons).performClick();
        waitFor(() -> "Report Fake item successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // share: the first photo
        detail.findViewById(R.id.imv_report).performClick();
        ((AlertDialog) DialogUtil.mDialog).getListView().performItemClick(null, 1, 1);
        // Sharing goes through a chooser whose wrapped intent carries the first photo's URL as its
        // text.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/media/red.png"));
    }

    @Test
    public void aDrawnProductShowsItsWinners() throws Exception {
        final ViewProductDetailActivity detail = open("bob@onedollar.local", "bob-pass", "Gray Smart Watch").get();
        // each winner's name comes with a call of its own
        waitFor(() -> text(detail.findViewById(R.id.fl_layout_winner_third)).contains("Bob Ray")
                && text(detail.findViewById(R.id.fl_layout_winner)).contains("Ann Lee")
                && text(detail.findViewById(R.id.fl_layout_winner_second)).contains("Sam Staff"));
    }

    @Test
    public void aBetFromTheProductScreenShowsTheTicketAndTheFirstBetDialogReturnsHome() throws Exception {
        final ViewProductDetailActivity detail = open("bob@onedollar.local", "bob-pass", "Blue Headphones").get();
        // the profile reloads of the start have landed
        settle();
        detail.findViewById(R.id.fl_bet).performClick();
        // The ticket-number view tells the bet result dialog apart from any other dialog shown
        // through DialogUtil.
        waitFor(() -> DialogUtil.isShowing() && DialogUtil.mDialog.findViewById(R.id.tv_ticket_number) != null);
        String number = text(DialogUtil.mDialog.findViewById(R.id.tv_ticket_number));
        // The new ticket joins the product's number list, and the balance shown matches the credit
        // saved after the bet.
        assertTrue(text(detail.findViewById(R.id.tv_listNumberBet)).contains(number));
        assertEquals("$" + CommonUtil.formatFloat(SharedPrefUtil.loadFloat(detail, "PREF_CREDIT", -1)), text(detail.findViewById(R.id.tv_money)));
        // This button finishes the detail screen with a result that sends home to the cart's bets.
        DialogUtil.mDialog.findViewById(R.id.btn_check_its_progress).performClick();
        assertTrue(detail.isFinishing());
        // Passing mDetailIntent as the request lets home match the result to the start it made.
        shadowOf(mHome).receiveResult(mDetailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        Intent cart = shadowOf(mHome).getNextStartedActivity();
        assertEquals(RewardsHistoryActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals("INTENT_TYPE_PUSH_GO_BET_IN_CART", cart.getStringExtra("pushType"));
    }

    @Test
    public void aClubProductAsksAFreeCreditUserToTopUp() throws Exception {
        // ann never topped up: her credit is free credit, for sponsored products only; she finds a club product
        mHome = login("ann@onedollar.local", "ann-pass");
        // the first start's own turn to the sponsored list is over, and she looks at the club list
        betGrid(mHome, true);
        final BetFragment bet = fragment(mHome, BetFragment.class);
        mHome.findViewById(R.id.btn_club).performClick();
        // mDefaultUrl is read directly from the fragment; is_sponsored=0 shows that the club list
        // is the one loading.
        waitFor(() -> bet.mDefaultUrl.contains("is_sponsored=0&"));
        mHome.findViewById(R.id.iv_search).performClick();
        ((EditText) mHome.findViewById(R.id.edittext_searh)).setText("guitar");
        mHome.findViewById(R.id.iv_done).performClick();
        final View results = fragment(mHome, SearchFragment.class).getView().findViewById(R.id.gv_cart);
        // The search for guitar matches one product, the club product Used Teal Guitar.
        waitFor(() -> count(results) == 1);
        adapter(results).getView(0, null, (ViewGroup) ((ViewGroup) results).getChildAt(1)).performClick();
        final ViewProductDetailActivity detail = detail("Used Teal Guitar").get();
        detail.findViewById(R.id.fl_bet).performClick();
        // With only free credit, the bet tap shows a dialog whose sponsored button closes the
        // detail screen.
        DialogUtil.mDialog.findViewById(R.id.btn_gotosponsored).performClick();
        assertTrue(detail.isFinishing());
        // No result data is passed: the result code alone sends home back to the sponsored list,
        // and the credit stays at 5.
        shadowOf(mHome).receiveResult(mDetailIntent, shadowOf(detail).getResultCode(), null);
        waitFor(() -> bet.mDefaultUrl.contains("is_sponsored=1&"));
        assertEquals(5f, SharedPrefUtil.loadFloat(mHome, "PREF_CREDIT", 0), 0.001);
    }

    @Test
    public void theStaffEditsTheirOwnProduct() throws Exception {
        ViewProductDetailActivity detail = open("staff@onedollar.local", "staff-pass", "Purple Phone Case").get();
        detail.findViewById(R.id.imb_edit_toolbar).performClick();
        // Editing opens the sell screen in edit mode, with the product's detail passed as a string
        // that names the product.
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(SellItemActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("INTENT_IS_EDIT_PRODUCT", false));
        assertTrue(edit.getStringExtra("INTENT_PRODUCT_DETAIL").contains("Purple Phone Case"));
    }

    @Test
    public void theTicketListOpensAndClosesAndTheLatestBetsReplayOnReturn() throws Exception {
        ActivityController<ViewProductDetailActivity> controller = open("bob@onedollar.local", "bob-pass", "Red City Bike");
        final ViewProductDetailActivity detail = controller.get();
        // the latest-bets strip plays the bets once, then clears
        final ViewGroup strip = (ViewGroup) detail.findViewById(R.id.ln_latest_bets);
        // mIsStopDisplaying is private; reflection reads it to tell when the strip has played
        // every bet.
        final java.lang.reflect.Field played = ViewProductDetailActivity.class.getDeclaredField("mIsStopDisplaying");
        played.setAccessible(true);
        waitFor(() -> {
            // each bet fades in for 1.5 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return played.getBoolean(detail) && strip.getChildCount() == 0;
        });
        // Tapping the row opens the full ticket list with a tap-to-close hint; tapping the list
        // closes it again.
        detail.findViewById(R.id.rl_listNumberBet).performClick();
        assertTrue(detail.findViewById(R.id.tv_tap_to_close).isShown());
        detail.findViewById(R.id.tv_listNumberBet).performClick();
        assertFalse(detail.findViewById(R.id.tv_tap_to_close).isShown());

        // Pausing and resuming plays the strip again, so a bet line shows once more.
        controller.pause().resume();
        waitFor(() -> text(strip).contains(" bet "));
    }

    @Test
    public void commentsListPagePostAndArriveLive() throws Exception {
        String staff = token("staff@onedollar.local", "staff-pass");
        // Eleven staff comments: the first page shows 10, and the next page adds 1.
        for (int i = 1; i <= 11; i++) {
            http("POST", "products/2/comments/", staff, "comment=Note+" + i);
        }
        ViewProductDetailActivity detail = open("bob@onedollar.local", "bob-pass", "Blue Headphones").get();
        detail.findViewById(R.id.rlViewAllComment).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class, next).setup();
        final CommentActivity comments = controller.get();
        final View list = comments.findViewById(R.id.listview_comment);
        waitFor(() -> count(list) == 10);
        // the end of the list loads the next page
        scrollToEnd(list);
        waitFor(() -> count(list) == 11);
        // an empty comment is not sent
        comments.findViewById(R.id.btnPostComment).performClick();
        idle(10);
        // After idling, the server still counts 11 comments, so the empty post never went out.
        assertEquals(11, new JSONObject(http("GET", "products/2/comments/", staff, null)).getInt("count"));
        // a comment is posted, and comes back over the socket, once, even after the screen was left and resumed
        controller.pause().resume();
        // Resuming reconnects the socket; the post waits until it is connected so the comment can
        // come back over it.
        waitFor(() -> ManagerSocket.getInstance().getSocket().connected());
        idle(25);
        // The real list sits inside the wrapper; selecting row 0 scrolls to the top, so the later
        // wait proves the user's own comment was scrolled into view.
        final ListView rows = (ListView) ((ViewGroup) list).getChildAt(1);
        rows.setSelection(0);
        ((EditText) comments.findViewById(R.id.edtComment)).setText("Mine!");
        comments.findViewById(R.id.btnPostComment).performClick();
        // the answer's toast and the comment over the socket come apart
        waitFor(() -> ShadowToast.showedToast(comments.getString(R.string.post_comment_success)) && count(list) == 12);
        // the user's own comment is scrolled into view
        waitFor(() -> rows.getLastVisiblePosition() == rows.getCount() - 1);
        // another user's comment arrives live
        http("POST", "products/2/comments/", staff, "comment=Good+luck");
        waitFor(() -> count(list) == 13);
        idle(20);
        // Still 13 after idling: the live comment arrived once and was not doubled by the earlier
        // resume.
        assertEquals(13, count(list));
        assertEquals("Good luck", text(adapter(list).getView(12, null, (ViewGroup) list).findViewById(R.id.tvComment)));
        // a pull at the top reloads the first page
        ((ListView) ((ViewGroup) list).getChildAt(1)).setSelection(0);
        idle(2);
        // Back at the top, a downward drag reloads page one, so the first 10 rows replace the 13.
        drag(list, 10, 400);
        waitFor(() -> count(list) == 10);
    }

    @Test
    public void whoBetAsksForAPageOnceWhileItIsOnItsWay() throws Exception {
        HomeActivity home = login("bob@onedollar.local", "bob-pass");
        // The expected row count is the length of the first page of bets that the API returns for
        // product 3.
        int bets = new JSONObject(http("GET", "products/3/bets/", null, null)).getJSONArray("results").length();
        ActivityController<ListUserBetActivity> whoBet = Robolectric.buildActivity(ListUserBetActivity.class,
                new Intent(home, ListUserBetActivity.class).putExtra("INTENT_PRODUCT_ID", 3)).setup();
        // the user looks at another screen and comes back before the first page has come
        whoBet.pause().resume();
        settle();
        assertEquals(bets, count(whoBet.get().findViewById(R.id.listview_whobet)));
    }
}
