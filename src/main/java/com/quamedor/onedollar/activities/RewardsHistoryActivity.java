/*
 * Builds the cart fragment with this activity as its listener and the push type from the intent,
 * then answers the fragment's calls. Only postFacebook and hideKeyboard act; the count and search
 * callbacks are empty.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.fragments.CartFragment;
import com.quamedor.onedollar.interfaces.IBaseActionActivityListener;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;

/**
 * Hosts CartFragment: the user's bets, missed draws and wins. The "pushType" extra picks the tab
 * it opens on.
 */
public class RewardsHistoryActivity extends BaseAppCompatActivity implements IBaseActionActivityListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_host);
		CartFragment cartFragment = new CartFragment();
		// The listener is set before the fragment is committed, so it is in place by the time the
		// fragment starts.
		cartFragment.setListener(this);
		// A missing "pushType" passes null to the fragment.
		cartFragment.setPushType(getIntent().getStringExtra("pushType"));
		getSupportFragmentManager().beginTransaction().replace(R.id.fr_content, cartFragment).commit();
	}

	/**
	 * The toolbar shows the balance; tapping it opens the transactions behind it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Read from the stored credit each time the screen comes back, so a balance changed
		// elsewhere, such as by a card order, shows on return; with none stored it shows 0.
		setTextColorRightToolbar("$" + CommonUtil.formatFloat(SharedPrefUtil.loadFloat(this, "PREF_CREDIT", 0f)), R.drawable.shape_bg_rewards_text);
	}

	@Override
	protected void onRightToolbarClick() {
		startActivity(new Intent(this, TransactionActivity.class));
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
		return getString(R.string.rewards_history);
	}

	/**
	 * This screen has no badges and no search bar, so these callbacks have nothing to update.
	 */
	@Override
	public void updateNumberCart(int numberCart) {
	}

	@Override
	public void updateNumberInbox(int numberInbox) {
	}

	@Override
	public void updateNumberNotification(int numberNotification) {
	}

	@Override
	public void updateNumberUI() {
	}

	@Override
	public void postFacebook() {
		onClickPostStatusUpdate();
	}

	@Override
	public void hideKeyboard() {
		super.hideKeyboard();
	}

	@Override
	public boolean showDialogCheckVeryEmail() {
		// True when the account is linked to Facebook or the email is marked as verified.
		return !TextUtils.isEmpty(SharedPrefUtil.loadString(this, "PREF_FB_UUID", ""))
				|| SharedPrefUtil.loadBoolean(this, "PREF_IS_VALID_EMAIL", false);
	}

	@Override
	public void setTextSearch(String textSearch) {
	}

	@Override
	public void hideSearch() {
	}
}
