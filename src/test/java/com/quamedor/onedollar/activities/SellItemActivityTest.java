/*
 * Robolectric tests drive the sell screen end to end against a local server, logged in as a staff
 * user. The screen is reached three ways: from the home screen's add button, from a product
 * detail's edit button, or directly through startCreateProductActivity. Helpers click real views.
 * They build the child screens that matter (CropImage, ChooseLocationActivity) and hand their
 * result code and intent back through receiveResult. Each getNextStartedActivity or
 * getNextStartedActivityForResult call consumes the next queued start, so helpers must be called
 * in the order the screen starts things. Outcomes are read from the latest toast, from
 * isFinishing, and from the server's JSON fetched with the saved token.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.cropimage.CropImage;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Selling: a staff user lists an item with photos and a venue, edits it, deletes it, or gives up. */
public class SellItemActivityTest extends AppTestBase {

    /**
     * Full creation path: the first photo comes from the gallery through the home screen, the
     * second from the camera through the sell screen, and the saved product is then read back from
     * the server.
     */
    @Test
    public void staffListsAnItemWithPhotosAndAVenue() throws Exception {
        HomeActivity home = login("staff@onedollar.local", "staff-pass");
        // The add button opens a single-choice dialog; row 0 leads to the gallery, since gallery()
        // then asserts an ACTION_GET_CONTENT start.
        home.findViewById(R.id.iv_add).performClick();
        pick(0);
        gallery(home, jpeg(1600, 1200));
        // The crop screen is the next for-result start after the gallery answer; its result makes
        // the home screen start SellItemActivity, which the next line builds.
        crop(home);
        SellItemActivity sell = Robolectric.buildActivity(SellItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        type(sell, R.id.edt_productTitle, "Yellow Kite");
        type(sell, R.id.edt_productDescription, "Flies well");
        type(sell, R.id.edt_priceItem, "12");
        chooseCategory(sell, "Electronics");

        // The search text narrows the venues to one, and its name becomes the location button's
        // text.
        chooseVenue(sell, "park");
        assertEquals("City Park", ((Button) sell.findViewById(R.id.btn_location)).getText().toString());

        // a second photo from the camera, through the "add" slot
        tapPhoto(sell, 1);
        // Row 1 of the same photo-source dialog is the camera, as the EXTRA_OUTPUT check below
        // shows.
        pick(1);
        IntentForResult started = shadowOf(sell).getNextStartedActivityForResult();
        // the camera writes its picture through the app's FileProvider, into the cache folder
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.quamedor.onedollar.fileprovider", output.getAuthority());
        // Only the last path segment of the content URI is reused: a real JPEG is put at that name
        // in the cache folder so the screen finds a picture when the result arrives; the result
        // intent is null, as a camera that writes to EXTRA_OUTPUT returns no data.
        Files.move(jpeg(800, 600).toPath(), new File(sell.getCacheDir(), output.getLastPathSegment()).toPath());
        shadowOf(sell).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Advancing the main looper lets work posted after the camera result run, so the crop
        // start exists before crop() reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        crop(sell);

        sell.findViewById(R.id.imb_setting_toolbar).performClick();
        waitUntilFinishing(sell);
        assertEquals("Create product successfully", ShadowToast.getTextOfLatestToast());

        // The first entry of the seller's list is taken as the product just created.
        JSONObject item = api(sell, "GET", "users/me/products/selling/").getJSONArray("results").getJSONObject(0);
        assertEquals("Yellow Kite", item.getString("title"));
        assertEquals("Electronics", item.getString("category"));
        assertTrue(item.getBoolean("is_new"));
        JSONArray photos = item.getJSONArray("photos");
        assertEquals(2, photos.length());
        // the 1200 px square crop is sent resized to at most 1024 px
        InputStream in = new URL(photos.getJSONObject(0).getString("image")).openStream();
        assertEquals(600, BitmapFactory.decodeStream(in).getWidth());
        in.close();
    }

    @Test
    public void staffEditsAProductFromItsDetailScreen() throws Exception {
        // Product 1 is opened through its detail screen; the category button showing "Bikes" is
        // the sign that the product has loaded into the form.
        SellItemActivity sell = editScreen(1);
        final Button category = (Button) sell.findViewById(R.id.btn_chooseCategory);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Bikes".equals(category.getText().toString());
            }
        });
        type(sell, R.id.edt_productTitle, "Red Road Bike");
        tapPhoto(sell, 0);
        // Confirming removes the existing photo at position 0; the wait below makes sure the
        // adapter has shrunk before position 1 is tapped.
        answer(true);
        final RecyclerView list = (RecyclerView) sell.findViewById(R.id.listImageUpload);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        tapPhoto(sell, 1);
        pick(0);
        gallery(sell, jpeg(300, 300));
        crop(sell);

        sell.findViewById(R.id.imb_setting_toolbar).performClick();
        waitUntilFinishing(sell);
        assertEquals("Edit product successfully", ShadowToast.getTextOfLatestToast());
        JSONObject product = api(sell, "GET", "products/1/");
        assertEquals("Red Road Bike", product.getString("title"));
        assertEquals(2, product.getJSONArray("photos").length());
        // The message argument prints the whole photos array if the check fails.
        assertTrue(product.getString("photos"), product.getJSONArray("photos").getJSONObject(0).getString("image").endsWith("orange.png"));
        // an untouched new/used toggle keeps a new product new
        assertTrue(product.getBoolean("is_new"));
    }

    @Test
    public void staffDeletesAProductAndItsDetailScreenCloses() throws Exception {
        SellItemActivity sell = editScreen(2);
        // editScreen stores the detail screen in mDetail; it is kept here to receive the sell
        // screen's result.
        ViewProductDetailActivity detail = mDetail;
        sell.findViewById(R.id.layout_remove_product).performClick();
        answer(true);
        waitUntilFinishing(sell);
        assertEquals("Delete the product successfully", ShadowToast.getTextOfLatestToast());
        // Forwards the sell screen's result code and intent to the detail screen under the same
        // intent it started, as the system would on finish; the detail screen then finishes
        // itself.
        shadowOf(detail).receiveResult(mEditIntent, shadowOf(sell).getResultCode(), shadowOf(sell).getResultIntent());
        assertTrue(detail.isFinishing());
        // After the delete, a GET for the product answers 404.
        assertEquals(404, status(sell, "products/2/"));
    }

    @Test
    public void cancellingACreationAsksFirst() throws Exception {
        SellItemActivity sell = createScreen();
        sell.findViewById(R.id.imb_back_toolbar).performClick();
        // Declining the back-button confirmation must keep the screen open; a second tap with a
        // yes closes it.
        answer(false);
        assertFalse(sell.isFinishing());
        sell.findViewById(R.id.imb_back_toolbar).performClick();
        answer(true);
        assertTrue(sell.isFinishing());
    }

    @Test
    public void aListingWithoutTitleOrPhotoIsRefused() throws Exception {
        SellItemActivity sell = createScreen();
        type(sell, R.id.edt_productDescription, "No title");
        type(sell, R.id.edt_priceItem, "5");
        chooseCategory(sell, "Electronics");
        chooseVenue(sell, "cafe");
        sell.findViewById(R.id.imb_setting_toolbar).performClick();
        // With no title, the form is refused locally with a toast, and no request is awaited here.
        assertEquals("Please fill full product information", ShadowToast.getTextOfLatestToast());

        // with a title but its only photo removed, the server refuses it
        type(sell, R.id.edt_productTitle, "No photo");
        tapPhoto(sell, 0);
        answer(true);
        sell.findViewById(R.id.imb_setting_toolbar).performClick();
        // The server's refusal arrives asynchronously, so the test polls for the failure toast
        // instead of reading it at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Create product unsuccessfully".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(sell.isFinishing());
        // The newest listed product must not be the refused one.
        assertFalse("No photo".equals(api(sell, "GET", "users/me/products/selling/").getJSONArray("results").getJSONObject(0).getString("title")));
    }

    @Test
    public void anEditTheServerRefusesIsNotReportedAsSaved() throws Exception {
        final SellItemActivity sell = editScreen(1);
        waitFor(() -> "Bikes".equals(((Button) sell.findViewById(R.id.btn_chooseCategory)).getText().toString()));
        // the session has expired meanwhile: the server answers 401 with its reason
        SharedPrefUtil.saveString(sell, "PREF_TOKEN", "expired");
        sell.findViewById(R.id.imb_setting_toolbar).performClick();
        waitFor(() -> "Edit product unsuccessfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sell.isFinishing());
    }

    /**
     * Detail screen opened by the last editScreen call; each call overwrites it.
     */
    private ViewProductDetailActivity mDetail;
    /**
     * Intent the detail screen used to start the sell screen for a result, needed to route the
     * result back in the delete test.
     */
    private Intent mEditIntent;

    /** The staff user opens a product of theirs and taps the edit button of its detail screen. */
    private SellItemActivity editScreen(int productId) throws Exception {
        HomeActivity home = login("staff@onedollar.local", "staff-pass");
        ViewProductDetailActivity.startProductDetailScreen(home, productId, false);
        mDetail = Robolectric.buildActivity(ViewProductDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits until the product name is shown, so the detail has loaded before edit is tapped.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((android.widget.TextView) mDetail.findViewById(R.id.tvProductDetailName)).getText().length() > 0;
            }
        });
        mDetail.findViewById(R.id.imb_edit_toolbar).performClick();
        mEditIntent = shadowOf(mDetail).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SellItemActivity.class, mEditIntent).setup().get();
    }

    /** The sell screen as the home screen opens it with a cropped photo. */
    private SellItemActivity createScreen() throws Exception {
        HomeActivity home = login("staff@onedollar.local", "staff-pass");
        // Passes a 200×200 file path straight to the create screen, skipping the source dialog and
        // the crop.
        home.startCreateProductActivity(jpeg(200, 200).getPath());
        return Robolectric.buildActivity(SellItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Writes a solid-colour JPEG of the given size at quality 90 to a new temp file, so decoding
     * tests see a real image with known dimensions.
     */
    private static File jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFC107);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a row of the latest single-choice dialog. */
    private static void pick(int row) {
        // Expects the latest dialog to be a support AlertDialog and fails with a
        // ClassCastException otherwise; the view passed is null, and the position doubles as the
        // row id.
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, row, row);
    }

    /** Answers the latest confirm dialog. */
    private static void answer(boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs frame() after the click, as tapPhoto does before reading the list.
        frame();
    }

    private static void gallery(Activity activity, File picked) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // Answers the pending gallery start with RESULT_OK and the picked file's URI as its data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static void crop(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Builds the crop screen from its start intent and saves at once with its defaults; its
        // result code and intent go back to the caller, whose handler continues the flow.
        CropImage crop = Robolectric.buildActivity(CropImage.class, started).setup().get();
        crop.findViewById(R.id.btn_save).performClick();
        shadowOf(activity).receiveResult(started, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static void tapPhoto(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listImageUpload);
        frame();
        // Views are not laid out in Robolectric until measured, so the list is measured and laid
        // out at 1000×200 to create its view holders; findViewHolderForAdapterPosition gives null
        // for a position that was not laid out, making the click fail.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imv_image_upload).performClick();
    }

    /** Searches venues near the user for the text and takes the only one found. */
    private static void chooseVenue(Activity sell, String search) throws Exception {
        sell.findViewById(R.id.btn_location).performClick();
        IntentForResult started = shadowOf(sell).getNextStartedActivityForResult();
        ChooseLocationActivity location = Robolectric.buildActivity(ChooseLocationActivity.class, started.intent).setup().get();
        final ListView venues = (ListView) location.findViewById(R.id.lv_choose);
        // the venues near the user come first
        waitFor(() -> venues.getAdapter().getCount() > 1);
        type(location, R.id.edt_search, search);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return venues.getAdapter().getCount() == 1;
            }
        });
        // Clicks a fresh row view from the adapter rather than one on screen; the row's own click
        // handler makes the choice.
        venues.getAdapter().getView(0, null, venues).performClick();
        shadowOf(sell).receiveResult(started.intent, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
    }

    /** Picks the named category once the server's list has loaded. */
    private static void chooseCategory(final Activity sell, String name) throws Exception {
        // A one-slot array lets the anonymous Callable hand the dialog's list back out, since
        // captured locals must be final.
        final ListView[] rows = new ListView[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                sell.findViewById(R.id.btn_chooseCategory).performClick();
                android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
                rows[0] = dialog.getListView();
                // before the list arrives, the dialog has one empty row; it is closed before it is drawn
                if (rows[0].getAdapter().getItem(0) == null) {
                    // Dismissing the empty dialog before returning false makes the next poll open
                    // a new dialog, with the list loaded by then.
                    dialog.dismiss();
                    return false;
                }
                return true;
            }
        });
        // Clicks every row whose text equals the name; if none matches, nothing is clicked and the
        // final assertion fails.
        for (int i = 0; i < rows[0].getAdapter().getCount(); i++) {
            if (name.equals(rows[0].getAdapter().getItem(i).toString())) {
                rows[0].performItemClick(null, i, i);
            }
        }
        assertEquals(name, ((Button) sell.findViewById(R.id.btn_chooseCategory)).getText().toString());
    }

    private static void waitUntilFinishing(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static HttpURLConnection call(Activity activity, String method, String path) throws Exception {
        // Builds a connection to the local test server under /api/; nothing is sent until the
        // response is asked for.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/api/" + path).openConnection();
        c.setRequestMethod(method);
        // Sends the saved token with the "Token " prefix, or an empty token if none is saved.
        c.setRequestProperty("Authorization", "Token " + SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
        return c;
    }

    private static JSONObject api(Activity activity, String method, String path) throws Exception {
        // Goes through the base class's server() with the saved token and no body, then parses the
        // reply as a JSON object, so an array reply throws.
        return new JSONObject(server(method, path, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""), null));
    }

    private static int status(Activity activity, String path) throws Exception {
        // Asking for the response code sends the GET and returns its status.
        return call(activity, "GET", path).getResponseCode();
    }
}
