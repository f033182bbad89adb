/*
 * Wraps one shared asynchronous HTTP client behind static get, post, patch and delete helpers.
 * Each helper builds the full URL with url() and the auth header with headers(), then hands the
 * request and its JSON handler to the client, which reports the outcome through that handler. All
 * calls share the client's thread pool and connection pool.
 */
package com.quamedor.onedollar.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.quamedor.onedollar.application.EnviromentConfig;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * The app's calls to its REST API. With attachBaseUrl true the path is relative to
 * EnviromentConfig.getBaseURL(); with false it is an absolute URL used as given (next-page links).
 * A non-empty token is sent as "Authorization: Token <token>". Callbacks arrive on the caller's
 * Looper.
 */
public class WebServicesManager {
    /**
     * One client for the whole process; every call runs on its thread pool and its connection
     * manager.
     */
    private static final AsyncHttpClient sClient = new AsyncHttpClient() {
        /**
         * Each call gets a context of its own over the client's shared one. On the one shared context,
         * calls running at once read each other's connection, and a call now and then failed with
         * "Connection has been shut down".
         */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // A BasicHttpContext built over the shared one falls back to it for any attribute it
            // does not hold itself, so attributes set during a call stay with that call while
            // shared ones can still be read.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    private static String url(boolean attachBaseUrl, String url) {
        // This is plain concatenation, so the base URL and a relative path must agree on the slash
        // between them.
        return attachBaseUrl ? EnviromentConfig.getBaseURL() + url : url;
    }

    private static Header[] headers(String token) {
        if (TextUtils.isEmpty(token)) {
            // No token means no Authorization header at all, rather than an empty one.
            return new Header[0];
        }
        return new Header[]{new BasicHeader("Authorization", "Token " + token)};
    }

    public static void get(boolean attachBaseUrl, String url, RequestParams params, JsonHttpResponseHandler handler) {
        get(attachBaseUrl, url, params, handler, null);
    }

    public static void get(boolean attachBaseUrl, String url, RequestParams params, JsonHttpResponseHandler handler, String token) {
        // GET calls pass no Android Context, unlike post, patch and delete.
        sClient.get(null, url(attachBaseUrl, url), headers(token), params, handler);
    }

    public static void getWithToken(boolean attachBaseUrl, String url, RequestParams params, JsonHttpResponseHandler handler, String token) {
        get(attachBaseUrl, url, params, handler, token);
    }

    public static void post(boolean attachBaseUrl, Context context, String url, RequestParams params, JsonHttpResponseHandler handler, String token) {
        // Unlike postWithToken, the body is built from params and no JSON content type is forced.
        sClient.post(context, url(attachBaseUrl, url), headers(token), params, null, handler);
    }

    public static void postWithToken(boolean attachBaseUrl, Context context, String url, HttpEntity entity, JsonHttpResponseHandler handler, String token) {
        // The entity is sent as it is, under an application/json content type, so the caller must
        // have built a JSON body.
        sClient.post(context, url(attachBaseUrl, url), headers(token), entity, "application/json", handler);
    }

    public static void patch(boolean attachBaseUrl, Context context, String url, RequestParams params, JsonHttpResponseHandler handler, String token) {
        HttpEntity entity;
        try {
            // Params are turned into an entity here because this patch call takes an entity. Null
            // params send a PATCH with no body.
            entity = params == null ? null : params.getEntity(handler);
        } catch (IOException e) {
            // A failure to build the body reaches the handler as a failure with status 0 and no
            // headers or body, and no request is sent.
            handler.sendFailureMessage(0, null, null, e);
            return;
        }
        sClient.patch(context, url(attachBaseUrl, url), headers(token), entity, null, handler);
    }

    public static void delete(boolean attachBaseUrl, Context context, String url, JsonHttpResponseHandler handler, String token) {
        sClient.delete(context, url(attachBaseUrl, url), headers(token), handler);
    }
}
