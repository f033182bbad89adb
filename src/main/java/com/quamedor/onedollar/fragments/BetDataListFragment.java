/*
 * Fragment that carries a category id in its arguments and is created through newInstance; it
 * declares a listener contract for scroll, item click, load-more and refresh events.
 */
package com.quamedor.onedollar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quamedor.onedollar.adapters.CartItemAdapter;
import com.quamedor.onedollar.models.CartItem;

public class BetDataListFragment extends Fragment {
	private CartItemAdapter mCartItemAdapter;
	private CartItem mCartItem;

	public interface BetDataListFragmentListener {
		void onScrollUp();

		void onScrollDown();

		void onItemClick();

		void onLoadMore();

		void onRefresh();
	}

	public static BetDataListFragment newInstance(String catId) {
		BetDataListFragment fragment = new BetDataListFragment();
		Bundle arg = new Bundle();
		// The id is stored under the key cat_id so it survives fragment recreation.
		arg.putString("cat_id", catId);
		fragment.setArguments(arg);
		return fragment;
	}
}
