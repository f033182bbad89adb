/*
 * Turns each incoming push into saved state, a broadcast and a tray notification, in that order.
 * handlePushNotification is public and static, taking a Context and the data map, so it can run
 * outside the service as well. It updates the win queue or the inbox badge count in shared
 * preferences before broadcasting, so receivers read the new values. showNotification copies every
 * data key into the Intent the notification opens, and uses time-based request codes and ids so
 * each push gets its own entry.
 */
package com.quamedor.onedollar.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives the server's pushes. A push's data holds "type" (an INTENT_TYPE_PUSH value such as
 * INTENT_TYPE_PUSH_CART_WON or INTENT_PUSH_MESSAGE), "body", and where they apply "product_id",
 * "winner_id" and "prize". It is broadcast to the open screens and shown as a notification that
 * opens HomeActivity with the same data.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "onedollar";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String body = data.get("body");
        // A push can carry its text in the data map or in the notification part. Data wins, and
        // body stays null when neither has it.
        if (body == null && remoteMessage.getNotification() != null) {
            body = remoteMessage.getNotification().getBody();
        }
        handlePushNotification(this, body, data);
        showNotification(body, data);
    }

    /**
     * A win of this user, or a sale, is queued for the win/sold dialog before the broadcast, whose
     * receivers show the queue; a chat message is counted into the inbox badge the same way.
     */
    public static void handlePushNotification(Context context, String body, Map<String, String> data) {
        String type = data.get("type");
        // A missing or non-numeric value becomes -1 through parseInt.
        int productId = parseInt(data.get("product_id"));
        int winnerId = parseInt(data.get("winner_id"));
        String prize = data.get("prize") == null ? AppConstant.PRIZE_FIRST : data.get("prize");
        // Only a win by the signed-in user queues the win dialog. A sale is queued whoever won.
        if ("INTENT_TYPE_PUSH_CART_WON".equals(type) && winnerId == SharedPrefUtil.loadInt(context, "PREF_ID", -1)) {
            addQueueProductWin(context, productId, true, prize);
        } else if ("INTENT_TYPE_PUSH_CART_SOLD".equals(type)) {
            addQueueProductWin(context, productId, false, prize);
        } else if ("INTENT_PUSH_MESSAGE".equals(type)) {
            // Adds one to the stored count, starting from 0, so 3 becomes 4.
            SharedPrefUtil.saveInt(context, "PREF_NUMBER_INBOX", SharedPrefUtil.loadInt(context, "PREF_NUMBER_INBOX", 0) + 1);
        }
        Intent intent = new Intent("com.android.onedollar.actionproduct");
        intent.putExtra("INTENT_TYPE_PUSH", type);
        intent.putExtra("INTENT_PUSH_MESSAGE", body);
        intent.putExtra("INTENT_PRODUCT_ID", productId);
        intent.putExtra("INTENT_WINNER_ID", winnerId);
        context.sendBroadcast(intent);
    }

    /**
     * Appends "productId,isWin,prize" to the PRE_LIST_ITEM queue that BaseActivity shows one by one,
     * once: a push opened from the tray is handled again by HomeActivity.
     */
    public static void addQueueProductWin(Context context, int productId, boolean isWin, String prize) {
        // Works on a new list, so the one returned by loadListKey is never modified.
        List<String> list = new ArrayList<String>(SharedPrefUtil.loadListKey(context, "PRE_LIST_ITEM"));
        // Product 42, a win and first prize are stored as "42,true,1". The same triple arriving
        // again is not added twice.
        if (!list.contains(productId + "," + isWin + "," + prize)) {
            list.add(productId + "," + isWin + "," + prize);
        }
        SharedPrefUtil.saveListKey(context, "PRE_LIST_ITEM", list);
    }

    /**
     * Integer.parseInt also throws NumberFormatException for null, so a missing key ends up here
     * too.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void showNotification(String body, Map<String, String> data) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.putExtra("body", body);
        // The request code differs for each notification, so FLAG_UPDATE_CURRENT does not replace
        // the extras of an earlier pending notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists leaves it in place, so this can run on every
        // push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // A time-based id gives each push its own tray entry instead of replacing the last one.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
