/*
 * Tests the shop product screen, paying there by PayPal, card, or in-app billing, and the orders,
 * transactions, order history and rewards screens those payments feed. PayPal's own activity is
 * never run. payPalApproved builds the result it would return, and the card and billing stubs are
 * switched to paid through setPaid. Shared steps come from ShopFragmentTest and AccountTest. This
 * class in turn offers product, productScreen, rows, newest and payPalApproved to other tests.
 * Server state is checked through the API, taking the first item of a list as the newest.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.LatestBetOnProductsAdapter;
import com.quamedor.onedollar.models.OrderHistory;
import com.quamedor.onedollar.models.ProductBetLatestItem;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import billing.InAppBilling;
import cardpayment.CardPayment;

import static com.quamedor.onedollar.activities.AccountTest.openDrawer;
import static com.quamedor.onedollar.fragments.ShopFragmentTest.api;
import static com.quamedor.onedollar.fragments.ShopFragmentTest.buy;
import static com.quamedor.onedollar.fragments.ShopFragmentTest.cell;
import static com.quamedor.onedollar.fragments.ShopFragmentTest.dialog;
import static com.quamedor.onedollar.fragments.ShopFragmentTest.payByCard;
import static com.quamedor.onedollar.fragments.ShopFragmentTest.shop;
import static com.quamedor.onedollar.fragments.ShopFragmentTest.swapRefused;
import static com.quamedor.onedollar.fragments.ShopFragmentTest.text;
import static com.quamedor.onedollar.fragments.ShopFragmentTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A shop product's screen and paying there, then the orders and transactions it leaves. */
public class ShopOrderTest extends AppTestBase {

