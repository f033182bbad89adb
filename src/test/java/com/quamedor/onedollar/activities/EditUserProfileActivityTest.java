/*
 * Covers the profile edit screen under Robolectric against a live backend, reusing the static
 * helpers of the other activity tests. Each test opens the screen from the drawer or from a buying
 * screen, fills views and dialogs, and hands results between activities with returnResult, as the
 * real flow does. save presses the tick and the confirm dialog and then waits for the screen to
 * finish, so the server calls after it read what was saved. The last test shows that when the
 * screen is opened to ask for a delivery address, the tick saves without a confirm dialog and
 * returns RESULT_OK to the buying screen.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quamedor.onedollar.AppTestBase;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.cropimage.CropImage;
import com.quamedor.onedollar.fragments.ShopFragment;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.quamedor.onedollar.activities.AccountTest.api;
import static com.quamedor.onedollar.activities.AccountTest.clickDialog;
import static com.quamedor.onedollar.activities.AccountTest.next;
import static com.quamedor.onedollar.activities.AccountTest.waitForToast;
import static com.quamedor.onedollar.activities.UserProfileActivityTest.open;
import static com.quamedor.onedollar.activities.UserProfileActivityTest.returnResult;
import static com.quamedor.onedollar.activities.UserProfileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing one's profile: the form from the drawer saved with PATCH users/{id}/, a country from ChooseCityActivity,
 * an avatar picked and cropped, the birthday picker, and the delivery-address gate of a buying screen.
 */
public class EditUserProfileActivityTest extends AppTestBase {

    /** Bob's edit screen, opened from the drawer's profile entry. */
    static EditUserProfileActivity bobsEditScreen() throws Exception {
        // Logs the seeded account in, clicks the drawer's profile entry, and builds the edit
        // screen from the intent that click started.
        HomeActivity home = login("bob@onedollar.local", "bob-pass");
        home.findViewById(R.id.rl_profile).performClick();
        return open(EditUserProfileActivity.class, home);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The tick, then the confirm dialog's Confirm; answers the dialog's text. */
    static String save(final EditUserProfileActivity edit) throws Exception {
        edit.findViewById(R.id.imb_setting_toolbar).performClick();
        // The dialog's text is read before the confirm click, since the click closes the dialog.
        String content = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
        clickDialog(DialogAction.POSITIVE);
        // The screen finishes once the save has completed, so server reads after save see the new
        // values.
        waitFor(edit::isFinishing);
        return content;
    }

    @Test
    public void theEditedProfileIsSavedOnTheServer() throws Exception {
        EditUserProfileActivity edit = bobsEditScreen();
        // The form opens filled from the account's stored profile.
        assertEquals("Bob", ((EditText) edit.findViewById(R.id.et_edit_profile_first_name)).getText().toString());
        assertEquals("United Kingdom", text(edit, R.id.bt_edit_profile_city));
        type(edit, R.id.et_edit_profile_first_name, "Robert");
        type(edit, R.id.et_edit_profile_mobile, "+44 113 555 0199");

        edit.findViewById(R.id.bt_edit_profile_gender).performClick();
        MaterialDialog gender = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 1 is shown as "Female" and saved as gender 1.
        gender.setSelectedIndex(1);
        gender.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Female", text(edit, R.id.bt_edit_profile_gender));

        edit.findViewById(R.id.bt_edit_profile_city).performClick();
        ChooseCityActivity countries = open(ChooseCityActivity.class, edit);
        final ListView list = (ListView) countries.findViewById(R.id.lv_choose);
        // The country list loads asynchronously and is complete when it has four entries; the
        // checked row starts on the current country.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("United Kingdom", list.getAdapter().getItem(list.getCheckedItemPosition()));
        // Position 2 is the country shown afterwards as "Germany" and saved with id "DE".
        list.performItemClick(null, 2, 2);
        returnResult(countries, edit);
        assertEquals("Germany", text(edit, R.id.bt_edit_profile_city));

        String confirm = save(edit);
        // The last name was not edited, so the confirm text still ends the full name with "Ray".
        assertTrue(confirm, confirm.startsWith("Full Name: Robert Ray\nMobile: +44 113 555 0199\n"));
        JSONObject bob = new JSONObject(api(edit, "GET", "users/me/", null));
        assertEquals("Robert", bob.getString("first_name"));
        assertEquals("+44 113 555 0199", bob.getString("phone"));
        assertEquals(1, bob.getInt("gender"));
        assertEquals("DE", bob.getJSONObject("country").getString("id"));
        // Saving also stores the chosen country's name in the shared preferences.
        assertEquals("Germany", SharedPrefUtil.loadString(edit, "PREF_COUNTRY_NAME", ""));
    }

    @Test
    public void anAvatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
        EditUserProfileActivity edit = bobsEditScreen();
        // The avatar URL before the upload, to compare with the one after.
        String before = new JSONObject(api(edit, "GET", "users/me/", null)).getString("avatar");
        edit.findViewById(R.id.imv_edit_profile_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent gallery = next(edit);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A real image file from the app's resources plays the picked image.
        Intent picked = new Intent().setData(Uri.fromFile(new File("src/main/res/mipmap/ic_camera.png").getAbsoluteFile()));
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, picked);

        // The picked image opens the crop screen, whose save hands the cropped image back to the
        // form.
        CropImage crop = open(CropImage.class, edit);
        crop.findViewById(R.id.btn_save).performClick();
        returnResult(crop, edit);

        save(edit);
        String after = new JSONObject(api(edit, "GET", "users/me/", null)).getString("avatar");
        assertNotEquals(before, after);
        // The new avatar URL points to media on the test server.
        assertTrue(after, after.startsWith("http://localhost:8765/media/"));
    }

