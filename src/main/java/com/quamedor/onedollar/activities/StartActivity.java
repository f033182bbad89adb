/*
 * Sends one SignUpRequest to login or signup. On success it stores the answer's token, id, staff
 * flag, referral code and Facebook id, hands the answer to the inherited profile handler, then
 * marks the login and opens HomeActivity. Facebook login trades the SDK access token for the same
 * login call. Failures show the server's detail text when there is one.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.manager.Request.SignUpRequest;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The launcher. A logged-in user goes straight on to HomeActivity; anyone else signs up or logs in
 * with email and password, or with Facebook, and the answer's user and token are stored in the
 * prefs the rest of the app reads.
 */
public class StartActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private EditText mEdtEmail, mEdtPassword, mEdtUsername;
	private CallbackManager mFacebookCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stored login skips the layout and the Facebook setup entirely and closes this screen.
		if (SharedPrefUtil.loadBoolean(this, "PREF_LOGIN_STATUS", false)) {
			startHome();
			return;
		}
		setContentView(R.layout.activity_start);
		mEdtEmail = (EditText) findViewById(R.id.edt_email);
		mEdtPassword = (EditText) findViewById(R.id.edt_password);
		mEdtUsername = (EditText) findViewById(R.id.edt_username);
		findViewById(R.id.btn_sign_up).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_facebook).setOnClickListener(this);

		// The callback manager receives the Facebook result through onActivityResult below, which
		// must forward to it for onSuccess to run.
		mFacebookCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				SignUpRequest request = new SignUpRequest();
				// Only the access token is filled in; email and password are not set here.
				request.fb_token = loginResult.getAccessToken().getToken();
				send("users/login/", request);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
				UiUtil.showToast(StartActivity.this, exception.getMessage());
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Facebook login needs no form fields, so it skips the empty-field check.
		if (v.getId() == R.id.btn_facebook) {
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
			return;
		}
		SignUpRequest request = new SignUpRequest();
		request.email = mEdtEmail.getText().toString().trim();
		// The email is trimmed, but the password is sent as typed.
		request.password = mEdtPassword.getText().toString();
		if (TextUtils.isEmpty(request.email) || TextUtils.isEmpty(request.password)) {
			UiUtil.showToast(this, getString(R.string.msg_fill_email_password));
			return;
		}
		if (v.getId() == R.id.btn_login) {
			send("users/login/", request);
		} else {
			// Without a username the part of the email before the @ is used.
			request.username = mEdtUsername.getText().toString().trim();
			if (TextUtils.isEmpty(request.username)) {
				// With no @ the whole email becomes the username.
				request.username = request.email.split("@")[0];
			}
			send("users/signup/", request);
		}
	}

	private void send(String url, SignUpRequest request) {
		try {
			// If initRequest throws, the method returns before the dialog appears, so nothing is
			// sent and no message is shown.
			request.initRequest();
		} catch (JSONException e) {
			return;
		}
		showProgressDialog(getString(R.string.plaese_wait));
		// An empty token goes with the request, since the user has none yet.
		WebServicesManager.postWithToken(true, this, url, CommonUtil.getEntity(request.toString()), new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				handleLoginSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A JSON error with a "detail" key shows that text, such as the server's reason
				// for refusing the login; otherwise the generic message shows.
				UiUtil.showToast(StartActivity.this, errorResponse != null && errorResponse.has("detail")
						? errorResponse.optString("detail") : getString(R.string.msg_login_failed));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				UiUtil.showToast(StartActivity.this, getString(R.string.msg_login_failed));
			}
		}, "");
	}

	/**
	 * The answer is a user, as users/me/ gives it, plus token, is_staff, referral_code and fb_uid.
	 */
	private void handleLoginSuccess(int statusCode, Header[] headers, JSONObject response) {
		SharedPrefUtil.saveString(this, "PREF_TOKEN", response.optString("token"));
		// A missing id is stored as -1.
		SharedPrefUtil.saveInt(this, "PREF_ID", response.optInt("id", -1));
		SharedPrefUtil.saveBoolean(this, "PREF_IS_STAFF", response.optBoolean("is_staff"));
		// A JSON null referral_code or fb_uid is stored as "" rather than the text "null" that
		// optString would give.
		SharedPrefUtil.saveString(this, "PREF_REFERRAL_CODE", response.isNull("referral_code") ? "" : response.optString("referral_code"));
		SharedPrefUtil.saveString(this, "PREF_FB_UUID", response.isNull("fb_uid") ? "" : response.optString("fb_uid"));
		handleUpdateUserProfileSuccess(statusCode, headers, response);
		// Set only after everything else is stored, since onCreate relies on this flag alone to
		// skip login on the next start.
		SharedPrefUtil.saveBoolean(this, "PREF_LOGIN_STATUS", true);
		startHome();
	}

	private void startHome() {
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
