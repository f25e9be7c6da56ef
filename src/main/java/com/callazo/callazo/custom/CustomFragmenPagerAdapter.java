/*
 * Builds the three tabs of a ViewPager. getItem picks the fragment by position, and the bundle
 * given to the constructor becomes every fragment's arguments. TITLES fixes both the page count
 * and the tab labels.
 */
package com.callazo.callazo.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.callazo.callazo.gui.HomeFragment;
import com.callazo.callazo.gui.LiveTextFragment;
import com.callazo.callazo.gui.PodcastFragment;

/**
 * Pager of TabsActivity: home, podcasts and live text. Every tab gets the activity's bundle as its
 * arguments.
 */
public class CustomFragmenPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order matches getItem's cases: index 1 is podcasts and index 2 is live text.
     */
    private static final String[] TITLES = {"Inicio", "Podcasts", "Texto en directo"};

    private Bundle bundle;

    public CustomFragmenPagerAdapter(FragmentManager fm, Bundle bundle) {
        super(fm);
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new PodcastFragment();
                break;
            case 2:
                fragment = new LiveTextFragment();
                break;
            // Position 0, and any position that isn't 1 or 2, gets the home tab.
            default:
                fragment = new HomeFragment();
                break;
        }
        // The same Bundle instance is passed to every tab, not a copy per tab.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
