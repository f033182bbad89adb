/*
 * Shows a user's profile: avatar, name, country, join date, verification badges, like, dislike and
 * win counts, and two switchable fragments listing the user's selling and sold items. onCreate
 * reads the user id and an own-profile flag from the intent, binds the views and puts both
 * fragments in one container. Each onResume reloads the profile from the users/<id>/ endpoint. A
 * successful load stores the parsed UserModel in the user field, which the feedback button, the
 * header and the counters all read, and for the own profile copies its fields into shared
 * preferences. The activity also serves as the fragments' action listener and routes results from
 * the PayPal, edit-profile and top-up screens through onActivityResult, while toolbar buttons
 * offer edit and logout on the own profile and report on others.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.fragments.CartSellingFragment;
import com.quamedor.onedollar.fragments.CartSoldFragment;
import com.quamedor.onedollar.interfaces.IBaseActionActivityListener;
import com.quamedor.onedollar.interfaces.IDialogProfileListener;
import com.quamedor.onedollar.models.PayPalDescription;
import com.quamedor.onedollar.models.PayPalResponse;
import com.quamedor.onedollar.models.UserModel;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.TMKProgressDialog;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile Screen
 * 
 */
public class UserProfileActivity extends BaseAppCompatActivity implements IBaseActionActivityListener {

	private final static String TAG = UserProfileActivity.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult; onActivityResult compares requestCode
	 * against these three values to pick a branch, so they must stay distinct.
	 */
	private static final int REQ_CODE_TOP_UP = 10007;

	private static final int REQ_EDIT_PROFILE = 10009;

	private static final int PAYPAL_REQUEST_CODE = 9999;

	/**
	 * Set once from the INTENT_IS_CURRENT_USER extra. When true, the toolbar shows edit and
	 * logout, a fetched profile is cached to preferences, and the product list is hidden for
	 * non-staff users.
	 */
	private boolean isCurrentUser;

	/**
	 * Read from INTENT_USER_ID, with -1 when the extra is absent; the fetch then goes to
	 * users/-1/.
	 */
	private int idUser;

	private ProfileUserHolder mProfileUserHolder;

	private ProfileStatusSocial mProfileStatusSocial;

	private CartSellingFragment mCartSellingFragment;

	private CartSoldFragment mCartSoldFragment;

	private View mLayoutListProductUser;

	private TextView mTvNoItem;

	/**
	 * Last profile parsed from the server, null until the first successful fetch;
	 * startFeedBackScreen, showInfoUser and updateUI each check it before reading.
	 */
	private UserModel user;

	private LinearLayout mViewPublic;

	/**
	 * Holds both tab labels, so setTabItemSelected can clear every tab before marking one.
	 */
	private ArrayList<TextView> mTabItems;

	private Gson mGson;

	/**
	 * load process dialog
	 */
	private TMKProgressDialog mPDialog;

	/**
	 * Selected a tab: sell or sold
	 */
	private int mSelectedTabId = 0;

	private boolean isBuying = true;

	/**
	 * Groups the header and tab views that onCreate looks up once, so later updates reuse the
	 * references instead of searching the layout again.
	 */
	private class ProfileUserHolder {
		private ImageView mImvProfileImage, mImvProfileVerifiedFacebook,
				mImvProfileVerifiedEmail, mImvProfileVerifiedGoogle;

		private TextView mTvProfileItemListings, mTvProfileName,
				mTvProfileAddress, mTvProfileDateJoin, mTvSelling, mTvSold;

		private View mViewDivider;
	}

	/**
	 * Views for the like, dislike and win counters and the clickable containers around them.
	 */
	private class ProfileStatusSocial {

		private TextView mTvProfileStatusNumberLike,
				mTvProfileStatusNumberDislike, mTvProfileStatusNumberCup;

		private LinearLayout mLnProfileStatusNumberLike,
				mLnProfileStatusNumberDisLike, mLnProfileStatusNumberCup;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);

		// handle intent from other screen
		if (getIntent() != null) {
			// Both extras must be read before the fragments are built below, because setData hands
			// each fragment the same id and flag.
			isCurrentUser = getIntent().getBooleanExtra(
					"INTENT_IS_CURRENT_USER", false);
			idUser = getIntent().getIntExtra("INTENT_USER_ID", -1);
		}

