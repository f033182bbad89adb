/*
 * Robolectric tests that drive the home screen against a local server and read its views back with
 * the static helpers at the bottom, which the rewards history tests also call. Each test builds a
 * HomeActivity, polls with waitFor until the server's answers have reached the views, and only
 * then asserts. The helpers reach a pull-to-refresh view's inner grid or list as its child 1, and
 * read its adapter for counts, items and cells. text flattens a visible view tree into one string,
 * so checks can match on the words a user sees. Products are seeded first over raw HTTP, as
 * another device would.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.fragments.HowWorkFragment;
import com.quamedor.onedollar.fragments.SearchFragment;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: tabs from the server, the first-run tours, the search screen, a push opened from the tray. */
public class HomeActivityTest extends AppTestBase {

    @Test
    public void homeShowsTheServersTabsSettingsBadgesAndTicker() throws Exception {
        final HomeActivity first = login("ann@onedollar.local", "ann-pass");
        // the tabs are named from the settings, which a first start may get after its tabs: the next start names them
        waitFor(() -> !SharedPrefUtil.loadString(first, "PREF_TYPE_SHOP_TEXT", "").isEmpty());
        // A fresh activity built after the settings are stored, so its tabs are named from them;
        // the first one is only used to wait for that.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TabLayout tabs = (TabLayout) home.findViewById(R.id.tab_layout);
        // ann's seeded chat with bob is unread: the inbox badge; the settings' bet intro with her credit; each its own call
        waitFor(() -> tabs.getTabCount() == 4 && text(home.findViewById(R.id.ln_text_latest_bets)).contains(" spent $1 on ")
                && "1".equals(((TextView) home.findViewById(R.id.tv_number_message)).getText().toString())
                && text(home.findViewById(R.id.viewpager_home)).contains("You have $5 to bet."));
        // Tab 1 is not checked here.
        assertEquals("Shop", text(tabs.getTabAt(0).getCustomView()));
        assertEquals("Bet", text(tabs.getTabAt(2).getCustomView()));
        assertEquals("Earn", text(tabs.getTabAt(3).getCustomView()));

        // a non-staff user's "+" opens "How it works"
        home.findViewById(R.id.iv_add).performClick();
        // Two frames let the transaction started by the tap take effect before the fragment's
        // hidden state is read.
        idle(2);
        // fragment() only returns once a HowWorkFragment is attached, so this checks that it is
        // the one shown, not only that it exists.
        assertFalse(fragment(home, HowWorkFragment.class).isHidden());
        assertEquals(home.getString(R.string.how_it_works), ((TextView) home.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void theFirstRunToursShowOnce() throws Exception {
        final HomeActivity home = login("ann@onedollar.local", "ann-pass");
        final ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager_home);
        // first start: the bet tab opens on the sponsored list
        waitFor(() -> pager.getCurrentItem() == 2);
        // No tour dialog on the first start.
        assertFalse(DialogUtil.isShowing());
        // second start: the club tour
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> DialogUtil.isShowing() && DialogUtil.mDialog.findViewById(R.id.btn_show_me_first) != null);
        // Answering the tour here is what the third start relies on to show none.
        DialogUtil.mDialog.findViewById(R.id.btn_show_me_first).performClick();
        // third start: no tour, once its tabs have come
        final HomeActivity third = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> ((TabLayout) third.findViewById(R.id.tab_layout)).getTabCount() == 4);
        // 60 frames of at least 20 ms each, over a second, give a late tour dialog time to appear
        // before the check that none did.
        idle(60);
        assertFalse(DialogUtil.isShowing());
    }

