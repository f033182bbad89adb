/*
 * Lets the user pay for a ProductItem, passed in the intent under PRODUCT_ITEM, through either
 * Google in-app billing or PayPal. The shown price and the PayPal amount both come from
 * getPayPrice. The Google button maps the product's buying price to a fixed SKU for
 * purchaseProduct in the parent class, whose purchaseFinished callback posts the purchase to the
 * server's order endpoint. Results return to the caller: PayPal's confirmation with RESULT_OK, or
 * GOOGLE_PAY_RESULT_OK with reward tokens and product id once the server accepts a Google
 * purchase.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.manager.ManagerData;
import com.quamedor.onedollar.models.Unique;
import com.quamedor.onedollar.models.ProductItem;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.apache.http.Header;
import org.json.JSONObject;

public class PGPaymentActivity extends InAppPaymentActivity implements View.OnClickListener {
	private static final String TAG = PGPaymentActivity.class.getSimpleName();

	public static final String PRODUCT_ITEM = "PRODUCT_ITEM";

	private ProductItem mProductItem;
	private TextView tvRewards, tvBuyingPrice;
	/**
	 * A custom result code, distinct from RESULT_OK, so the caller can tell a server-confirmed
	 * Google purchase apart from a PayPal confirmation.
	 */
	public static final int GOOGLE_PAY_RESULT_OK = 1232;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// If the result is from paypal
		if (requestCode == 9999) {

			// If the result is OK i.e. user has not canceled the payment
			if (resultCode == Activity.RESULT_OK) {
				// Getting the payment confirmation
				PaymentConfirmation confirm = data
						.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
				// Getting payment ready for server
				Intent newIntent = new Intent();
				// The PayPal confirmation is passed back unchanged; this activity does not send it
				// to the server itself.
				newIntent.putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirm);
				setResult(Activity.RESULT_OK, newIntent);
				finish();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// If the user has canceled
				setResult(Activity.RESULT_CANCELED);
			} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				// Only the success branch calls finish; after a cancel or invalid extras the
				// screen stays open, so the user can choose again.
				setResult(PaymentActivity.RESULT_EXTRAS_INVALID);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pgpayment);
		if (getIntent() != null) {
			mProductItem = getIntent().getParcelableExtra(PRODUCT_ITEM);
		}

		findViewById(R.id.btn_google).setOnClickListener(this);
		findViewById(R.id.btn_paypal).setOnClickListener(this);
		tvBuyingPrice = (TextView) findViewById(R.id.tv_price);
		tvRewards = (TextView) findViewById(R.id.tv_rewards);
		Typeface typeface = OneDollarApplication.getInstance().getFaceNeon();
		tvRewards.setTypeface(typeface);
		// onCreate reads mProductItem straight away, so the PRODUCT_ITEM extra must be present.
		tvRewards.setText("$" + CommonUtil.formatFloat(mProductItem.getRewardTokens()));
		tvBuyingPrice.setText("$" + CommonUtil.formatFloat(getPayPrice()));
	}

	/**
	 * The product's unique that is selected, else its first one, becomes the selection (none when
	 * the product has no uniques); its total price replaces the product total. Both the price label
	 * and PayPal call this.
	 */
	private float getPayPrice() {
		Unique unique = ManagerData.getInstance().selectUniqueOf(mProductItem.getUniques());
		return unique != null ? unique.getTotalPrice() : mProductItem.getTotalBuyingPrice();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_google:
			String sku = null;
			// Exact float comparison against three prices: 10 gives "pack12for10", 20 gives
			// "pack25for20", 5 gives "pack5for5". Any other price leaves sku null, so tapping the
			// Google button does nothing.
			if (mProductItem.getBuyingPrice() == 10f) {
				sku = "pack12for10";
			} else if (mProductItem.getBuyingPrice() == 20f) {
				sku = "pack25for20";
			} else if (mProductItem.getBuyingPrice() == 5f) {
				sku = "pack5for5";
			}
			if (!TextUtils.isEmpty(sku)) {
				purchaseProduct(sku);
			}
			break;
		case R.id.btn_paypal:
			startPayPalIntent(mProductItem);
			break;
		}
	}

	private void startPayPalIntent(ProductItem product) {
		// String.valueOf hands BigDecimal the float's short decimal text, so 4.99f becomes 4.99
		// rather than the long binary expansion a float-to-BigDecimal conversion gives. The
		// currency code comes from preferences, empty if unset. Request code 9999 is the one
		// onActivityResult checks.
		PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(String.valueOf(getPayPrice())),
				SharedPrefUtil.loadString(this, "PREF_CURRENCY_CODE", ""), getString(R.string.dollars_type_at), PayPalPayment.PAYMENT_INTENT_SALE);
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.config);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
		startActivityForResult(intent, 9999);
	}

	/**
	 * Serialized by Gson, so the field names are the JSON keys sent to the server; a null
	 * unique_id is left out of the JSON by Gson's default settings.
	 */
	class GooglePaidParam {
		public String google_pay_token;
		public String purchaseToken;
		public int product;
		public String unique_id;
	}

	@Override
	protected void purchaseFinished(String transactionId, String purchaseToken) {
		super.purchaseFinished(transactionId, purchaseToken);
		// The parent's handling runs first, then the purchase is reported to the server.
		topupGetNewCredit(transactionId, purchaseToken);
	}

	private void topupGetNewCredit(final String transactionId, String purchaseToken) {
		String url = "shop/orders/";
		GooglePaidParam params = new GooglePaidParam();
		params.product = mProductItem.getId();
		params.google_pay_token = transactionId;
		params.purchaseToken = purchaseToken;
		// Uses the same selection that getPayPrice sets, so the unique sent matches the price that
		// was shown.
		if (ManagerData.getInstance().getSelectedUnique() != null) {
			params.unique_id = ManagerData.getInstance().getSelectedUnique().unique_id;
		}
		String json = new Gson().toJson(params);
		Log.e(TAG, json);
		// Closed in onFinish, which runs after success and failure alike.
		showProgressDialog("Waiting...");
		WebServicesManager.postWithToken(true, this, url, CommonUtil.getEntity(json), new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Log.e(TAG, "onSuccess TopUp " + response.toString());
					CommonUtil.setBuyingNewProductInfo(PGPaymentActivity.this, mProductItem.getCreator(), transactionId, mProductItem.getTitle());
					// updated_credits is read and stored before product_obj is read, so a response
					// missing product_obj still updates the credit and shows the success toast,
					// then shows the error popup instead of finishing.
					final float credit = (float) response.getDouble("updated_credits");
					SharedPrefUtil.saveFloat(PGPaymentActivity.this, "PREF_CREDIT", credit);
					UiUtil.showToast(PGPaymentActivity.this, "Pay successfully");
					SharedPrefUtil.saveBoolean(PGPaymentActivity.this, "PREF_IS_FIRST_TOP_UP", true);
					int rewardsToken = response.getJSONObject("product_obj").getInt("reward_tokens");
					Intent intent = new Intent();
					intent.putExtra("reward_tokens", rewardsToken);
					intent.putExtra("product_id", mProductItem.getId());
					setResult(GOOGLE_PAY_RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					// Writes back the value it just read, so the stored credit stays as it was,
					// except that a missing entry is stored as 0.
					float credit = SharedPrefUtil.loadFloat(PGPaymentActivity.this, "PREF_CREDIT", 0);
					SharedPrefUtil.saveFloat(PGPaymentActivity.this, "PREF_CREDIT", credit);
					showErrorPopup("Failed to pay via Google");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				showErrorPopup("Failed to pay via Google");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				showErrorPopup("Failed to pay via Google");
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
	}

	private void showErrorPopup(String message) {
		DialogUtil.showDialogInfo(this, "In-app purchase", message);
	}

}