		mGson = new Gson();

		mPDialog = new TMKProgressDialog(this);

		// init ui user info
		mProfileUserHolder = new ProfileUserHolder();

		// Most header views are searched inside the layout_profile_info subtree rather than the
		// whole window, so each id is resolved within that container.
		mProfileUserHolder.mImvProfileImage = (ImageView) findViewById(
				R.id.layout_profile_info).findViewById(R.id.imv_profile_image);
		mProfileUserHolder.mImvProfileVerifiedFacebook = (ImageView) findViewById(
				R.id.layout_profile_info).findViewById(
				R.id.imv_profile_verified_facebook);
		mProfileUserHolder.mImvProfileVerifiedEmail = (ImageView) findViewById(
				R.id.layout_profile_info).findViewById(
				R.id.imv_profile_verified_email);
		mProfileUserHolder.mImvProfileVerifiedGoogle = (ImageView) findViewById(
				R.id.layout_profile_info).findViewById(
				R.id.imv_profile_verified_google);

		mProfileUserHolder.mTvProfileName = (TextView) findViewById(
				R.id.layout_profile_info).findViewById(R.id.tv_profile_name);
		mProfileUserHolder.mTvProfileAddress = (TextView) findViewById(
				R.id.layout_profile_info).findViewById(
				R.id.tv_profile_address);
		mProfileUserHolder.mTvProfileDateJoin = (TextView) findViewById(
				R.id.layout_profile_info)
				.findViewById(R.id.tv_profile_date_join);

		mProfileUserHolder.mTvProfileItemListings = (TextView) findViewById(R.id.tv_profile_item_listings);

		mProfileUserHolder.mTvSelling = (TextView) findViewById(
				R.id.layout_list_product_user).findViewById(R.id.tv_selling);
		mProfileUserHolder.mTvSold = (TextView) findViewById(
				R.id.layout_list_product_user).findViewById(R.id.tv_sold);

		mProfileUserHolder.mViewDivider = findViewById(
				R.id.layout_list_product_user).findViewById(R.id.view_divider);

		mLayoutListProductUser = findViewById(R.id.layout_list_product_user);

		mTvNoItem = (TextView) findViewById(R.id.tv_noItem);

		// Both tab clicks go to handleViewClick, which tells them apart by view id; the list is
		// only iterated by setTabItemSelected.
		mTabItems = new ArrayList<>();

		mTabItems.add(mProfileUserHolder.mTvSelling);
		mTabItems.add(mProfileUserHolder.mTvSold);

