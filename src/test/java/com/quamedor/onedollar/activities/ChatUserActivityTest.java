/*
 * Drives the app's activities under Robolectric against a live backend to check what follows a
 * prize draw: the winner's congratulation and claim, the second-prize award, the seller's sold
 * dialog, the inbox and the live chat. Each test creates accounts or a draw through the static API
 * helpers, logs in, then walks real screens by clicking views and building the next activity from
 * the intent the previous one started. The static wait helpers at the top poll a view tree, the
 * shown dialogs or the started intents through waitFor until a condition holds, and the other test
 * class reuses them. Server state is checked with direct API calls rather than only through the
 * views.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.ChatAdapter;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.manager.ManagerSocket;
import com.quamedor.onedollar.models.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static com.quamedor.onedollar.activities.AccountTest.facebookToken;
import static com.quamedor.onedollar.activities.AccountTest.waitForToast;
import static com.quamedor.onedollar.activities.RewardsHistoryActivityTest.api;
import static com.quamedor.onedollar.activities.RewardsHistoryActivityTest.push;
import static com.quamedor.onedollar.activities.RewardsHistoryActivityTest.drawAmongFour;
import static com.quamedor.onedollar.activities.RewardsHistoryActivityTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wins of a real draw, the chat between winner and seller, and the inbox of deals. */
public class ChatUserActivityTest extends AppTestBase {

