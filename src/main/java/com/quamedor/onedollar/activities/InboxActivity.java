/*
 * Puts a new InboxFragment into fr_content on every create and gives the toolbar a back button, no
 * right action and the inbox title.
 */
package com.quamedor.onedollar.activities;

import android.os.Bundle;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.fragments.InboxFragment;

/**
 * Hosts InboxFragment: the user's won and sold deals, each a conversation.
 */
public class InboxActivity extends BaseAppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_host);
		// replace drops any fragment already in fr_content, so only one shows at a time.
		getSupportFragmentManager().beginTransaction().replace(R.id.fr_content, new InboxFragment()).commit();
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
		return getString(R.string.inbox_title);
	}
}