    @Test
    public void searchByTextSortAndCategoryPagesTheResultsAndBetsFromThem() throws Exception {
        // The token comes from a form-encoded POST to users/login/.
        String bob = token("bob@onedollar.local", "bob-pass");
        // Twelve kites priced 11 to 22 in category 11; with pages of ten, the last two come only
        // with the next page.
        for (int i = 1; i <= 12; i++) {
            list(bob, "Kite " + i, 10 + i, 11);
        }
        final HomeActivity home = login("staff@onedollar.local", "staff-pass");
        home.findViewById(R.id.iv_search).performClick();
        final SearchFragment search = fragment(home, SearchFragment.class);
        // gv_cart is the pull-to-refresh view whose child 1 is the GridView read by count and
        // item.
        final View results = search.getView().findViewById(R.id.gv_cart);
        // text alone: no sort chosen
        ((EditText) home.findViewById(R.id.edittext_searh)).setText("skateboard");
        home.findViewById(R.id.iv_done).performClick();
        // The skateboard is seeded server data; this test lists only kites.
        waitFor(() -> count(results) == 1);
        assertEquals("Orange Skateboard", item(results, 0).getTitle());

        // text, sort and category
        home.findViewById(R.id.iv_search).performClick();
        // Waiting for "Bikes" makes sure the category rows have loaded before click looks for one.
        waitFor(() -> text(search.getView().findViewById(R.id.ln_category)).contains("Bikes"));
        ((EditText) home.findViewById(R.id.edittext_searh)).setText("kite");
        // click matches a row only when that row's whole text equals the label.
        click(search.getView().findViewById(R.id.ln_sortby), home.getString(R.string.biggest_values));
        click(search.getView().findViewById(R.id.ln_category), "Bikes");
        home.findViewById(R.id.iv_done).performClick();
        // isShown also requires the grid to be visible again once the search panel closes.
        waitFor(() -> count(results) == 10 && results.isShown());
        assertTrue(text(search.getView().findViewById(R.id.tv_textsearch)).contains("kite - " + home.getString(R.string.biggest_values)));
        // Kite 12, at 22, has the biggest price of the kites, so it sorts first.
        assertEquals("Kite 12", item(results, 0).getTitle());
        // a pull up at the end loads the next page
        ((GridView) ((ViewGroup) results).getChildAt(1)).setSelection(9);
        idle(5);
        // The drag runs from y 400 up to y 10 in ten steps.
        drag(results, 400, 10);
        waitFor(() -> count(results) == 12);

        // a bet from the results takes a credit and shows the ticket
        settle();
        // Read only after settle(), so no answer still in flight can change PREF_CREDIT between
        // this read and the check below.
        final float credit = SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0);
        // betOn taps a cell built from the adapter, so Kite 3 need not be on screen.
        betOn(results, "Kite 3");
        waitFor(() -> SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0) == credit - 1);
        // The header money text must match the stored credit as formatted by
        // CommonUtil.formatFloat, with a leading "$".
        assertEquals("$" + CommonUtil.formatFloat(credit - 1), text(home.findViewById(R.id.tv_money)));
        // The index is looked up by title again rather than reused, since the list is read after
        // the bet's answer.
        assertEquals(1, item(results, indexOf(results, "Kite 3")).getCurrentUserBets().size());

        // the used status alone: the used guitar
        home.findViewById(R.id.iv_search).performClick();
        // The text is cleared below, so only the used status filters this search.
        search.getView().findViewById(R.id.radiocheck_use).performClick();
        ((EditText) home.findViewById(R.id.edittext_searh)).setText("");
        home.findViewById(R.id.iv_done).performClick();
        waitFor(() -> "Used Teal Guitar".equals(item(results, 0).getTitle()));
        assertEquals(1, count(results));

        // the next search keeps no sort, category or status of the last, and sends its text as text
        home.findViewById(R.id.iv_search).performClick();
        ((EditText) home.findViewById(R.id.edittext_searh)).setText("lamp");
        home.findViewById(R.id.iv_done).performClick();
        // Each search must also reset the last one's filters, or the lamp would not be the single
        // result.
        waitFor(() -> count(results) == 1 && "Green Desk Lamp".equals(item(results, 0).getTitle()));
        home.findViewById(R.id.iv_search).performClick();
        ((EditText) home.findViewById(R.id.edittext_searh)).setText("50% off");
        home.findViewById(R.id.iv_done).performClick();
        // The percent sign and space must reach the server as literal text; with no match the app
        // shows its no-result toast.
        waitFor(() -> "Can't find result".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPushOpenedFromTheTrayIsHandledOnce() throws Exception {
        // submit logs in through the start screen and returns the intent it starts; the extras
        // added next make it look like a push opened from the tray.
        Intent next = submit(Robolectric.setupActivity(StartActivity.class), "ann@onedollar.local", "ann-pass", R.id.btn_login);
        next.putExtra("type", "INTENT_TYPE_PUSH_SECOND_CHANCE").putExtra("body", "A second chance!");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        final HomeActivity home = controller.get();
        // The push must open the rewards history.
        waitFor(() -> {
            Intent started = shadowOf(home).getNextStartedActivity();
            return started != null && RewardsHistoryActivity.class.getName().equals(started.getComponent().getClassName());
        });
        // Pausing and resuming runs the lifecycle again with the same intent, which must not
        // handle the push a second time.
        controller.pause().resume();
        idle(30);
        // Drains every intent started since; none may open the rewards history again.
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertFalse(RewardsHistoryActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    // ---- helpers, also used by the other tests

    /** Runs the app for n frames, 20 ms apart. */
    public static void idle(int n) throws Exception {
        // The real sleep gives background threads wall-clock time as well as the app's frames.
        for (int i = 0; i < n; i++) {
            frame();
            Thread.sleep(20);
        }
    }

    /** All the texts a view shows, joined by spaces. */
    public static String text(View view) {
        // Views that are INVISIBLE or GONE, and everything under them, add nothing.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView, including subclasses such as EditText, gives its own text and its children
        // are not walked.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                // Empty texts are skipped so no double spaces appear: children "Shop", "" and
                // "Bet" give "Shop Bet".
                if (t.length() > 0) {
                    out.append(out.length() > 0 ? " " : "").append(t);
                }
            }
        }
        return out.toString();
    }

    /** Taps the row under the view that shows the text. */
    public static void click(View parent, String label) {
        // Only direct children are compared, by whole text, so a row showing "Bikes 3" does not
        // match "Bikes".
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (text(group.getChildAt(i)).equals(label)) {
                group.getChildAt(i).performClick();
                return;
            }
        }
        // The failure message lists the texts the view actually showed.
        throw new AssertionError("no row " + label + " in " + text(parent));
    }

    /** The fragment of that class on the home screen or in its tabs (once the tabs have come, which may take long on a busy machine). */
    public static <T extends Fragment> T fragment(final HomeActivity home, final Class<T> type) throws Exception {
        // A one-slot array lets the lambda hand its find back to the method.
        final Fragment[] found = new Fragment[1];
        Callable<Boolean> there = () -> {
            // Each top fragment's children are checked, then the fragment itself, so if both match
            // the top fragment wins; among several matches the last one scanned is kept.
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    found[0] = type.isInstance(child) ? child : found[0];
                }
                found[0] = type.isInstance(f) ? f : found[0];
            }
            return found[0] != null;
        };
        // If the first wait fails with an AssertionError, the wait runs once more; a second
        // failure is thrown to the test.
        try {
            waitFor(there);
        } catch (AssertionError slow) {
            waitFor(there);
        }
        return type.cast(found[0]);
    }

    /** The adapter of a pull-to-refresh grid or list. */
    public static ListAdapter adapter(View pullToRefresh) {
        // Child 1 is where these pull-to-refresh views hold their inner AbsListView.
        return ((android.widget.AbsListView) ((ViewGroup) pullToRefresh).getChildAt(1)).getAdapter();
    }

    public static int count(View pullToRefresh) {
        return adapter(pullToRefresh).getCount();
    }

    public static Result item(View pullToRefresh, int position) {
        // Items are cast to Result, so this only works on lists of products.
        return (Result) adapter(pullToRefresh).getItem(position);
    }

    public static int indexOf(View pullToRefresh, String title) {
        // Scans from the top and returns the first match, so of two equal titles the lower index
        // wins.
        for (int i = 0; i < count(pullToRefresh); i++) {
            if (item(pullToRefresh, i).getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** Taps the bet button of the product's cell. */
    public static void betOn(View pullToRefresh, String title) {
        ViewGroup grid = (ViewGroup) ((ViewGroup) pullToRefresh).getChildAt(1);
        // getView with a null convertView builds a fresh cell bound to that item, and the tap goes
        // to that cell's listener.
        adapter(pullToRefresh).getView(indexOf(pullToRefresh, title), null, grid).findViewById(R.id.rl_bet).performClick();
    }

    /** Swipes the list to its last row and lets it come to rest. */
    public static void scrollToEnd(View pullToRefresh) throws Exception {
        android.widget.AbsListView list = (android.widget.AbsListView) ((ViewGroup) pullToRefresh).getChildAt(1);
        // The scroll starts, then 40 idles of 100 ms give it four seconds of main-looper time to
        // finish.
        list.smoothScrollToPosition(list.getCount() - 1);
        for (int i = 0; i < 40; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** A finger drags over the view from y0 to y1: a pull. */
    public static void drag(View view, float y0, float y1) {
        // All events share the down time t; the ten moves are 40 ms apart in equal steps, so a
        // drag from 400 to 10 passes 361, 322 and so on down to 10.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, 20, y0 + (y1 - y0) * i / 10, 0));
        }
        // held still before the finger lifts: no fling
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 20, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, 20, y1, 0));
    }

    /** Calls stubs/server as another device would, and returns its answer. */
    public static String http(String method, String path, String token, String form) throws Exception {
        // Passes straight through to AppTestBase.server.
        return server(method, path, token, form);
    }

    public static String token(String email, String password) throws Exception {
        // The login answer is a JSON object whose "token" field is returned.
        return new JSONObject(http("POST", "users/login/", null, "email=" + email + "&password=" + password)).getString("token");
    }

    /** Lists an item with one photo, as a multipart POST products/ (the server wants a photo); returns its id. */
    public static int list(String token, String title, int price, int category) throws Exception {
        // Goes to localhost:8765 directly instead of through server(), so it can send multipart
        // bytes.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/api/products/").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        c.setDoOutput(true);
        // Each part is a boundary line, a Content-Disposition header with the field name and an
        // optional filename, a blank line, then the value.
        String part = "--b0\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
        // The photos part is named "v.png" and holds the three bytes "png"; the body ends with the
        // closing boundary "--b0--".
        c.getOutputStream().write((String.format(part, "title", "", title) + String.format(part, "price", "", price)
                + String.format(part, "category", "", category) + String.format(part, "photos", "; filename=\"v.png\"", "png")
                + "--b0--\r\n").getBytes("UTF-8"));
        // The \A delimiter makes next() read the whole answer, whose "id" is the new product.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getInt("id");
    }
}