    /** True when a TextView under root shows the text. */
    public static boolean shows(View root, String text) {
        // Searches depth-first; a TextView matches only on its exact full text and only while
        // isShown is true, so a view that is hidden, or sits in a hidden parent, never counts.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return true;
        }
        // A ViewGroup recurses into each child and stops at the first hit, and any other kind of
        // view answers false.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void waitForText(final View root, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tree is searched afresh on every poll, so rows that an adapter adds after
                // the first call are still found.
                return shows(root, text);
            }
        });
    }

    /** Scrolls to the last row, as a user would to read the newest message, until it shows the text. */
    static void waitForRow(View pullList, final String text) throws Exception {
        // The pull-to-refresh wrapper is not the list itself; the rows live in the ListView it
        // wraps.
        final ListView list = ((PullToRefreshListView) pullList).getRefreshableView();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A ListView only has child views for rows in view, so the last position is
                // selected on every poll to bring the newest row into the tree that shows
                // searches.
                list.setSelection(list.getCount() - 1);
                return shows(list, text);
            }
        });
    }

    public static Dialog waitForDialog(final String text) throws Exception {
        // The one-element array carries the hit out of the anonymous class; when several dialogs
        // match, the last one in the list wins.
        final Dialog[] found = new Dialog[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) {
                        found[0] = d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    static Intent waitForNext(final android.app.Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the intent out of the shadow's queue, so each start
                // is answered once and a later call waits for a new start.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    @Test
    public void theFirstPrizeWinnerIsCongratulatedAndClaimsWithADeliveryAddress() throws Exception {
        // draw[0] is used as the product id and draw[1] as the account that logs in with pw as the
        // first-prize winner.
        final String[] draw = drawAmongFour("first");
        HomeActivity home = login(draw[1], "pw");
        waitForDialog(home.getString(R.string.you_won_contact_the_seller))
                .findViewById(R.id.dialog_sold_or_win_product_button_buy_now).performClick();
        // acknowledged on the server, so the dialog does not come back
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api("GET", "users/me/getnoti/", token(draw[1], "pw"), null).getJSONArray("results").length() == 0;
            }
        });
        // Claiming leads to the profile form first, so that a delivery address is given before the
        // chat opens.
        Intent next = waitForNext(home);
        assertEquals(EditUserProfileActivity.class.getName(), next.getComponent().getClassName());

        EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class, next).setup().get();
        // Every delivery field gets a distinct value built from its resource id, so none is empty
        // when the form is saved.
        int[] fields = {R.id.et_edit_profile_first_name, R.id.et_edit_profile_last_name, R.id.et_edit_profile_mobile,
                R.id.et_edit_profile_street1, R.id.et_edit_profile_postcode, R.id.et_edit_profile_province_state, R.id.et_edit_profile_city};
        for (int id : fields) {
            ((EditText) edit.findViewById(id)).setText("Win " + id);
        }
        // The tick only opens a confirm dialog; its positive button does the save, after which the
        // form starts the chat.
        edit.findViewById(R.id.imb_setting_toolbar).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        next = waitForNext(edit);
        assertEquals(ChatUserActivity.class.getName(), next.getComponent().getClassName());
        ChatUserActivity chat = Robolectric.buildActivity(ChatUserActivity.class, next).setup().get();
        assertTrue(shows(chat.getWindow().getDecorView(), chat.getString(R.string.awesome_you_won_it)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_check_out).getVisibility());

        // the winner shares the win on Facebook, once Facebook lets the app post
        chat.findViewById(R.id.btn_check_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_you_gift).performClick();
        Intent facebook = waitForNext(chat);
        // The Facebook screen's result is handed back carrying a token with publish_actions, which
        // the share needs before the toast can appear.
        shadowOf(chat).receiveResult(facebook, Activity.RESULT_OK, facebookToken(chat, facebook, "publish_actions"));
        waitForToast("Share Facebook successfully");
    }

    @Test
    public void secondPrizeWinnerCollectsTheAward() throws Exception {
        final String[] draw = drawAmongFour("second");
        // The product is fetched to read its second-place award, which the dialog and the credits
        // check below both use.
        JSONObject product = api("GET", "products/" + draw[0] + "/", null, null);
        HomeActivity home = login(draw[2], "pw");
        Dialog won = waitForDialog(home.getString(R.string.bet_smart_get_won, "2nd"));
        // The cast to float makes the string form match the dialog's, for example 2.5 gives "$2.5"
        // and 10 gives "$10.0".
        assertTrue(shows(won.getWindow().getDecorView(), "$" + (float) product.getDouble("win_second_award")));
        won.findViewById(R.id.btn_collect).performClick();
        // Credits are compared with exact double equality, polled until the collect request has
        // landed on the server.
        final double expected = 4 + product.getDouble("win_second_award");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api("POST", "users/me/", token(draw[2], "pw"), null).getDouble("credits") == expected;
            }
        });
    }

    @Test
    public void theSellerSeesTheSoldDialogOnAPushAndOpensTheChatWithTheWinner() throws Exception {
        String[] draw = drawAmongFour("sold");
        // A winner's comment on the product is posted before the seller logs in, so the chat
        // opened below already holds a message.
        api("POST", "users/1/comments/", token(draw[1], "pw"), "{\"comment\":\"When will it ship?\",\"product\":" + draw[0] + "}");
        HomeActivity home = login("staff@onedollar.local", "staff-pass");
        // Stands in for the sold push, which makes the home screen show the sold dialog.
        push("INTENT_TYPE_PUSH_CART_SOLD", draw[0]);
        waitForDialog(home.getString(R.string.you_sold_your_product))
                .findViewById(R.id.dialog_sold_or_win_product_button_buy_now).performClick();
        Intent next = waitForNext(home);
        assertTrue(next.getBooleanExtra("INTENT_CHAT_WINNER", false));
        // as for a seller who has not given a delivery address, once the profile reloads have landed
        settle();
        SharedPrefUtil.saveString(home, "PREF_STREET1", "");
        ChatUserActivity chat = Robolectric.buildActivity(ChatUserActivity.class, next).setup().get();
        assertEquals(draw[1].replace("@onedollar.local", ""), ((TextView) chat.findViewById(R.id.textview_name)).getText().toString().trim());
        // the chat holds a message: its box shows, not the request to fill in the profile
        waitForRow(chat.findViewById(R.id.listview_chat), "When will it ship?");
        assertTrue(chat.findViewById(R.id.layout_post_chat).isShown());
        assertFalse(chat.findViewById(R.id.btn_fill_info).isShown());
    }

    @Test
    public void theInboxListsTheDealWithItsUnreadMessageAndOpensItsChat() throws Exception {
        final HomeActivity home = login("ann@onedollar.local", "ann-pass");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView badge = (TextView) home.findViewById(R.id.tv_menu_number_message);
                // The seeded account is expected to have exactly one unread message, shown as "1"
                // in the drawer badge.
                return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
            }
        });
        home.findViewById(R.id.ll_message).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, next).setup().get();
        ListView list = (ListView) inbox.findViewById(R.id.lv_inbox);
        waitForText(list, "Congratulations! Where should I send the watch?");
        // The deal's row also shows its unread count of 1.
        assertTrue(shows(list, "1"));
        list.getChildAt(0).performClick();
        next = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ChatUserActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so this fails both when the extra is missing and when it is true.
        assertFalse(next.getBooleanExtra("INTENT_CHAT_WINNER", true));
        ChatUserActivity chat = Robolectric.buildActivity(ChatUserActivity.class, next).setup().get();
        waitForRow(chat.findViewById(R.id.listview_chat), "Congratulations! Where should I send the watch?");
    }

    @Test
    public void winnerAndSellerChatLiveAndTheWinnerLeavesFeedback() throws Exception {
        final String[] draw = drawAmongFour("chat");
        final String staff = token("staff@onedollar.local", "staff-pass");
        // The winner's numeric id comes from the profile call and is the target of the staff's
        // comments.
        final int winner = api("POST", "users/me/", token(draw[1], "pw"), null).getInt("id");
        api("POST", "users/" + winner + "/comments/", staff, "{\"comment\":\"Hello winner\",\"product\":" + draw[0] + "}");

        HomeActivity home = login(draw[1], "pw");
        home.findViewById(R.id.ll_message).performClick();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView inboxList = (ListView) inbox.findViewById(R.id.lv_inbox);
        waitForText(inboxList, "Hello winner");
        inboxList.getChildAt(0).performClick();
        // The controller is kept so that the lifecycle can be driven by pause and resume below.
        ActivityController<ChatUserActivity> screen = Robolectric.buildActivity(ChatUserActivity.class, shadowOf(inbox).getNextStartedActivity()).setup();
        ChatUserActivity chat = screen.get();
        final View messages = chat.findViewById(R.id.listview_chat);
        waitForRow(messages, "Hello winner");
        // the user looks at another screen and comes back: the chat listens to the socket once
        screen.pause().resume();
        // the resume reloads the chat under a progress dialog
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());

        // an empty message is not sent; a written one is, and the seller's answer comes over the socket
        chat.findViewById(R.id.btnPostChat).performClick();
        final EditText input = (EditText) chat.findViewById(R.id.edtChat);
        input.setText("Thanks, seller");
        chat.findViewById(R.id.btnPostChat).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A cleared input shows the message went out, and a connected socket is needed for
                // the answer to arrive live.
                return input.getText().length() == 0 && ManagerSocket.getInstance().getSocket().connected();
            }
        });
        JSONObject sent = api("GET", "users/1/products/" + draw[0] + "/comments/", token(draw[1], "pw"), null);
        // Two comments: the staff's greeting and the winner's reply; the click on the empty input
        // added none.
        assertEquals(2, sent.getInt("count"));
        assertTrue(sent.toString().contains("Thanks, seller"));
        ListView list = ((PullToRefreshListView) messages).getRefreshableView();
        // The row count before the answer is posted, so the arrival can be seen as a change.
        int before = list.getAdapter().getCount();
        api("POST", "users/" + winner + "/comments/", staff, "{\"comment\":\"Shipping today\",\"product\":" + draw[0] + "}");
        // the answer comes over the socket as the keyboard resizes the list
        for (int i = 0; i < 100 && list.getAdapter().getCount() == before; i++) {
            // Up to 100 sleeps of 20 ms, about two seconds, waiting for the socket to add the row.
            Thread.sleep(20);
        }
        // Lays the list out one pixel shorter at the bottom.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
        waitForRow(messages, "Shipping today");
        // Idles the main looper for a second so that any second delivery of the same message would
        // have landed before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int shown = 0;
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Rows whose item is null count as zero; every other item is read as a Message and
            // matched on its exact comment.
            shown += row != null && "Shipping today".equals(((Message) row).comment) ? 1 : 0;
        }
        // Exactly one copy: after the pause and resume the answer must not be added twice.
        assertEquals(1, shown);

        // leaving marks the chat read
        chat.findViewById(R.id.imb_back_toolbar).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The server's chat badge count for the winner is polled until it reaches zero.
                return api("GET", "users/me/badges/", token(draw[1], "pw"), null).getInt("chat") == 0;
            }
        });

        chat.findViewById(R.id.textview_feedback).performClick();
        WriteFeedbackActivity feedback = Robolectric.buildActivity(WriteFeedbackActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.edt_comment_feedback)).setText("Quick delivery");
        feedback.findViewById(R.id.button_post_feedback).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The feedback screen finishing marks the end of the post.
                return feedback.isFinishing();
            }
        });
        assertEquals(feedback.getString(R.string.create_feedback_success), ShadowToast.getTextOfLatestToast());
        // The feedback is checked in the ratings of users/1.
        assertTrue(api("GET", "users/1/ratings/", staff, null).toString().contains("Quick delivery"));
    }

    @Test
    public void anEmptyDealInTheInboxListStillGetsARow() {
        // Gson reads a results array holding a single null, so the adapter gets a deal with no
        // data at position 0.
        CartItem chats = new Gson().fromJson("{\"results\": [null]}", CartItem.class);
        // getView must still return a row for that null deal and not fail.
        assertNotNull(new ChatAdapter(RuntimeEnvironment.getApplication(), null, chats, "").getView(0, null, null));
    }
}
