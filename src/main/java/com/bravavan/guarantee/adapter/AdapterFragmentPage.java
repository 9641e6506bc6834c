/*
 * Serves ViewPager pages from the given list: getItem returns the fragment at that position and
 * getCount returns the list size.
 */
package com.bravavan.guarantee.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager pages from a list of fragments, in list order.
 */
public class AdapterFragmentPage extends FragmentPagerAdapter {

    /**
     * Held by reference, so changes to the caller's list change the pages the adapter reports.
     */
    private List<Fragment> list;

    public AdapterFragmentPage(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
