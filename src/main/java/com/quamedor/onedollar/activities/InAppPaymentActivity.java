/*
 * Buys a sku through InAppBilling and hands the first two entries of the result, order id then
 * token, to purchaseFinished, which does nothing unless a subclass overrides it.
 */
package com.quamedor.onedollar.activities;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.utils.UiUtil;

import billing.InAppBilling;

/**
 * Base of the screens that sell a Google in-app sku. A paid purchase goes on to purchaseFinished;
 * an unpaid one only shows a message.
 */
public abstract class InAppPaymentActivity extends BaseAppCompatActivity {

	public void purchaseProduct(String sku) {
		String[] purchase = InAppBilling.purchase(sku);
		if (purchase == null) {
			UiUtil.showToast(this, getString(R.string.msg_purchase_not_paid));
		} else {
			// Expects at least two entries.
			purchaseFinished(purchase[0], purchase[1]);
		}
	}

	/**
	 * Called with the store's order id and purchase token once a purchase is paid.
	 */
	protected void purchaseFinished(String transactionId, String purchaseToken) {
	}
}