    @Test
    public void theBirthdayPickerOpensOnThePickedDate() throws Exception {
        EditUserProfileActivity edit = bobsEditScreen();
        edit.findViewById(R.id.btnBirthday).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 6 is July, shown as "07/05/1990".
        dialog.updateDate(1990, 6, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "07/05/1990".equals(text(edit, R.id.btnBirthday)));

        edit.findViewById(R.id.btnBirthday).performClick();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(1990, picker.getYear());
        // Opening the picker again starts on the date picked before, with the month still
        // zero-based.
        assertEquals(6, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());
        // saved with the profile, it shows when the screen opens again
        save(edit);
        // A fresh edit screen with no intent reads the saved birthday back from the account.
        assertEquals("07/05/1990", text(Robolectric.setupActivity(EditUserProfileActivity.class), R.id.btnBirthday));
    }

    @Test
    public void theResendButtonSendsTheVerificationEmailAgain() throws Exception {
        bobsEditScreen().findViewById(R.id.bt_resend_verify_email).performClick();
        waitForToast("Email sent, check your emails");
    }

    @Test
    public void aBuyerWithoutADeliveryAddressIsSentHereAndBack() throws Exception {
        // Signs up a new account, which has no delivery address yet.
        Intent next = submit(Robolectric.setupActivity(StartActivity.class), "dora@onedollar.local", "dora-pass", R.id.btn_sign_up);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // the settings, which ask for the payment choice, and the profile reloads of the start have landed
        waitFor(() -> SharedPrefUtil.loadBoolean(home, "PREF_NEED_TO_SHOW_CC_PAYMENT", false));
        settle();
        ShopProductDetailActivity.startActivity(home, 101, ShopFragment.RC_OPEN_PRODUCT_DETAIL);
        final ShopProductDetailActivity shop = open(ShopProductDetailActivity.class, home);
        waitFor(() -> "Gadget Power Bank".equals(text(shop, R.id.tv_title)));
        // Buying without a delivery address opens the edit screen instead of the payment choice.
        shop.findViewById(R.id.fr_buying_btn).performClick();

        EditUserProfileActivity edit = open(EditUserProfileActivity.class, shop);
        // In this mode the title asks for a delivery address and a notice is shown.
        assertEquals(edit.getString(R.string.delivery_address), text(edit, R.id.tv_title_toolbar));
        assertEquals(android.view.View.VISIBLE, edit.findViewById(R.id.ln_text_notify).getVisibility());
        type(edit, R.id.et_edit_profile_first_name, "Dora");
        type(edit, R.id.et_edit_profile_last_name, "Day");
        type(edit, R.id.et_edit_profile_mobile, "+1 555 0100");
        type(edit, R.id.et_edit_profile_street1, "9 Oak St");
        type(edit, R.id.et_edit_profile_postcode, "10001");
        type(edit, R.id.et_edit_profile_province_state, "NY");
        type(edit, R.id.et_edit_profile_city, "New York");
        // Here the tick saves at once with no confirm dialog, and the screen finishes with
        // RESULT_OK.
        edit.findViewById(R.id.imb_setting_toolbar).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // back on the buying screen the purchase goes on to the payment choice
        returnResult(edit, shop);
        // No further screen is started; the buying screen shows the payment choice dialog, checked
        // by its PayPal button.
        assertEquals(null, shadowOf(shop).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_paypal) != null);
        // The street typed in the form reached the server.
        assertEquals("9 Oak St", new JSONObject(api(shop, "GET", "users/me/", null)).getString("street1"));
    }
}
