/*
 * Gives every Robolectric test a run against the local test server and a fresh app state, plus
 * helpers that drive the app. Class setup starts the server process and class teardown stops it.
 * Before each test, freshProcess resets what would otherwise outlive a process; after each test,
 * endProcess lets pending HTTP calls finish and then closes the windows. The helpers move the
 * paused main looper in 16 ms frames: settle waits for the app's HTTP pool to go quiet, waitFor
 * polls a condition, and submit and login drive the start screen.
 */
package com.quamedor.onedollar;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.AsyncHttpClient;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.activities.StartActivity;
import com.quamedor.onedollar.manager.ManagerSocket;
import com.quamedor.onedollar.manager.User.UserManager;
import com.quamedor.onedollar.utils.ClaimDiscountUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import billing.InAppBilling;
import cardpayment.CardPayment;

import server.ServerProcess;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: stubs/server runs for each test class, the host's part that Robolectric
 * leaves out is done, and a user logs in through the launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerProcess.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ServerProcess.stop();
    }

    /**
     * Each test is a new app process on Android; under Robolectric the app's singletons and the
     * Facebook SDK's signed-in token would outlive it. Android also runs the manifest's
     * FirebaseInitProvider before the app starts and grants its INTERNET permission at install;
     * Robolectric does neither. This machine has no Google Play services: binding their ad-id service
     * fails (under Robolectric it would bind and never answer, and the Facebook SDK would wait on it
     * forever). Frames come only as the clock moves: the app's looping animations would keep an idle
     * main looper busy forever. A task that an earlier test left waiting holds no AsyncTask of this one.
     */
    @Before
    public void freshProcess() throws Exception {
        // Each class must declare a static field named instance, or getDeclaredField throws and
        // every test fails in setup. Setting the field to null drops the earlier test's object.
        for (Class<?> singleton : new Class<?>[]{UserManager.class, ClaimDiscountUtil.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The token is cleared only when the SDK was already initialised, for example by an
        // earlier test.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
        // Ion's client would keep its connections to the server of an earlier test class
        Field ion = Ion.class.getDeclaredField("instances");
        ion.setAccessible(true);
        ((Map<?, ?>) ion.get(null)).clear();
        // The socket is disconnected before it is cleared, while the object to close is still
        // held.
        ManagerSocket.getInstance().disconnect();
        ManagerSocket.getInstance().clearSocket();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // From here on frames run only when frame() or waitFor move the clock, 16 ms at a time.
        ShadowChoreographer.setPaused(true);
        // A single worker thread: this test's AsyncTasks run one at a time, in the order they were
        // submitted, on an executor of their own.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    /** The payment stand-ins answer unpaid unless a test's own call says paid. */
    @After
    public void unpaid() {
        CardPayment.setPaid(false);
        InAppBilling.setPaid(false);
    }

    /**
     * The process ends: the app's calls still under way are answered and handled in this test, and its
     * windows close while the main looper that holds their frames is still this test's (the next test gets
     * a new one). A cancelled call would keep its connection from the app's shared pool.
     */
    @After
    public void endProcess() throws Exception {
        // settle runs first, so windows are torn down only after the answers have been handled in
        // them.
        AsyncHttpClient app = settle();
        // a new process opens new connections: kept ones may lead to a server that has since closed them
        app.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
        DialogUtil.dismissDialog();
        // DialogUtil's own dialog goes first. Then every dialog Robolectric saw shown is
        // dismissed, whether or not it is still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            // The true flag removes each remaining root view at once, so no window carries over
            // into the next test.
            windows.removeView(windows.getRootView(name), true);
        }
    }

    /**
     * Runs the app until the calls it has made are answered and handled, and ten frames in a row (20 ms apart)
     * start no new one: an answer may lead to another call, as a settings answer leads to a profile reload.
     * Answers the app's HTTP client.
     */
    public static AsyncHttpClient settle() throws Exception {
        Field client = WebServicesManager.class.getDeclaredField("sClient");
        client.setAccessible(true);
        AsyncHttpClient app = (AsyncHttpClient) client.get(null);
        // This cast holds only if the client's pool is a ThreadPoolExecutor; its active count
        // tells how many calls are running.
        ThreadPoolExecutor calls = (ThreadPoolExecutor) app.getThreadPool();
        // At most 250 rounds of one frame plus a 20 ms sleep, about 5 s. The loop ends early once
        // quiet reaches 10, and any running call resets quiet to 0. Example: if calls run in
        // rounds 0 and 3 and then none, quiet reaches 10 after round 13.
        for (int i = 0, quiet = 0; i < 250 && quiet < 10; i++) {
            frame();
            quiet = calls.getActiveCount() > 0 ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        return app;
    }

    /**
     * Runs the app until the condition holds (the server answers on other threads), the clock moving
     * on a frame (16 ms) a step.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, about 10 s of wall time and 8 s of looper time; the condition is
        // checked after each frame.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Throws an AssertionError, which submit catches to mean that no next screen was started.
        fail("timed out waiting");
    }

    /** Runs the next frame: until then, a view that changed holds back the main thread's messages. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Calls stubs/server as another device of a user, or a test reading the server's state, would; a body
     * is JSON or a form. Answers the body.
     */
    public static String server(String method, String path, String token, String body) throws Exception {
        // Goes straight to the server on port 8765, bypassing the app's HTTP client.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/api/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            // A body that starts with { is sent as JSON; anything else is sent as a form, for
            // example a=1&b=2.
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Error statuses are read from the error stream, so a 4xx body is returned instead of an
        // exception being thrown. The \\A delimiter reads the whole stream as one token, and an
        // empty body gives an empty string.
        Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** Fills the start screen, taps the button and returns the next screen's intent (null if none). */
    public static Intent submit(StartActivity activity, String email, String password, int buttonId) throws Exception {
        ((EditText) activity.findViewById(R.id.edt_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        // The click only starts the request; the answer arrives on other threads, which is why the
        // code waits for a started activity.
        activity.findViewById(buttonId).performClick();
        final Intent[] next = new Intent[1];
        try {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    next[0] = shadowOf(activity).getNextStartedActivity();
                    return next[0] != null;
                }
            });
        } catch (AssertionError noScreen) {
            // A timeout means the screen started nothing, as with a refused login.
            return null;
        }
        return next[0];
    }

    /** Logs in from the launcher and opens the home screen it starts. */
    public static HomeActivity login(String email, String password) throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        Intent next = submit(start, email, password, R.id.btn_login);
        // Builds home from the intent the start screen produced, so it gets whatever extras the
        // app put on that intent.
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }
}
