/*
 * Reads the product from the intent and shows the price to pay. On tapping pay it checks the three
 * card fields, charges the card for that price and, only when a charge id comes back, posts the
 * order with the user's token. The server's answer updates the stored credit and fills the result
 * extras. Any failure leaves the screen open with a toast.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.manager.ManagerData;
import com.quamedor.onedollar.models.ProductItem;
import com.quamedor.onedollar.models.Unique;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.JsonObject;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import cardpayment.CardPayment;

/**
 * Pays the PRODUCT_ITEM extra by card, then places the order. Like PGPaymentActivity it returns
 * 1232 with "reward_tokens" and "product_id" once the server accepted the order.
 */
public class CCPaymentActivity extends BaseAppCompatActivity {
	/**
	 * Returned as the result code itself instead of RESULT_OK, so a caller must compare against
	 * this value.
	 */
	public static final int CC_PAY_RESULT_OK = 1232;

	private ProductItem mProductItem;
	private EditText mEdtCardNumber, mEdtExpiry, mEdtCvc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cc_payment);
		mProductItem = getIntent().getParcelableExtra("PRODUCT_ITEM");
		// Without the product nothing can be priced or ordered, so the screen closes before any
		// view is wired.
		if (mProductItem == null) {
			finish();
			return;
		}
		mEdtCardNumber = (EditText) findViewById(R.id.edt_card_number);
		mEdtExpiry = (EditText) findViewById(R.id.edt_expiry);
		mEdtCvc = (EditText) findViewById(R.id.edt_cvc);
		((TextView) findViewById(R.id.tv_price)).setText("$" + CommonUtil.formatFloat(getPayPrice()));
		findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	/**
	 * The product's unique that is selected, else its first one, becomes the selection (none when
	 * the product has no uniques); its total price replaces the product total.
	 */
	private float getPayPrice() {
		// selectUniqueOf also records the selection in ManagerData, which placeOrder later reads
		// for unique_id, so this must run before an order is posted; onCreate and pay both call
		// it.
		Unique unique = ManagerData.getInstance().selectUniqueOf(mProductItem.getUniques());
		return unique != null ? unique.getTotalPrice() : mProductItem.getTotalBuyingPrice();
	}

	private void pay() {
		String number = mEdtCardNumber.getText().toString();
		String expiry = mEdtExpiry.getText().toString();
		String cvc = mEdtCvc.getText().toString();
		if (TextUtils.isEmpty(number) || TextUtils.isEmpty(expiry) || TextUtils.isEmpty(cvc)) {
			UiUtil.showToast(this, getString(R.string.msg_fill_all_data));
			return;
		}
		// The price shown on screen is recomputed and charged; a null id is handled as an unpaid
		// charge and nothing is posted.
		String chargeId = CardPayment.charge(number, expiry, cvc, getPayPrice());
		if (chargeId == null) {
			UiUtil.showToast(this, getString(R.string.msg_card_not_paid));
		} else {
			placeOrder(chargeId);
		}
	}

	/**
	 * The card (Stripe) charge id goes in stripe_id, apart from a PayPal payment's paypal_id.
	 */
	private void placeOrder(final String chargeId) {
		JsonObject json = new JsonObject();
		// The id is sent as a string; unique_id is added only when a unique is selected.
		json.addProperty("product", "" + mProductItem.getId());
		json.addProperty("stripe_id", chargeId);
		if (ManagerData.getInstance().getSelectedUnique() != null) {
			json.addProperty("unique_id", ManagerData.getInstance().getSelectedUnique().unique_id);
		}
		showProgressDialog("Waiting...");
		// Sent with the stored token, or "" when none is saved; the progress dialog is hidden in
		// onFinish, which runs after success and failure alike.
		WebServicesManager.postWithToken(true, this, "shop/orders/", CommonUtil.getEntity(json.toString()), new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					CommonUtil.setBuyingNewProductInfo(CCPaymentActivity.this, mProductItem.getCreator(), chargeId, mProductItem.getTitle());
					// Any missing key, such as updated_credits or product_obj.reward_tokens,
					// throws, so the toast shows and no result is set, though the
					// setBuyingNewProductInfo call above has already run.
					SharedPrefUtil.saveFloat(CCPaymentActivity.this, "PREF_CREDIT", (float) response.getDouble("updated_credits"));
					Intent intent = new Intent();
					intent.putExtra("reward_tokens", response.getJSONObject("product_obj").getInt("reward_tokens"));
					intent.putExtra("product_id", mProductItem.getId());
					setResult(CC_PAY_RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					UiUtil.showToast(CCPaymentActivity.this, getString(R.string.msg_card_order_failed));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				UiUtil.showToast(CCPaymentActivity.this, getString(R.string.msg_card_order_failed));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Called when the body is not JSON; both failure paths show the same message.
				super.onFailure(statusCode, headers, responseString, throwable);
				UiUtil.showToast(CCPaymentActivity.this, getString(R.string.msg_card_order_failed));
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
	}

	@Override
	protected int getLeftToolbarImage() {
		return R.mipmap.ic_back_green;
	}

	@Override
	protected boolean isRightToolbarShown() {
		return false;
	}

	@Override
	protected String getTitleToolbar() {
		return getString(R.string.card_payment);
	}
}
