/*
 * Hosts three child tabs in a ViewPager joined to a TabLayout, and hands each child the listener
 * this fragment holds. It can open on a tab chosen by the push that led here. setPushType must be
 * called before the view is created, and requestUpdateCart only after, because it walks the
 * children built in onCreateView.
 */
package com.quamedor.onedollar.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.FragmentPageAdapter;

/**
 * The cart: tabs of the user's bets in progress, missed draws and wins, each a child fragment
 * that gets this fragment's listener.
 */
public class CartFragment extends BaseFragment {
	private BaseFragment[] mChildren;
	private String mPushType;

	/**
	 * A second-chance or failed-draw push opens the missed tab, a win the won tab, anything else
	 * the bet tab.
	 */
	public void setPushType(String pushType) {
		mPushType = pushType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cart, container, false);
		// The array order fixes the page index as 0 bet, 1 missed, 2 won. Both the cart_tabs
		// titles and the push selection below rely on it.
		mChildren = new BaseFragment[]{new CartBetFragment(), new CartMissedFragment(), new CartWonFragment()};
		FragmentPageAdapter adapter = new FragmentPageAdapter(getChildFragmentManager());
		for (BaseFragment child : mChildren) {
			child.setListener(mListener);
			adapter.addFragment(child);
		}
		ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_cart);
		// A limit of two keeps all three children created while any one tab shows.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(adapter);
		TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_cart);
		tabLayout.setupWithViewPager(viewPager);
		String[] titles = getResources().getStringArray(R.array.cart_tabs);
		for (int i = 0; i < titles.length; i++) {
			// Titles are matched to tabs by index, so cart_tabs needs no more entries than there
			// are pages, or getTabAt returns null.
			tabLayout.getTabAt(i).setText(titles[i]);
		}
		if ("INTENT_TYPE_PUSH_SECOND_CHANCE".equals(mPushType) || "INTENT_TYPE_PUSH_CART_FAIL".equals(mPushType)) {
			viewPager.setCurrentItem(1);
		} else if ("INTENT_TYPE_PUSH_CART_WON".equals(mPushType)) {
			viewPager.setCurrentItem(2);
		}
		return rootView;
	}

	/**
	 * Reloads the child tab of the given class name.
	 */
	public void requestUpdateCart(String childFragmentName) {
		// Matches on the fully qualified class name, such as CartWonFragment.class.getName(). A
		// name that matches no child does nothing.
		for (BaseFragment child : mChildren) {
			if (child.getClass().getName().equals(childFragmentName)) {
				if (child instanceof CartBetFragment) {
					((CartBetFragment) child).requestReloadData();
				} else {
					child.notifyUpdateUI(null);
				}
			}
		}
	}
}