    @Test
    public void theProductScreenShowsTheItemItsVariantsAndWhatOthersBetOn() throws Exception {
        // Category tab 1, first grid cell; the checks read the title, prices, delivery line,
        // reward and seller shown.
        final ShopProductDetailActivity product = product(shop(login("ann@onedollar.local", "ann-pass")), 1, 0);
        assertEquals("Red T-Shirt", text(product, R.id.tv_title));
        assertEquals("USD15.00", text(product, R.id.tv_buying_price));
        assertEquals("USD25", text(product, R.id.tv_retail_price));
        assertTrue(text(product, R.id.tv_delivery_fee).startsWith("US$3 - ships by "));
        assertEquals("$6", text(product, R.id.tv_earn_rewards_text));
        assertEquals("bob", text(product, R.id.tvUserName));
        // The variants sit in the first TableRow of tb_uniques; child 1 of that row is the one
        // checked here.
        TableRow variants = (TableRow) ((ViewGroup) product.findViewById(R.id.tb_uniques)).getChildAt(0);
        assertEquals("L - Red", ((TextView) variants.getChildAt(1).findViewById(R.id.tv_text_unique)).getText().toString());
        // Related products load separately, so the grid is polled until it has rows.
        waitFor(() -> ((GridView) product.findViewById(R.id.gv_related_product)).getAdapter().getCount() > 0);

        product.findViewById(R.id.tv_find_out_more).performClick();
        assertEquals("Find out more", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        product.findViewById(R.id.imv_report).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent report = shadowOf(product).getNextStartedActivity();
        assertEquals(ReportListingActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(103, report.getIntExtra("INTENT_ID_USER_OR_PRODUCT_REPORT", 0));
    }

    @Test
    public void theChosenVariantIsChargedAndOrderedAndItsFreeItemSwapsForCash() throws Exception {
        final HomeActivity home = shop(login("ann@onedollar.local", "ann-pass"));
        // The controller is kept, not just the activity, so the screen can be paused and resumed
        // below.
        ActivityController<ShopProductDetailActivity> screen = productScreen(home, 1, 0);
        final ShopProductDetailActivity product = screen.get();
        final ViewGroup variants = (ViewGroup) product.findViewById(R.id.tb_uniques);
        ((TableRow) variants.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("USD16.00", text(product, R.id.tv_buying_price));
        // back on the screen, as after filling in an address, the product reloads and the choice stays
        final View shown = variants.getChildAt(0);
        screen.pause().resume();
        waitFor(() -> variants.getChildAt(0) != shown);
        assertEquals("USD16.00", text(product, R.id.tv_buying_price));
        // the payment screen charges it; the settings of the home screen and its event tab have landed
        settle();
        // With this flag off, the buy button leads to PGPaymentActivity here, not to the choice
        // dialog that the other tests answer.
        SharedPrefUtil.saveBoolean(home, "PREF_NEED_TO_SHOW_CC_PAYMENT", false);
        product.findViewById(R.id.fr_buying_btn).performClick();
        final Intent[] next = new Intent[1];
        // The lambda both polls for and captures the started intent; the array slot carries it out
        // of the lambda.
        waitFor(() -> (next[0] = shadowOf(product).getNextStartedActivity()) != null);
        PGPaymentActivity pay = Robolectric.buildActivity(PGPaymentActivity.class, next[0]).setup().get();
        assertEquals("$16", text(pay, R.id.tv_price));
        pay.findViewById(R.id.btn_paypal).performClick();
        Intent payPal = shadowOf(pay).getNextStartedActivity();
        // The pay screen gets PayPal's approval first, then its own result is forwarded to the
        // product screen, in the same order Android would deliver them.
        shadowOf(pay).receiveResult(payPal, Activity.RESULT_OK, payPalApproved(payPal, "PAY-16"));
        shadowOf(product).receiveResult(next[0], shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());

        // The swap dialog follows the paid order; swapping leads to a confirmation dialog, found
        // by its later button.
        dialog().findViewById(R.id.btn_swap_for_cash).performClick();
        final Dialog[] confirmed = new Dialog[1];
        waitFor(() -> (confirmed[0] = ShadowDialog.getLatestDialog()).findViewById(R.id.btn_later) != null);
        // the T-shirt's $6 and the swapped $2
        assertEquals(product.getString(R.string.order_confirmation_text, "8"),
                ((TextView) confirmed[0].findViewById(R.id.tv_message)).getText().toString());
        // The newest order records the chosen variant and its $16 price, not the default variant's
        // $15.
        JSONObject order = newest("shop/orders/", product);
        assertEquals("TS-L-RED", order.getString("variation"));
        assertEquals(16, order.getDouble("amount"), 0);
        // The newest transaction has type 8.
        assertEquals(8, newest("transactions/", product).getInt("transaction_type"));

        // a first order makes the user a club member, as the drawer then says
        confirmed[0].findViewById(R.id.btn_later).performClick();
        // After the first order, the drawer shows the club member row and hides the invitation to
        // join.
        openDrawer(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_club_member).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_become_club_member).getVisibility());
    }

    @Test
    public void aSwapTheServerRefusesConfirmsNothing() throws Exception {
        ShopProductDetailActivity product = product(shop(login("bob@onedollar.local", "bob-pass")), 0, 0);
        product.findViewById(R.id.fr_buying_btn).performClick();
        dialog().findViewById(R.id.btn_cc).performClick();
        // The card stub reports success, so payByCard completes the payment; swapRefused then
        // checks that a refused swap confirms nothing.
        CardPayment.setPaid(true);
        payByCard(product, shadowOf(product).getNextStartedActivity());
        swapRefused(product);
    }

    /** PayPal's PaymentActivity answers with the SDK's own confirmation of the payment it was given, approved. */
    static Intent payPalApproved(Intent payPal, String paymentId) throws Exception {
        // These PayPal SDK constructors are not public, so reflection with setAccessible builds
        // the objects.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        // Reuses the PayPalPayment that the app put into EXTRA_PAYMENT, so the amount the app
        // reads back is its own; the proof's state is "approved" and its id is the one given,
        // later stored as the order's transaction_id.
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation.newInstance("mock",
                payPal.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT), proof.newInstance("approved", paymentId, "2026-12-15T01:00:00Z", "sale", null)));
    }

    @Test
    public void aPayPalPaymentOrdersTheProduct() throws Exception {
        final HomeActivity home = shop(login("bob@onedollar.local", "bob-pass"));
        ShopProductDetailActivity product = product(home, 0, 0);
        product.findViewById(R.id.fr_buying_btn).performClick();
        dialog().findViewById(R.id.btn_paypal).performClick();
        Intent payPal = shadowOf(product).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payPal.getComponent().getClassName());
        // Answers the PayPal start as if the user had approved it.
        shadowOf(product).receiveResult(payPal, Activity.RESULT_OK, payPalApproved(payPal, "PAY-77"));
        // A swap dialog appearing means the order was created.
        waitFor(() -> dialog().findViewById(R.id.btn_swap_for_cash) != null);
        assertEquals("PAY-77", newest("shop/orders/", product).getString("transaction_id"));

        // then the gift card, which has no variants, from the shop tab
        DialogUtil.dismissDialog();
        // buy() opens the payment choice for the third shop cell from the home screen itself, so
        // here it is the home screen that starts PayPal and gets the answer.
        buy(home, 2).findViewById(R.id.btn_paypal).performClick();
        Intent card = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(card, Activity.RESULT_OK, payPalApproved(card, "PAY-78"));
        // The order is posted asynchronously, so the newest order is polled until it carries the
        // new payment id.
        waitFor(() -> "PAY-78".equals(newest("shop/orders/", home).getString("transaction_id")));
    }

    @Test
    public void anInAppPurchaseOrdersTheProduct() throws Exception {
        final HomeActivity home = shop(login("staff@onedollar.local", "staff-pass"));
        final ShopProductDetailActivity product = product(home, 0, 0);
        // the home screen and its event tab each load settings/ at the start; both have landed
        settle();
        SharedPrefUtil.saveBoolean(home, "PREF_NEED_TO_SHOW_CC_PAYMENT", false);
        product.findViewById(R.id.fr_buying_btn).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(product).getNextStartedActivity()) != null);
        final PGPaymentActivity pay = Robolectric.buildActivity(PGPaymentActivity.class, next[0]).setup().get();
        // This user's price is $22.
        assertEquals("$22", text(pay, R.id.tv_price));
        // The billing stub reports the purchase as paid.
        InAppBilling.setPaid(true);
        pay.findViewById(R.id.btn_google).performClick();
        // The pay screen finishes once billing completes; only then are its result code and intent
        // set to forward.
        waitFor(pay::isFinishing);
        shadowOf(product).receiveResult(next[0], shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());

        assertTrue(dialog().findViewById(R.id.btn_swap_for_cash) != null);
        JSONObject order = newest("shop/orders/", product);
        assertEquals(101, order.getInt("product"));
        // The stored transaction id starts with "GPA.".
        assertTrue(order.getString("transaction_id").startsWith("GPA."));
    }

    @Test
    public void orderHistoryListsOrdersWithTheirAddressAndProduct() throws Exception {
        // Signs up a fresh user through StartActivity; the intent submit returns then starts
        // HomeActivity.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, submit(Robolectric.setupActivity(StartActivity.class),
                "orders@onedollar.local", "orders-pass", R.id.btn_sign_up)).setup().get();
        // settings/ arrive after the start, with the intro text
        waitFor(() -> !SharedPrefUtil.loadString(home, "PREF_TEXT_ORDER_HISTORY_INTRO", "").isEmpty());
        // Creates the order directly through the API, with a variant id, so the history has
        // exactly one row.
        api("POST", "shop/orders/", token(home), "{\"product\": 103, \"paypal_id\": \"PAY-1\", \"unique_id\": \"TS-M-RED\"}");
        home.findViewById(R.id.ll_order_history).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        final OrderHistoryActivity orders = Robolectric.buildActivity(OrderHistoryActivity.class, opened).setup().get();
        waitFor(() -> rows(orders).getAdapter().getCount() == 1);
        assertEquals("Your orders and the credits they earned.", text(orders, R.id.tv_order_intro));
        // A fresh row view from the adapter is enough to check and click its fields.
        View row = rows(orders).getAdapter().getView(0, null, rows(orders));
        assertEquals("M - Red", ((TextView) row.findViewById(R.id.tv_size)).getText().toString());
        assertEquals("$15", ((TextView) row.findViewById(R.id.tv_amount)).getText().toString());

        row.findViewById(R.id.tv_ship_address).performClick();
        TextView address = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(address.getText().toString().startsWith("Full name: "));
        // The product image opens the shop product with id 103, the product of the order.
        row.findViewById(R.id.imv_product_image).performClick();
        assertEquals(103, shadowOf(orders).getNextStartedActivity().getIntExtra("EXTRA_SHOP_PRODUCT_ID", 0));

        // a refused call closes the loading view too
        SharedPrefUtil.saveString(home, "PREF_TOKEN", "expired");
        // A second history screen built from the same intent now loads with the expired token.
        final OrderHistoryActivity refused = Robolectric.buildActivity(OrderHistoryActivity.class, opened).setup().get();
        waitFor(() -> refused.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        // and a refused pull, or one made offline, closes its indicator
        final View pulled = refused.findViewById(R.id.listview_history), indicator = ((ViewGroup) pulled).getChildAt(0);
        RewardsHistoryActivityTest.pull(pulled);
        // The pull shows the indicator at once; the server's refusal hides it again later.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        waitFor(() -> indicator.getVisibility() == View.GONE);
        // With no active network, a pull hides the indicator at once, without a request.
        shadowOf((ConnectivityManager) refused.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RewardsHistoryActivityTest.pull(pulled);
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void theBalanceInRewardsHistoryOpensTheTransactionsAndTheirTotal() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, submit(Robolectric.setupActivity(StartActivity.class),
                "ledger@onedollar.local", "ledger-pass", R.id.btn_sign_up)).setup().get();
        // One PayPal top-up of $5 and one gift card order are created through the API before the
        // screens load.
        api("POST", "transactions/", token(home), "{\"transaction_type\": \"1\", \"paypal_id\": \"PAY-2\", \"amount\": 5}");
        api("POST", "shop/orders/", token(home), "{\"product\": 104, \"paypal_id\": \"PAY-3\"}");
        // the profile reloads of the start have landed
        settle();
        home.findViewById(R.id.ll_your_rewards_history).performClick();
        RewardsHistoryActivity rewards = Robolectric.buildActivity(RewardsHistoryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The balance shown is the saved PREF_CREDIT, formatted by CommonUtil and prefixed with
        // "$".
        assertEquals("$" + CommonUtil.formatFloat(SharedPrefUtil.loadFloat(home, "PREF_CREDIT", 0f)), text(rewards, R.id.tv_money));
        rewards.findViewById(R.id.tv_money).performClick();

        final TransactionActivity transactions = Robolectric.buildActivity(TransactionActivity.class, shadowOf(rewards).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) transactions.findViewById(R.id.lv_transaction);
        // The transaction list loads asynchronously; two rows means both entries arrived.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // the gift card's $10 reward, then the $5 PayPal top-up
        assertEquals("$15", text(transactions, R.id.tv_total_price));
        // both paid by PayPal
        assertEquals("PayPal", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.type_method)).getText().toString());
        assertEquals("PayPal", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.type_method)).getText().toString());
    }

    @Test
    public void anOrderWithoutItsProductHasNoVariantAndABetRowWithoutPhotosGetsNoEarlierOne() throws Exception {
        OrderHistory order = new Gson().fromJson("{\"variation\": \"TS-M-RED\"}", OrderHistory.class);
        // The order has no product, so there is no variant list to look the id up in, and the
        // variant text is empty.
        assertEquals("", order.getVariationString(order.getVariation()));
        // a row of what others bet on is rebound to an item without photos while its photo still loads; another row's
        // load of the same photo ends with it
        ProductBetLatestItem red = new Gson().fromJson("{\"photos\": [{\"image\": \"http://localhost:8765/media/red.png\"}]}", ProductBetLatestItem.class);
        // The adapter gets one item with a photo and one with none; the null argument is passed as
        // given.
        LatestBetOnProductsAdapter bets = new LatestBetOnProductsAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(red, new ProductBetLatestItem()), null);
        // Both rows are bound to the photo item, so both start loading the same image.
        final View row = bets.getView(0, null, null), other = bets.getView(0, null, null);
        // Rebinding the first row to the item without photos captures the drawable it shows for
        // that item.
        Drawable icon = ((ImageView) bets.getView(1, row, null).findViewById(R.id.image)).getDrawable();
        waitFor(() -> ((ImageView) other.findViewById(R.id.image)).getDrawable() != null);
        // Once the other row's load has finished, the rebound row still shows the same drawable,
        // so the late load did not reach it.
        assertSame(icon, ((ImageView) row.findViewById(R.id.image)).getDrawable());
    }

    /** Opens a shop product from the grid: its category's tab, then its picture. */
    static ShopProductDetailActivity product(HomeActivity home, int category, int index) throws Exception {
        return productScreen(home, category, index).get();
    }

    static ActivityController<ShopProductDetailActivity> productScreen(HomeActivity home, int category, int index) throws Exception {
        ((ViewGroup) home.findViewById(R.id.category_linear)).getChildAt(category).performClick();
        // Clicking the cell's image starts the product screen, which is then built from that start
        // intent.
        cell(home, index).findViewById(R.id.imv_image).performClick();
        final ActivityController<ShopProductDetailActivity> screen = Robolectric.buildActivity(ShopProductDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Waits until the title is filled, so the product has loaded before callers read the
        // screen.
        waitFor(() -> text(screen.get(), R.id.tv_title).length() > 0);
        return screen;
    }

    static ListView rows(OrderHistoryActivity orders) {
        // The pull-to-refresh view wraps an inner ListView, which holds the adapter.
        return ((PullToRefreshListView) orders.findViewById(R.id.listview_history)).getRefreshableView();
    }

    /** The newest item of a list that the server keeps for the user. */
    static JSONObject newest(String path, android.content.Context user) throws Exception {
        String body = api("GET", path, token(user), null);
        // Accepts both a bare JSON array and a paginated object with a "results" array.
        JSONArray items = body.startsWith("[") ? new JSONArray(body) : new JSONObject(body).getJSONArray("results");
        // Takes the first item as the newest; an empty list throws a JSONException.
        return items.getJSONObject(0);
    }
}