		mProfileUserHolder.mTvSelling.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleViewClick(v);

			}
		});
		mProfileUserHolder.mTvSold.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleViewClick(v);

			}
		});

		// init social
		mProfileStatusSocial = new ProfileStatusSocial();

		mProfileStatusSocial.mTvProfileStatusNumberLike = (TextView) findViewById(
				R.id.layout_profile_status_social).findViewById(
				R.id.tv_profile_status_number_like);
		mProfileStatusSocial.mTvProfileStatusNumberDislike = (TextView) findViewById(
				R.id.layout_profile_status_social).findViewById(
				R.id.tv_profile_status_number_dislike);

		mProfileStatusSocial.mLnProfileStatusNumberLike = (LinearLayout) findViewById(
				R.id.layout_profile_status_social).findViewById(
				R.id.layout_profile_status_number_like);
		mProfileStatusSocial.mLnProfileStatusNumberDisLike = (LinearLayout) findViewById(
				R.id.layout_profile_status_social).findViewById(
				R.id.layout_profile_status_number_dislike);

		mProfileStatusSocial.mTvProfileStatusNumberCup = (TextView) findViewById(
				R.id.layout_profile_status_social).findViewById(
				R.id.tv_profile_status_number_cup);
		mProfileStatusSocial.mLnProfileStatusNumberCup = (LinearLayout) findViewById(R.id.layout_profile_status_number_cup);

		// Each fragment gets the same user id and flag and this activity as listener, so their
		// progress and ticket callbacks land in the overrides further down.
		mCartSellingFragment = new CartSellingFragment();
		mCartSellingFragment.setData(idUser, isCurrentUser);
		mCartSellingFragment.setListener(this);

		mCartSoldFragment = new CartSoldFragment();
		mCartSoldFragment.setData(idUser, isCurrentUser);
		mCartSoldFragment.setListener(this);

		// add fragment; replace drops the copies restored after a rotation
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mCartSellingFragment).commit();
		// The sold fragment is added on top of the selling one in the same container;
		// showOrHideFragment then decides which of the two is visible.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.content_frame, mCartSoldFragment).commit();

		// Both branches produce the same start: Selling filled green with white text, Sold white
		// with green text, and the selling fragment shown.
		if (isCurrentUser) {

			mProfileUserHolder.mTvSelling.setText(getResources().getString(
					R.string.selling));

			// seller
			setBackgroundTabColor(mProfileUserHolder.mTvSelling, getResources()
					.getColor(R.color.green_light2));
			setTextColor(mProfileUserHolder.mTvSelling, getResources()
					.getColor(R.color.white));

			// sold
			setBackgroundTabColor(mProfileUserHolder.mTvSold, getResources()
					.getColor(R.color.white));
			setTextColor(mProfileUserHolder.mTvSold, getResources().getColor(
					R.color.green_light1));

			// show default tab
			showOrHideFragment(CartSellingFragment.class.getName());

		} else { // not user current

			mProfileUserHolder.mTvSelling.setText(getResources().getString(
					R.string.selling));

			// seller
			setBackgroundTabColor(mProfileUserHolder.mTvSelling, getResources()
					.getColor(R.color.green_light2));
			setTextColor(mProfileUserHolder.mTvSelling, getResources()
					.getColor(R.color.white));

			// sold
			setBackgroundTabColor(mProfileUserHolder.mTvSold, getResources()
					.getColor(R.color.white));
			setTextColor(mProfileUserHolder.mTvSold, getResources().getColor(
					R.color.green_light1));

			// show default tab
			showOrHideFragment(CartSellingFragment.class.getName());

		}

		/**
		 * Event Click Like
		 */
		mProfileStatusSocial.mLnProfileStatusNumberLike
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isCurrentUser) {

						} else {

						}

						// The feedback screen reads the like and dislike counts from the last
						// loaded profile, so it opens only once a fetch has succeeded.
						startFeedBackScreen();

					}
				});

		/**
		 * Event Click DisLike
		 */
		mProfileStatusSocial.mLnProfileStatusNumberDisLike
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isCurrentUser) {

						} else {

						}

						startFeedBackScreen();

					}
				});

		/**
		 * Event Click Cup
		 */

		mProfileStatusSocial.mLnProfileStatusNumberCup
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// On the own profile, a tap on the win counter returns RESULT_OK with no
						// extras to the caller and closes; on other profiles it does nothing.
						if (isCurrentUser) {
							setResult(RESULT_OK);
							finish();
						} else {

						}

					}
				});

		mViewPublic = (LinearLayout) findViewById(R.id.layout_public_view);

		// The staff flag comes from preferences. On the own profile, non-staff users see the
		// public layout instead of the product list; staff, and anyone viewing another profile,
		// see the list.
		boolean isStaff = SharedPrefUtil.loadBoolean(this,
				"PREF_IS_STAFF", false);

		if (isCurrentUser) {

			if (isStaff == false) {

				mLayoutListProductUser.setVisibility(View.GONE);
				mViewPublic.setVisibility(View.VISIBLE);

			} else {

				mLayoutListProductUser.setVisibility(View.VISIBLE);
				mViewPublic.setVisibility(View.GONE);

			}

		} else {

			mLayoutListProductUser.setVisibility(View.VISIBLE);
			mViewPublic.setVisibility(View.GONE);

		}

	}

	public void startFeedBackScreen() {
		// The counts come from the loaded profile: none before the fetch has succeeded.
		if (user == null) {
			return;
		}

		// Sends idUser from the intent together with the like and dislike counts of the last
		// fetched profile to FeedbackActivity in one bundle.
		Intent intent = new Intent(UserProfileActivity.this,
				FeedbackActivity.class);

		Bundle bundle = new Bundle();

		bundle.putInt("INTENT_USER_ID", idUser);
		bundle.putInt("INTENT_NUMBER_OF_LIKE", user.likes_count);
		bundle.putInt("INTENT_NUMBER_OF_DISLIKE", user.dislikes_count);

		intent.putExtras(bundle);

		startActivity(intent);

	}

	/**
	 * set backgound color
	 * 
	 * @param view
	 * @param color
	 */
	public void setBackgroundTabColor(View view, int color) {
		// The view's background must be a GradientDrawable, as a shape drawable inflates to; any
		// other background makes this cast throw ClassCastException. Only the fill colour changes,
		// so the shape and its corners stay.
		GradientDrawable gradientDrawable = (GradientDrawable) view
				.getBackground();
		gradientDrawable.setColor(color);
	}

	/**
	 * set textColor
	 * 
	 * @param textview
	 * @param color
	 */
	public void setTextColor(TextView textview, int color) {
		textview.setTextColor(color);
	}

	public void handleViewClick(View v) {

		// Only the two tab ids are handled. The clicked tab gets the green fill with white text,
		// the other goes back to white with green text, and the matching fragment is shown. Any
		// other view reaches default and changes nothing.
		switch (v.getId()) {
		case R.id.tv_selling:

			mSelectedTabId = v.getId();

			// seller
			setBackgroundTabColor(mProfileUserHolder.mTvSelling, getResources()
					.getColor(R.color.green_light2));
			setTextColor(mProfileUserHolder.mTvSelling, getResources()
					.getColor(R.color.white));

			// sold
			setBackgroundTabColor(
					mProfileUserHolder.mTvSold,
					getResources().getColor(R.color.white));
			setTextColor(mProfileUserHolder.mTvSold, getResources().getColor(
					R.color.green_light1));

			// show fragment
			showOrHideFragment(CartSellingFragment.class.getName());

			break;
		case R.id.tv_sold:

			mSelectedTabId = v.getId();

			// seller
			setBackgroundTabColor(
					mProfileUserHolder.mTvSelling,
					getResources().getColor(R.color.white));
			setTextColor(mProfileUserHolder.mTvSelling, getResources()
					.getColor(R.color.green_light1));

			// sold
			setBackgroundTabColor(mProfileUserHolder.mTvSold, getResources()
					.getColor(R.color.green_light2));
			setTextColor(mProfileUserHolder.mTvSold, getResources().getColor(
					R.color.white));

			// show fragment
			showOrHideFragment(CartSoldFragment.class.getName());

			break;

		default:
			break;
		}
	}

	/**
	 * get info user
	 */
	private void getUserProfile() {
		// With no connection it only shows a toast; the progress dialog is not opened and user
		// keeps its previous value.
		if (ConnectionUtil.hasInternetConnection(this)) {

			mPDialog.show();
			// The numeric id is formatted into a relative path; for example, idUser 42 gives
			// users/42/.
			String urlGetProfile = String.format("users/%s/", idUser);
			// The stored login token is the last argument and defaults to an empty string. The
			// response arrives in onSuccess or onFailure, and each hands off to a handler below
			// that dismisses the dialog.
			WebServicesManager.get(true, urlGetProfile, null,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							Log.e(TAG, "load data " + response);

							handleGetUserProfileSuccess(statusCode, headers,
									response);

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							Log.e(TAG, "load data " + errorResponse);
							handleGetUserProfileFailure(statusCode, headers,
									throwable);
						}
					}, SharedPrefUtil.loadString(this,
							"PREF_TOKEN", ""));
		} else {

			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));

		}
	}

	/**
	 * handle success get data
	 * 
	 * @param statusCode
	 * @param headers
	 * @param response
	 */
	private void handleGetUserProfileSuccess(int statusCode, Header[] headers,
			JSONObject response) {

		// The dialog opened in getUserProfile is closed before any parsing, so an exception thrown
		// later in this method leaves no dialog on screen.
		mPDialog.dismiss();

		Log.e(TAG, "response login " + response.toString());

		Gson gson = new Gson();
		// Gson maps the response keys onto UserModel fields and the result replaces user. For the
		// own profile the fields are then cached: PREF_CREDIT is read by updateUITicket,
		// PREF_IS_VALID_EMAIL by showDialogCheckVeryEmail, and PREF_FIRSTNAME by the top-up branch
		// of onActivityResult.
		user = gson.fromJson(response.toString(), UserModel.class);

		// update info user for current user
		if (isCurrentUser) {

			// save current info user
			SharedPrefUtil.saveString(this, "PREF_FIRSTNAME",
					user.first_name);
			SharedPrefUtil.saveString(this, "PREF_LAST_NAME",
					user.last_name);
			SharedPrefUtil.saveString(this, "PREF_USERNAME",
					user.username);
			SharedPrefUtil.saveString(this, "PREF_FULL_NAME",
					user.getFullName());

			// country id
			SharedPrefUtil.saveString(this, "PREF_COUNTRY_ID",
					user.country.id);

			SharedPrefUtil.saveString(this,
					"PREF_CURRENCY_CODE",
					user.country.currency_code);

			SharedPrefUtil.saveString(this, "PREF_COUNTRY_NAME",
					user.country.name);

			SharedPrefUtil.saveString(this, "PREF_AVATAR",
					user.avatar);
			SharedPrefUtil.saveString(this, "PREF_PHONE",
					user.phone);
			SharedPrefUtil.saveInt(this, "PREF_GENDER",
					user.gender);
			SharedPrefUtil.saveFloat(this, "PREF_CREDIT",
					user.credits);
			SharedPrefUtil.saveString(this, "PREF_ABOUT",
					user.about);
			SharedPrefUtil.saveString(this, "PREF_EMAIL",
					user.email);

			SharedPrefUtil.saveString(this,
					"PREF_CREATION_DATE", user.creation_date);

			SharedPrefUtil.saveBoolean(this,
					"PREF_IS_VALID_EMAIL", user.is_email_verified);
			
			SharedPrefUtil.saveBoolean(this,
					"PREF_IS_FIRST_TOP_UP", user.is_recharged);
			
			
			// These two counters use plain lowercase keys without the PREF_ prefix, so any reader
			// must use exactly the same strings.
			SharedPrefUtil.saveInt(this,
					"total_order_promote",
					user.total_order_promote);

			SharedPrefUtil
					.saveInt(this, "total_order_count",
							user.total_order_count);

		}

		// update ui infouser
		showInfoUser();

		// showInfoUser fills the header and updateUI the counters, both from the user just parsed.
		updateUI();

	}

	/**
	 * update ui user info
	 */

	public void updateUI() {

		// Before the first successful fetch every counter shows 0. Afterwards the counters show
		// likes_count, dislikes_count and winners_count as plain numbers; for example, 3 likes
		// becomes the text 3.
		if (user != null) {

			// update info
			mProfileStatusSocial.mTvProfileStatusNumberLike.setText(String
					.valueOf(user.likes_count));
			mProfileStatusSocial.mTvProfileStatusNumberDislike.setText(String
					.valueOf(user.dislikes_count));

			// Update number win tickets
			mProfileStatusSocial.mTvProfileStatusNumberCup.setText(String
					.valueOf(user.winners_count));

		} else {

			// init defalts
			mProfileStatusSocial.mTvProfileStatusNumberLike.setText("0");
			mProfileStatusSocial.mTvProfileStatusNumberDislike.setText("0");

			mProfileStatusSocial.mTvProfileStatusNumberCup.setText("0");

		}

	}

	/**
	 * handle failure get data
	 * 
	 * @param statusCode
	 * @param headers
	 * @param throwable
	 */
	private void handleGetUserProfileFailure(int statusCode, Header[] headers,
			Throwable throwable) {

		// A failure only closes the dialog and shows a toast; user keeps any profile from an
		// earlier success, so the screen keeps that data.
		mPDialog.dismiss();
		UiUtil.showToast(this, getString(R.string.msg_err_load_profile));

	}

	// show item is selected
	private void setTabItemSelected(TextView item) {
		// Clears selected on every tab before setting it on one, so at most one tab is selected at
		// a time.
		for (TextView view : mTabItems) {
			view.setSelected(false);
		}
		item.setSelected(true);
	}

	/**
	 * show fragment
	 * 
	 * @param fragment
	 */
	private void showOrHideFragment(String fragment) {

		// Both fragments are hidden first, each in its own committed transaction, and then the
		// requested one is shown. A name that matches neither class leaves both hidden and the tab
		// selection unchanged. Commits run asynchronously but in the order they were committed, so
		// the show always follows the hides.
		getSupportFragmentManager().beginTransaction()
				.hide(mCartSellingFragment).commit();
		getSupportFragmentManager().beginTransaction().hide(mCartSoldFragment)
				.commit();

		if (CartSellingFragment.class.getName().equals(fragment)) {
			getSupportFragmentManager().beginTransaction()
					.show(mCartSellingFragment).commit();
			setTabItemSelected(mProfileUserHolder.mTvSelling);
		} else if (CartSoldFragment.class.getName().equals(fragment)) {
			getSupportFragmentManager().beginTransaction()
					.show(mCartSoldFragment).commit();
			setTabItemSelected(mProfileUserHolder.mTvSold);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// update ui infouser
		showInfoUser();

		// Runs on every resume, including the return from any screen started here, so the header
		// is first redrawn from the cached user and refreshed again when the request returns.
		getUserProfile();

        setDisplaySetting(isCurrentUser);
        // updateUITicket reads the credit already stored in preferences; the fetch above is
        // asynchronous, so a credit it saves appears only on a later call.
        updateUITicket();
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected int getCenterToolbarImage() {
		
		// The own profile gets the edit icon and other profiles the report icon, matching the two
		// branches of onCenterToolbarClick.
		return isCurrentUser ? R.mipmap.ic_profile_edit_grey : R.mipmap.ic_green_report ;
	}

	/**
	 * show dialog confirm logout
	 */
	@Override
	protected void onRightToolbarClick() {
		// Logout is offered only on the own profile. Confirming returns RESULT_OK with
		// EXTRA_LOGOUT_APP set to true and finishes; this screen clears nothing itself.
		if (isCurrentUser) {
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

							finish();

						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * start Paypal Intent
	 */
	public void startPayPalIntent(PayPalPayment payPalPayment) {

		// The payment screen gets the configuration from AppConstant.config along with the
		// payment, and its result comes back to onActivityResult under PAYPAL_REQUEST_CODE.
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION,
				AppConstant.config);

		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment);

		startActivityForResult(intent, PAYPAL_REQUEST_CODE);

	}

	/**
	 * handle Paypal and other activity results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each request code has its own branch with its own result codes; any other request code
		// is ignored after the superclass call.
		if (requestCode == PAYPAL_REQUEST_CODE) {

			if (resultCode == RESULT_OK) {

				// On RESULT_OK the confirmation is read straight from the returned intent; if
				// there is no confirmation, nothing further happens and no message is shown.
				PaymentConfirmation confirm = data
						.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);

				if (confirm != null) {
					try {
						Log.i(TAG, confirm.toJSONObject().toString(4));

						Log.i(TAG, confirm.getPayment().toJSONObject()
								.toString(4));

						// The confirmation JSON, printed with an indent of 4, is parsed again by
						// Gson into PayPalResponse, and the payment JSON into PayPalDescription;
						// only the response state and id are used afterwards.
						PayPalResponse payPalResponse = mGson.fromJson(confirm
								.toJSONObject().toString(4),
								PayPalResponse.class);

						PayPalDescription paypalDescription = mGson
								.fromJson(confirm.getPayment().toJSONObject()
										.toString(4),
										PayPalDescription.class);

						// Only the state string approved triggers the top-up post, which carries
						// the PayPal response id; any other state shows a failure toast.
						if ("approved"
								.equals(payPalResponse.getResponse().getState())) {

							postTopup(0,
									payPalResponse.getResponse().getId(), true,
									true);

						} else {
							UiUtil.showToast(this,
									"Pay via PayPal unsuccessfull");
						}

					} catch (JSONException e) {
						// toString(4) declares JSONException, so a serialization error lands here
						// and shows the same failure toast.
						Log.e(TAG,
								"an extremely unlikely failure occurred: ", e);
						UiUtil.showToast(this, "Pay via PayPal unsuccessfull");
					}
				}

			} else if (resultCode == RESULT_CANCELED) {
				Log.i(TAG, "The user canceled.");
			} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				Log.i(TAG,
						"An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");

				UiUtil.showToast(this, "Pay via PayPal error");

			}

		} else if (requestCode == REQ_CODE_TOP_UP) {
			// A successful top-up result opens the first top-up dialog with the cached first name,
			// which is an empty string if none was saved.
			if (resultCode == RESULT_OK) {

				// popup dialog first time top up
				String strName = SharedPrefUtil.loadString(this,
						"PREF_FIRSTNAME", "");

				DialogUtil.showDialogFirstTopup(this, strName);

			}

		}else if (requestCode == REQ_EDIT_PROFILE) {
			// A successful edit passes the edit screen's intent on unchanged as this activity's
			// result and closes, so the caller receives the edit outcome; any other result keeps
			// this screen open.
			if (resultCode == RESULT_OK) {
				
				setResult(RESULT_OK, data);
				
				finish();
				
			}
		}

	}

	@Override
	public void showProgressDialog(String msg) {
		// The message argument is ignored. Both fragments share this one dialog, so a show from
		// one and a dismiss from the other act on the same instance.
		mPDialog.show();
	}

	@Override
	public void hideProgressDialog() {
		mPDialog.dismiss();
	}

	@Override
	public void updateUITicket() {
		// A credit of exactly 0 picks the red badge background and any other value the normal one;
		// for example, 0 gives red and 2.5 the normal shape. Both use the same $ prefix.
		float creditF = SharedPrefUtil.loadFloat(this,
				"PREF_CREDIT", 0);

		if (creditF == 0) {
			setTextColorRightToolbar("$" + CommonUtil.formatFloat(creditF),
					R.drawable.shape_bg_rewards_text_red);
		} else {
			setTextColorRightToolbar("$" + CommonUtil.formatFloat(creditF),
					R.drawable.shape_bg_rewards_text);
		}

	}

	@Override
	public void hideSearch() {

	}

	@Override
	public void setTextSearch(String searchText) {

	}

	@Override
	protected int getRightToolbarImage() {
		return R.mipmap.ic_sign_out_gray;
	}

	@Override
	protected int getLeftToolbarImage() {
		return R.mipmap.ic_back_green;
	}

	@Override
	protected int getBackgroundToolbar() {
		return super.getBackgroundToolbar();
	}

	@Override
	public void updateNumberCart(int number) {

	}

	@Override
	public void updateNumberInbox(int number) {

	}

	@Override
	public void updateNumberNotification(int number) {

	}

	// click set profile user screen
	@Override
	protected void onCenterToolbarClick() {

		if (isCurrentUser) {

			Intent editUserProfile = new Intent(getApplicationContext(),
					EditUserProfileActivity.class);
			startActivityForResult(editUserProfile, REQ_EDIT_PROFILE);

		} else {

			// On another user's profile a dialog offers reporting, which opens
			// ReportListingActivity with this user's id and INTENT_REPORT_PRODUCT set to false;
			// the block action does nothing here.
			DialogUtil.showDialogProfile(this, new IDialogProfileListener() {

				@Override
				public void onReportUser() {
					Intent intent = new Intent(UserProfileActivity.this,
							ReportListingActivity.class);
					intent.putExtra("INTENT_ID_USER_OR_PRODUCT_REPORT",
							idUser);
					intent.putExtra("INTENT_REPORT_PRODUCT", false);
					UserProfileActivity.this.startActivity(intent);
				}

				@Override
				public void onBlockUser() {

				}
			});
		}

	}

	/**
	 * show info current user
	 */
	private void showInfoUser() {

		if (user != null) {

			// The avatar loads through the shared ImageLoader with circular display options. Name
			// and country are read straight from user, so the response must include a country
			// object.
			ImageLoader.getInstance().displayImage(user.avatar,
					mProfileUserHolder.mImvProfileImage,
					PhotoUtils.getDisplayImageOptionCircle());
			mProfileUserHolder.mTvProfileName.setText(user.getFullName());
			mProfileUserHolder.mTvProfileAddress.setText(user.country.name);

			boolean isStaff = SharedPrefUtil.loadBoolean(this,
					"PREF_IS_STAFF", false);
			// set title profile
			if (isCurrentUser) {

				// The own profile of a non-staff user shows the plain your_profile title; staff
				// and other users' profiles show the item_listings format filled with
				// product_listing_count.
				if (isStaff == false) {

					mProfileUserHolder.mTvProfileItemListings
							.setText(getString(R.string.your_profile));

				} else {

					mProfileUserHolder.mTvProfileItemListings.setText(String
							.format(getString(R.string.item_listings),
									user.product_listing_count));

				}

			} else {

				mProfileUserHolder.mTvProfileItemListings.setText(String
						.format(getString(R.string.item_listings),
								user.product_listing_count));

			}

			// creation_date goes into the joined_on string exactly as received, with no date
			// formatting.
			mProfileUserHolder.mTvProfileDateJoin.setText(getString(
					R.string.joined_on, user.creation_date));

			// check verify
			if (!TextUtils.isEmpty(user.fb_uid)) {

				if (!TextUtils.isEmpty(user.email)) {
					mProfileUserHolder.mImvProfileVerifiedEmail
							.setVisibility(View.VISIBLE);
				} else {
					mProfileUserHolder.mImvProfileVerifiedEmail
							.setVisibility(View.GONE);
				}

				mProfileUserHolder.mImvProfileVerifiedFacebook
						.setVisibility(View.VISIBLE);
				mProfileUserHolder.mImvProfileVerifiedGoogle
						.setVisibility(View.GONE);

			} else if (!TextUtils.isEmpty(user.gp_uid)) {

				if (!TextUtils.isEmpty(user.email)) {
					mProfileUserHolder.mImvProfileVerifiedEmail
							.setVisibility(View.VISIBLE);
				} else {
					mProfileUserHolder.mImvProfileVerifiedEmail
							.setVisibility(View.GONE);
				}

				mProfileUserHolder.mImvProfileVerifiedFacebook
						.setVisibility(View.GONE);
				mProfileUserHolder.mImvProfileVerifiedGoogle
						.setVisibility(View.VISIBLE);
			} else {

				mProfileUserHolder.mImvProfileVerifiedEmail
						.setVisibility(View.VISIBLE);
				mProfileUserHolder.mImvProfileVerifiedFacebook
						.setVisibility(View.GONE);
				mProfileUserHolder.mImvProfileVerifiedGoogle
						.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * The parameter shadows the field. The money label and settings button come from the base
	 * class and are null-checked, so a missing view is skipped. The own profile hides money and
	 * shows settings; other profiles do the reverse.
	 */
	public void setDisplaySetting(boolean isCurrentUser) {
		if (isCurrentUser) {
			if (mTvMoney != null) {
				mTvMoney.setVisibility(View.GONE);
			}
			if (mImbSettingToolbar != null) {
				mImbSettingToolbar.setVisibility(View.VISIBLE);
			}
		} else {
			if (mTvMoney != null) {
				mTvMoney.setVisibility(View.VISIBLE);
			}
			if (mImbSettingToolbar != null) {
				mImbSettingToolbar.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public void postFacebook() {

		onClickPostStatusUpdate();

	}

	@Override
	public void shareFacebookSuccess() {
		// Called after a successful Facebook share; it posts a top-up through the base class's
		// postTopup with the fixed arguments 1 and Facebook Sharing.
		postTopup(1, "Facebook Sharing", false, true);
	}

	@Override
	public void hideKeyboard() {
		super.hideKeyboard();
	}

	@Override
	public void updateNumberUI() {

	}

	@Override
	public boolean showDialogCheckVeryEmail() {

		// Returns true when a Facebook uid is cached under PREF_FB_UUID or when the email flag
		// saved by handleGetUserProfileSuccess is set; otherwise it returns false.
		boolean isVerifyEmail = SharedPrefUtil.loadBoolean(this,
				"PREF_IS_VALID_EMAIL", false);
		String faceUID = SharedPrefUtil.loadString(this,
				"PREF_FB_UUID", "");

		if (!TextUtils.isEmpty(faceUID) || isVerifyEmail) {
			return true;

		}
		return false;
	}

}
