/*
 * Shows the signed-in user's profile and delivery address in a form, lets the user edit it, and
 * sends the changes to the server. showInforUser fills the fields from SharedPreferences. Gender,
 * country, birthday and avatar are changed through dialogs and sub-activities whose results come
 * back through onActivityResult. The toolbar tick validates the form and sends a PATCH to
 * users/<id>/; on success every returned field goes back into preferences and the activity
 * finishes with a result. Intent extras pick one of three layouts: the full profile, a trimmed
 * form that opens chat after saving, or an address-only form launched from buying.
 */
package com.quamedor.onedollar.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.cropimage.CropImageIntentBuilder;
import com.quamedor.onedollar.manager.User.UserManager;
import com.quamedor.onedollar.models.UserModel;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.FileUtils;
import com.quamedor.onedollar.utils.ImageUtils;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and the avatar, dispatching by view id in
 * onClick; toolbar icons, title and clicks come through overrides of BaseAppCompatActivity hooks.
 */
public class EditUserProfileActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private ImageView mImvProfileAvatar;
    private EditText mEtProfileFirstName;
    private EditText mEtProfileMobile;
    private EditText mEtProfileEmail;
    private EditText mEtProfileLastName;
    private EditText mEdtPostalCode;
    private EditText mEdtProviceState;
    private EditText mEdtCity;
    private EditText mEdtStreet1;
    private EditText mEdtStreet2;
    private Button mBtProfileCountry;
    private Button mBtProfileGender;
    private Button mBtChangePassword;
    private Button mBtResendVerify;
    /**
     * Country id sent as country_id. It is loaded from PREF_COUNTRY_ID by showInforUser, replaced
     * by the ChooseCityActivity result, and set again from the server reply after a save.
     */
    private String mCountryID;
    /**
     * Local path or URL of a newly chosen avatar. While it is empty, the stored PREF_AVATAR URL is
     * shown and no avatar is uploaded; the delete choice sets it back to null.
     */
    private String mAvatarPath;
    /**
     * Path returned by PhotoUtils.capturePhoto when the camera is launched, read later to crop the
     * captured photo when request 10001 returns.
     */
    private String mAvatarPathTemp;
    private Bitmap mImageBitmapFromCamera;
    private boolean isHideButtonLogout;
    private Button mBtnLogout;
    private Button mBtnBirthday;
    private DatePickerDialog mFromDatePickerDialog;
    /**
     * The picked birthday. Month is 1-based, and the values survive between dialog openings, so
     * the picker reopens on the last chosen date.
     */
    private int mNewDay;
    private int mNewMonth;
    private int mNewYear;
    /**
     * True when an INTENT_PRODUCT_DETAIL string arrived; trims the form in onCreate and sends the
     * user to ChatUserActivity after a successful save.
     */
    private boolean mIsEditToChat;
    /**
     * Product detail string passed on unchanged to ChatUserActivity after saving.
     */
    private String mDataResult;
    /**
     * Set by the buying screen's extra. It skips the confirmation dialog, switches to the
     * address-only layout in onResume, and returns RESULT_OK on success.
     */
    private boolean isForceUpdateAddressFromBuying;

    private LinearLayout mLnInfo, mLnPrivateProfile,mLnDeliveryAddressLabel ,mLnNotif;
    private LinearLayout mLnPhoto;
    private  TextView mTvLabelPhoto;
    private  TextView mTvLabelEmail;
    private  ImageView mIvLabelLinePhoto;
    private  ImageView mIvLinePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        //Receive data from intent
        if (getIntent() != null) {
            mDataResult = getIntent().getStringExtra("INTENT_PRODUCT_DETAIL");
            // An absent or empty extra leaves chat mode off.
            if (!TextUtils.isEmpty(mDataResult)) {
                mIsEditToChat = true;
            }
            isForceUpdateAddressFromBuying = getIntent().getBooleanExtra("EXTRA_FORCE_UDPATE_ADDRESS_FROM_BUYING_SCREEN", false);
        }

        //mapping textview
        mTvLabelPhoto = (TextView) findViewById(R.id.tv_lable_photo);
        mIvLabelLinePhoto = (ImageView) findViewById(R.id.iv_lable_line_photo);
        mIvLinePhoto = (ImageView) findViewById(R.id.iv_line_photo);
        mLnPhoto = (LinearLayout) findViewById(R.id.ln_photo);
        mLnPrivateProfile = (LinearLayout) findViewById(R.id.ln_edit_profile_private_profile);
        mTvLabelEmail= (TextView) findViewById(R.id.tv_lable_email);
        mLnInfo = (LinearLayout) findViewById(R.id.layout_info);
        mLnDeliveryAddressLabel  = (LinearLayout) findViewById(R.id.ln_delivery_address_label);
        mLnNotif = (LinearLayout) findViewById(R.id.ln_text_notify);

        // mapping edittext
        mEtProfileFirstName = (EditText) findViewById(R.id.et_edit_profile_first_name);
        mEtProfileLastName = (EditText) findViewById(R.id.et_edit_profile_last_name);

        mBtProfileCountry = (Button) findViewById(R.id.bt_edit_profile_city);
        mEtProfileEmail = (EditText) findViewById(R.id.et_edit_profile_email);
        // Email is shown read-only, but it is still required by validateInforBeforeProcess and
        // sent in the PATCH. It is filled from PREF_EMAIL even where it is hidden, which lets
        // validation pass in the trimmed layouts.
        mEtProfileEmail.setEnabled(false);
        mEtProfileMobile = (EditText) findViewById(R.id.et_edit_profile_mobile);
        mBtProfileGender = (Button) findViewById(R.id.bt_edit_profile_gender);
        mEdtStreet1 = (EditText) findViewById(R.id.et_edit_profile_street1);
        mEdtStreet2 = (EditText) findViewById(R.id.et_edit_profile_street2);
        mEdtPostalCode = (EditText) findViewById(R.id.et_edit_profile_postcode);
        mEdtProviceState = (EditText) findViewById(R.id.et_edit_profile_province_state);
        mEdtCity = (EditText) findViewById(R.id.et_edit_profile_city);
        mBtChangePassword = (Button) findViewById(R.id.bt_edit_profile_change_password);
        mBtResendVerify = (Button) findViewById(R.id.bt_resend_verify_email);
        mBtnBirthday = (Button) findViewById(R.id.btnBirthday);

        // listeners and avatar imageview
        mBtnBirthday.setOnClickListener(this);
        mBtResendVerify.setOnClickListener(this);
        mBtProfileGender.setOnClickListener(this);
        mBtProfileCountry.setOnClickListener(this);
        mImvProfileAvatar = (ImageView) findViewById(R.id.imv_edit_profile_avatar);
        mImvProfileAvatar.setOnClickListener(this);
        mImageBitmapFromCamera = null;

        //Button logout
        mBtnLogout = (Button) findViewById(R.id.btn_logout);
        mBtnLogout.setOnClickListener(this);
        findViewById(R.id.tv_close).setOnClickListener(this);

        //Check staff or user
        boolean isStaff = SharedPrefUtil.loadBoolean(this, "PREF_IS_STAFF", false);
        // Non-staff users get the resend-verification button; change password is hidden in both
        // branches.
        if (isStaff == false) {
            mBtResendVerify.setVisibility(View.VISIBLE);
            mBtChangePassword.setVisibility(View.GONE);
        } else {
            mBtResendVerify.setVisibility(View.GONE);
            mBtChangePassword.setVisibility(View.GONE);
        }

        //Show layout button logout
        if (getIntent() != null) {
            isHideButtonLogout = getIntent().getBooleanExtra("EXTRA_HIDE_BUTTON_LOGOUT", false);
            // The logout button shows unless the caller asks to hide it; chat mode below hides it
            // regardless, because that block runs afterwards.
            if (isHideButtonLogout) {
                mBtnLogout.setVisibility(View.GONE);
            } else {
                mBtnLogout.setVisibility(View.VISIBLE);
            }
        }
        // Chat mode hides the photo, private profile, email and logout sections and removes the
        // info layout's padding, leaving the name, phone and address fields.
        if (mIsEditToChat) {
            mTvLabelPhoto.setVisibility(View.GONE);
            mIvLabelLinePhoto.setVisibility(View.GONE);
            mIvLinePhoto.setVisibility(View.GONE);
            mLnPhoto.setVisibility(View.GONE);
            mBtChangePassword.setVisibility(View.GONE);
            mLnPrivateProfile.setVisibility(View.GONE);
            mTvLabelEmail.setVisibility(View.GONE);
            mEtProfileEmail.setVisibility(View.GONE);
            mLnInfo.setPadding(0, 0, 0, 0);
            mBtnLogout.setVisibility(View.GONE);
        }
        // Must run after all views are looked up, since it writes into every field and may display
        // the avatar.
        showInforUser();

        //Log analytics event
        AnalyticsLog.logEvent(this, "D_Profile", "D_Profile");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate, so the address-only visibility wins over the
        // choices made in onCreate; it also re-checks the empty-address banner each time.
        updateLayoutJustForUpdateAddressIfNeed();
    }


    @Override
    protected void onLeftToolbarClick() {
        hideKeyboard();
        // Slides the screen out to the bottom after the normal back handling.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_bottom_in, R.anim.trans_bottom_out);
    }

    @Override
    protected int getRightToolbarImage() {
        return R.mipmap.ic_tick_green;
    }

    @Override
    protected void onRightToolbarClick() {
        // Coming from buying, the form is saved at once. In every other mode the user first sees
        // the name, phone and full address in a dialog and must confirm.
        if(isForceUpdateAddressFromBuying) {
            updateUser();
        } else {
            new MaterialDialog.Builder(this)
                    .title("Once the order is confirmed, you cannot change the delivery address. Please double check.")
                    .content( "Full Name: " + mEtProfileFirstName.getText().toString() + " " + mEtProfileLastName.getText().toString()
                             + "\n" + "Mobile: " + mEtProfileMobile.getText().toString()
                             + "\n" + "Street 1: " + mEdtStreet1.getText().toString()
                             + "\n" + "Street 2: " + mEdtStreet2.getText().toString()
                             + "\n" + "Postal Code: " + mEdtPostalCode.getText().toString()
                             + "\n" + "Province/State: " + mEdtProviceState.getText().toString()
                             + "\n" + "City: " + mEdtCity.getText().toString()
                             + "\n" + "Country: " + mBtProfileCountry.getText().toString())
                    .positiveText(getString(R.string.confirm))
                    .negativeText(getString(R.string.edit))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Confirm saves; Edit only closes the dialog and leaves the form as
                            // typed.
                            updateUser();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void updateLayoutJustForUpdateAddressIfNeed() {
        if(isForceUpdateAddressFromBuying) {

            //Hide/Show views
            mEtProfileMobile.requestFocus();
            // mTvTitleToolbar belongs to the base activity; the title becomes the delivery address
            // label.
            mTvTitleToolbar.setText(getString(R.string.delivery_address));
            mTvLabelPhoto.setVisibility(View.GONE);
            mLnPhoto.setVisibility(View.GONE);
            mIvLinePhoto.setVisibility(View.GONE);
            mIvLabelLinePhoto.setVisibility(View.GONE);
            mTvLabelEmail.setVisibility(View.GONE);
            mEtProfileEmail.setVisibility(View.GONE);
            mLnPrivateProfile.setVisibility(View.GONE);
            mLnDeliveryAddressLabel.setVisibility(View.GONE);
            mBtChangePassword.setVisibility(View.GONE);
            mBtnLogout.setVisibility(View.GONE);
            checkShowBlueNotif();

        }
    }

    private void checkShowBlueNotif() {
        // The blue banner shows only while UserManager reports an empty stored delivery address;
        // tv_close hides it until the next resume.
        if(UserManager.getInstance(this).deliveryAddressIsEmpty()) {
            mLnNotif.setVisibility(View.VISIBLE);
        } else {
            mLnNotif.setVisibility(View.GONE);
        }
    }

    private boolean validateInforBeforeProcess() {
        boolean isValid = true;
        // Every field except Street 2 and birthday must be non-empty. Gender always has text after
        // showInforUser, but country stays empty when PREF_COUNTRY_NAME was never stored and no
        // country was picked. On failure a toast is shown and nothing is sent.
        if (TextUtils.isEmpty(mBtProfileGender.getText().toString()) || TextUtils.isEmpty(mBtProfileCountry.getText().toString()) ||
                TextUtils.isEmpty(mEtProfileFirstName.getText().toString()) || TextUtils.isEmpty(mEtProfileLastName.getText().toString()) ||
                TextUtils.isEmpty(mEtProfileEmail.getText().toString()) || TextUtils.isEmpty(mEdtStreet1.getText().toString()) ||
                TextUtils.isEmpty(mEdtPostalCode.getText().toString()) || TextUtils.isEmpty(mEdtProviceState.getText().toString()) ||
                TextUtils.isEmpty(mEdtCity.getText().toString()) || TextUtils.isEmpty(mEtProfileMobile.getText().toString())) {
            isValid = false;
            UiUtil.showToast(this, "Please fill all data");
        }
        return isValid;
    }

    /**
     * Edit user profile process
     */
    private void updateUser() {

        if (validateInforBeforeProcess()) {
            if (ConnectionUtil.hasInternetConnection(this)) {
                showMessageWaiting(false);
                // The user id comes from PREF_ID; with no stored id the path becomes users/-1/.
                String protectedUrl = String.format("users/%s/", SharedPrefUtil.loadInt(this, "PREF_ID", -1));
                RequestParams requestParams = new RequestParams();
                // "Male" is sent as 0 and any other label as 1, the same mapping showInforUser
                // reverses when loading PREF_GENDER.
                requestParams.put("gender", mBtProfileGender.getText().toString().equals("Male") ? 0 : 1);
                // showInforUser loads PREF_COUNTRY_ID with an empty default, so after onCreate
                // this is non-null and country_id is sent, possibly empty.
                if (mCountryID != null) {
                    requestParams.put("country_id", mCountryID);
                }
                requestParams.put("first_name", mEtProfileFirstName.getText().toString());
                requestParams.put("last_name", mEtProfileLastName.getText().toString());
                requestParams.put("email", mEtProfileEmail.getText().toString());
                requestParams.put("phone", mEtProfileMobile.getText().toString());
                requestParams.put("street1", mEdtStreet1.getText().toString());
                // An emptied Street 2 sends no street2 key at all.
                if (!TextUtils.isEmpty(mEdtStreet2.getText().toString())) {
                    requestParams.put("street2", mEdtStreet2.getText().toString());
                }
                requestParams.put("province", mEdtProviceState.getText().toString());
                requestParams.put("postal_code", mEdtPostalCode.getText().toString());
                requestParams.put("city", mEdtCity.getText().toString());
                // The avatar path is parsed as a URI and its path part is resized through
                // FileUtils before upload. If the file is missing, the exception is logged and the
                // profile is sent without an avatar.
                if (!TextUtils.isEmpty(mAvatarPath)) {
                    try {
                        requestParams.put("avatar", FileUtils.getFileRezie(new File(Uri.parse(mAvatarPath).getPath())));
                    } catch (FileNotFoundException e) {
                        Log.d("EditUserProfileActivity", "Error", e);
                    }
                }
                requestParams.setContentEncoding("UTF-8");

                // Authenticated PATCH carrying the token stored under PREF_TOKEN.
                WebServicesManager.patch(
                        true,
                        this,
                        protectedUrl,
                        requestParams,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onFinish() {
                                super.onFinish();
                                // onFinish closes the waiting dialog for success and for every
                                // failure overload, so none of the other callbacks dismiss it
                                // themselves.
                                dismissWaiting();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                Log.e(TAG, "onSuccess EditUserProfileAct ");
                                // Only a JSON object body reaches the success handling; the save,
                                // redirect and finish all happen there.
                                handleEditingUserSuccess(statusCode, headers, response);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                Log.e(TAG, "onFailure EditUserProfileAct ");
                                // The three failure overloads differ only by the body type the
                                // library parsed (JSON object, raw string or JSON array); each
                                // shows the same failure toast.
                                handleEditingUserFail(statusCode, headers, errorResponse);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                Log.e(TAG, "onFailure EditUserProfileAct " + responseString);
                                UiUtil.showShortToast("Update profile fail !");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                Log.e(TAG, "onFailure EditUserProfileAct " + errorResponse);
                                UiUtil.showShortToast("Update profile fail !");
                            }
                        }, SharedPrefUtil.loadString(this,"PREF_TOKEN",""));
            } else {
                UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
            }
        }
    }

    /**
     * Update user details and save in SharedPreferences
     */
    private void handleEditingUserSuccess(int statusCode, Header[] headers, JSONObject response) {
        // A null body does nothing further: the form stays open and the waiting dialog has already
        // been closed by onFinish.
        if (response != null) {
            // Every returned field, and the chosen birthday, is written back to SharedPreferences
            // before showInforUser reloads the form from them. result.country must be present, or
            // the country lines throw.
            UserModel result = new Gson().fromJson(response.toString(), UserModel.class);
            SharedPrefUtil.saveString(this, "PREF_FIRSTNAME", result.first_name);
            SharedPrefUtil.saveString(this, "PREF_LAST_NAME", result.last_name);
            SharedPrefUtil.saveString(this, "PREF_USERNAME", result.username);
            SharedPrefUtil.saveString(this, "PREF_FULL_NAME", result.getFullName());
            SharedPrefUtil.saveString(this, "PREF_COUNTRY_ID", result.country.id);
            SharedPrefUtil.saveString(this, "PREF_CURRENCY_CODE", result.country.currency_code);
            SharedPrefUtil.saveString(this, "PREF_COUNTRY_NAME", result.country.name);
            SharedPrefUtil.saveString(this, "PREF_AVATAR", result.avatar);
            SharedPrefUtil.saveString(this, "PREF_PHONE", result.phone);
            SharedPrefUtil.saveInt(this, "PREF_GENDER", result.gender);
            SharedPrefUtil.saveFloat(this, "PREF_CREDIT", result.credits);
            SharedPrefUtil.saveString(this, "PREF_ABOUT", result.about);
            SharedPrefUtil.saveString(this, "PREF_EMAIL", result.email);
            SharedPrefUtil.saveString(this, "PREF_CREATION_DATE", result.creation_date);
            SharedPrefUtil.saveBoolean(this, "PREF_IS_VALID_EMAIL", result.is_email_verified);
            SharedPrefUtil.saveString(this, "PREF_STREET1", result.street1);
            SharedPrefUtil.saveString(this, "PREF_STREET2", result.street2);
            SharedPrefUtil.saveString(this, "PREF_POSTAL_CODE", result.postal_code);
            SharedPrefUtil.saveString(this, "PREF_PROVINCE", result.province);
            SharedPrefUtil.saveString(this, "PREF_CITY", result.city);
            SharedPrefUtil.saveBoolean(this, "PREF_IS_FIRST_TOP_UP", result.is_recharged);
            SharedPrefUtil.saveInt(this, "total_order_promote", result.total_order_promote);
            SharedPrefUtil.saveInt(this, "total_order_count", result.total_order_count);
            // The birthday is saved from the button text, not from the server reply, so PREF_DOB
            // holds the MM/DD/YYYY text built by the date picker.
            SharedPrefUtil.saveString(this, "PREF_DOB", mBtnBirthday.getText().toString());
            UiUtil.showShortToast(result.country.name);
            // Reloads the form from the just-saved preferences; mAvatarPath is still set, so the
            // local avatar stays on screen instead of the server URL.
            showInforUser();

            mCountryID = result.country.id;
            mImageBitmapFromCamera = null;

            //Redirect to chat
            if (mIsEditToChat) {
                // After a save in chat mode, chat opens with the gift flag set and the original
                // product detail, and the caller is told through EXTRA_BACK_TO_HOME to go back
                // home.
                Intent intent = new Intent(this, ChatUserActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("EXTRA_GIVE_A_GIFT", true);
                bundle.putBoolean("INTENT_CHAT_WINNER", false);
                bundle.putString("INTENT_PRODUCT_DETAIL", mDataResult);
                intent.putExtras(bundle);
                startActivity(intent);

                Intent intentBack = new Intent();
                intentBack.putExtra("EXTRA_BACK_TO_HOME",true);
                setResult(RESULT_OK,intentBack);
            }

            // When both chat mode and buying mode apply, this later setResult replaces the one
            // carrying EXTRA_BACK_TO_HOME.
            if(isForceUpdateAddressFromBuying) {
                setResult(RESULT_OK);
            }


            // Every non-null reply ends the screen, whatever mode it was opened in.
            finish();

        }
    }

    private void handleEditingUserFail(int statusCode, Header[] headers, JSONObject errorResponse) {
        // The status code and error body are not read; the user sees the same message as on the
        // other failure paths.
        UiUtil.showShortToast("Update profile fail !");
    }

    /**
     * Show information detail of user
     */
    private void showInforUser() {
        String gender = null;
        // A stored 0, or no stored gender at all, shows "Male"; any other value shows "Female".
        if (SharedPrefUtil.loadInt(this, "PREF_GENDER", 0) == 0) {
            gender = "Male";
        } else {
            gender = "Female";
        }

        mEtProfileFirstName.setText(SharedPrefUtil.loadString(this, "PREF_FIRSTNAME", ""));
        mEtProfileLastName.setText(SharedPrefUtil.loadString(this, "PREF_LAST_NAME", ""));
        mBtProfileCountry.setText(SharedPrefUtil.loadString(this, "PREF_COUNTRY_NAME", ""));
        mEtProfileEmail.setText(SharedPrefUtil.loadString(this, "PREF_EMAIL", ""));
        mBtProfileGender.setText(gender);
        mEtProfileMobile.setText(SharedPrefUtil.loadString(this, "PREF_PHONE", ""));
        mBtnBirthday.setText(SharedPrefUtil.loadString(this, "PREF_DOB", ""));
        mEdtStreet1.setText(SharedPrefUtil.loadString(this, "PREF_STREET1", ""));
        mEdtStreet2.setText(SharedPrefUtil.loadString(this, "PREF_STREET2", ""));
        mEdtPostalCode.setText(SharedPrefUtil.loadString(this, "PREF_POSTAL_CODE", ""));
        mEdtProviceState.setText(SharedPrefUtil.loadString(this, "PREF_PROVINCE", ""));
        mEdtCity.setText(SharedPrefUtil.loadString(this, "PREF_CITY", ""));
        // Replaces any country picked but not yet saved, so calling this discards unsaved edits to
        // every field.
        mCountryID = SharedPrefUtil.loadString(this, "PREF_COUNTRY_ID", "");
        // Without a new local avatar, the stored avatar URL is loaded as a circle; otherwise
        // displayAvatar shows the chosen image.
        if (TextUtils.isEmpty(mAvatarPath)) {
            ImageLoader.getInstance().displayImage(SharedPrefUtil.loadString(this, "PREF_AVATAR", ""), mImvProfileAvatar, PhotoUtils.getDisplayImageOptionCircle());
        } else {
            displayAvatar();
        }

    }

    private void showGenderDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.choose_your_sex)
                .items(R.array.gender)
                .itemsCallbackSingleChoice("Female".equals(mBtProfileGender.getText().toString()) ? 1 : 0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        mBtProfileGender.setText(text);
                        // Returning true accepts the choice; the new label is only applied to the
                        // button and is sent on the next save.
                        return true;
                    }
                })
                .positiveText(R.string.choose)
                .show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // //REQUEST CAPTURE IMAGE FROM CAMERA
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            Log.e(TAG, "mCurrentPhotoPath " + mImageBitmapFromCamera);
            // The crop activity starts 5000 ms after the camera returns, behind a progress dialog,
            // using the capture path saved in mAvatarPathTemp when the camera was launched.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "Waiting...", "");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    CropImageIntentBuilder cropImage = ImageUtils.getCropImageIntentBuilder(mAvatarPathTemp);
                    startActivityForResult(cropImage.getIntent(EditUserProfileActivity.this), 10006);
                    progressDialog.hide();
                }
            }, 5000);
            // //REQUEST CHOOSE IMAGE FROM ALBUM
        } else if (requestCode == 12032 && resultCode == RESULT_OK) {
            // The gallery result is turned into a file path and goes through the same crop
            // request, 10006.
            String urlTempPhoto = PhotoUtils.getPhotoPath(this, data);
            CropImageIntentBuilder cropImage = ImageUtils.getCropImageIntentBuilder(urlTempPhoto);
            startActivityForResult(cropImage.getIntent(this), 10006);
        }
        // //REQUEST CHOOSE COUNTRY
        else if (requestCode == 10000 && resultCode == RESULT_OK) {
            // ChooseCityActivity returns the country's name and id extras; the name is displayed
            // and the id is sent on the next save.
            String countryName = data.getStringExtra("name");
            mCountryID = data.getStringExtra("id");
            mBtProfileCountry.setText(countryName);
        }
        // //REQUEST CROP IMAGE RESULT
        else if (requestCode == 10006 && resultCode == RESULT_OK) {
            try {
                File output = new File(data.getAction().replace("file://", ""));
                mAvatarPath = output.getPath();
                displayAvatar();

            }catch (Exception e){

            }

        }
    }

    private void displayAvatar() {
        if (!TextUtils.isEmpty(mAvatarPath)) {
            if (CommonUtil.isUrlValid(mAvatarPath)) {
                ImageLoader.getInstance().displayImage(mAvatarPath, mImvProfileAvatar, PhotoUtils.getDisplayImageOptionCircle());
            } else {
                ImageLoader.getInstance().displayImage("file://" + mAvatarPath, mImvProfileAvatar, PhotoUtils.getDisplayImageOptionCircle());
            }
            try {
                // Orientation is read only when the path names an existing local file, so URLs
                // skip this step. The ImageView itself is rotated, not the bitmap: an EXIF value
                // of ROTATE_90 gives setRotation(90).
                File imgFile = new File(mAvatarPath);

                if (imgFile.exists()) {
                    ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            mImvProfileAvatar.setRotation(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            mImvProfileAvatar.setRotation(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            mImvProfileAvatar.setRotation(270);
                        default:
                            break;
                    }
                }

            } catch (IOException e) {
                Log.d("EditUserProfileActivity", "IOException", e);
            }
        }
    }

    /**
     * Sends the verification email again, as the home screen's verify dialog does.
     */
    private void resendVerifyEmail() {
        // Sends an authenticated POST with no parameters; a success or JSON failure toast follows,
        // and each of those closes the waiting dialog.
        if (ConnectionUtil.hasInternetConnection(this)) {
            showMessageWaiting(false);
            WebServicesManager.post(true, this, "email/verify/", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    UiUtil.showToast(EditUserProfileActivity.this, "Email sent, check your emails");
                    dismissWaiting();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    UiUtil.showToast(EditUserProfileActivity.this, "Email can't sent");
                    dismissWaiting();
                }
            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }
    }

    private void showDatePicker() {
        Calendar newCalendar = Calendar.getInstance();
        // A zero in any field means no date has been picked yet, so all three are seeded from
        // today. Calendar.MONTH is 0-based; the stored month is 1-based.
        if (mNewDay == 0 || mNewMonth == 0 || mNewYear == 0) {
            mNewDay = newCalendar.get(Calendar.DAY_OF_MONTH);
            mNewMonth = newCalendar.get(Calendar.MONTH) + 1;
            mNewYear = newCalendar.get(Calendar.YEAR);
        }

        // The dialog is built once and reused. updateDate runs on every opening, so it reopens on
        // the last picked date: for 5 March 2001, mNewMonth is 3 and the call is updateDate(2001,
        // 2, 5).
        if (mFromDatePickerDialog == null) {
            mFromDatePickerDialog = new DatePickerDialog(this, R.style.CustomAlertDialog,
                    new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            mNewDay = dayOfMonth;
                            mNewMonth = monthOfYear + 1;
                            mNewYear = year;
                            // Writes MM/DD/YYYY with zero padding: year 1990, monthOfYear 0 and
                            // day 7 give "01/07/1990". This text is what gets stored as PREF_DOB
                            // after a successful save.
                            mBtnBirthday.setText(new StringBuilder()
                                    .append(mNewMonth < 10 ? "0" + mNewMonth : mNewMonth)
                                    .append("/")
                                    .append(mNewDay < 10 ? "0" + mNewDay : mNewDay)
                                    .append("/")
                                    .append(year)
                                    .toString());
                        }

                    }, mNewYear, mNewMonth - 1, mNewDay);
        }
        mFromDatePickerDialog.updateDate(mNewYear, mNewMonth - 1, mNewDay);
        mFromDatePickerDialog.show();
    }

    @Override
    protected String getTitleToolbar() {
        // The toolbar title is the delivery address string in every mode.
        return getResources().getString(R.string.delivery_address);
    }

    @Override
    protected int getBackgroundToolbar() {
        return getResources().getColor(R.color.white);
    }

    @Override
    protected int getLeftToolbarImage() {
        return R.mipmap.ic_back_green;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_edit_profile_city:
                // The current country id goes along as the "id" extra; the pick comes back under
                // request code 10000.
                Intent intent = new Intent(getApplicationContext(), ChooseCityActivity.class);
                intent.putExtra("id", mCountryID);
                startActivityForResult(intent, 10000);
                break;
            case R.id.bt_edit_profile_gender:
                showGenderDialog();
                break;
            case R.id.btnBirthday:
                showDatePicker();
                break;
            case R.id.bt_resend_verify_email:
                resendVerifyEmail();
                break;
            case R.id.btn_logout:
                // Logout is not performed here. After confirmation the activity finishes with
                // EXTRA_LOGOUT_APP set, and the caller acts on it.
                new MaterialDialog.Builder(this)
                        .content("Are you sure you want to logout?")
                        .positiveText(getString(R.string.yes))
                        .negativeText(getString(R.string.no))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Intent intent = new Intent();
                                intent.putExtra("EXTRA_LOGOUT_APP", true);
                                setResult(RESULT_OK, intent);
                                EditUserProfileActivity.this.finish();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.imv_edit_profile_avatar:
                // Tapping the avatar does nothing while mAvatarPath holds a URL. With no avatar
                // chosen the camera1 choices are shown, otherwise camera2. Choice 0 opens the
                // gallery, 1 the camera and 2 clears the chosen avatar.
                if (!CommonUtil.isUrlValid(mAvatarPath)) {
                    String arr[];
                    if (TextUtils.isEmpty(mAvatarPath)) {
                        arr = getResources().getStringArray(R.array.camera1);
                    } else {
                        arr = getResources().getStringArray(R.array.camera2);
                    }
                    UiUtil.showSingleChoiceDialog(EditUserProfileActivity.this,
                        "", arr, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // user picks a photo from the gallery
                            if (which == 0) {
                                PhotoUtils.choosePhoto(EditUserProfileActivity.this, 12032);
                            }
                            // user takes a photo with the camera
                            else if (which == 1) {
                                // The returned path is where the camera writes its photo; the
                                // 10001 result reads it back from mAvatarPathTemp.
                                mAvatarPathTemp = PhotoUtils.capturePhoto(EditUserProfileActivity.this, 10001);
                            }
                            // user delete image resource
                            else if (which == 2) {
                                mAvatarPath = null;
                                displayAvatar();
                            }
                            dialog.dismiss();

                        }
                    });
                }
                break;
            case R.id.tv_close:
                // Hides the empty-address banner until checkShowBlueNotif runs again on the next
                // resume.
                mLnNotif.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
