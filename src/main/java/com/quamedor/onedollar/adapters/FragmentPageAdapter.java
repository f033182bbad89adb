/*
 * Feeds a ViewPager from a list of BaseFragment pages that only grows, through addFragment, and
 * makes the pager rebuild its pages on every change.
 */
package com.quamedor.onedollar.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quamedor.onedollar.fragments.BaseFragment;

import java.util.ArrayList;

public class FragmentPageAdapter extends FragmentPagerAdapter {

    private ArrayList<BaseFragment> listFragment = new ArrayList<>();

    public FragmentPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public BaseFragment getItem(int position) {
        return listFragment != null ? listFragment.get(position) : null;
    }

    @Override
    public int getCount() {
        return listFragment == null ? 0 : listFragment.size();
    }

    /**
     * Appends to the end and notifies, so the new page takes the last position.
     */
    public void addFragment(BaseFragment fragment) {
        listFragment.add(fragment);
        notifyDataSetChanged();
    }

    /**
     * Reporting every page as gone makes the pager treat all current pages as removed and rebuild
     * them after each notifyDataSetChanged, instead of keeping them at stale positions.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
