/*
 * Starts a local HttpServer on a free port that records every request's method, query,
 * Authorization header, content type and body, and answers with JSON echoing the request path. The
 * tests send requests through WebServicesManager to absolute URLs on that server, and await then
 * pumps the main Looper until the loopj handler receives the answer. After that, the recorded
 * fields describe that request. One test uses the configured base URL and checks only what the
 * handler records locally. The server is started before each test and stopped after it.
 */
package com.quamedor.onedollar.webservices;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quamedor.onedollar.application.EnviromentConfig;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.utils.CommonUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebServicesManagerTest {
    private HttpServer mServer;
    private String mUrl;
    // the last request the local server answered
    private volatile String mMethod, mQuery, mAuthorization, mContentType, mBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which the mUrl line then reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                mMethod = exchange.getRequestMethod();
                mQuery = exchange.getRequestURI().getQuery();
                mAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
                mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The body is read byte by byte to end of stream and decoded as UTF-8.
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
                mBody = body.toString("UTF-8");
                // Echoing the path lets a test check where a request arrived without parsing the
                // server log.
                byte[] answer = ("{\"path\": \"" + exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The fixed length sent before the body lets the client read exactly that many
                // bytes.
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    /** Records the JSON answer, which loopj parses on its own thread, then delivers on the main Looper. */
    private static class Answer extends JsonHttpResponseHandler {
        /**
         * These are set when the answer is delivered and polled by await.
         */
        volatile JSONObject response;
        volatile Throwable failure;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
            response = json;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String text, Throwable throwable) {
            failure = throwable;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
            failure = throwable;
        }

        Answer await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // The main Looper is idled between 10 ms sleeps for up to 10 seconds, because the
            // callbacks run only when that Looper runs.
            while (response == null && failure == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // A failure is reported first, and only then a missing response, which is what a
            // timeout leaves.
            assertNull(failure);
            assertNotNull("no answer in time", response);
            return this;
        }
    }

    private static String header(Header[] headers, String name) {
        // The name match is exact and case-sensitive, and a missing header gives null.
        for (Header header : headers) {
            if (header.getName().equals(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    @Test
    public void applicationStartsFromTheManifestWithTheConfiguredAddresses() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof OneDollarApplication);
        assertSame(RuntimeEnvironment.getApplication(), OneDollarApplication.getInstance());
        // its typefaces load from the assets that R.string.font_* name
        assertNotNull(OneDollarApplication.getInstance().getFaceNeon());
        assertEquals("http://localhost:8765/api/", EnviromentConfig.getBaseURL());
        // The socket URL holds one %s, which the token fills.
        assertEquals("http://localhost:8766/?token=abc", String.format(EnviromentConfig.getSocketURL(), "abc"));
    }

    @Test
    public void relativePathsAreAddressedUnderTheApiBase() {
        Answer answer = new Answer();
        // With true, the path is taken relative to the API base URL; the request URI and headers
        // are read without await because the handler already holds them once get returns.
        WebServicesManager.get(true, "settings/", null, answer, "abc");
        assertEquals(URI.create(EnviromentConfig.getBaseURL() + "settings/"), answer.getRequestURI());
        assertEquals("Token abc", header(answer.getRequestHeaders(), "Authorization"));
    }

    @Test
    public void absoluteUrlsAreFetchedAsGivenAndTheTokenGoesInItsHeader() throws Exception {
        Answer answer = new Answer();
        // the search sends its text raw, as typed
        WebServicesManager.get(false, mUrl + "products/?search_query=red shoes&order_by=null", null, answer, "abc");
        assertEquals("/api/products/", answer.await().response.getString("path"));
        assertEquals("GET", mMethod);
        // The query reaches the server with the space and the literal "null" as sent.
        assertEquals("search_query=red shoes&order_by=null", mQuery);
        assertEquals("Token abc", mAuthorization);

        WebServicesManager.getWithToken(false, mUrl + "users/me/products/selling/", null, answer = new Answer(), "xyz");
        answer.await();
        assertEquals("Token xyz", mAuthorization);
        WebServicesManager.get(false, mUrl + "categories/", null, answer = new Answer());
        answer.await();
        // With no token argument, no Authorization header is sent.
        assertNull(mAuthorization);
        WebServicesManager.get(false, mUrl + "users/me/badges/", null, answer = new Answer(), "");
        answer.await();
        // An empty token sends no Authorization header either.
        assertNull(mAuthorization);
    }

    @Test
    public void writesSendTheirBodiesWithTheirMethods() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CommonUtil.setBuyingNewProductInfo(context, 7, "PAY-1", "Red hat");
        Answer answer = new Answer();
        WebServicesManager.post(false, context, mUrl + "merchants/me/email/new-order/",
                CommonUtil.getBuyingNewProductInfo(context), answer, "abc");
        assertEquals("/api/merchants/me/email/new-order/", answer.await().response.getString("path"));
        assertEquals("POST", mMethod);
        assertTrue(mContentType.startsWith("application/x-www-form-urlencoded"));
        // The form fields are compared as a set because their order is not fixed, and the space in
        // "Red hat" is form-encoded as "+".
        assertEquals(new HashSet<>(Arrays.asList("creator=7", "transaction_id=PAY-1", "product_title=Red+hat")),
                new HashSet<>(Arrays.asList(mBody.split("&"))));
        assertEquals("Token abc", mAuthorization);

        // A JSON entity from getEntity is sent as application/json, and the body is sent exactly
        // as given.
        WebServicesManager.postWithToken(false, context, mUrl + "shop/orders/", CommonUtil.getEntity("{\"product\":3}"), answer = new Answer(), "abc");
        answer.await();
        assertEquals("application/json", mContentType);
        assertEquals("{\"product\":3}", mBody);

        RequestParams params = new RequestParams();
        params.put("first_name", "Ann");
        // PATCH sends its RequestParams form-encoded, just as POST does.
        WebServicesManager.patch(false, context, mUrl + "users/4/", params, answer = new Answer(), "abc");
        answer.await();
        assertEquals("PATCH", mMethod);
        assertEquals("first_name=Ann", mBody);

        WebServicesManager.delete(false, context, mUrl + "productphotos/9/", answer = new Answer(), "abc");
        // DELETE has no body, so only the path, method and token are checked.
        assertEquals("/api/productphotos/9/", answer.await().response.getString("path"));
        assertEquals("DELETE", mMethod);
        assertEquals("Token abc", mAuthorization);
    }
}
