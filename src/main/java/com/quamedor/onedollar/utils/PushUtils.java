/*
 * Registers or unregisters a push key with the backend and with the user's Firebase topic. Both
 * public methods post the key with method "register" or "unregister" to users/me/pushtoken/, but
 * only when a login token is stored. They then subscribe or unsubscribe the topic "user_" plus the
 * stored user id, skipped when the id is missing (default -1) or not positive.
 */
package com.quamedor.onedollar.utils;

import android.content.Context;

import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class PushUtils {

    public static void registerNotificationKey(Context context, String gcmKey) {
        updateNotificationKey(true, context, gcmKey);

        int idUser = SharedPrefUtil.loadInt(context, "PREF_ID", -1);
        if (idUser > 0) {
            FirebaseMessaging.getInstance().subscribeToTopic("user_" + idUser);
        }
    }

    public static void unregisterNotificationKey(Context context, String gcmKey) {
        updateNotificationKey(false, context, gcmKey);


        int idUser = SharedPrefUtil.loadInt(context, "PREF_ID", -1);
        if (idUser > 0) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("user_" + idUser);
        }
    }

    /**
     * The relative url and the stored token go to WebServicesManager.post; no result is handled.
     */
    private static void updateNotificationKey(final Boolean isRegister, Context context, String notifKey) {
        String token = SharedPrefUtil.loadString(context, "PREF_TOKEN", "");

        if (!"".equals(token)) {
            String url = "users/me/pushtoken/";
            RequestParams requestParams = new RequestParams();
            requestParams.put("pushtoken", notifKey);
            requestParams.setContentEncoding("UTF-8");
            requestParams.put("method", isRegister ? "register" : "unregister");

            WebServicesManager.post(true, context, url, requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                }
            }, token);
        }
    }
}
