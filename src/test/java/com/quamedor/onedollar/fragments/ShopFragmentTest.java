/*
 * Drives the shop tab of HomeActivity under Robolectric, from logging in to loading the product
 * grid, tapping Buy, paying on the card, PayPal or in-app screen, and checking the dialogs, the
 * stored credit and the orders the server holds. The static helpers at the end chain into one flow
 * and are open for reuse: shop waits for the first page and the settings, buy taps a fresh cell
 * and waits for the DialogUtil dialog, and payByCard completes the card screen and passes its
 * result back through receiveResult. State is shared through SharedPrefUtil preferences and
 * through the stub server, which api reaches with the stored PREF_TOKEN. Most steps finish
 * asynchronously, so each check that depends on them comes after a waitFor poll.
 */
package com.quamedor.onedollar.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.CCPaymentActivity;
import com.quamedor.onedollar.activities.EditUserProfileActivity;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.activities.OrderHistoryActivity;
import com.quamedor.onedollar.activities.PGPaymentActivity;
import com.quamedor.onedollar.activities.StartActivity;
import com.quamedor.onedollar.activities.TransactionActivity;
import com.quamedor.onedollar.adapters.ShopProductItemAdapter;
import com.quamedor.onedollar.models.ProductItem;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cardpayment.CardPayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop tab: its list, and buying from it by card, PayPal or in-app purchase, behind the limit and address gates. */
public class ShopFragmentTest extends AppTestBase {

    @Test
    public void theShopTabListsCategoriesProductsTheIntroAndTheBonus() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The bonus preferences are seeded before login so the tab shows the bonus strip: it
        // started now, and a 10f percent is formatted as "10%" inside R.string.bonus_reward.
        SharedPrefUtil.saveLong(app, "PREF_BONUS_TIME_STARTED", System.currentTimeMillis());
        SharedPrefUtil.saveInt(app, "PREF_DISCOUNT_TIME", 30);
        SharedPrefUtil.saveFloat(app, "PREF_DISCOUNT_BONUS_PERCENT", 10f);
        final HomeActivity home = shop(login("ann@onedollar.local", "ann-pass"));
        ViewGroup categories = (ViewGroup) home.findViewById(R.id.category_linear);
        assertEquals("Shop", ((TextView) categories.getChildAt(0)).getText().toString());
        // With no category chosen, the grid lists all three products on the first page.
        assertEquals(3, grid(home).getAdapter().getCount());
        // The intro banner appears only after its text has loaded, so the test polls for it before
        // reading tv_notify_shop.
        waitFor(() -> home.findViewById(R.id.ln_text_notify).getVisibility() == View.VISIBLE);
        assertEquals("Buy in the shop and get bet credits back.", text(home, R.id.tv_notify_shop));
        assertEquals(home.getString(R.string.bonus_reward, "10%"), text(home, R.id.tv_bonus_info));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ln_bonus_countdown).getVisibility());

        // Tapping the second category narrows the grid to that category's one product.
        categories.getChildAt(1).performClick();
        assertEquals(1, grid(home).getAdapter().getCount());
        // a pull reloads the first page in place of the list
        final PullToRefreshGridView pullable = (PullToRefreshGridView) home.findViewById(R.id.gv_cart);
        pull(pullable);
        // The loading header is visible right after the drag, and the next line waits for the
        // reload to hide it again.
        assertEquals(View.VISIBLE, pullable.getLoadingLayoutProxy().getVisibility());
        waitFor(() -> pullable.getLoadingLayoutProxy().getVisibility() == View.GONE);
        // The filtered count is still 1 after the reload, so the first page replaced the list
        // rather than being appended to it.
        assertEquals(1, grid(home).getAdapter().getCount());
        home.findViewById(R.id.tv_close).performClick();
        // The close button hides the whole banner, not only its text.
        assertEquals(View.GONE, home.findViewById(R.id.ln_text_notify).getVisibility());
    }

    @Test
    public void topUpPackagesLoadAtStart() throws Exception {
        final HomeActivity home = login("ann@onedollar.local", "ann-pass");
        // The packages arrive in the background after login and are stored as a JSON array string,
        // and the "" default means they have not arrived yet.
        waitFor(() -> !SharedPrefUtil.loadString(home, "PREF_TOPUP_PACKAGES", "").isEmpty());
        JSONArray packages = new JSONArray(SharedPrefUtil.loadString(home, "PREF_TOPUP_PACKAGES", ""));
        assertEquals(3, packages.length());
        // Index 1 is the second of the three packages, and its package_value is 10.
        assertEquals(10, packages.getJSONObject(1).getInt("package_value"));
    }

    @Test
    public void aCardPaymentOrdersTheProductAndASisterProductComesFree() throws Exception {
        HomeActivity home = shop(login("bob@onedollar.local", "bob-pass"));
        // The credit is read before buying so the reward can be checked as a difference rather
        // than as an absolute balance.
        float credit = SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0f);
        Dialog choice = buy(home, 0);
        // The payment choice dialog shows the price of product 0 as "$22".
        assertEquals("$22", ((TextView) choice.findViewById(R.id.tv_price)).getText().toString());
        choice.findViewById(R.id.btn_cc).performClick();
        Intent cc = shadowOf(home).getNextStartedActivity();
        // The payment is marked as paid before the card screen opens; without this, Pay shows
        // msg_card_not_paid and the screen stays open, as the unpaid test shows.
        CardPayment.setPaid(true);
        payByCard(home, cc);

        // Once the card result is back, the sister offer dialog opens, and tapping its first item
        // takes the free product.
        Dialog sisters = dialog();
        ((ViewGroup) sisters.findViewById(R.id.ln_items)).getChildAt(0).performClick();
        final Dialog[] confirmed = new Dialog[1];
        // The one-element array lets the lambda keep the dialog it found, and the wait ends at the
        // dialog that has a btn_later, which is the order confirmation.
        waitFor(() -> (confirmed[0] = ShadowDialog.getLatestDialog()).findViewById(R.id.btn_later) != null);
        assertEquals(home.getString(R.string.order_confirmation_text, "10"),
                ((TextView) confirmed[0].findViewById(R.id.tv_message)).getText().toString());
        // The reward of 10 is compared with a 0.001 tolerance because the credit is stored as a
        // float.
        assertEquals(credit + 10, SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0f), 0.001);

        confirmed[0].findViewById(R.id.btn_later).performClick();
        Intent history = shadowOf(home).getNextStartedActivity();
        // "Later" leads to the order history, and that screen is then built from the very intent
        // the home screen started.
        assertEquals(OrderHistoryActivity.class.getName(), history.getComponent().getClassName());
        final OrderHistoryActivity orders = Robolectric.buildActivity(OrderHistoryActivity.class, history).setup().get();
        // the free USB cable, then the power bank paid by card
        waitFor(() -> orderRows(orders) == 2);

        // the card order's reward is listed as paid by card
        final ListView list = (ListView) Robolectric.setupActivity(TransactionActivity.class).findViewById(R.id.lv_transaction);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Row 0 is built with a null convertView only to read its payment method label.
        assertEquals("Credit Card", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.type_method)).getText().toString());
    }

    @Test
    public void aSwapTheServerRefusesConfirmsNothing() throws Exception {
        HomeActivity home = shop(login("ann@onedollar.local", "ann-pass"));
        buy(home, 0).findViewById(R.id.btn_cc).performClick();
        CardPayment.setPaid(true);
        // The same card purchase as above, after which swapRefused takes over at the sister offer.
        payByCard(home, shadowOf(home).getNextStartedActivity());
        swapRefused(home);
    }

    @Test
    public void unpaidReturnsLeaveTheBalanceAsItWas() throws Exception {
        HomeActivity home = shop(login("ann@onedollar.local", "ann-pass"));
        float credit = SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0f);
        // The order count is read from the server, so the last check covers orders that the screen
        // might not show.
        String orders = orderCount(home);
        buy(home, 0).findViewById(R.id.btn_cc).performClick();
        CCPaymentActivity card = Robolectric.buildActivity(CCPaymentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        fillCard(card);
        card.findViewById(R.id.btn_pay).performClick();
        // Without CardPayment.setPaid(true), Pay only shows a toast and the card screen does not
        // finish.
        assertEquals(card.getString(R.string.msg_card_not_paid), ShadowToast.getTextOfLatestToast());
        assertFalse(card.isFinishing());

        buy(home, 0).findViewById(R.id.btn_paypal).performClick();
        Intent paypal = shadowOf(home).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), paypal.getComponent().getClassName());
        // Handing RESULT_CANCELED back to the opener stands for a PayPal payment the user gave up.
        shadowOf(home).receiveResult(paypal, Activity.RESULT_CANCELED, null);

        settle();
        // With the flag off, Buy skips the choice dialog and starts the next screen straight away,
        // which is the in-app purchase screen here.
        SharedPrefUtil.saveBoolean(home, "PREF_NEED_TO_SHOW_CC_PAYMENT", false);
        cell(home, 0).findViewById(R.id.rl_buy).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        PGPaymentActivity inApp = Robolectric.buildActivity(PGPaymentActivity.class, next[0]).setup().get();
        inApp.findViewById(R.id.btn_google).performClick();
        // An unpaid in-app purchase also ends in a toast.
        assertEquals(inApp.getString(R.string.msg_purchase_not_paid), ShadowToast.getTextOfLatestToast());

        assertFalse(DialogUtil.isShowing());
        // The delta of 0 requires the credit to be exactly unchanged, and the next line requires
        // the server's count to be unchanged after all three failed attempts.
        assertEquals(credit, SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0f), 0);
        assertEquals(orders, orderCount(home));
    }

    @Test
    public void aDeliveryAddressAndTheDailyLimitGateBuying() throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // A new account is signed up so that it has no delivery address yet and no orders for the
        // day.
        HomeActivity home = shop(Robolectric.buildActivity(HomeActivity.class,
                submit(start, "buyer@onedollar.local", "buyer-pass", R.id.btn_sign_up)).setup().get());
        // the gift card ships nothing: no address asked
        buy(home, 2);
        // Product 2 opened its payment choice without asking for an address, and that dialog is
        // dismissed before the next tap.
        DialogUtil.dismissDialog();
        cell(home, 0).findViewById(R.id.rl_buy).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(EditUserProfileActivity.class.getName(), next[0].getComponent().getClassName());
        // The key spelling has to match the extra exactly, or getBooleanExtra falls back to false.
        assertTrue(next[0].getBooleanExtra("EXTRA_FORCE_UDPATE_ADDRESS_FROM_BUYING_SCREEN", false));
        final EditUserProfileActivity address = Robolectric.buildActivity(EditUserProfileActivity.class, next[0]).setup().get();
        int[] fields = {R.id.et_edit_profile_first_name, R.id.et_edit_profile_last_name, R.id.et_edit_profile_mobile,
                R.id.et_edit_profile_street1, R.id.et_edit_profile_postcode, R.id.et_edit_profile_province_state, R.id.et_edit_profile_city};
        // All seven address fields are filled, each with "Field " plus its view id.
        for (int field : fields) {
            ((EditText) address.findViewById(field)).setText("Field " + field);
        }
        address.findViewById(R.id.imb_setting_toolbar).performClick();
        waitFor(address::isFinishing);
        // Passing the profile screen's result back to the home screen resumes the interrupted
        // purchase, which then opens product 0's payment choice at "$22".
        shadowOf(home).receiveResult(next[0], shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        assertEquals("$22", ((TextView) dialog().findViewById(R.id.tv_price)).getText().toString());
        DialogUtil.dismissDialog();

        // $500 a day at most: fifty $10 gift cards reach it
        for (int i = 0; i < 50; i++) {
            // Each order carries its own paypal_id, from PAY-0 to PAY-49, and is posted straight
            // to the server with this user's token.
            api("POST", "shop/orders/", token(home), "{\"product\": 104, \"paypal_id\": \"PAY-" + i + "\"}");
        }
        cell(home, 0).findViewById(R.id.rl_buy).performClick();
        // The limit notice is a support-library AlertDialog rather than the DialogUtil dialog, so
        // the wait checks the dialog's class.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("You reached today's payment limit. Please try again tomorrow.", message.getText().toString());
    }

    @Test
    public void aShopRowRecycledForAnItemWithoutPhotoGetsNoEarlierPhoto() throws Exception {
        // The first item has one photo and the second has none; the second is built with the
        // default constructor, so it has no photos.
        ProductItem red = new Gson().fromJson("{\"photos\": [{\"image\": \"http://localhost:8765/media/red.png\"}]}", ProductItem.class);
        ShopProductItemAdapter items = new ShopProductItemAdapter(RuntimeEnvironment.getApplication(), null);
        items.setData(Arrays.asList(red, new ProductItem()));
        // Both rows are created for the photo-less item at index 1, so each starts out with the
        // placeholder.
        final View row = items.getView(1, null, null), other = items.getView(1, null, null);
        for (View laidOut : new View[]{row, other}) {
            // Each row is measured and laid out at 200 by 200 pixels, and then rebound to the red
            // item, which starts loading its photo into it.
            laidOut.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            laidOut.layout(0, 0, 200, 200);
            items.getView(0, laidOut, null);
        }
        // the first row is rebound to the item without photo while its photo still loads; the other's load ends with it
        Drawable placeholder = ((ImageView) items.getView(1, row, null).findViewById(R.id.imv_image)).getDrawable();
        waitFor(() -> ((ImageView) other.findViewById(R.id.imv_image)).getDrawable() != null);
        // The row that was rebound still holds the same placeholder instance after the other row's
        // load has finished, so the late photo did not land in it.
        assertSame(placeholder, ((ImageView) row.findViewById(R.id.imv_image)).getDrawable());
    }

    // ---- the user's steps

    /** Waits for the shop tab's first page, and for the settings (which ask for the payment choice). */
    public static HomeActivity shop(final HomeActivity home) throws Exception {
        // Both conditions must hold: the grid's adapter has at least one product, and the settings
        // have set PREF_NEED_TO_SHOW_CC_PAYMENT, which makes Buy open the payment choice.
        waitFor(() -> grid(home) != null && grid(home).getAdapter() != null && grid(home).getAdapter().getCount() > 0
                && SharedPrefUtil.loadBoolean(home, "PREF_NEED_TO_SHOW_CC_PAYMENT", false));
        return home;
    }

    static GridView grid(Activity activity) {
        View view = activity.findViewById(R.id.gv_cart);
        // The id names the PullToRefreshGridView wrapper, and the adapter sits on its inner
        // GridView; the method returns null while the tab's layout is not yet there.
        return view == null ? null : ((PullToRefreshGridView) view).getRefreshableView();
    }

    public static View cell(HomeActivity home, int index) {
        // Each call builds a new cell with no recycled view, and it is bound to the item at that
        // index.
        return grid(home).getAdapter().getView(index, null, grid(home));
    }

    /** Taps a product's Buy and returns the payment choice it leads to. */
    public static Dialog buy(HomeActivity home, int index) throws Exception {
        cell(home, index).findViewById(R.id.rl_buy).performClick();
        // The returned dialog is the latest one shown after DialogUtil reports a dialog as
        // showing.
        return dialog();
    }

    /** The sister offer's swap for cash, once another device of the user's has taken the free item: nothing is confirmed. */
    public static void swapRefused(Context user) throws Exception {
        Dialog sisters = dialog();
        // Transaction type 8 is posted as the same user from outside the app before the swap
        // button is tapped.
        api("POST", "shop/get/dollars/", token(user), "{\"transaction_type\": 8}");
        sisters.findViewById(R.id.btn_swap_for_cash).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is captured right after the tap and awaited until it closes, and
        // after that no DialogUtil dialog may be showing.
        waitFor(() -> !progress.isShowing());
        assertFalse(DialogUtil.isShowing());
    }

    public static Dialog dialog() throws Exception {
        waitFor(DialogUtil::isShowing);
        // This takes the latest shadow dialog as the DialogUtil one, so it is right only if no
        // other dialog opened after it.
        return ShadowDialog.getLatestDialog();
    }

    static void fillCard(Activity card) {
        ((EditText) card.findViewById(R.id.edt_card_number)).setText("4242424242424242");
        ((EditText) card.findViewById(R.id.edt_expiry)).setText("12/30");
        ((EditText) card.findViewById(R.id.edt_cvc)).setText("123");
    }

    /** Pays on the card screen that intent opens and hands its result back to the screen that opened it. */
    public static void payByCard(Activity opener, Intent intent) throws Exception {
        // The card screen is built from the intent the opener started, so its result can be routed
        // back through that same intent.
        final CCPaymentActivity card = Robolectric.buildActivity(CCPaymentActivity.class, intent).setup().get();
        fillCard(card);
        card.findViewById(R.id.btn_pay).performClick();
        // The screen finishes only after a successful payment, so this wait never ends unless the
        // payment is marked paid.
        waitFor(card::isFinishing);
        shadowOf(opener).receiveResult(intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
    }

    static void pull(View view) {
        // The four events share one down time and are spaced 50 ms apart at x 100.
        long t = SystemClock.uptimeMillis();
        // The drag goes down from y 10 to y 400, a 390 pixel pull, and lifts at 400 with no
        // further movement, which sets off the refresh.
        float[] ys = {10, 40, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
        }
    }

    static int orderRows(Activity orders) {
        View list = orders.findViewById(R.id.listview_history);
        // The history view is a PullToRefreshListView, and its inner ListView holds the order
        // rows.
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) list).getRefreshableView().getAdapter().getCount();
    }

    static String orderCount(Context user) throws Exception {
        // The server's count field is kept as a string, and callers only compare it for equality.
        return new org.json.JSONObject(api("GET", "shop/orders/", token(user), null)).getString("count");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String token(Context context) {
        // The token is "" when none is saved.
        return SharedPrefUtil.loadString(context, "PREF_TOKEN", "");
    }

    /** Calls stubs/server directly, as another device of the same user would. */
    public static String api(String method, String path, String token, String json) throws Exception {
        // The call goes through the base class's server with the same token the app uses.
        return server(method, path, token, json);
    }

    @Test
    public void aFreeItemChosenOfflineConfirmsNothing() throws Exception {
        HomeActivity home = shop(login("bob@onedollar.local", "bob-pass"));
        buy(home, 0).findViewById(R.id.btn_cc).performClick();
        CardPayment.setPaid(true);
        payByCard(home, shadowOf(home).getNextStartedActivity());
        Dialog sisters = dialog();
        // With no active network, tapping the free item must not open any dialog.
        shadowOf((android.net.ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((ViewGroup) sisters.findViewById(R.id.ln_items)).getChildAt(0).performClick();
        assertFalse(DialogUtil.isShowing());
    }
}
